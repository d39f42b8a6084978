/*
 * Splits a visited module tree into text comms requests without ever cutting a module in two.
 * While a module is being visited, parameter names collect in one buffer. When the module ends, it
 * becomes "Name(params)" and is added to the current frame. If the frame would get too long, or
 * holds the set number of modules, it is turned into a request and queued. endVisitTree flushes
 * whatever is left, and getRequests hands out a copy of the queue.
 */
package com.honeywell.trend.driver.comm.support;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A visitor for a module element tree that generates comms requests to split the tree into multiple messages, splitting
 * only on module boundaries (not mid-module).
 */
public class ModuleSplittingFrameGenerator implements StrategyElementVisitor
{

  public ModuleSplittingFrameGenerator(TrendDeviceAddress address, int maxPerFrame)
  {
    this.address = address;
    this.frameBuilder = new StringBuilder();
    this.parameterBuilder = new StringBuilder();
    this.requests = new LinkedList<>();
    this.max = maxPerFrame;
  }

  public ModuleSplittingFrameGenerator(TrendDeviceAddress address)
  {
    // With no maximum, frames are split only by length.
    this(address, NO_MAX_PER_FRAME);
  }

  /**
   * Implements {@link StrategyElementVisitor#beginVisitParameter(ParameterElement)}.
   */
  @Override
  public void beginVisitParameter(ParameterElement parameter)
  {
    if (parameterBuilder.length() > 0)
    {
      parameterBuilder.append(',');
    }

    // Only names are written here, never parameter values.
    parameterBuilder.append(parameter.getFullNameAndItemIndex());
  }

  /**
   * Implements {@link StrategyElementVisitor#endVisitModule(ModuleElement)}.
   */
  @Override
  public void endVisitModule(ModuleElement module)
  {
    String parameters = parameterBuilder.toString();
    parameterBuilder.setLength(0);

    // Module M1 with parameters A and B gives "M1(A,B)".
    final String moduleText = String.format("%s(%s)", module.getFullNameAndItemIndex(), parameters);

    // When the module text does not fit, the current frame is sent first and the module starts the
    // next frame, so no comma comes before it. A module longer than the limit that meets an empty
    // frame is still added and stands alone.
    if (!fits(moduleText) && frameBuilder.length() > 0)
    {
      makeMessageFromBuffer();
    }
    else if (frameBuilder.length() > 0)
    {
      frameBuilder.append(',');
    }

    frameBuilder.append(moduleText);

    // Counts modules in the current frame. When count reaches max, the frame is sent right away,
    // and makeMessageFromBuffer sets count back to zero.
    count++;

    if (max != NO_MAX_PER_FRAME && count == max)
    {
      makeMessageFromBuffer();
    }
  }

  /**
   * Implements {@link StrategyElementVisitor#endVisitTree()}.
   */
  @Override
  public void endVisitTree()
  {
    if (frameBuilder.length() > 0)
    {
      makeMessageFromBuffer();
    }
  }

  private void makeMessageFromBuffer()
  {
    // Set the datafield to the buffer contents then make the comms request using it
    requests.offer(makeTextCommsRequest(frameBuilder.toString()));
    frameBuilder.setLength(0);
    count = 0;
  }

  private boolean fits(String text)
  {
    // Counts one extra character for the comma that comes before the text. With a 70-character
    // frame, a 7-character module gives 78 < 80, so it fits, while a 73-character frame gives 81,
    // so it does not.
    return frameBuilder.length() + text.length() + 1 < MAX_DATAFIELD_LENGTH;
  }

  private TextCommsRequest makeTextCommsRequest(String datafield)
  {
    // Each request carries the device address given at construction, together with fixed
    // arguments.
    return new TextCommsRequest('7', address, (byte)5, datafield);
  }

  public void reset()
  {
    requests.clear();
    parameterBuilder.setLength(0);
    frameBuilder.setLength(0);
    count = 0;
  }

  public Queue<TextCommsRequest> getRequests()
  {
    // Returns a copy, so changes by the caller do not affect the queue held here.
    return new LinkedList<>(this.requests);
  }

  private static final int MAX_DATAFIELD_LENGTH = 80;                   // max datafield size
  private static final int NO_MAX_PER_FRAME = -1;

  private final TrendDeviceAddress address;
  private final Queue<TextCommsRequest> requests;
  private final StringBuilder frameBuilder;
  private final StringBuilder parameterBuilder;
  private final int max;

  private int count;
}
