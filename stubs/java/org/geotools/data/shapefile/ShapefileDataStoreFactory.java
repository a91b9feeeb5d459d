/* Stand-in for GeoTools' ShapefileDataStoreFactory (GeoTools is not served here). */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFactorySpi;

/**
 * Only the "url" key is read, unlike GeoTools.
 */
public class ShapefileDataStoreFactory implements FileDataStoreFactorySpi {
	public FileDataStore createNewDataStore(Map<String, ?> params) throws IOException {
		return new ShapefileDataStore((URL) params.get("url"));
	}
}
