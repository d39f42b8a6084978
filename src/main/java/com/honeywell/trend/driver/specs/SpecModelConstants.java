/*
 * Holds fixed limits for the spec model; the module query timeout is read once, when the class
 * loads, from the trend.virtual.moduleQueryTimeout system property.
 */
package com.honeywell.trend.driver.specs;

import com.honeywell.trend.driver.core.TrendLogUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Various constants used by the Spec Model package that are fixed for this specific driver.
 */
public final class SpecModelConstants
{
    /**
     * Do not instantiate.
     */
    private SpecModelConstants()
    {
    }

    /**
     * Query timeout for module spec discovery requests. This can be set by the system property: {@code trend.virtual.moduleQueryTimeout}
     */
    public static final int QUERY_TIMEOUT_SECONDS = getModuleQueryTimeout();

    /**
     * Default value for the Query timeout for module spec discovery requests.
     */
    private static final int DEFAULT_QUERY_TIMEOUT_SECONDS = 60;

    /**
     * Maximum length of a received Read Frame.
     */
    public static final int MAX_READ_FRAME_LENGTH = 90;

    /**
     * Maximum length of a sent Write Frame.
     */
    public static final int MAX_WRITE_FRAME_LENGTH = 80;

    /**
     * Get the query timeout from the system property, or default if not found.
     *
     * @return the query timeout from property, or default if not found.
     */
    private static int getModuleQueryTimeout()
    {
        // DEFAULT_QUERY_TIMEOUT_SECONDS is declared below QUERY_TIMEOUT_SECONDS, but as a
        // compile-time constant it already holds 60 when this initialiser runs during class load.
        int moduleQueryTimeout = DEFAULT_QUERY_TIMEOUT_SECONDS;
        try
        {
            // The property read runs as a privileged action so it can succeed under a security
            // manager that restricts the calling code's permissions.
            final String moduleQueryTimeoutString =
                AccessController.doPrivileged(new PrivilegedAction<String>()
                {
                    @Override
                    public String run()
                    {
                        return System.getProperty("trend.virtual.moduleQueryTimeout");
                    }
                });
            if(moduleQueryTimeoutString != null)
            {
                // A value such as 30 yields 30. A non-numeric value throws NumberFormatException
                // before the assignment, so the default of 60 remains and a warning is logged. Any
                // integer, including zero or a negative number, is accepted as is.
                moduleQueryTimeout = Integer.valueOf(moduleQueryTimeoutString);
            }
        }
        catch(final Exception e)
        {
            TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_TSOM)
                        .warning("trend.virtual.moduleQueryTimeout system property does not contain a valid number.");
        }
        return moduleQueryTimeout;
    }

}
