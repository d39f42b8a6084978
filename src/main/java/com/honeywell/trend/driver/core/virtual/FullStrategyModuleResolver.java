/*
 * Resolves modules of a Trend device by querying the device itself, and refuses to initialise
 * unless a licence key check passes. initialise must succeed before the resolver is used, because
 * an unlicensed key throws before the base initialisation runs. Every aggregate instance is
 * loaded, single modules are resolved through module queries, and display items become virtual
 * module components directly. Instance enumeration uses list-walk when the device specification
 * supports it and wildcard requests otherwise.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.enumerators.ListWalkModuleEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.WildcardModuleEnumerator;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.security.spec.KeySpec;

import javax.baja.license.LicenseException;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Property;
import javax.baja.virtual.BVirtualComponent;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class FullStrategyModuleResolver
             extends    BaseModuleResolver {
    /**
     * Licence key text, read only by isLicensed.
     */
    private final String key;

    public FullStrategyModuleResolver(String key) {
        this.key = key;
    }
    
    /**
     * The licence check runs before super.initialise, so an unlicensed resolver never gets its
     * base state set up.
     */
    @Override
    public void initialise(BTrendDevice device, TrendSystemModelSpecs moduleSpecs, TrendContextualisedLogger logger) {            
        if (!isLicensed()) {
            throw new LicenseException("Full strategy browsing not licensed.");
        }
        
        super.initialise(device, moduleSpecs, logger);
    }

    
    // Derives a PBKDF2 hash of the key and compares it with the expected licence hash.
    private boolean isLicensed() {
        // Any exception, for instance a NullPointerException from a null key or an unavailable
        // algorithm, makes the check fail.
        try {
            byte[] salt = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };

            // 65536 iterations, and a key length of 16 * 8 = 128 bits, so the derived hash is 16
            // bytes long, matching the length of the compared array.
            KeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, 65536, 16 * 8);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            byte[] hash = skf.generateSecret(keySpec).getEncoded();

            byte[] h = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };

            // Byte-by-byte content comparison; the result depends on every byte of the derived
            // hash.
            return ByteArrayUtil.equals(hash, h);
        }
        catch (Exception e) {
            return false;
        }
    }
    
    
    
    /**
     * The family, item index and unit address arguments are ignored.
     */
    @Override
    public boolean shouldLoadAggregateModuleInstance(ModuleFamilySpecification familySpec, int itemIndex, int lastUnitAddressIndex) {
        // Full strategy mode always loads the requested instance.
        return true;
    }
    
    
    
    @Override
    protected Property tryResolveSingleModuleFromSystem(BVirtualComponent parent, ModuleFamilySpecification familySpec, String identifier)
              throws Exception {
        return resolveByModuleQuery(parent, familySpec, identifier);
    }
    
    
    
    @Override
    public Property loadFromDisplayItem(BVirtualComponent parent, ModuleFamilySpecification familySpec, BPlantViewVirtualGateway.ResolvedDisplay disp) {
        return createVirtualModuleComponent(parent, familySpec, disp);
    }
    
    
    
    @Override
    public ModuleFamilyEnumerator makeInstanceEnumerator(DeviceSpecification deviceSpec, ModuleFamilySpecification familySpec, String filter, Object param) {
        // device and logger are inherited from BaseModuleResolver.
        TrendDeviceAddress address = device.getConfiguration().getDeviceAddress();
        
        MessageCommunicator comm = TrendUtil.getTrendSystem(device).getCommunicator();
        // The family is looked up by module name here, whereas display items use the text-comms
        // name lookup.
        ModuleFamily moduleFamily = ModuleFamily.moduleFamilyFromModuleName(familySpec.getFamilyIdentifier());

        // Use list-walk enumeration where the device supports it, otherwise a wildcard-request-based scan.
        if (deviceSpec.supportsStructuredCommsListWalk()) {
            return new ListWalkModuleEnumerator(comm, address, moduleFamily, filter, logger, param);
        }

        return new WildcardModuleEnumerator(comm, address, moduleFamily, filter, logger, param);
    }
}
