/*
 * Lets callers use an SSH session holder, and close it, without depending on the concrete class.
 */
package com.honeywell.trend.driver.comm.linklayer.security;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;

import java.io.Closeable;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.Future;

import javax.baja.spy.SpyWriter;

/**
 * Provides dependency inversion for the SshClientSessionHolder. 
 *
 */
public interface ISshClientSessionHolder extends Closeable
{
  /**
   * The returned Future completes when the client channel connects. SshClientSessionHolder throws
   * instead once it is closed.
   */
  Future<Void> connectPortForwardingSocketChannel(AsynchronousSocketChannel client, BTcpVirtualCnc2 cnc) throws Exception;

  /**
   * allow Spy access to internal stats/settings
   */
  void writeSpyProperties(SpyWriter out);
}
