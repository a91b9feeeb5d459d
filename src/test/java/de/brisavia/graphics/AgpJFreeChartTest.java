/*
 * Builds a 3 × 5 × 2 cube through AgpSpread in setUp and takes its first view; pivot() rearranges
 * the cube's dimensions over the view's axes, and draw() switches the view's draw mode and returns
 * the JFreeChart behind it. The tests then compare plots and datasets against value(), draw every
 * chart type into an image, check option keys, and drive the export dialog from a second thread.
 * Swing work runs through invokeAndWait, and tearDown disposes every window so that no modal
 * dialog outlives a test.
 */
package de.brisavia.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.freehep.graphicsbase.util.export.ExportFileType;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Charts of a small cube drawn by the view that AgpSpread creates: variables v1..v3 × observations
 * o1..o5 × scenarios s1..s2, value(a,b,c) = 100a + 10b + c (1-based).
 */
public class AgpJFreeChartTest {

	/**
	 * A code's position in its array gives the digit it contributes in value().
	 */
	private static final String[] VARS = { "v1", "v2", "v3" }, OBS = { "o1", "o2", "o3", "o4", "o5" },
			SCENS = { "s1", "s2" };

	private JFrame frame;
	private AgpDataView view;
	private AgpDataCube cube;

	/**
	 * For example, value("v2", "o3", "s1") is 100·2 + 10·3 + 1 = 231. A code that is not in its
	 * array has indexOf −1 and contributes 0.
	 */
	private static float value(String var, String obs, String scen) {
		return 100 * (Arrays.asList(VARS).indexOf(var) + 1) + 10 * (Arrays.asList(OBS).indexOf(obs) + 1)
				+ Arrays.asList(SCENS).indexOf(scen) + 1;
	}

