/* Stand-in for GeoTools' org.geotools.data.FileDataStoreFinder (GeoTools is not served here): opens shapefiles. */
package org.geotools.data;

import java.io.File;
import java.io.IOException;

import org.geotools.data.shapefile.ShapefileDataStore;

public class FileDataStoreFinder {
	/** @return the store of an existing .shp file, null for any other file */
	public static FileDataStore getDataStore(File file) throws IOException {
		if (file.isFile() && file.getName().toLowerCase().endsWith(".shp"))
			return new ShapefileDataStore(file.toURI().toURL());
		return null;
	}
}
