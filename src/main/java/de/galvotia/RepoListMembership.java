/*
 * Stores which repositories belong to which package list, one row per pair. Only list_id is named
 * as the key, so delete is rewritten to match both columns. getMembersForList reads all pairs of
 * one list through newFromQuery.
 */
package de.galvotia;

import de.quarotix.dbwrapper.DbTool;
import de.quarotix.dbwrapper.Entry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** ties a repository to a package list
 */
public class RepoListMembership extends Entry {
	private static final long serialVersionUID = 1L;
	int listId;
	int repoId;

	public RepoListMembership() {
		keyName = "list_id";
		tableName = "repo_list_memberships";
		fieldNames = new String[] {"list_id", "repo_id"};
	}

	@Override
	public void validate() throws SQLException {
	}

	@Override
	protected Object[] getValues() {
		return new Object[] {listId, repoId};
	}

	@Override
	public void initFromQuery(ResultSet rs) throws SQLException {
		listId = rs.getInt(1);
		repoId = rs.getInt(2);
	}

	@Override
	public Entry newFromQuery(ResultSet rs) throws SQLException {
		RepoListMembership m = new RepoListMembership();
		m.initFromQuery(rs);
		return m;
	}

	/** removes exactly this pair of list and repository
	 */
	@Override
	public void delete() throws SQLException {
		// Matching list_id alone would remove every repository of the list, so repo_id narrows the
		// delete to this one pair.
		try(Connection c = DbTool.getDb();
				PreparedStatement s = c.prepareStatement("DELETE FROM repo_list_memberships WHERE list_id=? AND repo_id=?")) {
			s.setInt(1, listId);
			s.setInt(2, repoId);
			s.executeUpdate();
		}
	}

	public List<Entry> getMembersForList(PackageList list) throws SQLException {
		List<Entry> result = new ArrayList<Entry>();
		try(Connection c = DbTool.getDb();
				PreparedStatement s = c.prepareStatement(genericSelect()+" WHERE list_id=?")) {
			s.setInt(1, list.id);
			try(ResultSet rs = s.executeQuery()) {
				while(rs.next())
					result.add(newFromQuery(rs));
			}
		}
		return result;
	}
}
