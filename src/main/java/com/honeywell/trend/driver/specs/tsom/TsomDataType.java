/*
 * Maps TSOM numeric type codes to enum constants and back. Each code is held in a field named
 * ordinal, which is separate from the enum's built-in ordinal(). A map built at class load handles
 * reverse lookup and turns unknown codes into UNKNOWN. Codes 101 to 108 are bit strings, and their
 * length is the code minus 100.
 */
package com.honeywell.trend.driver.specs.tsom;

import com.honeywell.trend.driver.comm.support.InvalidOperationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the set of TSOM data types.
 */
public enum TsomDataType {

	UNKNOWN(0),
	DOUBLE(1),
	QUOTED_STRING(2),
	UNQUOTED_STRING(3),
	TIME_OF_DAY(4),
	INVALID(5),
	LONG_INT(6),
	BIT_STRING_1_BIT(101),
	BIT_STRING_2_BITS(102),
	BIT_STRING_3_BITS(103),
	BIT_STRING_4_BITS(104),
	BIT_STRING_5_BITS(105),
	BIT_STRING_6_BITS(106),
	BIT_STRING_7_BITS(107),
	BIT_STRING_8_BITS(108),
	STRUCTURED(300),
	CONNECTION_STRING(302),
	ARRAY(304);

	////////////////////////////////////////////////////////////////
	// Statics
	////////////////////////////////////////////////////////////////

	private static final Map<Integer, TsomDataType> byOrdinal = new HashMap<>();

	static {
		// Runs after every constant is built, so the map covers all codes; a repeated code would
		// leave only the later constant.
		for( TsomDataType t : TsomDataType.values() )
			byOrdinal.put( t.ordinal, t );
	}

	////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////

	private final int ordinal;

	////////////////////////////////////////////////////////////////
	// Construction
	////////////////////////////////////////////////////////////////

	TsomDataType(int ordinal) {
		this.ordinal = ordinal;
	}

	////////////////////////////////////////////////////////////////
	// Operation
	////////////////////////////////////////////////////////////////

	public int getOrdinal() {
		return this.ordinal;
	}

	public static TsomDataType fromOrdinalValue(int ordinal) {
		// Example: 304 gives ARRAY; 7, which no constant uses, gives UNKNOWN.
		return byOrdinal.getOrDefault( ordinal, UNKNOWN );
	}

	public boolean isBitStringDataType() {
		// Depends on codes 101 to 108 being the only bit-string codes and having no other types
		// between them.
		return ordinal >= BIT_STRING_1_BIT.ordinal && ordinal <= BIT_STRING_8_BITS.ordinal;
	}

	public static int getBitStringLength(TsomDataType type) {
		if( !type.isBitStringDataType() )
			throw new InvalidOperationException("Type is not a bit string");
		
		// Example: BIT_STRING_3_BITS (103) gives 3. Non-bit-string types such as DOUBLE throw, and
		// a null type fails on the method call above.
		return type.ordinal - 100;
	}

}
