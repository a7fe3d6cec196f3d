/*
 * Exposes database entries as a JSON REST resource, where the servlet path info has the form /base
 * or /base/name. Each handler calls parsePath to split the path, then getFactoryByName to make a
 * fresh instance of the Entry class that rest-modules.conf names for that base. The handler then
 * uses that instance to fetch, list, load, save, rename or delete records. Entries become JSON by
 * reading the bean properties listed in the module's ".attrs" spec, and JSON bodies are written
 * back through the same spec with type checks. Helpers that have already written an error response
 * throw ErrorResponseSent, so callers only need to return.
 */
package de.quarotix;

import de.quarotix.dbwrapper.Entry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The maps and config below are static, so every servlet instance and every request shares the
 * loaded module classes and the parsed module configuration.
 */
public class RestServlet extends HttpServlet {
  private static final long serialVersionUID = -1717266963965891000L;

  private final static boolean searchOnPost = true;
  
  /**
   * Maps a module base, the first path segment, to its Entry class; getFactoryByName fills it on
   * the first successful load.
   */
  protected static Map<String,Class<?>> classCache = new ConcurrentHashMap<String,Class<?>>();
  /**
   * Reverse of classCache; getAttributeNames uses it to find the "<module>.attrs" prefix for an
   * entry's class.
   */
  protected static Map<Class<?>,String> classToModule = new ConcurrentHashMap<Class<?>,String>();
  /**
   * Contents of WEB-INF/rest-modules.conf, loaded lazily by getModulesConfig.
   */
  protected static Properties configCache = null;
  protected static Boolean configured = false;
  
  /**
   * A module's parsed attribute spec: names gives the attributes and their output order, and the
   * other lists mark names by their type letters.
   */
  class Attributes {
    List<String> names;
    List<String> integers;
    List<String> booleans;
    List<String> readonlies;
    
    boolean isInteger(String name) {
		return integers.contains(name);
	}

	boolean isBoolean(String name) {
		return booleans.contains(name);
	}
	
    boolean isReadonly(String name) {
		return readonlies.contains(name);
	}
	
	public boolean isHidden(String attrName) { return false; }
	/**
	 * updateEntry uses this to skip read-only keys silently instead of rejecting them.
	 */
	public boolean isReadOnly(String key) { return isReadonly(key); }
  }
  
  /*
   * HttpServlet does not dispatch PATCH, route it here
   */
  @Override
    protected void service
	      (HttpServletRequest request, HttpServletResponse response)
	        throws IOException, ServletException 
  {
	  // The method name is compared case-insensitively; every other method goes through the
	  // standard HttpServlet dispatch.
	  if (request.getMethod().equalsIgnoreCase("PATCH")) 
		  doPatch(request, response);
	  else
		  super.service(request, response);
	}
  
