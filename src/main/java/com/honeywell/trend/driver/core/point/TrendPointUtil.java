/*
 * Static helpers for Trend driver proxy points that sort a point by the kind of value it outputs,
 * build batched read queries and mirror device overrides onto Niagara writable points.
 * formCommsQuery turns a list of proxies into query strings of at most 80 characters. It also
 * fills a parallel list holding the proxies behind each string, so a caller can match each reply
 * to its points. findCurrentValue then pulls the value for one proxy out of a returned module
 * element. updatePointValue and adjustOverride push that value and its override state into the
 * parent point. The class holds no state of its own; it changes the proxies, their parent points
 * and their polling-override children.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.BasicTextCommsStringGenerator;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.point.read.ITrendPointReadOperations;
import com.honeywell.trend.driver.core.util.BTrendPollingOverrideExt;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class TrendPointUtil {
	/**
	 * Point-kind codes returned by getPointType, one per status value class; -1 means none
	 * matched, and every switch on these codes then does nothing.
	 */
	private static final int NUMERIC_WRITABLE_POINT = 1;
	private static final int BOOLEAN_WRITABLE_POINT = 2;
	private static final int ENUM_WRITABLE_POINT = 3;
	private static final int STRING_WRITABLE_POINT = 4;

	/**
	 * Group 1 keeps only the last letter-plus-digits pair that the repetition matched. For "A1B2X"
	 * it captures "B2", and group 2 gets "X".
	 */
	public static final String ITEM_REFERENCE_REG_EX = "([A-Za-z]{1}[0-9]{1,4})+(.*)$";

	private TrendPointUtil() {

	}

	// Hides the emergency actions (flag 4) of writable points.
	public static void hideEmergencyActions(BProxyExt proxyExt) {
		// Non-writable proxies are left untouched, so the casts in the switch below only ever run
		// on writable parents.
		if (isWritablePoint(proxyExt)) {
			BControlPoint controlPoint = proxyExt.getParentPoint();

			switch (getPointType(proxyExt)) {
			case NUMERIC_WRITABLE_POINT:
				BNumericWritable nPoint = (BNumericWritable) controlPoint;
				nPoint.setFlags(BNumericWritable.emergencyOverride, 4);
				nPoint.setFlags(BNumericWritable.emergencyAuto, 4);
				break;

			case BOOLEAN_WRITABLE_POINT:
				BBooleanWritable bPoint = (BBooleanWritable) controlPoint;
				bPoint.setFlags(BBooleanWritable.emergencyActive, 4);
				bPoint.setFlags(BBooleanWritable.emergencyInactive, 4);
				bPoint.setFlags(BBooleanWritable.emergencyAuto, 4);
				break;

			case ENUM_WRITABLE_POINT:
				BEnumWritable ePoint = (BEnumWritable) controlPoint;
				ePoint.setFlags(BEnumWritable.emergencyAuto, 4);
				ePoint.setFlags(BEnumWritable.emergencyOverride, 4);
				break;

			case STRING_WRITABLE_POINT:
				BStringWritable sPoint = (BStringWritable) controlPoint;
				sPoint.setFlags(BStringWritable.emergencyOverride, 4);
				sPoint.setFlags(BStringWritable.emergencyAuto, 4);
				break;
			}
		}
	}

	//Checks and returns the type of writable point from the given proxy ext.
	private static int getPointType(BProxyExt proxyExt) {
		// The kind comes from the runtime class of the parent's out status value, not from the
		// point class, so callers cast the parent point according to this result.
		BStatusValue statusValue = ((BProxyExt) proxyExt).getParentPoint().getOutStatusValue();

		if (statusValue instanceof BStatusNumeric)
			return NUMERIC_WRITABLE_POINT;

		if (statusValue instanceof BStatusBoolean)
			return BOOLEAN_WRITABLE_POINT;

		if (statusValue instanceof BStatusEnum)
			return ENUM_WRITABLE_POINT;

		if (statusValue instanceof BStatusString)
			return STRING_WRITABLE_POINT;

		return -1;
	}

	//Checks if the point proxy is a Writable Point or not.
	private static boolean isWritablePoint(BProxyExt proxyExt) {
		// Only interfaces declared by the parent's type are checked against BIWritablePoint; a
		// match on any one of them makes the point writable.
		Type[] parentInterfaces = ((BProxyExt) proxyExt).getParent().getType().getInterfaces();
		boolean isWritablePoint = false;

		for (Type parentInterface : parentInterfaces) {
			if (parentInterface.is(BIWritablePoint.TYPE)) {
				isWritablePoint = true;
			}
		}

		return isWritablePoint;
	}

	public static boolean isMultiStatePoint(ModuleFamily family, int subType) {
		// Two families always count as multi-state, and two others count only with the given
		// subtype numbers.
		if ((family == ModuleFamily.MULTI_STATE_INPUT)
				|| (family == ModuleFamily.MULTI_STATE_SELECTOR)
				|| ((family == ModuleFamily.DRIVER) && (subType == 9))
				|| ((family == ModuleFamily.TIME_SCHEDULE) && (subType == 1))) {
			return true;
		} else {
			return false;
		}
	}

	//Calls the right update method based on the type of writable point and update the point with the new value sent.
	public static void updatePointValue(BTrendProxyExt proxyExt, Object value, BStatus status) {
		// The case labels are the literal values of the point-kind constants, so both must stay in
		// step.
		switch (getPointType(proxyExt)) {
		case 1:
			proxyExt.updateNumericPoint(value, status);
			break;

		case 2:
			proxyExt.updateBooleanPoint(value, status);
			break;

		case 3:
			proxyExt.updateEnumPoint(value, status);
			break;

		case 4:
			proxyExt.updateStringPoint(value, status);
			break;
		}
	}

	/**
	 * @param proxyExt
	 *            Trend Point Proxy Extension Object
	 * @param element
	 *            Module Element
	 * @return the read value, or null if the element does not belong to the point
	 */
	public static Object findCurrentValue(BTrendProxyExt proxyExt, ModuleElement element) {
		Object output = null;
		proxyExt.getPointFacets();
		proxyExt.getParentPoint();
		// If the response is for a different point, return null.
		if (proxyExt.getItemType() == element.getElementName().charAt(0)
				&& proxyExt.getItemNumber() == element.getElementIndex()) {

			if (proxyExt.isUserDefinedPoint()) {

				// A user-defined reference is compared as whole text. The element is rendered back
				// to its text-comms form, and any difference in module, parameter or address
				// rejects the reply.
				BasicTextCommsStringGenerator generator = new BasicTextCommsStringGenerator(false);
				element.accept(generator);
				String moduleAndParams = generator.getGeneratedTextCommsString();
				if (!moduleAndParams.equals(proxyExt.getTrendItemReference())) {
					// response does not have the same module,param,address
					// combination as the request
					return null;
				}

				output = findElementValue(element);
				if (output != null) {
					// Last read data is recorded only when a value was found, so a reply without a
					// value leaves the previous text in place.
					proxyExt.setLastReadData(output.toString());
				}
				return output;
			}

			// Predefined points take their value from one parameter chosen by item letter; V for
			// the first group and S for the second. Any other letter, or a missing parameter,
			// returns null.
			switch (element.getElementName().charAt(0)) {
			case 'K':
			case 'w':
			case 'k':
			case 'S':
			case 'D':
				// use the V parameter value
				if (element.parameter("V") != null) {
					// The raw value is returned to the caller, while the text-comms rendering of
					// the same parameter is stored as last read data.
					output = ((ModuleElement) element).parameter("V").getParameterValue().getValue();
					proxyExt.setLastReadData(
							((ModuleElement) element).parameter("V").getParameterValue().toTextCommsString());

				}
				break;
			case 'I':
			case 'W':
				// use the S parameter value
				if (element.parameter("S") != null) {
					output = ((ModuleElement) element).parameter("S").getParameterValue().getValue();
					proxyExt.setLastReadData(
							((ModuleElement) element).parameter("S").getParameterValue().toTextCommsString());
				}
				break;
			default:
				break;
			}
		} else {
			return null;
		}
		return output;

	}

	/**
	 * The values of utc points are stored in textComms strings.
	 * 
	 * @param element
	 *            the strategy element holding the value
	 * @return the value as a Double or as a textComms string.
	 */
	private static Object findElementValue(AbstractStrategyElement element) {
		// The method walks down through the first parameter of each level until it reaches an
		// element with no parameters. That leaf must be a ParameterElement, or the cast fails.
		if (element == null) {
			return null;
		}
		if (element.parameters().size() > 0) {
			return findElementValue((AbstractStrategyElement) element.parameters().get(0));
		} else {
			if (((ParameterElement) element).getParameterValue() == null) {
				return null;
			}
			// A nested ParameterValue, or an array joined with makeParameterArray, is unwrapped
			// once. Doubles come back as numbers and anything else as its text-comms string.
			if (((ParameterElement) element).getParameterValue().getValue() instanceof ParameterValue) {
				ParameterValue param = (ParameterValue) ((ParameterElement) element).getParameterValue().getValue();
				if (param.getValue() instanceof Double) {
					return param.getValue();
				} else {
					return param.toTextCommsString();
				}
			} else if (((ParameterElement) element).getParameterValue().getValue() instanceof ParameterValue[]) {
				ParameterValue[] dd = (ParameterValue[]) ((ParameterElement) element).getParameterValue().getValue();
				ParameterValue param = ParameterValue.makeParameterArray(dd);
				if (param.getValue() instanceof Double) {
					return param.getValue();
				} else {
					return param.toTextCommsString();
				}
			}else if (((ParameterElement) element).getParameterValue().getValue() instanceof ParameterValue || ((ParameterElement) element).getParameterValue().getValue() instanceof ParameterValue[]) {
				 ParameterValue param =(ParameterValue) ((ParameterElement) element).getParameterValue().getValue();
				 if (param.getValue() instanceof Double) {
					return param.getValue();
				} else {
					return param.toTextCommsString();
				}
			}else {
				// For a plain leaf value a Double is returned directly, and any other value is
				// returned as the parameter's text-comms string.
				if(((ParameterElement) element).getParameterValue().getValue() instanceof Double){
					return((ParameterElement) element).getParameterValue().getValue();
				} else {
					return ((ParameterElement) element).getParameterValue().toTextCommsString();
				}
			}

		}
	}

	//Removes the override of a point unless it is a user defined point or a K, W or k item
	private static void checkAndRemoveOverride(BTrendProxyExt proxyExt, BStatusValue inputValue) {
		String slotName = proxyExt.getParentPoint().getName();
		// Points whose slot name starts with "USR_" keep whatever override they have.
		if (slotName.startsWith("USR_")) {
			return;
		}
		String pointReference = findItemReferenceFromExt(proxyExt);
		// A reference must have more than one non-blank character, and there must be a reference
		// at all. Otherwise nothing is removed, and that includes unoperational proxies, for which
		// findItemReferenceFromExt returns null.
		if ((null != pointReference) && (pointReference.trim().length() > 1)) {
			char firstCharInReference = pointReference.trim().charAt(0);

			switch (firstCharInReference) {
			case 'K':
			case 'W':
			case 'k':
				break;
			default:
				removeOverride(proxyExt, inputValue);
			}

		}
	}

	//Applies overrides on point values according to the type of writable point
	private static void setOverride(BTrendProxyExt proxyExt, BStatusValue inputValue) {
		// The value is copied before its status is forced to ok, so the caller's value keeps its
		// overridden flag while the point receives a plain ok value.
		BStatusValue value = (BStatusValue) inputValue.newCopy();
		value.setStatus(BStatus.ok);

		switch (getPointType(proxyExt)) {
		case 1:
			BNumericWritable nPoint = (BNumericWritable) proxyExt.getParentPoint();
			// The device override is written into the in8 input slot of the writable point.
			nPoint.setIn8((BStatusNumeric) value);
			break;

		case 2:
			BBooleanWritable bPoint = (BBooleanWritable) proxyExt.getParentPoint();
			bPoint.setIn8((BStatusBoolean) value);
			break;

		case 3:
			BEnumWritable ePoint = (BEnumWritable) proxyExt.getParentPoint();
			ePoint.setIn8((BStatusEnum) value);
			break;

		case 4:
			BStringWritable sPoint = (BStringWritable) proxyExt.getParentPoint();
			sPoint.setIn8((BStatusString) value);
			break;
		}
	}

	//Removes overrides according to the type of writable point used in the device
	private static void removeOverride(BTrendProxyExt proxyExt, BStatusValue inputValue) {
		BStatusValue value = (BStatusValue) inputValue.newCopy();
		value.setStatus(BStatus.ok);

		switch (getPointType(proxyExt)) {
		case 1:
			BNumericWritable nPoint = (BNumericWritable) proxyExt.getParentPoint();
			// Clearing in8 with a null status releases that level, and the device's current value
			// becomes the fallback instead.
			nPoint.setIn8(new BStatusNumeric(0, BStatus.nullStatus));
			nPoint.setFallback((BStatusNumeric) value);
			break;

		case 2:
			BBooleanWritable bPoint = (BBooleanWritable) proxyExt.getParentPoint();
			bPoint.setIn8(new BStatusBoolean(false, BStatus.nullStatus));
			bPoint.setFallback((BStatusBoolean) value);
			break;

		case 3:
			BEnumWritable ePoint = (BEnumWritable) proxyExt.getParentPoint();
			ePoint.setIn8(new BStatusEnum(BDynamicEnum.make(0), BStatus.nullStatus));
			ePoint.setFallback((BStatusEnum) value);
			break;

		case 4:
			BStringWritable sPoint = (BStringWritable) proxyExt.getParentPoint();
			sPoint.setIn8(new BStatusString("", BStatus.nullStatus));
			sPoint.setFallback((BStatusString) value);
			break;
		}
	}

	//Returns the item reference of the given extension; for predefined points only the leading item part of the reference
	public static String findItemReferenceFromExt(BTrendProxyExt ext) {
		// Unoperational proxies always give null, and formCommsQuery then leaves them out of the
		// query.
		if (!ext.isUnoperational()) {
			if (ext.isUserDefinedPoint()) {
				return ext.getTrendItemReference();
			} else {

				// The pattern is compiled on every call. A reference that does not fully match
				// gives null, for example one that does not begin with a letter followed by one to
				// four digits.
				Pattern itemRefPatter = Pattern.compile(ITEM_REFERENCE_REG_EX);
				Matcher matcher = itemRefPatter.matcher(ext.getTrendItemReference());
				if (matcher.matches()) {
					return matcher.group(1);
				}
			}
		}
		return null;
	}

	public static BStatus formStatus(final boolean isInAlarm, final boolean isOverridden, final boolean isFault) {
		// Each flag is applied on top of ok in turn, so the result carries exactly the alarm,
		// overridden and fault bits that were asked for.
		BStatus status = BStatus.ok;

		status = BStatus.makeAlarm(status, isInAlarm);
		status = BStatus.makeOverridden(status, isOverridden);
		status = BStatus.makeFault(status, isFault);

		return status;
	}

	public static String removeExtraComma(final StringBuilder builder) {
		if (builder != null) {
			final String output = builder.toString();
			// Only a builder ending in a comma yields text. A null builder, an empty one, or one
			// without a trailing comma all give the empty string.
			if (output.length() != 0 && output.charAt(output.length() - 1) == ',') {
				return output.substring(0, output.length() - 1);
			}
		}
		return "";
	}

	/**
	 * The max length of the Req_Msg is 80 characters, hence the queries need to be
	 * grouped and sent (comms) via the link.
	 * 
	 * @return list of string of eligible Req_Msg's.
	 */
	public static List<String> formCommsQuery(final ITrendPointReadOperations pointOperations,
			final List<BTrendProxyExt> proxyExtList, final List<List<BTrendProxyExt>> proxyExtListForEachGroup) {
		final List<String> output = new ArrayList<>();
		String query;
		if (!proxyExtList.isEmpty()) {
			String itemReference;
			StringBuilder builder = new StringBuilder();
			List<BTrendProxyExt> extList = new ArrayList<>();
			// requestLength holds the builder's length including its trailing comma.
			int requestLength = 0;

			for (BTrendProxyExt ext : proxyExtList) {
				// Check the interval and skip the poll
				if (skipPoll(ext)) {
					TrendContextualisedLogger logger = ext.getContextLogger();
					if (logger != null && logger.isLoggable(Level.FINEST)) {
						logger.info("poll skipped for:" + ext.getParent().getDisplayName(null));
					}
					continue;
				}
				itemReference = findItemReferenceFromExt(ext);

				if (!ext.isUserDefinedPoint()) {
					// Predefined points get a query from the read operations, while user-defined
					// points send their full reference as it stands.
					query = pointOperations.createCommsQuery(ext, itemReference);
				} else {
					query = itemReference;
				}
				if (query == null) {
					// no query could be created for this point
					continue;
				}

				// Suppose the builder holds "A1,B2," (6) and the next query has 75 characters.
				// 6+75=81 is over 80, so the current group is flushed first. When a query does
				// fit, the string stays at 80 or less once the trailing comma is stripped.
				if (requestLength + query.length() > 80) {
					output.add(removeExtraComma(builder));
					proxyExtListForEachGroup.add(extList);
					extList = new ArrayList<>();
					builder = new StringBuilder();
					requestLength = 0;
				}
				// A proxy with a query but no item reference is dropped, so group strings and
				// extension lists always stay the same size.
				if (null != itemReference) {
					builder.append(query);
					builder.append(',');
					extList.add(ext);
					requestLength = builder.toString().length();
				}
			}
			// The last, partly filled group is flushed here; if every proxy was skipped, both
			// output lists stay empty.
			if (requestLength > 0) {
				output.add(removeExtraComma(builder));
				proxyExtListForEachGroup.add(extList);
			}
		}
		return output;
	}

	/**
	 * This is the entry point for override handling: an overridden device value sets in8, and any
	 * other value may clear in8 and set the fallback.
	 */
	public static void adjustOverride(BTrendProxyExt proxyExt, BStatusValue inputValue) {
		if (isWritablePoint(proxyExt)) {
			if (inputValue.getStatus().isOverridden()) {
				setOverride(proxyExt, inputValue);
			} else {
				checkAndRemoveOverride(proxyExt, inputValue);
			}
		}
	}

	private static BTrendPollingOverrideExt getEasyPollComponent(BTrendProxyExt trendPointProxy) {
		BTrendPollingOverrideExt easyPollHistoryInterval = null;
		Property[] dynamicProps = trendPointProxy.getDynamicPropertiesArray();
		for (Property property : dynamicProps) {
			// The first dynamic property whose value is a BTrendPollingOverrideExt is used;
			// without one, null is returned and the proxy is never throttled.
			if (trendPointProxy.get(property.getName()) instanceof BTrendPollingOverrideExt) {
				easyPollHistoryInterval = (BTrendPollingOverrideExt) trendPointProxy.get(property.getName());
				break;
			}
		}
		return easyPollHistoryInterval;
	}

	// Check the interval and decide if the current device poll should be
	// skipped or not
	private static boolean skipPoll(BTrendProxyExt ext) {
		boolean skip = false;
		try {
			BTrendPollingOverrideExt easyPollHistoryInterval = getEasyPollComponent(ext);
			if (easyPollHistoryInterval != null) {
				int intervalSec = easyPollHistoryInterval.getPollInterval().getSeconds();
				BAbsTime lastExecuted = easyPollHistoryInterval.getLastPollExecuted();
				// With no interval, or with no recorded poll, the proxy is polled and the current
				// time is stamped.
				if (intervalSec > 0 && lastExecuted != BAbsTime.NULL) {
					BAbsTime currentTime = BAbsTime.now();
					// Suppose the interval is 60 and the last poll was 20 s ago; diff is 20, so
					// the proxy is skipped. At 70 s, or at a diff of 0 or less, it is polled and
					// restamped. The stamp marks when the query was built, not when a reply came
					// back.
					int diff = (int) (((BAbsTime) lastExecuted).delta(currentTime).getSeconds());
					if (diff > 0 && diff < intervalSec) {
						skip = true;
					} else {
						easyPollHistoryInterval.setLastPollExecuted(BAbsTime.now());
					}
				} else {
					easyPollHistoryInterval.setLastPollExecuted(BAbsTime.now());
				}
			}
		} catch (Exception ex) {
			TrendContextualisedLogger logger = ext.getContextLogger();
			if (logger != null && logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, ex.getMessage(), ex);
			}
			// Any failure while reading the override settings lets the poll go ahead.
			skip = false;
		}
		return skip;

	}
}
