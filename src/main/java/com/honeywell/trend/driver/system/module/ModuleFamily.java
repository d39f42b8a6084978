/*
 * Maps each TREND module family to the single character that names it on the comms network, and
 * maps characters back to families. Lookups by character use a table that the static block builds
 * once from every constant. Localised names come from a Lexicon key derived from the constant's
 * name, and the key itself is returned when the lexicon has no entry.
 */
package com.honeywell.trend.driver.system.module;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.baja.util.Lexicon;

/**
 * 8-bit coding for families of modules. The values match those which would be
 * interpreted for a one character string on the TREND comms network.
 *
 */
public enum ModuleFamily {

    UNKNOWN             ('\0'),
    SENSOR              ('S'),
    KNOB                ('K'),
    SWITCH              ('W'),
    DRIVER              ('D'),
    DIGITAL_DRIVER      ('J'),
    DIGITAL_INPUT       ('I'),
    TIME_SCHEDULE       ('Z'),
    OSS                 ('O'),
    PLOT                ('P'),
    ADDRESS             ('R'),
    TIME                ('T'),
    DIRECTORY           ('@'),
    DISPLAY             ('~'),
    CRITICAL_ALARM      ('M'),
    LOOP                ('L'),
    ALARM_RECORD        ('v'),
    XNC3_INTERFACE      ('t'),
    NETWORK             ('n'),
    ALARM_DESTINATION   ('e'),
    ALARM_GROUP         ('g'),
    ALARM_ROUTE         ('o'),
    DIGITAL_BYTE        ('B'),
    FUNCTION            ('F'),
    IC_COMM             ('N'),
    LOGIC               ('G'),
    SEQUENCE            ('Q'),
    TEXT                ('$'),
    USER                ('U'),
    TYPE                ('Y'),
    STORE               ('s'),
    CALENDAR            ('E'),
    ANALOGUE_NODE       ('A'),
    PAGE                ('p'),
    SCHEDULE            ('H'),
    HARDWARE_IO         ('i'),
    PROGRAM             ('s'),
    NON_TREND_DEVICE    ('f'),
    OPTION              ('V'),
    CNC                 ('C'),
    MULTI_STATE_CATEGORY('y'),
    SECURITY            ('z'),
    MULTI_STATE_INPUT   ('w'),
    MULTI_STATE_SELECTOR('k');

    /**
     * Holds the family character as an int code; this is not the declaration position returned by
     * ordinal().
     */
    private final int ordinal;

    ModuleFamily(final char c) {
        this.ordinal = c;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getFamilyTextCommsName() {
        return String.valueOf(getFamilyTextCommsChar());
    }

    /**
     * Looks up "ModuleFamily.enum." plus the derived key, so DIGITAL_DRIVER looks up
     * ModuleFamily.enum.DigitalDriver, and returns the bare key when there is no entry.
     */
    public String getLocalisedName() {
        String key = lexKeyLookup.get(this);
        return lex.get("ModuleFamily.enum." + key, key);
    }

    public char getFamilyTextCommsChar() {
        return (char) ordinal;
    }

    /**
     * Only a one-character string is looked up; a character with no family, such as 'X', gets null
     * from the table rather than UNKNOWN, and a null argument throws NullPointerException.
     */
    public static ModuleFamily moduleFamilyFromTextCommsName(final String tcn) {
        if (tcn.length() == 1) {
            return byOrdinal.get((int) tcn.charAt(0));
        }
        else {
            return UNKNOWN;
        }
    }

    /**
     * S12 maps through its first character to SENSOR, while SX gives UNKNOWN because its second
     * character is not a digit; an empty name also gives UNKNOWN.
     */
    public static ModuleFamily moduleFamilyFromModuleName(final String moduleName) {
        if (moduleName.length() >= 2) {
            final char c = moduleName.charAt(1);
            // If second character is a number then we have a
            // legal module name, so return the family type
            if (c >= '0' && c <= '9') {
                return byOrdinal.get((int) moduleName.charAt(0));
            }
        }
        else if (moduleName.length() == 1) {
            return byOrdinal.get((int) moduleName.charAt(0));
        }

        return UNKNOWN;
    }

    /**
     * Builds a camel-case key by dropping each underscore and capitalising the letter after it, so
     * XNC3_INTERFACE becomes Xnc3Interface.
     */
    private static String toLexKey(final ModuleFamily f) {
        final StringBuilder sb = new StringBuilder();
        final char[]        cs = f.toString().toCharArray();
        boolean             cap = true;

        for (final char c : cs) {
            if (c == '_') {
                cap = true;
            }
            else if (cap) {
                sb.append(Character.toUpperCase(c));
                cap = false;
            }
            else {
                sb.append(Character.toLowerCase(c));
            }
        }

        return sb.toString();
    }

    /**
     * These are declared after the constants, so the static block fills them only once every
     * constant exists.
     */
    private static final Map<Integer, ModuleFamily> byOrdinal        = new HashMap<Integer, ModuleFamily>();
    private static final Map<ModuleFamily, String>  lexKeyLookup     = new EnumMap<>(ModuleFamily.class);
    private static final Lexicon                    lex              = Lexicon.make(ModuleFamily.class);

    static {
        for (final ModuleFamily f : values()) {
            // STORE and PROGRAM share 's'; PROGRAM is put later and replaces STORE, so every
            // lookup of 's' returns PROGRAM.
            byOrdinal.put(f.ordinal, f);
            lexKeyLookup.put(f, toLexKey(f));
        }
    }
}
