/*
 * Drives the scenario editor through its widgets on a copy of the test scenario folder and checks
 * the GAMS file it writes. open() copies the resource folder into a temporary folder, points a
 * fresh ini file at it and builds the editor inside a frame on the event thread, so each test
 * calls it first and close() disposes that frame. storeWith selects a snippet leaf, fills the name
 * and description fields, presses the store button and reads back the written file; the tests then
 * inspect its text.
 */
package de.brisavia.scen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brisavia.GuiFinder;
import de.brisavia.utils.AgpCapriIniFile;

/** The scenario editor as the main window opens it, on a scenario folder of one base scenario and two snippets. */
public class PolicyEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private JFrame frame;
	private AgpPolicyEditor editor;
	private File scenDir;
	/** closes any message or confirmation dialog, so a failing step can't block the test */
	private final javax.swing.Timer dialogCloser = GuiFinder.dialogCloser();

	/**
	 * Files.walk yields the source folder itself first, which resolves to scenDir and so needs no
	 * copy, and it lists parents before children, so each directory exists before its files are
	 * copied into it.
	 */
	private void open() throws Exception {
		scenDir = tmp.newFolder("pol_input");
		Path src = new File("src/test/resources/scen/pol_input").toPath();
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = scenDir.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to);
			}
		}
		File ini = tmp.newFile("test.ini");
		// Only two keys are written; the user name given here is the one the first test expects in
		// the Author line of the stored file.
		Files.write(ini.toPath(), ("scenarioDir=" + scenDir.getPath() + "\nuserName=tester\n").getBytes());
		dialogCloser.start();
		// invokeAndWait builds and shows the components on the event thread and sets the editor
		// field before open() returns.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			editor = new AgpPolicyEditor(frame, new AgpCapriIniFile(ini.getPath()));
			frame.getContentPane().add(editor);
			frame.pack();
			frame.setVisible(true);
		});
	}

	@After
	public void close() throws Exception {
		dialogCloser.stop();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Every button with that exact text is clicked, not only the first one found.
	 */
	private void click(String label) {
		for (AbstractButton b : GuiFinder.find(editor, AbstractButton.class))
			if (b.getText().equals(label))
				b.doClick();
	}

	/**
	 * Only leaves are visited, so category folders never match, and the first leaf whose user
	 * object prints as the name wins; a missing name fails the test with an AssertionError.
	 */
	private TreePath snippet(JTree tree, String name) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (DefaultMutableTreeNode n = root.getFirstLeaf(); n != null; n = n.getNextLeaf())
			if (n.getUserObject().toString().equals(name))
				return new TreePath(n.getPath());
		throw new AssertionError(name + " not in tree");
	}

	/**
	 * All steps run in one event-thread task, so the store click sees the selection and texts just
	 * set. The file name swaps spaces for underscores, e.g. "tariff run" is read from
	 * user_scenarios/tariff_run.gms.
	 */
	private String storeWith(String name, String snippetName) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The first tree, text field and text area are taken as the snippet tree, scenario
			// name and description.
			JTree tree = GuiFinder.find(editor, JTree.class).get(0);
			tree.setSelectionPath(snippet(tree, snippetName));
			GuiFinder.find(editor, JTextField.class).get(0).setText(name);
			GuiFinder.find(editor, JTextArea.class).get(0).setText("Tariffs halved\nsecond line");
			click("Store scenario");
		});
		return new String(Files.readAllBytes(new File(scenDir, "user_scenarios/" + name.replace(' ', '_') + ".gms").toPath()));
	}

	@Test
	public void storeScenarioIncludesBaseAndChosenSnippet() throws Exception {
		open();
		String gms = storeWith("tariff run", "tariff_cut.gms");
		assertTrue(gms, gms.contains("*   Author:      tester\n"));
		assertTrue(gms, gms.contains("$setglobal SCENDES Tariffs halved\n"));
		// The base scenario is included by its absolute path inside the copied folder.
		assertTrue(gms, gms.contains("$include " + new File(scenDir, "base_scenarios/baseline.gms").getPath() + "\n"));
		// The chosen snippet follows its category header as an include of its absolute path.
		assertTrue(gms, gms.contains("*  Category : trade\n*\n$include " + new File(scenDir, "trade/tariff_cut.gms").getPath() + "\n"));
		// The unchosen quota snippet leaves no trace in the file.
		assertFalse(gms, gms.contains("quota"));
		// the rebuilt tree is the one shown, so a second scenario can be stored from it
		String second = storeWith("quota run", "quota.gms");
		assertTrue(second, second.contains("trade/quota.gms"));
	}

	@Test
	public void editedSnippetIsWrittenInlineAndResetRestoresIt() throws Exception {
		open();
		// A pressed event with a click count of two on the leaf opens the snippet's content; the
		// parent is expanded first so that getPathBounds returns bounds for the leaf.
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = GuiFinder.find(editor, JTree.class).get(0);
			TreePath path = snippet(tree, "tariff_cut.gms");
			tree.expandPath(path.getParentPath());
			Rectangle r = tree.getPathBounds(path);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
					r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
		});
		SwingUtilities.invokeAndWait(() -> {
			// The second text area holds the snippet content, the first the scenario description.
			JTextArea content = GuiFinder.find(editor, JTextArea.class).get(1);
			assertTrue(content.getText(), content.getText().contains("p_tariffCut = 0.5;"));
			// Changing 0.5 to 0.3 and then pressing reset must bring back the 0.5 read from the
			// file.
			content.replaceRange("0.3", content.getText().indexOf("0.5"), content.getText().indexOf("0.5") + 3);
			click("Reset changes");
			assertTrue(content.getText(), content.getText().contains("p_tariffCut = 0.5;"));
			content.insert("p_extra = 1;\n", 0);
			click("Save changes");
		});
		String gms = storeWith("edited", "tariff_cut.gms");
		// After saving, the edited snippet is written inline right after its category header
		// instead of being included.
		assertTrue(gms, gms.contains("*  Category : trade\n*\np_extra = 1;\n***"));
		assertFalse(gms, gms.contains("$include " + new File(scenDir, "trade/tariff_cut.gms").getPath()));
		// Splitting on the line gives one more piece than there are matches, so this demands
		// exactly one copy of the unchanged value.
		assertEquals(1, gms.split("p_tariffCut = 0.5;").length - 1);
	}
}
