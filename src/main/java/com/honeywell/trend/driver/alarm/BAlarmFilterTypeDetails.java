/*
 * Filters alarm frames against four wildcard criteria: alarm code, priority range, description
 * text, and module code or item label. Every frame gets the alarm code check. The other three
 * checks apply only to AlarmStandardFrame instances, and each runs only if the earlier ones
 * matched, so a non-standard frame is judged on its code alone. The code and module criteria are
 * comma- or semicolon-separated lists in which any one entry may match. The description criterion
 * is turned into a regex by getDescriptionPatternProtected and cached in descriptionPatternMatch,
 * which started() and changed() rebuild so that matching never compiles a pattern per alarm.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmStandardFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;

import java.util.Optional;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implementation of the {@link BAlarmFilter} that applies
 * criteria on the following types of data: <br>
 * <b>A)</b> The alarm's Priority<br>
 * <b>B)</b> ELines alarm code (e.g. UPS)<br>
 * <b>C)</b> The module's code or item's label. e.g., UPS or
 * "Common Mode Pressure"<br>
 * <b>D)</b> The text description<br>
 */
@NiagaraType
@NiagaraProperties
({

 // Every criterion defaults to "*", which the code, description and module checks treat as
 // match-all.
 @NiagaraProperty
 (
  name = "trendAlarmPriority",
  type = "String",
  defaultValue = "\"*\"",
  flags = 8
 ),
 @NiagaraProperty
 (
  name = "alarmCode",
  type = "String",
  defaultValue = "\"*\"",
  flags = 8
 ),
 @NiagaraProperty
 (
  name = "moduleCodeOrItemLabel",
  type = "String",
  defaultValue = "\"*\"",
  flags = 8
 ),
 @NiagaraProperty
 (
  name = "descriptionText",
  type = "String",
  defaultValue = "\"*\"",
  flags = 8
 )
})
public class BAlarmFilterTypeDetails extends BAlarmFilter
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public final static Property trendAlarmPriority = newProperty(8, "*", null);
  public String getTrendAlarmPriority() { return getString(trendAlarmPriority); }
  public void setTrendAlarmPriority(String v) { setString(trendAlarmPriority, v, null); }
  // ELine alarm number.
  public final static Property alarmCode = newProperty(8, "*", null);
  public String getAlarmCode() { return getString(alarmCode); }
  public void setAlarmCode(String v) { setString(alarmCode, v, null); }
  // Supports item label or module code.
  public final static Property moduleCodeOrItemLabel = newProperty(8, "*", null);
  public String getModuleCodeOrItemLabel() { return getString(moduleCodeOrItemLabel); }
  public void setModuleCodeOrItemLabel(String v) { setString(moduleCodeOrItemLabel, v, null); }
  public static final Property descriptionText = newProperty(8, "*", null);
  public String getDescriptionText() { return getString(descriptionText); }
  public void setDescriptionText(String v) { setString(descriptionText, v, null); }

	@Override
	public Type getType() { return TYPE; } public static final Type TYPE = Sys.loadType(BAlarmFilterTypeDetails.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	
	@Override
	public void started() throws Exception
	{
		super.started();
		
		// Cache the description pattern for performance
		// We don't care about the race conditions involved between
		// super/subclasses. This will always promote the description match
		// to a pattern.
		this.descriptionPatternMatch = getDescriptionPatternProtected(
			getDescriptionText());
	}
	
	@Override
	public void changed(Property property, Context context)
	{
		super.changed(property, context);
		
		// Cache the description pattern for performance
		if(property.equals(descriptionText))
		{
			// Only a change to descriptionText rebuilds the cache; the other criteria are read
			// live through their getters on each alarm.
			this.descriptionPatternMatch = getDescriptionPatternProtected(
				getDescriptionText());
		}
	}
	
	@Override
	public boolean alarmMatchesCriteria(
		AlarmFrame af,
		BAlarmRecord newRecord,
		BTrendNetwork srcNetwork)
	{
		// ALARM CODE
		boolean matched = isCodeInCriteria(getAlarmCode(), af.getAlarmCode());
		
		// The three later checks need the AlarmStandardFrame accessors, so for any other frame the
		// code result is returned as is.
		boolean isStandardFrame = af instanceof AlarmStandardFrame;
		
		// ALARM PRIORITY
		if(matched && isStandardFrame)
		{
			Optional<Integer> priority =
				((AlarmStandardFrame) af).getPriority();
				
			// A frame without a priority leaves the result unchanged, so the priority criterion is
			// ignored for it.
			if(priority.isPresent())
			{
				matched = BAlarmFilterAddressField.isNumberInRange(
					getTrendAlarmPriority(),
					priority.get());
			}
		}
		
		// DESCRIPTION MATCHING
		if(matched && isStandardFrame)
		{
			// Check if the description matches
			matched = descriptionPatternMatch.matcher(af.getAlarmText()).
				matches();
				
		}
		
		// MODULE NAME OR ITEM LABEL
		if(matched && isStandardFrame)
		{
			// Checked last; one matching entry in the module criteria is enough.
			matched = isModuleCodeOrItemLabelMatching(
				getModuleCodeOrItemLabel(),
				(AlarmStandardFrame) af);
		}
		
		return matched;
	}
	
	protected boolean isModuleCodeOrItemLabelMatching(
		String criteria,
		AlarmStandardFrame asf)
	{
		// Splits only on commas or semicolons outside double quotes, so a criterion of "Cold,
		// Edge";U1 yields two fields: "Cold, Edge" with its quotes, and U1.
		String[] fields = MODULE_CRITERIA_PATTERN.split(criteria);
		
		// A criterion made only of separators, such as ";", splits into no fields because trailing
		// empty strings are dropped, and so matches nothing.
		if(fields.length > 0)
		{
			for(String field: fields)
			{
				try
				{
					// Fields are trimmed, so spaces around separators are ignored; the first
					// matching field returns true.
					if(!checkIfModuleCodeOrItemLabelMatches(
						field.trim(),
						asf))
					{
						continue;
					}
					
					return true;
				}
				catch(NumberFormatException nfe)
				{
					// A field that throws NumberFormatException is logged at FINEST and skipped,
					// so one malformed entry doesn't stop later entries from matching.
					if(log.isLoggable(Level.FINEST))
					{
						log.log(
							Level.FINEST,
							String.format(
								"An unexpected error occurred when trying to "
									+ "match a module name or label. Criteria = "
									+ "\"%s\". Field = \"%s\".",
								criteria,
								field),
							nfe);
					}
				}
			}
		}
		
		return false;
	}
	
	// Matches one field in one of three ways. "*" matches everything. A quoted field is a wildcard
	// pattern for the item label. Anything else is a letter followed by a numeric part, compared
	// with the item's character and number.
	protected boolean checkIfModuleCodeOrItemLabelMatches(
		String ruleDefinition,
		AlarmStandardFrame asf)
	{
		//Match all.
		if(ruleDefinition.equals("*"))
			return true;
			
		// An item label in the format of "Cold Edge" would be setup as
		// ""Cold Edge" with the quotes.
		if(ruleDefinition.startsWith("\"") && ruleDefinition.endsWith("\""))
		{
			// The quotes are stripped and the rest is converted like the description, so "Cold*"
			// in quotes matches the label Cold Edge; the whole label must match.
			Pattern itemLabelPattern = getDescriptionPatternProtected(
				ruleDefinition.substring(1, ruleDefinition.length() - 1));
				
			// The alarm doesn't define the label
			if(asf.getItemLabel() == null)
				return false;
				
			if(itemLabelPattern.matcher(asf.getItemLabel()).matches())
				return true;
		}
		// Finally, an numerical and alpha based rule.
		else
		{
			// The letter-and-number rule needs both the item character and getItemNumChar();
			// without either the field can't match.
			if(asf.getItemNumChar() != null && asf.getItemChar() != null
				&& !ruleDefinition.isEmpty())
			{
				// Check the alpha.
				if(asf.getItemChar().charValue() == ruleDefinition.charAt(0))
				{
					// Check the numerical component.
					if(asf.getItemNum() != null && asf.getItemNum().isPresent()
						&& ruleDefinition.trim().length() >= 2
						&& (ruleDefinition.substring(0, 0)).equals(asf.
							getItemNumChar().substring(0, 0)))
					{
						// With rule U1 and item character U, the text after the letter, 1, is
						// tested against the item number by
						// BAlarmFilterAddressField.checkValueIsInStringDefinition.
						if(BAlarmFilterAddressField.
							checkValueIsInStringDefinition(
								ruleDefinition.substring(1),
								asf.getItemNum().get()))
						{
							return true;
						}
					}
					
					// When the numeric test doesn't succeed, the whole trimmed rule must equal
					// getItemNumChar() exactly; for example, rule U1 matches when that returns U1.
					if(ruleDefinition.trim().equals(asf.getItemNumChar()))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if an alarm code matches one of the comma or semicolon separated
	 * entries of the criteria.
	 * 
	 * @param criteria The criteria such as "UPS;ABC" or "*".
	 * @param alarmCode The code of the alarm.
	 * @return True if the code matches an entry, false otherwise.
	 */
	protected boolean isCodeInCriteria(String criteria, String alarmCode)
	{
		// Splits on every comma or semicolon with no quote handling, so "UPS;ABC" gives UPS and
		// ABC.
		String[] fields = TYPE_CRITERIA_PATTERN.split(criteria);
		
		if(fields.length > 0)
		{
			for(String field: fields)
			{
				try
				{
					// Both the field and the alarm code are trimmed before comparison; the first
					// matching field returns true.
					if(!checkIfCodeMatches(
						field.trim(),
						alarmCode.trim()))
					{
						continue;
					}
					
					return true;
				}
				catch(NumberFormatException nfe)
				{
					if(log.isLoggable(Level.FINEST))
					{
						log.log(
							Level.FINEST,
							"An unexpected error occurred when checking alarm "
								+ "code \"" + alarmCode
								+ "\" against the criteria \"" + criteria
								+ "\"",
							nfe);
					}
				}
			}
		}
		
		return false;
	}
	
	protected boolean checkIfCodeMatches(
		String ruleDefinition,
		String alarmCode)
	{
		// "*" matches any code; anything else must equal the code ignoring case, so ups matches
		// UPS.
		return ruleDefinition.equals("*") ? true
			: ruleDefinition.equalsIgnoreCase(alarmCode);
	}
	
	/**
	 * Converts an input string into a valid regular expression. e.g. '*' is "any
	 * sequence of characters" in this implementation and is converted to a regex
	 * accordingly; every other character is matched literally.
	 * 
	 * @param descriptionMatcher The wildcard text to convert.
	 * @return The compiled pattern.
	 */
	protected Pattern getDescriptionPatternProtected(String descriptionMatcher)
	{
		// Emits each character on its own: "*" becomes .*, a regex metacharacter becomes an
		// escaped one-character class, and any other character becomes a plain one-character
		// class.
		StringBuilder strBldr = new StringBuilder();
		
		char character;
		for(int charIndex = 0; charIndex < descriptionMatcher.length();
			charIndex++)
		{
			character = descriptionMatcher.charAt(charIndex);
			
			switch(character)
			{
				// Substitute the special characters into a regex
				case '*':
					// For example, Fan*Fail becomes [F][a][n].*[F][a][i][l], which matches Fan 2
					// Fail.
					strBldr.append(".*");
					break;
				// '?' is escaped here, so it matches only a literal question mark; for example,
				// a.b becomes [a][\.][b] and matches only the text a.b.
				case '?':
				case '$':
				case '^':
				case '[':
				case ']':
				case '(':
				case ')':
				case '{':
				case '}':
				case '\\':
				case '|':
				case '+':
				case '.':
				//Intentionally fall through as this will store them using
				//the regex pattern.
					strBldr.append("[").append("\\").append(character).
						append("]");
					break;
				default:
					strBldr.append("[").append(character).append("]");
					break;
			}
		}
		
		// The result is used with Matcher.matches, so the pattern must cover the whole text, not
		// just part of it.
		return Pattern.compile(strBldr.toString());
	}
	
	// Starts as .* so every description matches until started() replaces it; volatile makes a
	// pattern set in started() or changed() visible to threads running alarmMatchesCriteria.
	private volatile Pattern descriptionPatternMatch = Pattern.compile(".*");
	private static final Pattern TYPE_CRITERIA_PATTERN =
		Pattern.compile("[,]|[;]");
	// Splits on separators that are outside of double quotes.
	private static final Pattern MODULE_CRITERIA_PATTERN =
		Pattern.compile("([,]|[;])(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
}
