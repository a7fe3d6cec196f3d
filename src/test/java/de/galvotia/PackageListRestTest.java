/*
 * Starts the webapp in an embedded Tomcat once for the whole class. Each test then sends real HTTP
 * requests to /rest/lists and checks status codes, JSON bodies and the stored rows. setUp reuses
 * the PackageListTest helpers to empty the database and create one list named origin, so every
 * test starts from the same single row.
 */
package de.galvotia;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** the REST jobs of module lists, through the webapp of src/main/webapp in an embedded Tomcat 9 */
public class PackageListRestTest {
	static Tomcat tomcat;
	static String base;
	PackageList origin;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		// Port 0 lets the system pick a free port; the real port is read back after start.
		tomcat.setPort(0);
		tomcat.getConnector();
		tomcat.setAddDefaultWebXmlToWebapp(false);
		tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		tomcat.start();
		// The webapp is added under the root context, so all requests go to /rest/lists below it.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/rest/lists";
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * headers takes alternating names and values, such as "If-None-Match", "*". A null body sends
	 * no body at all.
	 */
	static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if(headers.length > 0)
			request.headers(headers);
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Before
	public void setUp() throws Exception {
		// Emptying the database here makes the list ids and counts asserted below independent of
		// earlier tests.
		PackageListTest.clean();
		origin = PackageListTest.list("origin", 0);
	}

	@Test
	public void getListsWholeAndWithAttrs() throws Exception {
		PackageListTest.list("derived", origin.getId());
		JSONArray all = new JSONArray(send("GET", "", null).body());
		assertEquals(2, all.length());
		// The second element is the derived list, so the array is expected in creation order.
		assertEquals(origin.getId(), all.getJSONObject(1).getInt("origin"));
		JSONObject named = new JSONArray(send("GET", "?attrs=name", null).body()).getJSONObject(0);
		// With attrs=name the object holds exactly two keys, name and id; the id comes back even
		// though only name was asked for.
		assertEquals(2, named.length());
		assertEquals("origin", named.getString("name"));
		assertEquals(origin.getId(), named.getInt("id"));
	}

	@Test
	public void getOneByIdOr404() throws Exception {
		assertEquals("origin", new JSONObject(send("GET", "/" + origin.getId(), null).body()).getString("name"));
		// Right after setUp only origin exists, so origin's id plus one names no list.
		assertEquals(404, send("GET", "/" + (origin.getId() + 1), null).statusCode());
	}

	@Test
	public void postCreatesAList() throws Exception {
		assertEquals(201, send("POST", "", "{\"name\":\"posted\",\"priority\":4}").statusCode());
		assertEquals(4, origin.findByName("posted").getPriority());
		assertEquals(400, send("POST", "", "no json").statusCode());
	}

	@Test
	public void putCreatesOrUpdatesByName() throws Exception {
		assertEquals(201, send("PUT", "/put", "{\"name\":\"put\",\"priority\":1}").statusCode());
		assertEquals(204, send("PUT", "/put", "{\"name\":\"put\",\"priority\":2}").statusCode());
		assertEquals(2, origin.findByName("put").getPriority());
		// Two rows, origin and put, show that the second PUT updated the row instead of adding
		// one.
		assertEquals(2, new PackageList().fetchAll().size());
		// If-None-Match with * asks for creation only, so an existing list gives 412.
		assertEquals(412, send("PUT", "/put", "{\"name\":\"put\"}", "If-None-Match", "*").statusCode());
		// A body whose name differs from the path is refused with 400.
		assertEquals(400, send("PUT", "/put", "{\"name\":\"other\"}").statusCode());
	}

	@Test
	public void patchReplacesFields() throws Exception {
		String path = "/" + origin.getId();
		assertEquals(204, send("PATCH", path, "{\"replace\":{\"priority\":7,\"approved\":true}}").statusCode());
		PackageList patched = origin.findByName("origin");
		assertEquals(7, patched.getPriority());
		assertTrue(patched.isApproved());
		assertEquals(400, send("PATCH", path, "{\"replace\":{\"priority\":\"high\"}}").statusCode());
		// Only list fields may be replaced; a name such as tableName gives 400, just as a wrong
		// value type does.
		assertEquals(400, send("PATCH", path, "{\"replace\":{\"tableName\":\"repositories\"}}").statusCode());
	}

	@Test
	public void patchRenames() throws Exception {
		String path = "/" + origin.getId();
		assertEquals(204, send("PATCH", path, "{\"rename\":\"Müller\"}").statusCode());
		assertEquals(origin.getId(), origin.findByName("Müller").getId());
		assertEquals(400, send("PATCH", path, "{\"other\":1}").statusCode());
	}

	@Test
	public void deleteRemovesListPackagesMembershipsAndDetachesSuccessors() throws Exception {
		PackageListTest.pkg(origin, "a", "1", true, "amd64");
		origin.addRepository(PackageListTest.repo("zeta"));
		PackageListTest.list("derived", origin.getId());
		assertEquals(204, send("DELETE", "/" + origin.getId(), null).statusCode());
		assertNull(origin.findByName("origin"));
		assertTrue(origin.getPackages().isEmpty());
		assertTrue(origin.getRepositories().isEmpty());
		// Lists that had the deleted list as origin stay, with their origin set to 0.
		assertEquals(0, origin.findByName("derived").getOrigin());
	}
}
