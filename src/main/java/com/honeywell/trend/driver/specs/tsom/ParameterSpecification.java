/*
 * Describes one parameter built from a ParamSpec element: its index, data type, access, names,
 * refresh behaviour and flags. Every field is fixed at construction except dataType, which the XML
 * handler changes to the ARRAY ordinal when a ParamArraySpec follows. Two helpers sort a fixed set
 * of indices into legacy heating or cooling parameters.
 */
package com.honeywell.trend.driver.specs.tsom;

public class ParameterSpecification
{
	protected final int paramIndex;
	/**
	 * Not final, so that setDataType can retype a parameter once its array spec has been read.
	 */
	protected int dataType;
	protected final boolean readOnly;
	protected final String textName;
	protected final String description;
	protected final TsomTimedRefreshType refreshType;
	protected final boolean canBeEnumerated;
	protected final String typeName;
	protected final boolean isCommunicatedToOs;

	/**
	 * Indices 312 to 323 come in pairs: each COOL constant is even and its HEAT partner is one
	 * higher, and the two legacy checks below split them along that line.
	 */
	private static final int S_COOL_HEATING_PARAM_INDEX = 312;
	private static final int S_HEAT_HEATING_PARAM_INDEX = 313;
	private static final int A_COOL_HEATING_PARAM_INDEX = 314;
	private static final int A_HEAT_HEATING_PARAM_INDEX = 315;
	private static final int T_COOL_HEATING_PARAM_INDEX = 316;
	private static final int T_HEAT_HEATING_PARAM_INDEX = 317;
	private static final int P_COOL_HEATING_PARAM_INDEX = 318;
	private static final int P_HEAT_HEATING_PARAM_INDEX = 319;
	private static final int G_COOL_HEATING_PARAM_INDEX = 320;
	private static final int G_HEAT_HEATING_PARAM_INDEX = 321;
	private static final int E_COOL_HEATING_PARAM_INDEX = 322;
	private static final int E_HEAT_HEATING_PARAM_INDEX = 323;

	/**
	 * Constructs a ParameterSpecification from the required data.
	 */
	public ParameterSpecification(
			int paramIndex,
			int dataType,
			boolean readOnly,
			String typeName,
			String textName,
			String description,
			byte refreshType,
			boolean canBeEnumerated,
			boolean isCommunicatedToOs)
	{
		this.paramIndex = paramIndex;
		this.dataType = dataType;
		this.readOnly = readOnly;
		// textName, typeName and description must be non-null because intern() is called on each;
		// interning lets specs with equal text share one String instance.
		this.textName = textName.intern();
		this.typeName = typeName.intern();
		this.description = description.intern();
		// The raw RefreshType byte is converted once here, so getRefreshType returns the enum
		// rather than the number.
		this.refreshType = TsomTimedRefreshType.fromOrdinalValue(refreshType);
		this.canBeEnumerated = canBeEnumerated;
		this.isCommunicatedToOs = isCommunicatedToOs;
	}

	/**
	 * Gets the parameter specification index.
	 */
	public final int getParamIndex()
	{
		return paramIndex;
	}

	/**
	 * Gets the TsomDataType value of an ParameterSpec item.
	 */
	public final int getDataType()
	{
		return dataType;
	}

	/**
	 * Changes a spec that may already be in the handler's parameter list, so every map later built
	 * from that list sees the new type.
	 */
	public final void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	/**
	 * Returns True if the parameter is read only.
	 * @return true if the parameter is read only.
	 */
	public final boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * Gets the parameter text name.
	 * @return the parameter text name.
	 */
	public final String getTextName()
	{
		return textName;
	}

	/**
	 * Gets the parameter description.
	 * @return the parameter description.
	 */
	public final String getDescription()
	{
		return description;
	}

	/**
	 * Gets the TsomTimedRefreshType derived from the RefreshType value.
	 * @return the TsomTimedRefreshType for the parameter
	 */
	public final TsomTimedRefreshType getRefreshType()
	{
		return refreshType;
	}

	/**
	 * Returns True if the parameter can be enumerated
	 */
	public boolean canBeEnumerated()
	{
		return canBeEnumerated;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public boolean isCommunicatedToOs()
	{
		return isCommunicatedToOs;
	}

	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<ParamSpec  ").append("Index=\"").append(this.getParamIndex()).append("\" ");
		sb.append("TextName=\"").append(this.getTextName()).append("\" ");
		sb.append("Description=\"").append(this.getDescription().replaceAll("[\r\n\t]", " ")).append("\" ");
		sb.append("TypeName=\"").
		 append(this.getTypeName()).append("\" ");
		sb.append("DataType=\"").append(this.getDataType()).append("\" ");
		sb.append("RefreshType=\"").append(this.getRefreshType()).append("\" ");
		sb.append("ReadOnly=\"").append(this.isReadOnly() ? "True" : "False").append("\" ");
		sb.append("/>");

		return sb.toString();
	}

	/**
	 * Returns True if the parameter is a legacy heating configuration parameter.
	 * @return True if the parameter is a legacy heating configuration parameter.
	 */
	public boolean isLegacyOssHeatingParameter()
	{
		// For example, paramIndex 313 returns true, while its COOL partner 312 falls to the
		// default and returns false.
		switch (paramIndex)
		{
		case S_HEAT_HEATING_PARAM_INDEX:
		case A_HEAT_HEATING_PARAM_INDEX:
		case T_HEAT_HEATING_PARAM_INDEX:
		case P_HEAT_HEATING_PARAM_INDEX:
		case G_HEAT_HEATING_PARAM_INDEX:
		case E_HEAT_HEATING_PARAM_INDEX:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Gets whether or not the parameter is a legacy cooling configuration parameter.
	 * @return True if the parameter is a legacy cooling configuration parameter.
	 */
	public boolean isLegacyOssCoolingParameter()
	{
		// Works like the heating check but on the even indices: 312 returns true and 313 returns
		// false, and any index outside 312 to 323 is false in both checks.
		switch (paramIndex)
		{
		case S_COOL_HEATING_PARAM_INDEX:
		case A_COOL_HEATING_PARAM_INDEX:
		case T_COOL_HEATING_PARAM_INDEX:
		case P_COOL_HEATING_PARAM_INDEX:
		case G_COOL_HEATING_PARAM_INDEX:
		case E_COOL_HEATING_PARAM_INDEX:
			return true;
		default:
			return false;
		}
	}
}
