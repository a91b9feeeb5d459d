/*
 * Exercises the main window built from a generated ini: choosing a task, running a task through
 * the executable at stubs/gams, the results chooser's start folder and saving the settings dialog.
 * Each test writes its ini with ini(), builds GUI through onEdt, and close() disposes the window
 * afterwards. Window work is wrapped in onEdt. Modal dialogs are opened with invokeLater and then
 * polled for from the test thread, because a call that waits for the click would not return until
 * the dialog closes.
 */
package de.brisavia.ggig;

import static de.brisavia.GuiFinder.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import de.brisavia.GuiFinder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window as GUI.main builds it, on an ini of one workstep with two tasks. */
public class GuiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by each test and disposed in close(); it stays null when a test fails before the window
	 * exists.
	 */
	private GUI gui;

	/**
	 * Only base.gms is written, so task Policy points at a file that does not exist, which the run
	 * test relies on for a nonzero return code. The workstep lists Baseline and Policy, so task3
	 * Other is in the ini but not in the workstep, and modelDir and resDir are the same folder.
	 */
	private File ini() throws Exception {
		File model = tmp.newFolder("model");
		Files.write(new File(model, "base.gms").toPath(), "set i /a,b/;\ndisplay i;\n".getBytes());
		File ini = new File(tmp.getRoot(), "ggig.ini");
		Files.write(ini.toPath(), String.join("\n",
				"toolName=Test",
				"userName=tester",
				"userType=runner",
				"modelDir=" + model.getPath(),
				"resDir=" + model.getPath(),
				"gamsExe=" + new File("stubs/gams").getAbsolutePath(),
				"workstep1=name=Scenario;tasks=Baseline,Policy",
				"task1=name=Baseline;gamsFile=base.gms",
				"task2=name=Policy;gamsFile=missing.gms",
				"task3=name=Other;gamsFile=other.gms", "").getBytes());
		return ini;
	}


	/**
	 * Matches by prefix, so a label that continues after the given text still matches, and the
	 * first match in find order wins; a missing button fails the test with an AssertionError
	 * instead of returning null.
	 */
	private static AbstractButton button(Container c, Class<? extends AbstractButton> type, String text) {
		for (AbstractButton b : GuiFinder.find(c, type))
			if (b.getText() != null && b.getText().startsWith(text))
				return b;
		throw new AssertionError("no button " + text);
	}

	@After
	public void close() throws Exception {
		// gui is null when the test failed before the window was built, and then there is nothing
		// to dispose.
		if (gui != null)
			onEdt(() -> {
				gui.dispose();
				return null;
			});
	}

	@Test
	public void workstepShowsItsTasksAndChoosingOneSetsCurTask() throws Exception {
		File ini = ini();
		gui = onEdt(() -> new GUI(ini.getPath()));
		List<String> names = new ArrayList<>();
		for (JRadioButton b : GuiFinder.find(gui.getContentPane(), JRadioButton.class))
			names.add(b.getText());
		// Only the workstep's two tasks get radio buttons, in the workstep's order; task3 Other is
		// not among them.
		assertEquals(List.of("Baseline", "Policy"), names);

		onEdt(() -> {
			button(gui.getContentPane(), JRadioButton.class, "Policy").doClick();
			return null;
		});
		assertEquals("Policy", gui.getAgpCapriIniFile().getProperty("curTask"));
		assertEquals("Scenario", gui.getAgpCapriIniFile().getProperty("curWorkstep"));
	}

	@Test
	public void runThroughStandInGamsReportsReturnCodeInConsole() throws Exception {
		File ini = ini();
		gui = onEdt(() -> new GUI(ini.getPath()));
		onEdt(() -> {
			gui.selectTask("Baseline");
			return null;
		});
		GamsThread run = onEdt(() -> gui.runGams("run"));
		// Waits for the run to finish, so getGamsRC is read only after the process has ended.
		run.get();
		assertEquals(0, run.getGamsRC());
		String log = "";
		// Polls at most 50 times at 100 ms, about five seconds, and reads the console text through
		// onEdt each time.
		for (int i = 0; i < 50 && !log.contains("Normal completion"); i++) { // output reaches the console on the EDT
			Thread.sleep(100);
			log = onEdt(() -> gui.getAgpConsoleArea().getText());
		}
		assertTrue(log, log.contains("Normal completion"));
		assertTrue(log, log.contains("GAMS RC 0"));

		onEdt(() -> {
			gui.selectTask("Policy");
			return null;
		});
		// Policy's gamsFile missing.gms was never written into the model folder, so this run is
		// expected to end with a nonzero code.
		GamsThread missing = onEdt(() -> gui.runGams("run"));
		missing.get();
		assertNotEquals(0, missing.getGamsRC());
	}

	@Test
	public void aRunWritingMuchToItsErrorStreamEnds() throws Exception {
		File noisy = tmp.newFile("noisy");
		// The script writes 400000 bytes of 'x' to its error stream and exits with 3; get with a
		// 20 second limit throws a TimeoutException if the run does not end.
		Files.write(noisy.toPath(), "#!/bin/sh\nhead -c 400000 /dev/zero | tr '\\0' x >&2\nexit 3\n".getBytes());
		noisy.setExecutable(true);
		// Built directly with two null arguments, without a window.
		GamsThread run = new GamsThread(noisy.getPath(), null, null);
		run.execute();
		run.get(20, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(3, run.getGamsRC());
	}

	@Test
	public void withoutATaskChosenTheActionsAskForOneAndResultsOpenInResDir() throws Exception {
		File ini = ini();
		gui = onEdt(() -> new GUI(ini.getPath()));
		// With no task chosen yet, both actions return null.
		assertNull(onEdt(() -> gui.generateIncludeFile()));
		assertNull(onEdt(() -> gui.runGams("compile")));
		JMenuItem open = (JMenuItem) button(gui.getJMenuBar().getMenu(0), JMenuItem.class, "Open results");
		SwingUtilities.invokeLater(open::doClick); // the chooser is modal
		JFileChooser chooser = null;
		// Waits up to ten seconds for a showing dialog that contains a JFileChooser.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !GuiFinder.find((JDialog) w, JFileChooser.class).isEmpty())
					chooser = GuiFinder.find((JDialog) w, JFileChooser.class).get(0);
		}
		assertNotNull("file chooser", chooser);
		JFileChooser fc = chooser;
		// Both sides are made canonical so that links in the temporary folder's path do not make
		// equal folders compare unequal.
		assertEquals(new File(tmp.getRoot(), "model").getCanonicalFile(), onEdt(() -> fc.getCurrentDirectory().getCanonicalFile()));
		onEdt(() -> {
			// Cancelling closes the modal chooser so that the click started by invokeLater can
			// return.
			fc.cancelSelection();
			return null;
		});
	}

	@Test
	public void settingsDialogSaveWritesTheIni() throws Exception {
		File ini = ini();
		gui = onEdt(() -> new GUI(ini.getPath()));
		JMenuItem settings = (JMenuItem) button(gui.getJMenuBar().getMenu(1), JMenuItem.class, "Edit settings");
		SwingUtilities.invokeLater(settings::doClick); // the dialog is modal
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "GGIG options".equals(((JDialog) w).getTitle()))
					dialog = (JDialog) w;
		}
		assertNotNull("settings dialog", dialog);
		final JDialog form = dialog;
		onEdt(() -> {
			for (JTextField f : GuiFinder.find(form.getContentPane(), JTextField.class))
				if ("tester".equals(f.getText())) {
					f.setText("newuser");
					// The field receives a key press as well as the new text, as typing would
					// give, and Save is then expected to be enabled.
					f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
				}
			JButton save = (JButton) button(form.getContentPane(), JButton.class, "Save in");
			assertTrue(save.isEnabled());
			save.doClick();
			form.dispose();
			return null;
		});
		// The ini is read straight from disk; hasNewProperties being false afterwards means the
		// save left no pending changes.
		String written = new String(Files.readAllBytes(ini.toPath()));
		assertTrue(written, written.contains("userName=newuser"));
		assertFalse(gui.getAgpCapriIniFile().hasNewProperties());
	}
}
