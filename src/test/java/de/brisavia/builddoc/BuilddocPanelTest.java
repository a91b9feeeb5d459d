/*
 * Drives the builddoc panel end to end. Each panel test writes an ini that points the panel at a
 * reference folder and an HTML output folder, selects every listed file, presses the generate
 * button, and checks the console log and the pages that were written. generate polls the shared
 * console from the test thread while the panel works and disposes any dialog that shows. copyModel
 * rebuilds the resource model tree under the temporary root and returns its gams/ref folder. The
 * last test reads a header comment straight from a source file, without the panel.
 */
package de.brisavia.builddoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpJList;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generates the documentation of a two-file model (src/test/resources/builddoc) through the panel's
 * "Generate HTML documentation" button.
 */
public class BuilddocPanelTest {

	/**
	 * JUnit makes a new temporary folder before each test and deletes it afterwards, so the ini,
	 * the copied model and the output pages never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One console shared by the panel and the test: generate reads its text to see when a run has
	 * finished, and appends dialog messages to it so they appear in assertion messages.
	 */
	private AgpConsoleArea console = new AgpConsoleArea();

	/**
	 * The ini sits in the temporary root and holds only the reference folder and the output
	 * folder; the panel fills its file list while it is built, which
	 * listsRefFileInFolderWithRefInItsName relies on.
	 */
	private AgpBuilddocPanel panel(File refDir, File htmlDir) {
		AgpCapriIniFile ini = new AgpCapriIniFile(new File(tmp.getRoot(), "ggig.ini").getPath());
		ini.setProperty("builddoc.refDir", refDir.getPath());
		ini.setProperty("builddoc.HtmlOutputDir", htmlDir.getPath());
		return new AgpBuilddocPanel(ini, console);
	}

