/*
 * Supplies two specification sources to callers: alarm specifications built each time the
 * component starts, and the shared system model specifications. The system model specifications
 * are fetched from a singleton on every call. getAlarmSpecs returns whatever the last start built,
 * so it is null until started has run.
 */
package com.honeywell.trend.driver.core.device.configuration;

import com.honeywell.trend.driver.specs.alarms.AlarmXmlSpecCollection;
import com.honeywell.trend.driver.specs.alarms.TrendAlarmSpecs;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.specs.tsom.TsomXmlSpecModel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BConstraintsDbService extends BComponent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BConstraintsDbService.class);

    /**
     * Default constructor, for Baja reflection.
     */
    public BConstraintsDbService()
    {
    }
    
    @Override
    public void started() throws Exception
    {
        // Every start builds a fresh collection and replaces the previous one, so a restart
        // reloads the alarm specifications.
        alarmSpecs = new AlarmXmlSpecCollection();
    }

    /**
     * Get the alarm specifications for building tabular alarm configurations.
     * 
     * @return the specification collection.
     */
    public final TrendAlarmSpecs getAlarmSpecs()
    {
        // Returns null if the component has never been started.
        return alarmSpecs;
    }

    /**
     * Return singleton.
     * @return the shared system model specifications.
     */
    public TrendSystemModelSpecs getTsomSpecs()
    {
        // Holds no reference of its own; each call goes back to the singleton, so every caller
        // sees the same instance.
        return TsomXmlSpecModel.getInstance();
    }

    /*+---------------------------------------------------------------------------+
      | Private data members.                                                     |
      +---------------------------------------------------------------------------+*/
    private TrendAlarmSpecs alarmSpecs;

}
