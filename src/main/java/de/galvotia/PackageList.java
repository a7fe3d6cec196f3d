/*
 * Maps one row of the package_lists table to an object and manages the packages, repository
 * memberships and successor lists tied to that row's id. The SQL text for select, insert, update,
 * delete, rename and table creation is built here, and the inherited load, save, query and delete
 * methods run it. A list can name another list as its origin: copyFromWithConnection replaces this
 * list's packages with a copy of the origin's, diffPackages and extraPackages compare the two
 * lists by name and arch, and checkApproval reads the origin's approval flags. Most methods build
 * their WHERE clauses from this object's id, so the row must be loaded or saved first.
 */
package de.galvotia;

import de.quarotix.dbwrapper.DbTool;
import de.quarotix.dbwrapper.Entry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance is both a row and a factory: fresh instances are used only to call fetchMultiple
 * or query, which build new objects through newFromQuery.
 */
public class PackageList extends Entry {
	private static final long serialVersionUID = 1L;
	int id;
	String name;
	String description;
	/** id of list that this one is based on
	 * 
	 */
	int origin;
	int priority;
	boolean approvalRequired;
	boolean approved;
	boolean atomic;
	boolean autoUpdate;
	String owner;
	
	public PackageList() {
		// The key column and table name are used by the inherited query, which reads each row's
		// key from the id column; fieldNames stays empty because every statement the generic
		// builders would produce is overridden here.
		keyName = "id";
		tableName = "package_lists";
	}

	@Override
	public void validate() throws SQLException {
		// Entry calls this before save, delete and rename, so any of these three text fields
		// containing a quote, semicolon or angle bracket makes those calls throw; null values
		// pass.
		verifySqlString(name);
		verifySqlString(owner);
		verifySqlString(description);
	}
	
	/** copies package list from origin using a new connection
	 * @param origin
	 * @throws SQLException
	 */
	public void copyFrom(int origin) throws SQLException {
		// An origin of 0 means no origin, here and in copyFromWithConnection and checkApproval.
		if(origin == 0)
			return;
		Connection c = DbTool.getDb();
		try {
			// The connection is opened here and closed in the finally block even when the copy
			// throws.
			copyFromWithConnection(origin, c);
		} finally {
			c.close();
		}
	}

	/** copies package list from origin as fast as possible
	 * sets approved status to false
	 * @param origin
	 * @param c SQL connection to use
	 * @throws SQLException
	 */
	void copyFromWithConnection(int origin, Connection c) throws SQLException {
		if(origin == 0)
			return;
		
		Statement s = c.createStatement();
		// If the connection is in auto-commit mode, it is switched off so the delete, the insert
		// and the approval reset form one transaction; if the caller already turned auto-commit
		// off, the caller owns the transaction and nothing is committed or rolled back here.
		boolean doTransaction = c.getAutoCommit();
		try {
			if(doTransaction)
				c.setAutoCommit(false);
			
			// Both statements go out in one execute call: the first removes this list's packages,
			// and the second copies every origin package row with list_id replaced by this list's
			// id, so a list copied from origin 7 ends with exactly the rows of list 7.
			String sql = new StringBuilder().
					append("DELETE FROM packages WHERE list_id=").append(id).
					append(";").
					append("INSERT INTO packages (name,version,description,install,arch,list_id)").
					append("SELECT name,version,description,install,arch,").append(id).
					append(" FROM packages WHERE list_id=").append(origin).toString();
			s.execute(sql);
			// Only the stored row is changed; this object's approved field keeps its value.
			s.execute("UPDATE package_lists SET approved=false WHERE id="+id);
			// Per JDBC, turning auto-commit back on commits the open transaction.
			if(doTransaction)
				c.setAutoCommit(true);
			
		} catch(SQLException ex) {
			if(doTransaction) {
				c.rollback();
				c.setAutoCommit(true);
			}
			throw ex;
		} finally {
			s.close();
		}
	}
	
