/*
 * Holds the global debug flag, which is always true as written.
 */
package com.fenrotia.adlib;

public final class AdConfig {
    public static final boolean debugMode = Boolean.parseBoolean("true");
}
