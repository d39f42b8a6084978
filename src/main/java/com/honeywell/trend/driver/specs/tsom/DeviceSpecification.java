/*
 * Describes one device type: its fixed identity (spec index, W-Comms letter, short and long
 * descriptions) plus a set of boolean class and capability flags packed into one BitSet, indexed
 * by the BIT_ constants. Protected setters let a subclass or same-package code assemble a type
 * step by step after construction. They fill in the flags, the address and time module spec
 * indexes, and the optional firmware version, dialler character, sub type and controller builder
 * PID. Public getters read these values back. getDeviceClassEnum reduces the flag set to one
 * BPrimaryDeviceClassEnum value by testing flags in a fixed priority order. Optional values are
 * boxed so that null means "not defined", which the has... methods test and toString uses to
 * choose which attributes to print.
 */
package com.honeywell.trend.driver.specs.tsom;

import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;

import java.util.BitSet;

/**
 * <p>Contains information for a specific device type and defines which classes the device inherits
 * from. This is identified using flags for primary class (I.e. <i>Inc</i>, <i>Xnc</i> etc).</p>
 * 
 * <p>Along with the device class flags it holds attributes specific to this type, such as the
 * specification indexes of the default address and time modules.</p>
 */
public class DeviceSpecification {

	// constants defining bit positions in bit set	
	private static final int BIT_00_ANY_ID								= 0;
	/**
	 * Each BIT_ constant is an index into deviceClassFlags, and each getter and setter pair reads
	 * or writes exactly one of them. The values must stay unique: two constants with the same
	 * number would make two unrelated flags alias one bit.
	 */
	private static final int BIT_01_ANY_INC								= 1;
	private static final int BIT_02_ANY_IQ								= 2;
	private static final int BIT_03_ANY_IQL								= 3;
	private static final int BIT_04_AUTODIALLER							= 4;
	private static final int BIT_5_CNC									= 5;
	private static final int BIT_6_COMMS2 								= 6;
	private static final int BIT_7_COMMS_SERVER							= 7;
	private static final int BIT_8_DISPLAY_PANEL						= 8;
	private static final int BIT_9_EINC									= 9;
	private static final int BIT_10_ENGTOL								= 10;
	private static final int BIT_11_FNC									= 11;
	private static final int BIT_12_INC_1								= 12;
	private static final int BIT_13_INC_2								= 13;
	private static final int BIT_14_IQ1									= 14;
	private static final int BIT_15_IQ2									= 15;
	private static final int BIT_16_PNC									= 16;
	private static final int BIT_17_LINC								= 17;
	private static final int BIT_18_SUPERVISOR							= 18;
	private static final int BIT_19_TCC									= 19;
	private static final int BIT_20_TCOMM_SRV							= 20;
	private static final int BIT_21_THIRD_PARTY							= 21;
	private static final int BIT_22_TREND_X								= 22;
	private static final int BIT_23_XNC									= 23;
	private static final int BIT_24_TONIC								= 24;
	private static final int BIT_25_LON_VINC							= 25;
	private static final int BIT_26_CNC_1								= 26;
	private static final int BIT_27_CNC_2								= 27;
	/**
	 * Separate from BIT_42_EXTEND. Only the extend bit takes part in getDeviceClassEnum; this one
	 * is only read through getAnyExtendingInc.
	 */
	private static final int BIT_28_ANY_EXTENDING_INC					= 28;
	private static final int BIT_29_HAS_ADDRESS_MODULE					= 29;
	private static final int BIT_30_COMMS_CONFIG						= 30;
	private static final int BIT_31_COMMS_FETCH							= 31;
	private static final int BIT_32_COMMS_FIND							= 32;
	private static final int BIT_33_COMMS_TEXT							= 33;
	private static final int BIT_34_COMMS_DIAG_COMMS					= 34;
	private static final int BIT_35_DN_D_MODULES						= 35;
	private static final int BIT_36_ANY_LONC							= 36;
	private static final int BIT_37_ANY_IQ3								= 37;
	private static final int BIT_38_ANY_IQ4								= 38;
	private static final int BIT_39_ETHER_VINC							= 39;
	private static final int BIT_40_IQVIEW								= 40;
	private static final int BIT_41_SDU									= 41;
	private static final int BIT_42_EXTEND								= 42;
	private static final int BIT_43_TOPS								= 43;
	private static final int BIT_44_IQ_EYE								= 44;
	private static final int BIT_45_NX_DRIVE							= 45;
	private static final int BIT_46_IQ_PCO								= 46;
	private static final int BIT_47_TOPS_DEVICE							= 47;
	private static final int BIT_48_BACNET_NTD							= 48;
	private static final int BIT_49_LOGIC1_NTD							= 49;
	private static final int BIT_50_COMMS_STRUCTURED					= 50;
	private static final int BIT_51_IQ_ECO								= 51;
	private static final int BIT_52_IQ_ECO_L							= 52;
	private static final int BIT_53_IQ_ECO_Z							= 53;
	private static final int BIT_54_SUPPORTS_CONNECTION_COMMS			= 54;
	private static final int BIT_55_ANY_IQM								= 55;
	private static final int BIT_56_ANY_XAMINE							= 56;
	private static final int BIT_57_ANY_WEBFIG							= 57;
	private static final int BIT_58_IQ_LC								= 58;
	/**
	 * This is the highest index in use. java.util.BitSet grows on demand, so bit 59 is stored even
	 * though deviceClassFlags is created with an initial size of 59.
	 */
	private static final int BIT_59_ANY_IQ5								= 59;

	
	//---------------------------------------------------------------------------------------------
	// instance members - attributes
	//---------------------------------------------------------------------------------------------
	
