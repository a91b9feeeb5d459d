/* Stand-in for GeoTools' org.geotools.data.FeatureStore (GeoTools is not served here): a source that features
 * can be added to; with a transaction they are written on its commit, without one at once. */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

public interface FeatureStore<T, F> extends FeatureSource<T, F> {
	void setTransaction(Transaction transaction);

	void addFeatures(FeatureCollection<T, F> collection) throws IOException;
}
