package de.brisavia.xmlTables;

import static org.junit.Assert.assertEquals;

import de.brisavia.GuiFinder;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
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

	@After
	public void close() throws Exception {
		XmlExportFixture.closeAll();
	}

	/** The text field beside the label with the given text. */
	private static JTextField field(Container c, String label) {
		for (JPanel p : GuiFinder.find(c, JPanel.class))
			for (JLabel l : GuiFinder.find(p, JLabel.class))
				if (l.getText().equals(label) && l.getParent() == p)
					return GuiFinder.find(p, JTextField.class).get(0);
		throw new AssertionError("no field " + label);
	}

	private static void click(Container c, String text) {
		for (AbstractButton b : GuiFinder.find(c, AbstractButton.class))
			if (b.getText().equals(text) && b.isShowing()) {
				b.doClick();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	@Test(timeout = 60000)
	public void editorReadsAndWritesTheTablesXml() throws Exception {
		File xml = XmlTablesDefTest.write(tmp.getRoot(), "tables.xml", XmlTablesDefTest.XML);
		JFrame frame = XmlExportFixture.onEdt(() -> {
			JFrame f = new JFrame("Table definitions");
			new AgpXMLTableEditor(f, XmlTablesDefTest.load(xml));
			f.pack();
			f.setVisible(true);
			return f;
		});
		XmlExportFixture.onEdt(() -> {
			JList<?> tables = GuiFinder.find(frame.getContentPane(), JList.class).get(0);
			assertEquals(2, tables.getModel().getSize());
			assertEquals("Supply & use", field(frame.getContentPane(), "Name").getText());
			assertEquals("Member states", field(frame.getContentPane(), "Region text and selection").getText());
			// the first item of the table is shown; its unit is changed and saved
			assertEquals("PROD", field(frame.getContentPane(), "Key").getText());
			field(frame.getContentPane(), "Unit").setText("kt");
			click(frame.getContentPane(), "Save/add item");
			return null;
		});
		// closing asks whether to store the changes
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
				e.printStackTrace();
			}
		});
		driver.start();
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		driver.join();

		AgpXMLTablesDef saved = XmlTablesDefTest.load(xml);
		assertEquals("kt", saved.getTable(0).getItems().get(0).get("unit"));
		AgpXMLTablesDef original = XmlTablesDefTest.load(XmlTablesDefTest.write(tmp.newFolder(), "t.xml", XmlTablesDefTest.XML));
		original.getTable(0).getItems().get(0).put("unit", "kt");
		assertEquals(XmlTablesDefTest.describe(original), XmlTablesDefTest.describe(saved));
	}
}
