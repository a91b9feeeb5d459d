/*
 * Drives the GUI main window on the event dispatch thread through onEdt. The ini written in setUp
 * defines two tasks, Baseline and Policy, and four components bound to them. Tests change
 * components through their Swing widgets or the ini properties. They then check the generated
 * include file, the ini values, the names shown in the task panel, GAMS runs, a batch report and
 * the data views opened for a GDX result. A timer closes dialogs while a test runs, and tearDown
 * disposes every frame so each test starts with a new window.
 */
package de.brisavia.ggig;

import static de.brisavia.GuiFinder.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gams.api.gdx;

import de.brisavia.GuiFinder;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;

/** The task panel, include file, runs, batch, component editor and results of the main window. */
public class GuiTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File ini, model;
	private GUI gui;
	private final javax.swing.Timer closer = GuiFinder.dialogCloser();

	@Before
	public void setUp() throws Exception {
		model = tmp.newFolder("model");
		File res = tmp.newFolder("results");
		Files.write(new File(model, "base.gms").toPath(), "$include base_inc.gms\ndisplay ms;\n".getBytes());
		Files.write(new File(model, "policy.gms").toPath(), "$include policy_inc.gms\n".getBytes());
		ini = new File(tmp.getRoot(), "ggig.ini");
		Files.write(ini.toPath(), String.join("\n",
				"userName=tester",
				"userType=administrator",
				"modelDir=" + model.getPath(),
				"resDir=" + res.getPath(),
				"gamsExe=" + new File("stubs/gams").getAbsolutePath(),
				"task1=name=Baseline;gamsFile=base.gms",
				"task2=name=Policy;gamsFile=policy.gms",
				"tradeC1=Type=checkbox;Title=Use trade;Value=false;gamsName=useTrade;tasks=Baseline,Policy",
				"msC2=Type=multilist;Title=Countries;Options=AT,DE,FR;Value=DE,FR;gamsName=ms;tasks=Baseline",
				"yieldC3=Type=table;Title=Yields;Columns=wheat,barley;Rows=y2020,y2030;Value=0,1.5,2.5,0,3.5,4.5;gamsName=p_yield;tasks=Baseline",
				"scenC4=Type=text;Title=Scenario file;Value=ref;tasks=Policy",
				"curTask=Baseline", "").getBytes());
		gui = onEdt(() -> new GUI(ini.getPath()));
		// no question may block a test: a dialog that shows up is closed
		closer.start();
	}

	@After
	public void tearDown() throws Exception {
		closer.stop();
		onEdt(() -> {
			// Disposes all frames, including editors and dialogs a test opened, not just the main
			// window.
			for (Frame f : Frame.getFrames())
				f.dispose();
			return null;
		});
	}


	private List<String> componentNames() {
		// Task panel widgets carry their component's title as name, so this list tells which
		// components are on screen. Unnamed widgets are dropped.
		return GuiFinder.find(gui.getContentPane(), JComponent.class).stream().map(Component::getName)
				.filter(n -> n != null && !n.isEmpty()).collect(Collectors.toList());
	}

	@Test
	public void taskPanelIncludeFileAndRun() throws Exception {
		assertTrue(componentNames().toString(), componentNames().containsAll(List.of("Use trade", "Countries", "Yields")));

		onEdt(() -> {
			// The first checkbox is Use trade. The click flips its value from false to true, which
			// the ini stores under the title.
			GuiFinder.find(gui.getContentPane(), JCheckBox.class).get(0).doClick();
			return null;
		});
		assertEquals("true", gui.getAgpCapriIniFile().getProperty("Use trade"));

		GamsThread run = onEdt(() -> gui.runGams("run"));
		// get blocks until the GAMS run ends; return code 0 means it finished.
		run.get();
		assertEquals(0, run.getGamsRC());
		// The include file named in base.gms is written into the model directory. The checkbox
		// becomes a global, the multilist a set plus an ON global per chosen country, and the
		// table parameter data.
		String inc = new String(Files.readAllBytes(new File(model, "base_inc.gms").toPath()));
		assertTrue(inc, inc.contains("$SETGLOBAL useTrade true"));
		assertTrue(inc, inc.contains("SET  ms(*) /"));
		assertTrue(inc, inc.contains("$SETGLOBAL msFR ON"));
		assertTrue(inc, inc.contains("PARAMETER p_yield") || inc.contains("p_yield"));
		assertTrue(inc, inc.contains("3.5"));
		// The listing shows that the run included base_inc.gms.
		String lst = new String(Files.readAllBytes(new File(model, "base.lst").toPath()));
		assertTrue(lst, lst.contains("INCLUDE    base_inc.gms"));
	}

	@Test
	public void theExampleTableEditsItsCellsValues() throws Exception {
		// Uses the example ini in the working directory; its two-column table is the one edited.
		GUI example = onEdt(() -> new GUI("example/ggig.ini"));
		JTable t = GuiFinder.find(example.getContentPane(), JTable.class).stream().filter(x -> x.getColumnCount() == 2)
				.findFirst().get();
		onEdt(() -> {
			// a typed first character starts a new value: DE.wheat becomes 3
			t.editCellAt(0, 0, new java.awt.event.KeyEvent(t, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
					java.awt.event.KeyEvent.VK_3, '3'));
			t.getCellEditor().stopCellEditing();
			// a double click edits the cell's own value: FR.barley stays 1 (not the range's midpoint 2.5)
			java.awt.Rectangle r = t.getCellRect(1, 1, true);
			assertTrue(t.editCellAt(1, 1, new java.awt.event.MouseEvent(t, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0,
					r.x + 2, r.y + 2, 2, false)));
			assertEquals(1.0, ((Number) t.getCellEditor().getCellEditorValue()).doubleValue(), 0);
			t.getCellEditor().stopCellEditing();
			return null;
		});
		// generateIncludeFile returns the path of the written file. Both edits appear there as
		// quoted index pairs followed by the value.
		String inc = new String(Files.readAllBytes(new File(example.generateIncludeFile()).toPath()));
		assertTrue(inc, inc.contains("'DE'.'wheat' 3.0") && inc.contains("'FR'.'barley' 1.0"));
	}

	@Test
	public void movedColumnsAndSortedRowsKeepTheirEditorsAndDefaults() throws Exception {
		// Redefines the table with a Range list. selectTask below rebuilds the panel so the new
		// definition applies. Defaults checked later are y2030.barley 4.5 and y2020.wheat 1.5.
		gui.getAgpCapriIniFile().setProperty("yieldC3", "Type=table;Title=Yields;Columns=wheat,barley;Rows=y2020,y2030;"
				+ "Value=0,1.5,2.5,0,3.5,4.5;Range=0,5,0.1,0,100,10;gamsName=p_yield;tasks=Baseline");
		JTable t = onEdt(() -> {
			gui.setVisible(true);
			gui.selectTask("Baseline");
			JTable table = GuiFinder.find(gui.getContentPane(), JTable.class).stream()
					.filter(x -> x.getColumnCount() == 2 && x.getEditingColumn() == -1).findFirst().get();
			// barley dragged to the front, and two clicks on wheat sort the rows descending: y2030 on top
			table.moveColumn(1, 0);
			// After the move, header column 1 is wheat, and two clicks on it sort the rows
			// descending.
			java.awt.Rectangle wheat = table.getTableHeader().getHeaderRect(1);
			for (int i = 0; i < 2; i++)
				table.getTableHeader().dispatchEvent(new java.awt.event.MouseEvent(table.getTableHeader(),
						java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, wheat.x + 2, wheat.y + 2, 1, false));
			return table;
		});
		onEdt(() -> {
			// 9 is inside barley's range (wheat's ends at 5)
			t.editCellAt(0, 0, new java.awt.event.KeyEvent(t, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
					java.awt.event.KeyEvent.VK_9, '9'));
			// stopCellEditing returns true only if the editor accepts the value. So 9 being
			// accepted shows that the range check follows the moved column to barley.
			assertTrue(t.getCellEditor().stopCellEditing());
			return null;
		});
		String inc = new String(Files.readAllBytes(new File(onEdt(() -> gui.generateIncludeFile())).toPath()));
		assertTrue(inc, inc.contains("'y2030'.'barley' 9.0"));
		onEdt(() -> {
			// the cell is set back to its default through the table's context menu
			t.changeSelection(0, 0, false, false);
			java.awt.Rectangle r = t.getCellRect(0, 0, true);
			t.dispatchEvent(new java.awt.event.MouseEvent(t, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2,
					r.y + 2, 1, true));
			javax.swing.JPopupMenu menu = (javax.swing.JPopupMenu) javax.swing.MenuSelectionManager.defaultManager()
					.getSelectedPath()[0];
			GuiFinder.find(menu, JMenuItem.class).stream().filter(m -> m.getText().startsWith("Set default value for selected"))
					.findFirst().get().doClick();
			return null;
		});
		inc = new String(Files.readAllBytes(new File(onEdt(() -> gui.generateIncludeFile())).toPath()));
		// The reset puts y2030.barley back to 4.5, while y2020.wheat keeps its untouched default
		// of 1.5.
		assertTrue(inc, inc.contains("'y2030'.'barley' 4.5") && inc.contains("'y2020'.'wheat' 1.5"));
	}

	@Test
	public void rIncludeFileHoldsTheTableAsItIs() throws Exception {
		// Rewrites the ini with one task whose gamsFile ends in .r, so the new GUI writes an R
		// include file.
		Files.write(ini.toPath(), String.join("\n", "userType=administrator", "modelDir=" + model.getPath(),
				"restartDir=" + model.getPath(), "resDir=" + model.getPath(), "task1=name=Prices;gamsFile=prices.r",
				"priceC1=Type=table;Title=Prices;Columns=p1,p2;Rows=NO,SE;Value=0,1,2,0,3,4;gamsName=price;tasks=Prices",
				"curTask=Prices", "").getBytes());
		GUI r = onEdt(() -> new GUI(ini.getPath()));
		String inc = new String(Files.readAllBytes(new File(r.generateIncludeFile()).toPath()));
		assertTrue(inc, inc.contains("restartdir <-c('" + model.getPath() + "')"));
		// the matrix as R builds it: the cells row by row (byrow=TRUE) or column by column
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("cells <- c\\(([^)]*)\\);\\s*price <- matrix\\(cells,nrow=2, ncol=2, byrow=(TRUE|FALSE)").matcher(inc);
		assertTrue(inc, m.find());
		String[] cells = m.group(1).split(",");
		boolean byRow = m.group(2).equals("TRUE");
		// the table: NO.p1 = 1, SE.p1 = 2, NO.p2 = 3, SE.p2 = 4
		assertEquals("3.0", cells[byRow ? 1 : 2]); // [NO,p2]
		assertEquals("2.0", cells[byRow ? 2 : 1]); // [SE,p1]
	}

	@Test
	public void batchOfTwoTasksWritesReportWithTwoEntries() throws Exception {
		File out = tmp.newFolder("out");
		File batch = new File(tmp.getRoot(), "two.txt");
		// a relative output dir is taken from the working directory
		String outDir = new File("").getAbsoluteFile().toPath().relativize(out.toPath()).toString();
		// After the comment line come the output dir, then for each task a task line, optional
		// settings and execute. Two execute lines give two runs.
		Files.write(batch.toPath(), String.join("\n", "* two runs", " output dir = " + outDir, " task = Baseline",
				" Use trade = true", " execute=Gamsrun", " task = Policy", " execute=Gamsrun", "").getBytes());
		// runBatch returns a future; get waits for both runs and yields the report file.
		File report = gui.runBatch(batch.getPath()).get();
		String html = new String(Files.readAllBytes(report.toPath()));
		// Splitting with limit -1 keeps trailing empty parts, so the count minus one is the number
		// of row markers, one per run.
		assertEquals(2, html.split("<TR style=\"font-size:0.8em\">", -1).length - 1);
		assertTrue(html, html.contains("two runs"));
		// Each run leaves a listing next to the report, named by its run number.
		assertTrue(new File(report.getParentFile(), "1_1.lst").isFile());
		assertTrue(new File(report.getParentFile(), "2_1.lst").isFile());
	}

	/** Options → Edit components; on the EDT. */
	private Frame openComponentEditor() {
		// Menu 1 holds Edit components. After the click, the editor is found by title among the
		// showing frames.
		GuiFinder.find(gui.getJMenuBar().getMenu(1), JMenuItem.class).stream()
				.filter(m -> m.getText().equals("Edit components")).findFirst().get().doClick();
		for (Frame f : Frame.getFrames())
			if ("Edit components".equals(f.getTitle()) && f.isShowing())
				return f;
		throw new AssertionError("no component editor");
	}

	/** The component editor showing the component with that title; on the EDT. */
	private Frame openComponentEditor(String title) {
		Frame editor = openComponentEditor();
		JComboBox<?> components = GuiFinder.find(editor, JComboBox.class).get(0);
		// Selects by title. When several items match, the last one wins; with no match, the
		// selection stays as it was.
		for (int i = 0; i < components.getItemCount(); i++)
			if (components.getItemAt(i).toString().equals(title))
				components.setSelectedIndex(i);
		return editor;
	}

	@Test
	public void componentEditorSaveAddsComponentToPanel() throws Exception {
		onEdt(() -> {
			Frame editor = openComponentEditor("Scenario file");
			// the copy gets a key of its own and both tasks
			JTextField orderField = GuiFinder.find(editor, JTextField.class).stream()
					.filter(f -> "scenC4".equals(f.getText())).findFirst().get();
			orderField.setText("scenC5");
			// Indices 0 and 1 of the task list select both tasks.
			GuiFinder.find(editor, JList.class).get(0).setSelectionInterval(0, 1);
			GuiFinder.find(editor, JButton.class).stream().filter(b -> "Save".equals(b.getText())).findFirst().get()
					.doClick();
			return null;
		});
		assertNotNull(gui.getAgpCapriIniFile().getProperty("scenC5"));
		// Scenario file was on Policy only; it now also shows on Baseline, the current task.
		assertTrue(componentNames().toString(), componentNames().contains("Scenario file"));
	}

	@Test
	public void componentEditorSaveStoresTheChosenType() throws Exception {
		onEdt(() -> {
			Frame editor = openComponentEditor("Scenario file");
			// The type combo is the one whose first item is checkbox. The chosen singleList is
			// stored in lower case at the start of the entry.
			GuiFinder.find(editor, JComboBox.class).stream().filter(c -> "checkbox".equals(c.getItemAt(0))).findFirst()
					.get().setSelectedItem("singleList");
			GuiFinder.find(editor, JButton.class).stream().filter(b -> "Save".equals(b.getText())).findFirst().get()
					.doClick();
			return null;
		});
		assertTrue(gui.getAgpCapriIniFile().getProperty("scenC4"),
				gui.getAgpCapriIniFile().getProperty("scenC4").startsWith("Type=singlelist;"));
	}

	@Test
	public void componentEditorTypedNameAddsAComponent() throws Exception {
		onEdt(() -> {
			Frame editor = openComponentEditor();
			// Typing a key not yet listed in the combo and saving creates a new ini entry under
			// that key.
			GuiFinder.find(editor, JComboBox.class).get(0).setSelectedItem("noteC5");
			GuiFinder.find(editor, JButton.class).stream().filter(b -> "Save".equals(b.getText())).findFirst().get()
					.doClick();
			return null;
		});
		assertNotNull(gui.getAgpCapriIniFile().getProperty("noteC5"));
	}

	@Test
	public void componentsBeforeTheFirstTabStayShown() throws Exception {
		// Adds a tab component after the others; selectTask rebuilds the panel.
		gui.getAgpCapriIniFile().setProperty("moreC5", "Type=tab;Title=More;tasks=Baseline");
		onEdt(() -> {
			gui.selectTask("Baseline");
			return null;
		});
		// Use trade, defined before the tab, stays shown together with the tab titled More.
		assertTrue(componentNames().toString(), componentNames().containsAll(List.of("Use trade", "More")));
	}

	@Test
	public void aTableWhoseDataFileIsMissingLeavesTheTaskPanel() throws Exception {
		// Options names a GDX file that does not exist.
		gui.getAgpCapriIniFile().setProperty("dataC5",
				"Type=table;Title=Data;Options=" + new File(model, "missing.gdx").getPath() + ";Rows=r;Columns=c;tasks=Policy");
		onEdt(() -> {
			gui.selectTask("Policy");
			return null;
		});
		// The rest of the Policy panel is still built.
		assertTrue(componentNames().toString(), componentNames().contains("Scenario file"));
		String inc = new String(Files.readAllBytes(new File(onEdt(() -> gui.generateIncludeFile())).toPath()));
		// The table still writes an empty parameter, named after its title Data since it has no
		// gamsName.
		assertTrue(inc, inc.contains("PARAMETER Data/ \n /;"));
	}

	/** Writes res.gdx with the parameter x over region and item: DE.PROD 12.5, FR.PROD 7. */
	private File result() {
		// Uses a fresh handle created by CreateD and writes two records, setting only the first
		// value of each.
		File file = new File(tmp.getRoot(), "res.gdx");
		gdx g = new gdx();
		g.CreateD(".", new String[1]);
		g.OpenWriteEx(file.getPath(), "test", 0, new int[1]);
		g.DataWriteStrStart("x", "levels", 2, 1, 0); // a parameter over region and item
		double[] vals = new double[5];
		vals[0] = 12.5;
		g.DataWriteStr(new String[] { "DE", "PROD" }, vals);
		vals[0] = 7;
		g.DataWriteStr(new String[] { "FR", "PROD" }, vals);
		g.DataWriteDone();
		g.Close();
		return file;
	}

	@Test
	public void componentEditorKeepsAComponentForAllTasks() throws Exception {
		// noteC5 has no tasks entry.
		gui.getAgpCapriIniFile().setProperty("noteC5", "Type=text;Title=Note;Value=x");
		java.util.List<String> questions = new java.util.ArrayList<>();
		// Records the titles of dialogs that open while the editor is used, since the dialog timer
		// would close them unseen.
		java.awt.event.AWTEventListener dialogs = e -> {
			if (e.getID() == java.awt.event.WindowEvent.WINDOW_OPENED && e.getSource() instanceof javax.swing.JDialog)
				questions.add(((javax.swing.JDialog) e.getSource()).getTitle());
		};
		java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(dialogs, java.awt.AWTEvent.WINDOW_EVENT_MASK);
		onEdt(() -> {
			Frame editor = openComponentEditor();
			JComboBox<?> components = GuiFinder.find(editor, JComboBox.class).get(0);
			// Moves from Note to Scenario file and back without editing; neither switch may ask a
			// question.
			for (String title : new String[] { "Note", "Scenario file", "Note" })
				for (int i = 0; i < components.getItemCount(); i++)
					if (components.getItemAt(i).toString().equals(title))
						components.setSelectedIndex(i);
			GuiFinder.find(editor, JButton.class).stream().filter(b -> "Save".equals(b.getText())).findFirst().get()
					.doClick();
			return null;
		});
		java.awt.Toolkit.getDefaultToolkit().removeAWTEventListener(dialogs);
		assertEquals("no change, no question", List.of(), questions);
		// Saving an entry without tasks writes tasks=all, so Note shows on both task panels.
		assertTrue(gui.getAgpCapriIniFile().getProperty("noteC5"), gui.getAgpCapriIniFile().getProperty("noteC5").contains("tasks=all"));
		for (String task : new String[] { "Baseline", "Policy" }) {
			onEdt(() -> {
				gui.selectTask(task);
				return null;
			});
			assertTrue(task + componentNames(), componentNames().contains("Note"));
		}
	}

	/** The tables XML named in the ini, or else tables.xml in the working directory. */
	@Test
	public void resultGdxOpensInADataViewWithTheTablesOfTheIni() throws Exception {
		// The XML maps region keys to item names and defines the table Production over item PROD,
		// with regions as rows and items as columns.
		File xml = new File(tmp.getRoot(), "tables.xml");
		Files.write(xml.toPath(), ("<tables>\n <region><key>DE</key><itemName>Germany</itemName></region>\n"
				+ " <region><key>FR</key><itemName>France</itemName></region>\n"
				+ " <table><name>Production</name><defPivot>rows=region;columns=item</defPivot>\n"
				+ "  <item><itemName>Production</itemName><key>PROD</key></item>\n </table>\n</tables>\n").getBytes());
		gui.getAgpCapriIniFile().setProperty("tablesXmlFilePath", xml.getPath());
		assertResultShowsTheTable();
		// The second pass removes the property and points user.dir at the temporary root, where
		// tables.xml lies. The finally block restores user.dir for the tests that follow.
		gui.getAgpCapriIniFile().remove("tablesXmlFilePath");
		String workingDir = System.getProperty("user.dir");
		System.setProperty("user.dir", tmp.getRoot().getPath());
		try {
			assertResultShowsTheTable();
		} finally {
			System.setProperty("user.dir", workingDir);
		}
	}

	private void assertResultShowsTheTable() throws Exception {
		File file = result();
		// openResults shows symbol x in a spread placed two levels below the content pane.
		AgpSpread spread = onEdt(() -> gui.openResults(new GdxFile(file.getPath(), null, null), "x"));
		assertEquals(spread.getParent().getParent(), gui.getContentPane());
		AgpDataView view = spread.getView(0);
		String cells = onEdt(() -> {
			// Applies the Production table, then collects each rendered cell as row header, column
			// name and shown text.
			view.agpDataViewHelperFunctions.setXMLTable("Production", false, gui.getAgpCapriIniFile());
			JTable t = view.getMyTable();
			String text = "";
			for (int row = 0; row < t.getRowCount(); row++)
				for (int col = 0; col < t.getColumnCount(); col++)
					text += "|" + view.getRowHeaderTable().getValueAt(row, 0) + "," + t.getColumnName(col) + "="
							+ ((JLabel) t.prepareRenderer(t.getCellRenderer(row, col), row, col)).getText();
			return text;
		});
		// Row headers show item names instead of keys, and values render with two decimals, so
		// 12.5 becomes 12.50.
		assertTrue(cells, cells.contains("Germany,Production=12.50") && cells.contains("France,Production=7.00"));
	}

	@Test
	public void withoutATablesXmlResultsOpenAndTheTableEditorIsEmpty() throws Exception {
		// Relies on the ini naming no tables XML and on there being no tables.xml in the working
		// directory.
		File file = result();
		AgpSpread spread = onEdt(() -> gui.openResults(new GdxFile(file.getPath(), null, null), "x"));
		// Without a table definition, the cube's vertical view dimension has length 2.
		assertEquals(2, spread.getView(0).getAgpDataCube().getViewDimLen(AgpDataView.VERTICAL_DIM));
		JMenuItem item = GuiFinder.find(gui.getJMenuBar(), JMenuItem.class).stream()
				.filter(m -> m.getText().equals("Table definitions")).findFirst().get();
		// Yields the size of the table list in the Table definitions frame, or -1 when no such
		// frame is showing.
		int tables = onEdt(() -> {
			item.doClick();
			for (Frame f : Frame.getFrames())
				if ("Table definitions".equals(f.getTitle()) && f.isShowing())
					return GuiFinder.find(f, JList.class).get(0).getModel().getSize();
			return -1;
		});
		assertEquals(0, tables);
	}
}
