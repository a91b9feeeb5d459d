/*
 * Tests the map views of a data view. openView writes a coordinate zip with coordinateZip, builds
 * a regions × columns cube through AgpSpread in a visible frame and switches the first view to the
 * requested draw mode. The tests then read the view's map classes, drive the map options dialog,
 * count pixels in images drawn by drawMap, run the export through its dialog from a second thread,
 * and read the flow map's query records by reflection. tearDown disposes every window, including
 * modal dialogs that are still open.
 */
package de.brisavia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.GuiFinder;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import edu.stanford.hci.flowmap.db.QueryRecord;
import edu.stanford.hci.flowmap.model.UserOptions;
import edu.stanford.hci.flowmap.structure.Graph;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.freehep.graphicsbase.util.export.ExportFileType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Map views of a data view as AgpSpread creates it, over a coordinate zip of four regions r1..r4
 * laid out 2 x 2 (written by AgpGeometry like the program's coordinate files).
 */
public class MapViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String[] REGIONS = { "r1", "r2", "r3", "r4" };
	private JFrame frame;
	private AgpDataView view;
	/**
	 * Name of the coordinate file written by coordinateZip; a test can change it before calling
	 * openView.
	 */
	private String zipName = "four.zip";

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	private String coordinateZip() throws Exception {
		AgpGeometry g = new AgpGeometry(4, 4, 40, 0, true, false);
		for (int i = 0; i < 4; i++)
			g.addRegion(REGIONS[i], "Region " + (i + 1));
		for (int i = 0; i < 4; i++) {
			// Places the squares 1000 wide on a 2 × 2 grid: r1 at (0, 0), r2 at (1000, 0), r3 at
			// (0, 1000) and r4 at (1000, 1000).
			int x = (i % 2) * 1000, y = (i / 2) * 1000;
			// a notch in the top edge, so the shape is kept as a polygon
			Polygon p = new Polygon(new int[] { x, x + 500, x + 1000, x + 1000, x, x }, new int[] { y, y + 100, y, y + 1000, y + 1000, y }, 6);
			// region r4 has a scaler of 0, which must survive the round trip like the others
			g.addPolygon(new AgpPolygon(p, i, i == 3 ? 0f : 1f, true, false));
		}
		File f = tmp.newFile(zipName);
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(f))) {
			zo.putNextEntry(new ZipEntry("four"));
			DataOutputStream out = new DataOutputStream(zo);
			// output is expected to return 0 when the geometry has been written.
			assertEquals(0, g.output(out));
			out.flush();
		}
		return f.getPath();
	}

	/** A view of regions x columns in the given draw mode; values[r + 4 c]. */
	private void openView(String[] columns, float[] values, String mode) throws Exception {
		String zip = coordinateZip();
		String[][] codes = { REGIONS.clone(), columns.clone() };
		int[] dims = { 4, columns.length };
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			// The frame is shown and the view sized before the draw mode is set, so the map panel
			// has a size; drawMap needs it, since a BufferedImage cannot have a width or height of
			// 0.
			frame.setSize(900, 800);
			AgpSpread spread = new AgpSpread(null, 2, dims, codes, dims.clone(), new String[] { "reg", "col" }, frame);
			spread.setX(values);
			spread.getAgpDataCube().calculateDimLens();
			frame.add(spread);
			spread.init();
			frame.setVisible(true);
			view = spread.getView(0);
			view.setSize(850, 700);
			view.setCooFile(zip);
			view.setDrawmode(mode);
		});
	}

	/** Draws the map as the screen does and returns the image. */
	private BufferedImage drawMap() throws Exception {
		BufferedImage[] img = new BufferedImage[1];
		SwingUtilities.invokeAndWait(() -> {
			AgpMapPanel panel = view.getMyAgpMapPanel();
			panel.setBi(null);
			img[0] = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			// The panel paints into an image of its own size, so the pixel counts below depend on
			// the sizes set in openView.
			panel.paint(img[0].getGraphics());
		});
		return img[0];
	}

	/**
	 * Counts only exact RGB matches, so edge pixels blended with another colour are not counted.
	 */
	private static int count(BufferedImage img, Color c) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (img.getRGB(x, y) == c.getRGB())
					n++;
		return n;
	}

	/** Opens the map options through the toolbar's Classify button. */
	private AgpMapDLG openMapOptions() throws Exception {
		AbstractButton classify = null;
		// The button is found by its accessible name, not its text, and the last match wins.
		for (AbstractButton b : GuiFinder.find(view.getContentPane(), AbstractButton.class))
			if ("Classify".equals(b.getAccessibleContext().getAccessibleName()))
				classify = b;
		assertNotNull(classify);
		AbstractButton button = classify;
		// The dialog is modal, so the click is queued with invokeLater and the dialog is then
		// polled for up to ten seconds.
		SwingUtilities.invokeLater(() -> button.doClick());
		AgpMapDLG dlg = null;
		for (int i = 0; i < 100 && dlg == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof AgpMapDLG && w.isShowing())
					dlg = (AgpMapDLG) w;
		}
		assertNotNull(dlg);
		return dlg;
	}

	@Test
	public void okInTheMapOptionsStoresThemWithoutAComparison() throws Exception {
		openView(new String[] { "v" }, new float[] { 1, 2, 5, 10 }, "Map");
		AgpGUIInterface gui = de.brisavia.xmlTables.XmlExportFixture.gui(tmp.getRoot());
		view.getAgpDataCube().setAgpGUIInterface(gui);
		AgpMapDLG d = openMapOptions();
		SwingUtilities.invokeAndWait(() -> {
			// Sets the first spinner to 3 and presses ok; the ini must then hold an entry whose
			// key ends in " noriclasses" with the value "3".
			GuiFinder.find(d.getContentPane(), JSpinner.class).get(0).setValue(3);
			for (AbstractButton b : GuiFinder.find(d.getContentPane(), AbstractButton.class))
				if ("ok".equals(b.getText()))
					b.doClick();
		});
		assertFalse(d.isShowing());
		assertTrue(gui.getAgpCapriIniFile().entrySet().toString(), gui.getAgpCapriIniFile().entrySet().stream()
				.anyMatch(e -> e.getKey().toString().endsWith(" noriclasses") && e.getValue().equals("3")));
	}

	@Test
	public void mapOptionsShowTheStoredTitleAndMiddleColorValue() throws Exception {
		openView(new String[] { "v" }, new float[] { 1, 2, 5, 10 }, "Map");
		AgpMapClasses amc = view.getAgpMapClasses();
		amc.put("Title", "Farms per region");
		amc.putBoolean("ChangeColoratValue", true);
		AgpMapDLG d = openMapOptions();
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> title = null;
			// The title combo box is the one whose first item is "Standard map title".
			for (JComboBox<?> b : GuiFinder.find(d.getContentPane(), JComboBox.class))
				if (b.getItemCount() > 0 && "Standard map title".equals(b.getItemAt(0)))
					title = b;
			assertEquals("Farms per region", title.getSelectedItem());
			for (AbstractButton b : GuiFinder.find(d.getContentPane(), AbstractButton.class))
				if ("Set value for middle color".equals(b.getText()))
					assertTrue(b.isSelected());
			d.dispose();
		});
		// Disposing the dialog without ok leaves the stored title as it was.
		assertEquals("Farms per region", amc.get("Title"));
	}

	@Test(timeout = 60000) // without the regions, the map asks for other coordinates
	public void nutsIIMapDrawsRegionsWithShortKeys() throws Exception {
		zipName = "NUTSII.zip"; // keys of up to five characters are kept as they are
		openView(new String[] { "v" }, new float[] { 1, 2, 5, 10 }, "Map");
		BufferedImage img = drawMap();
		// The region with value 10 must cover more than 1/50 of the image in that value's colour.
		int n = count(img, view.getAgpMapClasses().colorForValue(10));
		assertTrue("pixels " + n, n > img.getWidth() * img.getHeight() / 50);
	}

	@Test
	public void mapClassesAndOptionFile() throws Exception {
		openView(new String[] { "v" }, new float[] { 1, 2, 5, 10 }, "Map");
		AgpMapClasses amc = view.getAgpMapClasses();
		assertEquals(4, amc.getNObs());
		// the coordinates came back as written, the region with scaler 0 too
		assertEquals(new Rectangle(1000, 1000, 1000, 1000), view.getMyAgpMapPanel().getAgpGeometry().getPolygon(3).getBounds());

		// The toolbar's Classify opens the map options: equal intervals, two classes.
		AgpMapDLG d = openMapOptions();
		SwingUtilities.invokeAndWait(() -> {
			// Index 1 in the first combo box selects equal intervals, and the spinner sets two
			// classes.
			GuiFinder.find(d.getContentPane(), JComboBox.class).get(0).setSelectedIndex(1);
			GuiFinder.find(d.getContentPane(), JSpinner.class).get(0).setValue(2);
			d.dispose();
		});

		// Equal intervals over 1..10 with two classes are 4.5 wide, which gives limits 1, 5.5 and
		// 10; values 1, 2 and 5 fall in class 1 (size 3) and 10 in class 2 (size 1).
		assertEquals(Arrays.asList(1f, 5.5f, 10f), amc.getClassLimits());
		assertEquals(3, amc.getClassSize(1), 0);
		assertEquals(1, amc.getClassSize(2), 0);
		Color low = new Color(0, 150, 0), high = new Color(220, 0, 0);
		// There is one colour per limit, so two classes give three entries.
		assertEquals(Arrays.asList(low, low, high), amc.getClassColors());
		assertEquals(low, amc.colorForValue(5));
		assertEquals(high, amc.colorForValue(10));
		// three regions in the low colour, one in the high one (plus one legend box each)
		BufferedImage img = drawMap();
		double ratio = count(img, low) / (double) count(img, high);
		// The four regions have the same area, so the ratio should be near 3; the range allows for
		// the legend boxes and borders.
		assertTrue("ratio " + ratio, ratio > 2.4 && ratio < 3.5);

		// store, change, load: the classes come back
		File leg = tmp.newFile("map.leg");
		try (BufferedWriter w = new BufferedWriter(new FileWriter(leg))) {
			amc.store(w);
		}
		// The options are changed and recalculated, giving five limits, so that the load below has
		// to restore the stored classes.
		amc.putInt("nOriClasses", 4);
		amc.putInt("ClassMode", 0);
		amc.putInt("ColorMode", 3);
		amc.calculate();
		assertEquals(5, amc.getClassLimits().size());
		try (BufferedReader r = new BufferedReader(new FileReader(leg))) {
			amc.load(r);
		}
		assertEquals(Arrays.asList(1f, 5.5f, 10f), amc.getClassLimits());
		assertEquals(Arrays.asList(low, low, high), amc.getClassColors());
		assertEquals(2, amc.getInt("nClasses"));
	}

	@Test
	public void exportDrawsEveryMapInPlace() throws Exception {
		// two maps side by side; only the right one (v2, r4 = 40) holds the top class
		openView(new String[] { "v1", "v2" }, new float[] { 1, 2, 3, 4, 10, 0, 30, 40 }, "Map");
		File ini = tmp.newFile("test.ini");
		// The proxy answers getAgpCapriIniFile with an ini in the temporary folder and returns
		// null for every other method.
		view.getAgpDataCube().setAgpGUIInterface((AgpGUIInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AgpGUIInterface.class }, (proxy, m, args) -> m.getName().equals("getAgpCapriIniFile") ? new AgpCapriIniFile(ini.getPath()) : null));
		File png = new File(tmp.getRoot(), "map.png");
		// Plays the user: it waits up to ten seconds for the export's option pane, selects the PNG
		// type, types the path and presses OK.
		Thread user = new Thread(() -> {
			try {
				JOptionPane pane = null;
				for (int i = 0; i < 200 && pane == null; i++) {
					Thread.sleep(50);
					for (Window w : Window.getWindows())
						if (w.isShowing() && !GuiFinder.find(w, JOptionPane.class).isEmpty())
							pane = GuiFinder.find(w, JOptionPane.class).get(0);
				}
				JOptionPane dialog = pane;
				SwingUtilities.invokeAndWait(() -> {
					JComboBox<?> types = GuiFinder.find(dialog, JComboBox.class).get(0);
					for (int i = 0; i < types.getItemCount(); i++)
						if (types.getItemAt(i) instanceof ExportFileType && Arrays.asList(((ExportFileType) types.getItemAt(i)).getExtensions()).contains("png"))
							types.setSelectedIndex(i);
					GuiFinder.find(dialog, JTextField.class).get(0).setText(png.getPath());
					dialog.setValue(JOptionPane.OK_OPTION);
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		user.start();
		SwingUtilities.invokeAndWait(() -> view.getMyAgpMapPanel().export());
		user.join();
		BufferedImage img = ImageIO.read(png);
		Color top = view.getAgpMapClasses().getClassColors().lastElement();
		int left = 0, right = 0;
		// Only the upper 80 % of the rows are scanned; the left half must hold no pixel of the top
		// class colour and the right half more than 1/50 of the image.
		for (int y = 0; y < img.getHeight() * 0.8; y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (img.getRGB(x, y) == top.getRGB()) {
					if (x < img.getWidth() / 2)
						left++;
					else
						right++;
				}
		assertEquals(0, left);
		assertTrue(right > img.getWidth() * img.getHeight() / 50);
	}

	@Test
	public void regionNamesSurviveTheCoordinateFile() throws Exception {
		AgpGeometry g = new AgpGeometry(2, 2, 20, 0, false, false);
		// The two names hold the region id at the start or in the middle, and both must come back
		// unchanged from the file.
		g.addRegion("r1", "Region r1 north"); // the id inside the name, not at its end
		g.addRegion("r2", "South r2");
		for (int i = 0; i < 2; i++)
			g.addPolygon(new AgpPolygon(new Polygon(new int[] { 0, 500, 1000, 1000, 0, 0 },
					new int[] { i * 1000, i * 1000 + 100, i * 1000, i * 1000 + 1000, i * 1000 + 1000, i * 1000 }, 6), i, 1f, true, false));
		File f = tmp.newFile("names.zip");
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(f))) {
			zo.putNextEntry(new ZipEntry("names"));
			DataOutputStream out = new DataOutputStream(zo);
			assertEquals(0, g.output(out));
			out.flush();
		}
		AgpGeometry read = new AgpGeometry();
		// load is expected to return 0 when the file has been read.
		assertEquals(0, read.load(f.getPath(), null));
		assertEquals("Region r1 north", read.getRegName(0));
		assertEquals("South r2", read.getRegName(1));
	}

	@Test
	public void flowMapHasOneFlowPerNonZeroCell() throws Exception {
		// flows from the row region to the column region; the diagonal is left out
		float[] flows = { 0, 5, 0, 1, 10, 9, 2, 0, 7, 3, 0, 8, 4, 0, 6, 0 };
		openView(REGIONS, flows, "Flowmap");
		drawMap();
		// The records are kept in a private field, so they are read through reflection.
		Field f = AgpMapPanel.class.getDeclaredField("agpQueryRecords");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Vector<QueryRecord> records = (Vector<QueryRecord>) f.get(view.getMyAgpMapPanel());
		// One record per source region: r1, r2, r3 and r4 each have at least one nonzero flow off
		// the diagonal.
		assertEquals(4, records.size());
		Set<String> drawn = new HashSet<String>();
		for (QueryRecord rec : records) {
			Graph g = AgpFlowMap.createNodes(rec, new UserOptions());
			String src = g.getRoot().name;
			double total = 0;
			for (Graph.Node leaf : g.getLeaves()) {
				// add returns false for a pair already seen, so each source-to-target flow must
				// appear exactly once across all records.
				assertTrue(drawn.add(src + ">" + leaf.name));
				total += leaf.value;
			}
			// The root's value must equal the sum of its leaves' values.
			assertEquals(total, g.getRoot().value, 1e-6);
		}
		Set<String> expected = new HashSet<String>();
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				if (r != c && flows[r + 4 * c] != 0)
					expected.add(REGIONS[r] + ">" + REGIONS[c]);
		assertEquals(expected, drawn);
	}
}
