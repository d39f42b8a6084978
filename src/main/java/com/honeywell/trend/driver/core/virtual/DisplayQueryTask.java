/*
 * Reads, in two phases of text-comms requests, the display items of one directory on a Trend
 * device and the details of the modules they refer to. configureInitialRequestMessages sends one
 * request for the "~" entries. Its reply is turned into ResolvedDisplay objects in the displays
 * map, and createReferentItemRequests then queues a second batch asking each referent module for
 * its label, units and subtype parameters. Each request carries a QueryState tag, so
 * handleResponseReceived can tell which phase a reply belongs to. Second-phase replies fill in the
 * same ResolvedDisplay objects that results() exposes.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.AbstractSequencedMessageTask;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ModuleSplittingFrameGenerator;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.naming.SlotPath;

public class DisplayQueryTask
             extends AbstractSequencedMessageTask {
    /**
     * Passed as the requestData of each enqueued request and compared by identity in
     * handleResponseReceived to pick the phase.
     */
    private enum QueryState {
        READING_DISPLAY_ITEMS,
        READING_REFERENT_MODULES
    }
    
    /**
     * Directory instance whose items are wanted: it goes into the request text, filters the
     * returned R fields and appears in the failure log message.
     */
    private final int directory;
    private final TrendDeviceAddress address;

    /**
     * Keyed by the matched specifier text, so an item such as "A16" replaces any earlier entry
     * with the same key. TreeMap ordering is by string, so "A16" sorts before "A2". Phase two
     * looks displays up by the reply module's getFullNameAndItemIndex(), so only replies whose
     * value equals a stored key are used.
     */
    private final Map<String, BPlantViewVirtualGateway.ResolvedDisplay> displays = new TreeMap<>();
    private final ControllerSpecification controllerSpec;
    private final TrendSystemModelSpecs moduleSpecs;

    /**
     * Used with matches(), so the whole specifier must be one ASCII letter followed by digits:
     * "A16" gives groups "A" and "16", while "AB1" or "A16,2" are rejected.
     */
    private static final Pattern modulePattern = Pattern.compile("([A-Za-z])(\\d+)");

    
    public DisplayQueryTask(int directory, TrendDeviceAddress address, ControllerSpecification controllerSpec, TrendSystemModelSpecs moduleSpecs,
                            MessageCommunicator communicator, TrendContextualisedLogger logger) {
        super(communicator, logger);

        this.directory = directory;
        this.address = address;
        
        this.controllerSpec = controllerSpec;
        this.moduleSpecs = moduleSpecs;
    }
    
    
    
    /**
     * Read-only view over the live map values; before the phase-two replies arrive, the displays
     * lack label, units and subtype.
     */
    public Collection<BPlantViewVirtualGateway.ResolvedDisplay> results() {
        return Collections.unmodifiableCollection(displays.values());
    }
    
    
    
    /**
     * The single initial request is tagged READING_DISPLAY_ITEMS, so its reply takes the first
     * branch of handleResponseReceived.
     */
    @Override
    protected void configureInitialRequestMessages() {
        // Read the ~ entries for the display items in this directory, with their I= and R= fields.
        // The I= field gives the module specifier of the display item (e.g. A16). Once this is
        // resolved, we can initiate requests to read the attributes we need for the display item.
        //      ~{R=dir}(I,R),T(H)
        
        enqueueRequest(TransactionPriority.HIGH, new TextCommsRequest('7', address, (byte) 5, String.format("~{R=%d}(I,R),T(H)", directory)),
                       Timeouts.DEFAULT_REQ, QueryState.READING_DISPLAY_ITEMS
        );
    }
    
    @Override
    protected void handleResponseReceived(ResponseMessage reply, RequestMessage request, Object requestData) {
        AttributeCommsResponse response = (AttributeCommsResponse) reply;
        
        StrategyElementTreeRoot sete = response.getSETR();

        // The tag check relies on the two QueryState constants being the only requestData values
        // enqueued by this task.
        if (requestData == QueryState.READING_DISPLAY_ITEMS) {
            for (ModuleElement module : sete.modules("~")) {
                ParameterElement rParam = module.parameter("R");
                // R holds the directory instance each returned display item belongs to.
                int displayDirInstance = ParameterValue.toInt(rParam.getParameterValue());
                
                // Only interested in stuff in our directory..
                if (displayDirInstance != directory) {
                    continue;
                }
                
                ParameterElement iParam = module.parameter("I");
                String itemSpec = ParameterValue.toString(iParam.getParameterValue());
                
                Matcher m = modulePattern.matcher(itemSpec);
                if (!m.matches()) {
                    continue;
                }
                
                // The item index is -1 because the pattern admits no item-index part; e.g. "A16"
                // becomes name "A", index 16.
                BPlantViewVirtualGateway.ResolvedDisplay disp = new BPlantViewVirtualGateway.ResolvedDisplay(m.group(1), Integer.parseInt(m.group(2)), -1);
                disp.setParentDirInstance(directory);
                
                // group(0) is the whole specifier, since matches() succeeded on the full string.
                displays.put(m.group(0), disp);
            }
            
            // Now queue requests for the label, units and subtype parameters of the referent items
            createReferentItemRequests();
        }
        else {   // must be QueryState.READING_REFERENT_MODULES..
            for (ModuleElement module : sete.modules()) {          
                // getOrDefault with a null default behaves as get here.
                BPlantViewVirtualGateway.ResolvedDisplay display = displays.getOrDefault(module.getFullNameAndItemIndex(), null);
                
                // Ignore any module that doesn't match a display item we resolved
                if (display == null) {
                    continue;
                }
                
                // The parameter specs are set in createReferentItemRequests; they stay null when
                // the family spec lacks that parameter or no family spec was found, so that field
                // is left unset.
                if (display.labelParamSpec != null) {
                    ParameterElement descParam = module.parameter(display.labelParamSpec.getTextName());
                    if ((descParam != null) && (!descParam.getParameterValue().isInvalid())) {
                        // The label is trimmed, and the slot path is derived from it, so the
                        // display is named after its label rather than its specifier whenever a
                        // valid label is read.
                        display.setLabel(ParameterValue.toString(descParam.getParameterValue()).trim());
                        display.setSlotPath(SlotPath.escape(display.getLabel()));
                    }
                }
                
                if (display.unitsParamSpec != null) {
                    ParameterElement descParam = module.parameter(display.unitsParamSpec.getTextName());
                    if ((descParam != null) && (!descParam.getParameterValue().isInvalid())) {
                        // Units are stored as received, without the trimming applied to the label.
                        display.setUnits(ParameterValue.toString(descParam.getParameterValue()));
                    }
                }
                
                if (display.subTypeParamSpec != null) {
                    ParameterElement subTypeParam = module.parameter(display.subTypeParamSpec.getTextName());
                    if ((subTypeParam != null) && (!subTypeParam.getParameterValue().isInvalid())) {
                        display.setSubType(ParameterValue.toInt(subTypeParam.getParameterValue()));
                    }
                }
            }
        }
    }
    
    /**
     * Builds one module element per display that has a family specification, listing only the
     * parameters that family defines. The tree is then visited by ModuleSplittingFrameGenerator,
     * and every request it yields is queued as a READING_REFERENT_MODULES request. The parameter
     * specs stored on each display here are what the phase-two branch later reads back.
     */
    private void createReferentItemRequests() {
        StrategyElementTreeRoot sete = new StrategyElementTreeRoot();
        
        for (BPlantViewVirtualGateway.ResolvedDisplay disp : displays.values()) {
            try {
                ModuleElement module = new ModuleElement(disp.getName(), disp.getIndex(), -1);

                ModuleFamily moduleFamily = ModuleFamily.moduleFamilyFromTextCommsName(disp.getName());
                // A missing family specification becomes null and excludes the display from phase
                // two.
                ModuleFamilySpecification familySpec = moduleSpecs.getModuleFamilySpec(controllerSpec, moduleFamily).orElse(null);
                
                // Display items referring to modules without a family specification are not requested
                if (familySpec != null) {
                    // An index above -1 means the family defines a label parameter; -1 means it
                    // has none.
                    if (familySpec.getLabelParameterSpecIndex() > -1) {
                        disp.labelParamSpec = moduleSpecs.getParameterSpecById(familySpec.getLabelParameterSpecIndex());
                        module.addElement(new ParameterElement(disp.labelParamSpec.getTextName(), -1, -1, ParameterType.DEFAULT));
                    }

                    if (familySpec.getUnitParameterSpecIndex() > -1) {
                        disp.unitsParamSpec = moduleSpecs.getParameterSpecById(familySpec.getUnitParameterSpecIndex());
                        module.addElement(new ParameterElement(disp.unitsParamSpec.getTextName(), -1, -1, ParameterType.DEFAULT));
                    }

                    // Subtype presence is decided by isSubTyped() rather than by an index check.
                    if (familySpec.isSubTyped()) {
                        disp.subTypeParamSpec = moduleSpecs.getParameterSpecById(familySpec.getSubTypeParameterSpecIndex());
                        module.addElement(new ParameterElement(disp.subTypeParamSpec.getTextName(), -1, -1, ParameterType.DEFAULT));
                    }

                    // Added even when no parameters were added, as long as the family spec exists.
                    sete.addElement(module);
                }
            }
            catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Unexpected error generating display item requests.", e);
                }
                
                // Just log and continue.. parameter requests for the display item have not been queued.
            }
        }

        ModuleSplittingFrameGenerator fvisitor = new ModuleSplittingFrameGenerator(address);
        sete.accept(fvisitor);

        // All generated requests share HIGH priority and the same phase tag.
        fvisitor.getRequests().forEach((req) -> enqueueRequest(TransactionPriority.HIGH, req, Timeouts.DEFAULT_REQ, QueryState.READING_REFERENT_MODULES));
    }

    /**
     * Every failure in either phase is logged at INFO and answered with false. The message always
     * refers to the directory, even for referent-module requests.
     */
    @Override
    // Extends abstract class method.
    protected boolean handleRequestFailure(Throwable fault,
                                           RequestMessage request,
                                           Object requestData) {        
        if (logger.isLoggable(Level.INFO)) {
            logger.info(String.format("Failed to query display items in directory %d, reason = %s.", directory, fault.getMessage()));
        }
        
        return false;
    }
}
