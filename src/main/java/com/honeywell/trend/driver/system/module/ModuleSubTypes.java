/*
 * Holds integer sub-type codes that refine a module family; a value is unique only within one
 * family, so DRIVER and SCHEDULE both use 1, and -1 marks no sub-type.
 */
package com.honeywell.trend.driver.system.module;

/**
 * Sub-type codes for modules.
 *
 */
public final class ModuleSubTypes {

    
    private ModuleSubTypes() { }
    
    public static final int NO_SUBTYPE                     = -1;
    public static final int DRIVER_SUBTYPE_DIGITAL         = 1;
    public static final int DRIVER_SUBTYPE_BINARY_HYSTERESIS  = 5;
    public static final int DRIVER_SUBTYPE_MULTISTATE      = 9;
    public static final int SCHEDULE_SUBTYPE_MULTISTATE    = 1;
}
