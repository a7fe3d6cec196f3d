/*
 * Loads the connection settings once from db.properties on the classpath and opens a new JDBC
 * connection for each call to getDb.
 */
package de.quarotix.dbwrapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** hands out connections to the database named in db.properties
 */
public class DbTool {
	static Properties settings;

	/**
	 * Synchronized so that concurrent first calls load the file only once. A read error becomes an
	 * SQLException, and later changes to the file are not seen.
	 */
	static synchronized Properties getSettings() throws SQLException {
		if(settings == null) {
			Properties p = new Properties();
			try(InputStream in = DbTool.class.getResourceAsStream("/db.properties")) {
				p.load(in);
			} catch(IOException ex) {
				throw new SQLException("db.properties not readable", ex);
			}
			settings = p;
		}
		return settings;
	}

	/** opens a new connection; the caller closes it
	 */
	public static Connection getDb() throws SQLException {
		Properties p = getSettings();
		return DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
	}

	public static void debug(String sql) {
		System.out.println("SQL: "+sql);
	}
}
