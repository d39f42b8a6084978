/*
 * Holds one controller specification: its own index, the device spec it belongs to, an optional
 * glob-style version pattern and a map from module family index to instance count. The constructor
 * turns the glob into a compiled regular expression once, and matchesVersionString reuses it for
 * every check; a null pattern leaves the regex null so that every version string matches. Counts
 * are added one at a time through setInstanceCount, as ControllerSpecXmlHandler does while
 * parsing, and read back with zero for families never set.
 */
package com.honeywell.trend.driver.specs.tsom;

import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Represents a Controller Specification.
 * A controller specification relates to a device specification, may be restricted
 * to controllers whose version string matches a glob-style pattern, and holds the
 * instance counts of module families.
 */
public class ControllerSpecification {

    /**
     * The compiled regular expression pattern, compiled to match against the
     * controller's version string. A null indicates the spec matches all version
     * strings.
     */
    protected final Pattern versionStringRegex;

    /**
     * The glob-style pattern to match the version string against.
     */
    protected final String versionStringPattern;

    /**
     * The index number of the controller specification.
     */
    protected final int controllerSpecIndex;

    /**
     * The index number of the device the specification relates to.
     */
    protected final int deviceSpecIndex;

    /**
     * The instance counts of module families, keyed by module family spec index.
     */
    protected final TreeMap<Integer, Integer> moduleFamilyCounts;

    /**
     * Constructor creates a new instance of the controller specification
     * class with no module family counts.
     *
     * @param controllerSpecIndex Index of the controller specification
     * @param deviceSpecIndex Index of the related device specification
     * @param versionStringPattern Glob-style match string to apply against controller's version string, or null to match all
     */
    public ControllerSpecification(final int controllerSpecIndex, final int deviceSpecIndex, final String versionStringPattern) {

        // initialise the controller specification index and device reference
        this.moduleFamilyCounts = new TreeMap<>();
        this.controllerSpecIndex = controllerSpecIndex;
        this.deviceSpecIndex = deviceSpecIndex;
        this.versionStringPattern = versionStringPattern;
        // The pattern is compiled once here rather than on each match; a converted string that is
        // not valid regex makes Pattern.compile throw PatternSyntaxException out of the
        // constructor.
        this.versionStringRegex = versionStringPattern != null ? toRegexPattern(versionStringPattern) : null;
    }

    /**
     * Converts a glob-style pattern to a compiled regular expression.
     * '?' matches a single character, '*' any sequence, and anything may
     * follow the pattern.
     *
     * @param versionStringPattern Glob-style match string against the controller's version string.
     * @return Compiled regex pattern.
     */
    private static Pattern toRegexPattern(final String versionStringPattern) {

        // Only '?' and '*' are translated; every other character passes through as regex syntax,
        // so '.' matches any character. Example: "V?.1*" becomes "V..1.*.*", which fully matches
        // "V3.10a", and the appended .* lets any suffix follow.
        return Pattern.compile(versionStringPattern
                .replace('?', '.')
                .replace("*", ".*") + ".*");
    }

    /**
     * Gets the index of this controller specification object.
     *
     * @return The specification index of the controller
     */
    public int getSpecIndex() { return this.controllerSpecIndex; }

    /**
     * Gets the index of the device specification to which this controller
     * specification relates.
     *
     * @return The index of the device specification
     */
    public int getDeviceSpecIndex() { return this.deviceSpecIndex; }

    /**
     * Gets the glob-style version string pattern that any given controller of this
     * spec'ed type will match.
     *
     * @return Glob-style pattern to match against a controller's version string.
     */
    public String getVersionStringPattern() { return this.versionStringPattern; }

    /**
     * Indicates whether the spec applies to the version string of the controller.
     *
     * @param controllerVersionString The version string of a controller.
     * @return True if the controller specification and version string are consistent.
     */
    public final boolean matchesVersionString(final String controllerVersionString) {

        // matches() requires the whole string to match, so the pattern is anchored at the start
        // and only the appended .* allows extra characters at the end.
        return (this.versionStringRegex != null) ? this.versionStringRegex.matcher(controllerVersionString).matches() : true;
    }

    /**
     * Sets the count of instances of the given module family.
     *
     * @param moduleFamilySpecIdx The family index of interest
     * @param instanceCount The occurrence count of that module family
     */
    protected final void setInstanceCount(final int moduleFamilySpecIdx, final int instanceCount) {

        // A second count for the same family index replaces the first.
        this.moduleFamilyCounts.put(moduleFamilySpecIdx, instanceCount);
    }

    /**
     * Gets the instance count of the given module family.
     *
     * @param moduleFamilySpecIndex The module family index of interest
     * @return The occurrence count of that module family, or zero if none is set
     */
    public final int getModuleFamilyInstanceCount(final int moduleFamilySpecIndex) {

        // getOrDefault returns 0 both for a family never set and for one explicitly set to 0, so
        // the two cases cannot be told apart here.
        return this.moduleFamilyCounts.getOrDefault(moduleFamilySpecIndex, 0);
    }

    /**
     * Uses the same attribute names that ControllerSpecXmlHandler reads, but writes the glob
     * pattern as given rather than the regex and leaves out the module counts; a null pattern
     * prints as "null" through %s.
     */
    @Override
    public final String toString() {

        // construct the XML incantation of this object
        return String.format("<ControllerSpec ControllerSpecIndex=\"%d\" DeviceSpecIndex=\"%d\" VersionString=\"%s\" />",
                this.getSpecIndex(), this.getDeviceSpecIndex(), this.getVersionStringPattern());
    }
}
