/*
 * Shared constants for the Trend driver: status texts for history import and export, short letter
 * codes, regular expressions and named integer values. The six messages are looked up in the
 * driver lexicon once, when the interface is first initialized. The second argument is the text
 * used when the lexicon lacks the key.
 */
package com.honeywell.trend.driver.core.util;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;

/**
 * Constants Interface to maintain Constants for the plugin
 *
 */
public interface Constants
{
    // Console Messages
    public static final String IMPORT_COMPLETED_MSG = 
            TrendUtil.lex.get("historyEditing.status.importCompleted", "Import completed");
    public static final String IMPORT_COMPLETED_ERR_MSG = 
            TrendUtil.lex.get("historyEditing.status.importCompletedWithErrors", "Import not completed. Check logs for errors");
    public static final String IMPORT_IN_PROGRESS_MSG = 
            TrendUtil.lex.get("historyEditing.status.importInProgress", "Import started. Please wait...");
    public static final String EXPORT_COMPLETED_MSG = 
            TrendUtil.lex.get("historyEditing.status.exportCompleted", "Export completed.");
    public static final String EXPORT_COMPLETED_ERR_MSG = 
            TrendUtil.lex.get("historyEditing.status.exportCompletedWithErrors", "Export not completed. Check logs for errors");
    public static final String EXPORT_IN_PROGRESS_MSG = 
            TrendUtil.lex.get("historyEditing.status.exportStarted", "Export started. Please wait...");

    public static final int DEVICE_NOT_FOUND = 101;

    public static final String SPACE = " ";
    public static final String LAN_SHORT_CUT = "L";
    public static final String OUTSTATION_SHORT_CUT = "O";
    public static final String SITE_SHORT_CUT = "SITE";
    public static final String PLOT_SHORT_CUT = "P";
    public static final String TIMEZONE_SHORT_CUT = "Z";
    public static final char SENSOR_MODULE_LETTER = 'S';
    public static final char DRIVER_MODULE_LETTER = 'D';
    public static final char DIGITAL_INPUT_MODULE_LETTER = 'I';
    public static final char SWITCH_MODULE_LETTER = 'W';
    public static final char KNOB_MODULE_LETTER = 'K';
    /**
     * Lower-case 'w' and 'k' are distinct from 'W' and 'K', since char comparisons are
     * case-sensitive.
     */
    public static final char MULTISTATE_INPUT_MODULE_LETTER = 'w';
    public static final char MULTISTATE_SELECTOR_MODULE_LETTER = 'k';
    /**
     * Matches a parenthesised three-digit number whose first digit is 0 or 1, then one space and
     * any text, e.g. "(012) Supply fan". "(212) x" does not match.
     */
    public static final String NUMBER_PATTERN = "[(][0-1][0-9][0-9][)][ ](.)*";
    public static final String USR = "USR";
    public static final String ICON = "icon";

    // Numbers used throughout the application
    public static final int MAX_BYTES_OF_REQUEST = 80;
    /**
     * Each INT_n constant holds exactly n; the name carries no further meaning in this file.
     */
    public static final int INT_2 = 2;
    public static final int INT_3 = 3;
    public static final int INT_4 = 4;
    public static final int INT_5 = 5;
    public static final int INT_6 = 6;
    public static final int INT_7 = 7;
    public static final int INT_8 = 8;
    public static final int INT_9 = 9;
    public static final int INT_10 = 10;
    public static final int INT_11 = 11;
    public static final int INT_15 = 15;
    public static final int INT_20 = 20;
    public static final int INT_24 = 24;
    public static final int INT_30 = 30;
    public static final int INT_256 = 256;
    public static final int INT_60 = 60;
    public static final int INT_300 = 300;
    public static final int INT_600 = 600;
    public static final int INT_900 = 900;
    public static final int INT_999 = 999;
    public static final int INT_1000 = 1000;
    public static final int INT_1200 = 1200;
    public static final int INT_1800 = 1800;
    public static final int INT_3600 = 3600;
    public static final int INT_21600 = 21600;
    public static final int INT_86400 = 86400;
    public static final int ERROR_CODE = 141;
    public static final int NUMBER_OF_RECORDS = 0;
    public static final int RECORD_COUNT = 1;
    public static final int TOTAL_RECORD_COUNT = 2;
    /**
     * Matches a braced GUID of upper-case hex digits in 8-4-4-4-12 groups, e.g.
     * "{0123ABCD-4567-89AB-CDEF-0123456789AB}". Lower-case hex does not match.
     */
    public static final String SITE_GUID_REGEX = "[{][0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}[}]".intern();
    
}
