// Stand-in for the host class com.tridium.workbench.fieldeditors.BIntegerFE: a field editor of an
// integer, kept within the facets' min and max.
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BIntegerFE extends BWbFieldEditor
{
  private BFacets facets = BFacets.NULL;

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    // This stub keeps only the facets and shows nothing, unlike the host's integer editor, which
    // displays the loaded value for editing.
    if (cx instanceof BFacets) facets = (BFacets)cx;
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    int v = ((BInteger)value).getInt();
    BObject min = facets.getFacet("min");
    BObject max = facets.getFacet("max");
    if (min instanceof BInteger) v = Math.max(v, ((BInteger)min).getInt());
    if (max instanceof BInteger) v = Math.min(v, ((BInteger)max).getInt());
    return BInteger.make(v);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntegerFE.class);
}