	/** calculates list of packages that are installed 
	 * 		in the given origin package list
	 * 		and that have a different version
	 * 		or are absent	in this package list
	 * mind: does NOT recurse into origins' origins
	 * @param origin
	 * @return
	 * @throws SQLException
	 */
	public List<Entry> diffPackages(int origin) throws SQLException {
		// Joins each origin package to this list's package with the same name and arch. For
		// example, origin foo 1.2 against this list's foo 1.1 is returned, origin bar with no
		// match is returned with p.list_id null, and baz with equal versions is dropped. Only
		// origin rows with install=true count.
		String sql = new StringBuilder().
				append("SELECT DISTINCT o.id,o.name,o.version,o.description,o.install,o.arch,p.list_id FROM packages AS o ").
				append("LEFT JOIN packages AS p ON ").
				append("p.name=o.name AND p.arch=o.arch AND o.list_id=").append(origin).
				append(" AND p.list_id=").append(id).
				append(" WHERE o.install=true AND o.list_id=").append(origin).
				append(" AND (o.version<>p.version OR p.name IS NULL)").
				append(" ORDER BY o.name").toString();
		Package factory = new Package();
		return factory.query(sql);
	}
	
	/** calculates list of packages that are installed 
	 * in the given origin package list
	 * but that are absent in this package list
	 * @param origin
	 * @return
	 * @throws SQLException
	 */
	public List<Entry> extraPackages(int origin) throws SQLException {
		// Unlike diffPackages, matches with a different version are excluded, and the seventh
		// column is the origin's list_id, not this list's.
		String sql = 
				"SELECT DISTINCT o.id,o.name,o.version,o.description,o.install,o.arch,o.list_id FROM packages AS o " +
				"LEFT JOIN packages AS p ON " +
				"p.name=o.name AND p.arch=o.arch AND o.list_id="+origin+" AND p.list_id="+id+
				" WHERE o.install=true AND p.name IS NULL AND o.list_id="+origin+" ORDER BY o.name";
		Package factory = new Package();
		return factory.query(sql);
		
	}
	
	/** gets the package of this list matching name and arch of the given package (by id) from the origin package list
	 * if it exists in this list,
	 * or a new unsaved package with name and arch of the original package otherwise
	 * @param originPackageId
	 * @return
	 * @throws SQLException
	 */
	public Package getPackageToUpdate(long originPackageId) throws SQLException {
		Package originPackage = new Package();
		// The origin package is looked up only by its id; its list is not checked against origin.
		originPackage.load(Long.toString(originPackageId));
		Package factory = new Package();
		List<Entry> results = factory.fetchMultiple("WHERE list_id="+id+" AND "+
				sqlStringValue(originPackage.name, "name")+" AND "+
				sqlStringValue(originPackage.arch, "arch"));
		// The new package comes from a fresh object whose update flag is false, so its first save
		// inserts a row in this list.
		if(results.isEmpty()) {
			Package newPackage = new Package();
			newPackage.packageListId = id;
			newPackage.name = originPackage.name;
			newPackage.arch = originPackage.arch;
			return newPackage;
		} else
			return (Package)results.get(0);
	}
	
	/** calculates whether automatic packaging can be used.
	 * automatic packaging is disabled, if
	 * origin list requires approval but is not approved
	 * @return whether automatic packaging can be used for this package list
	 * @throws SQLException
	 */
	public boolean checkApproval() throws SQLException {
		// No origin always allows automatic packaging; an origin id with no stored row forbids it.
		// For example, an origin with approvalRequired true and approved false gives false, and
		// approved true gives true.
		if(origin == 0)
			return true;
		PackageList pl = getOriginPackageList();
		if(pl == null)
			return false;
		return !pl.approvalRequired || pl.approved;		
	}
	
	@Override
	public String getSelectStatement() {
		return "SELECT * FROM package_lists";
	}
	@Override
	public String getWhereClause(String k)
	{
		// The key goes through numericKey so only digits reach the SQL.
		return "WHERE id="+numericKey(k);
	}

