package com.honeywell.trend.driver.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The site alarms TCP listener takes the stand-in's connection, and blacklists a junk sender. */
class AlarmListenerTest
{
  @Test
  void connectionIsIdentifiedAndItsAlarmPassedOnJunkIsBlacklisted() throws Exception
  {
    try (AlarmSite site = new AlarmSite())
    {
      int port;
      try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
        port = free.getLocalPort();
      }
      site.run("set /Drivers/TrendNetwork/siteAlarmsTcpListener/locallyBoundAddress 127.0.0.1",
          "set /Drivers/TrendNetwork/siteAlarmsTcpListener/locallyBoundPort " + port);
      site.standIn.command("alarm 1 20 S1 HIA port=" + port);
      // The handler asked the device for its site GUID and MAC, then its LAN, then passed the alarm on.
      AlarmSite.waitFor(() -> site.print("spy /Drivers/TrendNetwork/alarmManager").contains(
          "<td>{6A1F3C20-0B4D-4E8A-9C61-2D7E5B90A1C4} / 00:11:22:33:44:55</td><td>1</td><td>12</td><td>ReadingAlarmData</td><td>1</td>"));

      site.standIn.command("junk " + port);
      try (Socket again = new Socket(InetAddress.getLoopbackAddress(), port); InputStream in = again.getInputStream())
      {
        again.setSoTimeout(5000);
        assertEquals(-1, in.read(), "a blacklisted host is closed at once");
      }
    }
  }
}
