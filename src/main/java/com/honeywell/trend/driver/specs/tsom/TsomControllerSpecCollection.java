/*
 * Serves TSOM controller specifications that are read once from an XML spec file and looked up by
 * device spec id and version string. The first getControllerSpec call triggers a double-checked
 * load. It SAX-parses the file named by SpecFilePaths with a ControllerSpecXmlHandler and
 * publishes the handler's sorted map in a static volatile field. A failed load is only logged and
 * leaves the field null, so later calls retry the load and throw TsomSpecificationException if it
 * fails again. Lookup results, empty ones included, are memoised in a static map shared by all
 * instances.
 */
package com.honeywell.trend.driver.specs.tsom;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.specs.BaseXmlSpecCollection;
import com.honeywell.trend.driver.specs.SpecFilePaths;

import java.io.BufferedInputStream;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.logging.Level;

import javax.baja.file.BIFile;
import javax.xml.parsers.SAXParser;

/**
 * Provides access to the TSOM Controller specifications dictionary.
 */
public final class TsomControllerSpecCollection extends BaseXmlSpecCollection
{
	/**
	 * Null until a load succeeds; lookups scan only its values, in ascending key order.
	 */
	private static volatile SortedMap<Integer, ControllerSpecification> controllerSpecifications;

	// note that we cache `Optional.empty()` as well as controller specs,
    // keyed by their deviceSpecId and versionString
    private static class CachedControllerSpecKey {
        /**
         * Cache key pairing the id with the requested version string, which may be null.
         */
        private final int deviceSpecId;
        private final String versionString;
        public CachedControllerSpecKey(int deviceSpecId, String versionString) {
            this.deviceSpecId = deviceSpecId;
            this.versionString = versionString;
        }

        /**
         * Consistent with equals; Objects.hash and Objects.equals both accept a null
         * versionString.
         */
        @Override
        public int hashCode() {
            return Objects.hash(deviceSpecId, versionString);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof CachedControllerSpecKey)) return false;
            CachedControllerSpecKey other = (CachedControllerSpecKey) obj;
            return this.deviceSpecId == other.deviceSpecId && Objects.equals(this.versionString, other.versionString);
        }
    }
    /**
     * Never evicted; each distinct id and version pair adds one entry. All access synchronizes on
     * this map.
     */
    private static final HashMap<
        CachedControllerSpecKey /*key*/,
        Optional<ControllerSpecification> /*value*/> controllerSpecCache = new HashMap<>();

	private static final TrendContextualisedLogger log = TrendLogUtil.getLogger( TrendLogUtil.LOGGER_NAMES.TREND_TSOM, "[Controller Specs]" );

	////////////////////////////////////////////////////////////////
	// Construction
	////////////////////////////////////////////////////////////////

	/**
	 * Initialises the static controller specifications data on first use,
	 * loading the dictionary of controller specifications from file.
	 */
	private static void ensureControllerSpecificationsAreLoaded() {
		// Unlocked volatile check; the lock is taken only while no specs have loaded yet.
		if( controllerSpecifications == null ) {
			synchronized( TsomControllerSpecCollection.class ) {
				if( controllerSpecifications == null ) {
					if( log.isLoggable( Level.FINE ) )
						log.fine( "Initialising TSOM Controller specification data..." );
					
					// On any exception the field stays null, so the next caller takes the lock and
					// tries the file again.
					loadControllerSpecsFromFile();
				}
			}
		}
	}

	/**
	 * Loads the TSOM controller specifications from the .xml data file.
	 */
	private static void loadControllerSpecsFromFile() {
		final BIFile file = SpecFilePaths.getControllerSpecFile();
		
		// try-with-resources closes the stream whether parsing succeeds or throws.
		try( final BufferedInputStream stream = new BufferedInputStream( file.getInputStream() ) ) {
			ControllerSpecXmlHandler handler = new ControllerSpecXmlHandler();
	
			final SAXParser parser = TsomControllerSpecCollection.makeSaxParser();
			parser.parse( stream, handler );
			
			// Published only after parsing has finished, so readers never see a map that is still
			// being filled.
			controllerSpecifications = handler.getControllerSpecs();
	
			if( log.isLoggable( Level.FINE ) )
				log.fine( "Loaded TSOM controller specs; read " + controllerSpecifications.size() + " entries." );
		} catch( Exception e ) {
			if( log.isLoggable( Level.WARNING ) )
				log.log( Level.WARNING, "Unexpected error reading TSOM controller specs from file.", e );
		}
	}

	////////////////////////////////////////////////////////////////
	// Operation
	////////////////////////////////////////////////////////////////

	public Optional<ControllerSpecification> getControllerSpec(int deviceSpecId, String versionStr) throws TsomSpecificationException {
		ensureControllerSpecificationsAreLoaded();

		if (controllerSpecifications == null) {
			throw new TsomSpecificationException("TSOM controller specs not loaded");
		}

		// returns the cached controller-spec if available, this will include Optional.empty()
		final CachedControllerSpecKey key = new CachedControllerSpecKey(deviceSpecId, versionStr);
		// Check and compute are separate locked steps, so two threads may compute the same key at
		// once; putIfAbsent below keeps whichever result arrived first.
		synchronized (controllerSpecCache) {
		    if (controllerSpecCache.containsKey(key)) {
		        return controllerSpecCache.get(key);
            }
        }

		// perform the normal controller-spec entry lookup, trying the longest version patterns first
		final Optional<ControllerSpecification> spec =
		    controllerSpecifications.values().stream()
		        .filter(x -> x.getDeviceSpecIndex() == deviceSpecId)
		        .sorted((x, y) -> {
		            String v1 = x.versionStringPattern;
		            String v2 = y.versionStringPattern;
		            if (v1 == null) v1 = "";
		            if (v2 == null) v2 = "";
		            // Orders by descending pattern length, with null counted as length 0. Example:
		            // "1.2.3" (5) comes before "1.2" (3), which comes before null. The sort is
		            // stable, so equal lengths keep their key order.
		            return v2.length() - v1.length();
                })
			    .filter(x -> x.matchesVersionString(versionStr))
			    .findFirst();

        // cache the controller-spec with respect to the <deviceSpecId,versionStr> key
		// note that this also caches the Optional.empty()
        synchronized (controllerSpecCache) {
			// The cached value may come from a racing thread, but this call still returns its own
			// result.
			controllerSpecCache.putIfAbsent(key, spec);
		}
		return spec;
	}
	
}
