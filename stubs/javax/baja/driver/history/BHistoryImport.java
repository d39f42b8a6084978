// Stand-in for the host API class javax.baja.driver.history.BHistoryImport: a descriptor that
// imports a device's history into the station's history database under its history id, the
// history config made with its config overrides applied.
package javax.baja.driver.history;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.util.BDescriptor;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryImport extends BDescriptor implements BIHistoryPollable
{
  public static final Property historyId = newProperty(0, BHistoryId.NULL, null);
  public static final Property configOverrides = newProperty(0, new BComponent(), null);
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  /** Whether the history is polled while a user views it, and at what rate. */
  public static final Property onDemandPollEnabled = newProperty(0, false, null);
  public static final Property onDemandPollFrequency = newProperty(0, BPollFrequency.normal, null);

  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
  public void setHistoryId(BHistoryId v) { set(historyId, v, null); }

  /** Slots named as those of BHistoryConfig, which override the config of the history made. */
  public BComponent getConfigOverrides() { return (BComponent)get(configOverrides); }

  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }

  /** The config with each override that names one of its properties applied. */
  public BHistoryConfig makeLocalConfig(BHistoryConfig config)
  {
    BComponent overrides = getConfigOverrides();
    for (Property p : overrides.getPropertiesArray())
    {
      Property target = config.getProperty(p.getName());
      if (target != null) config.set(target, overrides.get(p).newCopy());
    }
    return config;
  }

  /** Polled by a history poll scheduler: runs the import. */
  @Override
  public void poll() { execute(); }

  public BDeviceNetwork getNetwork()
  {
    BDevice d = getDevice();
    return d == null ? null : d.getNetwork();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryImport.class);
}
