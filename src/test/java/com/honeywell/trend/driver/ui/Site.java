package com.honeywell.trend.driver.ui;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.jobs.BUpdateDevicesJob;

import java.util.stream.IntStream;

import javax.baja.job.BJob;
import javax.baja.naming.BOrdList;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;

/**
 * The station of the example console with a system connected to the controller stand-in, set up
 * as an extension (StationFixture).
 */
final class Site extends StationFixture
{
  static final String DEVICE = SYSTEM + "/L001/O020";
  private final boolean withDevice;

  /** A site; withDevice, LAN 1 and its device 20 identified by the update-devices job. */
  Site(boolean withDevice)
  {
    this.withDevice = withDevice;
  }

  @Override
  protected void setUp() throws Exception
  {
    startConnected();
    if (withDevice) identifiedDevice();
  }

  /** LAN 1 with its device 20 (AHU 1 of the stand-in), identified by the update-devices job. */
  private void identifiedDevice() throws Exception
  {
    addLan(1);
    addDevice(1, 20);
    BUpdateDevicesJob update = new BUpdateDevicesJob();
    update.setSelectedDevices(BOrdList.make(get(DEVICE).getOrdInSession()));
    BJob job = (BJob)((BTrendLan)get(SYSTEM + "/L001")).submitDeviceUpdateJob(update).get();
    waitFor(() -> job.getJobState().isComplete());
  }

  /** A manager loaded with the component at the path. */
  static <M extends BAbstractManager> M open(M manager, String path) throws Exception
  {
    manager.loadValue(get(path), null);
    return manager;
  }

  /** Discover: waits for the learn table's rows, selects them all and returns them. */
  static Object[] discover(BAbstractManager manager) throws Exception
  {
    manager.getController().discover.invoke();
    BMgrTable table = manager.getLearn().getTable();
    waitFor(() -> table.getRowCount() > 0 && manager.getController().discover.isEnabled());
    table.select(IntStream.range(0, table.getRowCount()).toArray());
    return table.getSelectedObjects();
  }

  /** Selects every row of the learn table and presses Add. */
  static void addAll(BAbstractManager manager) throws Exception
  {
    manager.getLearn().getTable().select(IntStream.range(0, manager.getLearn().getTable().getRowCount()).toArray());
    manager.getController().add.invoke();
  }
}
