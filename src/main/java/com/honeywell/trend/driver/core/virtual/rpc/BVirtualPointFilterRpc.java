/*
 * Exposes Fox RPC calls that let a client walk a Trend device's specification model and read or
 * change which entries the virtual point filter enables for that device's class. The client drills
 * down in steps: module families, then module types in a family, then their parameters, then
 * structured parameter types, then the parameters nested in one structured type, passing back
 * indexes, identifiers and paths taken from earlier replies. Each query resolves the device from a
 * station handle, fetches the spec model through the network's constraints service, asks the
 * shared VirtualPointFilterCollection whether each spec is enabled, and flattens each spec into a
 * map of plain values. The queries log failures at FINE and return what they have, while the
 * update logs and then rethrows.
 */
package com.honeywell.trend.driver.core.virtual.rpc;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.virtual.FilterParamPathElement;
import com.honeywell.trend.driver.core.virtual.VirtualPointFilter;
import com.honeywell.trend.driver.core.virtual.VirtualPointFilterCollection;
import com.honeywell.trend.driver.specs.tsom.BaseCompositeElementSpec;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleSpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;
import com.honeywell.trend.driver.specs.tsom.StructuredParameterFamilySpec;
import com.honeywell.trend.driver.specs.tsom.StructuredParameterSpec;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Stateless apart from static constants; every RPC entry point is static and builds its own
 * lookups from the arguments on each call.
 */
