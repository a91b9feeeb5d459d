/*
 * Exercises the coordinate generation tools. writeShapefile builds a two-region polygon shapefile
 * with GeoTools. runShapeFileReader drives the ShapeFileReader panel on the event thread, from an
 * ini, to produce a coordinate zip, and load reads that zip back through AgpGeometry. One test
 * converts the zip back into a shapefile in a child JVM and compares the regions. Two tests swap
 * the shapefile after its fields are read, to force failures. The last test breaks polygons into
 * pieces and checks that the pieces still span the original bounds.
 */
package de.brisavia.coogeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.map.AgpGeometry;
import de.brisavia.map.AgpPolygon;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Area;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.DefaultFeatureCollections;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class CooGenerationTest {
	/**
	 * A fresh temporary folder per test holds the shapefiles, ini, zip and the exporter's working
	 * folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final GeometryFactory GF = new GeometryFactory();

	/**
	 * Closes the ring by making one more coordinate than there are pairs, with the modulo wrapping
	 * the last index back to the first pair. With 3 pairs (6 values) c has 4 entries, and i = 3
	 * reads xy[6 % 6] = xy[0] and xy[7 % 6] = xy[1], repeating the first point as a LinearRing
	 * requires.
	 */
	private static LinearRing ring(double... xy) {
		Coordinate[] c = new Coordinate[xy.length / 2 + 1];
		for (int i = 0; i < c.length; i++)
			c[i] = new Coordinate(xy[2 * i % xy.length], xy[(2 * i + 1) % xy.length]);
		return GF.createLinearRing(c);
	}

	/** Writes a polygon shapefile through the replacement: the fields named, then POP; "A1" has a hole. */
	private File writeShapefile(String name, String idField) throws IOException {
		// The feature type has the geometry attribute the_geom first, then the id field under the
		// given name, NAME and POP; the builder calls below add values in this order.
		SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
		tb.setName(name);
		tb.add("the_geom", Polygon.class);
		tb.add(idField, String.class);
		tb.add("NAME", String.class);
		tb.add("POP", Integer.class);
		SimpleFeatureType type = tb.buildFeatureType();
		FeatureCollection<SimpleFeatureType, SimpleFeature> features = DefaultFeatureCollections.newCollection();
		SimpleFeatureBuilder fb = new SimpleFeatureBuilder(type);
		// a square comes back as a rectangle, which has no hole flag: the hole is a triangle
		Polygon[] polygons = { GF.createPolygon(ring(0, 0, 20000, 0, 20000, 20000, 0, 20000), new LinearRing[] { ring(5000, 5000, 10000, 5000, 5000, 10000) }),
				GF.createPolygon(ring(30000, 0, 50000, 0, 40000, 20000), null) };
		// Id and name of the two features. POP is 10 * (i + 1), so A1 gets 10 and B2 gets 20, the
		// value that shapefileToCoordinateZip looks for in the gms file.
		String[][] attributes = { { "A1", "Alpha" }, { "B2", "Beta" } };
		for (int i = 0; i < 2; i++) {
			fb.add(polygons[i]);
			fb.add(attributes[i][0]);
			fb.add(attributes[i][1]);
			fb.add(10 * (i + 1));
			// Feature ids are f0 and f1; the builder is reset after each buildFeature, so the next
			// four adds start a new feature.
			features.add(fb.buildFeature("f" + i));
		}
		File shp = new File(tmp.getRoot(), name + ".shp");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url", shp.toURI().toURL());
		// A url parameter makes the factory create a new shapefile at that path; createSchema
		// writes its header for the type before any feature can be stored.
		ShapefileDataStore store = (ShapefileDataStore) new ShapefileDataStoreFactory().createNewDataStore(params);
		store.createSchema(type);
		@SuppressWarnings("unchecked")
		FeatureStore<SimpleFeatureType, SimpleFeature> fs = (FeatureStore<SimpleFeatureType, SimpleFeature>) store.getFeatureSource(name);
		// Features go in under a transaction and are only written by commit; the transaction is
		// closed afterwards.
		Transaction t = new DefaultTransaction("test");
		fs.setTransaction(t);
		fs.addFeatures(features);
		t.commit();
		t.close();
		return shp;
	}

	/**
	 * Same depth-first lookup as in the other GUI tests: first match wins, and the text is
	 * compared through an AbstractButton cast, so it is given only for buttons.
	 */
	private static <T> T find(Container c, Class<T> cls, String text) {
		for (Component child : c.getComponents()) {
			if (cls.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return cls.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, cls, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Runs ShapeFileReader as a user does: ini with shapefile, fields and coo file, "Get fields", then, after
	 * swapping slot 0 to swapTo if given, "Start coordinate generation". Returns the console text.
	 */
	private String runShapeFileReader(File shp, File zip, File swapTo) throws Exception {
		File ini = tmp.newFile("coo.ini");
		// Slot 0 is the shapefile; CODE and NAME are the id and name fields; holes are stored. The
		// ini is written as ISO-8859-1.
		Files.write(ini.toPath(), ("ShapeFileReader.shapefile0=" + shp.getAbsolutePath() + "\nShapeFileReader.coofile=" + zip.getAbsolutePath()
				+ "\nShapeFileReader.Id0=CODE\nShapeFileReader.Name0=NAME\nShapeFileReader.storeholes=true\n").getBytes("ISO-8859-1"));
		// One-element arrays carry the console text and any exception out of the lambda, which
		// cannot assign locals; the exception is rethrown on the test thread once invokeAndWait
		// returns.
		final String[] console = new String[1];
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			try {
				ShapeFileReader sfr = new ShapeFileReader(frame, ini.getPath());
				// doClick calls the button's listeners on this thread, so the fields have been
				// read from the original shapefile before the path is swapped.
				find(sfr, AbstractButton.class, "Get fields from cooFile").doClick();
				if (swapTo != null)
					find(sfr, JTextArea.class, null).setText(swapTo.getAbsolutePath());
				find(sfr, AbstractButton.class, "Start coordinate generation").doClick();
				console[0] = find(sfr, AgpConsoleArea.class, null).getText();
			} catch (Exception e) {
				error[0] = e;
			} finally {
				// The frame is disposed even when a step throws, so a failed test leaves no window
				// behind.
				frame.dispose();
			}
		});
		if (error[0] != null)
			throw error[0];
		return console[0];
	}

	private static AgpGeometry load(File zip) {
		AgpGeometry g = new AgpGeometry();
		// load returns 0 on success, which is asserted here so later checks do not run on an empty
		// geometry.
		assertEquals(0, g.load(zip.getAbsolutePath(), null));
		return g;
	}

	@Test
	public void shapefileToCoordinateZip() throws Exception {
		File zip = new File(tmp.getRoot(), "out.zip");
		runShapeFileReader(writeShapefile("two", "CODE"), zip, null);

		AgpGeometry g = load(zip);
		// Two regions from two features but three polygons: A1's outer ring, A1's hole, and B2's
		// triangle.
		assertEquals(2, g.getnReg());
		assertEquals("A1", g.getRegId(0));
		assertEquals("Beta", g.getRegName(1));
		assertEquals(3, g.getnPol());
		int holes = 0;
		for (int iPol = 0; iPol < g.getnPol(); iPol++)
			if (g.isHole(iPol)) {
				holes++;
				assertEquals("A1", g.getRegIdToPol(iPol));
				// The hole triangle spans x 5000 to 10000 and y 5000 to 10000 in the shapefile.
				// Its bounds come back as x 5000 to 10000 and y -10000 to -5000, that is, with the
				// sign of y turned around.
				assertEquals(new java.awt.Rectangle(5000, -10000, 5000, 5000), g.getPolygon(iPol).getBounds());
			}
		assertEquals(1, holes);
		// A gms file named after the zip is written beside it; B2's POP of 20 appears as 20.0.
		String gms = new String(Files.readAllBytes(new File(tmp.getRoot(), "out.gms").toPath()), "ISO-8859-1");
		assertTrue(gms, gms.contains("\"B2\".\"POP\" 20.0"));
	}

	@Test
	public void coordinateZipToShapefile() throws Exception {
		File zip = new File(tmp.getRoot(), "out.zip");
		runShapeFileReader(writeShapefile("two", "CODE"), zip, null);
		// AgpExportToShapeFile reads and writes fixed Windows paths, which are plain file names here: it runs in a
		// folder of its own
		File dir = tmp.newFolder("export");
		// The zip is copied to the input name that the exporter opens, relative to its working
		// folder.
		Files.copy(zip.toPath(), new File(dir, "d:\\capri\\gui\\NUTSII.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Starts the exporter's main in a new JVM with the same java home and class path and with
		// dir as its working folder, so its relative file names land in dir; inheritIO passes its
		// output through, and exit code 0 is required.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), AgpExportToShapeFile.class.getName()).directory(dir).inheritIO().start();
		assertEquals(0, p.waitFor());

		FileDataStore store = FileDataStoreFinder.getDataStore(new File(dir, "d:\\capri\\gui\\my.shp"));
		FeatureCollection<SimpleFeatureType, SimpleFeature> features = store.getFeatureSource(store.getTypeNames()[0]).getFeatures();
		List<String> rows = new ArrayList<String>();
		Iterator<SimpleFeature> it = features.iterator();
		while (it.hasNext()) {
			SimpleFeature f = it.next();
			// Each row is "Id name", the same form the region set below is built in, so the two
			// can be compared directly.
			rows.add(f.getProperty("Id").getValue() + " " + f.getProperty("name").getValue());
		}
		// This older GeoTools collection API needs the iterator handed back to close, which
		// releases the open shapefile.
		features.close(it);
		AgpGeometry g = load(zip);
		// One exported feature per polygon gives 3 rows, and A1 appears twice because of its hole;
		// as sets, the duplicates collapse to the 2 regions.
		assertEquals(g.getnPol(), rows.size());
		TreeSet<String> regions = new TreeSet<String>();
		for (int iReg = 0; iReg < g.getnReg(); iReg++)
			regions.add(g.getRegId(iReg) + " " + g.getRegName(iReg));
		assertEquals(regions, new TreeSet<String>(rows));
	}

	@Test
	public void missingIdFieldIsReported() throws Exception {
		File zip = new File(tmp.getRoot(), "out.zip");
		// The replacement shapefile has KEY instead of CODE, so the id field named in the ini is
		// missing; no zip may be written, and the console must name the field.
		String console = runShapeFileReader(writeShapefile("two", "CODE"), zip, writeShapefile("other", "KEY"));
		assertFalse(zip.exists());
		assertTrue(console, console.contains("id field CODE"));
	}

	@Test
	public void unreadableShapefileStopsGeneration() throws Exception {
		File zip = new File(tmp.getRoot(), "out.zip");
		File bad = tmp.newFile("bad.shp");
		// 100 zero bytes are not a readable shapefile, so generation must stop without a zip.
		Files.write(bad.toPath(), new byte[100]);
		String console = runShapeFileReader(writeShapefile("two", "CODE"), zip, bad);
		assertFalse(zip.exists());
		assertTrue(console, console.contains("No coordinate file generated"));
	}

	@Test
	public void brokenUpPolygonKeepsItsWholeArea() {
		// the cut moves left of (above) the middle to the vertex at 30
		java.awt.Polygon wide = new java.awt.Polygon(new int[] { 0, 100, 100, 30, 0, 0 }, new int[] { 0, 0, 50, 50, 50, 0 }, 6);
		// The mirror case: an extra vertex at y 30 on the right edge instead of at x 30 along the
		// edge at y 50.
		java.awt.Polygon tall = new java.awt.Polygon(new int[] { 0, 50, 50, 50, 0, 0 }, new int[] { 0, 0, 30, 100, 100, 0 }, 6);
		for (java.awt.Polygon p : new java.awt.Polygon[] { wide, tall }) {
			Vector<AgpPolygon> pieces = new Vector<AgpPolygon>();
			// breakUpPolygon appends its pieces to the vector; the union of the pieces is built as
			// an Area.
			new scalePolygons().breakUpPolygon(new AgpPolygon(p, 0, 0.5f), pieces);
			Area all = new Area();
			for (AgpPolygon piece : pieces)
				all.add(new Area(piece.getP()));
			// The union must span exactly the input bounds, 100 by 50 for wide and 50 by 100 for
			// tall, so no part is lost at the cut.
			assertEquals(p.getBounds(), all.getBounds());
		}
	}
}
