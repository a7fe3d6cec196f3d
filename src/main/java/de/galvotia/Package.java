/*
 * Maps one row of the packages table onto fields and back. The constructor names the table, its
 * key and its columns; getValues and initFromQuery both follow that column order. validate checks
 * each text field before writing, newFromQuery makes one object per result row, and deleteAllFrom
 * clears the rows of one list.
 */
package de.galvotia;

import de.quarotix.dbwrapper.DbTool;
import de.quarotix.dbwrapper.Entry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Package extends Entry {
	private static final long serialVersionUID = 1L;
	long id;
	String name;
	String version;
	String description;
	boolean install;
	String arch;
	int packageListId;

	public Package() {
		keyName = "id";
		tableName = "packages";
		autoIdField = "id";
		fieldNames = new String[] {"id", "name", "version", "description", "install", "arch", "list_id"};
	}

	@Override
	public void validate() throws SQLException {
		verifySqlString(name);
		verifySqlString(version);
		verifySqlString(description);
		verifySqlString(arch);
	}

	@Override
	protected Object[] getValues() {
		// The array follows the order of fieldNames, so packageListId goes to list_id; adding a
		// column means changing the constructor, this array and initFromQuery together.
		return new Object[] {id, name, version, description, install, arch, packageListId};
	}

	@Override
	public void initFromQuery(ResultSet rs) throws SQLException {
		// Columns are read by position 1 to 7, so a query has to return them in fieldNames order.
		id = rs.getLong(1);
		name = rs.getString(2);
		version = rs.getString(3);
		description = rs.getString(4);
		install = rs.getBoolean(5);
		arch = rs.getString(6);
		packageListId = rs.getInt(7);
	}

	@Override
	public Entry newFromQuery(ResultSet rs) throws SQLException {
		Package p = new Package();
		p.initFromQuery(rs);
		return p;
	}

	/** deletes all packages of the given package list
	 */
	public void deleteAllFrom(int listId) throws SQLException {
		try(Connection c = DbTool.getDb();
				PreparedStatement s = c.prepareStatement("DELETE FROM packages WHERE list_id=?")) {
			// All rows of the list go in one statement; a list with no packages simply updates
			// nothing.
			s.setInt(1, listId);
			s.executeUpdate();
		}
	}
}
