/*
 * Builds an in-memory Derby database from the schema script, seeds ENV_CODE, location_index and
 * all_data rows around a fixed time T, binds it under the JNDI name jdbc/radidas that
 * PGNetController.getConditionName looks up, and serves the webapp from an embedded Jetty. Tests
 * reach /location and /radidas over HTTP through get, and the radidas helper strips the JSONP
 * wrapper before decoding. The controller is one shared instance, so location and condition set by
 * one test carry into the next, and tests that check them set them first. One test calls
 * LocationServlet.execute directly with proxy request and response objects so that two requests
 * can overlap.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.derby.tools.ij;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.arnx.jsonic.JSON;

/**
 * Starts the webapp in an embedded Jetty, as mvn jetty:run does, on an in-memory Derby database
 * built from the schema file, and calls both servlets over HTTP.
 */
public class ServletsTest {
    /**
     * Half an hour in milliseconds, 1000*60*30 = 1,800,000; T is a whole multiple of it, so T /
     * SLOT is exactly 944000.
     */
    private static final long SLOT = 1000L * 60 * 30;
    /** The fixed request time: a slot boundary. */
    private static final long T = 944000L * SLOT;

    /**
     * Shared by all tests; the port is read after start because the connector is given no fixed
     * port.
     */
    private static Server server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        // The memory: prefix keeps the database in memory, and create makes it on the first
        // connection.
        ds.setDatabaseName("memory:radidastest");
        ds.setCreateDatabase("create");
        try (Connection con = ds.getConnection(); InputStream in = new FileInputStream("src/main/sql/schema.sql")) {
            // runScript returns the number of failed statements, so 0 means the whole schema
            // loaded.
            assertEquals(0, ij.runScript(con, in, "UTF-8", OutputStream.nullOutputStream(), "UTF-8"));
            con.createStatement().executeUpdate("INSERT INTO ENV_CODE VALUES (1, 'Outdoors'), (2, 'Indoors')");
            // Gives cell 10_20 its city, which the radidas response returns under cities.
            con.createStatement().executeUpdate("INSERT INTO location_index VALUES (10, 20, 'Namie')");
            // The three readings 0.1, 0.05, 0.1 and the final 1 are the same for every row; only
            // cell, user, time, alert flag and the last reading vary.
            PreparedStatement ps = con.prepareStatement("INSERT INTO all_data VALUES (?, ?, ?, ?, ?, 0.1, 0.05, 0.1, ?, 1)");
            // user a in cell 10_20: flags 0,0,2,2,0 in the last five slots, and one row a week earlier
            Object[][] rows = {
                {10, 20, "a", T - 4 * SLOT, 0, "1.1"}, {10, 20, "a", T - 3 * SLOT, 0, "1.2"},
                {10, 20, "a", T - 2 * SLOT, 2, "1.3"}, {10, 20, "a", T - SLOT, 2, "1.4"},
                {10, 20, "a", T, 0, "1.5"}, {10, 20, "a", T - 7 * 48 * SLOT, 0, "0.7"},
                {11, 21, "b", T, 0, "2.0"}};
            for (Object[] row : rows) {
                ps.setInt(1, (Integer) row[0]);
                ps.setInt(2, (Integer) row[1]);
                ps.setString(3, (String) row[2]);
                ps.setTimestamp(4, new Timestamp((Long) row[3]));
                ps.setInt(5, (Integer) row[4]);
                ps.setBigDecimal(6, new BigDecimal((String) row[5]));
                ps.executeUpdate();
            }
        }
        // Binding before server.start lets the webapp's lookup of jdbc/radidas find this Derby
        // source.
        new Resource("jdbc/radidas", ds);

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        server.addConnector(connector);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        port = connector.getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static String get(String host, String path) throws Exception {
        try (InputStream in = new URL("http://" + host + ":" + port + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static Map<String, Object> location(String query) throws Exception {
        return JSON.decode(get("127.0.0.1", "/location?" + query));
    }

    /** Calls /radidas with callback cb at time T and returns the decoded JSON. */
    private static Map<String, Object> radidas(String query) throws Exception {
        // Passing T as timestamp fixes the request time, so the slot windows line up with the
        // seeded rows.
        String body = get("127.0.0.1", "/radidas?callback=cb&timestamp=" + T + "&" + query);
        // A JSONP body looks like cb({...}); so substring(3, length - 2) leaves only the JSON
        // object.
        assertTrue(body, body.startsWith("cb(") && body.endsWith(");"));
        return JSON.decode(body.substring(3, body.length() - 2));
    }

    /**
     * Decoded numbers are BigDecimal, and compareTo ignores scale, so an expected 2 matches 2.0; a
     * null expected value requires a null entry.
     */
    private static void assertNumbers(List<?> actual, Object... expected) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            Object a = actual.get(i);
            assertTrue(i + ": " + actual, expected[i] == null ? a == null : new BigDecimal(expected[i].toString()).compareTo((BigDecimal) a) == 0);
        }
    }

    @Test
    public void queryListsConditionsAndLocation() throws Exception {
        location("action=set&x=10&y=20&z=2&city=Namie");
        Map<String, Object> ret = location("action=query");
        assertEquals(new BigDecimal(2), ret.get("z"));
        Map<String, Object> conditions = (Map<String, Object>) ret.get("conditions");
        // JSON object keys are strings, so env_code 1 is looked up as "1".
        assertEquals("Outdoors", conditions.get("1"));
        assertEquals("Indoors", conditions.get("2"));
        assertTrue(ret.containsKey("condition"));
        assertEquals(new BigDecimal(10), ret.get("x"));
        assertEquals(new BigDecimal(20), ret.get("y"));
        assertEquals("Namie", ret.get("city"));
    }

    /**
     * A local request with the given parameter map whose getRemoteAddr counts down entered and then
     * waits for go.
     */
    private static HttpServletRequest request(Map<String, String[]> params, CountDownLatch entered, CountDownLatch go) {
        // getParameterMap returns the given map and getRemoteAddr can block the caller; every
        // other method answers the loopback address, so the servlet sees a local caller.
        return (HttpServletRequest) Proxy.newProxyInstance(ServletsTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, args) -> {
            if (m.getName().equals("getParameterMap")) {
                return params;
            }
            if (m.getName().equals("getRemoteAddr")) {
                entered.countDown();
                go.await();
            }
            return "127.0.0.1";
        });
    }

