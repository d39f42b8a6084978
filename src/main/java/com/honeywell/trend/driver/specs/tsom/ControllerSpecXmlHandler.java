/*
 * Builds ControllerSpecification objects from a SAX parse: a ControllerSpec start tag creates the
 * current spec, each ModuleCountsSpec tag adds one module family count to it, and the
 * ControllerSpec end tag files the spec by its index. The results are read through
 * getControllerSpecs once parsing has finished.
 */
package com.honeywell.trend.driver.specs.tsom;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ControllerSpecXmlHandler extends DefaultHandler {

    // element name in XML file
    private static final String ELEM_NAME_CONTROLLER_SPEC = "ControllerSpec";
    private static final String ELEM_NAME_MODULE_COUNTS_SPEC = "ModuleCountsSpec";

    private ControllerSpecification activeSpec;
    /**
     * Keyed by controller spec index in ascending order; a later ControllerSpec with the same
     * index replaces the earlier one.
     */
    private final TreeMap<Integer, ControllerSpecification> specs = new TreeMap<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (ELEM_NAME_CONTROLLER_SPEC.equals(qName)) {
            // handle as ControllerSpec

            int controllerSpecIdx = Integer.parseInt(attributes.getValue("ControllerSpecIndex"));
            // Integer.parseInt throws NumberFormatException, which is not caught here, when an
            // index attribute is missing or not a decimal number.
            int deviceSpecIdx = Integer.parseInt(attributes.getValue("DeviceSpecIndex"));
            String versionStr = attributes.getValue("VersionString");

            activeSpec = new ControllerSpecification(controllerSpecIdx, deviceSpecIdx, versionStr);

        } else if (ELEM_NAME_MODULE_COUNTS_SPEC.equals(qName)) {
            // handle as ModuleCountsSpec

            short instanceCount = Short.parseShort(attributes.getValue("Count"));
            // Both values are parsed as short, so anything outside -32768 to 32767 throws
            // NumberFormatException before being widened to int by setInstanceCount.
            short moduleFamilySpecIdx = Short.parseShort(attributes.getValue("ModuleFamilySpecIndex"));

            activeSpec.setInstanceCount(moduleFamilySpecIdx, instanceCount);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // store the completed ControllerSpec
        if (ELEM_NAME_CONTROLLER_SPEC.equals(qName)) {
            specs.put(activeSpec.getSpecIndex(), activeSpec);
            // Clearing the current spec marks that no ControllerSpec is open until the next start
            // tag.
            activeSpec = null;
        }
    }

    /**
     * Gets the set of ControllerSpecification instances read from the XML file.
     *
     * @return Unmodifiable map of the ControllerSpecification instances, keyed by spec index.
     */
    public final SortedMap<Integer, ControllerSpecification> getControllerSpecs() {
        // The unmodifiable map is a view over the live map, not a copy.
        return Collections.unmodifiableSortedMap(this.specs);
    }
}