	/** Identifier used for indexing and direct access to this device specification template. */
	protected final int specIndex;
	
	/** W-Comms configuration letter value that can be used to identify this device type. */
	protected final char wCommsLetter;
	
	/** Short description for this device type */
	protected final String shortDesc; 

	/** Long description for this device type */
	protected final String longDesc;
	
	/**
	 * <p>Specification index of the address module specification used for this device type;
	 * {@code -1} when none is assigned.<p>
	 */
	protected int addressModuleSpecIndex;
	
	/**
	 * <p>Specification index of the time module specification used for this device type;
	 * {@code -1} when none is assigned.<p>
	 */			
	protected int timeModuleSpecIndex;
	
	
	/** Instance member for the device class flags for this device type */
	protected final BitSet deviceClassFlags = new BitSet(59);

	/** Instance member for optional W-Comms firmware version field */
	private Integer wCommsFirmwareVersion;
	
	/** Instance member for optional W-Comms autodialler support */
	private Character wCommsDiallerCharacter;
	
	/** Instance member for optional W-Comms device sub-type support */
	private Character wCommsDeviceSubType;
	
	/** Instance member holding the controller builder PID value */
	private String controllerBuilderPID;
	
	//---------------------------------------------------------------------------------------------
	// instance constructor
	//---------------------------------------------------------------------------------------------

	/**
	 * <p>Instantiates a new DeviceSpecification object using the input parameter values.</p>
	 *
	 * @param specIndex index within the specifications list this specification is published
	 * @param wCommsLetter W-Comms code identifying this device type
	 * @param shortDesc short description of the device type
	 * @param longDesc long description of the device type
	 */
	public DeviceSpecification(final int specIndex, final char wCommsLetter, final String shortDesc, final String longDesc) {
		// Only the identity values are fixed here. A new BitSet has every bit false, and the
		// optional boxed fields start null. So a fresh specification reports Unknown from
		// getDeviceClassEnum and false from every has... method until the setters run.
		this.specIndex = specIndex;
		this.wCommsLetter = wCommsLetter;
		// The descriptions are stored without any check; a null short description is printed as
		// the text null by toString through String.format.
		this.shortDesc = shortDesc;
		this.longDesc = longDesc;
		// Both module indexes start at -1, the no-module marker, rather than the int default of 0,
		// so an unassigned module cannot be mistaken for index 0 until a setter assigns a real
		// index.
		this.timeModuleSpecIndex = -1;
		this.addressModuleSpecIndex = -1;
	}
	
	//---------------------------------------------------------------------------------------------
	// instance members - methods
	//---------------------------------------------------------------------------------------------

	/**
	 * <p>Returns the specification index value for this device type.</p>
	 *
	 * @return integer value
	 */
	public int getSpecIndex() {
		return specIndex;
	}

	/**
	 * <p>Returns the W-Comms device type character for this device type</p>
	 *
	 * @return char value
	 */
	public char getWCommsLetter() {
		// The char is returned as stored; it is also the value toString prints through %c.
		return wCommsLetter;
	}

	/**
	 * <p>Returns the short description value for this device type.</p>
	 *
	 * @return String value
	 */
	public String getShortDescription() {
		return shortDesc;
	}

	/**
	 * <p>Returns the long description value for this device type.</p>
	 *
	 * @return String value
	 */
	public String getLongDescription() {
		return longDesc;
	}
	
	//****
	// access to fields derived from the class flag bits
	
