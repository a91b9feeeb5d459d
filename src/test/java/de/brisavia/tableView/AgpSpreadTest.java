/*
 * Opens data views over a GDX file written from in-memory records, over a small tables XML, or as
 * an editable AgpSpread input table, and works them through headers, boxes, dialogs, the clipboard
 * and the popup menu. Every check goes through shown(), which turns the displayed table into one
 * string, so each expected value reads as the user sees the grid. Dialogs are answered by
 * driveDialog from its own thread, started before the dialog opens and joined afterwards. After
 * each test close() shuts every window the fixture opened.
 */
package de.brisavia.tableView;

import static org.junit.Assert.assertEquals;

import de.brisavia.GuiFinder;
import de.brisavia.xmlTables.XmlExportFixture;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data views opened through AgpSpread as their creators do (a GDX parameter, a table of a tables
 * XML, an editable input table of the GUI), used through their widgets.
 */
public class AgpSpreadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Records are region, product, year and value. view() shows regions as rows, products as
	 * columns and years in a box with 2010 first, so DE shows 1.00 and 3.00, DK shows 4.00 and an
	 * empty BARL cell (its BARL value is for 2020), and FR shows 6.00 and 7.00.
	 */
	static final Object[][] RECORDS = { { "DE", "WHEA", "2010", 1.0 }, { "DE", "WHEA", "2020", 2.0 },
			{ "DE", "BARL", "2010", 3.0 }, { "DK", "WHEA", "2010", 4.0 }, { "DK", "BARL", "2020", 5.0 },
			{ "FR", "WHEA", "2010", 6.0 }, { "FR", "BARL", "2010", 7.0 }, { "FR", "BARL", "2020", 8.0 } };

	@After
	public void close() throws Exception {
		XmlExportFixture.closeAll();
	}

	private AgpDataView view() throws Exception {
		return XmlExportFixture.view(XmlExportFixture.gdx(tmp.getRoot(), new String[] { "region", "product", "year" }, RECORDS),
				null, null);
	}

	/** The shown table as the user sees it: column codes, then row header code and cell texts. */
	static String shown(AgpDataView view) throws Exception {
		// The header line starts with an empty code for the corner, then "|"-joined column names;
		// each row line starts with its row header value. Lines are joined with ";".
		return XmlExportFixture.onEdt(() -> {
			javax.swing.JTable t = view.getMyTable();
			List<String> lines = new ArrayList<String>();
			String header = "";
			for (int col = 0; col < t.getColumnCount(); col++)
				header += "|" + t.getColumnName(col);
			lines.add(header);
			// Rows are counted from the cube's vertical dimension, and cell texts come from the
			// prepared renderer, so number formatting and empty cells appear as displayed.
			for (int row = 0; row < view.getAgpDataCube().getViewDimLen(AgpDataView.VERTICAL_DIM); row++) {
				String line = String.valueOf(view.getRowHeaderTable().getValueAt(row, 0));
				for (int col = 0; col < t.getColumnCount(); col++)
					line += "|" + ((JLabel) t.prepareRenderer(t.getCellRenderer(row, col), row, col)).getText();
				lines.add(line);
			}
			return String.join(";", lines);
		});
	}

	/** Opens the view's row selection dialog, as its box does, and takes the steps in it. */
	private static void selectRows(AgpDataView view, Consumer<JDialog> steps) throws Exception {
		// The driver starts before the dialog is opened, and the join waits until its steps have
		// run.
		Thread driver = driveDialog("Selection dialog for Table rows", steps);
		SwingUtilities.invokeAndWait(() -> view.invokeAgpCodeSelFromBox(AgpDataView.VERTICAL_DIM));
		driver.join();
	}

	/** Runs the action on the first showing dialog with that title, from another thread. */
	static Thread driveDialog(String title, Consumer<JDialog> action) {
		// Polls up to 200 times at 100 ms; the action runs on the event thread on the first
		// matching dialog only, and errors are printed, not rethrown.
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 200; i++) {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
							SwingUtilities.invokeAndWait(() -> action.accept((JDialog) w));
							return;
						}
					Thread.sleep(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		return t;
	}

	static void click(JDialog d, String text) {
		// Calling equals on the wanted text lets buttons without text be skipped, and every match
		// is clicked.
		for (AbstractButton b : GuiFinder.find(d.getContentPane(), AbstractButton.class))
			if (text.equals(b.getText()))
				b.doClick();
	}

	@Test(timeout = 60000)
	public void gdxSymbolOpensAsTableAndBoxChoosesYear() throws Exception {
		AgpDataView view = view();
		assertEquals("|WHEA|BARL;DE|1.00|3.00;DK|4.00|;FR|6.00|7.00", shown(view));
		XmlExportFixture.onEdt(() -> {
			((JComboBox<?>) view.getMyBoxes()[0]).setSelectedItem("2020");
			return null;
		});
		assertEquals("|WHEA|BARL;DE|2.00|;DK||5.00;FR||8.00", shown(view));
	}

	@Test(timeout = 60000)
	public void headerClicksSortRowsDescendingThenAscending() throws Exception {
		AgpDataView view = view();
		XmlExportFixture.onEdt(() -> {
			// Two clicks on the header of the first column (WHEA) leave the rows ordered by its
			// values 6, 4, 1, that is FR, DK, DE.
			JTableHeader h = view.getSorter().getTableHeader();
			java.awt.Rectangle r = h.getHeaderRect(0);
			for (int i = 0; i < 2; i++)
				h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false));
			return null;
		});
		assertEquals("|WHEA|BARL;FR|6.00|7.00;DK|4.00|;DE|1.00|3.00", shown(view));
	}

	@Test(timeout = 60000)
	public void pivotButtonSwapsRowsAndColumns() throws Exception {
		AgpDataView view = view();
		XmlExportFixture.onEdt(() -> {
			// The pivot control is found by its accessible name, and it takes a mouse click rather
			// than a button action.
			for (JComponent b : GuiFinder.find(view.getContentPane(), JComponent.class))
				if ("pivot".equals(b.getAccessibleContext().getAccessibleName()))
					b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals("|DE|DK|FR;WHEA|1.00|4.00|6.00;BARL|3.00||7.00", shown(view));
	}

	@Test(timeout = 60000)
	public void wildcardSelectionKeepsMatchingRows() throws Exception {
		AgpDataView view = view();
		// "D*" keeps DE and DK and drops FR.
		selectRows(view, d -> {
			GuiFinder.find(d.getContentPane(), javax.swing.JTextField.class).get(0).setText("D*");
			click(d, "Clear selection, add pattern to labels");
			click(d, "OK");
		});
		assertEquals("|WHEA|BARL;DE|1.00|3.00;DK|4.00|", shown(view));
	}

	@Test(timeout = 60000)
	public void addPatternKeepsRowsPickedWithTheMouse() throws Exception {
		AgpDataView view = view();
		selectRows(view, d -> {
			// Index 2 is FR; adding the pattern DE keeps that mouse pick, so DK is the row left
			// out.
			GuiFinder.find(d.getContentPane(), javax.swing.JList.class).get(0).setSelectedIndex(2);
			GuiFinder.find(d.getContentPane(), javax.swing.JTextField.class).get(0).setText("DE");
			click(d, "Add pattern to labels");
			click(d, "OK");
		});
		assertEquals("|WHEA|BARL;DE|1.00|3.00;FR|6.00|7.00", shown(view));
	}

	@Test(timeout = 60000)
	public void cancelRestoresTheEarlierSelection() throws Exception {
		AgpDataView view = view();
		selectRows(view, d -> {
			GuiFinder.find(d.getContentPane(), javax.swing.JTextField.class).get(0).setText("D*");
			click(d, "Clear selection, add pattern to labels");
			click(d, "OK");
		});
		selectRows(view, d -> {
			// Picking FR and then cancelling must leave the DE and DK selection of the first
			// dialog.
			GuiFinder.find(d.getContentPane(), javax.swing.JList.class).get(0).setSelectedIndex(2);
			click(d, "Cancel");
		});
		assertEquals("|WHEA|BARL;DE|1.00|3.00;DK|4.00|", shown(view));
	}

	@Test(timeout = 60000)
	public void findFieldsScrollToTheFirstMatchingRowAndColumn() throws Exception {
		Object[][] records = new Object[80][];
		// 80 rows R001 to R080: the first 40 carry C1, the rest C2, and the value is the row
		// number.
		for (int i = 0; i < 80; i++)
			records[i] = new Object[] { String.format("R%03d", i + 1), i < 40 ? "C1" : "C2", (double) i + 1 };
		AgpDataView view = XmlExportFixture.view(XmlExportFixture.gdx(tmp.getRoot(), new String[] { "region", "activity" }, records), null, null);
		// the find fields of the corner: columns, then rows
		List<javax.swing.JTextField> find = new ArrayList<>();
		for (javax.swing.JTextField f : GuiFinder.find(view.getContentPane(), javax.swing.JTextField.class))
			if (!(f.getParent() instanceof JComboBox))
				find.add(f);
		assertEquals(2, find.size());
		javax.swing.JTable t = view.getMyTable();
		// Each pair is a pattern and the expected top visible row: R070 gives row 69, R06 matches
		// R060 first, giving 59, R0?5 gives R005 at row 4, and X*, which matches nothing, leaves
		// row 0 on top.
		for (String[] search : new String[][] { { "R070", "69" }, { "R06", "59" }, { "R0?5", "4" }, { "X*", "0" } }) {
			int top = XmlExportFixture.onEdt(() -> {
				find.get(1).setText(search[0]);
				// The text is set first and a key release event then starts the search.
				find.get(1).dispatchEvent(new java.awt.event.KeyEvent(find.get(1), java.awt.event.KeyEvent.KEY_RELEASED, 0, 0,
						java.awt.event.KeyEvent.VK_A, 'a'));
				return t.rowAtPoint(t.getVisibleRect().getLocation());
			});
			assertEquals(search[0], Integer.parseInt(search[1]), top);
		}
		int pos = XmlExportFixture.onEdt(() -> {
			find.get(0).setText("C2");
			// The column search is checked on the cube directly: C2 is at position 1.
			return view.getAgpDataCube().findFirstPosOfColumnCode(find.get(0).getText());
		});
		assertEquals(1, pos);
	}

	@Test(timeout = 60000)
	public void excelPasteWritesIntoEditableInputTable() throws Exception {
		// values is handed to setX; the first assertion shows the paste writing into this same
		// array, with index row + 3 * column.
		float[] values = { 1, 2, 3, 4, 5, 6 };
		AgpDataView view = XmlExportFixture.onEdt(() -> {
			javax.swing.JFrame frame = new javax.swing.JFrame();
			frame.setPreferredSize(new java.awt.Dimension(500, 200));
			String[][] codes = { { "a", "b", "c" }, { "x", "y" } };
			AgpSpread spread = new AgpSpread(null, 2, new int[] { 3, 2 }, codes, new int[] { 1, 1 },
					new String[] { "rows", "columns" }, frame);
			spread.setX(values);
			spread.getAgpDataCube().calculateDimLens();
			spread.init();
			return spread.getView(0);
		});
		XmlExportFixture.onEdt(() -> {
			// Tab separates columns and newline rows, and the decimal comma in 9,5 is read as 9.5.
			java.awt.datatransfer.StringSelection sel = new java.awt.datatransfer.StringSelection("7\t8\n9,5\t10\n");
			java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
			javax.swing.JTable t = view.getMyTable();
			// With row b, column x selected, the four values land at b/x, b/y, c/x and c/y, i.e.
			// array indices 1, 4, 2 and 5.
			t.changeSelection(1, 0, false, false);
			t.getActionForKeyStroke(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V,
					java.awt.event.InputEvent.CTRL_DOWN_MASK)).actionPerformed(new java.awt.event.ActionEvent(t, 0, "Paste"));
			return null;
		});
		assertEquals("[1.0, 7.0, 9.5, 4.0, 8.0, 10.0]", java.util.Arrays.toString(values));
		assertEquals("|x|y;a|1.00|4.00;b|7.00|8.00;c|9.50|10.00", shown(view));
	}

	/** A view of DATA(region, activity) showing a table of a small tables XML, chosen as its menu does. */
	private AgpDataView tableView(String pivot, String table) throws Exception {
		// Three regions, each in selection group MS or NMS, and one table Levels with items LEVL
		// and PROD; the table's default pivot comes from the argument, and item names stand in for
		// keys on screen.
		java.io.File xml = new java.io.File(tmp.getRoot(), "tables.xml");
		java.nio.file.Files.write(xml.toPath(), ("<tables>\n"
				+ " <region><key>DE</key><itemName>Germany</itemName><sel>MS</sel></region>\n"
				+ " <region><key>FR</key><itemName>France</itemName><sel>MS</sel></region>\n"
				+ " <region><key>PL</key><itemName>Poland</itemName><sel>NMS</sel></region>\n"
				+ " <table><name>Levels</name><defPivot>" + pivot + "</defPivot>\n"
				+ "  <item><itemName>Level</itemName><key>LEVL</key></item>\n"
				+ "  <item><itemName>Production</itemName><key>PROD</key></item></table>\n</tables>\n").getBytes());
		de.brisavia.GUIElements.AgpGUIInterface gui = XmlExportFixture.gui(tmp.getRoot());
		gui.setProperty("tablesXmlFilePath", xml.getPath());
		AgpDataView view = XmlExportFixture.view(XmlExportFixture.gdx(tmp.getRoot(), new String[] { "region", "activity" },
				XmlExportFixture.RECORDS), new de.brisavia.xmlTables.AgpXMLTablesDef(gui.getAgpCapriIniFile()), gui);
		// The table is chosen as its menu does, after the tables XML path is set on the GUI.
		XmlExportFixture.onEdt(() -> view.agpDataViewHelperFunctions.setXMLTable(table, false, gui.getAgpCapriIniFile()));
		return view;
	}

	@Test(timeout = 60000)
	public void pivotWithoutRowsFallsBackToRegionRowsAndItemColumns() throws Exception {
		// Only a column dimension is given, yet rows show regions and columns show the table's
		// items.
		AgpDataView view = tableView("columns=region", "Levels");
		assertEquals("|Level|Production;Germany|10.00|50.00;France|4.00|12.00;Poland|2.00|4.00", shown(view));
	}

	@Test(timeout = 60000)
	public void oldStylePivotCodeOfATableIsConverted() throws Exception {
		// rows = item, columns = region in the old four-letter form
		AgpDataView view = tableView("0I0R", "Levels");
		assertEquals("|Germany|France|Poland;Level|10.00|4.00|2.00;Production|50.00|12.00|4.00", shown(view));
	}

	@Test(timeout = 60000)
	public void selectionGroupFilterKeepsColumnsOfTheGroup() throws Exception {
		AgpDataView view = tableView("rows=item;columns=region", "Levels");
		assertEquals("|Germany|France|Poland;Level|10.00|4.00|2.00;Production|50.00|12.00|4.00", shown(view));
		// Picking group MS keeps Germany and France and drops Poland, which is in NMS.
		Thread driver = driveDialog("Filter by selection groups", d -> {
			GuiFinder.find(d.getContentPane(), javax.swing.JList.class).get(0).setSelectedValue("MS", false);
			click(d, "OK");
		});
		// The filter dialog is built on the event thread after the driver has started.
		XmlExportFixture.onEdt(() -> new AgpFilterSelsDiag(AgpDataView.HORIZONTAL_DIM, view,
				view.getAgpDataCube().getSelItems(AgpDataView.HORIZONTAL_DIM)));
		driver.join();
		assertEquals("|Germany|France;Level|10.00|4.00;Production|50.00|12.00", shown(view));
	}

	@Test(timeout = 60000)
	public void storedViewOptionsLoadIntoAnotherView() throws Exception {
		AgpDataView from = view();
		String stored = XmlExportFixture.onEdt(() -> {
			// One fraction digit and a red grid colour are stored as text and loaded into a second
			// view opened after the first was closed.
			from.setFractionDigits(1);
			from.getMyAgpColors().setTableGridColor(java.awt.Color.red);
			java.io.StringWriter w = new java.io.StringWriter();
			from.agpDataViewHelperFunctions.storeViewOptions(w);
			return w.toString();
		});
		XmlExportFixture.closeAll();
		AgpDataView to = view();
		XmlExportFixture.onEdt(() -> to.agpDataViewHelperFunctions.loadViewOptions(new java.io.BufferedReader(new java.io.StringReader(stored))));
		assertEquals(java.awt.Color.red, to.getMyAgpColors().getTableGridColor());
		// The loaded fraction digits show as one decimal in every cell.
		assertEquals("|WHEA|BARL;DE|1.0|3.0;DK|4.0|;FR|6.0|7.0", shown(to));
	}

	@Test(timeout = 60000)
	public void reloadReadsTheChangedGdxFile() throws Exception {
		AgpDataView view = view();
		// Replacing element 0 of the clone leaves RECORDS itself unchanged for other tests.
		Object[][] changed = RECORDS.clone();
		changed[0] = new Object[] { "DE", "WHEA", "2010", 9.0 };
		XmlExportFixture.gdx(tmp.getRoot(), new String[] { "region", "product", "year" }, changed);
		XmlExportFixture.onEdt(() -> {
			// The Reload item of the table's popup menu rereads the file, so only DE WHEA changes,
			// to 9.00.
			for (java.awt.Component c : ((AgpJTable) view.getMyTable()).popupMenu.getComponents())
				if (c instanceof javax.swing.JMenuItem && "Reload".equals(((javax.swing.JMenuItem) c).getText()))
					((javax.swing.JMenuItem) c).doClick();
			return null;
		});
		assertEquals("|WHEA|BARL;DE|9.00|3.00;DK|4.00|;FR|6.00|7.00", shown(view));
	}
}
