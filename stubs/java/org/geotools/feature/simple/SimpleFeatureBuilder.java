/* Stand-in for GeoTools' SimpleFeatureBuilder (GeoTools is not served here): values are added in the type's
 * attribute order; building a feature empties the builder. */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class SimpleFeatureBuilder {
	private final SimpleFeatureType type;
	private final List<Object> values = new ArrayList<Object>();

	public SimpleFeatureBuilder(SimpleFeatureType type) {
		this.type = type;
	}

	public void add(Object value) {
		values.add(value);
	}

	public SimpleFeature buildFeature(String id) {
		Object[] v = new Object[type.getAttributeCount()];
		for (int i = 0; i < v.length && i < values.size(); i++)
			v[i] = values.get(i);
		values.clear();
		return new SimpleFeature(type, id, v);
	}
}
