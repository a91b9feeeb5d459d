/* Stand-in for GeoTools' org.opengis.referencing.crs.CoordinateReferenceSystem (GeoTools is not served here):
 * a reference system known by its well-known text, which goes into the .prj file of a shapefile. */
package org.opengis.referencing.crs;

public interface CoordinateReferenceSystem {
	String toWKT();
}
