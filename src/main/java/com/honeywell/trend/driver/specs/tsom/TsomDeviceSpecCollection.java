/*
 * Finds the TSOM device specification for a device from its wComms letter, firmware version and
 * optional dialler and subtype characters. On the first lookup, getDeviceSpecification calls
 * ensureDeviceSpecificationsAreLoaded, which parses the device spec XML file once and groups the
 * parsed specs by wComms letter in a shared static map. A lookup first checks a static result
 * cache. On a miss it takes the list for the letter and, when that list holds several entries,
 * narrows it in getBestMatch by dialler char, then subtype char, then the highest firmware version
 * not above the device's. Every outcome, including no match, is cached, so the same inputs are
 * resolved only once.
 */
package com.honeywell.trend.driver.specs.tsom;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.specs.BaseXmlSpecCollection;
import com.honeywell.trend.driver.specs.SpecFilePaths;

import java.io.BufferedInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.baja.file.BIFile;
import javax.xml.parsers.SAXParser;

/**
 * Encapsulates all device specification data for TSOM systems.
 */
public final class TsomDeviceSpecCollection extends BaseXmlSpecCollection {
    /**
     * A map from wComms letter -> device spec. Each device spec is from a collection of potentially matching specs.
     */
    private static volatile HashMap<Character, LinkedList<DeviceSpecification>> deviceSpecsByLetter;

    /** Cache of previous look-ups; once we decide there is a valid match (or not), we shouldn't have to again */
    private static final HashMap<CachedDeviceSpecKey, DeviceSpecification> deviceSpecCache = new HashMap<>();


    /** To support the caching of look-ups, not every field of a device spec is lookup-able, so here this will act as a key for that */
    private static class CachedDeviceSpecKey {
        /**
         * The key fields mirror the four lookup inputs, so two requests share a cache entry only
         * when all four are equal. The three boxed fields may be null, and null counts as a value
         * of its own.
         */
        private final char wCommsLetter;
        private final Integer firmwareVersion;
        private final Character diallerChar;
        private final Character subTypeChar;

        /**
         * Constructor
         * @param wCommsLetter      wComms letter
         * @param firmwareVersion   Firmware version
         * @param diallerChar       Optional alphabetic character denoting a particular dialler variant.
         * @param subTypeChar       Optional alphabetic character denoting a device subtype.
         */
        public CachedDeviceSpecKey(char wCommsLetter, Integer firmwareVersion, Character diallerChar,
                                   Character subTypeChar) {
            this.wCommsLetter = wCommsLetter;
            this.firmwareVersion = firmwareVersion;
            this.diallerChar = diallerChar;
            this.subTypeChar = subTypeChar;
        }

        @Override
        public int hashCode() {
            return Objects.hash(wCommsLetter, firmwareVersion, diallerChar, subTypeChar);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) { return true; }
            if (!(obj instanceof CachedDeviceSpecKey)) { return false; }
            CachedDeviceSpecKey other = (CachedDeviceSpecKey)obj;

