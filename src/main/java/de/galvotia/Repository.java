/*
 * Maps a row of the repositories table, with an id set by the database and a name. validate checks
 * the name before it is written.
 */
package de.galvotia;

import de.quarotix.dbwrapper.Entry;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Repository extends Entry {
	private static final long serialVersionUID = 1L;
	int id;
	String name;

	public Repository() {
		keyName = "id";
		tableName = "repositories";
		autoIdField = "id";
		fieldNames = new String[] {"id", "name"};
	}

	@Override
	public void validate() throws SQLException {
		verifySqlString(name);
	}

	@Override
	protected Object[] getValues() {
		return new Object[] {id, name};
	}

	@Override
	public void initFromQuery(ResultSet rs) throws SQLException {
		// Columns are read by position, id first and then name, as in fieldNames.
		id = rs.getInt(1);
		name = rs.getString(2);
	}

	@Override
	public Entry newFromQuery(ResultSet rs) throws SQLException {
		Repository r = new Repository();
		r.initFromQuery(rs);
		return r;
	}
}
