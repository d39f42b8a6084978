/*
 * Resolves the virtual parameters of a strategy module item from the controller's spec overlay and
 * attaches them to that item as child components. loadParameters works through the item's
 * base-type spec and then its sub-type spec, while loadNamedParameter resolves a single parameter
 * by its text name. Non-structured parameters become leaf components tied to a cloned text comms
 * tree element. Structured parameters are either listed from fixed array bounds or found by
 * querying the controller. For a query, the requested elements are merged into one request tree
 * and split into datafields; the datafields are sent one after another from each response callback
 * while the caller blocks on a semaphore until the chain ends or times out.
 */
package com.honeywell.trend.driver.specs;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.StructuredTCommsRequest;
import com.honeywell.trend.driver.comm.support.AbstractStrategyCommsScanner;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.NonContinuationTextCommsGenerator;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeMergeVisitor;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.specs.tsom.BaseCompositeElementFamilySpec;
import com.honeywell.trend.driver.specs.tsom.BaseCompositeElementSpec;
import com.honeywell.trend.driver.specs.tsom.ParameterArraySpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;
import com.honeywell.trend.driver.specs.tsom.StructuredParameterFamilySpec;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.specs.tsom.TsomDataType;
import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * Utility for loading parameters for a strategy module or one of its composite descendants.
 *
 */
public final class SpecParameterResolver
{
	/**
	 * Interface defining the generally useful relationships of an item in a strategy module.
	 * 
	 */
	public interface ResolvedStrategyItem
	{
		/** Get the BComponent object that represents this item in the driver strategy module model. */
		BComponent getComponent();

		/**
		 * Returns the element of the text comms strategy tree that this item maps to; the loaders
		 * clone it with its ancestors before hanging new parameter elements under the copy.
		 */
		AbstractStrategyElement getTextCommsTreeElement();

		/**
		 * The loaders set this before the component is added to its parent: a leaf gets its new
		 * parameter element, a queried structured parameter gets a clone of its response element.
		 */
		void setTextCommsTreeElement(AbstractStrategyElement tcommsTreeElement);
	}

	/**
	 * Interface defining the generally useful relationships between a "composite" strategy module item,
	 * like a compound parameter & block, and its descendant items.
	 * 
	 */
	public interface ResolvedCompositeItem extends ResolvedStrategyItem
	{
		/** Get this composite item's family spec. */
		BaseCompositeElementFamilySpec getFamilySpec();

		/** Set this composite item's family spec. */
		void setFamilySpec(BaseCompositeElementFamilySpec familySpec);

		/** Get this composite item's sub type - if any. */
		int getSubType();

		/** Set this composite item's sub type - if any. */
		void setSubType(int subType);

		/** Check if a child slot has already been loaded for this composite item. */
		boolean isParameterSlotLoaded(String slotName);

		/** Get this composite item's slot path in the driver strategy module model. */
		SlotPath getSlotPath();

		/** Check if a leaf parameter is enabled for this composite item. */
		boolean isLeafParameterEnabled(ParameterSpecification paramSpec);

		/** Create a leaf parameter descendant of this composite item */
		ResolvedLeafParameter makeLeafParameter();

		/** Check if a structured parameter is enabled for this composite item */
		boolean isStructuredParameterEnabled(ParameterSpecification paramSpec, int subType);

		/** Create a structured parameter descendant of this composite item */
		ResolvedStructuredParameter makeStructuredParameter();

		/** Add a slot to this composite item in the driver strategy module model. */
		Property addChildComponent(String slotName, BComponent component);

		/** Set the display name for a slot in this composite item in the driver strategy module model. */
		void setChildDisplayName(Property slot, BFormat displayName, Context context);
	}

	/**
	 * Interface defining the generally useful relationships of a "leaf" strategy module item,
	 * like a simple parameter.
	 * 
	 */
	public interface ResolvedLeafParameter extends ResolvedStrategyItem
	{
		/** Set its parameter type spec. */
		void setParamSpec(ParameterSpecification paramSpec);

		/** Get its parameter type spec. */
		ParameterSpecification getParamSpec();

		/** Set its array type spec. */
		void setArraySpec(ParameterArraySpecification arraySpec);

		/** Check if it has an array type spec. */
		boolean isArray();

		/** Get its array type spec. */
		ParameterArraySpecification getArraySpec();
	}

