/*
 * Drives the table-definition editor through its Swing components. Each test writes a tables XML,
 * opens AgpXMLTableEditor in a frame on the event thread, and finds fields by the label beside
 * them and buttons by their text. It then closes the window, answering the store question with
 * Yes, and reloads the file to check what was written. Every component access runs inside onEdt,
 * so the test thread never touches Swing directly.
 */
package de.brisavia.xmlTables;

import static org.junit.Assert.assertEquals;

import de.brisavia.GuiFinder;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlTableEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Disposing every window after each test keeps frames and dialogs from one test out of the
	 * next one's Window.getWindows scan.
	 */
	@After
	public void close() throws Exception {
		XmlExportFixture.closeAll();
	}

	/** The text fields beside the labels with the given text, in layout order (the table's before its items'). */
	private static List<JTextField> fields(Container c, String label) {
		List<JTextField> found = new ArrayList<>();
		// A label counts only when its direct parent is the panel. Otherwise each enclosing panel
		// would match as well and add the same label again.
		for (JPanel p : GuiFinder.find(c, JPanel.class))
			for (JLabel l : GuiFinder.find(p, JLabel.class))
				if (l.getText().equals(label) && l.getParent() == p)
					found.add(GuiFinder.find(p, JTextField.class).get(0));
		// Failing here names the missing label instead of leaving an index error to later callers.
		if (found.isEmpty())
			throw new AssertionError("no field " + label);
		return found;
	}

	private static JTextField field(Container c, String label) {
		return fields(c, label).get(0);
	}

	private static void click(Container c, String text) {
		// Only a showing button is clicked, so a hidden one with the same text is skipped.
		for (AbstractButton b : GuiFinder.find(c, AbstractButton.class))
			if (b.getText().equals(text) && b.isShowing()) {
				b.doClick();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	private static JFrame open(File xml) throws Exception {
		return XmlExportFixture.onEdt(() -> {
			JFrame f = new JFrame("Table definitions");
			new AgpXMLTableEditor(f, XmlTablesDefTest.load(xml));
			f.pack();
			f.setVisible(true);
			return f;
		});
	}

	/** Closes the editor, answering Yes to the question whether to store the changes. */
	private static void closeAndStore(JFrame frame) throws Exception {
		// The close runs on the event thread and waits for the answer, so a separate thread polls
		// every 100 ms for a showing JDialog and clicks its Yes button. If no dialog ever shows,
		// it keeps polling and join waits until the test timeout ends the test.
		Thread driver = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(100);
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()) {
							SwingUtilities.invokeAndWait(() -> click((JDialog) w, "Yes"));
							return;
						}
				}
			} catch (Exception e) {
				// On an exception the driver only prints it and ends, so join returns and the
				// reload below reveals whether anything was stored.
				e.printStackTrace();
			}
		});
		driver.start();
		// A WINDOW_CLOSING event takes the same path as the user closing the frame, including the
		// question whether to store.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		driver.join();
	}

	@Test(timeout = 60000)
	public void editorReadsAndWritesTheTablesXml() throws Exception {
		File xml = XmlTablesDefTest.write(tmp.getRoot(), "tables.xml", XmlTablesDefTest.XML);
		JFrame frame = open(xml);
		XmlExportFixture.onEdt(() -> {
			// The first list holds the table names: the two tables of XmlTablesDefTest.XML, the
			// second one a clone.
			JList<?> tables = GuiFinder.find(frame.getContentPane(), JList.class).get(0);
			assertEquals(2, tables.getModel().getSize());
			// The XML writes "&amp;"; the field shows the decoded "&".
			assertEquals("Supply & use", field(frame.getContentPane(), "Name").getText());
			assertEquals("Member states", field(frame.getContentPane(), "Region text and selection").getText());
			// the first item of the table is shown; its unit is changed and saved
			assertEquals("PROD", field(frame.getContentPane(), "Key").getText());
			field(frame.getContentPane(), "Unit").setText("kt");
			// Save/add item copies the fields into the shown item; the file itself is written only
			// when closing with Yes.
			click(frame.getContentPane(), "Save/add item");
			return null;
		});
		// closing asks whether to store the changes
		closeAndStore(frame);

		AgpXMLTablesDef saved = XmlTablesDefTest.load(xml);
		assertEquals("kt", saved.getTable(0).getItems().get(0).get("unit"));
		// The expected definitions come from a fresh copy of the same XML with only the unit
		// changed. Equal describe texts then show that saving altered nothing else.
		AgpXMLTablesDef original = XmlTablesDefTest.load(XmlTablesDefTest.write(tmp.newFolder(), "t.xml", XmlTablesDefTest.XML));
		original.getTable(0).getItems().get(0).put("unit", "kt");
		assertEquals(XmlTablesDefTest.describe(original), XmlTablesDefTest.describe(saved));
	}

	@Test(timeout = 60000)
	public void saveTableKeepsATableWithoutCoordinatesOrView() throws Exception {
		// The table has only a name, a pivot and one item, with no region selection or default
		// view.
		File xml = XmlTablesDefTest.write(tmp.getRoot(), "tables.xml", "<tables>\n <table><name>Crop yields</name>"
				+ "<defPivot>rows=region;columns=item</defPivot>\n  <item><itemName>Yield</itemName><key>YILD</key></item>\n"
				+ " </table>\n</tables>\n");
		JFrame frame = open(xml);
		XmlExportFixture.onEdt(() -> {
			// Index 1 is the item's Name field, since the table's Name comes first in layout
			// order.
			fields(frame.getContentPane(), "Name").get(1).setText("Yield per ha");
			click(frame.getContentPane(), "Save/add item");
			click(frame.getContentPane(), "Save table");
			return null;
		});
		closeAndStore(frame);

		AgpXMLTableDef table = XmlTablesDefTest.load(xml).getTable(0);
		assertEquals("Yield per ha", table.getItems().get(0).getName());
		// The pivot must survive a save of a table that lacks the other table settings.
		assertEquals("rows=region;columns=item", table.get("defPivot"));
		// Reopening checks that the editor shows the saved name, not only that the file holds it.
		JFrame reopened = open(xml);
		assertEquals("Yield per ha", XmlExportFixture.onEdt(() -> fields(reopened.getContentPane(), "Name").get(1).getText()));
	}

	/** The list of the items of the shown table. */
	private static JList<?> itemsList(JFrame frame) {
		// The items list is told apart from the table list by its first entry "PROD", the key of
		// the first item of XML's first table, so this works only while that table is shown.
		for (JList<?> l : GuiFinder.find(frame.getContentPane(), JList.class))
			if (l.getModel().getSize() > 0 && "PROD".equals(l.getModel().getElementAt(0)))
				return l;
		throw new AssertionError("no items list");
	}

	@Test(timeout = 60000)
	public void savingAnItemWithoutLinkKeepsItWithoutLink() throws Exception {
		File xml = XmlTablesDefTest.write(tmp.getRoot(), "tables.xml", XmlTablesDefTest.XML);
		JFrame frame = open(xml);
		XmlExportFixture.onEdt(() -> {
			// the first item links to Income, the second has no link
			itemsList(frame).setSelectedIndex(1);
			click(frame.getContentPane(), "Save/add item");
			return null;
		});
		closeAndStore(frame);
		// A missing link reads back as the empty string, not as a link to some table.
		assertEquals("", XmlTablesDefTest.load(xml).getTable(0).getItems().get(1).getBlank("link"));
	}

	@Test(timeout = 60000)
	public void deletingTheLastItemShowsTheItemBefore() throws Exception {
		JFrame frame = open(XmlTablesDefTest.write(tmp.getRoot(), "tables.xml", XmlTablesDefTest.XML));
		// Index 1 is the last of the two items; after deleting it the editor is expected to show
		// the first, "PROD".
		String key = XmlExportFixture.onEdt(() -> {
			itemsList(frame).setSelectedIndex(1);
			click(frame.getContentPane(), "Delete item");
			return field(frame.getContentPane(), "Key").getText();
		});
		assertEquals("PROD", key);
	}

	@Test(timeout = 60000)
	public void saveTableStoresTheChosenTheme() throws Exception {
		File xml = XmlTablesDefTest.write(tmp.getRoot(), "tables.xml", XmlTablesDefTest.XML);
		JFrame frame = open(xml);
		XmlExportFixture.onEdt(() -> {
			// The Theme combo box is found the same way fields() finds text fields, as the only
			// combo box in the label's panel.
			for (JPanel p : GuiFinder.find(frame.getContentPane(), JPanel.class))
				for (JLabel l : GuiFinder.find(p, JLabel.class))
					if (l.getText().equals("Theme") && l.getParent() == p)
						GuiFinder.find(p, JComboBox.class).get(0).setSelectedItem("Income");
			click(frame.getContentPane(), "Save table");
			return null;
		});
		closeAndStore(frame);
		assertEquals("Income", XmlTablesDefTest.load(xml).getTable(0).get("theme"));
	}
}
