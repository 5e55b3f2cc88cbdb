package com.fc2.pow2p.pgnet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The alert levels that all_data.alert_flag holds: 0 is no alert, and the levels rise from there.
 */
public class PGAlertInfo {
    /** Display name of each alert level. */
    public static final Map<Integer, String> CODE_NAME_MAP;
    /** Category of each alert level. */
    public static final Map<Integer, String> ALERT_CAT_TYPE_MAP;

    static {
        Map<Integer, String> names = new LinkedHashMap<Integer, String>();
        names.put(0, "Normal");
        names.put(1, "Notice");
        names.put(2, "Warning");
        names.put(3, "Alert");
        CODE_NAME_MAP = Collections.unmodifiableMap(names);

        Map<Integer, String> cats = new LinkedHashMap<Integer, String>();
        cats.put(0, "none");
        cats.put(1, "info");
        cats.put(2, "warning");
        cats.put(3, "alert");
        ALERT_CAT_TYPE_MAP = Collections.unmodifiableMap(cats);
    }

    private PGAlertInfo() {
    }
}
