package com.fc2.pow2p.pgnet;

/**
 * Converts mesh coordinates to degrees. At zoom z the mesh is a spherical Web Mercator grid of
 * 2^(z+8) cells on each side, x counted eastwards from 180 degrees west and y southwards from the
 * northern edge.
 */
public class CoordinateConverter {
    private CoordinateConverter() {
    }

    /**
     * Longitude in degrees of mesh x at zoom z.
     */
    public static double x2Lng(double x, short z) {
        return x / Math.pow(2.0, z + 8) * 360.0 - 180.0;
    }

    /**
     * Latitude in degrees of mesh y at zoom z.
     */
    public static double y2Lat(double y, short z) {
        double n = Math.PI * (1.0 - 2.0 * y / Math.pow(2.0, z + 8));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
