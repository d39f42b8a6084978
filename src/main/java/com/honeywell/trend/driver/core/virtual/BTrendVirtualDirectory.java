package com.honeywell.trend.driver.core.virtual;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponent;

/**
 * Trend virtual directory node
 */
@NiagaraType
public class BTrendVirtualDirectory extends BVirtualComponent
{
    /*+ **********************************************************************
     * DO NOT EDIT OR REMOVE THIS COMMENT! / @formatter:off
     ****************************************************************************/

    //////////////////////////////////////////////////////////////////
    // instance
    //////////////////////////////////////////////////////////////////

    private int instance;

    //////////////////////////////////////////////////////////////////
    // Type
    //////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTrendVirtualDirectory.class);

    /*+ **********************************************************************
     * DO NOT EDIT OR REMOVE THIS COMMENT! / @formatter:on
     ****************************************************************************/

    /*+ ************************************************************************
     * BEGIN EDITABLE CODE BLOCK -- BTrendVirtualDirectory
     ****************************************************************************/

    public int getInstance() {
        return instance;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    @Override
    public void spy(SpyWriter out) throws Exception {

        out.startProps("Trend Virtual Directory");
        out.prop("Instance", "@" + getInstance());
        out.endProps();

        super.spy(out);
    }

    /*+ ************************************************************************
     * END EDITABLE CODE BLOCK
     ****************************************************************************/
}
