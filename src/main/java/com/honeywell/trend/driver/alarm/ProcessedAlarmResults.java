/*
 * Carries the outcome of processing one Trend alarm as a single flag saying whether the alarm
 * should be dumped. It starts false and changes only through the setter, so a caller that never
 * sets it gets the alarm kept.
 */
package com.honeywell.trend.driver.alarm;

/**
 * Results of processing a TREND alarm
 */
public class ProcessedAlarmResults
{
//------------------------------------------------------------------------
// Attributes
//------------------------------------------------------------------------
    
    /**
     * Flag for dumping alarm
     */
    private boolean dumpAlarm = false;
    
//------------------------------------------------------------------------
// Constructors
//------------------------------------------------------------------------
    
    /**
     * Constructor
     * <p>Construct/Initializes the object
     */
    public ProcessedAlarmResults()
    {}
    
//------------------------------------------------------------------------
// Methods
//------------------------------------------------------------------------
    
    public boolean isDumpAlarm()
    {
        return dumpAlarm;
    }
    
    public void setDumpAlarm(boolean dumpAlarm)
    {
        // Plain overwrite; repeated calls keep just the last value.
        this.dumpAlarm = dumpAlarm;
    }
}
