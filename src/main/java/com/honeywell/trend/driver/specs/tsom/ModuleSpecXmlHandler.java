/*
 * Builds specification objects from a SAX parse of a spec XML document, adding each start tag's
 * object to a list for its kind. A stack holds the open ParamSpec, ModuleFamilySpec or
 * ModuleSpecDetails object. Nested child elements such as ParamArraySpec, ParamModuleRef,
 * ModulePresentationSpec, ModuleSubTypedSpec and ParameterUsageSpec attach to their enclosing
 * object by peeking that stack. ParameterUsageSpec indices are buffered while a ModuleSpecDetails
 * is open and are handed over as one sorted array when it closes. After the parse, the get...Map
 * methods index each list by spec or parameter index, and setUseDescriptions must be called before
 * parsing to have any effect.
 */
package com.honeywell.trend.driver.specs.tsom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ModuleSpecXmlHandler extends DefaultHandler
{
	private static final String ELEM_NAME_PARAM_SPEC = "ParamSpec";
	private static final String ELEM_NAME_PARAM_ARRAY_SPEC = "ParamArraySpec";
	private static final String ELEM_NAME_PARAM_MODULE_REF = "ParamModuleRef";

	private static final String ELEM_NAME_MODULE_FAMILY_SPEC = "ModuleFamilySpec";
	private static final String ELEM_NAME_MODULE_SPEC_DETAILS = "ModuleSpecDetails";

	private static final String ELEM_NAME_MODULE_SUB_TYPED_SPEC = "ModuleSubTypedSpec";
	private static final String ELEM_NAME_MODULE_PRESENTATION_SPEC = "ModulePresentationSpec";

	private static final String ELEM_NAME_PARAMETER_USAGE_SPEC = "ParameterUsageSpec";

	/**
	 * Each list keeps objects in document order, and the getters build maps from them only on
	 * request, so call the getters after the parse has finished.
	 */
	private final List<ModuleFamilySpecification> moduleFamilySpecs = new ArrayList<>();
	private final List<ModuleSpecification> moduleSpecs = new ArrayList<>();
	private final List<ParameterSpecification> parameterSpecs = new ArrayList<>();
	private final List<ParameterArraySpecification> arraySpecs = new ArrayList<>();

	private final List<StructuredParamToFamilyAssociation> structuredParamsAssocs = new ArrayList<>();
	private final List<StructuredParameterFamilySpec> structuredParamFamilySpecs = new ArrayList<>();
	private final List<StructuredParameterSpec> structuredParamSpecs = new ArrayList<>();

	/**
	 * Only ParamSpec, ModuleFamilySpec and ModuleSpecDetails objects are pushed, and endElement
	 * pops when those tags close, which keeps the innermost open one on top. Children that peek
	 * rely on nesting: ParamArraySpec and ParamModuleRef must sit directly inside a ParamSpec, and
	 * ModuleSpecDetails must sit inside a ModuleFamilySpec.
	 */
	private final Deque<Object> stack = new LinkedList<>();
	/**
	 * Collects the ParamIndex values for the ModuleSpecDetails being read. One list serves every
	 * element and is emptied when each details element closes, so usage entries go to the
	 * innermost open details element.
	 */
	private final List<Integer> paramUsageSpecs = new ArrayList<>();
	/**
	 * Read only when a details object is created; when false, module and structured parameter
	 * specs get an empty description instead of the attribute.
	 */
	private boolean useDescriptions;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
	{
		// The ParamSpec is pushed so that its ParamArraySpec and ParamModuleRef children can reach
		// it through stack.peek().
		if (ELEM_NAME_PARAM_SPEC.equals(qName))
		{
			ParameterSpecification paramSpec = makeParamSpec(attributes);
			parameterSpecs.add(paramSpec);
			stack.push(paramSpec);
		}
		else if (ELEM_NAME_PARAM_ARRAY_SPEC.equals(qName))
			arraySpecs.add(makeParamArraySpec(attributes));
		else if (ELEM_NAME_PARAM_MODULE_REF.equals(qName))
			structuredParamsAssocs.add(makeStructuredParamAssociationSpec(attributes));
		else if (ELEM_NAME_MODULE_FAMILY_SPEC.equals(qName))
		{
			// Boolean.parseBoolean yields false for a missing attribute or for any value other
			// than a case-insensitive "true", so such families become ModuleFamilySpecification
			// objects.
			boolean isPrivate = Boolean.parseBoolean(attributes.getValue("IsPrivate"));
			if (isPrivate)
			{
				StructuredParameterFamilySpec familySpec = makeStructuredParameterFamilySpec(attributes);
				structuredParamFamilySpecs.add(familySpec);
				stack.push(familySpec);
			}
			else
			{
				ModuleFamilySpecification familySpec = makeModuleFamilySpec(attributes);
				moduleFamilySpecs.add(familySpec);
				stack.push(familySpec);
			}
		}
		else if (!stack.isEmpty() && stack.peek() instanceof BaseCompositeElementFamilySpec)
		{
			// The kind of details object depends on the family on top: under a module family it
			// becomes a ModuleSpecification, under a private family a StructuredParameterSpec, and
			// both take that family's spec index.
			if (ELEM_NAME_MODULE_SPEC_DETAILS.equals(qName))
			{
				if (stack.peek() instanceof ModuleFamilySpecification)
				{
					ModuleSpecification spec = makeModuleSpec(attributes);
					moduleSpecs.add(spec);
					stack.push(spec);
				}
				else if (stack.peek() instanceof StructuredParameterFamilySpec)
				{
					StructuredParameterSpec spec = makeStructuredParameterSpec(attributes);
					structuredParamSpecs.add(spec);
					stack.push(spec);
				}
			}
			else if (ELEM_NAME_MODULE_PRESENTATION_SPEC.equals(qName))
				handleModulePresentationSpec(attributes);
			else if (ELEM_NAME_MODULE_SUB_TYPED_SPEC.equals(qName))
			{
				// A missing TypeValueParamIndex leaves the family's sub-type index untouched,
				// while a present but non-numeric one throws NumberFormatException.
				String value = attributes.getValue("TypeValueParamIndex");
				if (value != null)
				{
					((BaseCompositeElementFamilySpec)stack.peek()).setSubTypeParameterSpecIndex(Integer.parseInt(value));
				}
			}
		}
		else if (!stack.isEmpty() && stack.peek() instanceof BaseCompositeElementSpec)
		{
			if (ELEM_NAME_PARAMETER_USAGE_SPEC.equals(qName))
			{
				// Usage entries are kept only while a details object is on top, and ParamIndex
				// must be present and numeric or parseInt throws.
				paramUsageSpecs.add(Integer.parseInt(attributes.getValue("ParamIndex")));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// The buffered indices are sorted before being stored, so ParamIndex 7, 3, 5 become [3, 5,
		// 7]; the binary search in ModuleSpecification.hasParameterSpec needs that order.
		if (ELEM_NAME_MODULE_SPEC_DETAILS.equals(qName))
		{
			((BaseCompositeElementSpec)stack.peek()).setParameterIndices(paramUsageSpecs.stream()
					.mapToInt(x -> x)
					.sorted()
					.toArray());
			// Clearing here stops the next ModuleSpecDetails from inheriting this one's usage
			// indices.
			paramUsageSpecs.clear();
			stack.pop();
		}
		else if (ELEM_NAME_PARAM_SPEC.equals(qName) || ELEM_NAME_MODULE_FAMILY_SPEC.equals(qName))
		{
			// These pops balance the pushes in startElement, and other closing tags leave the
			// stack alone because their start tags pushed nothing.
			stack.pop();
		}
	}

	public Map<Integer, ModuleFamilySpecification> getModuleFamilySpecMap()
	{
		Map<Integer, ModuleFamilySpecification> map = new HashMap<>();
		// HashMap.put keeps the last spec seen for a repeated index, so a duplicate
		// ModuleFamilySpecIndex replaces the earlier family without warning.
		moduleFamilySpecs.forEach(x -> map.put(x.getSpecIndex(), x));
		return Collections.unmodifiableMap(map);
	}

	public Map<Integer, ModuleSpecification> getModuleSpecDetailsMap()
	{
		Map<Integer, ModuleSpecification> map = new HashMap<>();
		moduleSpecs.forEach(x -> map.put(x.getSpecIndex(), x));
		return Collections.unmodifiableMap(map);
	}

	public Map<Integer, ParameterSpecification> getParameterSpecMap()
	{
		Map<Integer, ParameterSpecification> map = new HashMap<>();
		parameterSpecs.forEach(x -> map.put(x.getParamIndex(), x));
		// Unlike the two maps above, this map and the ones below are returned without an
		// unmodifiable wrapper, so callers can change them.
		return map;
	}

	public Map<Integer, StructuredParameterFamilySpec> getStructuredParameterFamilySpecMap()
	{
		Map<Integer, StructuredParameterFamilySpec> map = new HashMap<>();
		structuredParamFamilySpecs.forEach(x -> map.put(x.getSpecIndex(), x));
		return map;
	}

	public Map<Integer, StructuredParameterSpec> getStructuredParameterSpecMap()
	{
		Map<Integer, StructuredParameterSpec> map = new HashMap<>();
		structuredParamSpecs.forEach(x -> map.put(x.getSpecIndex(), x));
		return map;
	}

	public Map<Integer, StructuredParamToFamilyAssociation> getParamSpecToStructuredFamilyLookup()
	{
		Map<Integer, StructuredParamToFamilyAssociation> map = new HashMap<>();
		// Keyed by the index of the enclosing ParamSpec, not by the referenced family index, so a
		// lookup goes from a parameter to its structured family.
		structuredParamsAssocs.forEach(x -> map.put(x.paramIndex, x));
		return map;
	}

	public Map<Integer, ParameterArraySpecification> getParamSpecToParamArrayLookup()
	{
		Map<Integer, ParameterArraySpecification> map = new HashMap<>();
		arraySpecs.forEach(x -> map.put(x.paramIndex, x));
		return map;
	}

	/**
	 * Affects only ModuleSpecDetails elements read after the call.
	 */
	public void setUseDescriptions(boolean useDescriptions)
	{
		this.useDescriptions = useDescriptions;
	}

	private static ParameterSpecification makeParamSpec(Attributes attributes)
	{
		// Every numeric attribute here is required: a missing or non-numeric value makes parseInt
		// or parseByte throw NumberFormatException, and RefreshType must fit a byte (-128 to 127).
		// TextName, TypeName and Description must be present because the constructor interns them.
		int paramIdx = Integer.parseInt(attributes.getValue("ParamIndex"));
		boolean readonly = Boolean.parseBoolean(attributes.getValue("ReadOnly"));
		int dataType = Integer.parseInt(attributes.getValue("DataType"));
		String textName = attributes.getValue("TextName");
		String description = attributes.getValue("Description");
		byte refreshType = Byte.parseByte(attributes.getValue("RefreshType"));
		String typeName = attributes.getValue("TypeName");
		boolean canBeEnumerated = Boolean.parseBoolean(attributes.getValue("CanBeEnumerated"));
		boolean isCommunicated = Boolean.parseBoolean(attributes.getValue("IsCommunicatedToOS"));

		return new ParameterSpecification(paramIdx, dataType, readonly, typeName, textName, description,
				refreshType, canBeEnumerated, isCommunicated);
	}

	private ParameterArraySpecification makeParamArraySpec(Attributes attributes)
	{
		int count = Integer.parseInt(attributes.getValue("Count"));
		int lowerBound = Integer.parseInt(attributes.getValue("LBound"));
		// The enclosing ParamSpec is still open while its ParamArraySpec is read, so it is on top
		// of the stack.
		ParameterSpecification paramSpec = ((ParameterSpecification)stack.peek());
		// The original type is captured before any retyping so the array spec records the element
		// type. A ParamSpec of data type d is retyped to the ARRAY ordinal while this spec keeps
		// elementType d; a STRUCTURED parameter keeps its own type.
		int elementType = paramSpec.getDataType();
		if (paramSpec.getDataType() != TsomDataType.STRUCTURED.getOrdinal())
			paramSpec.setDataType(TsomDataType.ARRAY.getOrdinal());
		return new ParameterArraySpecification(paramSpec.paramIndex, count, lowerBound, elementType);
	}

	private StructuredParamToFamilyAssociation makeStructuredParamAssociationSpec(Attributes attributes)
	{
		int moduleSpecId = Integer.parseInt(attributes.getValue("ModuleFamilySpecIndex"));
		// Pairs the enclosing ParamSpec's index with the ModuleFamilySpecIndex that it refers to.
		return new StructuredParamToFamilyAssociation(((ParameterSpecification)stack.peek()).paramIndex, moduleSpecId);
	}

	private static StructuredParameterFamilySpec makeStructuredParameterFamilySpec(Attributes attributes)
	{
		int index = Integer.parseInt(attributes.getValue("ModuleFamilySpecIndex"));
		int subTypeStartingValue = Integer.parseInt(attributes.getValue("SubTypeStartingValue"));
		int firstItemNumber = Integer.parseInt(attributes.getValue("FirstItemNumber"));
		int aggregateCount = Integer.parseInt(attributes.getValue("AggregateCount"));

		// The constructor takes subTypeStartingValue before aggregateCount and firstItemNumber,
		// which is why this order differs from the order of the attribute reads.
		return new StructuredParameterFamilySpec(index, subTypeStartingValue, aggregateCount, firstItemNumber);
	}

	private static ModuleFamilySpecification makeModuleFamilySpec(Attributes attributes)
	{
		int index = Integer.parseInt(attributes.getValue("ModuleFamilySpecIndex"));
		String familyIdentifier = attributes.getValue("FamilyIdentifier");
		String familyName = attributes.getValue("FamilyName");
		int firstItemNumber = Integer.parseInt(attributes.getValue("FirstItemNumber"));
		int aggregateCount = Integer.parseInt(attributes.getValue("AggregateCount"));
		int subTypeStartingValue = Integer.parseInt(attributes.getValue("SubTypeStartingValue"));

		return new ModuleFamilySpecification(index, familyIdentifier, familyName, firstItemNumber,
				aggregateCount, subTypeStartingValue);
	}

	private ModuleSpecification makeModuleSpec(Attributes attributes)
	{
		int index = Integer.parseInt(attributes.getValue("ModuleSpecIndex"));
		// An empty string is used rather than null when descriptions are off.
		String description = useDescriptions ? attributes.getValue("Description") : "";
		String typeName = attributes.getValue("TypeName");
		int subTypeNumber = Integer.parseInt(attributes.getValue("SubTypeNumber"));

		// The family index comes from the ModuleFamilySpec on top of the stack, whose type
		// startElement checked before calling.
		return new ModuleSpecification(index, ((BaseCompositeElementFamilySpec)stack.peek()).getSpecIndex(), typeName,
				subTypeNumber, description);
	}

	private void handleModulePresentationSpec(Attributes attributes)
	{
		// All three attributes are optional, and only those present overwrite the family's label,
		// value or units parameter index.
		BaseCompositeElementFamilySpec familySpec = (BaseCompositeElementFamilySpec) stack.peek();
		String value = attributes.getValue("LabelParamIndex");
		if (value != null)
			familySpec.setLabelParameterSpecIndex(Integer.parseInt(value));
		value = attributes.getValue("ValueParamIndex");
		if (value != null)
			familySpec.setValueParameterSpecIndex(Integer.parseInt(value));
		value = attributes.getValue("UnitsParamIndex");
		if (value != null)
			familySpec.setUnitParameterSpecIndex(Integer.parseInt(value));
	}

	private StructuredParameterSpec makeStructuredParameterSpec(Attributes attributes)
	{
		int index = Integer.parseInt(attributes.getValue("ModuleSpecIndex"));
		// Handles attributes the same way as makeModuleSpec; only the resulting type differs, and
		// the family on top is a private StructuredParameterFamilySpec.
		String description = useDescriptions ? attributes.getValue("Description") : "";
		String typeName = attributes.getValue("TypeName");
		int subTypeNumber = Integer.parseInt(attributes.getValue("SubTypeNumber"));

		return new StructuredParameterSpec(index, ((BaseCompositeElementFamilySpec)stack.peek()).getSpecIndex(), typeName,
				subTypeNumber, description);
	}

}