@NiagaraType
public final class BVirtualPointFilterRpc extends BObject {
   public Type getType() {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BVirtualPointFilterRpc.class);
   /**
    * Supplies localised display names under keys built from a prefix plus a spec or parameter
    * index, with the spec's own name as the fallback when a key is absent.
    */
   private static final Lexicon lexicon = Lexicon.make(BVirtualPointFilterRpc.class);
   /**
    * Failures in this class are logged only when FINE is enabled, so by default a failed query is
    * silent.
    */
   private static final TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_TSOM);


   /**
    * Expects "targetHandle" as a String. Returns null rather than an empty list when the device
    * spec or the controller spec for its version cannot be found, or when any step throws. Results
    * are sorted by "name" ascending, with a missing name sorting as the empty string.
    */
   @NiagaraRpc(permissions = "unrestricted", transports = {@Transport(type = TransportType.fox)})
   public static List<Map<String, Object>> getModuleFamilySpecs(Map<String, Object> arg, Context cx) {
      List<Map<String, Object>> results = null;
      try
      {
         final VirtualPointFilterCollection filters = VirtualPointFilterCollection.getInstance();
         final String targetHandle = (String) arg.get("targetHandle");
         // The handle is resolved inside the local station. A handle for a component that is not a
         // BTrendDevice fails the cast, and the catch below turns that into a null result.
         final BTrendDevice device = (BTrendDevice)BOrd.make("local:|station:|h:" + targetHandle).resolve().get();
         final BTrendNetwork network = TrendUtil.getTrendNetwork(device);
         final TrendSystemModelSpecs specs = network.getConstraintsDbService().getTsomSpecs();
         final String version = device.getConfiguration().getIdentification().getVersionString();
         DeviceSpecification deviceSpec = device.getConfiguration().getIdentification().getDeviceSpecification(specs);

         ControllerSpecification controllerSpec = null;

         // When the device spec is null, controllerSpec stays null, so the block at the next check
         // is skipped and the method returns null.
         if (deviceSpec != null)
         {
            // The device spec may not be available.
            controllerSpec = specs.getControllerSpec(deviceSpec.getSpecIndex(), version).orElse(null);
         }

         if (controllerSpec != null)
         {
            BPrimaryDeviceClassEnum deviceClass = device.getConfiguration().getIdentification().getDeviceGroup();
            // Only families tied to the controller spec come from this stream. The address and
            // time modules are looked up separately from the device spec and appended below.
            results = specs.getModuleFamilySpecs(controllerSpec)
                  .map(x -> familySpecToMap(x, filters.isEnabled(deviceClass, x)))
                  .collect(Collectors.toList());

            // Add the address and time module families as well
            if (deviceSpec.getAddressModuleSpecIndex() > -1) {
               // An index of -1 means the device has no address module. Otherwise the module spec
               // is mapped to its family, and the lexicon name replaces the family's own name in
               // the map.
               ModuleSpecification addressModuleSpec = specs.getModuleTypeSpecById(deviceSpec.getAddressModuleSpecIndex());
               ModuleFamilySpecification addressFamilySpec = specs.getModuleFamilySpecById(addressModuleSpec.getFamilySpecIndex());
               results.add(familySpecToMap(addressFamilySpec, lexicon.get("VirtualModule.address.displayName"), filters.isEnabled(deviceClass, addressFamilySpec)));
            }

            // Same rule as the address module: -1 means there is no time module, and the lexicon
            // name replaces the family name.
            if (deviceSpec.getTimeModuleSpecIndex() > -1) {
               ModuleSpecification timeModuleSpec = specs.getModuleTypeSpecById(deviceSpec.getTimeModuleSpecIndex());
               ModuleFamilySpecification timeFamilySpec = specs.getModuleFamilySpecById(timeModuleSpec.getFamilySpecIndex());
               results.add(familySpecToMap(timeFamilySpec, lexicon.get("VirtualModule.time.displayName"), filters.isEnabled(deviceClass, timeFamilySpec)));
            }

            // Always sort by name ascending
            results.sort(Comparator.comparing(x -> (String) x.getOrDefault("name", "")));
         }
      }
      catch (Exception e)
      {
         // The caller cannot tell a failure from a missing controller spec, because both give
         // null.
         if (logger.isLoggable(Level.FINE))
         {
            logger.log(Level.FINE, "Failed to obtain module family specs for virtual points filter.", e);
         }
      }

      return results;
   }

   /**
    * Expects "targetHandle" and "familyIndex". Types are returned in ascending subtype-number
    * order, not by name. The filter is checked per subtype within the family. Returns null if any
    * step throws.
    */
   @NiagaraRpc(permissions = "unrestricted", transports = {@Transport(type = TransportType.fox)})
   public static List<Map<String, Object>> getModuleTypesForFamily(Map<String, Object> arg, Context cx) {
      List<Map<String, Object>> results = null;
      try
      {
         final VirtualPointFilterCollection filters = VirtualPointFilterCollection.getInstance();
         final String targetHandle = (String) arg.get("targetHandle");
         final BTrendDevice device = (BTrendDevice)BOrd.make("local:|station:|h:" + targetHandle).resolve().get();
         final BTrendNetwork network = TrendUtil.getTrendNetwork(device);
         // The argument must arrive as an Integer. A missing key gives a NullPointerException on
         // unboxing, and another numeric box type fails the cast; both end in a null result.
         final int familyIndex = (int) arg.get("familyIndex");
         final TrendSystemModelSpecs specs = network.getConstraintsDbService().getTsomSpecs();
         final ModuleFamilySpecification familySpec = specs.getModuleFamilySpecById(familyIndex);
         BPrimaryDeviceClassEnum deviceClass = device.getConfiguration().getIdentification().getDeviceGroup();

         results = specs.getModuleTypeSpecs(familyIndex)
               .sorted(Comparator.comparing(BaseCompositeElementSpec::getSubTypeNumber))
               .map(x -> moduleTypeSpecToMap(x, filters.isEnabled(deviceClass, familySpec, x.getSubTypeNumber(), true)))
               .collect(Collectors.toList());
      }
      catch (Exception e)
      {
         if (logger.isLoggable(Level.FINE))
         {
            logger.log(Level.FINE, "Failed to obtain module type specs for virtual points filter.", e);
         }
      }

      return results;
   }

   /**
    * Unlike the two family/type queries, this one starts with an empty list. A failure part way
    * through therefore returns the entries gathered so far, unsorted, instead of null.
    */
   @NiagaraRpc(permissions = "unrestricted", transports = {@Transport(type = TransportType.fox)})
   public static List<Map<String, Object>> getParamSpecsForModuleType(Map<String, Object> arg, Context cx) {
      List<Map<String, Object>> results = new ArrayList<>();
      try
      {
         final VirtualPointFilterCollection filters = VirtualPointFilterCollection.getInstance();
         final String targetHandle = (String) arg.get("targetHandle");
         final BTrendDevice device = (BTrendDevice) BOrd.make("local:|station:|h:" + targetHandle).resolve().get();
         final BTrendNetwork network = TrendUtil.getTrendNetwork(device);
         final int familySpecIndex = (int) arg.get("familySpecIndex");
         final int moduleTypeIndex = (int) arg.get("moduleTypeIndex");
         final TrendSystemModelSpecs specs = network.getConstraintsDbService().getTsomSpecs();
         final BPrimaryDeviceClassEnum deviceClass = device.getConfiguration().getIdentification().getDeviceGroup();
         final ModuleFamilySpecification familySpec = specs.getModuleFamilySpecById(familySpecIndex);
         final ModuleSpecification moduleSpec = specs.getModuleTypeSpecById(moduleTypeIndex);

         // Only parameters that are communicated to the OS are listed. Each parameter is checked
         // against a one-element path holding its text name, which is the level where top-level
         // module parameter filters are keyed.
         for (ParameterSpecification paramSpec : specs.getParametersForSpec(moduleSpec))
         {
            if (paramSpec.isCommunicatedToOs())
            {
               boolean enabled = filters.isEnabled(deviceClass,
                     familySpec.getFamilyIdentifier(),
                     moduleSpec.getSubTypeNumber(),
                     Collections.singletonList(new FilterParamPathElement(paramSpec.getTextName())),
                     true);
               // The "name" key is always set by paramSpecToMap, which keeps the sort that follows
               // from comparing a null name.
               results.add(paramSpecToMap(paramSpec, enabled));
            }
         }

         // Always sort by name ascending
         results.sort(Comparator.comparing(x -> (String) x.get("name")));
      }
      catch (Exception e)
      {
         if (logger.isLoggable(Level.FINE))
         {
            logger.log(Level.FINE, "Failed to obtain param specs for virtual points filter.", e);
         }
      }

      return results;
   }

   /**
    * Expects "moduleFamilyIdentifier", "moduleSubType", "paramSpecId" and a non-empty "paramPath".
    * The path's last element is swapped for the parameter's text name paired with each structured
    * subtype. For example, with path [P] and a parameter named X that has subtypes 1 and 3, the
    * checks use [X#1] and then [X#3]. An empty path makes the set call throw, which is caught,
    * leaving an empty result.
    */
   @NiagaraRpc(permissions = "unrestricted", transports = {@Transport(type = TransportType.fox)})
   public static List<Map<String, Object>> getStructuredParamTypesForFamily(Map<String, Object> arg, Context cx) {
      List<Map<String, Object>> results = new ArrayList<>();
      try
      {
         final VirtualPointFilterCollection filters = VirtualPointFilterCollection.getInstance();
         final String targetHandle = (String) arg.get("targetHandle");
         final BTrendDevice device = (BTrendDevice) BOrd.make("local:|station:|h:" + targetHandle).resolve().get();
         final BTrendNetwork network = TrendUtil.getTrendNetwork(device);
         final String moduleFamilyIdentifier = (String) arg.get("moduleFamilyIdentifier");
         final int moduleSubType = (int) arg.get("moduleSubType");
         final int paramSpecId = (int) arg.get("paramSpecId");
         // Raw path elements from the RPC map are converted to filter elements by
         // VirtualPointFilter. The cast is unchecked, so a wrong element type only shows up during
         // that conversion.
         final List<FilterParamPathElement> paramPath = VirtualPointFilter.rawParamPathToFilterElements((List<Object>) arg.get("paramPath"));
         final TrendSystemModelSpecs specs = network.getConstraintsDbService().getTsomSpecs();
         final BPrimaryDeviceClassEnum deviceClass = device.getConfiguration().getIdentification().getDeviceGroup();
         final ParameterSpecification paramSpec = specs.getParameterSpecById(paramSpecId);
         final StructuredParameterFamilySpec structuredParamFamilySpec = specs.getStructuredParameterFamilySpec(paramSpec);
         // Working copy whose last slot is overwritten on each loop pass; all earlier elements
         // stay as the client sent them.
         final ArrayList<FilterParamPathElement> tempPath = new ArrayList<>(paramPath);
         // The subtype sort fixes the result order; no name sort follows, unlike the parameter
         // queries.
         final List<StructuredParameterSpec> structuredParamSpecs = specs.getStructuredParameterTypeSpecs(structuredParamFamilySpec.getSpecIndex())
               .sorted(Comparator.comparing(BaseCompositeElementSpec::getSubTypeNumber))
               .collect(Collectors.toList());

         for (StructuredParameterSpec structuredParamSpec : structuredParamSpecs)
         {
            // Structured types with no parameters, or whose parameter lookup throws, are left out,
            // since there would be nothing to drill into.
            if (!hasParameterSpecs(specs, structuredParamSpec))
            {
               continue;
            }

            // Only the last path element changes, so each check shares the parent path and differs
            // only in the subtype number.
            tempPath.set(tempPath.size() - 1, new FilterParamPathElement(paramSpec.getTextName(),
                  structuredParamSpec.getSubTypeNumber()));
            boolean enabled = filters.isEnabled(deviceClass,
                  moduleFamilyIdentifier,
                  moduleSubType,
                  tempPath,
                  true);
            results.add(structuredParameterTypeSpecToMap(structuredParamSpec, enabled));
         }
      }
      catch (Exception e)
      {
         if (logger.isLoggable(Level.FINE))
         {
            logger.log(Level.FINE, "Failed to obtain structured parameter type specs for virtual points filter.", e);
         }
      }

      return results;
   }

   /**
    * A TsomSpecificationException is treated the same as an empty parameter list, so a spec the
    * model cannot resolve is skipped instead of aborting the whole query.
    */
   private static boolean hasParameterSpecs(TrendSystemModelSpecs specs, StructuredParameterSpec structuredParameterSpec)
   {
      try
      {
         return specs.getParametersForSpec(structuredParameterSpec).length > 0;
      }
      catch (TsomSpecificationException ex)
      {
         return false;
      }
   }

   // Note: this should only be used to retrieve properly nested params for structured param references
   // The filter state for top-level params is stored one level higher (e.g. the same logic used for retrieving top-level module params)
   @NiagaraRpc(permissions = "unrestricted", transports = {@Transport(type = TransportType.fox)})
   public static List<Map<String, Object>> getParamSpecsForStructuredParamType(Map<String, Object> arg, Context cx) {
      // Expects "moduleFamilyIdentifier", "moduleSubType", "paramPath" and
      // "structuredParamTypeIndex". The path is lengthened by one slot, and that slot is
      // overwritten with each nested parameter's name. For example, [X#3] becomes [X#3, $] and is
      // then checked as [X#3, Y] and [X#3, Z] for nested parameters Y and Z. A failure part way
      // through returns a partial, unsorted list.
      List<Map<String, Object>> results = new ArrayList<>();
      try
      {
         final VirtualPointFilterCollection filters = VirtualPointFilterCollection.getInstance();
         final String targetHandle = (String) arg.get("targetHandle");
         final BTrendDevice device = (BTrendDevice) BOrd.make("local:|station:|h:" + targetHandle).resolve().get();
         final BTrendNetwork network = TrendUtil.getTrendNetwork(device);
         final TrendSystemModelSpecs specs = network.getConstraintsDbService().getTsomSpecs();
         final BPrimaryDeviceClassEnum deviceClass = device.getConfiguration().getIdentification().getDeviceGroup();
         final String moduleFamilyIdentifier = (String) arg.get("moduleFamilyIdentifier");
         final int moduleSubType = (int) arg.get("moduleSubType");
         final List<FilterParamPathElement> paramPath =
               VirtualPointFilter.rawParamPathToFilterElements((List<Object>) arg.get("paramPath"));
         // If this array isn't expanded, the last item will be accidentally matched against e.g. the parent's subtype num.
         final ArrayList<FilterParamPathElement> tempPath = new ArrayList<>(paramPath);
         // Add an extra element: params for struct types are normally stored one level above.
         tempPath.add(new FilterParamPathElement("$"));
         // Read after the path is built. A bad index still throws inside the try, leaving an empty
         // result.
         final int structuredParamTypeIndex = (int) arg.get("structuredParamTypeIndex");
         final StructuredParameterSpec structuredParamSpec = specs.getStructuredParameterSpec(structuredParamTypeIndex);

         // Only parameters communicated to the OS are listed, matching the module-level parameter
         // query.
         for (ParameterSpecification paramSpec : specs.getParametersForSpec(structuredParamSpec))
         {
            if (paramSpec.isCommunicatedToOs())
            {
               // Only the appended slot is replaced, so the client's own path elements are never
               // altered.
               tempPath.set(tempPath.size() - 1, new FilterParamPathElement(paramSpec.getTextName()));
               boolean enabled = filters.isEnabled(deviceClass,
                     moduleFamilyIdentifier,
                     moduleSubType,
                     tempPath,
                     true);
               results.add(paramSpecToMap(paramSpec, enabled));
            }
         }

         // Always sort by name ascending
         results.sort(Comparator.comparing(x -> (String) x.get("name")));
      }
      catch (Exception e)
      {
         if (logger.isLoggable(Level.FINE))
         {
            logger.log(Level.FINE, "Failed to obtain parameter specs for virtual points filter.", e);
         }
      }

      return results;
   }

   /**
    * Expects "targetHandle" and "filters", a list of maps that are each decoded into a
    * VirtualPointFilter. The decoded list is handed to the shared collection for the device's
    * class together with the caller's context. A malformed map fails the whole update, so none of
    * the decoded filters reach the collection.
    */
   @NiagaraRpc(permissions = "unrestricted", transports = {@Transport(type = TransportType.fox)})
   public static void updateSpecFilters(Map<String, Object> arg, Context cx)
   {
      try
      {
         final String targetHandle = (String) arg.get("targetHandle");
         final BTrendDevice device = (BTrendDevice) BOrd.make("local:|station:|h:" + targetHandle).resolve().get();
         final BTrendNetwork network = TrendUtil.getTrendNetwork(device);
         network.getConstraintsDbService().getTsomSpecs();
         final List<VirtualPointFilter> filters = ((List<Map<String, Object>>) arg.get("filters"))
               .stream()
               .map(x -> VirtualPointFilter.decodeFromRpcMap(x))
               .collect(Collectors.toList());
         BPrimaryDeviceClassEnum deviceClass = device.getConfiguration().getIdentification().getDeviceGroup();
         VirtualPointFilterCollection.getInstance().update(deviceClass, filters, cx);
      }
      catch (Exception e)
      {
         if (logger.isLoggable(Level.FINE))
         {
            logger.log(Level.FINE, "Failed to update hidden spec filters.", e);
         }

         // Rethrown so the RPC caller sees the failure. Nothing in the try block throws a checked
         // exception, so the method needs no throws clause.
         throw e;
      }
   }

   /**
    * Passing a null name makes the overload below take the lexicon-or-family-name route.
    */
   private static Map<String, Object> familySpecToMap(ModuleFamilySpecification spec, boolean enabled)
   {
      return familySpecToMap(spec, null, enabled);
   }

   /**
    * The map carries "index", "identifier", "name" and "enabled". "identifier" is the family
    * identifier, which the structured parameter queries later take back as
    * "moduleFamilyIdentifier".
    */
   private static Map<String, Object> familySpecToMap(ModuleFamilySpecification spec, String name, boolean enabled)
   {
      Map<String, Object> map = new HashMap<>();
      map.put("index", spec.getSpecIndex());
      map.put("identifier", spec.getFamilyIdentifier());
      // For a family with spec index 7, the key is "VirtualModuleFamily.name.7". If the lexicon
      // has no such key, the spec's family name is used.
      map.put("name", name != null ? name :
            lexicon.get(String.format("VirtualModuleFamily.name.%d", spec.getSpecIndex()), spec.getFamilyName()));
      map.put("enabled", enabled);
      return map;
   }

   /**
    * The name key uses the module spec index, for example "VirtualModuleType.name.12", and falls
    * back to the spec's type name.
    */
   private static Map<String, Object> moduleTypeSpecToMap(ModuleSpecification spec, boolean enabled)
   {
      String name = lexicon.get(String.format("VirtualModuleType.name.%d", spec.getSpecIndex()), spec.getTypeName());
      return compositeElementSpecToMap(spec, name, enabled);
   }

   /**
    * The name key uses the structured parameter spec index and falls back to the spec's type name.
    */
   private static Map<String, Object> structuredParameterTypeSpecToMap(StructuredParameterSpec spec, boolean enabled)
   {
      String name = lexicon.get(String.format("VirtualStructuredParamType.name.%d", spec.getSpecIndex()), spec.getTypeName());
      return compositeElementSpecToMap(spec, name, enabled);
   }

   /**
    * The map carries "index", "name", "subType", "description" and "enabled". The client sends
    * "subType" back as "moduleSubType" and "index" as "structuredParamTypeIndex".
    */
   private static Map<String, Object> compositeElementSpecToMap(BaseCompositeElementSpec spec, String name, boolean enabled)
   {
      Map<String, Object> map = new HashMap<>();
      map.put("index", spec.getSpecIndex());
      map.put("name", name);
      map.put("subType", spec.getSubTypeNumber());
      map.put("description", spec.getDescription());
      map.put("enabled", enabled);
      return map;
   }

   /**
    * Name and description are localised by parameter index, not spec index, each falling back to
    * the spec's own text. "identifier" holds the text name, which is the value filter path
    * elements are built from.
    */
   private static Map<String, Object> paramSpecToMap(ParameterSpecification spec, boolean enabled)
   {
      Map<String, Object> map = new HashMap<>();
      String name = lexicon.get(String.format("VirtualParameter.name.%d", spec.getParamIndex()), spec.getTypeName());
      String desc = lexicon.get(String.format("VirtualParameter.desc.%d", spec.getParamIndex()), spec.getDescription());
      map.put("paramSpecIndex", spec.getParamIndex());
      map.put("name", name);
      map.put("identifier", spec.getTextName());
      map.put("dataType", spec.getDataType());
      map.put("description", desc);
      map.put("enabled", enabled);
      return map;
   }
}