	/**
	 * <p>Returns enumerated defining the fundamental class for this device</p>
	 *
	 * @return enumerated device class
	 */
	public BPrimaryDeviceClassEnum getDeviceClassEnum() {
		// **
		// ordering matters: the first matching flag decides the class
		// **		
		if (getIq1()) return BPrimaryDeviceClassEnum.Iq1;				
		// Iq1 and Iq2 are tested before every other flag. For example, a type with both BIT_14_IQ1
		// and BIT_03_ANY_IQL set returns Iq1, not Iql.
		if (getIq2()) return BPrimaryDeviceClassEnum.Iq2;
		if (getTops()) return BPrimaryDeviceClassEnum.Tops;
		// The two NTD flags and IqLc are tested ahead of the IQ eco and IQ generation flags, so
		// they win whenever one of them is set alongside those.
		if (getBacnetNtd()) return BPrimaryDeviceClassEnum.BacnetNtd;
		if (getLogic1Ntd()) return BPrimaryDeviceClassEnum.Logic1Ntd;
		if (getIqLc()) return BPrimaryDeviceClassEnum.Iqlc;
		// Three separate bits, BIT_51, BIT_52 and BIT_53, all map to the same IqEco value. Callers
		// that need to tell the variants apart must read getIqEcoL or getIqEcoZ directly.
		if (getIqEco()) return BPrimaryDeviceClassEnum.IqEco;			
		if (getIqEcoL()) return BPrimaryDeviceClassEnum.IqEco;			
		if (getIqEcoZ()) return BPrimaryDeviceClassEnum.IqEco;			
		// TopsDevice is a class of its own, separate from Tops. Because Tops is tested third, a
		// type with both bits set returns Tops.
		if (getTopsDevice()) return BPrimaryDeviceClassEnum.TopsDevice;				
		// Generations are tested newest first. With both BIT_59_ANY_IQ5 and BIT_37_ANY_IQ3 set the
		// result is Iq5; swapping these lines would change it to Iq3.
		if (getAnyIq5()) return BPrimaryDeviceClassEnum.Iq5;
		if (getAnyIq4()) return BPrimaryDeviceClassEnum.Iq4;
		if (getAnyIq3()) return BPrimaryDeviceClassEnum.Iq3;
		if (getAnyIql()) return BPrimaryDeviceClassEnum.Iql;		
		if (getAutodialler()) return BPrimaryDeviceClassEnum.Autodialler;
		// Five specific flags (extend, einc, linc, lon vinc and ether vinc) all collapse to Inc
		// here, ahead of Xnc and everything after it. A type with both BIT_42_EXTEND and
		// BIT_23_XNC set therefore returns Inc.
		if (getExtend()) return BPrimaryDeviceClassEnum.Inc;	
		if(getEinc()) return BPrimaryDeviceClassEnum.Inc;	
		if(getLinc()) return BPrimaryDeviceClassEnum.Inc;	
		if(getLonVInc()) return BPrimaryDeviceClassEnum.Inc;	
		if(getEtherVInc()) return BPrimaryDeviceClassEnum.Inc;
		if(getXnc()) return BPrimaryDeviceClassEnum.Xnc;	
		if(getPnc()) return BPrimaryDeviceClassEnum.Pnc;				
		// The server, TrendX, TCC, IQ view, SDU and supervisor flags each map to their own class.
		// Only their order relative to one another decides the result when more than one is set.
		if(getTCommSrv()) return BPrimaryDeviceClassEnum.TCommSrv;
		if(getTrendx()) return BPrimaryDeviceClassEnum.TrendX;
		if(getTcc()) return BPrimaryDeviceClassEnum.Tcc;
		if (getIQView()) return BPrimaryDeviceClassEnum.IqView;
		if (getSDU()) return BPrimaryDeviceClassEnum.Sdu;				
		if (getSupervisor()) return BPrimaryDeviceClassEnum.Supervisor;			
		if(getDisplayPanel()) return BPrimaryDeviceClassEnum.DisplayPanel;		
		if(getAnyLonc()) return BPrimaryDeviceClassEnum.Lonc;		
		if(getFnc()) return BPrimaryDeviceClassEnum.Fnc;
		// The generic any-ID, CNC and any-INC flags come near the end, so any more specific flag
		// set alongside them wins. For example, a type with BIT_01_ANY_INC and BIT_11_FNC returns
		// Fnc.
		if(getAnyId()) return BPrimaryDeviceClassEnum.Id;
		if(getCnc()) return BPrimaryDeviceClassEnum.Cnc;
		if (getAnyInc()) return BPrimaryDeviceClassEnum.Inc;
		// IqEye is the last flag tested, so it decides the class only when none of the earlier
		// flags is set.
		if(getIqEye()) return BPrimaryDeviceClassEnum.IqEye;
		// Reached when no tested flag is set, including on a freshly built specification. Flags
		// such as BIT_02_ANY_IQ, BIT_10_ENGTOL, BIT_21_THIRD_PARTY, BIT_12_INC_1 and the comms
		// capability bits are never consulted here, so a type with only those set returns Unknown.
		return BPrimaryDeviceClassEnum.Unknown;
	}

	/**
	 * <p>Sets the W-Comms firmware version value for this device type.</p>
	 *
	 * @param wCommsFirmwareVersion integer value
	 */
	protected void setFirmwareVersion(final Integer wCommsFirmwareVersion) {
		// Passing null clears the value. After that, hasFirmwareVersion returns false and toString
		// leaves out the version attribute.
		this.wCommsFirmwareVersion = wCommsFirmwareVersion;
	}
	
	/**
	 * <p>Sets the autodial character for this device</p>
	 *
	 * @param diallerChar character
	 */
	protected void setDiallerChar(final Character diallerChar) {
		// Passing null clears the dialler character, which removes the WCommsDiallerCharacter
		// attribute from toString.
		this.wCommsDiallerCharacter = diallerChar;
	}	
	
	/**
	 * <p>Sets the device sub type from the w-comms device for this type</p>
	 *
	 * @param subType character
	 */
	public void setDeviceSubType(final Character subType) {
		// Unlike the other optional setters this one is public, so callers outside the package can
		// change the sub type after assembly. Null clears it.
		this.wCommsDeviceSubType = subType;
	}	
	
	/**
	 * <p>Reports on whether this device type has a defined W-Comms dialler character.</p>
	 *
	 * @return boolean value
	 */
	public final boolean hasDiallerCharacter() {
		// Null is the only "not defined" marker; any non-null Character counts as defined.
		return (wCommsDiallerCharacter != null);
	}

	/**
	 * <p>Reports on whether this device has a defined firmware version value.</p>
	 *
	 * @return boolean value
	 */
	public final boolean hasFirmwareVersion() {
		return (wCommsFirmwareVersion != null);
	}

	/**
	 * <p>Reports on whether this device has a defined device sub type value.</p>
	 *
	 * @return boolean value
	 */
	public final boolean hasDeviceSubType() {
		return (wCommsDeviceSubType != null);
	}
	
	/**
	 * <p>Returns the dialler character for this device type; caller should first call 
	 * {@link #hasDiallerCharacter()} to determine if this value is relevant.</p>
	 *
	 * @return character or {@code null} is not defined
	 */
	public Character getDiallerCharacter() {
		// Returns the stored reference. Unboxing it to char without first checking
		// hasDiallerCharacter throws NullPointerException when no character is defined.
		return wCommsDiallerCharacter;
	}


	/**
	 * <p>Returns the firmware version for this device type; caller should first call 
	 * {@link #hasFirmwareVersion()} to determine if this value relevant.</p>
	 *
	 * @return Integer instance or {@code null} is not known
	 */
	public Integer getFirmwareVersion() {
		// Unboxing the result to int when no version is defined throws NullPointerException, which
		// is why the guard method exists.
		return wCommsFirmwareVersion;
	}
	