	@Before
	public void setUp() throws Exception {
		String[][] codes = { VARS, OBS, SCENS };
		int[] dims = { 3, 5, 2 };
		float[] values = new float[30];
		for (int a = 0; a < 3; a++)
			for (int b = 0; b < 5; b++)
				for (int c = 0; c < 2; c++)
					values[a + 3 * b + 15 * c] = value(VARS[a], OBS[b], SCENS[c]);
		// invokeAndWait returns only after the lambda has run, so frame, view and cube are set
		// when setUp ends.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			AgpSpread spread = new AgpSpread(null, 3, dims, codes, dims.clone(),
					new String[] { "var", "obs", "scen" }, frame);
			spread.setX(values);
			spread.getAgpDataCube().calculateDimLens();
			spread.init();
			view = spread.getView(0);
			cube = view.getAgpDataCube();
		});
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** Puts data dimension d into view dimension v (0 row groups, 1 rows, 2 column groups, 3 columns), as the pivot dialog does. */
	private void pivot(int... dimOfView) throws Exception {
		// Each view axis gets at most one data dimension, stored in merged[v][0], because nMerged
		// is cleared first; an entry of −1 leaves that view axis empty. For example, pivot(-1, 1,
		// 2, 0) leaves the row groups empty, puts observations in rows, scenarios in the column
		// groups and variables in the columns.
		SwingUtilities.invokeAndWait(() -> {
			int[][] merged = cube.getMerged();
			int[] nMerged = cube.getNMerged();
			Arrays.fill(nMerged, 0);
			for (int v = 0; v < dimOfView.length; v++)
				if (dimOfView[v] >= 0) {
					merged[v][0] = dimOfView[v];
					nMerged[v] = 1;
				}
			view.afterMergeDialog();
		});
	}

	private JFreeChart draw(String mode) throws Exception {
		SwingUtilities.invokeAndWait(() -> view.setDrawmode(mode));
		// The chart is read after invokeAndWait has returned, so the draw mode change has been
		// carried out.
		return view.getMyAgpJFreeChart().getChartPanel().getChart();
	}

	@Test
	public void barChartHoldsTheCube() throws Exception {
		pivot(-1, 1, 2, 0); // bars per observation, series per scenario, one plot per variable
		JFreeChart chart = draw("Bar chart");
		@SuppressWarnings("unchecked")
		List<CategoryPlot> plots = ((CombinedDomainCategoryPlot) chart.getPlot()).getSubplots();
		// There is one subplot per variable, and its range axis label names the variable, which is
		// used below to pick the expected values.
		assertEquals(VARS.length, plots.size());
		for (CategoryPlot p : plots) {
			String var = p.getRangeAxis().getLabel();
			CategoryDataset d = p.getDataset();
			assertEquals(Arrays.asList(SCENS), d.getRowKeys());
			assertEquals(Arrays.asList(OBS), d.getColumnKeys());
			for (String scen : SCENS)
				for (String obs : OBS)
					assertEquals(value(var, obs, scen), d.getValue(scen, obs).floatValue(), 0);
		}
	}

	@Test
	public void scatterPlotsPairTheVariables() throws Exception {
		pivot(0, 1, -1, 2); // one matrix row and column per variable, points per observation
		JFreeChart chart = draw("Scatter plots");
		int nDotCells = 0;
		for (Object o : ((CombinedDomainXYPlot) chart.getPlot()).getSubplots()) {
			XYPlot p = (XYPlot) o;
			// Diagonal cells have the same variable on both axes, and cells whose dataset is not
			// an XYSeriesCollection hold no dots, so only the off-diagonal dot cells are checked.
			if (!(p.getDataset() instanceof XYSeriesCollection) || p.getDomainAxis().getLabel().equals(p.getRangeAxis().getLabel()))
				continue; // block or histogram cells
			nDotCells++;
			String xVar = p.getDomainAxis().getLabel(), yVar = p.getRangeAxis().getLabel();
			XYSeriesCollection d = (XYSeriesCollection) p.getDataset();
			assertEquals(SCENS.length, d.getSeriesCount());
			for (int s = 0; s < SCENS.length; s++) {
				XYSeries series = d.getSeries(s);
				// The series key is trimmed before it is used as a scenario code.
				String scen = series.getKey().toString().trim();
				Set<String> expected = new HashSet<String>(), actual = new HashSet<String>();
				for (String obs : OBS)
					expected.add(value(xVar, obs, scen) + "," + value(yVar, obs, scen));
				for (int i = 0; i < series.getItemCount(); i++)
					actual.add(series.getX(i).floatValue() + "," + series.getY(i).floatValue());
				assertEquals(expected, actual);
			}
		}
		assertEquals(3, nDotCells); // one triangle of the 3 × 3 matrix
	}

	@Test
	public void everyChartTypeDraws() throws Exception {
		pivot(0, 1, -1, 2);
		// The option is set once before the loop, so it applies to every mode drawn.
		view.getMyAgpJFreeChart().putBoolean("barChartCylinder", true);
		BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		for (String mode : AgpDataView.viewTypes) {
			// These modes are skipped; only the remaining modes are required to give a chart.
			if (Arrays.asList("Table", "Map", "Flowmap", "Piemap", "Barchartmap", "Markov chart").contains(mode))
				continue;
			JFreeChart chart = draw(mode);
			assertNotNull(mode, chart);
			Graphics2D g2 = image.createGraphics();
			// The chart is drawn into a 600 × 400 off-screen image, and the same image is reused
			// for every mode.
			chart.draw(g2, new Rectangle2D.Double(0, 0, 600, 400));
			g2.dispose();
		}
	}

	@Test
	public void pieChartDrawsAZeroShownAsMissing() throws Exception {
		float[] values = new float[30];
		for (int a = 0; a < 3; a++)
			for (int b = 0; b < 5; b++)
				for (int c = 0; c < 2; c++)
					values[a + 3 * b + 15 * c] = b == 0 && a == 0 ? 0 : value(VARS[a], OBS[b], SCENS[c]);
		// The new values go into the cube before pivot and draw, so the chart is built after the
		// change.
		cube.setX(values);
		pivot(-1, 1, 2, 0);
		view.getMyAgpJFreeChart().putBoolean("zerosAsMissingValues", true);
		JFreeChart chart = draw("Pie chart");
		Graphics2D g2 = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).createGraphics();
		chart.draw(g2, new Rectangle2D.Double(0, 0, 600, 400)); // v1 of o1 is 0, drawn as no section
		g2.dispose();
	}

	@Test
	public void outlineHistogramKeepsEverySeries() throws Exception {
		pivot(-1, 1, 2, 0); // one histogram line per scenario and variable
		AgpJFreeChart chart = view.getMyAgpJFreeChart();
		chart.putBoolean("barChartFilledBars", false);
		chart.putBoolean("barChartDrawOutline", false);
		// Only the first subplot is read; it must hold 2 scenarios × 3 variables = 6 series even
		// with fill and outline both off.
		XYPlot p = (XYPlot) ((CombinedDomainXYPlot) draw("Histogram").getPlot()).getSubplots().get(0);
		assertEquals(SCENS.length * VARS.length, p.getDataset().getSeriesCount());
	}

	@Test
	public void optionKeysIgnoreCase() throws Exception {
		pivot(-1, 1, 2, 0);
		AgpJFreeChart chart = view.getMyAgpJFreeChart();
		// the options dialog writes "barChartStacked", the chart reads "BarChartStacked"
		chart.putBoolean("barChartStacked", true);
		CategoryPlot p = (CategoryPlot) ((CombinedDomainCategoryPlot) draw("Bar chart").getPlot()).getSubplots().get(0);
		assertTrue(p.getRenderer() instanceof StackedBarRenderer3D);
		// view options are saved under the defaults' spelling
		chart.putInt("BarChartMaxPlots", 7);
		assertTrue(chart.getKeys().contains("barChartMaxPlots"));
		assertEquals("7", chart.get("barChartMaxPlots"));
		// another chart keeps the defaults; unknown keys read as false
		AgpJFreeChart other = new AgpJFreeChart();
		// A new chart's default for this key is 4, read here in upper case.
		assertEquals(4, other.getInt("BARCHARTMAXPLOTS"));
		assertFalse(other.getBoolean("ZeroAsMissingValue"));
	}

	/** Runs the chart's export through its dialog, choosing the type and file as a user would. */
	private File export(final String extension, int resMul) throws Exception {
		// The ini the export writes to lies in a fresh temporary folder, and both the folder and
		// the exported file are deleted when the JVM exits.
		final File dir = Files.createTempDirectory("charts").toFile();
		final File file = new File(dir, "chart." + extension);
		dir.deleteOnExit();
		file.deleteOnExit();
		final AgpCapriIniFile ini = new AgpCapriIniFile(new File(dir, "test.ini").getPath());
		// The proxy answers getAgpCapriIniFile with the temporary ini and returns null for every
		// other method, so a call to a method with a primitive return type would throw.
		cube.setAgpGUIInterface((AgpGUIInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AgpGUIInterface.class },
				(proxy, m, args) -> m.getName().equals("getAgpCapriIniFile") ? ini : null));
		final AgpJFreeChart chart = view.getMyAgpJFreeChart();
		chart.putInt("iResMul", resMul);
		// Plays the user. It polls up to 200 × 50 ms, about ten seconds, for a showing window that
		// holds a JOptionPane, then picks the export type whose extensions include the requested
		// one, types the path and sets the OK value.
		Thread user = new Thread(() -> {
			try {
				JOptionPane pane = null;
				for (int i = 0; i < 200 && pane == null; i++) {
					Thread.sleep(50);
					for (Window w : Window.getWindows())
						if (w.isShowing() && find(w, JOptionPane.class) != null)
							pane = find(w, JOptionPane.class);
				}
				final JOptionPane dialog = pane;
				// If no pane appeared, dialog is null, find returns null and the lambda throws;
				// the exception arrives wrapped in an InvocationTargetException, which the catch
				// below prints.
				SwingUtilities.invokeAndWait(() -> {
					JComboBox<?> types = find(dialog, JComboBox.class);
					for (int i = 0; i < types.getItemCount(); i++)
						if (types.getItemAt(i) instanceof ExportFileType
								&& Arrays.asList(((ExportFileType) types.getItemAt(i)).getExtensions()).contains(extension))
							types.setSelectedIndex(i);
					find(dialog, JTextField.class).setText(file.getPath());
					dialog.setValue(JOptionPane.OK_OPTION);
				});
			} catch (Exception e) {
				e.printStackTrace();
			} finally { // never leave the modal dialog open
				// invokeLater is used because the event thread is busy inside export's modal
				// dialog until that dialog closes.
				SwingUtilities.invokeLater(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog)
							w.dispose();
				});
			}
		});
		user.start();
		// export blocks the event thread until its modal dialog closes, so the user thread has to
		// be running before this call.
		SwingUtilities.invokeAndWait(() -> chart.export());
		// Joining means the dialog has been answered and closed before the file's length is
		// checked.
		user.join();
		assertTrue(file.getPath(), file.length() > 0);
		return file;
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return (T) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test(timeout = 60000)
	public void exportWritesReadableFiles() throws Exception {
		pivot(-1, 1, 2, 0);
		draw("Bar chart");
		ChartPanel panel = view.getMyAgpJFreeChart().getChartPanel();
		// The panel's size sets the export size: 400 wide at iResMul 1, and 800 for the PNG at
		// iResMul 2.
		panel.setSize(400, 300);
		File svg = export("svg", 1);
		// The SVG must parse as XML with svg as its root element.
		assertEquals("svg", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg)
				.getDocumentElement().getNodeName());
		BufferedImage png = ImageIO.read(export("png", 2));
		assertEquals(800, png.getWidth()); // iResMul 2 doubles the resolution
		// PDFBox loads the file and renders its only page, which fails on a file it cannot read.
		try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(export("pdf", 1))) {
			assertEquals(1, pdf.getNumberOfPages());
			new org.apache.pdfbox.rendering.PDFRenderer(pdf).renderImage(0);
		}
		String eps = new String(Files.readAllBytes(export("eps", 1).toPath()));
		// The EPS must start with the PostScript header and end with the %%EOF trailer.
		assertTrue(eps.startsWith("%!PS-Adobe") && eps.trim().endsWith("%%EOF"));
		// For EMF, only the non-empty check inside export() applies.
		export("emf", 1);
	}
}
