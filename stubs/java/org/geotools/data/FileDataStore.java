/* Stand-in for GeoTools' org.geotools.data.FileDataStore (GeoTools is not served here): a store of one file. */
package org.geotools.data;

import java.io.IOException;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public interface FileDataStore {
	String[] getTypeNames() throws IOException;

	FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) throws IOException;

	void dispose();
}