	/**
	 * <p>Returns the device sub type; caller should first call 
	 * {@link #hasDeviceSubType()} to determine if this value relevant.</p>
	 *
	 * @return Character instance or {@code null} if not known
	 */
	public Character getDeviceSubType() {
		// Returns null until setDeviceSubType stores a value, or after it is called with null.
		return wCommsDeviceSubType;
	}

	/**
	 * <p>Returns the specification index value for the address module definition this device
	 * references. This value will be {@code -1} where no module definition
	 * has been assigned to this device type.</p>
	 *
	 * @return int value
	 */
	public int getAddressModuleSpecIndex() {
		// No range check is applied, so any int a setter stored, negative ones included, comes
		// back unchanged.
		return addressModuleSpecIndex;
	}	

	/**
	 * <p>Defines the specification index value for the address module definition this device
	 * references.</p>
	 *
	 * @param specIndex integer index value
	 */
	protected void setAddressModuleSpecIndex(int specIndex) {
		// Stores the value without validation and may be called again to replace it. It does not
		// touch BIT_29_HAS_ADDRESS_MODULE, which is written only through setHasAddressModule.
		this.addressModuleSpecIndex = specIndex;
	}	

	/**
	 * <p>Returns the specification index value for the time module definition this device
	 * references. This value will be {@code -1} where no module definition
	 * has been assigned to this device type.</p>
	 *
	 * @return int value
	 */
	public int getTimeModuleSpecIndex() {
		// Returns -1 until setTimeModuleSpecIndex assigns a value.
		return timeModuleSpecIndex;
	}	

	/**
	 * <p>Defines the specification index value for the time module definition this device
	 * references.</p>
	 *
	 * @param specIndex integer index value
	 */
	protected void setTimeModuleSpecIndex(int specIndex) {
		// Stores the value unchecked; passing -1 puts the type back into the unassigned state.
		this.timeModuleSpecIndex = specIndex;
	}	
	
	/**
	 * <p>Reports whether this device type supports the structured comms list walk; true where
	 * the structured comms flag is set and the device is not an IQ eco.</p>
	 *
	 * @return boolean value
	 */
	public boolean supportsStructuredCommsListWalk() {
		// The exclusion reads getIqEco alone, that is bit BIT_51_IQ_ECO; BIT_52_IQ_ECO_L and
		// BIT_53_IQ_ECO_Z are not part of this test. Example: BIT_50 set with BIT_51 clear gives
		// true, and with BIT_51 also set gives false.
		return (getCommsStructured() && !getIqEco());
	}
	
	
	// **
	// BIT indexed mutable fields
	