  /**
   * Writes the status and then the message as plain text, followed by a newline (character 10);
   * callers return right after, because the body is already written.
   */
  protected void writeErrorResponse(HttpServletResponse response, int status, String msg) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(msg);
        response.getWriter().write(10);
  }
  
  protected void badRequest(HttpServletResponse response, String msg) throws IOException {
	  writeErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, msg);
  }
  
  protected void notFound(HttpServletResponse response) throws IOException {
	  writeErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "resource not found");
  }
  
  /**
   * Turns "a, b,,c" into {a,b,c}. A null or blank value returns null, which means all attributes.
   * "," gives an empty map, so createJSONFromEntry then outputs only the key attribute.
   */
  Map<String,Boolean> createWantedAttributesMap(String csv) {
	  if (csv == null)
		  return null;
	  csv = csv.trim();
	  if (csv.isEmpty())
		  return null;
	  Map<String,Boolean> result = new HashMap<String,Boolean>();
	  String[] parts = csv.split(",");
	  for(String p : parts) {
		  p = p.trim();
		  if (!p.isEmpty())
			 result.put(p, true); 
	  }
	  return result;
  }
  
  @Override
  protected void doGet
       (HttpServletRequest request, HttpServletResponse response)
       throws IOException 
  {
	  String[] parts = parsePath(request, response);
	  if (parts == null) return;
	  String base = parts[0];
	  String name = parts[1];
	  configure();
	  System.out.println("GET " + base + " " + name);	  
	  // A path like "/users" has no name segment and lists the whole collection.
	  if (name == null) {
		getAll(request, response, base);
		return;
	  }
	  Entry factory = getFactoryByName(base);
	  if (factory == null) {
		  System.out.println("getFactoryByName failed");
		  notFound(response);
		  return;
	  }
	  Entry e;
	  try {
		// Database errors while fetching are answered with 400 rather than 500.
		e = factory.fetch(name);
	  } catch (SQLException ex) {
		ex.printStackTrace();
		badRequest(response, "error during fetch");
		return;
	  }
	  if (e == null) {
		  System.out.println("fetch failed");
		  notFound(response);
		  return;		  
	  }
	  String wantedAttrsCsv = request.getParameter("attrs");
	  // The optional attrs parameter restricts the output fields; createJSONFromEntry always adds
	  // the key attribute.
	  JSONObject result = createJSONFromEntry(e, createWantedAttributesMap(wantedAttrsCsv));
	  if (result == null) {
		  badRequest(response, "error creating JSON");
		  return;
	  }
	  
	  response.setContentType("application/json;charset=UTF-8");
	  Writer output = response.getWriter();
	  output.write(result.toString());
  }
  
  @Override
  protected void doDelete
       (HttpServletRequest request, HttpServletResponse response)
       throws IOException 
  {
	  // getEntryFromPath writes its own 400 or 404 before throwing ErrorResponseSent. An
	  // SQLException from either the fetch or the delete is answered with "invalid path".
	  try {
		  Entry e = getEntryFromPath(request, response);
		  e.delete();
		  response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	  } catch (SQLException ex) {
		badRequest(response, "invalid path");
		return;			
	  } catch (ErrorResponseSent r) {
		return;  
	  }
  }
  
  @Override
  protected void doPost
       (HttpServletRequest request, HttpServletResponse response) 
       throws IOException 
  {
	  String[] parts = parsePath(request, response);
	  if (parts == null) return;
	  String base = parts[0];
	  String name = parts[1];
	  
	// POST is accepted only on the collection path; the record's key comes from the body.
	if (name != null) {
		badRequest(response, "invalid path");
		return;
	}
	  
	configure();

	try {
	  Reader r = request.getReader();
	  JSONObject postData = new JSONObject(new JSONTokener(r));
	  System.out.println("POST " + base + "/" + name + ":" + postData);
	  // The fresh factory instance doubles as the new record that updateEntry fills and save
	  // persists.
	  Entry e = getFactoryByName(base);
	  if (e == null) {
		  notFound(response);
		  return;
	  }
	  
	  updateEntry(e, postData);
	  // The key produced by the update is used for both the duplicate check and the Location
	  // header.
	  name = e.getKey();
	  // If a record with that key already exists, the handler replies 409 and saves nothing.
	  Entry existing = e.fetch(name);
	  if (existing != null) {
		  writeErrorResponse(response, HttpServletResponse.SC_CONFLICT, "already exists");
		  return;
	  }
	  e.save();
	  	} catch (JSONException ex) {
		  badRequest(response, ex.getMessage());
		  return;
	  } catch (SQLException sqlEx) {	
		  badRequest(response, sqlEx.getMessage());
		  sqlEx.printStackTrace();
		  return;
	  } catch (IllegalArgumentException ia) {
		  badRequest(response, ia.getMessage());
		  return;
	  }
	  // Example: POST to /app/rest/users with a body whose key is "bob" yields 201 and Location
	  // /app/rest/users/bob.
	  response.setStatus(HttpServletResponse.SC_CREATED);
	  setLocationHeader(request, response, name);
  }

protected void setLocationHeader(HttpServletRequest request,
		  HttpServletResponse response, String name) {
	  try {
		// The multi-argument URI constructor quotes characters that are illegal in a path, and
		// toASCIIString also escapes non-ASCII, so "a b" becomes "a%20b". If this fails, the error
		// is only logged and no Location header is sent.
		URI uri = new URI(null, null, request.getRequestURI() + "/" + name, null);
		String encodedUrl = uri.toASCIIString();
		response.setHeader("Location", encodedUrl);
	  } catch (URISyntaxException e) {
		e.printStackTrace();
	  }
}

