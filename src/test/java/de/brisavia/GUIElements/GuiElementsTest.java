/*
 * Checks Swing helpers of the package through their visible effects: a copy and paste on a JTable,
 * a store-then-load round trip of table colors, and edits in the pivot dialog. The two pivot tests
 * share openPivot, which builds the modal dialog on a separate thread and waits until it shows;
 * their edits then run on the event thread through invokeAndWait, and the arrays handed to the
 * dialog are checked after it has closed.
 */
package de.brisavia.GUIElements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class GuiElementsTest {

	/**
	 * Runs the action bound to Ctrl plus the key, with cmd as the action command, as a key press
	 * would; with no binding the lookup returns null and the test fails here.
	 */
	private static void key(JTable t, int vk, String cmd) {
		t.getActionForKeyStroke(KeyStroke.getKeyStroke(vk, InputEvent.CTRL_DOWN_MASK))
				.actionPerformed(new ActionEvent(t, 0, cmd));
	}

	@Test
	public void excelAdapterCopiesSelectionAndPastesItElsewhere() throws Exception {
		// The right column and bottom row start empty, so a 2x2 block pasted at (1,1) fills
		// exactly rows 1-2 and columns 1-2.
		JTable t = new JTable(new Object[][] { { "1", "2", "" }, { "3", "4", "" }, { "", "", "" } },
				new String[] { "a", "b", "c" });
		new ExcelAdapter(t);
		t.setRowSelectionInterval(0, 1);
		// The copied block is 1 2 over 3 4.
		t.setColumnSelectionInterval(0, 1);
		key(t, KeyEvent.VK_C, "Copy");
		// A single selected cell gives the top-left corner of the paste.
		t.setRowSelectionInterval(1, 1);
		t.setColumnSelectionInterval(1, 1);
		key(t, KeyEvent.VK_V, "Paste");
		// the block lands at (1,1); what falls outside the table is dropped
		assertEquals("1", t.getValueAt(1, 1));
		assertEquals("2", t.getValueAt(1, 2));
		assertEquals("3", t.getValueAt(2, 1));
		assertEquals("4", t.getValueAt(2, 2));
		// Column 0 lies left of the paste, so (1,0) keeps its original 3.
		assertEquals("3", t.getValueAt(1, 0));
	}

	@Test
	public void colorsSurviveStoreAndLoad() throws Exception {
		AgpColors c = new AgpColors();
		c.setTableBackground(new Color(1, 2, 3));
		c.setTableHeaderBackground(new Color(40, 50, 60));
		StringWriter w = new StringWriter();
		c.store(w);
		AgpColors d = new AgpColors();
		// A fontSize line comes before the stored text, and the two colors must still load.
		d.load(new BufferedReader(new StringReader("fontSize=7\n" + w)));
		assertEquals(new Color(1, 2, 3), d.getTableBackground());
		assertEquals(new Color(40, 50, 60), d.getTableHeaderBackground());
		// Colors never set must come back equal to the source object's values.
		assertEquals(c.getTableGridColor(), d.getTableGridColor());
		assertEquals(c.getTableHeaderForeground(), d.getTableHeaderForeground());
	}

	/** Opens the modal pivot dialog on its own thread and returns it once it shows. */
	private static AgpTranspoSliders openPivot(int[] nMerged, int[][] merged) throws Exception {
		String[] vt = { "Table row groups", "Table rows", "Table column groups", "Table columns", "Animation", "Box (1)" };
		Thread th = new Thread(() -> new AgpTranspoSliders(null, 6, 3, new int[] { 4, 5, 6 }, nMerged, merged,
				new String[] { "region", "item", "year" }, vt));
		// As a daemon the thread cannot keep the JVM running if the dialog is never closed.
		th.setDaemon(true);
		th.start();
		// Polls at most 200 times 50 ms, about ten seconds.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof AgpTranspoSliders && w.isShowing()) {
					return (AgpTranspoSliders) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("pivot dialog did not open");
	}

	@Test
	public void pivotDialogEditsMergedArraysInPlace() throws Exception {
		// the AgpPivot default: rows region, columns item, box 1 year
		int[] nMerged = { 0, 1, 0, 1, 0, 1 };
		// nMerged[i] counts the dimensions in view slot i of vt, merged[i] lists them (0 region, 1
		// item, 2 year).
		int[][] merged = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 1, 0, 0 }, { 0, 0, 0 }, { 2, 0, 0 } };
		AgpTranspoSliders dlg = openPivot(nMerged, merged);
		SwingUtilities.invokeAndWait(() -> {
			dlg.moveDim(1, 1, 0); // columns become empty: OK is refused
			assertFalse(dlg.okButton.isEnabled());
			// A click on a disabled button does nothing, so the dialog stays open for the next
			// move.
			dlg.okButton.doClick();
			dlg.moveDim(2, 3, -1);
			dlg.okButton.doClick();
		});
		assertFalse(dlg.isShowing());
		// Rows now hold item then region, columns hold year, and the box slot is empty.
		assertArrayEquals(new int[] { 0, 2, 0, 1, 0, 0 }, nMerged);
		assertArrayEquals(new int[] { 1, 0 }, new int[] { merged[1][0], merged[1][1] });
		assertEquals(2, merged[3][0]);
	}

	@Test
	public void pivotDialogCancelLeavesArrays() throws Exception {
		int[] nMerged = { 0, 1, 0, 1, 0, 1 };
		int[][] merged = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 1, 0, 0 }, { 0, 0, 0 }, { 2, 0, 0 } };
		AgpTranspoSliders dlg = openPivot(nMerged, merged);
		SwingUtilities.invokeAndWait(() -> {
			// Closing the window instead of pressing OK must leave both arrays as they were passed
			// in.
			dlg.moveDim(2, 1, -1);
			dlg.dispatchEvent(new java.awt.event.WindowEvent(dlg, java.awt.event.WindowEvent.WINDOW_CLOSING));
		});
		assertFalse(dlg.isShowing());
		assertArrayEquals(new int[] { 0, 1, 0, 1, 0, 1 }, nMerged);
		assertEquals(2, merged[5][0]);
	}
}
