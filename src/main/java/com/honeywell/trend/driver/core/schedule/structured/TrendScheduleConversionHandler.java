/*
 * Constants and default methods that translate date-field codes between Niagara and Trend in both
 * directions. Niagara marks "any" with -1 and Trend with 0, while the odd, even and last codes
 * differ per field. Weekdays differ only in where Sunday sits, and months differ by a zero-based
 * versus one-based offset. Any code that is not listed passes through unchanged, apart from
 * months, which are shifted by one.
 */
package com.honeywell.trend.driver.core.schedule.structured;

/**
 * Defines the conversions between Niagara and Trend schedule date codes.
 */
public interface TrendScheduleConversionHandler
{
    /**
     * Niagara "any day of month" code.
     */
    int NIAGARA_ANY_DAY_OF_MONTH = -1;

    /**
     * Niagara option to set "last day of month".
     */
    int NIAGARA_LAST_DAY_OF_MONTH = 32;

    /**
     * Niagara option to set "last 7 days of month".
     */
    int NIAGARA_LAST_7_DAYS_OF_MONTH = 33;

    /**
     * Niagara option to set "odd days of month".
     */
    int NIAGARA_ODD_DAYS_OF_MONTH = 34;

    /**
     * Niagara option to set "even days of month".
     */
    int NIAGARA_EVEN_DAYS_OF_MONTH = 35;

    /**
     * Trend "any day of month" code.
     */
    int TREND_ANY_DAY_OF_MONTH = 0;

    /**
     * Trend "odd days of month".
     */
    int TREND_ODD_DAYS_OF_MONTH = 33;

    /**
     * Trend "even days of month".
     */
    int TREND_EVEN_DAYS_OF_MONTH = 34;

    /**
     * Niagara "any month" code.
     */
    int NIAGARA_ANY_MONTH = -1;

    /**
     * Niagara "odd months".
     */
    int NIAGARA_ODD_MONTHS = 12;

    /**
     * Niagara "even months".
     */
    int NIAGARA_EVEN_MONTHS = 13;

    /**
     * Trend "any month".
     */
    int TREND_ANY_MONTH = 0;

    /**
     * Trend "odd months".
     */
    int TREND_ODD_MONTHS = 13;

    /**
     * Trend "even months".
     */
    int TREND_EVEN_MONTHS = 14;

    /**
     * Niagara "any year".
     */
    int NIAGARA_ANY_YEAR = -1;

    /**
     * Trend "any year".
     */
    int TREND_ANY_YEAR = 0;

    /**
     * Trend "any day of week".
     */
    int TREND_ANY_DAY_OF_WEEK = 0;

    /**
     * Niagara "any day of week".
     */
    int NIAGARA_ANY_DAY_OF_WEEK = -1;

    /**
     * Trend "sunday" has a different position to Niagara.
     */
    int TREND_SUNDAY = 7;

    /**
     * Niagara "any week of month".
     */
    int NIAGARA_ANY_WEEK_OF_MONTH = -1;

    /**
     * Trend "any week of month".
     */
    int TREND_ANY_WEEK_OF_MONTH = 0;

    /**
     * Niagara "last week of month".
     */
    int NIAGARA_LAST_WEEK_OF_MONTH = 6;

    /**
     * Trend "last week of month".
     */
    int TREND_LAST_WEEK_OF_MONTH = 6;

    /**
     * Niagara "calendar week 1".
     */
    int NIAGARA_CALENDAR_WEEK_1 = 7;

    /**
     * Trend and Niagara use different codes for marking days of the week.
     *
     */
    default int niagaraWeekdayToTrend(int x)
    {
        if (x == NIAGARA_ANY_DAY_OF_WEEK)
        {
            return TREND_ANY_DAY_OF_WEEK;
        }
        // Niagara 0 becomes Trend 7, and 1 to 6 pass through unchanged, so both systems share the
        // numbering for the other six days.
        return (x == 0) ? TREND_SUNDAY : x;
    }

    /**
     * Trend and Niagara use different codes for marking days of the week.
     *
     */
    default int trendWeekdayToNiagara(int x)
    {
        if (x == TREND_ANY_DAY_OF_WEEK)
        {
            return NIAGARA_ANY_DAY_OF_WEEK;
        }
        // This is the inverse mapping: Trend 7 becomes Niagara 0, and 1 to 6 stay the same.
        return (x == TREND_SUNDAY) ? 0 : x;
    }

