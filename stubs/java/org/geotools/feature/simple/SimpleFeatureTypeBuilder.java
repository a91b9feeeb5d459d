/* Stand-in for GeoTools' SimpleFeatureTypeBuilder (GeoTools is not served here). */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureTypeBuilder {
	private String name;
	private CoordinateReferenceSystem crs;
	private final List<String> names = new ArrayList<String>();
	private final List<Class<?>> bindings = new ArrayList<Class<?>>();

	public void setName(String name) {
		this.name = name;
	}

	public void setCRS(CoordinateReferenceSystem crs) {
		this.crs = crs;
	}

	public void add(String name, Class<?> binding) {
		names.add(name);
		bindings.add(binding);
	}

	public SimpleFeatureType buildFeatureType() {
		SimpleFeatureType type = new SimpleFeatureType(name, crs, names, bindings);
		names.clear();
		bindings.clear();
		return type;
	}
}