	/**
	 * Depth-first search that returns the first match, looking inside a child before moving to
	 * later siblings, and returns null if nothing matches; a non-null text is compared through an
	 * AbstractButton cast, so pass text only for button types.
	 */
	private static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** selects all listed files, presses "Generate HTML documentation" and waits for the final console line */
	private String generate(AgpBuilddocPanel p) throws Exception {
		AgpJList list = find(p, AgpJList.class, null);
		AbstractButton start = find(p, AbstractButton.class, "Generate HTML documentation");
		// Selecting and clicking both run on the event thread; the interval 0 to size - 1 selects
		// every listed file.
		SwingUtilities.invokeAndWait(() -> {
			list.setSelectionInterval(0, list.getModel().getSize() - 1);
			start.doClick();
		});
		// Polls at most 300 times with 100 ms sleeps, about 30 seconds, until the console contains
		// "generated"; both "HTML pages are generated" and "No HTML pages generated" end the wait,
		// and a run that prints neither uses the whole limit.
		for (int i = 0; i < 300 && !console.getText().contains("generated"); i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					// A showing dialog is expected to hold a JOptionPane; its message is logged
					// before the dialog is disposed on the event thread, so the run can go on and
					// the log shows what was asked.
					JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
					console.newLineOnConsole("dialog: " + pane.getMessage() + "\n");
					SwingUtilities.invokeAndWait(() -> w.dispose());
				}
			Thread.sleep(100);
		}
		// An empty task queued behind everything already posted to the event thread, so console
		// updates still pending are finished before the text is read.
		SwingUtilities.invokeAndWait(() -> { });
		return console.getText();
	}

	/**
	 * Copies each regular file under the resource folder to the same relative path under the
	 * temporary root, creating parent folders first; the source path is relative, so tests must
	 * run from the project folder.
	 */
	private File copyModel() throws Exception {
		Path src = new File("src/test/resources/builddoc").toPath();
		try (Stream<Path> paths = Files.walk(src)) {
			// The cast turns the stream into an Iterable so Files.copy, which throws checked
			// exceptions, can run in a plain loop; try-with-resources closes the walk.
			for (Path p : (Iterable<Path>) paths::iterator)
				if (!Files.isDirectory(p))
					Files.copy(p, Files.createDirectories(tmp.getRoot().toPath().resolve(src.relativize(p)).getParent())
							.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		}
		return new File(tmp.getRoot(), "gams/ref");
	}

	/**
	 * Reads the whole page as UTF-8 so its text can be searched with contains.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void generatesLinkedPagesOfTwoFileModel() throws Exception {
		File html = tmp.newFolder("html");
		// The copied gams/ref folder holds the reference files of the two-file model; a successful
		// run ends with "HTML pages are generated".
		String log = generate(panel(copyModel(), html));
		assertTrue(log, log.contains("HTML pages are generated"));

		String index = read(new File(html, "index.html"));
		assertTrue(index.contains("href=\"file_gams_model_gms.html\"") && index.contains("href=\"file_gams_data_gms.html\""));
		assertTrue(index.contains("href=\"symbol_cap.html\""));

		// the data file declares i and a; its header comment reaches the page
		String data = read(new File(html, "file_gams_data_gms.html"));
		assertTrue(data.contains("A. Modeller"));
		assertTrue(data.contains("Declares the plants and their capacities"));
		assertTrue(data.contains("Example model, data part"));
		assertTrue(data.contains("<a href=\"symbol_a.html\">a</a>"));
		assertTrue(data.contains("declared <a href=\"file_gams_data_gms.html#L15\">line 15</a>"));
		assertTrue(data.contains("<a id=\"L15\">"));
		assertTrue(data.contains("href=\"file_gams_model_gms.html#L13\""));

		// the main file uses a, declared in the data file, and includes that file
		String model = read(new File(html, "file_gams_model_gms.html"));
		assertTrue(model.contains("B. Builder"));
		assertTrue(model.contains("referenced <a href=\"file_gams_model_gms.html#L16\">line 16</a>"));
		assertTrue(model.contains("<a href=\"file_gams_data_gms.html#L15\">gams/data.gms:15</a>"));
		assertTrue(model.contains("<a href=\"file_gams_data_gms.html\">gams/data.gms</a> INCLUDE 13 model"));

		// a symbol page: domain, description and every place of use; x is assigned
		String a = read(new File(html, "symbol_a.html"));
		assertTrue(a.contains("capacity of plant i") && a.contains("(<a href=\"symbol_i.html\">i</a>)"));
		assertTrue(a.contains("gams/model.gms:16"));
		assertTrue(read(new File(html, "symbol_x.html")).contains("gams/model.gms:17"));
		assertTrue(new File(html, "module_data.html").exists());
	}

	@Test
	public void folderWithoutRefFilesReportsError() throws Exception {
		File html = tmp.newFolder("html");
		// An empty folder gives an empty list, so nothing is selected; the panel reports both
		// messages and the output folder stays empty.
		String log = generate(panel(tmp.newFolder("empty"), html));
		assertTrue(log, log.contains("No EXP/REF files selected"));
		assertTrue(log, log.contains("No HTML pages generated"));
		assertEquals(0, html.list().length);
	}

	@Test
	public void emptyRefFileReportsError() throws Exception {
		// what a run of the GAMS stand-in leaves: empty .ref and .exp files
		File refDir = tmp.newFolder("gams", "ref");
		// Zero-byte .ref and .exp files are listed and selected but hold no references, so the run
		// must stop with a message and write no page.
		Files.write(new File(refDir, "run.ref").toPath(), new byte[0]);
		Files.write(new File(refDir, "run.exp").toPath(), new byte[0]);
		File html = tmp.newFolder("html");
		String log = generate(panel(refDir, html));
		assertTrue(log, log.contains("No references found in"));
		assertFalse(log, log.contains("HTML pages are generated"));
		assertEquals(0, html.list().length);
	}

	@Test
	public void listsRefFileInFolderWithRefInItsName() throws Exception {
		// The folder's own name ends in .ref; the list must show one entry for the model.ref and
		// model.exp pair and must not add the folder itself.
		File refDir = tmp.newFolder("run.ref");
		for (String name : new String[] { "model.ref", "model.exp" })
			Files.copy(new File("src/test/resources/builddoc/gams/ref", name).toPath(), new File(refDir, name).toPath());
		AgpJList list = find(panel(refDir, tmp.newFolder("html")), AgpJList.class, null);
		assertEquals(1, list.getModel().getSize());
	}

	@Test
	public void headerCommentEndsAtFirstCodeLine() throws Exception {
		File gms = tmp.newFile("plants.gms");
		// The purpose tag, one code line, then a row of 30 asterisks: the purpose must stop at the
		// code line and not run on to the asterisk line.
		Files.write(gms.toPath(), ("* @purpose : Declares the plants\nset i plants / p1, p2 /;\n" + "*".repeat(30) + "\n").getBytes(StandardCharsets.UTF_8));
		Taglet purpose = new GamsSourceFile("plants", gms.getPath(), null, true).getHeaderDoclet().getPurposeTaglet();
		assertEquals("Declares the plants", purpose.getContent());
	}
}
