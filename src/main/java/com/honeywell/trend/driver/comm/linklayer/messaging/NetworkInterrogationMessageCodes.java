/*
 * Holds only constants: the two-letter field keys and the address map limits shared by the network
 * interrogation requests and responses. The class cannot be instantiated.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

/**
 * Field codes and address map limits used in network interrogation messages.
 * 
 */
public final class NetworkInterrogationMessageCodes
{
  private NetworkInterrogationMessageCodes()
  {
    // Throwing even from inside the class stops reflection or a stray internal call from creating
    // an instance.
    throw new AssertionError();
  }

	/**
	 * Keys such as NS, NG and NB are looked up in a TreeMap of parsed fields. Each code must
	 * therefore match the received key exactly, including case.
	 */
	public static final String NI_MSG_CODE_TS = "TS";

  public static final String NI_MSG_CODE_VN = "VN";

	public static final String NI_MSG_CODE_AS = "AS";

	public static final String NI_MSG_CODE_DA = "DA";

	public static final String NI_MSG_CODE_OM =  "OM";

  public static final String NI_MSG_CODE_EN =  "EN";

  public static final String NI_MSG_CODE_TT = "TT";

  public static final String NI_MSG_CODE_NK = "NK";

  /**
   * Network address map field code
   */
  public static final String NI_MSG_CODE_NS = "NS";

  /**
   * Good message count field code (hex)
   */
  public static final String NI_MSG_CODE_NG = "NG";

  /**
   * Bad message count field code (hex)
   */
  public static final String NI_MSG_CODE_NB = "NB";
  /**
   * Expected length of the address map string.
   */
  public static final int ADDRESS_SET_LENGTH_EXPECTED = 32;
  /**
   * This is the lower end of the address range, inclusive.
   */
  public static final int ADDRESS_SET_MIN_ENTRY = 0;

  /**
   * This is the upper end of the address range, inclusive.
   */
  public static final int ADDRESS_SET_MAX_ENTRY = 127;


}
