/*
 * Serves location settings as JSON, and only to requests from the local host. Each request's
 * parameters are stored in a thread-local map, an action parameter selects query, set, clear or
 * setcondition, and the result map from doExecute is encoded with JSONIC. Query replies also carry
 * a cached pull-down of environment codes read from the jdbc/radidas data source. The static block
 * passes the version constants to the PGNetController singleton when the class loads, before any
 * request is served.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.RadidasSystemVersionConst;
import com.fc2.pow2p.pgnet.servlet.ServletBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.arnx.jsonic.JSON;

public class LocationServlet extends ServletBase {
    private static final long serialVersionUID = 1L;
    /** The parameters of the request that the current thread serves. */
    private final ThreadLocal<Map<String, String[]>> paramMap = new ThreadLocal<Map<String, String[]>>();

    static {
        PGNetController pgCont = PGNetController.getInstance();
        pgCont.setSystemVersion(RadidasSystemVersionConst.SYSTEM_VERSION, RadidasSystemVersionConst.SYSTEM_VERSION_NUM, RadidasSystemVersionConst.REQUIRED_ENGINE_VERSION_NUM);
    }
    /**
     * Loads env_code/description pairs once, in env_code order, into a read-only map; if the
     * lookup or query fails, the map keeps whatever rows were read before the failure, possibly
     * none.
     */
    private static class PullDownManager {
        private final Map<Integer, String> map;
        private PullDownManager() {
            Map<Integer, String> _map = new LinkedHashMap<Integer, String>();

        	final String query = "SELECT env_code, description FROM ENV_CODE order by env_code";

        	Connection con = null;
        	PreparedStatement ps = null;
        	ResultSet rs = null;
            try {
                Context initContext = new InitialContext();
                DataSource dc = (DataSource)initContext.lookup("jdbc/radidas");
                con = dc.getConnection();
                con.setAutoCommit(false);

                ps = con.prepareStatement(query);
                rs = ps.executeQuery();
                while (rs.next()) {
                	_map.put(rs.getInt(1), rs.getString(2));
                }
            } catch (NamingException e) {
                // no data source available: leave the pull-down empty
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if ( null != rs ) {
                    try {
                        rs.close();
                    } catch ( SQLException e ) {
                        e.printStackTrace();
                    }
                }
                if ( null != ps ) {
                    try {
                        ps.close();
                    } catch ( SQLException e ) {
                        e.printStackTrace();
                    }
                }
                if ( null != con ) {
                    try {
                        // Auto-commit was turned off, so the read-only transaction is rolled back
                        // before the connection is closed; close sits in a finally so a failed
                        // rollback still releases the connection.
                        con.rollback();
                    } catch ( SQLException e1 ) {
                        e1.printStackTrace();
                    } finally {
                        try {
                            con.close();
                        } catch ( SQLException e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        	this.map = Collections.unmodifiableMap(_map);
        }

        private Map<Integer, String> getPullDown() {
        	return this.map;
        }
    }
    /**
     * Built on the first request and then reused by every later one, so rows added to ENV_CODE
     * afterwards are not seen while this class stays loaded.
     */
    private static PullDownManager pdMan = null;

    @Override
    protected Object execute(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        // Stored per thread so getParam can read this request's parameters without the request
        // being passed through doExecute.
        this.paramMap.set(req.getParameterMap());
        if (LocationServlet.pdMan == null) {
            LocationServlet.pdMan = new PullDownManager();
        }

        // only requests from the local host are served
        if (!req.getRemoteAddr().equals(req.getLocalAddr())) {
            resp.setContentType("text/json");
            PrintWriter pw = resp.getWriter();
            Map<String, String> errRet = new HashMap<String, String>();
            errRet.put("ERR", "ERR");
            // Non-local callers get only {"ERR":"ERR"} and doExecute is never reached.
            pw.println(JSON.encode(errRet));
            pw.flush();
            pw.close();
            return null;
        }

        // The reply is written to the response here, so null is returned on both paths.
        Object ret = doExecute();

        resp.setContentType("text/json");
        PrintWriter pw = resp.getWriter();
        pw.println(JSON.encode(ret));
        pw.flush();
        pw.close();

        return null;
    }

    /**
     * Builds the reply map: it is empty if there is no controller, otherwise z is always present
     * and further keys depend on the action; a missing or unknown action yields just z.
     */
    private Object doExecute() {
        final Map<String, Object> ret = new HashMap<String, Object>();

        PGNetController controller = PGNetController.getInstance();
        if (controller == null) {
            return ret;
        }

        ret.put("z", controller.getLocationZ());

        String action = this.getParam("action");
        if (action == null) {
            return ret;
        }
        // Matching ignores case, so "SET" is handled as "set".
        action = action.toLowerCase();

        if ("query".equals(action)) {
            Map<Integer, String> cMap = LocationServlet.pdMan.getPullDown();
        	// The condition list and the current condition are sent only when the pull-down has at
        	// least one row.
        	if ((cMap != null) && (!cMap.isEmpty())) {
        		ret.put("conditions", cMap);
                ret.put("condition", controller.getCondition());
        	}

            PGNetController.LocationInfo locInfo = controller.getLocation();
            if (locInfo == null) {
                return ret;
            }
            ret.put("x", locInfo.getX());
            ret.put("y", locInfo.getY());
            ret.put("city", locInfo.getLocation());

        } else if ("set".equals(action)) {
            // x, y and z are all required, and a missing one returns just z; city is optional and
            // defaults to an empty string.
            String x = this.getParam("x");
            if (x == null) {
                return ret;
            }
            String y = this.getParam("y");
            if (y == null) {
                return ret;
            }
            String z = this.getParam("z");
            if (z == null) {
                return ret;
            }
            String city = this.getParam("city");
            if (city == null) {
                city = "";
            }

            try {
                int zoom = Integer.parseInt(z);
                // The update is applied only if the caller's zoom matches the controller's: with
                // controller z 12, a request with z=13 returns just z and leaves the location
                // unchanged.
                if (zoom != controller.getLocationZ()) {
                    return ret;
                }

                controller.setLocation(Long.parseLong(x), Long.parseLong(y), city);
            } catch (NumberFormatException e) {
                // a value that is not an integer is ignored, like a missing one
                return ret;
            }

            // The stored location is read back, so the reply shows what the controller now returns
            // rather than the raw parameters.
            PGNetController.LocationInfo locInfo = controller.getLocation();
            if (locInfo == null) {
                return ret;
            }
            ret.put("x", locInfo.getX());
            ret.put("y", locInfo.getY());
            ret.put("city", locInfo.getLocation());

        } else if ("clear".equals(action)) {

            // Clearing returns only z; no location keys are echoed.
            controller.clearLocation();

        } else if ("setcondition".equals(action)) {

            String cc = this.getParam("condition");
            try {
            	int condition = Integer.parseInt(cc);
            	controller.setCondition(condition);
            } catch (NumberFormatException e) {
                // missing or invalid condition is ignored
            }
        }
        return ret;
    }

    /**
     * Returns the first value of a parameter, or null if no map is stored for this thread or the
     * name is absent or has no values; ?x=5&x=7 gives "5".
     */
    private String getParam(String name) {
        Map<String, String[]> params = this.paramMap.get();
        if (params == null) {
            return null;
        }
        if (name == null) {
            return null;
        }
        String[] values = params.get(name);
        if (values == null) {
            return null;
        }
        if (values.length == 0) {
            return null;
        }
        return values[0];
    }
}