	/**
	 * Interface defining the generally useful relationships of a "structured" parameter in a strategy module.
	 *
	 */
	public interface ResolvedStructuredParameter extends ResolvedCompositeItem
	{
		/** Set its parameter type spec. */
		void setParamSpec(ParameterSpecification paramSpec);

		/** Get its parameter type spec. */
		ParameterSpecification getParamSpec();
	}

	/**
	 * Interface defining the generally useful relationships of a "root" parameter in a strategy module,
	 * the module itself.
	 *
	 */
	public interface ResolvedModule extends ResolvedCompositeItem
	{}

	/** The device that owns the module implementing the strategies we're resolving. */
	protected BTrendDevice device;

	/** The spec overlay for its host controller. */
	protected TrendSystemModelSpecs specs;

	/** The logger to use during the resolution process. */
	protected TrendContextualisedLogger logger;

	/**
	 * Supplies the weekday names used by setDisplayNameForStructuredParameter.
	 */
	private static final Lexicon bajaLexicon = Lexicon.make("baja");
	/**
	 * Supplies virtual parameter display names and heating/cooling suffixes; every lookup passes a
	 * fallback, so a missing key still yields a name.
	 */
	private static final Lexicon trendLexicon = Lexicon.make("TrendN4");

	/**
	 * Only stores the references; nothing is resolved until a load method is called, and all later
	 * calls share these three objects.
	 */
	public SpecParameterResolver(BTrendDevice device, TrendSystemModelSpecs specs, TrendContextualisedLogger logger)
	{
		this.device = device;
		this.specs = specs;
		this.logger = logger;
	}

	/** Compute and return the TextCommsSpecConformanceMode for the device that this object is associated with. */
	protected TextCommsSpecConformanceMode getTextCommsMode()
	{
		// Structured devices get STRICT parsing and all others LENIENT; this mode is passed to
		// every parseParameterSpecifierChars call.
		return TrendUtil.isDeviceStructured(device) ? TextCommsSpecConformanceMode.STRICT : TextCommsSpecConformanceMode.LENIENT;
	}

	/** Get the message communicator to use for all communications involving the device we're resolving parameters for. */
	protected MessageCommunicator getMessageCommunicator()
	{
		// Fetched from the device's Trend system on every call, so requests go through that
		// system's current communicator.
		return TrendUtil.getTrendSystem(device).getCommunicator();
	}


