/*
 * Answers with JSONP: reads query parameters into flags, builds a result map through
 * RadidasDataUtil over a JDBC connection found by JNDI, and writes callback(json) as
 * text/javascript. Screen name, condition, location and mesh density come from the shared
 * PGNetController and feed the config block and the map range. The connection is rolled back and
 * closed in every case, and naming or SQL failures are rethrown as ServletException.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.servlet.ServletBase;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.arnx.jsonic.JSON;

public class RadidasServlet extends ServletBase {

    private static final long serialVersionUID = 1L;

    /**
     * Obtained once when the class loads and shared by all requests.
     */
    private static final PGNetController controller = PGNetController.getInstance();

    @Override
    protected Object execute(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // default values
        long timestamp = new Date().getTime();
        boolean map = false;
        boolean alert = true;
        boolean chart = false;
        List<String> chartUser = null; // null: no chart, empty: all users
        long[] xxyy = null;
        String callback = "callback";

        boolean mapOnly = false;

        // parse parameters
        Map<String, String[]> paramMap = req.getParameterMap();
        for (String key : paramMap.keySet()) {
            // Keys are lower-cased, so mapOnly and MAPONLY both match "maponly"; unknown keys are
            // ignored.
            String nKey = key.toLowerCase();
            String[] vals = paramMap.get(key);

            // For single-valued keys only the first value counts.
            if ("callback".equals(nKey)) {
                callback = vals[0];
                continue;
            }
            if ("timestamp".equals(nKey)) {
                try {
                    timestamp = Long.parseLong(vals[0]);
                } catch (NumberFormatException e) {
                    // a timestamp that is not a number keeps the current time
                }
                continue;
            }
            if ("map".equals(nKey)) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, and false
                // for anything else.
                map = Boolean.parseBoolean(vals[0]);
                continue;
            }
            if ("map[]".equals(nKey)) {
                // map[] is taken only with exactly four numbers (x from, x to, y from, y to);
                // otherwise it is ignored.
                if (vals.length == 4) {
                    xxyy = new long[4];
                    try {
                        for (int i = 0; i < 4; ++i) {
                            xxyy[i] = Long.parseLong(vals[i]);
                        }
                    } catch (NumberFormatException e) {
                        // One unparsable number drops the whole range.
                        xxyy = null;
                    }
                }
                continue;
            }
            if ("chart".equals(nKey)) {
                chart = Boolean.parseBoolean(vals[0]);
                continue;
            }
            if ("alert".equals(nKey)) {
                alert = Boolean.parseBoolean(vals[0]);
                continue;
            }
            if ("chart[]".equals(nKey)) {
                // Each repeated chart[] value becomes one screen name. chart[] alone enables
                // charts even without chart=true, because doExecute only checks for null.
                chartUser = Arrays.asList(vals);
                continue;
            }
            if ("maponly".equals(nKey)) {
                mapOnly = Boolean.parseBoolean(vals[0]);
                continue;
            }
        }
        // only allow a plain JavaScript function name as JSONP callback
        if (callback == null || !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
            callback = "callback";
        }
        // This empty list is read by buildChartData as all users.
        if (chart && chartUser == null) {
            chartUser = Collections.<String>emptyList();
        }
        // This empty array is treated by buildMapData as the full grid.
        if (map && xxyy == null) {
            xxyy = new long[0];
        }

        Connection con = null;
        Map<String, Object> retMap = new HashMap<>();
        try {
            Context ctx = new InitialContext();
            DataSource dc = (DataSource) ctx.lookup("jdbc/radidas");
            con = dc.getConnection();
            // Auto-commit is off and the finally block rolls back, so nothing done on this
            // connection during the request is kept.
            con.setAutoCommit(false);

            // Local mode means the client connects from the server's own address.
            boolean localMode = req.getLocalAddr().equals(req.getRemoteAddr());
            boolean mirror = false;
            Integer condition = null;
            String conditionName = null;
            String screenName = null;
            Long x = null;
            Long y = null;
            if (controller != null) {
                screenName = controller.getLoginScreenName();
                condition = controller.getCondition();
                conditionName = controller.getConditionName();

                PGNetController.LocationInfo locInfo = controller.getLocation();
                if (locInfo != null) {
                    x = locInfo.getX();
                    y = locInfo.getY();
                }
            }

            short meshDens = (short) controller.getLocationZ();
            // Both calls fill the same retMap: config is left out when mapOnly is set, and
            // doExecute then adds the data parts.
            if (!mapOnly) {
                RadidasDataUtil.buildConfigData(localMode, mirror, condition, conditionName, screenName, x, y, meshDens, retMap, controller);
            }
            RadidasDataUtil.doExecute(con, xxyy, alert, chartUser, timestamp, retMap, mapOnly, meshDens);
        } catch (NamingException namingEx) {
            throw new ServletException(namingEx);
        } catch (SQLException sqlEx) {
            throw new ServletException(sqlEx);
        } finally {
            if (con != null) {
                try {
                    // Close sits in a nested finally so it still runs when rollback throws.
                    con.rollback();
                } catch (SQLException sqlEx2) {
                    // TODO printStackTrace MUST remove
                    sqlEx2.printStackTrace();
                } finally {
                    try {
                        con.close();
                    } catch (SQLException finEx) {
                        // TODO printStackTrace MUST remove
                        finEx.printStackTrace();
                    }
                }
            }
        }

        resp.setContentType("text/javascript");

        // Encodes the body as UTF-8 whatever character encoding the response has been given.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
        pw.print(callback);
        pw.print("(");
        pw.print(JSON.encode(retMap));
        pw.println(");");
        pw.flush();
        pw.close();
        resp.flushBuffer();

        return null;
    }
}
