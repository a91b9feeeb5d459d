/*
 * Drives the GamsTrac equation and variable viewer inside a real JFrame. Each test writes an ini
 * naming the model directory and builds the viewer on the event dispatch thread with open. It then
 * sets file names into the file frame's labels and clicks an item of the File → Run submenu
 * through run. Results are checked through the viewer's public lists and frames and through
 * components found with GuiFinder. Most Swing calls are wrapped in invokeAndWait so they run on
 * the event dispatch thread before the next assertion.
 */
package de.brisavia.gamstrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gams.api.gdx;

import de.brisavia.GuiFinder;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.utils.AgpCapriIniFile;

/** The equation and variable viewer as the main window opens it, loaded through its File → Run menu. */
public class GamsTracTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by open on the event dispatch thread and disposed again by close after each test.
	 */
	private JFrame frame;
	private GamsTrac gamsTrac;
	/** closes any message dialog, so a failing step can't block the test */
	private final javax.swing.Timer dialogCloser = GuiFinder.dialogCloser();

	/**
	 * Writes an ini holding only the modelDir entry and builds the viewer with no main GUI
	 * interface. This must run first in a test, since run and close both use frame.
	 */
	private void open(File modelDir) throws Exception {
		File ini = new File(tmp.getRoot(), "test.ini");
		Files.write(ini.toPath(), ("modelDir=" + modelDir.getPath() + "\n").getBytes());
		dialogCloser.start();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			gamsTrac = new GamsTrac(frame, new AgpCapriIniFile(ini.getPath()), (AgpGUIInterface) null);
			frame.setVisible(true);
		});
	}

	/**
	 * Stops the dialog timer before disposing the frame. Every test here calls open first, so
	 * frame is set.
	 */
	@After
	public void close() throws Exception {
		dialogCloser.stop();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Looks up the item by its text inside the second entry of the first menu, the Run submenu. An
	 * item text with no match clicks nothing, so a misspelt item only shows up in later
	 * assertions. doClick fires the action right away on the event dispatch thread.
	 */
	private void run(String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JMenu file = frame.getJMenuBar().getMenu(0);
			JMenu run = (JMenu) file.getMenuComponent(1);
			for (Component c : run.getMenuComponents())
				if (((JMenuItem) c).getText().equals(item))
					((JMenuItem) c).doClick();
		});
	}

	/** a GDX file of the replacement: a variable, an equation and a parameter */
	private File gdxFile() throws Exception {
		// Written into the temporary root on a fresh handle created by CreateD, and closed before
		// it is returned so the viewer can open it.
		File f = new File(tmp.getRoot(), "result.gdx");
		gdx g = new gdx();
		g.CreateD(".", new String[1]);
		g.OpenWriteEx(f.getPath(), "test", 1, new int[1]);
		// The type argument of each DataWriteStrStart picks variable, equation and parameter, in
		// the order of the doc comment. The first value of each vr_QP record is the level: 1.5 for
		// 2020A and 1.25 for 2018A, the numbers later read back under Levl.
		g.DataWriteStrStart("vr_QP", "production quantity", 2, 2, 0);
		g.DataWriteStr(new String[] { "wheat", "2020A" }, new double[] { 1.5, 0, 0, 1e10, 1 });
		g.DataWriteStr(new String[] { "wheat", "2018A" }, new double[] { 1.25, 0, 0, 1e10, 1 });
		g.DataWriteStrStart("EQ_QP", "quantity balance", 2, 3, 0);
		g.DataWriteStr(new String[] { "wheat", "2020A" }, new double[] { 0, 0.5, 0, 0, 1 });
		g.DataWriteStrStart("p_data", "some data", 2, 1, 0);
		g.DataWriteStr(new String[] { "wheat", "2020A" }, new double[] { 7, 0, 0, 0, 0 });
		g.DataWriteDone();
		g.Close();
		return f;
	}

	/**
	 * Turns each code into its position in that dimension's code list, then the positions into a
	 * flat index. Codes must be given in dimension order and must each exist. For example, wheat,
	 * 2020A, Levl picks the level of the 2020A record.
	 */
	private static float value(AgpDataCube cube, String... codes) {
		int[] pos = new int[codes.length];
		for (int d = 0; d < codes.length; d++)
			pos[d] = Arrays.asList(cube.getCodes(d)).indexOf(codes[d]);
		return ((Number) cube.getValue(cube.getIndex(pos))).floatValue();
	}

	/**
	 * Loads the shared convert output together with the dictionary and the GDX file. Names
	 * therefore come from the dictionary, and levels in the data cube from the GDX.
	 */
	@Test
	public void convertOutputWithDictionaryAndGdxShowsLongNamesAndLevels() throws Exception {
		open(tmp.getRoot());
		File gdxFile = gdxFile();
		SwingUtilities.invokeAndWait(() -> {
			gamsTrac.fileFrame.convertFileNameLabel.setText("src/test/resources/gamstrac/convert.gms");
			gamsTrac.fileFrame.dictFileNameLabel.setText("src/test/resources/gamstrac/dict.txt");
			gamsTrac.fileFrame.gdxFileNameLabels[0].setText(gdxFile.getPath());
		});
		run("Load convert output into viewer");
		// The lists hold the dictionary's long names, not the short names of the convert file, and
		// only one equation is listed.
		assertEquals(Arrays.asList("vr_AR(wheat,2018A)", "vr_QP(wheat,2020A)", "vr_YI(wheat,2020A)"), gamsTrac.varNameList);
		assertEquals(Arrays.asList("EQ_QP(wheat,2020A)"), gamsTrac.equNameList);

		SwingUtilities.invokeAndWait(() -> gamsTrac.varNameJList.setSelectedValue("vr_QP(wheat,2020A)", false));
		// Selecting the variable shows its GDX records in the GDX frame; the first AgpDataView
		// there holds that cube.
		AgpDataView view = GuiFinder.find(gamsTrac.gdxFrame.getContentPane(), AgpDataView.class).get(0);
		AgpDataCube cube = view.getAgpDataCube();
		assertEquals(1.5f, value(cube, "wheat", "2020A", "Levl"), 0f);
		assertEquals(1.25f, value(cube, "wheat", "2018A", "Levl"), 0f);

		// the equation is rendered with the long names of its variables, the variable view shows the levels
		SwingUtilities.invokeAndWait(() -> gamsTrac.equNameJList.setSelectedIndex(0));
		// An empty task queued after the selection returns only after events posted earlier have
		// run. This ensures the equation view is filled before it is read.
		SwingUtilities.invokeAndWait(() -> {
		});
		JEditorPane equView = GuiFinder.find(gamsTrac.equFrame.getContentPane(), JEditorPane.class).get(0);
		String equations = equView.getDocument().getText(0, equView.getDocument().getLength());
		assertTrue(equations, equations.contains("EQ_QP(wheat,2020A) \"quantity balance \" .."));
		// Each term stands on its own line under its long name, and the equation ends with =E=0.
		assertTrue(equations, equations.contains("vr_QP(wheat,2020A)\n-2*vr_YI(wheat,2020A)\n-vr_AR(wheat,2018A)=E=0;"));
		assertTrue(gamsTrac.varFrame.isShowing());
		String varText = gamsTrac.varFrame.getVarTextArea().getDocument().getText(0,
				gamsTrac.varFrame.getVarTextArea().getDocument().getLength());
		// The level shown for vr_QP is 1.0, unlike the 1.5 the cube read from the GDX above. The
		// lagged AR shows lower and upper bounds of 5.
		assertTrue(varText, varText.contains("vr_QP(wheat,2020A) level 1.0"));
		assertTrue(varText, varText.contains("vr_AR(wheat,2018A) level 0.0 lower 5.0 upper 5.0"));
		// a click on a variable in the variable view makes it the current one
		SwingUtilities.invokeAndWait(() -> {
			JEditorPane vars = gamsTrac.varFrame.getVarTextArea();
			// The event's coordinates are fixed at 5,5, so the caret decides which variable is
			// hit. It is placed one character into vr_YI.
			vars.setCaretPosition(varText.indexOf("vr_YI") + 1);
			gamsTrac.mouseClicked(new MouseEvent(vars, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		});
		assertEquals("vr_YI(wheat,2020A)", gamsTrac.curSelectedVar);
	}

	@Test
	public void gamsFileWithIncludesShowsIncludeTreeAndOpensTabs() throws Exception {
		File model = tmp.newFolder("Model");
		Files.write(new File(model, "main.gms").toPath(), "set i /a,b/;\n$include sub1.gms\n$include sub2.gms\n".getBytes());
		Files.write(new File(model, "sub1.gms").toPath(), "parameter p(i);\n".getBytes());
		Files.write(new File(model, "sub2.gms").toPath(), "p(i) = 1;\n".getBytes());
		open(model);
		SwingUtilities.invokeAndWait(() -> gamsTrac.fileFrame.gamsFileNameLabel.setText(new File(model, "main.gms").getPath()));
		run("Load GAMS files (and if existing GDX files) into viewer");
		String sub1 = new File(model, "sub1.gms").getPath(), sub2 = new File(model, "sub2.gms").getPath();
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = GuiFinder.find(gamsTrac.treeFrame.getContentPane(), JTree.class).get(0);
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			// The include tree is rooted at the main file's path, with one child per $include, in
			// source order.
			assertEquals(new File(model, "main.gms").getPath(), root.getUserObject());
			assertEquals(2, root.getChildCount());
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(0);
			assertEquals(sub1, node.getUserObject());
			// Only the main file has a tab right after loading.
			assertEquals(1, gamsTrac.tabbedGamsFilePane.getTabCount());
			// Expanding the root gives the child a visible row, so getPathBounds returns its
			// bounds.
			tree.expandRow(0);
			Rectangle r = tree.getPathBounds(new TreePath(node.getPath()));
			// A plain left press inside the node's bounds opens that file as a second tab, titled
			// with its path.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, r.x + 2,
					r.y + 2, 1, false, MouseEvent.BUTTON1));
			assertEquals(2, gamsTrac.tabbedGamsFilePane.getTabCount());
			assertEquals(sub1, gamsTrac.tabbedGamsFilePane.getTitleAt(1));
		});
		// a click on the second include in the source of main.gms opens that file too
		SwingUtilities.invokeAndWait(() -> {
			gamsTrac.tabbedGamsFilePane.setSelectedIndex(0);
			// The editor is looked up inside the first tab's component. The caret is put one
			// character into the text sub2 of the second include line.
			JEditorPane main = GuiFinder.find((Container) gamsTrac.tabbedGamsFilePane.getComponentAt(0), JEditorPane.class).get(0);
			try {
				main.setCaretPosition(main.getDocument().getText(0, main.getDocument().getLength()).indexOf("sub2") + 1);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// A click with the caret on an include name opens the included file as a third tab.
			gamsTrac.mouseClicked(new MouseEvent(main, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			assertEquals(3, gamsTrac.tabbedGamsFilePane.getTabCount());
			assertEquals(sub2, gamsTrac.tabbedGamsFilePane.getTitleAt(2));
		});
	}

	@Test
	public void aSecondRefFileLoadListsEachIncludeOnce() throws Exception {
		open(new File("src/test/resources/builddoc"));
		SwingUtilities.invokeAndWait(() -> gamsTrac.fileFrame.refFileNameLabel.setText("src/test/resources/builddoc/gams/ref/model.ref"));
		for (int i = 0; i < 2; i++) {
			run("Use ref file to load GAMS file (and if existing GDX files) into viewer");
			SwingUtilities.invokeAndWait(() -> {
				JTree tree = GuiFinder.find(gamsTrac.treeFrame.getContentPane(), JTree.class).get(0);
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
				assertEquals(new File("src/test/resources/builddoc/gams/model.gms").getPath(), root.getUserObject());
				assertEquals(1, root.getChildCount());
				assertEquals(new File("src/test/resources/builddoc/gams/data.gms").getPath(),
						((DefaultMutableTreeNode) root.getChildAt(0)).getUserObject());
			});
		}
	}

	@Test
	public void gdxFilesOnlyListSymbolsOnceAndSymbolTableShowsParameter() throws Exception {
		open(tmp.getRoot());
		File gdxFile = gdxFile();
		SwingUtilities.invokeAndWait(() -> gamsTrac.fileFrame.gdxFileNameLabels[0].setText(gdxFile.getPath()));
		run("Load only GDX files into viewer");
		run("Load only GDX files into viewer");
		// Each symbol appears once despite the double load. Only the variable and the equation
		// enter these lists; p_data is reached through the symbol table.
		assertEquals(Arrays.asList("vr_QP"), gamsTrac.varNameList);
		assertEquals(Arrays.asList("EQ_QP"), gamsTrac.equNameList);
		SwingUtilities.invokeAndWait(() -> {
			JTable table = GuiFinder.find(gamsTrac.gdxSymbolTableFrame.getContentPane(), JTable.class).get(0);
			int row = 0;
			// Scans the first column until the row named p_data.
			while (!table.getValueAt(row, 0).equals("p_data"))
				row++;
			Rectangle r = table.getCellRect(row, 0, true);
			// A click count of 2 makes this a double click, which opens p_data in the GDX frame.
			// Its single record wheat.2020A holds 7.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false,
					MouseEvent.BUTTON1));
		});
		AgpDataView view = GuiFinder.find(gamsTrac.gdxFrame.getContentPane(), AgpDataView.class).get(0);
		assertEquals(7f, value(view.getAgpDataCube(), "wheat", "2020A"), 0f);
	}

	@Test
	public void aSecondConvertLoadLeavesOneEquationFrame() throws Exception {
		open(tmp.getRoot());
		SwingUtilities.invokeAndWait(() -> {
			gamsTrac.fileFrame.convertFileNameLabel.setText("src/test/resources/gamstrac/convert.gms");
			gamsTrac.fileFrame.dictFileNameLabel.setText("src/test/resources/gamstrac/dict.txt");
		});
		run("Load convert output into viewer");
		run("Load convert output into viewer");
		SwingUtilities.invokeAndWait(() -> assertEquals(1, Arrays.stream(gamsTrac.myDesktopPane.getAllFrames())
				.filter(f -> "Equations".equals(f.getTitle())).count()));
	}

	@Test
	public void aClickOnAVariableAfterAnUnknownShortNameSelectsIt() throws Exception {
		// The dictionary maps x2 to dummy, a name without brackets, and the equation puts x2
		// first. So dummy stands before vr_QP in the rendered text.
		File gms = tmp.newFile("convert.gms"), dict = tmp.newFile("dict.txt");
		Files.write(gms.toPath(), "Variables  x1,x2;\n\nEquations  e1;\n\ne1..  x2 + x1 =E= 0;\n\nModel m / all /;\n".getBytes());
		Files.write(dict.toPath(), "Equations 1\n   e1  EQ_QP(wheat)\n\nVariables 2\n   x1  vr_QP(wheat)\n   x2  dummy\n".getBytes());
		open(tmp.getRoot());
		SwingUtilities.invokeAndWait(() -> {
			gamsTrac.fileFrame.convertFileNameLabel.setText(gms.getPath());
			gamsTrac.fileFrame.dictFileNameLabel.setText(dict.getPath());
		});
		run("Load convert output into viewer");
		SwingUtilities.invokeAndWait(() -> gamsTrac.equNameJList.setSelectedIndex(0));
		// a click just before the closing bracket of the name
		SwingUtilities.invokeAndWait(() -> {
			JEditorPane equView = GuiFinder.find(gamsTrac.equFrame.getContentPane(), JEditorPane.class).get(0);
			try {
				// vr_QP(wheat) is 12 characters long, so the caret lands 11 characters after the
				// name's start, right before the closing bracket.
				equView.setCaretPosition(equView.getDocument().getText(0, equView.getDocument().getLength()).indexOf("vr_QP") + "vr_QP(wheat)".length() - 1);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			gamsTrac.mouseClicked(new MouseEvent(equView, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		});
		// The long name is still found around the caret after the bracketless name earlier in the
		// equation.
		assertEquals("vr_QP(wheat)", gamsTrac.curSelectedVar);
	}

	@Test
	public void gamsSourceWithLessThanIsShownAsWritten() throws Exception {
		File model = tmp.newFolder("Model");
		Files.write(new File(model, "main.gms").toPath(), "scalar a /1/, b /2/, c;\nc$(a<b) = 1;\n".getBytes());
		open(model);
		SwingUtilities.invokeAndWait(() -> gamsTrac.fileFrame.gamsFileNameLabel.setText(new File(model, "main.gms").getPath()));
		run("Load GAMS files (and if existing GDX files) into viewer");
		SwingUtilities.invokeAndWait(() -> {
			JEditorPane main = GuiFinder.find((Container) gamsTrac.tabbedGamsFilePane.getComponentAt(0), JEditorPane.class).get(0);
			try {
				String text = main.getDocument().getText(0, main.getDocument().getLength());
				// Spaces appear in the editor's document as no-break spaces (U+00A0), so the
				// expected text uses them. The check is that a<b keeps its < character.
				assertTrue(text, text.contains("c$(a<b)\u00a0=\u00a01;"));
			} catch (javax.swing.text.BadLocationException e) {
				throw new AssertionError(e);
			}
		});
	}
}
