/*
 * Exercises the SVN update window of the main GUI against a local repository created with SVNKit
 * in a temporary folder. importFile commits one file per call, so revisions grow by one with each
 * import. The test writes an ini naming the working copy folder and repository URLs, opens the
 * update window from the menu, finds it by title, and presses its button through clickUpdate,
 * which polls the log until the run ends. Checkout, a later update and the listing of local
 * changes are then checked on disk.
 */
package de.brisavia.snvkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

import de.brisavia.GuiFinder;
import de.brisavia.ggig.GUI;

/** Options, SVN update in the main window, on a file:// repository. */
public class SvnUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call is one commit: the first import makes revision 1, the second revision 2, which the
	 * getSVNRev assertions rely on.
	 */
	private static void importFile(SVNURL url, File dir, String name, String content) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes());
		SVNClientManager.newInstance().getCommitClient().doImport(file, url.appendPath(name, false), "add " + name, null,
				false, false, SVNDepth.INFINITY);
	}

	/**
	 * The update runs in the background, so the log is polled every 100 ms for up to 200 tries.
	 * Splitting with limit -1 gives one more piece than there are markers, so length > run waits
	 * for the run-th marker; for run 2 the marker left by the first click is not enough.
	 */
	private static String clickUpdate(JFrame frame, int run) throws Exception {
		JTextArea log = GuiFinder.find(frame.getContentPane(), JTextArea.class).get(0);
		SwingUtilities.invokeAndWait(() -> GuiFinder.find(frame.getContentPane(), JButton.class).get(0).doClick());
		for (int i = 0; i < 200; i++) {
			String text = log.getText();
			if (text.split("Requested Updates finalized", -1).length > run)
				return text;
			Thread.sleep(100);
		}
		throw new AssertionError("update did not finish: " + log.getText());
	}

	@Test
	public void checkoutThenUpdateAndLocalModifications() throws Exception {
		File repo = tmp.newFolder("repo");
		SVNURL url = SVNRepositoryFactory.createLocalRepository(repo, true, false);
		File src = tmp.newFolder("src");
		importFile(url, src, "model.gms", "set i /a/;\n");
		// The folder is not created here, so the first update has to check it out.
		File wc = new File(tmp.getRoot(), "gams");
		File ini = new File(tmp.getRoot(), "ggig.ini");
		// the docs area has a URL but no docsDir: it is skipped, and the model area is still updated
		Files.write(ini.toPath(), ("userType=runner\nmodelDir=" + wc.getPath() + "\nSvnURLforGams=" + url
				+ "\nSvnURLforDocs=" + url + "\n").getBytes());

		GUI gui = new GUI(ini.getPath());
		// The menu item is looked up by its text in the second menu of the main window's menu bar.
		JMenuItem item = (JMenuItem) GuiFinder.find(gui.getJMenuBar().getMenu(1), JMenuItem.class).stream()
				.filter(m -> m.getText().equals("SVN update")).findFirst().get();
		SwingUtilities.invokeAndWait(item::doClick);
		JFrame frame = null;
		// The update window is found among all frames by its title and by being shown.
		for (Frame f : Frame.getFrames())
			if ("SVN update".equals(f.getTitle()) && f.isShowing())
				frame = (JFrame) f;

		// a folder that is not yet a working copy is checked out
		clickUpdate(frame, 1);
		assertTrue(new File(wc, "model.gms").isFile());
		assertEquals(1, AgpSvnClient.getSVNRev(wc));

		// a second click updates it to the new revision, without a locked working copy
		importFile(url, src, "data.gms", "parameter p;\n");
		String log = clickUpdate(frame, 2);
		assertTrue(log, log.contains("completed at revision 2"));
		assertTrue(new File(wc, "data.gms").isFile());
		assertEquals(2, AgpSvnClient.getSVNRev(wc));

		Files.write(new File(wc, "model.gms").toPath(), "set i /a,b/;\n".getBytes());
		// Comparing against the BASE revision lists only the file just rewritten, not the files
		// that came from the update.
		List<File> modified = AgpSvnClient.listModifiedFiles(null, wc, SVNRevision.BASE);
		assertEquals(1, modified.size());
		assertEquals("model.gms", modified.get(0).getName());
		frame.dispose();
		gui.dispose();
	}
}