    /** A response whose writer writes to out. */
    private static HttpServletResponse response(StringWriter out) {
        // Each getWriter call wraps the same StringWriter; every other method returns null.
        return (HttpServletResponse) Proxy.newProxyInstance(ServletsTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (p, m, args) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
    }

    @Test
    public void requestsServedTogetherKeepTheirOwnParameters() throws Exception {
        location("action=set&x=10&y=20&z=2&city=Namie");
        LocationServlet servlet = new LocationServlet();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        StringWriter out = new StringWriter();
        Thread query = new Thread(() -> {
            try {
                servlet.execute(request(Map.of("action", new String[] {"query"}), entered, go), response(out));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The query thread stops inside getRemoteAddr until go is released.
        query.start();
        // Waiting here ensures the query is already inside execute before the second request
        // starts.
        entered.await();
        // a request without parameters runs while the query waits
        CountDownLatch none = new CountDownLatch(0);
        servlet.execute(request(Map.of(), none, none), response(new StringWriter()));
        go.countDown();
        // The query finishes after the parameterless request; its output must still come from its
        // own action=query and carry the city.
        query.join();
        assertEquals("Namie", ((Map<String, Object>) JSON.decode(out.toString())).get("city"));
    }

    @Test
    public void setStoresLocationOnlyAtTheControllersZoom() throws Exception {
        Map<String, Object> ret = location("action=set&x=5&y=6&z=2&city=Tomioka");
        assertEquals(new BigDecimal(5), ret.get("x"));
        assertEquals(new BigDecimal(6), ret.get("y"));
        assertEquals("Tomioka", ret.get("city"));

        // z=3 differs from the controller's zoom of 2, so nothing is stored and the answer has no
        // x.
        assertFalse(location("action=set&x=7&y=8&z=3&city=Other").containsKey("x"));
        assertEquals("Tomioka", location("action=query").get("city"));
    }

    @Test
    public void clearRemovesLocation() throws Exception {
        location("action=set&x=5&y=6&z=2&city=Tomioka");
        location("action=clear");
        Map<String, Object> ret = location("action=query");
        assertFalse(ret.containsKey("x"));
        assertFalse(ret.containsKey("y"));
        assertFalse(ret.containsKey("city"));
    }

    @Test
    public void setConditionIgnoresMissingOrInvalidCode() throws Exception {
        location("action=setcondition&condition=2");
        assertEquals(new BigDecimal(2), location("action=query").get("condition"));
        // A code that is not a number, and a missing code, both leave the earlier condition 2 in
        // place.
        location("action=setcondition&condition=abc");
        location("action=setcondition");
        assertEquals(new BigDecimal(2), location("action=query").get("condition"));
    }

    @Test
    public void remoteCallerGetsErrorAndChangesNothing() throws Exception {
        location("action=set&x=5&y=6&z=2&city=Tomioka");
        // A caller at another address gets only this error object, and the stored city stays
        // unchanged.
        assertEquals("{\"ERR\":\"ERR\"}", get("127.0.0.2", "/location?action=set&x=7&y=8&z=2&city=Other"));
        assertEquals("Tomioka", location("action=query").get("city"));
    }

    @Test
    public void configNeedsLocationAndConditionName() throws Exception {
        // With the location cleared, config reports configured false even though a condition is
        // set, while latest data is still returned.
        location("action=clear");
        location("action=setcondition&condition=1");
        Map<String, Object> ret = radidas("");
        assertTrue(ret.containsKey("latest"));
        assertEquals(Boolean.FALSE, ((Map<String, Object>) ret.get("config")).get("configured"));

        location("action=set&x=10&y=20&z=2&city=Namie");
        Map<String, Object> config = (Map<String, Object>) radidas("").get("config");
        assertEquals(Boolean.TRUE, config.get("configured"));
        assertEquals("Outdoors", config.get("conditionName"));
        // At zoom 2 the mesh has 2^10 = 1024 cells on each side, and config gives the cell centre:
        // x 10.5 gives 10.5/1024*360 - 180 = -176.30859375.
        double lng = 10.5 / 1024 * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * 20.5 / 1024))));
        assertEquals(lng, ((BigDecimal) config.get("lng")).doubleValue(), 1e-6);
        assertEquals(lat, ((BigDecimal) config.get("lat")).doubleValue(), 1e-6);

        // The callback alert(1) is not used; the body is wrapped in the default name callback
        // instead.
        assertTrue(get("127.0.0.1", "/radidas?callback=alert(1)").startsWith("callback("));
    }

