/* Stand-in for GeoTools' DefaultGeographicCRS (GeoTools is not served here): only the WGS84 constant, as the
 * well-known text that a shapefile's .prj holds. */
package org.geotools.referencing.crs;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class DefaultGeographicCRS implements CoordinateReferenceSystem {
	public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS(
			"GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],"
			+ "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]");

	private final String wkt;

	private DefaultGeographicCRS(String wkt) {
		this.wkt = wkt;
	}

	public String toWKT() {
		return wkt;
	}
}
