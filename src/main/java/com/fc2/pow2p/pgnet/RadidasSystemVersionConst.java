/*
 * Holds the system version string, its numeric form, and the minimum engine version number
 * required.
 */
package com.fc2.pow2p.pgnet;

public class RadidasSystemVersionConst {
    static public final String SYSTEM_VERSION = "0.9.8.8";
    static public final long SYSTEM_VERSION_NUM = 90808L;
    static public final long REQUIRED_ENGINE_VERSION_NUM = 90806L;

    private RadidasSystemVersionConst() {
    }
}
