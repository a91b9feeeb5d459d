/* Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeature (GeoTools is not served here): an id and one
 * value per attribute of its type, in the type's order. */
package org.opengis.feature.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.opengis.feature.Property;

public class SimpleFeature {
	private final SimpleFeatureType type;
	private final String id;
	private final Object[] values;

	public SimpleFeature(SimpleFeatureType type, String id, Object[] values) {
		this.type = type;
		this.id = id;
		this.values = values;
	}

	public String getID() {
		return id;
	}

	public SimpleFeatureType getFeatureType() {
		return type;
	}

	public Object getAttribute(int i) {
		return values[i];
	}

	public Collection<Property> getProperties() {
		List<Property> properties = new ArrayList<Property>();
		for (int i = 0; i < values.length; i++)
			properties.add(new Property(type.getAttributeName(i), values[i]));
		return properties;
	}

	/** @return the property of that name, null if the type has none */
	public Property getProperty(String name) {
		int i = type.indexOf(name);
		return i < 0 ? null : new Property(name, values[i]);
	}

	public Object getDefaultGeometry() {
		int i = type.getGeometryIndex();
		return i < 0 ? null : values[i];
	}
}