	public boolean getAnyId() {
		// Each flag getter reads a single bit. BitSet.get returns false for any bit never set, so
		// every flag defaults to false.
		return deviceClassFlags.get(BIT_00_ANY_ID);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyIdFlag boolean value
	 */
	protected void setAnyId(final boolean anyIdFlag) {
		// Each flag setter writes the given boolean to its own bit, so it can clear a flag as well
		// as set it. Calling it repeatedly just keeps the last value.
		deviceClassFlags.set(BIT_00_ANY_ID, anyIdFlag);
	}
	
	/**
	 * Tested near the end of getDeviceClassEnum, so it yields Inc only when no more specific class
	 * flag is set.
	 */
	public boolean getAnyInc() {
		return deviceClassFlags.get(BIT_01_ANY_INC);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyIncFlag boolean value
	 */
	protected void setAnyInc(boolean anyIncFlag) {
		deviceClassFlags.set(BIT_01_ANY_INC, anyIncFlag);
	}
	
	/**
	 * Not consulted by getDeviceClassEnum; callers read it directly.
	 */
	public boolean getAnyIq() {
		return deviceClassFlags.get(BIT_02_ANY_IQ);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyIqFlag boolean value
	 */
	protected void setAnyIq(boolean anyIqFlag) {
		deviceClassFlags.set(BIT_02_ANY_IQ, anyIqFlag);
	}

	/**
	 * Maps to Iql in getDeviceClassEnum only after the Iq1, Iq2, Tops, NTD, IqLc, IQ eco and
	 * IQ3/IQ4/IQ5 flags have all been ruled out.
	 */
	public boolean getAnyIql() {
		return deviceClassFlags.get(BIT_03_ANY_IQL);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyIqlFlag boolean value
	 */
	protected void setAnyIql(boolean anyIqlFlag) {
		deviceClassFlags.set(BIT_03_ANY_IQL, anyIqlFlag);
	}

	/**
	 * Tested right after Iql and before all of the Inc-mapped flags.
	 */
	public boolean getAutodialler() {
		return deviceClassFlags.get(BIT_04_AUTODIALLER);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param autodiallerFlag boolean value
	 */
	protected void setAutodialler(boolean autodiallerFlag) {
		deviceClassFlags.set(BIT_04_AUTODIALLER, autodiallerFlag);
	}
	
	/**
	 * Only BIT_5_CNC affects getDeviceClassEnum. The separate BIT_26_CNC_1 and BIT_27_CNC_2 bits,
	 * read by getCnc1 and getCnc2, do not.
	 */
	public boolean getCnc() {
		return deviceClassFlags.get(BIT_5_CNC);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param cncFlag boolean value
	 */
	protected void setCnc(boolean cncFlag) {
		deviceClassFlags.set(BIT_5_CNC, cncFlag);
	}
	
	/**
	 * Like BIT_7_COMMS_SERVER below, this bit plays no part in getDeviceClassEnum.
	 */
	public boolean getComms2() {
		return deviceClassFlags.get(BIT_6_COMMS2);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param comms2Flag boolean value
	 */
	protected void setComms2(boolean comms2Flag) {
		deviceClassFlags.set(BIT_6_COMMS2, comms2Flag);
	}
	
	public boolean getCommsServer() {
		return deviceClassFlags.get(BIT_7_COMMS_SERVER);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param commsServerFlag boolean value
	 */
	protected void setCommsServer(boolean commsServerFlag) {
		deviceClassFlags.set(BIT_7_COMMS_SERVER, commsServerFlag);
	}
	
	/**
	 * Tested after supervisor and before any LON, FNC, ID or CNC flag in getDeviceClassEnum.
	 */
	public boolean getDisplayPanel() {
		return deviceClassFlags.get(BIT_8_DISPLAY_PANEL);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param displayPanelFlag boolean value
	 */
	protected void setDisplayPanel(boolean displayPanelFlag) {
		deviceClassFlags.set(BIT_8_DISPLAY_PANEL, displayPanelFlag);
	}
	
	/**
	 * One of the five flags that map to Inc, ahead of the Xnc test.
	 */
	public boolean getEinc() {
		return deviceClassFlags.get(BIT_9_EINC);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param eincFlag boolean value
	 */
	protected void setEinc(boolean eincFlag) {
		deviceClassFlags.set(BIT_9_EINC, eincFlag);
	}

	/**
	 * Read only through this getter; classification ignores it.
	 */
	public boolean getEngtol() {
		return deviceClassFlags.get(BIT_10_ENGTOL);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param engtolFlag boolean value
	 */
	protected void setEngtol(boolean engtolFlag) {
		deviceClassFlags.set(BIT_10_ENGTOL, engtolFlag);
	}
	
	/**
	 * Maps to Fnc, which outranks the generic ID, CNC and any-INC flags.
	 */
	public boolean getFnc() {
		return deviceClassFlags.get(BIT_11_FNC);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param fncFlag boolean value
	 */
	protected void setFnc(boolean fncFlag) {
		deviceClassFlags.set(BIT_11_FNC, fncFlag);
	}
	
	/**
	 * BIT_12_INC_1 and BIT_13_INC_2 are independent bits and neither is consulted by
	 * getDeviceClassEnum. A type with only these set classifies as Unknown unless another class
	 * flag, such as BIT_01_ANY_INC, is also set.
	 */
	public boolean getInc1() {
		return deviceClassFlags.get(BIT_12_INC_1);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param inc1Flag boolean value
	 */
	protected void setInc1(boolean inc1Flag) {
		deviceClassFlags.set(BIT_12_INC_1, inc1Flag);
	}
	
	public boolean getInc2() {
		return deviceClassFlags.get(BIT_13_INC_2);
	}
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param inc2Flag boolean value
	 */
	protected void setInc2(boolean inc2Flag) {
		deviceClassFlags.set(BIT_13_INC_2, inc2Flag);
	}	

	/**
	 * The highest-priority flag in getDeviceClassEnum; when it is set, every other flag is ignored
	 * for classification.
	 */
	public boolean getIq1() {
		return deviceClassFlags.get(BIT_14_IQ1);
	}	
		
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param iq1Flag boolean value
	 */
	protected void setIq1(boolean iq1Flag) {
		deviceClassFlags.set(BIT_14_IQ1, iq1Flag);
	}

	public boolean getIq2() {
		return deviceClassFlags.get(BIT_15_IQ2);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param iq2Flag boolean value
	 */
	protected void setIq2(boolean iq2Flag) {
		deviceClassFlags.set(BIT_15_IQ2, iq2Flag);
	}
	
	/**
	 * Maps to Pnc, tested after Xnc and before TCommSrv.
	 */
	public boolean getPnc() {
		return deviceClassFlags.get(BIT_16_PNC);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param pncFlag boolean value
	 */
	protected void setPnc(boolean pncFlag) {
		deviceClassFlags.set(BIT_16_PNC, pncFlag);
	}
	
	/**
	 * Maps to Inc, like einc and extend.
	 */
	public boolean getLinc() {
		return deviceClassFlags.get(BIT_17_LINC);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param lincFlag boolean value
	 */
	protected void setLinc(boolean lincFlag) {
		deviceClassFlags.set(BIT_17_LINC, lincFlag);
	}
	
	/**
	 * Tested after IqView and SDU, so either of those takes priority when set together with it.
	 */
	public boolean getSupervisor() {
		return deviceClassFlags.get(BIT_18_SUPERVISOR);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param supervisorFlag boolean value
	 */
	protected void setSupervisor(boolean supervisorFlag) {
		deviceClassFlags.set(BIT_18_SUPERVISOR, supervisorFlag);
	}
	
	public boolean getTcc() {
		return deviceClassFlags.get(BIT_19_TCC);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param tccFlag boolean value
	 */
	protected void setTcc(boolean tccFlag) {
		deviceClassFlags.set(BIT_19_TCC, tccFlag);
	}
	
	/**
	 * Maps to TCommSrv, which is tested immediately after Pnc.
	 */
	public boolean getTCommSrv() {
		return deviceClassFlags.get(BIT_20_TCOMM_SRV);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param tCommSrvFlag boolean value
	 */
	protected void setTCommSrv(boolean tCommSrvFlag) {
		deviceClassFlags.set(BIT_20_TCOMM_SRV, tCommSrvFlag);
	}
	
	/**
	 * Read only through this getter; not part of classification.
	 */
	public boolean getThirdParty() {
		return deviceClassFlags.get(BIT_21_THIRD_PARTY);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param thirdPartyFlag boolean value
	 */
	protected void setThirdParty(boolean thirdPartyFlag) {
		deviceClassFlags.set(BIT_21_THIRD_PARTY, thirdPartyFlag);
	}
	
	public boolean getTrendx() {
		return deviceClassFlags.get(BIT_22_TREND_X);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param trendxFlag boolean value
	 */
	protected void setTrendx(boolean trendxFlag) {
		deviceClassFlags.set(BIT_22_TREND_X, trendxFlag);
	}
	
	/**
	 * Loses to the Inc mapping when any of extend, einc, linc, lon vinc or ether vinc is also set.
	 */
	public boolean getXnc() {
		return deviceClassFlags.get(BIT_23_XNC);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param xncFlag boolean value
	 */
	protected void setXnc(boolean xncFlag) {
		deviceClassFlags.set(BIT_23_XNC, xncFlag);
	}

	public boolean getTonic() {
		return deviceClassFlags.get(BIT_24_TONIC);
	}	

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param tonicFlag boolean value
	 */
	protected void setTonic(boolean tonicFlag) {
		deviceClassFlags.set(BIT_24_TONIC, tonicFlag);
	}
	
	/**
	 * One of the five flags mapping to Inc.
	 */
	public boolean getLonVInc() {
		return deviceClassFlags.get(BIT_25_LON_VINC);
	}	

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param lonVIncFlag boolean value
	 */
	protected void setLonVInc(boolean lonVIncFlag) {
		deviceClassFlags.set(BIT_25_LON_VINC, lonVIncFlag);
	}
	
	/**
	 * Separate from BIT_5_CNC; only the latter affects classification.
	 */
	public boolean getCnc1() {
		return deviceClassFlags.get(BIT_26_CNC_1);
	}	

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param cnc1Flag boolean value
	 */
	protected void setCnc1(boolean cnc1Flag) {
		deviceClassFlags.set(BIT_26_CNC_1, cnc1Flag);
	}
	
	public boolean getCnc2() {
		return deviceClassFlags.get(BIT_27_CNC_2);
	}	

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param cnc2Flag boolean value
	 */
	protected void setCnc2(boolean cnc2Flag) {
		deviceClassFlags.set(BIT_27_CNC_2, cnc2Flag);
	}	
	
	public boolean getAnyExtendingInc() {
		return deviceClassFlags.get(BIT_28_ANY_EXTENDING_INC);
	}		
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyExtendingIncFlag boolean value
	 */
	protected void setAnyExtendingInc(boolean anyExtendingIncFlag) {
		deviceClassFlags.set(BIT_28_ANY_EXTENDING_INC, anyExtendingIncFlag);
	}
	
	/**
	 * Independent of addressModuleSpecIndex. The two are set by separate setters and neither
	 * updates the other.
	 */
	public boolean getHasAddressModule() {
		return deviceClassFlags.get(BIT_29_HAS_ADDRESS_MODULE);
	}		
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param hasModulesFlag boolean value
	 */
	protected void setHasAddressModule(boolean hasModulesFlag) {
		deviceClassFlags.set(BIT_29_HAS_ADDRESS_MODULE, hasModulesFlag);
	}	
	

	/**
	 * BIT_30 through BIT_34 are separate comms capability bits that callers read directly; none of
	 * them affects getDeviceClassEnum.
	 */
	public boolean getCommsConfig() {
		return deviceClassFlags.get(BIT_30_COMMS_CONFIG);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param commsFlag boolean value
	 */
	protected void setCommsConfig(boolean commsFlag) {
		deviceClassFlags.set(BIT_30_COMMS_CONFIG, commsFlag);
	}

	public boolean getCommsFetch() {
		return deviceClassFlags.get(BIT_31_COMMS_FETCH);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param commsFlag boolean value
	 */
	protected void setCommsFetch(boolean commsFlag) {
		deviceClassFlags.set(BIT_31_COMMS_FETCH, commsFlag);
	}
	
	public boolean getCommsFind() {
		return deviceClassFlags.get(BIT_32_COMMS_FIND);
	}		

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param commsFlag boolean value
	 */
	protected void setCommsFind(boolean commsFlag) {
		deviceClassFlags.set(BIT_32_COMMS_FIND, commsFlag);
	}	

	public boolean getCommsText() {
		return deviceClassFlags.get(BIT_33_COMMS_TEXT);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param commsFlag boolean value
	 */
	protected void setCommsText(boolean commsFlag) {
		deviceClassFlags.set(BIT_33_COMMS_TEXT, commsFlag);
	}	
	
	public boolean getCommsDiagComms() {
		return deviceClassFlags.get(BIT_34_COMMS_DIAG_COMMS);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param commsFlag boolean value
	 */
	protected void setCommsDiagComms(boolean commsFlag) {
		deviceClassFlags.set(BIT_34_COMMS_DIAG_COMMS, commsFlag);
	}	
	
	public boolean getDnDModules() {
		return deviceClassFlags.get(BIT_35_DN_D_MODULES);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyFnCFlag boolean value
	 */
	protected void setDnDModules(boolean anyFnCFlag) {
		deviceClassFlags.set(BIT_35_DN_D_MODULES, anyFnCFlag);
	}
	
	/**
	 * Maps to Lonc, tested after DisplayPanel and before Fnc.
	 */
	public boolean getAnyLonc() {
		return deviceClassFlags.get(BIT_36_ANY_LONC);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyFnCFlag boolean value
	 */
	protected void setAnyLonc(boolean anyFnCFlag) {
		deviceClassFlags.set(BIT_36_ANY_LONC, anyFnCFlag);
	}
	
	public boolean getAnyIq3() {
		return deviceClassFlags.get(BIT_37_ANY_IQ3);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyFnCFlag boolean value
	 */
	protected void setAnyIq3(boolean anyFnCFlag) {
		deviceClassFlags.set(BIT_37_ANY_IQ3, anyFnCFlag);
	}

	/**
	 * Maps to Iq4, which is outranked only by Iq5 among the generation flags.
	 */
	public boolean getAnyIq4() {
		return deviceClassFlags.get(BIT_38_ANY_IQ4);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyFnCFlag boolean value
	 */
	protected void setAnyIq4(boolean anyFnCFlag) {
		deviceClassFlags.set(BIT_38_ANY_IQ4, anyFnCFlag);
	}
	
	/**
	 * BIT_59 is declared last, but it is tested before BIT_38 and BIT_37 in getDeviceClassEnum, so
	 * Iq5 wins over Iq4 and Iq3.
	 */
	public boolean getAnyIq5() {
		return deviceClassFlags.get(BIT_59_ANY_IQ5);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyFnCFlag boolean value
	 */
	protected void setAnyIq5(boolean anyFnCFlag) {
		deviceClassFlags.set(BIT_59_ANY_IQ5, anyFnCFlag);
	}
    
	/**
	 * The last of the five flags mapping to Inc; it is still checked before Xnc.
	 */
	public boolean getEtherVInc() {
		return deviceClassFlags.get(BIT_39_ETHER_VINC);
	}

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyFnCFlag boolean value
	 */
	protected void setEtherVInc(boolean anyFnCFlag) {
		deviceClassFlags.set(BIT_39_ETHER_VINC, anyFnCFlag);
	}
	
	/**
	 * Maps to IqView, which outranks SDU and supervisor.
	 */
	public boolean getIQView() {
		return deviceClassFlags.get(BIT_40_IQVIEW);
	}	

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyFnCFlag boolean value
	 */
	protected void setIQView(boolean anyFnCFlag) {
		deviceClassFlags.set(BIT_40_IQVIEW, anyFnCFlag);
	}
	
	public boolean getSDU() {
		return deviceClassFlags.get(BIT_41_SDU);
	}	

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyFnCFlag boolean value
	 */
	protected void setSDU(boolean anyFnCFlag) {
		deviceClassFlags.set(BIT_41_SDU, anyFnCFlag);
	}

	/**
	 * The first of the five flags mapping to Inc. It is checked before Xnc, Pnc and every later
	 * class flag.
	 */
	public boolean getExtend() {
		return deviceClassFlags.get(BIT_42_EXTEND);
	}	

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param fncFlag boolean value
	 */
	protected void setExtend(boolean fncFlag) {
		deviceClassFlags.set(BIT_42_EXTEND, fncFlag);
	}

	/**
	 * Checked third in getDeviceClassEnum, right after Iq1 and Iq2. It is separate from
	 * BIT_47_TOPS_DEVICE, which maps to TopsDevice.
	 */
	public boolean getTops() {
		return deviceClassFlags.get(BIT_43_TOPS);
	}	

	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param topsFlag boolean value
	 */
	protected void setTops(boolean topsFlag) {
		deviceClassFlags.set(BIT_43_TOPS, topsFlag);
	}	
	
	/**
	 * The lowest-priority class flag; it yields IqEye only when no other tested flag is set.
	 */
	public boolean getIqEye() {
		return deviceClassFlags.get(BIT_44_IQ_EYE);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param anyFnCFlag boolean value
	 */
	protected void setIqEye(boolean anyFnCFlag) {
		deviceClassFlags.set(BIT_44_IQ_EYE, anyFnCFlag);
	}
	
	/**
	 * Classification ignores this bit, as it does BIT_46_IQ_PCO.
	 */
	public boolean getNxDrive() {
		return deviceClassFlags.get(BIT_45_NX_DRIVE);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param nxDriveFlag boolean value
	 */
	protected void setNxDrive(boolean nxDriveFlag) {
		deviceClassFlags.set(BIT_45_NX_DRIVE, nxDriveFlag);
	}
	
	public boolean getIqPco() {
		return deviceClassFlags.get(BIT_46_IQ_PCO);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param nxDriveFlag boolean value
	 */
	protected void setIqPco(boolean nxDriveFlag) {
		deviceClassFlags.set(BIT_46_IQ_PCO, nxDriveFlag);
	}	
	
	public boolean getTopsDevice() {
		return deviceClassFlags.get(BIT_47_TOPS_DEVICE);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param nxDriveFlag boolean value
	 */
	protected void setTopsDevice(boolean nxDriveFlag) {
		deviceClassFlags.set(BIT_47_TOPS_DEVICE, nxDriveFlag);
	}	

	/**
	 * Tested fourth, immediately after Tops, and before Logic1Ntd.
	 */
	public boolean getBacnetNtd() {
		return deviceClassFlags.get(BIT_48_BACNET_NTD);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param nxDriveFlag boolean value
	 */
	protected void setBacnetNtd(boolean nxDriveFlag) {
		deviceClassFlags.set(BIT_48_BACNET_NTD, nxDriveFlag);
	}
	
	public boolean getLogic1Ntd() {
		return deviceClassFlags.get(BIT_49_LOGIC1_NTD);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param nxDriveFlag boolean value
	 */
	protected void setLogic1Ntd(boolean nxDriveFlag) {
		deviceClassFlags.set(BIT_49_LOGIC1_NTD, nxDriveFlag);
	}
	
	/**
	 * Combined with getIqEco in supportsStructuredCommsListWalk; it is not used for
	 * classification.
	 */
	public boolean getCommsStructured() {
		return deviceClassFlags.get(BIT_50_COMMS_STRUCTURED);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param nxDriveFlag boolean value
	 */
	protected void setCommsStructured(boolean nxDriveFlag) {
		deviceClassFlags.set(BIT_50_COMMS_STRUCTURED, nxDriveFlag);
	}

	/**
	 * Used twice: as a source of the IqEco class in getDeviceClassEnum, and as the exclusion in
	 * supportsStructuredCommsListWalk.
	 */
	public boolean getIqEco() {
		return deviceClassFlags.get(BIT_51_IQ_ECO);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param nxDriveFlag boolean value
	 */
	protected void setIqEco(boolean nxDriveFlag) {
		deviceClassFlags.set(BIT_51_IQ_ECO, nxDriveFlag);
	}
	
	/**
	 * Maps to IqEco in getDeviceClassEnum, the same result as BIT_51 and BIT_53.
	 */
	public boolean getIqEcoL() {
		return deviceClassFlags.get(BIT_52_IQ_ECO_L);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param nxDriveFlag boolean value
	 */
	protected void setIqEcoL(boolean nxDriveFlag) {
		deviceClassFlags.set(BIT_52_IQ_ECO_L, nxDriveFlag);
	}	
	
	public boolean getIqEcoZ() {
		return deviceClassFlags.get(BIT_53_IQ_ECO_Z);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param nxDriveFlag boolean value
	 */
	protected void setIqEcoZ(boolean nxDriveFlag) {
		deviceClassFlags.set(BIT_53_IQ_ECO_Z, nxDriveFlag);
	}	
	
	/**
	 * Read only through this getter; classification ignores it.
	 */
	public boolean getSupportsConnectionComms() {
		return deviceClassFlags.get(BIT_54_SUPPORTS_CONNECTION_COMMS);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param connectionCommsFlag boolean value
	 */
	protected void setSupportsConnectionComms(boolean connectionCommsFlag) {
		deviceClassFlags.set(BIT_54_SUPPORTS_CONNECTION_COMMS, connectionCommsFlag);
	}	
	
	/**
	 * The IQM, Xamine and Webfig bits that follow are read only through their getters; none
	 * affects getDeviceClassEnum.
	 */
	public boolean getAnyIqm() {
		return deviceClassFlags.get(BIT_55_ANY_IQM);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param flag boolean value
	 */
	protected void setAnyIqm(boolean flag) {
		deviceClassFlags.set(BIT_55_ANY_IQM, flag);
	}	
	
	public boolean getAnyXamine() {
		return deviceClassFlags.get(BIT_56_ANY_XAMINE);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param flag boolean value
	 */
	protected void setAnyXamine(boolean flag) {
		deviceClassFlags.set(BIT_56_ANY_XAMINE, flag);
	}		
	
	public boolean getAnyWebfig() {
		return deviceClassFlags.get(BIT_57_ANY_WEBFIG);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param flag boolean value
	 */
	protected void setAnyWebfig(boolean flag) {
		deviceClassFlags.set(BIT_57_ANY_WEBFIG, flag);
	}			

	/**
	 * Tested sixth, so it maps to Iqlc ahead of the IQ eco flags and every IQ generation flag.
	 */
	public boolean getIqLc() {
		return deviceClassFlags.get(BIT_58_IQ_LC);
	}	
	
	/**
	 * <p>Internal use only; allows the default device types configuration to be dynamically assembled.</p>
	 *
	 * @param flag boolean value
	 */
	protected void setIqLc(boolean flag) {
		deviceClassFlags.set(BIT_58_IQ_LC, flag);
	}

	/**
	 * <p>Returns the controller builder PID value applicable to this device type where available.</p>
	 *
	 * @return String value or {@code null} if not specified
	 */
	public String getControllerBuilderPID() {
		// Not included in toString and not related to any flag; it stays null until
		// setControllerBuilderPID runs.
		return controllerBuilderPID;
	}
	
	/**
	 * <p>Defines the controller builder PID value applicable to this device type.</p>
	 *
	 * @param controllerBuilderPID String
	 */
	protected void setControllerBuilderPID(String controllerBuilderPID) {
		this.controllerBuilderPID = controllerBuilderPID;
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		// Builds a single XML-like element: the fixed attributes first, then the optional ones
		// only when defined, then the two module indexes and the closing tag.
		String farg = "<DeviceSpec DeviceSpecIndex=\"%d\" WCommsLetter=\"%c\" WCommsShortName=\"%s\" ";
		// %d takes the int spec index and %c the char letter. The long description, the PID and
		// the flag bits are not part of the output.
		String val = String.format(farg, specIndex, wCommsLetter, shortDesc);
		// The optional attributes are appended in the fixed order dialler, sub type, version. Each
		// carries its own trailing space, so the next attribute stays separated.
		if (hasDiallerCharacter()) {
			val = val + "WCommsDiallerCharacter=\"" + wCommsDiallerCharacter + "\" ";
		}
		if (hasDeviceSubType()) {
			val = val + "WCommsSubType=\"" + wCommsDeviceSubType + "\" ";
		}		
		if (hasFirmwareVersion()) {
			// The firmware version is printed under the attribute name WCommsMajorVersion.
			val = val + "WCommsMajorVersion=\"" + wCommsFirmwareVersion + "\" ";
		}
		farg = "AddressModuleSpecIndex=\"%d\" TimeModuleSpecIndex=\"%d\" />";
		// Unassigned modules print as -1. For example, index 7, letter A and short name X with
		// nothing optional set gives <DeviceSpec DeviceSpecIndex="7" WCommsLetter="A"
		// WCommsShortName="X" AddressModuleSpecIndex="-1" TimeModuleSpecIndex="-1" />.
		val = val + String.format(farg, addressModuleSpecIndex, timeModuleSpecIndex);
		return val;
	}

}
