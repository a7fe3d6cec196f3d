/*
 * Runs PackageList against the live database. setUp empties all four tables and builds a fixed
 * pair of lists, origin and a derived list that points to it, each with known packages. The static
 * helpers save rows and read them back, so the ids set by the database are known.
 * PackageListRestTest reuses these helpers too.
 */
package de.galvotia;

import static org.junit.Assert.*;

import de.quarotix.dbwrapper.DbTool;
import de.quarotix.dbwrapper.Entry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** PackageList's jobs against the MariaDB that db/setup prepares */
public class PackageListTest {
	PackageList origin;
	PackageList derived;

	static void clean() throws SQLException {
		try(Connection c = DbTool.getDb(); Statement s = c.createStatement()) {
			// Rows that refer to others are removed before the rows they refer to: packages and
			// memberships first, then repositories and lists.
			s.execute("DELETE FROM packages; DELETE FROM repo_list_memberships; DELETE FROM repositories; DELETE FROM package_lists");
		}
	}

	static PackageList list(String name, int origin) throws SQLException {
		PackageList l = new PackageList();
		l.setName(name);
		l.setOrigin(origin);
		l.save();
		// Reading the list back by name gives the id the database assigned on save.
		return l.findByName(name);
	}

	static Package pkg(PackageList l, String name, String version, boolean install, String arch) throws SQLException {
		Package p = new Package();
		p.name = name;
		p.version = version;
		p.install = install;
		p.arch = arch;
		l.addPackage(p);
		// findPackage looks up by name only, so for a name stored under two architectures the
		// returned row is just one of them.
		return l.findPackage(name);
	}

	static Repository repo(String name) throws SQLException {
		Repository r = new Repository();
		r.name = name;
		r.save();
		// Repositories are found by scanning all rows for the name; null means none matched.
		for(Entry e: r.fetchAll())
			if(((Repository)e).name.equals(name))
				return (Repository)e;
		return null;
	}

	static List<String> names(List<Entry> packages) {
		List<String> result = new ArrayList<String>();
		for(Entry e: packages)
			result.add(((Package)e).name+"/"+((Package)e).arch+"/"+((Package)e).version);
		return result;
	}

	@Before
	public void setUp() throws SQLException {
		clean();
		// The fixture is origin with a/amd64/1, a/i386/1, b/amd64/2 and c/amd64/1 (c not
		// installed), and derived with a/amd64/1 and b/amd64/1.
		origin = list("origin", 0);
		pkg(origin, "a", "1", true, "amd64");
		pkg(origin, "a", "1", true, "i386");
		pkg(origin, "b", "2", true, "amd64");
		pkg(origin, "c", "1", false, "amd64");
		derived = list("derived", origin.getId());
		pkg(derived, "a", "1", true, "amd64");
		pkg(derived, "b", "1", true, "amd64");
	}

	@Test
	public void copyFromReplacesPackagesAndApproval() throws SQLException {
		derived.setApproved(true);
		derived.save();
		pkg(derived, "old", "1", true, "amd64");
		derived.copyFrom(origin.getId());
		assertEquals(names(origin.getPackages()), names(derived.getPackages()));
		assertFalse(derived.findByName("derived").isApproved());
	}

	@Test
	public void diffPackagesListsChangedAndAbsentInstalledPackages() throws SQLException {
		// Against origin, derived lacks a/i386 and has b at version 1 instead of 2. c is left out
		// because origin does not install it.
		assertEquals(List.of("a/i386/1", "b/amd64/2"), names(derived.diffPackages(origin.getId())));
	}

	@Test
	public void extraPackagesListsAbsentInstalledPackages() throws SQLException {
		// Only packages missing from derived count here, so b, which differs in version only, is
		// not listed.
		assertEquals(List.of("a/i386/1"), names(derived.extraPackages(origin.getId())));
	}

	@Test
	public void getPackageToUpdateFindsOrMakesThePackage() throws SQLException {
		Package b = derived.getPackageToUpdate(origin.findPackage("b").id);
		assertEquals("1", b.version);
		assertEquals(derived.getId(), b.packageListId);
		long i386 = -1;
		for(Entry e: origin.getPackages())
			if(((Package)e).arch.equals("i386"))
				i386 = ((Package)e).id;
		Package a = derived.getPackageToUpdate(i386);
		// A package derived lacks comes back unsaved with id 0, copied from origin's row but
		// attached to derived. Saving it gives derived a third package.
		assertEquals(0, a.id);
		assertEquals("a/i386", a.name+"/"+a.arch);
		assertEquals(derived.getId(), a.packageListId);
		a.version = "3";
		a.save();
		assertEquals("3", derived.getPackageToUpdate(i386).version);
		assertEquals(3, derived.getPackages().size());
	}

