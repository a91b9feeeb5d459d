/* Stand-in for GeoTools' org.geotools.data.FeatureSource (GeoTools is not served here). */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

public interface FeatureSource<T, F> {
	FeatureCollection<T, F> getFeatures() throws IOException;
}
