/*
 * Base class for row objects that build their own SQL text and run it through short-lived
 * connections. Subclasses supply row mapping, validation and table metadata; the generic builders
 * turn fieldNames and a matching value array into select, insert and update statements. Load,
 * save, delete, rename and query each take a connection from DbTool.getDb() and close it before
 * returning. The update flag, set by load, query and a successful save, decides whether save
 * issues UPDATE or INSERT, and key holds the value used in later where clauses.
 */
package de.quarotix.dbwrapper;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class Entry implements Serializable {
	private static final long serialVersionUID = 1L;
	protected boolean update;
	protected String key;
	protected String tableName;
	protected String keyName;
	protected String autoIdField;
	/**
	 * Column names in the order that getValues and the generic builders index them.
	 */
	protected String fieldNames[] = new String[0];
	/** matches strings that MUST NOT be used in database queries
	 * 
	 */
	static protected String invalidCharacters = "(?s).*[\"';<>].*";
	
	public abstract void initFromQuery(ResultSet rs) throws SQLException;

	public abstract Entry newFromQuery(ResultSet rs) throws SQLException;

	public abstract void validate() throws SQLException;
	
	
	
	/** prepares an update statement for changing only one field.
	 * 
	 * @param fieldName name of the field to be updated
	 * @param newValue new value for the field (will be quoted automatically as string)
	 * @param keyValue value to use in the WHERE clause
	 * @return SQL statement
	 */
	public String genericUpdateOne(String fieldName, String newValue, String keyValue) {
		return "UPDATE "+tableName+" SET "+sqlStringValue(newValue,fieldName)+" WHERE "+
				sqlStringValue(keyValue, keyName);
	}
	
	/**
	 * Value i is written to fieldNames[i]: null becomes NULL, numbers and booleans are unquoted,
	 * and everything else is quoted. For fieldNames id and name with values 5 and x, the result is
	 * UPDATE t SET id=5,name='x' followed by the where clause for k.
	 */
	public String genericUpdate(String k, Object ... values) {
		int index=0;
		StringBuilder sql = new StringBuilder("UPDATE "+tableName+" SET ");
		for(Object o: values) {
			if(index > 0)
				sql.append(',');
			if(o == null)
				sql.append(fieldNames[index]+"=NULL");
			else if(o instanceof Number || o instanceof Boolean) {
				sql.append(fieldNames[index]);
				sql.append('=');
				sql.append(o.toString());
			} else 
				sql.append(sqlStringValue(o.toString(), fieldNames[index]));
			index++;
		}
		sql.append(getWhereClause(k));
		return sql.toString();
	}
	
	public String genericSelect() {
		int index=0;
		StringBuilder sql = new StringBuilder("SELECT ");
		for(String n: fieldNames) {
			if(index > 0)
				sql.append(',');
			sql.append(n);
			index++;
		}
		sql.append(" FROM ");
		sql.append(tableName);
		return sql.toString();
	}
	
	public String genericInsert(Object ... values) {
		StringBuilder sql = new StringBuilder("INSERT INTO "+tableName+" (");
		boolean first = true;
		int index;
		// The auto id column is left out of both the column list and the value list, so the
		// database assigns it. For fieldNames id, name and size with autoIdField id and values
		// null, a and 3, the result is INSERT INTO t (name,size) VALUES ('a',3).
		for(index = 0; index<values.length; index++) {
			if(autoIdField != null && fieldNames[index].equals(autoIdField))
			{
				continue;
			}
			if(!first)
				sql.append(',');
			else
				first = false;
			sql.append(fieldNames[index]);
		}
		sql.append(") VALUES (");
		first = true;
		index = 0;
		for(Object o: values) {
			if(autoIdField != null && fieldNames[index].equals(autoIdField))
			{
				// The index has to advance before continue too, or later values would line up with
				// the wrong column.
				index++;
				continue;
			}
			if(!first)
				sql.append(',');
			else
				first = false;
			if(o == null)
				sql.append("NULL");
			else if(o instanceof Number || o instanceof Boolean) {
				sql.append(o.toString());
			} else 
				sql.append(sqlStringValue(o.toString()));
			index++;
		}
		sql.append(')');
		return sql.toString();
	}
	
	public void verifySqlString(String s) throws SQLException {
		// Null passes without a check; any string matching invalidCharacters makes the call throw.
		if(s == null) return;
		if(s.matches(invalidCharacters)) {
			throw new SQLException("invalid string value "+s);
		}
	}
	
	/** produces a SQL fragment '$s'
	 */
	public String sqlStringValue(String s) {
		if(s == null) 
			return "null";
		return "'"+s+"'";
	}
	
	public String sqlStringValue(String s,String name) {
		if(s == null) 
			return name+"=null";
		return name+"='"+s+"'";
	}

	public String sqlStringValueComma(String s) {
		return sqlStringValue(s)+",";
	}
	
	public String sqlStringValueComma(String s,String name) {
		return sqlStringValue(s,name)+",";
	}

	public String getSelectStatement() {
		return genericSelect();
	}

	public String getWhereClause(String k) {
		// The leading space lets callers append this directly after the table name.
		return " WHERE "+keyName+"='"+k+"'";
	}
	
	public String getInsertStatement() {
		return genericInsert(getValues());
	}
	
	protected Object[] getValues() {
		return new Object[0];
	}
	
	public String getKey() {
		return key;
	}

	public String getUpdateStatement() {
		return genericUpdate(key, getValues());
	}

	public String getCreateStatement() {
		return "CREATE TABLE ...)";
	}
	
	public String getDeleteStatement() {
		return "DELETE FROM "+tableName+getWhereClause(key);
	}
	
	public String getRenameStatement(String newName) {
		return "UPDATE "+tableName+" SET "+sqlStringValue(newName, keyName)+getWhereClause(key);
	}
	
	
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/** loads the entry with the given key
	 * 
	 * @param k the key value (of the PK field)
	 * @return whether it was successful
	 * @throws SQLException
	 */
	public boolean load(String k) throws SQLException {
		return loadBy(null,k);
	}
	
	/** loads entry by the given lookup field and value
	 * 
	 * @param lookupField a substitute for the key
	 * @param k value to look up
	 * @return whether it was successful
	 * @throws SQLException
	 */
	public boolean loadBy(String lookupField, String k) throws SQLException {
		String sql;
		boolean result = false;
		// Both the key and the lookup field are checked before any SQL is built.
		verifySqlString(k);
		if(lookupField == null)
			sql = getSelectStatement()+" "+getWhereClause(k);
		else {
			verifySqlString(lookupField);
			sql = getSelectStatement()+" WHERE "+sqlStringValue(k, lookupField);
		}
		DbTool.debug(sql);
		Connection c = DbTool.getDb();
		Statement s = c.createStatement();
		ResultSet rs = null;
		System.out.println("query "+k+" "+getClass().getName());
		try {
			rs = s.executeQuery(sql);
			// Only the first row is used; with no row the method returns false and leaves the
			// fields and the update flag unchanged.
			if(rs.next()) {
				initFromQuery(rs);
				update = true;
				result = true;
				key = k;
			} 
		} finally {
			if(rs != null)
				rs.close();
			s.close();
			c.close();
		}
		return result;
	}
	
	public void save() throws SQLException {
		String sql;
		// Validation runs before the statement is chosen, so invalid fields stop both inserts and
		// updates.
		validate();
		if(update)
			sql = getUpdateStatement();
		else
			sql = getInsertStatement();
		execute(sql);
		// Set only after execute succeeds, so a failed first insert is attempted again as an
		// insert.
		update = true;
	}
	
	public boolean trySave() {
		try {
			save();
		} catch(SQLException ex) {
			// Only SQLException becomes false; other exceptions still propagate.
			return false;
		}
		return true;
	}
	
	public void delete() throws SQLException {
		validate();
		execute(getDeleteStatement());
	}
	
	public List<Entry> fetchAll() throws SQLException {
		return fetchMultiple("");
	}
	
	public List<Entry> fetchMultiple(String where) throws SQLException {
		String sql = getSelectStatement()+" "+where;
		return query(sql);
	}

	public Entry fetch(String k) throws SQLException {
		verifySqlString(k);
		List<? extends Entry> tmp = fetchMultiple(getWhereClause(k));
		// Returns the first matching row, or null when none matches.
		if(tmp.size() == 0)
			return null;
		return tmp.get(0);
	}
	
	public List<Entry> query(String sql) throws SQLException {
		List<Entry> result = new ArrayList<>();
		Connection c = DbTool.getDb();
		Statement s = c.createStatement();
		ResultSet rs = null;
		try {
			rs = s.executeQuery(sql);
			while(rs.next()) {
				Entry e = newFromQuery(rs);
				// Every row gets its key from the key column and the update flag, so saving a
				// fetched object updates rather than inserts.
				e.key = rs.getString(e.keyName);
				e.update = true;
				result.add(e);
			} 
		} finally {
			if(rs != null)
				rs.close();
			s.close();
			c.close();
		}
		return result;
		
	}
	public void createTable() throws SQLException {
		execute(getCreateStatement());
	}

	public void rename(String newName) throws SQLException {
		verifySqlString(newName);
		validate();
		String sql = getRenameStatement(newName);
		execute(sql);
		// The key becomes the new name, matching a table whose key column is the renamed field.
		key = newName;
	}
	
	protected void execute(String sql) throws SQLException {
		Connection c = DbTool.getDb();
		Statement s = c.createStatement();
		try {
			// The statement text is printed before it runs.
			System.out.println(sql);
			s.executeUpdate(sql);
		} finally {
			s.close();
			c.close();
		}
	}

	public String getKeyName() {
		return keyName;
	}
}
