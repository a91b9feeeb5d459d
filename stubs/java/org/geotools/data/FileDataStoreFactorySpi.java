/* Stand-in for GeoTools' org.geotools.data.FileDataStoreFactorySpi (GeoTools is not served here). */
package org.geotools.data;

import java.io.IOException;
import java.util.Map;

public interface FileDataStoreFactorySpi {
	/** params: "url" → the URL of the file to create */
	FileDataStore createNewDataStore(Map<String, ?> params) throws IOException;
}
