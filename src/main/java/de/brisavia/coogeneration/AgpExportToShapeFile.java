package de.brisavia.coogeneration;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import de.brisavia.map.AgpGeometry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.FileDataStoreFactorySpi;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.DefaultFeatureCollections;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class AgpExportToShapeFile {

// Building of a FeatureType, defining both geometry and attributes
// building the <em>FEATURE</em> we want. a simple feature is built through a simple feature builder
// most easiest type builder is <b>SimpleFeatureTypeBuilder</b>
// have to define :
// 1.the name of the featureType
// 2.the type of each attribute
// 3.the default geometry
// the add method adds an attribute of the given type (geometry, string, ...)

	@SuppressWarnings("unchecked") 
    public static void main(String[] args)
	{
		try {
			FeatureCollection<SimpleFeatureType, SimpleFeature> collection =
					DefaultFeatureCollections.newCollection();

		    SimpleFeatureTypeBuilder fbuilder = new SimpleFeatureTypeBuilder();
			fbuilder.setName("species_rec");
			fbuilder.setCRS(DefaultGeographicCRS.WGS84);
			fbuilder.add("the_geom", Polygon.class);
			fbuilder.add("Id", String.class);
			fbuilder.add("name", String.class);

			SimpleFeatureType featureType = fbuilder.buildFeatureType();

	// creating a geometry
			GeometryFactory geomFactory = new GeometryFactory();
			
			AgpGeometry coo = new AgpGeometry();
			ZipInputStream zi =
			new ZipInputStream(new FileInputStream("d:\\capri\\gui\\NUTSII.zip"));
		 // Only the first zip entry is read, so the coordinate data must be the first entry in the
		 // archive.
		 try {
		 zi.getNextEntry();
		DataInputStream bufr = new DataInputStream(new BufferedInputStream(zi));
		System.out.println(coo.load(bufr));
		 } finally { zi.close(); }
	    System.out.println ("Coordinate file loaded "+coo.getnPol());
		SimpleFeatureBuilder builder = new SimpleFeatureBuilder(featureType);
		
		for (int iPol=0; iPol < coo.getnPol(); iPol++) {
		           	
			// create the closed polygon ring, y axis flipped
			java.awt.Polygon p = coo.getPolygon(iPol);
			// point labels and line strings have no polygon
			if (p == null) continue;
			// A closed ring must repeat its first point at the end, so the array is one longer.
			// For example, 4 points become 5 coordinates.
			Coordinate [] coos = new Coordinate[p.npoints+1];
			for (int i=0; i < p.npoints; i++) coos[i] = new Coordinate (p.xpoints[i], -p.ypoints[i]);
			coos[p.npoints] = new Coordinate (p.xpoints[0], -p.ypoints[0]);
            LinearRing shell = geomFactory.createLinearRing(coos);
            Polygon pp = geomFactory.createPolygon(shell, null); 
			// Values must be added in the attribute order of featureType: geometry first, then Id,
			// then name.
			builder.add(pp);
			
			// adding the two string attributes.
			builder.add(coo.getRegIdToPol(iPol));
			builder.add(coo.getRegNameToPol(iPol));
			// Each feature gets a unique id from its polygon index, such as fid0 and fid1. The
			// builder is empty again for the next polygon.
			SimpleFeature feature = builder.buildFeature("fid" + iPol);
          collection.add(feature);
		}
		System.out.println(" size "+collection.size()); 
	 //+++++++++++++++++++ write it to a shape file +++++++++++++++
      
		File newFile = new File("d:\\capri\\gui\\my.shp");
		Map params = new HashMap();
		params.put( "url", newFile.toURI().toURL()); 

		FileDataStoreFactorySpi factory = new ShapefileDataStoreFactory();
		ShapefileDataStore dataStore =
			(ShapefileDataStore)factory.createNewDataStore(params);
		
		CoordinateReferenceSystem crs = DefaultGeographicCRS.WGS84;
		// The CRS is forced before createSchema so the written schema carries WGS84 and not
		// whatever the file store would assign.
		dataStore.forceSchemaCRS(crs);
		dataStore.createSchema(featureType);
		
		Transaction transaction = new DefaultTransaction("create");
		// A shapefile store holds a single type, so the first name is the one just created.
		String typeName = dataStore.getTypeNames()[0];
		FeatureStore<SimpleFeatureType,SimpleFeature> featureStore =
		(FeatureStore<SimpleFeatureType, SimpleFeature>)
		dataStore.getFeatureSource(typeName);
		featureStore.setTransaction(transaction);
		    	  
    	  
		// All features are added inside one transaction: commit writes them together, and any
		// failure rolls back the whole batch.
		try {
		featureStore.addFeatures( collection );
		transaction.commit(); 
		} catch(Exception problem) {
		problem.printStackTrace();
		transaction.rollback();
		} finally { transaction.close(); }
		} catch (Exception e) {System.out.println(e);}
    }

}
