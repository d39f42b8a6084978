/*
 * Holders that let a method hand a value back through an argument, as a by-reference parameter
 * would. TokenHandler passes a RefInt as the read position shared by its nested array calls.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * Mutable holders for values passed by reference.
 */
public final class PassByRefSupport
{
  /**
   * Only the nested holders are used, so the class itself is never instantiated.
   */
  private PassByRefSupport()
  { }

  /**
   * An int that the callee can change and the caller then reads back.
   */
  public static class RefInt
  {
    private int val;

    public RefInt(int val)
    {
      this.val = val;
    }

    public int getVal()
    {
      return val;
    }

    public void setVal(int val)
    {
      this.val = val;
    }
  }
}