            // The char is compared by value and the boxed fields with Objects.equals. Two nulls
            // therefore match, and a null never matches a set value.
            return wCommsLetter == other.wCommsLetter
                   && Objects.equals(firmwareVersion, other.firmwareVersion)
                   && Objects.equals(diallerChar, other.diallerChar)
                   && Objects.equals(subTypeChar, other.subTypeChar);
        }
    }


    /** Logger */
    private static final TrendContextualisedLogger log = TrendLogUtil.getLogger(
        TrendLogUtil.LOGGER_NAMES.TREND_TSOM, "[Device Specs]");

    /** Ensure the device specifications are only loaded once */
    private static void ensureDeviceSpecificationsAreLoaded() {
        // This is double-checked initialisation. After the first load, the unsynchronised read is
        // all a call costs. The second check inside the lock stops two threads that both passed
        // the first check from each loading the file.
        if (deviceSpecsByLetter == null) {
            synchronized (TsomDeviceSpecCollection.class) {
                if (deviceSpecsByLetter == null) {
                    // The map is assigned only once the file has been read. If reading fails, an
                    // empty map is assigned and not loaded again, so every later lookup returns null.
                    if (log.isLoggable(java.util.logging.Level.FINEST)) {
                        log.finest("Initialising TSOM device specification data...");
                    }

                    loadDeviceSpecsFromFile();
                    if (deviceSpecsByLetter == null) {
                        deviceSpecsByLetter = new HashMap<>();
                    }
                } // else - already been initialised
            }
        } // else - already been initialised
    }


    /** Load device specifications from the file within the module */
    private static void loadDeviceSpecsFromFile() {
        BIFile file = SpecFilePaths.getDeviceSpecFile();

        try (BufferedInputStream stream = new BufferedInputStream(file.getInputStream())) {
            DeviceSpecXmlHandler handler = new DeviceSpecXmlHandler();
            SAXParser parser = makeSaxParser();
            parser.parse(stream, handler);
            List<DeviceSpecification> deviceSpecifications = handler.getDeviceSpecs();

            if (log.isLoggable(java.util.logging.Level.FINE)) {
                log.fine("Loaded TSOM devices specs; read " + deviceSpecifications.size() + " entries.");
            }

            buildLookupLists(deviceSpecifications);
        } catch (Exception e) {
            if (log.isLoggable(java.util.logging.Level.WARNING)) {
                log.log(java.util.logging.Level.WARNING, "Unexpected error reading TSOM device specs from file.", e);
            }
        }
    }


    /** Once loaded, takes new device spec entries and adds them to various look-up lists */
    private static void buildLookupLists(List<DeviceSpecification> deviceSpecifications) {
        // Null entries are skipped. Within each letter's list, specs keep the order in which the
        // handler returned them, because later specs are appended to the list that computeIfAbsent
        // created.
        HashMap<Character, LinkedList<DeviceSpecification>> specsByLetter = new HashMap<>();
        for (DeviceSpecification spec : deviceSpecifications) {
            if (spec != null) {
                LinkedList<DeviceSpecification> list
                    = specsByLetter.computeIfAbsent(spec.getWCommsLetter(), x -> new LinkedList<>());
                list.add(spec);
            }
        }
        deviceSpecsByLetter = specsByLetter;
    }


    /**
     * This is the main piece of the puzzle - finds matching device. Uses multiple inputs to make its decision.
     * @param wCommsLetter      wComms letter, as specific as extended device type range.
     * @param firmwareVersion   Firmware version
     * @param diallerChar       Optional alphabetic character denoting a particular dialler variant.
     * @param subTypeChar       Optional alphabetic character denoting a device subtype.
     * @return the top matching device spec entry - may be null if none found.
     */
    public DeviceSpecification getDeviceSpecification(char wCommsLetter, Integer firmwareVersion, Character diallerChar, Character subTypeChar) {
        if (log.isLoggable(java.util.logging.Level.FINEST)) {  // verbosity warning
            log.finest("Looking up device spec: char = " + wCommsLetter
                + ", fw version =" + (firmwareVersion == null ? "null" : firmwareVersion.toString())
                + ", dialler char =" + diallerChar
                + ", type = " + subTypeChar
            );
        }

        ensureDeviceSpecificationsAreLoaded();
        // The key holds all four raw inputs. Requests that differ only in firmware version are
        // therefore cached separately, even when they resolve to the same spec.
        CachedDeviceSpecKey key = new CachedDeviceSpecKey(wCommsLetter, firmwareVersion, diallerChar, subTypeChar);
        synchronized (deviceSpecCache) {
            // containsKey is used rather than get because a cached null means "already looked up,
            // no match" and must be told apart from "not yet looked up".
            if (deviceSpecCache.containsKey(key)) {
                return deviceSpecCache.get(key);
            }
        }
        // The cache lock is not held while matching, so two threads may resolve the same key at
        // once. Both compute the same result from the same unchanged list before storing it.
        LinkedList<DeviceSpecification> baseMatches = deviceSpecsByLetter.get(wCommsLetter);

        if (baseMatches == null || baseMatches.isEmpty()) {
            if (log.isLoggable(java.util.logging.Level.FINEST)) {
                log.finest("No matching device specs found for type '" + wCommsLetter + "'.");
            }
            synchronized (deviceSpecCache) {
                deviceSpecCache.putIfAbsent(key, null);
            }
            return null;
        } else if (baseMatches.size() == 1) {
            if (log.isLoggable(java.util.logging.Level.FINEST)) {
                log.finest("Found single matching device spec -> " + baseMatches.peek().getSpecIndex() + '.');
            }
            DeviceSpecification spec = baseMatches.peek();
            synchronized (deviceSpecCache) {
                deviceSpecCache.putIfAbsent(key, spec);
            }
            return spec;
        } else {
            // have to look for the closest match
            DeviceSpecification spec = getBestMatch(baseMatches, diallerChar, firmwareVersion, subTypeChar);
            synchronized (deviceSpecCache) {
                deviceSpecCache.putIfAbsent(key, spec);
            }

            return spec;
        }
    }


    /**
     * Find the best (top) match for the specified input parameters. Given the specification data we have, is possible to
     * have entries that only slightly differ in the dialler or subtype character. So, look to maximise that
     * information to choose a match, i.e - chuck a bunch of predicates at it and see what sticks.
     * Firmware versions need to be taken into account. Typically the highest fw version is the one we want, but
     * need to check that we're not out of range first.
     * @param potentialMatches  A list of plausible device specs based on the received add alias response.
     * @param diallerChar       Optional alphabetic character denoting a particular dialler variant.
     * @param firmwareVersion   Firmware version
     * @param subTypeChar       Optional alphabetic character denoting a device subtype.
     * @return The top matched device spec entry.
     */
    private static DeviceSpecification getBestMatch(LinkedList<DeviceSpecification> potentialMatches, Character diallerChar, Integer firmwareVersion, Character subTypeChar) {
        DeviceSpecification matchedSpec = null;
        LinkedList<DeviceSpecification> filteredMatches;

        // First, filter based on dialler char if possible
        if (diallerChar != null) {
            // The rule is to prefer specs with exactly the given dialler char; if there are none,
            // or no char was given, keep only specs without a dialler char. For example, input 'D'
            // against specs with 'C', 'D' and none keeps the 'D' spec, while input 'E' keeps only
            // the spec without a dialler char.
            LinkedList<DeviceSpecification> filteredByDiallerChar = filterSpecs(potentialMatches,
                spec -> spec.hasDiallerCharacter() && spec.getDiallerCharacter().charValue() == diallerChar.charValue());

            if (!filteredByDiallerChar.isEmpty()) {
                filteredMatches = filteredByDiallerChar;
            } else { // if could not find a match from above, do a catch-all to pick spec without a dialler char
                filteredMatches = filterSpecs(potentialMatches, spec -> !spec.hasDiallerCharacter());
            }
        } else { // dialler character isn't specified; get spec without a dialler char
            filteredMatches = filterSpecs(potentialMatches, x -> !x.hasDiallerCharacter());
        }

        // now, filter devices further based on sub-type if possible.
        if (subTypeChar != null) {
            // The same prefer-exact-else-none rule is applied to what the dialler step left, so a
            // spec must pass both steps to remain.
            LinkedList<DeviceSpecification> filteredBySubType = filterSpecs(filteredMatches,
                spec -> spec.hasDeviceSubType() && spec.getDeviceSubType().charValue() == subTypeChar.charValue());

            if (!filteredBySubType.isEmpty()) {
                filteredMatches = filteredBySubType;
            } else {
                // similar to diallerchar logic above, if could not find a match, do a catch-all to pick spec without a sub-type char
                filteredMatches = filterSpecs(filteredMatches, spec -> !spec.hasDeviceSubType());
            }
        } else { // subtype char isn't specified; get spec without a sub type char
            filteredMatches = filterSpecs(filteredMatches, spec -> !spec.hasDeviceSubType());
        }

        // Both fallbacks can leave nothing, for example when every candidate has some dialler char
        // but none equals the input.
        if (filteredMatches.isEmpty()) {
            return null;
        }

        // now, just get the remaining spec with the highest fw version (that is not above the input fw version)
        filteredMatches.sort((fst, snd) -> {
            // The sort is descending by firmware version, with a missing version counted as 0, so
            // unversioned specs end up last.
            int fstVersion = fst.hasFirmwareVersion() ? fst.getFirmwareVersion() : 0;
            int sndVersion = snd.hasFirmwareVersion() ? snd.getFirmwareVersion() : 0;
            return sndVersion - fstVersion;
        });

        for (DeviceSpecification spec : filteredMatches) {
            // The loop takes the first spec, from the highest version down, that is not newer than
            // the device; an unversioned spec accepts any firmware. With versions 30, 20 and none:
            // firmware 25 picks 20, firmware 10 picks the unversioned spec, and if every spec is
            // versioned above the device the result is null.
            if (!spec.hasFirmwareVersion() || firmwareVersion == null || spec.getFirmwareVersion() <= firmwareVersion) {
                matchedSpec = spec;
                break; // have found our max fw version under the installed
            }
        }

        return matchedSpec;
    }


    /**
     * Copies elements from specs based on predicate
     * @param specs     Actual specs
     * @param predicate predicate - which elements of the spec list to keep
     * @return          Filtered list based on the predicate
     */
    private static LinkedList<DeviceSpecification> filterSpecs(List<DeviceSpecification> specs, Predicate<DeviceSpecification> predicate) {
        // Working on a copy means that removeIf here, and the sort in getBestMatch, never reorder
        // or shrink the shared lists in deviceSpecsByLetter.
        LinkedList<DeviceSpecification> filtered = new LinkedList<DeviceSpecification>(specs);

        filtered.removeIf(x -> !predicate.test(x));  // remove elements that DON'T meet the predicate

        return filtered;
    }
}
