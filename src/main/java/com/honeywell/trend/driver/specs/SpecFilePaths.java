package com.honeywell.trend.driver.specs;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

/**
 * Hosts the paths for all the specification files relevant within the TREND driver.
 */
public final class SpecFilePaths
{
    /**
     * @see #DEFAULT_SPEC_ORD_BASE
     */
    private static final String DEVICE_SPEC_FILE_NAME =
        "DeviceSpecs.xml";

    /**
     * @see #DEFAULT_SPEC_ORD_BASE
     */
    private static final String CONTROLLER_SPEC_FILE_NAME =
        "ControllerSpecs.xml";

    /**
     * @see #DEFAULT_SPEC_ORD_BASE
     */
    private static final String PARAM_SPEC_FILE_NAME =
        "ModuleAndParameterSpecs.xml";

    /**
     * @see #DEFAULT_SPEC_ORD_BASE
     */
    private static final String ALARM_SPEC_FILE_NAME =
        "AlarmSpecs.xml";

    /**
     * Default virtual point filter filename.
     */
    private static final String VIRTUAL_POINT_FILTER_FILE_NAME =
        "virtualPointFilter.xml";

    /**
     * Default ORD base for locating TREND module related files.
     */
    private static final String DEFAULT_SPEC_ORD_BASE =
        "module://" + Sys.getModuleForClass(SpecFilePaths.class).getModuleName() + "/rc/specs";

    /**
     * Default ORD base for locating TREND TSOM spec files.
     */
    private static final String DEFAULT_TSOM_SPEC_ORD_BASE =
        DEFAULT_SPEC_ORD_BASE + "/tsom/";

    /**
     * Default ORD base for locating TREND alarm spec files.
     */
    private static final String DEFAULT_ALARM_SPEC_ORD_BASE =
        DEFAULT_SPEC_ORD_BASE + "/alarm/";

    /**
     * Default ORD base for locating TREND virtual point filter files.
     */
    private static final String DEFAULT_VIRTUAL_POINT_FILTER_ORD_BASE =
            DEFAULT_SPEC_ORD_BASE + "/virtual/";

    /**
     * @see #DEFAULT_TSOM_SPEC_ORD_BASE
     */
    private static final BOrd DEFAULT_DEVICE_SPEC_ORD =
        BOrd.make(DEFAULT_TSOM_SPEC_ORD_BASE + DEVICE_SPEC_FILE_NAME);

    /**
     * @see #DEFAULT_TSOM_SPEC_ORD_BASE
     */
    private static final BOrd DEFAULT_CONTROLLER_SPEC_ORD =
        BOrd.make(DEFAULT_TSOM_SPEC_ORD_BASE + CONTROLLER_SPEC_FILE_NAME);

    /**
     * @see #DEFAULT_TSOM_SPEC_ORD_BASE
     */
    private static final BOrd DEFAULT_PARAM_SPEC_ORD =
        BOrd.make(DEFAULT_TSOM_SPEC_ORD_BASE + PARAM_SPEC_FILE_NAME);

    /**
     * Default ORD location for the alarm spec file.
     */
    private static final BOrd DEFAULT_ALARM_SPEC_ORD =
        BOrd.make(DEFAULT_ALARM_SPEC_ORD_BASE + ALARM_SPEC_FILE_NAME);

    /**
     * Default ORD location for the virtual point filter file.
     */
    private static final BOrd DEFAULT_VIRTUAL_POINT_FILTER_ORD =
            BOrd.make(DEFAULT_VIRTUAL_POINT_FILTER_ORD_BASE + VIRTUAL_POINT_FILTER_FILE_NAME);

    /**
     * The 'trendn4/specs' folder within ~shared. This is the area for user defined spec files.
     */
    public static final FilePath FILE_SYSTEM_SPEC_DIRECTORY =
        new FilePath("file", "~shared/trendn4/specs" );

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private SpecFilePaths()
    {
    }

