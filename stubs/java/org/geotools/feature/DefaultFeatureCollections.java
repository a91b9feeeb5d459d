/* Stand-in for GeoTools' org.geotools.feature.DefaultFeatureCollections (GeoTools is not served here). */
package org.geotools.feature;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class DefaultFeatureCollections {
	public static FeatureCollection<SimpleFeatureType, SimpleFeature> newCollection() {
		return new FeatureCollection<SimpleFeatureType, SimpleFeature>();
	}
}
