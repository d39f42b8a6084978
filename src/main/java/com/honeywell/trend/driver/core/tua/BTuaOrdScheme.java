/*
 * Registers the "tua" ord scheme as one shared instance. Parsing wraps the query body in a
 * TuaQuery, and resolving hands back the base target unchanged, so the query carries a TUA string
 * without moving to another object.
 */
package com.honeywell.trend.driver.core.tua;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * TUA Ord Scheme
 */
@NiagaraType(ordScheme = "tua")
public class BTuaOrdScheme extends BOrdScheme
{
    public static final BTuaOrdScheme INSTANCE = new BTuaOrdScheme();

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTuaOrdScheme.class);

    /** Ord scheme */
    public static final String SCHEME = "tua";

    private BTuaOrdScheme() { super(SCHEME); }

    @Override
    public OrdQuery parse(String queryBody)
    {
        return new TuaQuery(queryBody);
    }

    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery query)
    {
        return base;
    }
}
