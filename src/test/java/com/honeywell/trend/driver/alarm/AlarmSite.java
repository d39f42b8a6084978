package com.honeywell.trend.driver.alarm;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.TrendFrameParser;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmStandardFrame;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.control.BNumericPoint;
import javax.baja.sys.BAbsTime;

/**
 * Test fixture (one a test JVM, as a station is): the controller stand-in and a station set up
 * through the console as a user would (a system connected to the stand-in, LAN 1 with device 20
 * and its point for S1, a Trend alarm class as the pre-processor's default). The alarm processor
 * is licence-gated and the licence is refused, so process() does, with the frame the stand-in
 * sent, what the processor does with it once past the gate.
 */
final class AlarmSite extends StationFixture
{
  static final String SITE = SYSTEM;
  final BTrendNetwork network;
  final BTcpVirtualCnc2 vcnc;

  AlarmSite() throws Exception
  {
    startStandIn(0);
    start();
    network = network();
    addSystem();
    run("set " + SITE + "/internetworkControllerPresent true",
        "add " + SITE + " Lan1 TrendN4:TrendLan",
        "set " + SITE + "/Lan1/lanAddress 1",
        "add " + SITE + "/Lan1 Ahu TrendN4:TrendDevice",
        "set " + SITE + "/Lan1/Ahu/configuration/identification/deviceAddress 20",
        "add /Services/AlarmService TrendAlarms TrendN4:TrendAlarmClass",
        "set /Drivers/TrendNetwork/alarmManager/alarmPreProcessor/defaultAlarmClass TrendAlarms");
    vcnc = connect();
    // The point a point discovery adds for module S1.
    BNumericPoint point = new BNumericPoint();
    BTrendProxyExt ext = new BTrendProxyExt();
    ext.setTrendItemReference("S1");
    point.setProxyExt(ext);
    device().getPoints().add("OutsideAir", point);
    waitFor(() -> vcnc.getAlarmManagerSessionId().isPresent());
  }

  BTrendDevice device()
  {
    return (BTrendDevice)get(SITE + "/Lan1/Ahu");
  }

  /** The alarm frame the stand-in sends on the command, processed as the licensed processor would. */
  Optional<BAlarmRecord> raise(String command) throws Exception
  {
    return process(alarmFromStandIn(command));
  }

  /** What the licensed processor does with an alarm frame from the vCNC: parse, pre-process, route unless dumped, ack. */
  Optional<BAlarmRecord> process(ResponseMessage msg)
  {
    BAlarmManager manager = network.getAlarmManager();
    ProcessedAlarmResults results = new ProcessedAlarmResults();
    Optional<BAlarmRecord> record = preprocess(msg, results);
    if (!results.isDumpAlarm())
      record.ifPresent(r -> ((ITrendAlarmSupportProvider)r.getSource().get(0).resolve(manager).get()).getAs().newAlarm(r));
    manager.getAlarmProcessor().processNewAlarmOk(vcnc, msg);
    return record;
  }

  Optional<BAlarmRecord> preprocess(ResponseMessage msg, ProcessedAlarmResults results)
  {
    return network.getAlarmManager().getAlarmPreProcessor().process(parse(msg), vcnc.getSiteGuid(), vcnc.getMacRoutingAddress(),
        vcnc.getAlarmManagerSessionId().get(), BAbsTime.now().getMillis(), results);
  }

  AlarmFrame parse(ResponseMessage msg)
  {
    return AlarmStandardFrame.parseAlarmMessage(AlarmFrame.TcAlarmFormats.getTcAlarmFormat(msg.getT1(), msg.getT2(), msg.getT3()),
        "TUA", (short)(msg.getLanAddr() == 0 ? vcnc.getLanAddress() : msg.getLanAddr()), (short)msg.getSourceAddr(), msg,
        network.getConstraintsDbService().getAlarmSpecs(), BAbsTime.now().getMillis());
  }

  /**
   * Gives the stand-in the command and returns the alarm frame it sent, as the driver's frame
   * parser reads it from a second link to the stand-in (the driver's own link gets it too).
   */
  ResponseMessage alarmFromStandIn(String command) throws Exception
  {
    try (Socket link = new Socket(InetAddress.getLoopbackAddress(), standIn.getPort()))
    {
      link.setSoTimeout(5000);
      Thread.sleep(200);
      standIn.command(command);
      List<ResponseMessage> frames = new ArrayList<>();
      TrendFrameParser parser = new TrendFrameParser(TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_ALARMS, "[test]"));
      parser.overrideNewFrameHandler(frames::add);
      byte[] b = new byte[512];
      while (frames.isEmpty())
      {
        int n = link.getInputStream().read(b);
        parser.receiveFrames(null, ByteBuffer.allocate(n).put(b, 0, n));
      }
      return frames.get(0);
    }
  }

  /** Runs console lines, each of which must not fail; returns what the last printed. */
  @Override
  public String run(String... lines)
  {
    String out = "";
    for (String line : lines)
    {
      out = super.run(line);
      assertFalse(out.startsWith("error"), line + ": " + out);
    }
    return out;
  }

  /** What the console prints for the command. */
  String print(String line)
  {
    return super.run(line).trim();
  }
}
