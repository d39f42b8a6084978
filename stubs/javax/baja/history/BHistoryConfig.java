// Stand-in for the host API class javax.baja.history.BHistoryConfig: how a history is made: its
// id, record type, time zone, collection interval, capacity and full policy (plus any dynamic
// slots such as valueFacets).
package javax.baja.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

public class BHistoryConfig extends BComponent
{
  public static final Property id = newProperty(0, BHistoryId.NULL, null);
  public static final Property recordType = newProperty(0, BTypeSpec.make(BTrendRecord.TYPE), null);
  public static final Property timeZone = newProperty(0, BTimeZone.UTC, null);
  public static final Property interval = newProperty(0, BCollectionInterval.IRREGULAR, null);
  public static final Property capacity = newProperty(0, BCapacity.UNLIMITED, null);
  public static final Property fullPolicy = newProperty(0, BFullPolicy.roll, null);

  public BHistoryConfig() { }

  public BHistoryConfig(BHistoryId id, BTypeSpec recordType)
  {
    setId(id);
    setRecordType(recordType);
  }

  public BHistoryId getId() { return (BHistoryId)get(id); }
  public void setId(BHistoryId v) { set(id, v, null); }

  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

  public void setInterval(BCollectionInterval v) { set(interval, v, null); }

  public BCapacity getCapacity() { return (BCapacity)get(capacity); }

  public BFullPolicy getFullPolicy() { return (BFullPolicy)get(fullPolicy); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);
}
