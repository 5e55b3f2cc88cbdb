/*
 * Builds the parts of a response map from database rows: a "latest" label rounded to 30 minutes, a
 * "config" block, per-client alert change points, per-user chart series and a grid of map
 * readings. doExecute chooses which builders run, and buildConfigData is called on its own. Each
 * builder writes under its own key in the shared retMap, and buildAlertData reuses any "cities"
 * map already there. Alert and chart times are sent as counts of 30-minute slots since the epoch.
 * The alert, chart and map loops group rows by watching for key changes, so they depend on each
 * query's ORDER BY.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import com.fc2.pow2p.pgnet.CoordinateConverter;
import com.fc2.pow2p.pgnet.PGAlertInfo;
import com.fc2.pow2p.pgnet.PGNetController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class RadidasDataUtil {
    private RadidasDataUtil() {
    }

    /**
     * Chart rows reach back this far from the request timestamp, plus an extra third of a slot (10
     * minutes).
     */
    private static final long CHART_DATA_TIME_SPAN = 1000L * 60 * 60 * 24 * 32; // 32 days
    private static final long ALERT_DATA_TIME_SPAN = 1000L * 60 * 60 * 24 * 3; // 3 days
    /**
     * Slot size: alert and chart timestamps are divided by it, and the "latest" label and the map
     * windows are aligned to it.
     */
    private static final long TIME_STAMP_QUANTIZE_VALUE = 1000L * 60 * 30; // 30 minutes
    /**
     * Length of each of the four map windows: the current one ends at the aligned request time,
     * and the other three end 1, 2 and 4 weeks earlier.
     */
    private static final long MAP_DATA_TIME_WINDOW = 1000L * 60 * 60 * 3; // 3 hours

    /**
     * Offsets from the end of the current map window to the ends of the three comparison windows.
     */
    private static final long MAP_DATA_PREV_1W = 1000L * 60 * 60 * 24 * 7;
    private static final long MAP_DATA_PREV_2W = 1000L * 60 * 60 * 24 * 14;
    private static final long MAP_DATA_PREV_4W = 1000L * 60 * 60 * 24 * 28;

    /**
     * Pattern "M/d H:mm" prints month, day and hour without leading zeros, in the JVM default time
     * zone. A DateFormat is not thread-safe, so callers format under its lock.
     */
    private static final DateFormat DF_CURRENT = new SimpleDateFormat("M/d H:mm");

    // constants
    private static final int IDX_ENV_CODE = 0;
    /**
     * List positions used by buildMapData; slot index k from its switch is written to position k +
     * 1, so IDX_NOW to IDX_180 follow that index.
     */
    private static final int IDX_NOW = 1;
    private static final int IDX_30 = 2;
    private static final int IDX_60 = 3;
    private static final int IDX_90 = 4;
    private static final int IDX_120 = 5;
    private static final int IDX_150 = 6;
    private static final int IDX_180 = 7;
    private static final int IDX_ENV_1W_BEFORE = 8;
    private static final int IDX_ENV_2W_BEFORE = 9;
    private static final int IDX_ENV_4W_BEFORE = 10;

    /**
     * Fallback centre sent in config when no cell x is used.
     */
    private static final BigDecimal DEFAULT_LAT = new BigDecimal("37.421501");
    private static final BigDecimal DEFAULT_LNG = new BigDecimal("141.033386");

    /**
     * With onlyMapData set, the timestamp, alert and chart parts are skipped whatever alert and
     * chartUsers hold. A null chartUsers means no chart and a null xxyy means no map. An empty
     * list or empty array still runs its builder, which then covers all users or the full grid.
     */
    public static void doExecute(Connection con, long[] xxyy, boolean alert, List<String> chartUsers, long timestamp, Map<String, Object> retMap, boolean onlyMapData, short meshDens) throws SQLException {
        if (!onlyMapData) {
            buildTimestampData(retMap);
            if (alert) {
                buildAlertData(con, timestamp, retMap);
            }
            if (chartUsers != null) {
                buildChartData(con, timestamp, chartUsers, retMap);
            }
        }
        if (xxyy != null) {
            buildMapData(con, timestamp, xxyy, meshDens, retMap, onlyMapData);
        }
    }

    public static final void buildTimestampData(Map<String, Object> retMap) {
        // Rounds the wall clock, not the request timestamp, down to the slot size: a time of 10:47
        // gives a label ending in 10:30.
        long cur = (long) Math.floor(System.currentTimeMillis() / (double) TIME_STAMP_QUANTIZE_VALUE) * TIME_STAMP_QUANTIZE_VALUE;
        Date curTs = new Date(cur);
        synchronized (DF_CURRENT) {
            retMap.put("latest", DF_CURRENT.format(curTs));
        }
    }

    /**
     * In mirror mode the given location and condition values are ignored and the guest status
     * ordinal is reported. Otherwise "configured" is true unless local mode lacks x or
     * conditionName. When no x is used, x, y and xy are null and lat/lng take the defaults.
     * Otherwise the cell centre (index + 0.5) is converted for the mesh density and rounded
     * HALF_EVEN to six decimals.
     */
    public static final void buildConfigData(boolean localMode, boolean mirror, Integer condition, String conditionName, String screenName, Long x, Long y, short meshDens, Map<String, Object> retMap, PGNetController controller) {
        Long xx = null;
        Long yy = null;
        Map<String, Object> config = new HashMap<>();

        config.put("mirror", mirror);
        config.put("meshDens", meshDens);
        if (mirror) {
            config.put("localMode", false);
            config.put("configured", true);
            config.put("serverStatusCode", PGNetController.ServerStatusCode.GUEST_MODE.ordinal());
        } else {
            config.put("localMode", localMode);
            // A remote request is always configured; a local one with x set but conditionName null
            // gives false.
            boolean configured = (!localMode || (x != null && conditionName != null));
            config.put("configured", configured);
            config.put("serverStatusCode", controller.getServerStatusCode().ordinal());
            config.put("condition", condition);
            config.put("conditionName", conditionName);
            config.put("screenName", screenName);
            xx = x;
            yy = y;
        }
        if (xx == null) {
            config.put("lat", DEFAULT_LAT);
            config.put("lng", DEFAULT_LNG);
            config.put("x", null);
            config.put("y", null);
            config.put("xy", null);
        } else {
            config.put("x", xx);
            config.put("y", yy);
            // Uses the same x_y form as the keys of "cities" and the prefix of the "alerts" keys.
            config.put("xy", xx.toString() + "_" + yy.toString());
            config.put("lat", new BigDecimal(CoordinateConverter.y2Lat(yy.longValue() + 0.5, meshDens)).setScale(6, RoundingMode.HALF_EVEN));
            config.put("lng", new BigDecimal(CoordinateConverter.x2Lng(xx.longValue() + 0.5, meshDens)).setScale(6, RoundingMode.HALF_EVEN));
        }
        
        // Lookup tables are handed to the client unchanged.
        config.put("code2name", PGAlertInfo.CODE_NAME_MAP);
        config.put("code2cat", PGAlertInfo.ALERT_CAT_TYPE_MAP);
        
        retMap.put("config", config);
    }

    /**
     * Rows come sorted by x, y, screen name and time, so each client's rows arrive together. A
     * client is stored under x_y_screenName only if at least one of its flags is non-zero. Cell
     * location names go into "cities", and the first name seen for a cell is kept.
     */
    public static void buildAlertData(Connection con, long timestamp, Map<String, Object> retMap) throws SQLException {
        Map<String, String> cityMap = (Map<String, String>) retMap.get("cities");
        if (cityMap == null) {
            cityMap = new HashMap<>();
            retMap.put("cities", cityMap);
        }

        // alert span in hours
        retMap.put("alertSpan", ALERT_DATA_TIME_SPAN / (1000L * 60 * 60));

        Map<String, Object> alertMap = new HashMap<>();
        retMap.put("alerts", alertMap);

        String sql = "select a.x, a.y, a.screen_name, a.timestamp, a.alert_flag, b.location from all_data a left outer join location_index b on a.x = b.x and a.y = b.y  where a.timestamp >= ? order by a.x, a.y, a.screen_name, a.timestamp";
        PreparedStatement ps = con.prepareStatement(sql);

        // The start is 3 days plus 10 minutes before timestamp. The query has no upper bound, so
        // rows after timestamp are also returned.
        Timestamp ts = new Timestamp(timestamp - ALERT_DATA_TIME_SPAN - TIME_STAMP_QUANTIZE_VALUE / 3);
        ps.setTimestamp(1, ts);

        ResultSet rs = ps.executeQuery();

        String savedClientKey = null;
        List<List<Number>> alerts = new ArrayList<>();

        boolean hasAlert = false;
        while (rs.next()) {
            long x = rs.getLong(1);
            long y = rs.getLong(2);
            String screenName = rs.getString(3);
            // Slot number since the epoch, rounded to nearest: a row 44 minutes after the epoch
            // gives round(1.47) = 1.
            long cTs = Math.round(rs.getTimestamp(4).getTime() / (double) TIME_STAMP_QUANTIZE_VALUE);
            int flag = rs.getInt(5);
            String location = rs.getString(6);

            String xyKey = "" + x + '_' + y;
            if (location != null && !cityMap.containsKey(xyKey)) {
                cityMap.put(xyKey, location);
            }

            String clientKey = xyKey + '_' + screenName;
            // A new key closes the previous client. Its buffered rows are emitted only if one of
            // them had a non-zero flag, and then the buffer is cleared for reuse.
            if (savedClientKey == null || !clientKey.equals(savedClientKey)) {
                if (hasAlert) {
                    addAlertData(savedClientKey, alerts, alertMap);
                }
                alerts.clear();
                hasAlert = false;
                savedClientKey = clientKey;
            }
            if (flag != 0) {
                hasAlert = true;
            }
            // Every row is buffered, zero or not, so addAlertData can compact the runs.
            alerts.add(Arrays.asList(cTs, flag));
        }
        // Flushes the last client, because no key change follows it.
        if (hasAlert) {
            addAlertData(savedClientKey, alerts, alertMap);
        }

        rs.close();
        ps.close();
    }

    /**
     * Example: flags 0,0,2,2,0 become 0,2,0 after compaction, then 2,0 once the leading zero goes.
     * The list must not be empty, which holds because the caller only calls this after seeing a
     * non-zero flag. A copy is stored because the caller clears and reuses the list.
     */
    private static void addAlertData(String savedClientKey, List<List<Number>> alerts, Map<String, Object> alertMap) {
        // 同じアラートレベルが続く時は先頭のみを残して後は削除
        int svFlag = Integer.MIN_VALUE;
        for (ListIterator<List<Number>> ite = alerts.listIterator(); ite.hasNext();) {
            List<Number> listItem = ite.next();
            int flag = listItem.get(1).intValue();
            // The MIN_VALUE sentinel makes sure the first row is always kept.
            if (svFlag != Integer.MIN_VALUE && svFlag == flag) {
                ite.remove();
            } else {
                svFlag = flag;
            }
        }

        // 先頭が0ならば削除
        List<Number> firstItem = alerts.get(0);
        if (firstItem.get(1).intValue() == 0) {
            alerts.remove(0);
        }

        // 出力
        alertMap.put(savedClientKey, new ArrayList<>(alerts));
    }

    /**
     * Stores, for each user under "charts", a time-ordered list of [slot, dose_rate, base_rate,
     * ra6_rate, ra48_rate, env code] arrays covering 32 days plus 10 minutes. An empty userList
     * means every user. userList must not be null.
     */
    public static void buildChartData(Connection con, long timestamp, List<String> userList, Map<String, Object> retMap) throws SQLException {
        Map<String, Object> chartMap = new HashMap<>();
        retMap.put("charts", chartMap);

        String whereClause = "";
        // Builds an IN list of quoted names and doubles each single quote, so a'b becomes 'a''b'.
        if (!userList.isEmpty()) {
            StringBuilder wh = new StringBuilder(" and a.screen_name in (");
            for (String user : userList) {
                wh.append('\'');
                wh.append(user.replaceAll("'", "''"));
                wh.append("',");
            }
            // Drops the comma after the last name.
            wh.setLength(wh.length() - 1);
            wh.append(") ");
            whereClause = wh.toString();
        }

        // "with ur" asks for uncommitted-read isolation on this query.
        String sql = new StringBuilder("select a.screen_name, a.timestamp, a.dose_rate, a.base_rate, a.ra6_rate, a.ra48_rate, a.env_code ")
                .append(" from all_data a ")
                .append(" where a.timestamp >= ? ")
                .append(whereClause)
                .append(" order by a.screen_name, a.timestamp with ur").toString();
        PreparedStatement ps = con.prepareStatement(sql);

        Timestamp ts = new Timestamp(timestamp - CHART_DATA_TIME_SPAN - TIME_STAMP_QUANTIZE_VALUE / 3);
        ps.setTimestamp(1, ts);

        ResultSet rs = ps.executeQuery();

        String prevUser = null;
        List<Number[]> data = null;
        while (rs.next()) {
            String user = rs.getString(1);
            // Rows are sorted by screen name, so a new name means the previous user's list is
            // complete.
            if (prevUser == null || !user.equals(prevUser)) {
                if (data != null) {
                    chartMap.put(prevUser, data);
                }
                data = new ArrayList<>();

                prevUser = user;
            }

            long cTs = Math.round(rs.getTimestamp(2).getTime() / (double) TIME_STAMP_QUANTIZE_VALUE);
            BigDecimal dr = rs.getBigDecimal(3);
            BigDecimal br = rs.getBigDecimal(4);
            BigDecimal r6 = rs.getBigDecimal(5);
            BigDecimal r48 = rs.getBigDecimal(6);
            // JDBC getInt returns 0 for a NULL env_code.
            int envCode = rs.getInt(7);

            data.add(new Number[]{cTs, dr, br, r6, r48, envCode});
        }
        // Flushes the last user. With no rows at all, "charts" stays empty.
        if (prevUser != null) {
            chartMap.put(prevUser, data);
        }

        rs.close();
        ps.close();
    }

    /**
     * Fills "mapData" with the range used, the mapOnly flag and a nested x, y, screen name map
     * holding 11-element lists, taken from four 3-hour windows. A four-element xxyy gives
     * inclusive x and y bounds. Any other length, such as the empty array the servlet sends, spans
     * the whole grid for meshDens.
     */
    public static void buildMapData(Connection con, long timestamp, long[] xxyy, short meshDens, Map<String, Object> retMap, boolean mapOnly) throws SQLException {
        long xx0, xx1;
        long yy0, yy1;
        if (xxyy.length == 4) {
            xx0 = xxyy[0];
            xx1 = xxyy[1];
            yy0 = xxyy[2];
            yy1 = xxyy[3];
        } else {
            xx0 = 0;
            // Example: meshDens 2 gives 2^10 - 1 = 1023 as the last index on both axes.
            xx1 = Math.round(Math.pow(2.0, meshDens + 8)) - 1;
            yy0 = xx0;
            yy1 = xx1;
        }

        Map<String, Object> mapMap = new HashMap<>();
        mapMap.put("validRange", new long[]{xx0, xx1, yy0, yy1});
        mapMap.put("mapOnly", mapOnly);

        // Map<X, Map<Y, Map<Screen name, List<...>>>>
        //      List:
        //          0: env code,
        //          ra48 rate:
        //          1: now, 2: -30, 3: -60, 4: -90, 5: -120, 6: -150, 7: -180,
        //          8: -1w, 9: -2w, 10: -4w.
        Map<Long, Map<Long, Map<String, List<Number>>>> mapData = new LinkedHashMap<>();
        mapMap.put("data", mapData);

        retMap.put("mapData", mapMap);

        String sql = "select a.x, a.y, a.screen_name, a.timestamp, a.env_code, a.ra48_rate"
                + " from all_data a "
                + " where x between ? and ? and y between ? and ? "
                + " and  (a.timestamp between ? and ? or a.timestamp between ? and ? or a.timestamp between ? and ? or a.timestamp between ? and ?) "
                + " order by a.x, a.y, a.screen_name, a.timestamp with ur";
        PreparedStatement ps = con.prepareStatement(sql);

        ps.setLong(1, xx0);
        ps.setLong(2, xx1);
        ps.setLong(3, yy0);
        ps.setLong(4, yy1);

        // Truncates the request time to a slot boundary, so 12:47 gives 12:30 and the current
        // window runs from 9:30 to 12:30, with both ends inclusive because of BETWEEN.
        long tsCurrentE = (timestamp / TIME_STAMP_QUANTIZE_VALUE) * TIME_STAMP_QUANTIZE_VALUE;
        long tsCurrentS = tsCurrentE - MAP_DATA_TIME_WINDOW;

        long tsPrev1wE = tsCurrentE - MAP_DATA_PREV_1W;
        long tsPrev1wS = tsPrev1wE - MAP_DATA_TIME_WINDOW;

        long tsPrev2wE = tsCurrentE - MAP_DATA_PREV_2W;
        long tsPrev2wS = tsPrev2wE - MAP_DATA_TIME_WINDOW;

        long tsPrev4wE = tsCurrentE - MAP_DATA_PREV_4W;
        long tsPrev4wS = tsPrev4wE - MAP_DATA_TIME_WINDOW;

        ps.setTimestamp(5, new Timestamp(tsCurrentS));
        ps.setTimestamp(6, new Timestamp(tsCurrentE));
        ps.setTimestamp(7, new Timestamp(tsPrev1wS));
        ps.setTimestamp(8, new Timestamp(tsPrev1wE));
        ps.setTimestamp(9, new Timestamp(tsPrev2wS));
        ps.setTimestamp(10, new Timestamp(tsPrev2wE));
        ps.setTimestamp(11, new Timestamp(tsPrev4wS));
        ps.setTimestamp(12, new Timestamp(tsPrev4wE));

        ResultSet rs = ps.executeQuery();

        long prevX = Long.MIN_VALUE;
        long prevY = Long.MIN_VALUE;
        String prevScreenName = "";
        List<Number> data = null;
        while (rs.next()) {
            long x = rs.getLong(1);
            long y = rs.getLong(2);
            String screenName = rs.getString(3);
            // Rows are sorted by x, y and screen name, so each triple gets exactly one list,
            // created on its first row.
            if (x != prevX || y != prevY || !prevScreenName.equals(screenName)) {
                // The list is fixed-size and backed by an 11-element array, so set works and any
                // position with no row stays null.
                data = Arrays.asList(new Number[11]);

                Map<Long, Map<String, List<Number>>> mapYData = mapData.get(x);
                if (mapYData == null) {
                    mapYData = new LinkedHashMap<>();
                    mapData.put(x, mapYData);
                }

                Map<String, List<Number>> mapSData = mapYData.get(y);
                if (mapSData == null) {
                    mapSData = new LinkedHashMap<>();
                    mapYData.put(y, mapSData);
                }

                mapSData.put(screenName, data);

                prevX = x;
                prevY = y;
                prevScreenName = screenName;
            }
            long ts = rs.getTimestamp(4).getTime();
            int envCode = rs.getInt(5);
            BigDecimal ra48 = rs.getBigDecimal(6);

            // Each row overwrites the env code. Rows are ascending by time, so the latest row's
            // code is the one kept.
            data.set(IDX_ENV_CODE, envCode);

            // The comparison windows are tested oldest first. Within a window, later rows
            // overwrite earlier ones, so each position keeps the last reading in its window.
            if (tsPrev4wS <= ts && ts <= tsPrev4wE) {
                data.set(IDX_ENV_4W_BEFORE, ra48);
                continue;
            }
            if (tsPrev2wS <= ts && ts <= tsPrev2wE) {
                data.set(IDX_ENV_2W_BEFORE, ra48);
                continue;
            }
            if (tsPrev1wS <= ts && ts <= tsPrev1wE) {
                data.set(IDX_ENV_1W_BEFORE, ra48);
                continue;
            }

            // Only current-window rows reach here, so the gap is 0 to 180 minutes. With the end at
            // 12:30, a row at 11:45 is 45 minutes back and integer division gives 1 (IDX_30); a
            // row at exactly 9:30 gives 6 (IDX_180).
            int idx = (int) ((tsCurrentE - ts) / TIME_STAMP_QUANTIZE_VALUE);

            switch (idx) {
                case 0:
                    data.set(IDX_NOW, ra48);
                    break;
                case 1:
                    data.set(IDX_30, ra48);
                    break;
                case 2:
                    data.set(IDX_60, ra48);
                    break;
                case 3:
                    data.set(IDX_90, ra48);
                    break;
                case 4:
                    data.set(IDX_120, ra48);
                    break;
                case 5:
                    data.set(IDX_150, ra48);
                    break;
                case 6:
                    data.set(IDX_180, ra48);
                    break;
                default:
                    break;
            }
        }

        rs.close();
        ps.close();
    }
}
