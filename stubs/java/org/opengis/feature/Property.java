/* Stand-in for GeoTools' org.opengis.feature.Property (GeoTools is not served here): one named value of a feature. */
package org.opengis.feature;

public class Property {
	private final String name;
	private final Object value;

	public Property(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
