/*
 * Converts between small integers and their one-byte TCN wire form by adding or removing a fixed
 * offset. A checked decode returns the value with a validity flag instead of signalling
 * out-of-range results only by exception.
 */
package com.honeywell.trend.driver.comm;

public class TrendNumberEncoding
{
    private static final long MAX_TCN_VALUE =   0x63;
    private static final long MIN_TCN_VALUE =   0;
    private static final long TCN_SCALING =     0X063;

    private static final long MAX_TIN_VALUE = 9999;
    private static final long MIN_TIN_VALUE =    0;
    private static final long TIN_SCALING   = 9999;

    private TrendNumberEncoding()
    {
    }

    public static byte IntToTCN(int valToEncode)
    {
        if (valToEncode < MIN_TCN_VALUE || valToEncode > MAX_TCN_VALUE)
        {
            throw new IllegalArgumentException("TCN value not within acceptable range " +
                    MIN_TCN_VALUE + " >= '" + valToEncode + " <= " + MAX_TIN_VALUE);
        }

        // TCN values are transmitted offset by 27
        int scaledIntToEncode = valToEncode + 0x1B;
        // The cast keeps the low eight bits as a signed byte. For example, 5 becomes 5 + 27 = 32.
        return (byte)scaledIntToEncode;
    }

    public static int TCNToInt(byte tcn)
    {
        // The byte widens to int with its sign kept, so decoding 32 gives 32 - 27 = 5.
        int val = tcn - 0X1B;
        if (val < MIN_TCN_VALUE || val > MAX_TCN_VALUE)
        {
            throw new IllegalArgumentException("TCN value not within acceptable range " + MIN_TCN_VALUE + " >= " + val + " <= " + MAX_TIN_VALUE);
        }

        return val;
    }

    /**
     * Pairs a validity flag with the decoded value, boxed as an Object, so callers get a value
     * back even when it is flagged invalid.
     */
    public static class CheckedResult
    {
        protected boolean validResult;
        protected Object outputObj;

        public CheckedResult(boolean checkedResult, Object objectResult)
        {
            outputObj = objectResult;
            validResult = checkedResult;
        }

        public boolean getIsValid()
        {
            return validResult;
        }

        public Object getObject()
        {
            return outputObj;
        }
    }

    public static CheckedResult TCNToIntChecked(byte tcn)
    {
        boolean valid = true;
        int value;

        value = tcn - 0X1B;
        // The offset is removed directly, so this flag is cleared when the value falls outside
        // MIN_TCN_VALUE to MAX_TCN_VALUE.
        if (value < MIN_TCN_VALUE || value > MAX_TCN_VALUE)
        {
            valid = false;
        }

        return new CheckedResult(valid, value);
    }
}
