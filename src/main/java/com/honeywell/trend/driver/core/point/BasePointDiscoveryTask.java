/*
 * Builds discovered point records from the modules a Trend device reports, and turns directory and
 * display modules into a tree. The constructor resolves the device and controller specifications
 * once, and later calls read them. makeModuleEnumerator chooses how modules are enumerated, and
 * getDiscoveryParametersForModuleFamily chooses which parameters to request for each family.
 * makeDiscoveredPoint then maps each returned ModuleElement to a BDiscoveredPoint, setting its
 * value type, writability and facets. The directory helpers work on dirsByInstance, which must be
 * filled before setDirectoryParents and getRootDirectories are called.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.comm.support.enumerators.AttributeModuleEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.ListWalkModuleEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumerator;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.jobs.DiscoverySupport;
import com.honeywell.trend.driver.core.jobs.ModuleDiscoveryTask;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.specs.tsom.TrendUnitsLookup;
import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

abstract class BasePointDiscoveryTask implements ModuleDiscoveryTask, DiscoverySupport {
    /**
     * Resolves both specifications here so each discovered module does not look them up again. If
     * the specification lookup throws, both fields stay null, and later code that reads them must
     * handle that; an empty Optional leaves only controllerSpec null.
     */
    protected BasePointDiscoveryTask(BTrendDevice device, TrendSystemModelSpecs specs, PointDiscoveryTaskHost host) {
        this.device = device;
        this.specs = specs;
        this.host = host;
        try {
            BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();
            this.deviceSpec = identity.getDeviceSpecification(specs);
            this.controllerSpec = specs.getControllerSpec(deviceSpec.getSpecIndex(), identity.getVersionString())
                                       .orElse(null);
        } catch (TsomSpecificationException e) {
            this.deviceSpec = null;
            this.controllerSpec = null;
        }
    }

    @Override
    public String getName() {
        return "Points";
    }

    @Override
    public DeviceSpecification getDeviceSpec() {
        return this.deviceSpec;
    }

    /**
     * Uses the list-walk enumerator only when a device specification is present and reports
     * structured comms list-walk support; a null deviceSpec falls back to the attribute
     * enumerator. Both enumerators get the same address, family, parameters, point-discovery
     * logger and arg.
     */
    protected ModuleFamilyEnumerator makeModuleEnumerator(ModuleFamily moduleFamily, String parameters,
                                                          MessageCommunicator communicator, Object arg) {
        ModuleFamilyEnumerator enumerator;
        if (this.deviceSpec != null && this.deviceSpec.supportsStructuredCommsListWalk()) {
            enumerator = new ListWalkModuleEnumerator(communicator, device.getConfiguration().getDeviceAddress(),
                                                      moduleFamily, parameters,
                                                      TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_POINT_DISCOVERY,
                                                                             device.getLoggerPrefix()), arg);
        } else {
            enumerator = new AttributeModuleEnumerator(communicator, device.getConfiguration().getDeviceAddress(),
                                                       moduleFamily, parameters,
                                                       TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_POINT_DISCOVERY,
                                                                              device.getLoggerPrefix()), arg);
        }
        return enumerator;
    }

    /**
     * The result is the comma-separated parameter list requested for each module of the family,
     * and it must include every attribute the matching configure method reads. For example, a
     * DRIVER on a device with multi-state support requests "$,Y,g,J,K", which covers the label,
     * the sub-type, the states category and the off/on texts. Without that support it requests
     * only "$,Y".
     */
    protected String getDiscoveryParametersForModuleFamily(ModuleFamily family) {
        switch (family) {
            case SENSOR:
                return "$,I,%,H,L";
            case DRIVER:
                return supportsMultiStatePoints() ? "$,Y,g,J,K" : "$,Y";
            case DIGITAL_DRIVER:
                return "$,Y";
            case KNOB:
                return "$,%,T,B";
            case DIGITAL_INPUT:
            case SWITCH:
                return supportsDigitalStateText() ? "$,J,K" : "$";
            case DIRECTORY:
                return "$,P,R";
            case DISPLAY:
                return "P,R,I";
            case MULTI_STATE_CATEGORY:
                return "T";
            case MULTI_STATE_INPUT:
                return "$,I,g";
            case MULTI_STATE_SELECTOR:
                return "$,g,P";
            default:
                return "$";
        }
    }

    /**
     * Returns null for a null element or a negative index, so callers must skip null results. The
     * point reference joins the module name and index, for example "S" and 7 give "S7".
     * Writability starts from the device's structured-comms flag, and configureKnob and
     * configureSwitch then force it to true. Families with no configure branch keep only the
     * common settings.
     */
    protected BDiscoveredPoint makeDiscoveredPoint(ModuleElement moduleElement) {
        BDiscoveredPoint point = null;
        if (null != moduleElement && moduleElement.getElementIndex() > -1) {
            ModuleFamily family = ModuleFamily.moduleFamilyFromModuleName(moduleElement.getElementName());
            point = new BDiscoveredPoint();
            point.setLabel(getPointLabel(moduleElement));
            point.setPointReference(moduleElement.getElementName() + moduleElement.getElementIndex());
            point.setModuleType(moduleElement.getElementName());
            point.setModuleNumber(moduleElement.getElementIndex());
            point.setIsWritable(this.deviceSpec != null && this.deviceSpec.getCommsStructured());
            // Attaches a copy of the element together with its ancestors, so the point does not
            // hold the enumerator's own element. It also attaches the family specification, or
            // null when the controller specification has none.
            point.setAsModule(this.specs.getModuleFamilySpec(this.controllerSpec, family).orElse(null),
                              (ModuleElement)moduleElement.cloneSelfAndAncestors());
            if (family == ModuleFamily.SENSOR) {
                configureSensor(moduleElement, point);
            } else if (family == ModuleFamily.KNOB) {
                configureKnob(moduleElement, point);
            } else if (family == ModuleFamily.DRIVER) {
                configureDriver(moduleElement, point);
            } else if (family == ModuleFamily.SWITCH) {
                configureSwitch(moduleElement, point);
            } else if (family == ModuleFamily.DIGITAL_INPUT) {
                configureDigitalInput(moduleElement, point);
            } else if (family == ModuleFamily.MULTI_STATE_INPUT) {
                configureMultiStateInput(moduleElement, point);
            } else if (family == ModuleFamily.MULTI_STATE_SELECTOR) {
                configureMultiStateSelector(moduleElement, point);
            }
        }
        return point;
    }

    /**
     * Sub-type "I" selects the value type: any value above 1 makes a one-bit point, while 0, 1, an
     * absent value (-1) or a read failure make a double.
     */
    private static void configureSensor(ModuleElement moduleElement, BDiscoveredPoint point) {
        try {
            int type = TrendUtil.extractIntAttributeFromModule(moduleElement, "I", -1);
            point.setSubType(type);
            if (type > 1) {
                point.setValueDataType(ParameterValueType.BIT_STRING_1_BIT.getOrdinal());
            } else {
                point.setValueDataType(ParameterValueType.DOUBLE.getOrdinal());
            }
        } catch (Exception e) { point.setValueDataType(ParameterValueType.DOUBLE.getOrdinal()); }

        try {
            double highLimit = TrendUtil.extractDoubleAttributeFromModule(moduleElement, "H", 0.0);
            double lowLimit = TrendUtil.extractDoubleAttributeFromModule(moduleElement, "L", 0.0);
            // When both limits are 0, for example when H and L are absent, they are read as
            // unbounded and set to +/-infinity rather than a 0..0 range.
            if (Double.compare(highLimit, 0.0) == 0 && Double.compare(lowLimit, 0.0) == 0) {
                highLimit = Double.POSITIVE_INFINITY;
                lowLimit = Double.NEGATIVE_INFINITY;
            }
            String moduleUnits = TrendUtil.extractStringAttributeFromModule(moduleElement, "%", "");
            BUnit unit = TrendUnitsLookup.getInstance().getBUnitsFromString(moduleUnits);
            point.updateNumericFacets(highLimit, lowLimit, unit);
        } catch (Exception e) {
            BFacets facets = makeDefaultNumericFacets();
            point.setFacets(facets);
        }
    }

    /**
     * Knobs are always written as doubles and are always writable, whatever the device's comms
     * flag. Top and bottom of range are handled the same way as sensor limits: if both are 0, the
     * range is unbounded.
     */
    private static void configureKnob(ModuleElement moduleElement, BDiscoveredPoint point) {
        point.setValueDataType(ParameterValueType.DOUBLE.getOrdinal());
        point.setIsWritable(true);
        try {
            double topOfRange = TrendUtil.extractDoubleAttributeFromModule(moduleElement, "T", 0.0);
            double bottomOfRange = TrendUtil.extractDoubleAttributeFromModule(moduleElement, "B", 0.0);
            if (Double.compare(topOfRange, 0.0) == 0 && Double.compare(bottomOfRange, 0.0) == 0) {
                topOfRange = Double.POSITIVE_INFINITY;
                bottomOfRange = Double.NEGATIVE_INFINITY;
            }
            String moduleUnits = TrendUtil.extractStringAttributeFromModule(moduleElement, "%", "");
            BUnit unit = TrendUnitsLookup.getInstance().getBUnitsFromString(moduleUnits);
            point.updateNumericFacets(topOfRange, bottomOfRange, unit);
        } catch (Exception e) {
            point.setFacets(makeDefaultNumericFacets());
        }
    }

    /**
     * The branch depends on sub-type "Y". A value of 1 makes a boolean point. A value of 9 makes a
     * multi-state point, but only when the device supports it. Any other value, or a failure to
     * read it, makes an analogue point with a 0-100 percent range. Sub-type 5 with state-text
     * support is instead set to a one-bit type with on/off texts and skips the analogue path
     * below.
     */
    private void configureDriver(ModuleElement moduleElement, BDiscoveredPoint point) {
        boolean isAnalogue = false;
        try {
            int subType = TrendUtil.extractIntAttributeFromModule(moduleElement, "Y", -1);
            point.setSubType(subType);
            if (subType == 1) {
                point.setValueDataType(ParameterValueType.BIT_STRING_1_BIT.getOrdinal());
                point.setFacets(makeDefaultBooleanFacets());
                if (supportsDigitalStateText()) {
                    trySetBooleanStateTextFacets(moduleElement, point);
                }
            } else if (subType == 9 && supportsMultiStatePoints()) {
                configureMultiStatePoint(moduleElement, point);
            } else {
                isAnalogue = true;
                point.setValueDataType(ParameterValueType.DOUBLE.getOrdinal());
                if (subType == 5 && supportsDigitalStateText()) {
                    isAnalogue = false;
                    point.setValueDataType(ParameterValueType.BIT_STRING_1_BIT.getOrdinal());
                    trySetBooleanStateTextFacets(moduleElement, point);
                }
            }
            // Adds a "subType" facet to whatever facets the branch produced. An absent attribute
            // (-1) adds nothing.
            if (subType != -1) {
                BFacets facets = BFacets.make(point.getFacets(), BFacets.DEFAULT);
                facets = BFacets.make(facets, BFacets.make("subType", subType));
                point.setFacets(facets);
            }
        } catch (Exception e) {
            isAnalogue = true;
            point.setValueDataType(ParameterValueType.DOUBLE.getOrdinal());
        }

        // The percent range is applied after the branch above, so for analogue points it runs
        // after any state-text or subType facets were set.
        if (isAnalogue) {
            try {
                double MIN_PERCENT = 0.0;
                double MAX_PERCENT = 100.0;
                String moduleUnits = "%";
                BUnit unit = TrendUnitsLookup.getInstance().getBUnitsFromString(moduleUnits);
                point.updateNumericFacets(MAX_PERCENT, MIN_PERCENT, unit);
            } catch (Exception e) {
                point.setFacets(makeDefaultNumericFacets());
            }
        }
    }

    /**
     * Switches are always writable one-bit points. The default on/off texts are replaced only when
     * the module provides its own.
     */
    private void configureSwitch(ModuleElement moduleElement, BDiscoveredPoint point) {
        point.setIsWritable(true);
        point.setValueDataType(ParameterValueType.BIT_STRING_1_BIT.getOrdinal());
        point.setFacets(makeDefaultBooleanFacets());
        trySetBooleanStateTextFacets(moduleElement, point);
    }

    private void configureDigitalInput(ModuleElement moduleElement, BDiscoveredPoint point) {
        point.setValueDataType(ParameterValueType.BIT_STRING_1_BIT.getOrdinal());
        point.setFacets(makeDefaultBooleanFacets());
        trySetBooleanStateTextFacets(moduleElement, point);
    }

    /**
     * Records multi-state input sub-type "I" (-1 when absent) before applying the shared
     * multi-state setup.
     */
    private void configureMultiStateInput(ModuleElement moduleElement, BDiscoveredPoint point) {
        int subType = TrendUtil.extractIntAttributeFromModule(moduleElement, "I", -1);
        point.setSubType(subType);
        configureMultiStatePoint(moduleElement, point);
    }

    private void configureMultiStateSelector(ModuleElement moduleElement, BDiscoveredPoint point) {
        configureMultiStatePoint(moduleElement, point);
    }

    /**
     * States category "g" selects an enum range stored in the device facets under "y" plus the
     * category. For example, category 3 reads key "y3". A category of 0 or less, a missing key or
     * a value that is not an enum range leaves the facets unchanged, apart from the LONG_INT value
     * type. A copy of the range is used, so the point does not share the device's instance.
     */
    private void configureMultiStatePoint(ModuleElement moduleElement, BDiscoveredPoint point) {
        point.setValueDataType(ParameterValueType.LONG_INT.getOrdinal());
        int statesCategory = TrendUtil.extractIntAttributeFromModule(moduleElement, "g", 0);
        if (statesCategory > 0) {
            BFacets facets = device.getConfiguration().getDeviceFacets();
            String key = "y" + statesCategory;
            BObject value = facets.get(key);
            if (value instanceof BEnumRange) {
                point.setFacets(BFacets.makeEnum((BEnumRange)((BSimple)value).newCopy(true)));
            }
        }
    }

    /**
     * Checks the device capability here as well, so callers can call this unconditionally. Custom
     * texts are applied only when both the off text "J" and the on text "K" are non-empty. They
     * are merged over the existing facets, with "K" as the true text.
     */
    private void trySetBooleanStateTextFacets(ModuleElement moduleElement, BDiscoveredPoint point) {
        if (supportsDigitalStateText()) {
            String offText = TrendUtil.extractStringAttributeFromModule(moduleElement, "J", "");
            String onText = TrendUtil.extractStringAttributeFromModule(moduleElement, "K", "");
            if (! offText.isEmpty() && ! onText.isEmpty()) {
                BFacets facets = BFacets.make(point.getFacets(), BFacets.DEFAULT);
                facets = BFacets.make(facets, BFacets.makeBoolean(onText, offText));
                point.setFacets(facets);
            }
        }
    }

    /**
     * Uses the module's "$" label after trimming it. If the label is blank or absent, builds a
     * name from the module name and index, padded to MODULE_NAME_ZERO_PAD_LENGTH.
     */
    private static String getPointLabel(ModuleElement moduleElement) {
        String label = TrendUtil.extractStringAttributeFromModule(moduleElement, "$", "").trim();
        label = ! label.isEmpty() ? label :
                TrendUtil.formSlotName(moduleElement.getElementName(), moduleElement.getElementIndex(),
                                       MODULE_NAME_ZERO_PAD_LENGTH);
        return label;
    }

    /**
     * Fallback facets used when limits or units cannot be read: default units, an unbounded range
     * and one decimal place.
     */
    private static BFacets makeDefaultNumericFacets() {
        return BFacets.make(new String[]{"units", "min", "max", "precision"},
                            new BIDataValue[]{BUnit.DEFAULT,
                                              BDouble.NEGATIVE_INFINITY,
                                              BDouble.POSITIVE_INFINITY,
                                              BInteger.make(1)});
    }

    /**
     * The default on/off texts come from the lexicon, so they follow the lexicon's entries and are
     * not fixed here.
     */
    private static BFacets makeDefaultBooleanFacets() {
        return BFacets.makeBoolean(lex.get("Trend.defaultOnText"), lex.get("Trend.defaultOffText"));
    }

    /**
     * Tree node built from one directory module. children and displays start empty and are filled
     * only by setDirectoryParents and addDisplayToParent.
     */
    protected static class Directory {
        protected int instance;
        protected int parentInstance;
        protected int pin;
        protected String label;
        protected List<Directory> children = new ArrayList<>();
        protected List<Display> displays = new ArrayList<>();
    }

    protected static class Display {
        protected int parentDir;
        protected int pin;
        protected String item;
    }

    /**
     * Maps "$" to the label, "P" to pin and "R" to the parent instance. Absent or invalid values
     * become "" or -1.
     */
    protected static Directory toDirectory(ModuleElement module) {
        Directory dir = new Directory();
        dir.instance = module.getElementIndex();
        dir.label = stringParam(module, "$");
        dir.pin = intParam(module, "P");
        dir.parentInstance = intParam(module, "R");
        return dir;
    }

    /**
     * Maps "I" to the item, "P" to pin and "R" to the parent directory, with the same "" and -1
     * defaults as directories.
     */
    protected static Display toDisplay(ModuleElement module) {
        Display display = new Display();
        display.item = stringParam(module, "I");
        display.pin = intParam(module, "P");
        display.parentDir = intParam(module, "R");
        return display;
    }

    /**
     * Links a directory under its parent only when the parent's instance is not negative, present in
     * the map and different from its own. Each call appends again, so calling it twice on the same
     * map adds each child twice.
     */
    protected void setDirectoryParents() {
        dirsByInstance.forEach((instance, dir) -> {
            if (dir.parentInstance >= 0 && dirsByInstance.containsKey(dir.parentInstance) &&
                dir.parentInstance != dir.instance) {
                Directory parent = dirsByInstance.get(dir.parentInstance);
                parent.children.add(dir);
            }
        });
    }

    /**
     * A display whose parent directory is not in dirsByInstance, including one with parentDir -1,
     * is dropped without notice.
     */
    protected void addDisplayToParent(Display display) {
        if (dirsByInstance.containsKey(display.parentDir)) {
            dirsByInstance.get(display.parentDir).displays.add(display);
        }
    }

    /**
     * A directory counts as a root when it names itself as its parent or has instance 0. A
     * directory whose parent is missing from the map is neither a root nor anyone's child, so it
     * does not appear in the tree.
     */
    protected List<Directory> getRootDirectories() {
        return dirsByInstance.values().stream()
                             .filter(x -> x.instance == x.parentInstance || x.instance == 0)
                             .collect(Collectors.toList());
    }

    /**
     * Returns "" instead of null for absent or invalid values, so callers never need a null check.
     */
    private static String stringParam(ModuleElement module, String param) {
        ParameterValue val = module.parameter(param).getParameterValue();
        if (val != null && ! val.isInvalid()) {
            return ParameterValue.toString(val);
        }
        return "";
    }

    /**
     * Returns -1 for absent or invalid values. The tree helpers rely on this, because -1 never
     * passes the non-negative parent check.
     */
    private static int intParam(ModuleElement module, String param) {
        ParameterValue val = module.parameter(param).getParameterValue();
        if (val != null && ! val.isInvalid()) {
            return ParameterValue.toInt(val);
        }
        return -1;
    }

    /**
     * Any IQ5 qualifies. An IQ4 qualifies only when its firmware version number is 350 or higher.
     */
    protected boolean supportsStatesCategoryModules() {
        if (deviceSpec.getAnyIq5()) {
            return true;
        }
        if (deviceSpec.getAnyIq4() && deviceSpec.getFirmwareVersion().intValue() >= 350) {
            return true;
        }
        return false;
    }

    protected final BTrendDevice device;
    protected final TrendSystemModelSpecs specs;
    /**
     * Not final, because it is assigned in both the try and the catch of the constructor.
     */
    protected DeviceSpecification deviceSpec;
    protected ControllerSpecification controllerSpec;
    protected final PointDiscoveryTaskHost host;
    /**
     * Directories keyed by instance number. They must be added before parents are linked, displays
     * are attached or roots are queried.
     */
    protected final Map<Integer, Directory> dirsByInstance = new HashMap<>();

    /**
     * Pad length passed to formSlotName when a module has no label of its own.
     */
    private static final int MODULE_NAME_ZERO_PAD_LENGTH = 4;
    protected static final Lexicon lex = Lexicon.make(BasePointDiscoveryTask.class);
}