@Override
  protected void doPut
       (HttpServletRequest request, HttpServletResponse response) 
     throws IOException 
  {
	  String[] parts = parsePath(request, response);
	  if (parts == null) return;
	  String base = parts[0];
	  String name = parts[1];
	  if (name == null) {
		  badRequest(response, "invalid path");
		  return;
	  }
	  configure();
	  boolean created = false;
	  try {
		  JSONObject postData = parseFromRequest(request, response);
		  System.out.println("PUT " + base + "/" + name + ":" + postData);
		  // The body's name must equal the path segment. PUT /users/bob with {"name":"bob"}
		  // passes; {"name":"alice"} or a numeric name gives 400.
		  if (!postData.has("name") || !postData.get("name").equals(name)) {
			  badRequest(response, "name field not present or invalid");
			  return;
		  }
		  Entry factory = getFactoryByName(base);
		  if (factory == null) {
			  notFound(response);
			  return;
		  }
		  // loadBy fills the factory instance itself when the record exists, so e is always that
		  // instance; created records whether it had to be new.
		  Entry e = factory.loadBy("name", name) ? factory : null;
	      if (e == null) {
	    	  created = true;
	    	  e = factory;
	      } else {
	    	// check if-none-match 
	    	String header = request.getHeader("If-None-Match");
	    	// "If-None-Match: *" asks for creation only, so an existing record yields 412.
	    	if (header != null && header.trim().equals("*")) {
	    		writeErrorResponse(response, HttpServletResponse.SC_PRECONDITION_FAILED, "already exists");
	    		return;
	    	}  
	      }
		  // For an existing record, updateEntry skips "name" because the key is set; fields
		  // missing from the body keep their loaded values.
		  updateEntry(e, postData);
		  e.save();
		  if (created) {
			  response.setStatus(HttpServletResponse.SC_CREATED);
			  setLocationHeader(request, response, name);
		  } else {
		    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		  }
	  } catch (JSONException ex) {
		 badRequest(response, ex.getMessage());
		 return;
	  } catch (SQLException sqlEx) {	
		    // Database errors in PUT give 500, unlike POST and PATCH, which answer 400.
		    writeErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, sqlEx.getMessage());
		  sqlEx.printStackTrace();
	  } catch (IllegalArgumentException ia) {
		 badRequest(response, ia.getMessage());
		 return;
	  } catch (ErrorResponseSent r) {
		 return;
	  }
  }
  
  /**
   * Streams the array entry by entry with ",\n" separators; an empty result gives "[]". A fetch
   * error is reported before any output is written.
   */
  protected void getAll(HttpServletRequest request, HttpServletResponse response, String base) throws IOException {
	  Entry factory = getFactoryByName(base);
	  if (factory == null) {
		  notFound(response);
		  return;
	  }
	  String wantedAttrsCsv = request.getParameter("attrs");
	  Map<String,Boolean> wantedAttrsMap = createWantedAttributesMap(wantedAttrsCsv);
	  List<? extends Entry> result;
	  try {
		result = factory.fetchAll();
	  } catch (SQLException ex) {
		ex.printStackTrace();
		badRequest(response, "bad request");
		return;
	  }
	  
	  response.setContentType("application/json;charset=UTF-8");
	  Writer output = response.getWriter();
	  output.write("[");
	  boolean first = true;
	  for (Entry e : result) {
		  if (first) {
			  first = false;
		  } else {
			  output.write(",\n");
		  }
		  // The same filter map is passed for every entry; the key name is added to it on the
		  // first entry only.
		  JSONObject json = createJSONFromEntry(e, wantedAttrsMap);
		  output.write(json.toString());  
	  }
	  output.write("]");
  }

  /**
   * Resolves /base/name to a loaded entry. Each failure writes its response first and then throws
   * ErrorResponseSent, while SQLException from fetch propagates to the caller.
   */
  protected Entry getEntryFromPath(HttpServletRequest request, HttpServletResponse response) throws IOException, ErrorResponseSent, SQLException {
	  String[] parts = parsePath(request, response);
	  if (parts == null) { 
		  throw new ErrorResponseSent();
		  }
	  String base = parts[0];
	  String name = parts[1];
	  if (name == null) {
		  badRequest(response, "invalid path");
		  throw new ErrorResponseSent();
	  }
	  configure();
	  Entry factory = getFactoryByName(base);
	  if (factory == null) {
		  notFound(response);
		  throw new ErrorResponseSent();
	  }
      Entry result = factory.fetch(name);
      if (result == null) {
    	  notFound(response);
    	  throw new ErrorResponseSent();
      }
      return result;
  }
  
  protected void doPatch
       (HttpServletRequest request, HttpServletResponse response) 
       throws IOException 
  {
	  try {
		  // The body is parsed before the path is resolved, so malformed JSON gets 400 even for an
		  // unknown resource.
		  JSONObject patch = parseFromRequest(request, response);
		  Entry e = getEntryFromPath(request, response);
		  System.out.println("PATCH " + request.getPathInfo() + ":" + patch);
		  // The patch is either {"replace":{...}}, which updates the listed fields and saves, or
		  // {"rename":"newName"}. If both keys are present, replace takes precedence.
		  if (patch.has("replace")) {
			  JSONObject replace = (JSONObject) patch.get("replace");
			  updateEntry(e, replace);
			  e.save();
		  } else {
			  if (patch.has("rename")) {
				  String newName = (String) patch.get("rename");
				  e.rename(newName);
				  setLocationHeader(request, response, newName);
			  } else {
				  badRequest(response, "malformed patch document");
				  return;
			  }
		  }
	  } catch (ClassCastException c) {
		  badRequest(response, "malformed patch document");
		  return;
	  } catch (JSONException j) {
		  badRequest(response, "malformed patch document");
		  return;
	  } catch (SQLException sqlEx) {
		  badRequest(response, sqlEx.getMessage());
		  return;
	  } catch (IllegalArgumentException a) {
		  badRequest(response, a.getMessage());
		  return;
	  } catch (ErrorResponseSent r) {
		  // error has already been sent, just return
		  return;
	  }
    // Both patch forms answer 204 with no body.
    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
  }
  protected JSONObject parseFromRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ErrorResponseSent {
		try {
			// The encoding must be set before getReader is called, otherwise the container's
			// default decoding applies.
			request.setCharacterEncoding("UTF-8");
			return new JSONObject(new JSONTokener(request.getReader()));
		} catch (JSONException j) {
			// Bodies that are not a JSON object also raise JSONException here and get a 400 with
			// the parser's message.
			writeErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, j.getMessage());
			throw new ErrorResponseSent();
		}
  }
  
  protected void configure() {
    if (configured)
    	return;
    synchronized (configured) {
      configured = true;  
    }
  }
  
  /**
   * Example splits: "/users" gives {"users", null}; "/users/bob" gives {"users","bob"}; "/users/"
   * also gives {"users", null} because split drops trailing empty strings. "/" (zero parts) and
   * "/a/b/c" (four parts) are rejected with 400.
   */
  protected String[] parsePath(HttpServletRequest request, HttpServletResponse response) throws IOException {
	  request.setCharacterEncoding("UTF-8");
	  String path = request.getPathInfo();
	  if (path == null) {
		  badRequest(response, "invalid path");
		  return null;
	  }
	  String[] parts = path.split("/");
	  if (parts.length != 2 && parts.length != 3) {
		  badRequest(response, "invalid path");
		  return null;
	  }
	  String result[] = new String[2];
	  result[0] = parts[1];
	  if (parts.length == 3)
	     result[1] = parts[2];
	  else
		 result[1] = null;
	  return result;
  }
  
  /**
   * Reads each configured attribute as a string through BeanUtils and converts it by type spec, so
   * "age:i" with a value of "42" becomes JSON 42. Null values are omitted, reflection errors are
   * logged and that attribute is left out, and the caller's wanted map is modified to include the
   * key.
   */
  protected JSONObject createJSONFromEntry(Entry e, Map<String,Boolean> wantedAttributes) {
	JSONObject result = new JSONObject();
	Attributes attrs = getAttributeNames(e);
	String keyName = e.getKeyName();
	if (wantedAttributes != null && !wantedAttributes.containsKey(keyName)) {
		wantedAttributes.put(keyName, true);
	}
	for(String attrName : attrs.names) {
	  if (attrs.isHidden(attrName))
		  continue;
	  if (wantedAttributes != null && !wantedAttributes.containsKey(attrName))
		  continue;
	  String val = null;
	  Object value = null;
	  try {
		val = BeanUtils.getProperty(e, attrName);
	  } catch (IllegalAccessException ex) {
		ex.printStackTrace();
	  } catch (InvocationTargetException ex) {
		ex.printStackTrace();
	  } catch (NoSuchMethodException ex) {
		ex.printStackTrace();
	  }
	  if (val != null) {
		  if (attrs.isBoolean(attrName)) {
			  value = new Boolean(val);
		  } else if (attrs.isInteger(attrName)) {
			  value = new Integer(val);
		  } else {  
		      value = val;
		  }
	  }
	  if (value != null)  
          result.put(attrName, value);
	}
	return result;
  }
  
  /**
   * Parses "<module>.attrs", for example "name,age:i,active:br": age is an integer, and active is
   * boolean and read-only, since the first letter gives the type and a trailing r marks read-only.
   * Names are not trimmed, and the spec is parsed again on every call.
   */
  private Attributes getAttributeNames(Entry ent) {
	String module = classToModule.get(ent.getClass());
	Properties conf = getModulesConfig();
	String attrSpec = conf.getProperty(module + ".attrs");
	String [] attrs = attrSpec.split(",");
	List<String> names = new ArrayList<String>();
	List<String> booleans = new ArrayList<String>();
	List<String> integers = new ArrayList<String>();
	List<String> readonlies = new ArrayList<String>();
	for(String a : attrs) {
		String finalAttrName = a;
		// attribute spec is name[:typeSpec]
		int typeSpecIndex = a.indexOf(':');
		if (typeSpecIndex != -1) {
		   finalAttrName = a.substring(0, typeSpecIndex);
		   String typeSpec = a.substring(typeSpecIndex + 1);
		   if (typeSpec.startsWith("i"))
			   integers.add(finalAttrName);
		   if (typeSpec.startsWith("b"))
			   booleans.add(finalAttrName);
		   if (typeSpec.endsWith("r"))
			   readonlies.add(finalAttrName);
		}
		names.add(finalAttrName);
	  }
	  Attributes result = new Attributes();
	  result.names = names;
	  result.integers = integers;
	  result.booleans = booleans;
	  result.readonlies = readonlies;
	  return result;
  }

  /**
   * Checks each body key in turn: skip "name" once the entry has a key, skip read-only keys, check
   * declared types (Long counts as an integer), reject arrays and objects, reject keys not listed
   * or not writable, then set the value through BeanUtils. The first bad key throws, and callers
   * answer 400 without saving.
   */
  public void updateEntry(Entry e, JSONObject data) throws IllegalArgumentException {
	Attributes attrs = getAttributeNames(e);
	Iterator<String> i = data.keys();
	while(i.hasNext()) {
	    String key = i.next();
		Object value = data.get(key);
		if (key.equals("name") && e.getKey() != null)
			continue;
		if (attrs.isReadOnly(key))
			continue;
		
		if (attrs.isBoolean(key)) {
			if (!(value instanceof Boolean)) {
				throw new  IllegalArgumentException(key + " must be boolean");
			}
		} else if (attrs.isInteger(key)) {
			if (!(value instanceof Integer || value instanceof Long)) {
			  throw new  IllegalArgumentException(key + " must be an integer");
			}
		}
		
		if (value instanceof JSONArray || value instanceof JSONObject) {
			throw new IllegalArgumentException(key + " field invalid");
		}
		System.out.println(e.getKey() + "(" + e.getClass().getName() + "): " + key + "=" + value);
		if (!attrs.names.contains(key) || !PropertyUtils.isWriteable(e,  key)) {
		  throw new IllegalArgumentException("error accessing " + key);
		}
		
		try {
			BeanUtils.setProperty(e, key, value);
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException("error accessing " + key + ": " + ex.getMessage());
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException("error accessing " + key + ": " + ex.getMessage());
		}
	}
}
  
  /**
   * Overwrites the file at path with the request's path info, then each body line, each followed
   * by a newline; this consumes the request reader.
   */
  public void writeRequestBodyTo(HttpServletRequest req, String path) throws IOException {
		  File file = new File(path);
		  FileWriter fileOut = new FileWriter(file);
		  try {
			 fileOut.write(req.getPathInfo());
			 fileOut.write(10);
			 BufferedReader in = req.getReader();
			 String line;
			 while((line = in.readLine()) != null) {
			   fileOut.write(line);
			   fileOut.write(10);
			 }
		  } finally {
			fileOut.close();  
		  }
  }
  
  private void connect() {
  }

  /**
   * Loads WEB-INF/<name>.conf as properties. A missing resource is logged and an empty Properties
   * is returned; on an I/O error, whatever had already loaded is returned.
   */
  Properties getConfig(String name) {
	  Properties conf = new Properties();
	  try {
		  InputStream in = getServletContext().getResourceAsStream("WEB-INF/"+name+".conf");
		  if (in == null) {
			  log("configuration not found: " + name);
			  return conf;
		  }
		  conf.load(in);
		  in.close();
	  } catch (FileNotFoundException e) {
	    e.printStackTrace();
      } catch (IOException e) {
		e.printStackTrace();
	   }
	  return conf;
  }
  
  /**
   * Returns a new configured instance on every call, so records don't share state across requests.
   * On first use, the class name comes from the "<base>" property and is loaded and cached in both
   * maps; an unknown base or class returns null, which callers answer with 404.
   */
  Entry getFactoryByName(String base) {
	  Entry instance = null;

	  if (classCache.containsKey(base)) {
		  Class<?> clazz = classCache.get(base);
		  try {
			instance = (Entry)clazz.newInstance();
			configureFactory(base, instance);
		  } catch (InstantiationException e) {
			e.printStackTrace();
		  } catch (IllegalAccessException e) {
			e.printStackTrace();
		  }
	  } else {
		  Class<?> clazz = null;
		  Properties config = getModulesConfig();
		  
		  String className = config.getProperty(base);
		  if (className == null) {
		     log("module configuration not found:" + base);
		     return null;
		  }
		  try {
			 clazz = Class.forName(className);
			 instance = (Entry) clazz.newInstance();
			 configureFactory(base, instance);
			 synchronized(classCache) {
			    classCache.put(base, clazz);
			    classToModule.put(clazz, base);
			 }
			 System.out.println("Loaded " + base + " " + className);

		  } catch (ClassNotFoundException e) {
			log("module " + base + " class " + className + " not found");
			return null;
		  } catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		  } catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		  }
	  }
	  connect();
	  return instance;
  }

