/* Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeatureType (GeoTools is not served here): the type name,
 * the coordinate reference system and the attributes (name and class) of a feature, in order. */
package org.opengis.feature.simple;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureType {
	private final String typeName;
	private final CoordinateReferenceSystem crs;
	private final List<String> names;
	private final List<Class<?>> bindings;

	public SimpleFeatureType(String typeName, CoordinateReferenceSystem crs, List<String> names, List<Class<?>> bindings) {
		this.typeName = typeName;
		this.crs = crs;
		this.names = new ArrayList<String>(names);
		this.bindings = new ArrayList<Class<?>>(bindings);
	}

	public String getTypeName() {
		return typeName;
	}

	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return crs;
	}

	public int getAttributeCount() {
		return names.size();
	}

	public String getAttributeName(int i) {
		return names.get(i);
	}

	public Class<?> getBinding(int i) {
		return bindings.get(i);
	}

	/** @return the index of the attribute, -1 if there is none of that name */
	public int indexOf(String name) {
		return names.indexOf(name);
	}

	/** @return the index of the first geometry attribute, -1 if there is none */
	public int getGeometryIndex() {
		for (int i = 0; i < bindings.size(); i++)
			if (Geometry.class.isAssignableFrom(bindings.get(i)))
				return i;
		return -1;
	}
}
