package com.fc2.pow2p.pgnet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The one controller that the servlets share. It keeps the station's location on the map mesh and
 * its measuring condition in memory.
 */
public class PGNetController {
    /** Zoom level of the location mesh: the grid is 0 .. 2^(z+8)-1 on each axis. */
    private static final int LOCATION_Z = 2;

    private static final PGNetController INSTANCE = new PGNetController();

    /**
     * Status of the sign-in to a server. Nothing in this program signs in, so the controller is
     * always in guest mode.
     */
    public enum ServerStatusCode {
        GUEST_MODE
    }

    /**
     * A location on the mesh and the name of its city.
     */
    public static class LocationInfo {
        private final long x;
        private final long y;
        private final String location;

        private LocationInfo(long x, long y, String location) {
            this.x = x;
            this.y = y;
            this.location = location;
        }

        public long getX() {
            return this.x;
        }

        public long getY() {
            return this.y;
        }

        public String getLocation() {
            return this.location;
        }
    }

    private String systemVersion;
    private long systemVersionNum;
    private long requiredEngineVersionNum;
    private volatile LocationInfo location;
    private volatile Integer condition;

    private PGNetController() {
    }

    public static PGNetController getInstance() {
        return INSTANCE;
    }

    /**
     * Records the version of the system that uses this controller.
     */
    public void setSystemVersion(String version, long versionNum, long requiredEngineVersionNum) {
        this.systemVersion = version;
        this.systemVersionNum = versionNum;
        this.requiredEngineVersionNum = requiredEngineVersionNum;
    }

    public int getLocationZ() {
        return LOCATION_Z;
    }

    /**
     * Returns the location, or null when none is set.
     */
    public LocationInfo getLocation() {
        return this.location;
    }

    public void setLocation(long x, long y, String location) {
        this.location = new LocationInfo(x, y, location);
    }

    public void clearLocation() {
        this.location = null;
    }

    /**
     * Returns the env_code of the measuring condition, or null when none is set.
     */
    public Integer getCondition() {
        return this.condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    /**
     * Returns the description of the current condition in table ENV_CODE, or null when no
     * condition is set, no row has it or the table cannot be read.
     */
    public String getConditionName() {
        Integer code = this.condition;
        if (code == null) {
            return null;
        }
        try {
            DataSource dc = (DataSource) new InitialContext().lookup("jdbc/radidas");
            try (Connection con = dc.getConnection();
                    PreparedStatement ps = con.prepareStatement("SELECT description FROM ENV_CODE WHERE env_code = ?")) {
                ps.setInt(1, code.intValue());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        } catch (NamingException | SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Nothing in this program signs in to a server, so the status is always guest mode.
     */
    public ServerStatusCode getServerStatusCode() {
        return ServerStatusCode.GUEST_MODE;
    }

    /**
     * Nothing in this program signs in to a server, so there is no screen name: always null.
     */
    public String getLoginScreenName() {
        return null;
    }
}