	@Test
	public void checkApprovalFollowsTheOrigin() throws SQLException {
		assertTrue(origin.checkApproval());
		assertTrue(derived.checkApproval());
		// Without required approval both lists pass. Once origin requires approval, derived passes
		// only while origin is approved.
		origin.setApprovalRequired(true);
		origin.save();
		assertEquals("origin", derived.getOriginPackageList().getName());
		assertFalse(derived.checkApproval());
		origin.setApproved(true);
		origin.save();
		assertTrue(derived.checkApproval());
		origin.removeApproval();
		assertFalse(derived.findByName("origin").isApproved());
		assertFalse(derived.checkApproval());
		// An origin id with no matching list makes getOriginPackageList null, and checkApproval
		// then fails.
		derived.setOrigin(origin.getId() + 1000);
		assertNull(derived.getOriginPackageList());
		assertFalse(derived.checkApproval());
	}

	@Test
	public void findByNameFindsTheListOrNull() throws SQLException {
		assertEquals(origin.getId(), derived.findByName("origin").getId());
		assertNull(derived.findByName("unknown"));
		// A name holding quotes raises an SQLException instead of matching every row.
		assertThrows(SQLException.class, () -> derived.findByName("x' OR '1'='1"));
	}

	@Test
	public void renamedListKeepsItsNewNameOnSave() throws SQLException {
		derived.rename("renamed");
		derived.setPriority(3);
		derived.save();
		assertEquals(3, derived.findByName("renamed").getPriority());
	}

	@Test
	public void saveRejectsForbiddenCharactersOnAnyLine() {
		// The newline puts the forbidden text on a second line, and save still refuses it.
		derived.setDescription("needs libc >= 2\nand zlib");
		assertThrows(SQLException.class, () -> derived.save());
	}

	@Test
	public void packagesAreAddedFoundPrintedAndDeleted() throws SQLException {
		assertEquals(List.of("a/amd64/1", "a/i386/1", "b/amd64/2", "c/amd64/1"), names(origin.getPackages()));
		assertEquals(3, origin.getInstalledPackages().size());
		assertEquals("2", origin.findPackage("b").version);
		assertNull(origin.findPackage("d"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture printPackages, and the finally block restores it even
		// if printing fails.
		System.setOut(new PrintStream(printed));
		try {
			origin.printPackages();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("\tb\tamd64\t2"));
		origin.deletePackages();
		assertTrue(origin.getPackages().isEmpty());
		// deletePackages touches only origin's rows; derived keeps both of its packages.
		assertEquals(2, derived.getPackages().size());
	}

	@Test
	public void repositoriesAreAddedAndRemoved() throws SQLException {
		Repository zeta = repo("zeta");
		Repository alpha = repo("alpha");
		origin.addRepository(zeta);
		origin.addRepository(alpha);
		derived.addRepository(zeta);
		assertEquals(2, origin.getRepositories().size());
		origin.removeRepository(zeta);
		List<Entry> left = origin.getRepositories();
		assertEquals(1, left.size());
		assertEquals("alpha", ((Repository)left.get(0)).name);
		// Removing zeta from origin leaves derived's own membership of zeta untouched.
		assertEquals(1, derived.getRepositories().size());
	}

	@Test
	public void deleteRemovesPackagesMembershipsAndDetachesSuccessors() throws SQLException {
		origin.addRepository(repo("zeta"));
		origin.delete();
		assertNull(derived.findByName("origin"));
		assertTrue(origin.getPackages().isEmpty());
		assertTrue(origin.getRepositories().isEmpty());
		assertEquals(0, derived.findByName("derived").getOrigin());
		// derived's packages survive the deletion of its origin.
		assertEquals(2, derived.getPackages().size());
	}

	@Test
	public void createTableStartsAnEmptyTable() throws SQLException {
		new PackageList().createTable();
		assertTrue(new PackageList().fetchAll().isEmpty());
		assertEquals("again", list("again", 0).getName());
	}
}
