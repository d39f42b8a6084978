/*
 * Builds a list of DeviceSpecification objects from a SAX parse of device spec XML. A DeviceSpec
 * start tag creates the current spec from its required attributes, then handleDeviceSpec and
 * resolveFirmwareVersion copy the optional ones; a DeviceClass tag sets every device class flag on
 * the current spec through getBoolean; the DeviceSpec end tag appends the finished spec. Element
 * names are matched ignoring case, while attribute names are passed to the lookup exactly as
 * written.
 */
package com.honeywell.trend.driver.specs.tsom;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceSpecXmlHandler extends DefaultHandler {

    // element name in XML file
    private static final String ELEM_NAME_DEVICE_SPEC = "DeviceSpec";
    private static final String ELEM_NAME_DEVICE_CLASS_SPEC = "DeviceClass";

    /**
     * Holds the spec between its DeviceSpec start and end tags; the DeviceClass handler writes
     * into whichever spec is current.
     */
    private DeviceSpecification activeSpec;
    /**
     * A list keeps document order and keeps entries with repeated spec indices, unlike the
     * index-keyed map used for controller specs.
     */
    private final LinkedList<DeviceSpecification> specs = new LinkedList<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // handle as DeviceSpec?

        if (ELEM_NAME_DEVICE_SPEC.equalsIgnoreCase(qName)) {
            // handle as DeviceSpec

            int specIdx = Integer.parseInt(attributes.getValue("DeviceSpecIndex"));
            // Only the first character of WCommsLetter is used; an empty value throws
            // StringIndexOutOfBoundsException.
            char wcommsLetter = attributes.getValue("WCommsLetter").charAt(0);
            String shortDesc = attributes.getValue("WCommsShortName");
            String longDesc = attributes.getValue("WCommsLongName");

            activeSpec = new DeviceSpecification(specIdx, wcommsLetter, shortDesc, longDesc);
            // The optional attributes are applied only after the spec exists, because
            // handleDeviceSpec writes into activeSpec.
            handleDeviceSpec(attributes);

        } else if (ELEM_NAME_DEVICE_CLASS_SPEC.equalsIgnoreCase(qName)) {
            // handle as DeviceClass

            handleDeviceClassFlags(attributes);
        }
    }

    /**
     * Handles the optional attributes of the DeviceSpec XML tag.
     * @param attributes The attributes of the tag.
     */
    private void handleDeviceSpec(Attributes attributes) throws SAXException {

        // getValue returns null for any of these attributes that are absent, which is why each one
        // is null-checked below.
        String diallerCharacter = attributes.getValue("WCommsDiallerCharacter");
        String deviceSubTypeCharacter = attributes.getValue("WCommsSubType");
        String addressModuleIndex = attributes.getValue("AddressModuleSpecIndex");
        String timeModuleIndex = attributes.getValue("TimeModuleSpecIndex");
        String controllerBuilderPID = attributes.getValue("ControllerBuilderPID");

        // The firmware version is resolved before the other optional values; each setter below
        // runs only when its attribute is present, so absent ones keep whatever
        // DeviceSpecification starts with.
        resolveFirmwareVersion(attributes);

        // A missing or empty dialler character is skipped; a longer value contributes only its
        // first character.
        if (diallerCharacter != null && !diallerCharacter.isEmpty()) {
            activeSpec.setDiallerChar(diallerCharacter.charAt(0));
        }

        if (deviceSubTypeCharacter != null && !deviceSubTypeCharacter.isEmpty()) {
            activeSpec.setDeviceSubType(deviceSubTypeCharacter.charAt(0));
        }

        // Unlike the firmware version, a non-numeric module index is not caught, so the
        // NumberFormatException from Integer.valueOf propagates out of startElement.
        if (addressModuleIndex != null) {
            activeSpec.setAddressModuleSpecIndex(Integer.valueOf(addressModuleIndex));
        }

        if (timeModuleIndex != null) {
            activeSpec.setTimeModuleSpecIndex(Integer.valueOf(timeModuleIndex));
        }

        if (controllerBuilderPID != null) {
            activeSpec.setControllerBuilderPID(controllerBuilderPID);
        }
    }

    private void resolveFirmwareVersion(Attributes attributes) throws SAXException {

        String majorVersion = attributes.getValue("WCommsMajorVersion");

        if (majorVersion != null) {
            // pad the major version with trailing 0s up to three digits
            // (a major version of three or more characters is left as it is)
            final int FW_VERSION_LENGTH = 3;

            StringBuilder sb = new StringBuilder(majorVersion);
            // Padding examples: "4" becomes "400", "12" becomes "120", "1234" stays 1234, and an
            // empty value becomes "000", giving 0.
            while (sb.length() < FW_VERSION_LENGTH) {
                sb.append('0');
            }

            try {
                // A value that is still not a decimal integer after padding, such as "4a" (padded
                // to "4a0"), stores null instead of stopping the parse; a missing attribute skips
                // the setter entirely.
                activeSpec.setFirmwareVersion(Integer.parseInt(sb.toString()));
            } catch (NumberFormatException ne) {
                // assume a bad firmware version
                activeSpec.setFirmwareVersion(null);
            }
        }
    }

    /**
     * Every flag setter is called on each DeviceClass tag, so a flag whose attribute is absent is
     * set to false rather than left alone, and a second DeviceClass tag under the same DeviceSpec
     * overwrites all flags from the first.
     */
    private void handleDeviceClassFlags(Attributes attributes) {

        activeSpec.setAnyExtendingInc(DeviceSpecXmlHandler.getBoolean("ANYEXTENDINGINC", attributes));
        activeSpec.setAnyXamine(DeviceSpecXmlHandler.getBoolean("ANYXAMINE", attributes));
        activeSpec.setAnyId(DeviceSpecXmlHandler.getBoolean("ANYID", attributes));
        activeSpec.setAnyInc(DeviceSpecXmlHandler.getBoolean("ANYINC", attributes));
        activeSpec.setAnyIq(DeviceSpecXmlHandler.getBoolean("ANYIQ", attributes));
        activeSpec.setAnyIq3(DeviceSpecXmlHandler.getBoolean("ANYIQ3", attributes));
        activeSpec.setAnyIq4(DeviceSpecXmlHandler.getBoolean("ANYIQ4", attributes));
        activeSpec.setAnyIq5(DeviceSpecXmlHandler.getBoolean("ANYIQ5", attributes));
        activeSpec.setAnyIql(DeviceSpecXmlHandler.getBoolean("ANYIQL", attributes));
        activeSpec.setAnyIqm(DeviceSpecXmlHandler.getBoolean("ANYIQM", attributes));
        activeSpec.setAnyLonc(DeviceSpecXmlHandler.getBoolean("ANYLONC", attributes));
        activeSpec.setAnyWebfig(DeviceSpecXmlHandler.getBoolean("ANYWEBFIG", attributes));
        activeSpec.setAutodialler(DeviceSpecXmlHandler.getBoolean("AUTODIALLER", attributes));
        activeSpec.setBacnetNtd(DeviceSpecXmlHandler.getBoolean("BACNET-NTD", attributes));
        activeSpec.setCnc(DeviceSpecXmlHandler.getBoolean("CNC", attributes));
        activeSpec.setCnc1(DeviceSpecXmlHandler.getBoolean("CNC1", attributes));
        activeSpec.setCnc2(DeviceSpecXmlHandler.getBoolean("CNC2", attributes));
        activeSpec.setComms2(DeviceSpecXmlHandler.getBoolean("COMMS2", attributes));
        activeSpec.setCommsConfig(DeviceSpecXmlHandler.getBoolean("COMMSCONFIG", attributes));
        activeSpec.setCommsDiagComms(DeviceSpecXmlHandler.getBoolean("COMMSDIAGCOMMS", attributes));
        activeSpec.setCommsFetch(DeviceSpecXmlHandler.getBoolean("COMMSFETCH", attributes));
        activeSpec.setCommsFind(DeviceSpecXmlHandler.getBoolean("COMMSFIND", attributes));
        activeSpec.setCommsServer(DeviceSpecXmlHandler.getBoolean("COMMSSERVER", attributes));
        activeSpec.setCommsStructured(DeviceSpecXmlHandler.getBoolean("COMMSSTRUCTURED", attributes));
        activeSpec.setCommsText(DeviceSpecXmlHandler.getBoolean("COMMSTEXT", attributes));
        activeSpec.setDisplayPanel(DeviceSpecXmlHandler.getBoolean("DISPLAYPANEL", attributes));
        // The attribute key here is mixed case, and getBoolean passes it to Attributes.getValue
        // unchanged.
        activeSpec.setDnDModules(DeviceSpecXmlHandler.getBoolean("DnDMODULES", attributes));
        activeSpec.setEinc(DeviceSpecXmlHandler.getBoolean("EINC", attributes));
        activeSpec.setEngtol(DeviceSpecXmlHandler.getBoolean("ENGTOL", attributes));
        activeSpec.setEtherVInc(DeviceSpecXmlHandler.getBoolean("ETHERVINC", attributes));
        activeSpec.setExtend(DeviceSpecXmlHandler.getBoolean("EXTEND", attributes));
        activeSpec.setFnc(DeviceSpecXmlHandler.getBoolean("FNC", attributes));
        activeSpec.setHasAddressModule(DeviceSpecXmlHandler.getBoolean("HASADDRMODULE", attributes));
        activeSpec.setInc1(DeviceSpecXmlHandler.getBoolean("INC1", attributes));
        activeSpec.setInc2(DeviceSpecXmlHandler.getBoolean("INC2", attributes));
        activeSpec.setIq1(DeviceSpecXmlHandler.getBoolean("IQ1", attributes));
        activeSpec.setIq2(DeviceSpecXmlHandler.getBoolean("IQ2", attributes));
        activeSpec.setIQView(DeviceSpecXmlHandler.getBoolean("IQVIEW", attributes));
        activeSpec.setIqEco(DeviceSpecXmlHandler.getBoolean("IQECO", attributes));
        activeSpec.setIqEcoL(DeviceSpecXmlHandler.getBoolean("IQECOL", attributes));
        activeSpec.setIqEcoZ(DeviceSpecXmlHandler.getBoolean("IQECOZ", attributes));
        activeSpec.setIqEye(DeviceSpecXmlHandler.getBoolean("IQEYE", attributes));
        activeSpec.setIqPco(DeviceSpecXmlHandler.getBoolean("IQPCO", attributes));
        activeSpec.setIqLc(DeviceSpecXmlHandler.getBoolean("IQLC", attributes));
        activeSpec.setLinc(DeviceSpecXmlHandler.getBoolean("LINC", attributes));
        activeSpec.setLonVInc(DeviceSpecXmlHandler.getBoolean("LONVINC", attributes));
        activeSpec.setLogic1Ntd(DeviceSpecXmlHandler.getBoolean("LOGIC1-NTD", attributes));
        activeSpec.setNxDrive(DeviceSpecXmlHandler.getBoolean("NXDRIVE", attributes));
        activeSpec.setPnc(DeviceSpecXmlHandler.getBoolean("PNC", attributes));
        activeSpec.setSDU(DeviceSpecXmlHandler.getBoolean("SDU", attributes));
        activeSpec.setSupervisor(DeviceSpecXmlHandler.getBoolean("SUPERVISOR", attributes));
        activeSpec.setSupportsConnectionComms(DeviceSpecXmlHandler.getBoolean("SUPPORTSCONNECTIONCOMMS", attributes));
        activeSpec.setTcc(DeviceSpecXmlHandler.getBoolean("TCC", attributes));
        activeSpec.setThirdParty(DeviceSpecXmlHandler.getBoolean("THIRDPARTY", attributes));
        activeSpec.setTCommSrv(DeviceSpecXmlHandler.getBoolean("TCOMMSRV", attributes));
        activeSpec.setTonic(DeviceSpecXmlHandler.getBoolean("TONIC", attributes));
        activeSpec.setTops(DeviceSpecXmlHandler.getBoolean("TOPS", attributes));
        activeSpec.setTopsDevice(DeviceSpecXmlHandler.getBoolean("TOPSDEVICE", attributes));
        activeSpec.setTrendx(DeviceSpecXmlHandler.getBoolean("TRENDX", attributes));
        activeSpec.setXnc(DeviceSpecXmlHandler.getBoolean("XNC", attributes));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // store the completed DeviceSpec
        if (ELEM_NAME_DEVICE_SPEC.equalsIgnoreCase(qName)) {
            // The spec is appended only at the end tag, after any DeviceClass flags inside it have
            // been applied.
            specs.add(activeSpec);
            // Clearing it marks that no DeviceSpec is open until the next start tag.
            activeSpec = null;
        }
    }

    /**
     * Returns true only for a present value that reads "true" after trimming and lowercasing, so "
     * TRUE " gives true while "1", "yes", an empty value or a missing attribute give false.
     */
    private static boolean getBoolean(String qName, Attributes attributes) {
        if (attributes == null || qName == null) {
            return false;
        } else {
            String val = attributes.getValue(qName);
            if (val != null) {
                // Boolean.parseBoolean already ignores case; the trim is what lets values with
                // surrounding spaces count as true.
                val = val.toLowerCase(Locale.UK).trim();
                return Boolean.parseBoolean(val);
            } else {
                return false;
            }
        }
    }

    /**
     * Gets the set of DeviceSpecification instances read from the XML file.
     *
     * @return Unmodifiable list of the DeviceSpecification instances.
     */
    public List<DeviceSpecification> getDeviceSpecs() {

        // The unmodifiable list is a view over the live list, not a copy.
        return Collections.unmodifiableList(this.specs);
    }
};