	/**
	 * Returns the trimmed key as a canonical long, such as " 042" to "42"; null or non-numeric
	 * input becomes NULL, and WHERE id=NULL matches no row.
	 */
	private static String numericKey(String k) {
		if(k == null)
			return "NULL";
		try {
			return Long.toString(Long.parseLong(k.trim()));
		} catch(NumberFormatException ex) {
			return "NULL";
		}
	}

	@Override
	public String getInsertStatement() {
		// Values follow the column order of getCreateStatement, with DEFAULT letting the database
		// assign id; sqlStringValueComma supplies its own trailing comma, so no separate comma
		// follows name or owner.
		return "INSERT INTO package_lists VALUES(DEFAULT," +
				sqlStringValueComma(name) +
				origin +"," +
				priority +"," +
				approvalRequired +"," +
				approved +","+
				atomic +"," +
				sqlStringValueComma(owner) +
				autoUpdate +"," +
				sqlStringValue(description) +")";
	}

	@Override
	public String getUpdateStatement() {
		// Column names are the lower-case ones from getCreateStatement; the row is chosen by this
		// object's id field, not by key.
		return new StringBuilder().
				append("UPDATE package_lists SET ").
				append(sqlStringValueComma(name,"name")).
				append("origin=").append(origin).append(",").
				append("priority=").append(priority).
				append(",approvalrequired=").append(approvalRequired).
				append(",approved=").append(approved).
				append(",atomic=").append(atomic).append(",").
				append(sqlStringValueComma(owner,"owner")).
				append("autoupdate=").append(autoUpdate).append(",").
				append(sqlStringValue(description,"description")).
				append(" WHERE id=").append(id).toString();
	}
	@Override
	public String getDeleteStatement() {
		return "DELETE FROM package_lists WHERE id="+id;
	}
	@Override
	public String getRenameStatement(String newName) {
		return "UPDATE package_lists SET "+sqlStringValue(newName,"name")+" WHERE id="+id;
	}
	@Override
	public String getCreateStatement() {
		// Drops the existing table first, so running it discards every stored package list.
		return "DROP TABLE package_lists;" +
				"CREATE TABLE package_lists (" +
				"id INTEGER AUTO_INCREMENT PRIMARY KEY, " +
				"name VARCHAR(80)," +
				"origin INTEGER, " +
				"priority INTEGER," +
				"approvalrequired BOOLEAN, " +
				"approved BOOLEAN, " +
				"atomic BOOLEAN," +
				"owner VARCHAR(80), " +
				"autoupdate BOOLEAN, " +
				"description VARCHAR(128));";
	}
	
	@Override
	public void initFromQuery(ResultSet queryResult) throws SQLException {
		// Reads columns by position, so it depends on SELECT * returning them in the order
		// getCreateStatement defines.
		id = queryResult.getInt(1);
		name = queryResult.getString(2);
		origin = queryResult.getInt(3);
		priority = queryResult.getInt(4);
		approvalRequired =  queryResult.getBoolean(5);
		approved = queryResult.getBoolean(6);
		atomic = queryResult.getBoolean(7);
		owner = queryResult.getString(8);
		autoUpdate = queryResult.getBoolean(9);
		description = queryResult.getString(10);
		
	}
	
	
	@Override
	public Entry newFromQuery(ResultSet rs) throws SQLException {
		PackageList list = new PackageList();
		list.initFromQuery(rs);
		return list;
		
	}
	
	@Override
	public void delete() throws SQLException {
		// Packages and repository memberships go first, then successors are detached, and the row
		// itself is deleted last.
		deletePackages();
		for(Entry r: getRepositories()) {
			removeRepository((Repository)r);
		}
		// detach successor lists from this one
		List<Entry> successors = fetchMultiple("WHERE origin="+id);
		for(Entry e: successors) {
			PackageList p = (PackageList)e;
			// Setting origin to 0 marks a successor as having no origin, so it no longer refers to
			// a deleted id.
			p.setOrigin(0);
			p.save();
		}
		super.delete();
	}
	public void deletePackages() throws SQLException {
		Package factory = new Package();
		factory.deleteAllFrom(id);
	}
	