    @Test
    public void alertsKeepLevelChangesOfGroupsWithAlerts() throws Exception {
        Map<String, Object> ret = radidas("");
        Map<String, Object> alerts = (Map<String, Object>) ret.get("alerts");
        // Keys are x_y_user; user b has only flag 0, so only a appears.
        assertEquals(Arrays.asList("10_20_a"), Arrays.asList(alerts.keySet().toArray()));
        List<List<?>> a = (List<List<?>>) alerts.get("10_20_a");
        // Flags 0,0,2,2,0 over slots T-4 .. T give two changes: up to 2 at slot T-2 and back to 0
        // at slot T.
        assertEquals(2, a.size());
        assertNumbers(a.get(0), T / SLOT - 2, 2);
        assertNumbers(a.get(1), T / SLOT, 0);
        assertEquals("Namie", ((Map<String, Object>) ret.get("cities")).get("10_20"));
    }

    @Test
    public void chartsForAllOrChosenUsers() throws Exception {
        Map<String, Object> all = (Map<String, Object>) radidas("chart=true").get("charts");
        // All six of a's rows come back, including the one 7*48 = 336 slots earlier.
        assertEquals(6, ((List<?>) all.get("a")).size());
        // b's single row: its slot number, the three fixed readings, its own reading 2.0 and the
        // final 1.
        assertNumbers(((List<List<?>>) all.get("b")).get(0), T / SLOT, "0.1", "0.05", "0.1", "2.0", 1);

        // %5B%5D is the encoded [] of chart[], so only user a is charted.
        Map<String, Object> onlyA = (Map<String, Object>) radidas("chart%5B%5D=a").get("charts");
        assertEquals(Arrays.asList("a"), Arrays.asList(onlyA.keySet().toArray()));
    }

    @Test
    public void mapPutsReadingsInTheirSlots() throws Exception {
        // map[] names 10 twice and 20 twice, picking cell 10_20; maponly drops config, alerts and
        // charts.
        Map<String, Object> ret = radidas("maponly=true&map%5B%5D=10&map%5B%5D=10&map%5B%5D=20&map%5B%5D=20");
        assertFalse(ret.containsKey("config"));
        assertFalse(ret.containsKey("alerts"));
        assertFalse(ret.containsKey("charts"));
        Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) ret.get("mapData")).get("data");
        List<?> a = (List<?>) ((Map<String, Object>) ((Map<String, Object>) data.get("10")).get("20")).get("a");
        // The first five entries are slots T down to T-4, newest first; the row from 336 slots
        // earlier lands at index 7, and the other positions stay null.
        assertNumbers(a, 1, "1.5", "1.4", "1.3", "1.2", "1.1", null, null, "0.7", null, null);
        // Cell 11_21, where user b reads, was not asked for, so it has no entry.
        assertNull(data.get("11"));
    }
}