    /**
     * Returns the device specification file. If this file exists as a user
     * defined spec within the file repository, the user defined file will be
     * presented.
     *
     * @return The device specification file.
     */
    public static BIFile getDeviceSpecFile()
    {
        // A user file named DeviceSpecs.xml in ~shared/trendn4/specs wins over the copy in the
        // module's tsom folder; the override is matched by file name only.
        return getSpecFromFileSystemOrDefault(DEVICE_SPEC_FILE_NAME, DEFAULT_DEVICE_SPEC_ORD);
    }

    /**
     * Returns the controller specification file. If this file exists as a user
     * defined spec within the file repository, the user defined file will be
     * presented.
     *
     * @return The controller specification file.
     */
    public static BIFile getControllerSpecFile()
    {
        return getSpecFromFileSystemOrDefault(CONTROLLER_SPEC_FILE_NAME, DEFAULT_CONTROLLER_SPEC_ORD);
    }

    /**
     * Returns the parameter specification file. If this file exists as a user
     * defined spec within the file repository, the user defined file will be
     * presented.
     *
     * @return The parameter specification file.
     */
    public static BIFile getParameterSpecFile()
    {
        return getSpecFromFileSystemOrDefault(PARAM_SPEC_FILE_NAME, DEFAULT_PARAM_SPEC_ORD);
    }

    /**
     * Returns the alarm specification file. If this file exists as a user
     * defined spec within the file repository, the user defined file will be
     * used.
     *
     * @return the alarm specification file.
     */
    public static BIFile getAlarmSpecFile()
    {
        // The override keeps the same file name, AlarmSpecs.xml, even though the default lives in
        // the alarm folder rather than the tsom one, since every override sits directly in the one
        // shared spec directory.
        return getSpecFromFileSystemOrDefault(ALARM_SPEC_FILE_NAME, DEFAULT_ALARM_SPEC_ORD);
    }

    /**
     * Returns the default TREND virtual point filter ORD.
     * @return The default TREND virtual point filter ORD
     */
    public static BOrd getDefaultVirtualPointFilterOrd()
    {
        // Only the ORD is returned; unlike the spec getters nothing is resolved, so no file access
        // happens here.
        return DEFAULT_VIRTUAL_POINT_FILTER_ORD;
    }

    /**
     * Returns the user defined virtual point filter file spec. Will not return null.
     */
    public static FilePath getUserDefinedVirtualPointFilterPath()
    {
        // The path is built whether or not the file exists, e.g.
        // ~shared/trendn4/specs/virtualPointFilter.xml, so callers must check for the file
        // themselves.
        final FilePath filterPath =
                FILE_SYSTEM_SPEC_DIRECTORY.merge(VIRTUAL_POINT_FILTER_FILE_NAME);

        return filterPath;
    }

    /**
     * Get a spec file from the file system matching filename or the default ORD location.
     *
     * @param filename Filename of the spec/filter file to be searched for on the file system.
     * @param defaultOrd Default ORD of the spec/file if the file can't be found on the file system.
     * @return The spec/filter file.
     */
    public static BIFile getSpecFromFileSystemOrDefault(String filename, BOrd defaultOrd)
    {
        // The default ORD is resolved only when the shared directory lookup returns null, so a
        // user file fully replaces the default rather than being merged with it.
        BIFile file = getSpecFromFileSystem(filename);
        if(file != null)
        {
            return file;
        }
        else
        {
            // The resolved object is cast to BIFile, so a default ORD that points at something
            // other than a file makes this throw ClassCastException.
            return (BIFile)defaultOrd.resolve().get();
        }
    }

    /**
     * Get a spec file from the file system matching filename or null if not found.
     *
     * @param filename Filename of the spec/filter file to be searched for on the file system.
     * @return The spec/filter file or null if not found.
     */
    public static BIFile getSpecFromFileSystem(String filename)
    {
        BFileSystem fs = BFileSystem.INSTANCE;
        // A missing file gives null rather than an exception, which is the signal
        // getSpecFromFileSystemOrDefault relies on to fall back to the default ORD.
        BIFile file = fs.findFile(SpecFilePaths.FILE_SYSTEM_SPEC_DIRECTORY.merge(filename));
        return file;
    }
}