/**
 * Loaded once and then shared, so later edits to the file are not picked up.
 */
protected Properties getModulesConfig() {
	if (configCache == null) { 
	  synchronized(this) {
		if (configCache == null) {
		  configCache = getConfig("rest-modules");	
		}
	  }
	}
	return configCache;
}

/**
 * Applies "<base>.initAttrs", a comma list of trimmed names, each taking its value from
 * "<base>.<name>". Example: users.initAttrs=table with users.table=people sets the table property
 * to "people". Missing values are logged and skipped.
 */
protected void configureFactory(String base, Entry entry) {
	String className = null;
	String initAttrs[] = null;
	Properties config = getModulesConfig();

	className = config.getProperty(base);
	if (className == null) {
      log("module configuration not found:" + base);
      return;
	}
	String init = config.getProperty(base+".initAttrs");
	if (init != null) {
	  initAttrs = init.split(",");   
	}
	if (initAttrs != null) {
	  for(String initAttr : initAttrs) {
		String attrName = initAttr.trim();
        String val = config.getProperty(base + "." + attrName);
        log(base + ": setting " + attrName + " to " + val);
	    if (val != null) {
		  try {
			BeanUtils.setProperty(entry, attrName, val);
		  } catch (InvocationTargetException e) {
			e.printStackTrace();
		  } catch (IllegalAccessException e) {
			e.printStackTrace();
		  }
	    }
	  }
	}
}

/**
 * Unchecked marker meaning an error response has already been written and the handler should just
 * return.
 */
public class ErrorResponseSent extends RuntimeException {
  private static final long serialVersionUID = 1L;
}

interface Perform {
  void perform(Entry e, String name, String val);
}

}