	public void addPackage(Package p) throws SQLException {
		// Whether save inserts or updates depends on the package's own update flag.
		p.packageListId = id;
		p.save();
	}
	
	public void addRepository(Repository r) throws SQLException {
		RepoListMembership m = new RepoListMembership();
		m.listId = id;
		m.repoId = r.id;
		m.save();
	}
	
	public void removeRepository(Repository r) throws SQLException {
		RepoListMembership m = new RepoListMembership();
		m.listId = id;
		m.repoId = r.id;
		m.delete();
	}
	
	/** lists all packages of this package list
	 * @return
	 * @throws SQLException
	 */
	public List<Entry> getPackages() throws SQLException {
		Package factory = new Package();
		return factory.fetchMultiple("WHERE list_id="+id);
		
	}
	
	/** lists the packages of this package list that are marked for installation
	 * @return
	 * @throws SQLException
	 */
	public List<Entry> getInstalledPackages() throws SQLException {
		Package factory = new Package();
		return factory.fetchMultiple("WHERE install=true AND list_id="+id);
		
	}
	
	public void printPackages() throws SQLException {
		List<Entry> packages = getPackages();
		for(Entry e: packages) {
			Package p = (Package)e;
			// Prints tab-separated id, name, arch and version, one package per line.
			System.out.println(p.id+"\t"+p.name+"\t"+p.arch+"\t"+p.version);
		}
	}
	
	public PackageList findByName(String name) throws SQLException {
		verifySqlString(name);
		PackageList factory = new PackageList();
		// Returns the first matching list, or null when none has this name.
		List<Entry> result = factory.fetchMultiple("WHERE name="+sqlStringValue(name));
		if(result.isEmpty())
			return null;
		else
			return (PackageList)result.get(0);
	}
	
	public Package findPackage(String name) throws SQLException {
		verifySqlString(name);
		Package factory = new Package();
		// Matches by name within this list only; the first match is returned, or null when none is
		// found.
		List<Entry> result = factory.fetchMultiple("WHERE name='"+name+"' AND list_id="+id);
		if(result.isEmpty())
			return null;
		else
			return (Package)result.get(0);
	}
	
	public PackageList getOriginPackageList() throws SQLException {
		PackageList p = new PackageList();
		List<Entry> result = p.fetchMultiple("WHERE id="+origin);
		if(result.isEmpty())
			return null;
		else
			return (PackageList)result.get(0);
		
	}
	
	public void removeApproval() throws SQLException {
		approved = false;
		// The change is stored at once, as an update if this object was loaded or saved before and
		// as an insert otherwise.
		save();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getId() {
		return id;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isApprovalRequired() {
		return approvalRequired;
	}

	public void setApprovalRequired(boolean approvalRequired) {
		this.approvalRequired = approvalRequired;
	}

	public boolean isApproved() {
		return approved;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public boolean isAtomic() {
		return atomic;
	}

	public void setAtomic(boolean atomic) {
		this.atomic = atomic;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	@Override
	public void rename(String newName) throws SQLException {
		// The inherited rename sets key to the new name; it is reset to the id because keyName is
		// id and later where clauses use key.
		super.rename(newName);
		name = newName;
		key = Integer.toString(id);
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<Entry> getRepositories() throws SQLException {
		List<Entry> result = new ArrayList<Entry>();
		RepoListMembership fac = new RepoListMembership();
		// Each membership yields one repository fetched by id, so the result follows the order of
		// the memberships.
		List<Entry> memberships = fac.getMembersForList(this);
		for(Entry e: memberships) {
			RepoListMembership m = (RepoListMembership)e;
			Repository repo = new Repository();
			Entry r = repo.fetchMultiple("WHERE id="+m.repoId+" ORDER BY name").get(0);
			result.add(r);
		}
		return result;
	}
	
	public static void main(String[] arg) throws SQLException {
	}

}