    /**
     * Trend and Niagara use different codes for marking days of the month.
     *
     */
    default int niagaraDayOfMonthToTrend(int x)
    {
        switch (x)
        {
            case NIAGARA_ANY_DAY_OF_MONTH:
                return TREND_ANY_DAY_OF_MONTH;
            // Last 7 days of the month has no Trend code, so it throws. NIAGARA_LAST_DAY_OF_MONTH
            // (32) and ordinary days 1 to 31 pass through unchanged.
            case NIAGARA_LAST_7_DAYS_OF_MONTH:
                // No Trend equivalent.
                throw new IllegalArgumentException("Invalid day of month.");
            case NIAGARA_EVEN_DAYS_OF_MONTH:
                return TREND_EVEN_DAYS_OF_MONTH;
            case NIAGARA_ODD_DAYS_OF_MONTH:
                return TREND_ODD_DAYS_OF_MONTH;
            default:
                break;
        }
        return x;
    }

    /**
     * Trend and Niagara use different codes for marking days of the month.
     *
     */
    default int trendDayOfMonthToNiagara(int x)
    {
        // Only "any", odd and even are remapped (0 to -1, 33 to 34, 34 to 35); every other code,
        // including 32, is returned as it is.
        switch (x)
        {
            case TREND_ANY_DAY_OF_MONTH:
                return NIAGARA_ANY_DAY_OF_MONTH;
            case TREND_ODD_DAYS_OF_MONTH:
                return NIAGARA_ODD_DAYS_OF_MONTH;
            case TREND_EVEN_DAYS_OF_MONTH:
                return NIAGARA_EVEN_DAYS_OF_MONTH;
            default:
                break;
        }
        return x;
    }

    /**
     * Trend and Niagara use different codes for marking all weeks in the month.
     *
     */
    default int trendWeekOfMonthToNiagara(int x)
    {
        // Only "any" is remapped; the last-week code is 6 in both systems, so it passes through
        // unchanged.
        if (x == TREND_ANY_WEEK_OF_MONTH)
        {
            return NIAGARA_ANY_WEEK_OF_MONTH;
        }
        return x;
    }

    /**
     * Trend and Niagara use different codes for marking months.
     *
     */
    default int niagaraMonthToTrend(int x)
    {
        // The special codes are mapped first so that 12 and 13 are not shifted; all other months
        // are zero-based in Niagara and one-based in Trend, so Niagara 0 becomes Trend 1 and 11
        // becomes 12.
        switch (x)
        {
            case NIAGARA_ANY_MONTH:
                return TREND_ANY_MONTH;
            case NIAGARA_EVEN_MONTHS:
                return TREND_EVEN_MONTHS;
            case NIAGARA_ODD_MONTHS:
                return TREND_ODD_MONTHS;
            default:
                break;
        }
        return x + 1;
    }

    /**
     * Trend and Niagara use different codes for marking months.
     *
     */
    default int trendMonthToNiagara(int x)
    {
        // Trend 13 and 14 are mapped before the shift; otherwise Trend 12 becomes Niagara 11 and
        // Trend 1 becomes Niagara 0.
        switch (x)
        {
            case TREND_ANY_MONTH:
                return NIAGARA_ANY_MONTH;
            case TREND_EVEN_MONTHS:
                return NIAGARA_EVEN_MONTHS;
            case TREND_ODD_MONTHS:
                return NIAGARA_ODD_MONTHS;
            default:
                break;
        }
        return x - 1;
    }

    /**
     * Trend and Niagara use different codes for marking years.
     *
     */
    default int niagaraYearToTrend(int x)
    {
        // Only -1 becomes 0; real years such as 2030 are passed through unchanged.
        return (x == NIAGARA_ANY_YEAR) ? TREND_ANY_YEAR : x;
    }

    /**
     * Trend and Niagara use different codes for marking years.
     *
     */
    default int trendYearToNiagara(int x)
    {
        return (x == TREND_ANY_YEAR) ? NIAGARA_ANY_YEAR : x;
    }

    /**
     * Trend and Niagara use different codes for marking all weeks in the month.
     *
     */
    default int niagaraWeekOfMonthToTrend(int x)
    {
        // Only -1 becomes 0; other codes, including NIAGARA_CALENDAR_WEEK_1 (7), are returned
        // unchanged.
        if (x == NIAGARA_ANY_WEEK_OF_MONTH)
        {
            return TREND_ANY_WEEK_OF_MONTH;
        }
        return x;
    }
}
