/*
 * Groups are told apart only by which field a request's getUidGenerator returns, so two request
 * types that return the same field share one sequence.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

/**
 * <pre>
 * Holds one UniqueTransactionIdGenerator per group of protocol messages,
 * so that each group draws its transaction ids from its own sequence.
 * </pre>
 *
 */
public final class ProtocolUidGenerator
{
  /**
   * One generator per message group
   */
  public final UniqueTransactionIdGenerator AttributeUComms = new UniqueTransactionIdGenerator();

  public final UniqueTransactionIdGenerator AttributeVComms = new UniqueTransactionIdGenerator();

  public final UniqueTransactionIdGenerator AttributeTComms = new UniqueTransactionIdGenerator();

  /**
   * Returned by LocalLanMapRequest.
   */
  public final UniqueTransactionIdGenerator NetworkMapComms = new UniqueTransactionIdGenerator();

  /**
   * Returned by OverviewCommsRequest, which asks for an id only when built with requiresUid set.
   */
  public final UniqueTransactionIdGenerator GeneralPurposeComms = new UniqueTransactionIdGenerator();
}
