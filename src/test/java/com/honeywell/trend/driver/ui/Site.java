package com.honeywell.trend.driver.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVCncConnectionStateEnum;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.jobs.BUpdateDevicesJob;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;

import controllerstandin.ControllerStandIn;
import stationconsole.StationConsole;

/** The station of the example console with a system connected to the controller stand-in. */
final class Site
{
  static final String SYSTEM = "/Drivers/TrendNetwork/SITE00001";
  static final String DEVICE = SYSTEM + "/L001/O020";

  final StationConsole console;
  final ControllerStandIn standIn;

  Site() throws Exception
  {
    System.setProperty("baja.station.home", Files.createTempDirectory("ui").toString());
    System.setProperty("controllerstandin.quiet", "true");
    standIn = ControllerStandIn.start(0, Path.of("stubs/controllerstandin/model.txt"));
    console = new StationConsole(new PrintStream(PrintStream.nullOutputStream()));
    console.start();
    String cnc = SYSTEM + "/vCncConnectionManager/Cnc";
    run("add /Drivers/TrendNetwork Main TrendN4:TrendSystem",
        "add " + SYSTEM + "/vCncConnectionManager Cnc TrendN4:TcpVirtualCnc2",
        "set " + cnc + "/remoteBoundPort " + standIn.getPort(),
        "invoke " + cnc + " connect");
    waitFor(() -> ((BTcpVirtualCnc2)get(cnc)).getConnectionState() == BVCncConnectionStateEnum.connected);
  }

  void close() throws Exception
  {
    console.stop();
    standIn.close();
  }

  /** LAN 1 with its device 20 (AHU 1 of the stand-in), identified by the update-devices job. */
  void identifiedDevice() throws Exception
  {
    run("add " + SYSTEM + " L001 TrendN4:TrendLan", "set " + SYSTEM + "/L001/lanAddress 1",
        "add " + SYSTEM + "/L001 O020 TrendN4:TrendDevice", "set " + DEVICE + "/configuration/identification/deviceAddress 20");
    BUpdateDevicesJob update = new BUpdateDevicesJob();
    update.setSelectedDevices(BOrdList.make(get(DEVICE).getOrdInSession()));
    BJob job = (BJob)((BTrendLan)get(SYSTEM + "/L001")).submitDeviceUpdateJob(update).get();
    waitFor(() -> job.getJobState().isComplete());
  }

  void run(String... lines)
  {
    for (String line : lines) console.run(line);
  }

  static BComponent get(String path) { return (BComponent)BOrd.make("station:|slot:" + path).get(); }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
    assertTrue(condition.getAsBoolean(), "timed out");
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
