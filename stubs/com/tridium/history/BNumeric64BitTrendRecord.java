// Stand-in for the host API class com.tridium.history.BNumeric64BitTrendRecord: a numeric trend record kept at full 64-bit precision.
package com.tridium.history;

import javax.baja.history.BNumericTrendRecord;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumeric64BitTrendRecord extends BNumericTrendRecord
{
  @Override
  public void setValue(double v) { setDouble(value, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumeric64BitTrendRecord.class);
}
