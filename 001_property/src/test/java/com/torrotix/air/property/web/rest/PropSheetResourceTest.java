/*
 * A PropSheetServer is started once per class on port 0, so the operating system picks a free
 * port, and real requests are sent to it with HttpURLConnection. Test data is created through the
 * factories inside server.inTransaction and committed before any request is sent. Each request is
 * its own transaction, so results are checked by reading the values back over HTTP with values().
 * send records the last response code in status, and the tests assert on it after each call.
 * Interceptors are cleared after every test so one that refuses reads cannot affect the next test.
 */
package com.torrotix.air.property.web.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.web.PropSheetServer;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.webext.util.JSONOutputType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PropSheetResource through the start: the server on a free port over H2 in memory and a
 * temporary store, sheets made through the factories, requests over HTTP.
 */
public class PropSheetResourceTest {
    @ClassRule
    public static TemporaryFolder store = new TemporaryFolder();

    private static PropSheetServer server;
    private static HttpServer http;
    private static String base;

    /**
     * JUnit makes a new instance for each test method, so this holds only the current test's last
     * response code.
     */
    private int status;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PropSheetServer("jdbc:h2:mem:PropSheetResourceTest;DB_CLOSE_DELAY=-1", store.getRoot());
        // Port 0 lets the system choose; the port actually bound is read back from the returned
        // server's address.
        http = server.start(0);
        base = "http://localhost:" + http.getAddress().getPort() + "/propSheet/";
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        http.stop(0);
    }

    @After
    public void clearInterceptors() {
        InterceptorRegistryLookup.getInterceptorRegistry().clear();
    }

    @Test
    public void getsSheetWithDefinitionAndValues() throws Exception {
        // The sheet gives only "host". The second property's "5432" is port's default from
        // createDef.
        String id = server.inTransaction(() -> sheet(createDef(), Map.of("host", "db1")));

        JSONObject json = new JSONObject(send("GET", id, null, null));
        assertEquals(200, status);
        assertEquals(id, json.getString("id"));
        // createPropSheet makes an unversioned sheet, so "versioned" is false.
        assertFalse(json.getBoolean("versioned"));
        assertEquals("database", json.getJSONObject("propSheetDef").getString("name"));
        JSONArray properties = json.getJSONArray("properties");
        assertEquals(2, properties.length());
        assertEquals("db1", properties.getJSONObject(0).getString("value"));
        assertEquals("5432", properties.getJSONObject(1).getString("value"));
    }

    @Test
    public void listsValuesInheritedFromTemplate() throws Exception {
        String id = server.inTransaction(() -> {
            PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
            // The template holds a=1 and b=2. The second sheet uses it as its template and
            // overrides only b, so a is listed as inherited and b as its own.
            PropSheet template = factory.createPropSheet(null, (PropSheetDef) null, Map.of("a", "1", "b", "2"));
            return factory.createPropSheet(null, template, Map.of("b", "3")).getId().toString();
        });

        JSONArray values = new JSONArray(send("GET", id + "/propValues", null, null));
        assertEquals(200, status);
        assertEquals(2, values.length());
        JSONObject a = values.getJSONObject(0);
        JSONObject b = values.getJSONObject(1);
        assertEquals("a", a.getString("name"));
        assertEquals("1", a.getString("value"));
        assertTrue(a.getBoolean("inherited"));
        assertEquals("b", b.getString("name"));
        assertEquals("3", b.getString("value"));
        assertFalse(b.getBoolean("inherited"));
    }

    @Test
    public void addsValueAndCommitsIt() throws Exception {
        String id = server.inTransaction(() -> sheet(null, Map.of("a", "1")));

        // The name " timeout " is stored trimmed. Below, "a " trimmed to "a" clashes with an
        // existing value, so the request gets 400 and "a" keeps "1".
        JSONObject added = new JSONObject(send("PUT", id + "/propValues", null,
                "{\"name\":\" timeout \",\"value\":\"30\"}"));
        assertEquals(200, status);
        assertEquals("timeout", added.getString("name"));
        // the trimmed name of an existing value is refused and nothing is written
        send("PUT", id + "/propValues", null, "{\"name\":\"a \",\"value\":\"2\"}");
        assertEquals(400, status);
        assertEquals(Map.of("a", "1", "timeout", "30"), values(id));
    }

    @Test
    public void updatesValueAndRefusesUnknownName() throws Exception {
        String id = server.inTransaction(() -> sheet(null, Map.of("host", "h1")));

        JSONObject updated = new JSONObject(send("PUT", id + "/propValues/host", null, "{\"value\":\"h2\"}"));
        assertEquals(200, status);
        assertEquals("h2", updated.getString("value"));
        // On a 400 the message is the response body, which send reads from the error stream.
        assertEquals("No property value named 'nope' was found to update.",
                send("PUT", id + "/propValues/nope", null, "{\"value\":\"x\"}"));
        assertEquals(400, status);
        assertEquals(Map.of("host", "h2"), values(id));
    }

    @Test
    public void deletesValue() throws Exception {
        String id = server.inTransaction(() -> sheet(null, Map.of("a", "1", "b", "2")));

        // Only "a" is removed; "b" stays.
        send("DELETE", id + "/propValues/a", null, null);
        assertEquals(200, status);
        assertEquals(Map.of("b", "2"), values(id));
    }

    @Test
    public void setsAllValuesFromJson() throws Exception {
        String withDef = server.inTransaction(() -> sheet(createDef(), Map.of("host", "h1")));
        String withoutDef = server.inTransaction(() -> sheet(null, Map.of("a", "1")));

        // with a definition only defined names are written, and a missing one is cleared
        send("PUT", withDef + "/allPropValues", null, "{\"host\":\"h2\",\"extra\":\"x\"}");
        assertEquals(200, status);
        assertEquals(Map.of("host", "h2"), values(withDef));
        // Without a definition the JSON values are added to the existing ones, so "a" stays. The
        // batch form below instead drops names that are not sent.
        send("PUT", withoutDef + "/allPropValues", null, "{\"b\":\"2\"}");
        assertEquals(200, status);
        assertEquals(Map.of("a", "1", "b", "2"), values(withoutDef));
    }

    @Test
    public void setsAllValuesFromBatch() throws Exception {
        String withDef = server.inTransaction(() -> sheet(createDef(), Map.of("host", "h1")));
        String withoutDef = server.inTransaction(() -> sheet(null, Map.of("a", "1", "b", "2")));

        // "port" is defined but left out: it ends cleared instead of failing
        send("PUT", withDef + "/allPropValuesFromBatch", null, "{\"properties\":\"host=h2\\nextra=x\"}");
        assertEquals(200, status);
        assertEquals(Map.of("host", "h2"), values(withDef));
        send("PUT", withoutDef + "/allPropValuesFromBatch", null, "{\"properties\":\"b=3\\nc=4\"}");
        assertEquals(200, status);
        assertEquals(Map.of("b", "3", "c", "4"), values(withoutDef));
    }

    @Test
    public void comparesTwoSheets() throws Exception {
        // "b" is equal in both sheets and is left out of the diff. "a" exists only in the first
        // sheet, so it has only "value"; "c" exists only in the second, so it has only
        // "otherValue".
        String[] ids = server.inTransaction(() -> new String[] {
            sheet(null, Map.of("a", "1", "b", "2")), sheet(null, Map.of("b", "2", "c", "3"))});

        JSONArray diff = new JSONArray(send("GET", ids[0] + "/compare/" + ids[1], null, null));
        assertEquals(200, status);
        assertEquals(2, diff.length());
        JSONObject a = diff.getJSONObject(0);
        JSONObject c = diff.getJSONObject(1);
        assertEquals("a", a.getString("name"));
        assertEquals("1", a.getJSONObject("value").getString("value"));
        assertFalse(a.has("otherValue"));
        assertEquals("c", c.getString("name"));
        assertFalse(c.has("value"));
        assertEquals("3", c.getJSONObject("otherValue").getString("value"));
        // an unknown sheet counts as one without values
        diff = new JSONArray(send("GET", ids[0] + "/compare/" + UUID.randomUUID(), null, null));
        assertEquals(200, status);
        assertEquals(2, diff.length());
    }

    @Test
    public void staleVersionConflictsAndCurrentOneWritesNewVersion() throws Exception {
        // The handle string of the versioned sheet is URL-encoded because it goes into the request
        // path.
        String handle = server.inTransaction(() -> URLEncoder.encode(new Handle(PropSheetFactoryRegistry.getFactory()
                .createVersionedPropSheet("tests/{id}", null, (PropSheet) null, Map.of("port", "1"))).toString(), UTF_8));

        // The "version" header 0 doesn't match the sheet's version 1. The result is 409, and the
        // GET below shows that nothing was written.
        send("PUT", handle + "/propValues/port", 0, "{\"value\":\"2\"}");
        assertEquals(409, status);
        JSONObject json = new JSONObject(send("GET", handle, null, null));
        assertEquals(1, json.getInt("versionCount"));
        assertEquals("1", json.getJSONArray("properties").getJSONObject(0).getString("value"));

        // Version 1 is current, so the write succeeds and creates version 2 with the new value.
        send("PUT", handle + "/propValues/port", 1, "{\"value\":\"2\"}");
        assertEquals(200, status);
        json = new JSONObject(send("GET", handle, null, null));
        assertEquals(2, json.getInt("versionCount"));
        assertEquals("2", json.getJSONArray("properties").getJSONObject(0).getString("value"));
    }

    @Test
    public void readInterceptorStopsCompare() throws Exception {
        // The third entry is the encoded handle of a versioned sheet and is used to compare that
        // sheet with itself.
        String[] ids = server.inTransaction(() -> new String[] {
            sheet(null, Map.of("a", "1")), sheet(null, Map.of("a", "2")),
            URLEncoder.encode(new Handle(PropSheetFactoryRegistry.getFactory()
                    .createVersionedPropSheet("tests/{id}", null, "v")).toString(), UTF_8)});
        // This interceptor refuses every sheet read, so any lookup in the requests below fails.
        InterceptorRegistryLookup.getInterceptorRegistry().registerPropSheetReadInterceptor(propSheet -> {
            throw new TranslatableException("User lacks privilege");
        });

        // The interceptor's message comes back as the body of a 400 response.
        assertEquals("User lacks privilege", send("GET", ids[0] + "/compare/" + ids[1], null, null));
        assertEquals(400, status);
        // refused while looking up a versioned sheet: not taken as a missing sheet
        send("GET", ids[2] + "/compare/" + ids[2], null, null);
        assertNotEquals(200, status);
    }

    @Test
    public void exportAndImportCarryValues() throws Exception {
        // The resource is called directly, not over HTTP, so its import and export run inside
        // these transactions.
        PropSheetResource resource = PropSheetResource.getInstance();
        String[] ids = server.inTransaction(() -> {
            PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
            PropSheet source = factory.createPropSheet(null, "source");
            source.setPropValue("a", "1");
            source.setSecurePropValue("pw", "secret");
            // The export text leaves out the secure value. After the import, though, the copy
            // holds "pw" as a secure value with "secret", as checked in the next transaction.
            JSONObject export = resource.toJSON(source, JSONOutputType.EXPORT);
            assertFalse(export.toString().contains("secret"));

            PropSheet copy = factory.createPropSheet(null, (PropSheetDef) null, Map.of("old", "x"));
            // Importing replaces the copy's values and name: "old" is gone and the name becomes
            // "source".
            resource.importPropSheet(copy, export);
            PropSheet partial = factory.createPropSheet(null, (PropSheetDef) null, Map.of("a", "kept", "old", "x"));
            // The listed name "a" keeps its own value "kept", while "pw" is taken from the export
            // and "old" is removed.
            resource.importProperties(partial, export.getJSONArray("properties"), List.of("a"));
            return new String[] {copy.getId().toString(), partial.getId().toString()};
        });

        server.inTransaction(() -> {
            PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
            PropSheet copy = factory.getPropSheetForId(UUID.fromString(ids[0]));
            assertEquals("source", copy.getName());
            assertEquals(Map.of("a", "1", "pw", "secret"), copy.getPropMap());
            assertTrue(copy.getPropValueObject("pw").isSecure());
            assertEquals(Map.of("a", "kept", "pw", "secret"),
                    factory.getPropSheetForId(UUID.fromString(ids[1])).getPropMap());
            return null;
        });
    }

    @Test
    public void setsTemplateBasedValuesWithDefaults() throws Exception {
        PropSheet sheet = server.inTransaction(() -> {
            PropSheetDef def = createDef();
            def.createPropDef(PropDefType.HTTP_SELECT, "choice");
            PropSheet result = PropSheetFactoryRegistry.getFactory().createPropSheet(null, "db");
            // Only keys prefixed with the sheet's name "db/" are taken. The unprefixed "port" is
            // ignored, so port gets its default "5432". The "/HTTP_SELECT_LABEL" key sets the
            // label of "choice".
            PropSheetResource.getInstance().setTemplateBasedPropSheetValuesFromJson(result, def, new JSONObject(
                    "{\"db/host\":\"h1\",\"port\":\"1\",\"db/choice\":\"c\",\"db/choice/HTTP_SELECT_LABEL\":\"C\"}"));
            return result;
        });

        assertEquals(Map.of("host", "h1", "port", "5432", "choice", "c"), sheet.getPropMap());
        assertEquals("C", sheet.getPropValueObject("choice").getLabel());
    }

    /**
     * A definition "database" with "host" (default "localhost") and "port" (default "5432").
     */
    private static PropSheetDef createDef() {
        // The first argument is null here, as it is in every call to the factories in this class.
        PropSheetDef def = PropSheetDefFactoryRegistry.getFactory().createPropSheetDef(null, "database");
        def.createPropDef(PropDefType.TEXT, "host").setDefaultValue("localhost");
        def.createPropDef(PropDefType.TEXT, "port").setDefaultValue("5432");
        return def;
    }

    private static String sheet(PropSheetDef def, Map<String, String> values) {
        // The sheet is unversioned, and its id string is used directly as the path segment in
        // requests.
        return PropSheetFactoryRegistry.getFactory().createPropSheet(null, def, values).getId().toString();
    }

    /**
     * The sheet's values by name, read in a new request.
     */
    private Map<String, String> values(String sheet) throws Exception {
        // The TreeMap sorts values by name. A value without a "value" field maps to null.
        JSONArray array = new JSONArray(send("GET", sheet + "/propValues", null, null));
        assertEquals(200, status);
        Map<String, String> result = new TreeMap<String, String>();
        for (int i = 0; i < array.length(); i++) {
            result.put(array.getJSONObject(i).getString("name"), array.getJSONObject(i).optString("value", null));
        }
        return result;
    }

    /**
     * Sends one request; sets status and returns the body.
     */
    private String send(String method, String path, Integer version, String body) throws Exception {
        // base already ends in "/", so path is appended as is.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (version != null) {
            // The expected version travels as the "version" request header, which is what makes a
            // stale write answer 409.
            connection.setRequestProperty("version", version.toString());
        }
        if (body != null) {
            // setDoOutput must be set before the output stream can be used to send a body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        // getResponseCode sends the request if needed and waits for the status.
        status = connection.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so the error stream is read instead.
        // That stream can be null when there is no body, and then "" is returned.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), UTF_8);
        }
    }
}