	/**
	 * Augment an in-memory strategy structure with virtual parameters resolved for the composite item. Operates by
	 * looking up the parameter type specs of the composite item's base type and sub type (if any) and associating
	 * virtual driver strategy module model components (ResolvedXXXParameter interface instances) with the in-memory
	 * strategy structure.
	 * 
	 * @param parent target composite item to resolve parameters for.
	 */
	public void loadParameters(ResolvedCompositeItem parent)
	{
		// Any failure, including spec exceptions from a load, is caught and only logged at FINE;
		// slots added before the failure stay in place.
		try
		{
			BaseCompositeElementFamilySpec familySpec = parent.getFamilySpec();

			BaseCompositeElementSpec baseSpec = specs.getCompositeElementTypeSpec(familySpec);
			if (baseSpec != null)
			{
				// Base-type parameters load first. The sub-type pass then adds only slots that are
				// not yet present, because each loader skips names that isParameterSlotLoaded
				// reports.
				loadParameterSlotsFromSpec(parent, baseSpec);
			}

			// A negative sub type means none, so only the base spec applies.
			if (parent.getSubType() > -1)
			{
				BaseCompositeElementSpec subTypeSpec = specs.getCompositeElementTypeSpec(familySpec, parent.getSubType());
				if (subTypeSpec != null)
				{
					loadParameterSlotsFromSpec(parent, subTypeSpec);
				}
			}
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.log(Level.FINE, String.format("Failed to load virtual parameters for parent %s", parent.getSlotPath()), e);
			}
		}
	}

	/**
	 * Try to resolve parameter with name paramName for parent, which is enabled for parent, and return the property
	 * loaded for it in parent's driver strategy module model - if any.
	 * 
	 * @param parent composite item to resolve parameter with name paramName for.
	 * @param paramName name of the parameter to look for.
	 * @return if a parameter with name paramName can be resolved for parent, the property loaded for it in parent's
	 *         driver strategy module model. Otherwise, null.
	 */
	public Property loadNamedParameter(ResolvedCompositeItem parent, String paramName)
	{
		try
		{
			// A name the scanner cannot parse as a specifier returns null at once, without any
			// spec lookup.
			AbstractStrategyCommsScanner.ParsedParameterSpecifierChars specifier = AbstractStrategyCommsScanner.parseParameterSpecifierChars(paramName,
					getTextCommsMode());
			if (specifier == null)
			{
				return null;
			}

			BaseCompositeElementFamilySpec familySpec = parent.getFamilySpec();
			BaseCompositeElementSpec baseSpec = specs.getCompositeElementTypeSpec(familySpec);
			BaseCompositeElementSpec subTypeSpec = null;
			if (parent.getSubType() > -1)
			{
				subTypeSpec = specs.getCompositeElementTypeSpec(familySpec, parent.getSubType());
			}

			// The lookup tries the bare name first and then the name with its index, so a spec
			// whose text name includes the index is still found.
			ParameterSpecification paramSpec = specs.getParameterSpecByName(baseSpec, subTypeSpec, specifier.getName());

			if (paramSpec == null)
			{
				// try again with the name and index
				paramSpec = specs.getParameterSpecByName(baseSpec, subTypeSpec, specifier.getNameAndIndex());
			}

			if (paramSpec == null)
			{
				return null;
			}

			// Non-structured specs take the leaf route, which returns null if the parameter is not
			// communicated, is disabled or is already loaded.
			if (paramSpec.getDataType() != TsomDataType.STRUCTURED.getOrdinal())
			{
				return loadSimpleParameterFromSpec(parent, specifier, paramSpec);
			}

			// A one-item list reuses the batch path for structured parameters, which may query the
			// controller and block until it answers or times out.
			List<ParameterSpecification> structuredParamSpecs = new ArrayList<>();
			structuredParamSpecs.add(paramSpec);
			Map<String, Property> props = loadStructuredParameterInstances(parent, structuredParamSpecs, parent.getTextCommsTreeElement());

			// A property is returned only if a key in the map equals paramName; otherwise the
			// result is null.
			return props.getOrDefault(paramName, null);
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.log(Level.FINE,
						String.format("Unexpected error loading parameter \"%s\" for %s", paramName, parent.getSlotPath()), e);
			}
			// Unexpected errors are logged and reported as null, the same result as not found.
			return null;
		}
	}

	/**
	 * Augment an in-memory strategy structure with virtual parameters resolved for the composite item from the
	 * parameters listed in its type spec. Simple parameters are loaded directly; structured parameters are queried
	 * from the controller.
	 * 
	 * @param parent target composite item to resolve parameter for.
	 * @param elementSpec composite item's type spec.
	 * @throws TsomSpecificationException if the specs are inconsistent.
	 */
	private void loadParameterSlotsFromSpec(ResolvedCompositeItem parent, BaseCompositeElementSpec elementSpec)
	throws TsomSpecificationException
	{
		// Structured specs are collected here so they go out in one batched query after every
		// simple parameter has been added.
		List<ParameterSpecification> structuredParamSpecs = new ArrayList<>();

		// Indices that the spec overlay does not know give null specs and are skipped.
		for (int index : elementSpec.getParameterIndices())
		{
			ParameterSpecification paramSpec = specs.getParameterSpecById(index);

			if (paramSpec != null)
			{
				if (paramSpec.getDataType() != TsomDataType.STRUCTURED.getOrdinal())
				{
					// The specifier is parsed from the spec's own text name, using the device's
					// conformance mode.
					AbstractStrategyCommsScanner.ParsedParameterSpecifierChars specifier = AbstractStrategyCommsScanner.parseParameterSpecifierChars(
							paramSpec.getTextName(), getTextCommsMode());

					loadSimpleParameterFromSpec(parent, specifier, paramSpec);
				}
				else
				{
					structuredParamSpecs.add(paramSpec);
				}
			}
		}

		// Skipping the empty case avoids building a request tree and contacting the communicator.
		if (!structuredParamSpecs.isEmpty())
		{
			loadStructuredParameterInstances(parent, structuredParamSpecs, parent.getTextCommsTreeElement());
		}
	}

	/**
	 * Augment an in-memory strategy structure with a virtual parameter resolved for parent. Operates by associating
	 * paramSpec with its matching virtual strategy parameter component in the in-memory strategy structure.
	 * 
	 * @param parent composite item (block) to resolve parameter for.
	 * @param paramSpecifier object containing parts of the parameter's text name and possibly encoded instance.
	 * @param paramSpec specification for the parameter.
	 * @return if the parameter is communicated to the OS, enabled for parent and not yet loaded, this method adds it
	 *         to parent's strategy item structure and returns the property for it. Otherwise, null.
	 */
	public Property loadSimpleParameterFromSpec(ResolvedCompositeItem parent,
			AbstractStrategyCommsScanner.ParsedParameterSpecifierChars paramSpecifier,
			ParameterSpecification paramSpec)
	throws TsomSpecificationException
	{
		// Both filters run before the slot check, so a parameter that is not communicated or is
		// disabled never gets a component.
		if (!paramSpec.isCommunicatedToOs() || !parent.isLeafParameterEnabled(paramSpec))
		{
			return null;
		}

		// The slot name is the escaped text name, the same key checked by isParameterSlotLoaded,
		// so a second call for the same spec returns null.
		String slotName = SlotPath.escape(paramSpec.getTextName());
		if (parent.isParameterSlotLoaded(slotName))
		{
			return null;
		}

		ResolvedLeafParameter leafParameter = parent.makeLeafParameter();

		// The new element is added to a clone of the parent's element and its ancestors, not to
		// the element returned by getTextCommsTreeElement, so it carries its full path.
		AbstractStrategyElement parentClone = parent.getTextCommsTreeElement().cloneSelfAndAncestors();
		ParameterElement parameterElement = createParameterElementForSimpleParam(paramSpecifier, paramSpec);
		parentClone.addElement(parameterElement);

		// Records the component in the element's tag list, so the element leads back to every
		// component tied to it.
		tagParameterWithComponent(parameterElement, leafParameter);

		leafParameter.setParamSpec(paramSpec);
		leafParameter.setTextCommsTreeElement(parameterElement);

		ParameterArraySpecification arraySpec;
		// An array spec is attached only when the spec overlay has one for this parameter.
		if ((arraySpec = specs.getParameterArraySpec(paramSpec)) != null)
		{
			leafParameter.setArraySpec(arraySpec);
		}

		// The slot is added last, after the component already holds its spec, tree element and any
		// array spec.
		Property prop = parent.addChildComponent(slotName, leafParameter.getComponent());
		setSimpleParameterDisplayName(parent, prop, paramSpec);

		return prop;
	}

	/**
	 * Connect virtual strategy model component (ResolvedXXXParameter interface instance) to its text comms structure.
	 */
	private static void tagParameterWithComponent(ParameterElement paramElement, ResolvedLeafParameter component)
	{
		// The tag holds a list so several components can share one element; the first call creates
		// the list and stores it on the element.
		@SuppressWarnings("unchecked")
		List<ResolvedLeafParameter> comps = (List<ResolvedLeafParameter>) paramElement.getTag();
		if (comps == null)
		{
			comps = new ArrayList<>();
			paramElement.setTag(comps);
		}

		comps.add(component);
	}

	private static ParameterElement createParameterElementForSimpleParam(
			AbstractStrategyCommsScanner.ParsedParameterSpecifierChars paramSpecifier, ParameterSpecification paramSpec)
	{
		String textName = paramSpec.getTextName();
		// A legacy heating or cooling parameter whose text name ends in Heat or Cool is sent by
		// its first character only, with no indices. For example, a cooling spec named XCool
		// becomes element X with index -1 and item index -1.
		if ((paramSpec.isLegacyOssCoolingParameter() && textName.endsWith("Cool")) || (paramSpec.isLegacyOssHeatingParameter() && textName.endsWith("Heat")))
		{
			return new ParameterElement(textName.substring(0, 1), -1, -1, ParameterType.DEFAULT);
		}
		else
		{
			// In every other case the parsed specifier supplies the name, index and item index.
			return new ParameterElement(paramSpecifier.getName(), paramSpecifier.getIndex(), paramSpecifier.getItemIndex(), ParameterType.DEFAULT);
		}
	}

	private static void setSimpleParameterDisplayName(ResolvedCompositeItem parent, Property prop, ParameterSpecification paramSpec)
	{
		// The lexicon key is built from the spec index; index 12 gives VirtualParameter.name.12,
		// and the spec's type name is the fallback.
		String displayName = trendLexicon.get(String.format("VirtualParameter.name.%d", paramSpec.getParamIndex()), paramSpec.getTypeName());

		// Heating is tested first, so a spec flagged as both heating and cooling gets only the
		// heating suffix.
		if (paramSpec.isLegacyOssHeatingParameter())
		{
			displayName = String.format("%s %s", displayName, trendLexicon.get("VirtualParameter.oss.heating", "(Heat)"));
		}
		else if (paramSpec.isLegacyOssCoolingParameter())
		{
			displayName = String.format("%s %s", displayName, trendLexicon.get("VirutalParameter.oss.cooling", "(Cool)"));
		}

		parent.setChildDisplayName(prop, BFormat.make(displayName), null);
	}

	/**
	 * Augment an in-memory strategy structure with virtual parameters resolved for parentComponent representing any
	 * structured parameters for paramSpecs.
	 * 
	 * @param parentComponent virtual driver strategy module model component to resolve parameters for.
	 * @param paramSpecs specifications for the structured parameter.
	 * @param parentElement in-memory strategy model element to resolve parameter for.
	 * @return map of created parameters.
	 * @throws TsomSpecificationException if parameterSpecs does not contain sufficient information to continue or the
	 *             specs harness is inconsistent.
	 */
	public Map<String, Property> loadStructuredParameterInstances(ResolvedCompositeItem parentComponent,
			List<ParameterSpecification> paramSpecs, AbstractStrategyElement parentElement)
	throws TsomSpecificationException
	{
		// Collects properties from both the fixed-bounds branch and the controller query.
		Map<String, Property> loaded = new HashMap<>();

		// Maps each queried parameter's text name to its spec, so that response elements, matched
		// by element name, can be traced back to their spec. A second spec with the same text name
		// replaces the first.
		Map<String, ParameterSpecification> structuredSpecs = new HashMap<>();

		StrategyElementTreeRoot requestTreeRoot = new StrategyElementTreeRoot();
		// Every cloned path is merged into this single root, so all queried parameters go out in
		// one request tree.
		StrategyElementTreeMergeVisitor merger = new StrategyElementTreeMergeVisitor(requestTreeRoot, 1);

		for (ParameterSpecification paramSpec : paramSpecs)
		{
			StructuredParameterFamilySpec structuredParamFamilySpec = specs.getStructuredParameterFamilySpec(paramSpec);
			ParameterArraySpecification arraySpec = specs.getParameterArraySpec(paramSpec);

			// A spec with no structured family spec is skipped without any log entry.
			if (structuredParamFamilySpec != null)
			{
				// A query is needed when the family is sub-typed or no positive array count is
				// known. Only a family without sub types and with a count above zero takes the
				// fixed-bounds branch.
				if (structuredParamFamilySpec.isSubTyped() || (arraySpec == null || arraySpec.getCount() <= 0))
				{

					AbstractStrategyElement clonedParent = parentElement.cloneSelfAndAncestors();

					ParameterElement structuredParameterElement = new ParameterElement(paramSpec.getTextName(), -1, -1, ParameterType.STRUCTURED);
					clonedParent.addElement(structuredParameterElement);

					// Requesting the sub-type member lets createStructuredParameterInstances read
					// each instance's sub type from the reply.
					if (structuredParamFamilySpec.isSubTyped())
					{
						ParameterSpecification subtypeParamSpec = specs.getParameterSpecById(structuredParamFamilySpec.getSubTypeParameterSpecIndex());
						if (subtypeParamSpec != null)
						{
							ParameterElement typeParameterElement = new ParameterElement(subtypeParamSpec.getTextName(),
									-1, -1, ParameterType.DEFAULT);
							structuredParameterElement.addElement(typeParameterElement);
						}
					}

					// The label member is requested in the same way, so the reply carries the text
					// used in display names.
					if (structuredParamFamilySpec.getLabelParameterSpecIndex() != -1)
					{
						ParameterSpecification labelParamSpec = specs.getParameterSpecById(structuredParamFamilySpec.getLabelParameterSpecIndex());
						if (labelParamSpec != null)
						{
							ParameterElement labelParameterElement = new ParameterElement(labelParamSpec.getTextName(),
									-1, -1, ParameterType.DEFAULT);
							structuredParameterElement.addElement(labelParameterElement);
						}
					}

					// Request a placeholder member so the query still returns the structured parameter's instances.
					if (structuredParameterElement.isEmpty())
					{
						ParameterElement dummyParameterElement = new ParameterElement("p", -1, -1, ParameterType.DEFAULT);
						structuredParameterElement.addElement(dummyParameterElement);
					}

					// Merging from the clone's tree root adds the whole ancestor path and the new
					// structured element to the request tree.
					clonedParent.getElementTreeRoot().accept(merger);

					structuredSpecs.put(paramSpec.getTextName(), paramSpec);
				}
				else
				{
					// Fixed bounds array of structured parameters: load its instances without querying the controller.
					Map<String, Property> arrayParams = loadFixedBoundsParameterArray(parentComponent,
							paramSpec,
							structuredParamFamilySpec,
							arraySpec);

					loaded.putAll(arrayParams);
				}
			}
		}

		// An empty request tree means every spec was skipped or took the fixed-bounds branch, so
		// the controller is not contacted.
		if (requestTreeRoot.getElementCount() != 0)
		{
			loaded.putAll(createStructuredParameterInstances(parentComponent, requestTreeRoot, structuredSpecs));
		}

		return loaded;
	}

	/**
	 * Create properties for instances lowerBound to lowerBound + count - 1 of an array of structured parameters
	 */
	private static Map<String, Property> loadFixedBoundsParameterArray(ResolvedCompositeItem parentComponent,
			ParameterSpecification paramSpec, StructuredParameterFamilySpec structuredParamFamilySpec,
			ParameterArraySpecification arraySpec)
	{
		Map<String, Property> loaded = new HashMap<>();

		// Instances run from the lower bound for count entries; lower bound 1 and count 3 give
		// slots named after the text name with 1, 2 and 3 appended.
		int length = arraySpec.getCount();
		int lbound = arraySpec.getLowerBound();

		for (int i = lbound; i < lbound + length; i++)
		{
			String slotName = SlotPath.escape(paramSpec.getTextName() + i);
			// Instances that already have a slot are skipped, so repeat calls add only the missing
			// ones.
			if (parentComponent.isParameterSlotLoaded(slotName))
			{
				continue;
			}

			ResolvedStructuredParameter structuredParameter = parentComponent.makeStructuredParameter();

			// Unlike the queried path, the instance index is set here directly, and the element
			// hangs under a cloned copy of the parent's path.
			ParameterElement paramElement = new ParameterElement(paramSpec.getTextName(), i, -1, ParameterType.STRUCTURED);
			AbstractStrategyElement paramParent = parentComponent.getTextCommsTreeElement().cloneSelfAndAncestors();
			paramParent.addElement(paramElement);
			structuredParameter.setParamSpec(paramSpec);
			structuredParameter.setFamilySpec(structuredParamFamilySpec);
			// Fixed-bounds instances never have a sub type.
			structuredParameter.setSubType(-1);
			structuredParameter.setTextCommsTreeElement(paramElement);

			Property prop = parentComponent.addChildComponent(slotName, structuredParameter.getComponent());
			// No label is passed, so the display name comes from the weekday rule or the instance
			// number.
			setDisplayNameForStructuredParameter(parentComponent, prop, i, null, paramSpec);

			loaded.put(paramSpec.getTextName(), prop); // Note, no instance index in the returned map.
		}

		return loaded;
	}

	private Map<String, Property> createStructuredParameterInstances(ResolvedCompositeItem parentComponent,
			StrategyElementTreeRoot requestTreeRoot, Map<String, ParameterSpecification> structuredParamsSpecs)
	{
		Map<String, Property> loaded = new HashMap<>();
		StrategyElementTreeRoot responseTreeRoot = new StrategyElementTreeRoot();

		// The request tree is flattened into datafields, and each datafield becomes one controller
		// request.
		Deque<String> datafields = generateTextCommsDatafields(requestTreeRoot);

		// Any failure or timeout drops every structured parameter in the batch, so no instances
		// are created from a partial reply.
		if (!doQueryStructuredParameters(datafields, responseTreeRoot))
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.fine(String.format("Not loading structured parameters for %s as the controller requests failed.",
						parentComponent.getSlotPath()));
			}

			return loaded;
		}

		List<AbstractStrategyElement> structuredParamElements = new ArrayList<>();
		// Each distinct parent of a response leaf is treated as one structured parameter instance;
		// the contains check removes duplicates and keeps first-seen order.
		for (AbstractStrategyElement elem : responseTreeRoot.traverseLeafElements())
		{
			AbstractStrategyElement parent = elem.getParent();
			if (!structuredParamElements.contains(parent))
			{
				structuredParamElements.add(parent);
			}
		}

		for (AbstractStrategyElement structuredParam : structuredParamElements)
		{
			try
			{
				// Response elements whose name matches no queried spec are ignored.
				if (structuredParamsSpecs.containsKey(structuredParam.getElementName()))
				{
					ParameterSpecification paramSpec = structuredParamsSpecs.get(structuredParam.getElementName());

					StructuredParameterFamilySpec structuredParamFamilySpec = specs.getStructuredParameterFamilySpec(paramSpec);

					// The sub type stays -1 unless the reply holds a valid sub-type value.
					int subType = -1;
					if (structuredParamFamilySpec.isSubTyped())
					{
						ParameterSpecification subtypeParamSpec = specs.getParameterSpecById(structuredParamFamilySpec.getSubTypeParameterSpecIndex());
						if (subtypeParamSpec != null)
						{
							// Reads the sub-type member that loadStructuredParameterInstances
							// requested. If the lookup or the cast throws, the catch below skips
							// this instance.
							ParameterElement subTypeParam = (ParameterElement) structuredParam.element(subtypeParamSpec.getTextName(), -1);
							ParameterValue val = subTypeParam.getParameterValue();
							if (val != null && !val.isInvalid())
							{
								subType = ParameterValue.toInt(val);
							}
						}
					}

					// Whether the parameter is enabled depends on the resolved sub type, which is
					// why the sub type is read first.
					if (!parentComponent.isStructuredParameterEnabled(paramSpec, subType))
					{
						if (logger.isLoggable(Level.FINE))
						{
							logger.fine(String.format("Not loading structured parameter \"%s\" (%d) as it's hidden.",
									paramSpec.getTextName(), paramSpec.getParamIndex()));
						}

						continue;
					}

					String label = null;
					if (structuredParamFamilySpec.getLabelParameterSpecIndex() != -1)
					{
						ParameterSpecification labelParamSpec = specs.getParameterSpecById(structuredParamFamilySpec.getLabelParameterSpecIndex());
						if (labelParamSpec != null)
						{
							ParameterElement labelParam = (ParameterElement) structuredParam.element(labelParamSpec.getTextName(), -1);
							ParameterValue val = labelParam.getParameterValue();
							if (val != null && !val.isInvalid())
							{
								label = ParameterValue.toString(val);
							}
						}
					}

					// The slot name is built from the response element's full name and item index,
					// so each instance gets its own slot.
					String slotName = structuredParam.getFullNameAndItemIndex();
					if (!parentComponent.isParameterSlotLoaded(slotName))
					{
						ResolvedStructuredParameter structuredParameter = parentComponent.makeStructuredParameter();
						structuredParameter.setParamSpec(paramSpec);
						structuredParameter.setFamilySpec(structuredParamFamilySpec);
						structuredParameter.setSubType(subType);

						// The component keeps a clone of the response element with its ancestors,
						// not the element inside the response tree.
						structuredParameter.setTextCommsTreeElement(structuredParam.cloneSelfAndAncestors());

						Property prop = parentComponent.addChildComponent(slotName, structuredParameter.getComponent());
						setDisplayNameForStructuredParameter(parentComponent, prop, structuredParam.getElementIndex(), label, paramSpec);

						loaded.put(slotName, prop);
					}
				}
			}
			catch (TsomSpecificationException e)
			{
				// swallow.
			}
			catch (Exception e)
			{
				// Errors are contained per instance, so one bad response element does not stop the
				// rest; spec exceptions are dropped without logging, and all others are logged at
				// FINE.
				if (logger.isLoggable(Level.FINE))
				{
					logger.log(Level.FINE, "Unexpected error parsing text comms response to structured parameter query.", e);
				}
			}
		}

		return loaded;
	}

	private static void setDisplayNameForStructuredParameter(ResolvedCompositeItem parentComponent, Property prop,
			int paramInstance, String label, ParameterSpecification paramSpec)
	{
		// Only the spec whose index equals this constant gets weekday labels, mapping instances 1
		// to 7 to Monday through Sunday. Other instance numbers keep the label that was passed in.
		final int TIME_SCHEDULE_WEEKDAY_PARAM_SPEC_ID = 1463;
		String displayName = paramSpec.getTypeName();

		if (paramSpec.getParamIndex() == TIME_SCHEDULE_WEEKDAY_PARAM_SPEC_ID)
		{
			switch (paramInstance)
			{
			case 1:
				label = bajaLexicon.get("monday");
				break;
			case 2:
				label = bajaLexicon.get("tuesday");
				break;
			case 3:
				label = bajaLexicon.get("wednesday");
				break;
			case 4:
				label = bajaLexicon.get("thursday");
				break;
			case 5:
				label = bajaLexicon.get("friday");
				break;
			case 6:
				label = bajaLexicon.get("saturday");
				break;
			case 7:
				label = bajaLexicon.get("sunday");
				break;
			}
		}

		// A non-blank label wins, so type name X with label Boiler gives "X - Boiler". Without a
		// label, instances above 1 get their number, such as "X 3", and instance 1 or lower shows
		// only the type name.
		if (label != null && !label.trim().isEmpty())
		{
			displayName = String.format("%s - %s", displayName, label);
		}
		else if (paramInstance > 1)
		{
			displayName = String.format("%s %d", displayName, paramInstance);
		}

		parentComponent.setChildDisplayName(prop, BFormat.make(displayName), null);
	}

	private boolean doQueryStructuredParameters(Deque<String> datafields, StrategyElementTreeRoot responseTreeRoot)
	{
		try
		{
			// The semaphore starts with no permits. The callback chain releases exactly one when
			// it ends, whether it finishes, fails or throws.
			Semaphore semaphore = new Semaphore(0);
			MessageCommunicator communicator = getMessageCommunicator();

			AtomicInteger actualResponseCount = new AtomicInteger(0);
			// Counted before sending, because each send polls one datafield off the deque.
			int expectedResponseCount = datafields.size();

			// Only the first request is sent here; each later one is sent from the previous
			// response's callback, so requests run one at a time.
			sendNextTextCommsRequest(responseTreeRoot, communicator, datafields, actualResponseCount, semaphore);

			// Getting a permit within the timeout means the chain has ended. Success also needs
			// one reply per datafield, because a failure releases early with a lower count.
			if (semaphore.tryAcquire(SpecModelConstants.QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS))
			{
				return expectedResponseCount == actualResponseCount.get();
			}
			else if (logger.isLoggable(Level.INFO))
			{
				logger.info("Timed out requesting structured parameter instances for point(s).");
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag and reports failure.
			Thread.currentThread().interrupt();
		}

		return false;
	}

	private static Deque<String> generateTextCommsDatafields(StrategyElementTreeRoot requestTreeRoot)
	{
		Deque<String> datafields = new LinkedList<>();

		// The generator calls onDatafieldGenerated once per datafield, and this subclass appends
		// each one to the deque in that order.
		NonContinuationTextCommsGenerator generator = new NonContinuationTextCommsGenerator(90)
		{
			@Override
			protected void onDatafieldGenerated(String datafield, int maxDepth)
			{
				datafields.add(datafield);
			}
		};

		requestTreeRoot.accept(generator);

		return datafields;
	}

	private void sendNextTextCommsRequest(StrategyElementTreeRoot responseTreeRoot,
			MessageCommunicator communicator, Deque<String> datafields,
			AtomicInteger responseCount, Semaphore semaphore)
	{
		// Each request goes to the address in the device's configuration and takes the next
		// datafield from the front of the deque.
		TrendDeviceAddress address = device.getConfiguration().getDeviceAddress();
		StructuredTCommsRequest request = new StructuredTCommsRequest('7',
				address,
				(byte) 5, datafields.poll());

		// Sent at high priority with the default timeout; the outcome arrives asynchronously in
		// whenComplete.
		CompletableFuture<ResponseMessage> future = communicator.requestMessage(TransactionPriority.HIGH, request, Timeouts.DEFAULT_REQ);

		future.whenComplete((resp, err) ->
		{
			try
			{
				if (err == null)
				{
					// The reply is cast to AttributeCommsResponse, and its strategy tree is merged
					// into the shared response root, so all replies build one tree for
					// createStructuredParameterInstances.
					StrategyElementTreeMergeVisitor merger = new StrategyElementTreeMergeVisitor(responseTreeRoot, 1);

					((AttributeCommsResponse) resp).getSETR().accept(merger);
					responseCount.incrementAndGet();

					// An empty deque ends the chain with its single release; otherwise the next
					// request is sent from inside this callback.
					if (datafields.isEmpty())
					{
						semaphore.release();
					}
					else
					{
						sendNextTextCommsRequest(responseTreeRoot, communicator, datafields, responseCount, semaphore);
					}
				}
				else
				{
					if (logger.isLoggable(Level.FINE))
					{
						logger.fine(String.format("Failed to query structured text parameter instance(s). Reason = %s.", err.getMessage()));
					}

					// A failed request ends the chain without sending the remaining datafields,
					// which leaves the count below the expected value.
					semaphore.release();
				}
			}
			catch (Exception e)
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.log(Level.FINE, "Unexpected error requesting structured parameter instances.", e);
				}

				// Any exception while handling a reply also ends the chain, so the waiting thread
				// does not have to wait for the timeout.
				semaphore.release();
			}
		});
	}
}
