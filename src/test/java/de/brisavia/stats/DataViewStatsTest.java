/*
 * Checks the statistics rows a data view adds over a column, by answering its dialog from a helper
 * thread. driveDialog polls for a showing dialog with the given title and clicks its buttons in
 * order on the event thread; it is started before defStats opens the dialog, and the test joins it
 * before reading the view's cube and table model.
 */
package de.brisavia.stats;

import static org.junit.Assert.assertEquals;

import de.brisavia.GuiFinder;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.xmlTables.XmlExportFixture;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataViewStatsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() throws Exception {
		XmlExportFixture.closeAll();
	}

	/** Clicks the buttons with the given texts in the dialog with the given title, once it shows. */
	static Thread driveDialog(String title, String... buttons) {
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 200; i++) {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
							SwingUtilities.invokeAndWait(() -> {
								for (String text : buttons)
									for (AbstractButton b : GuiFinder.find(((JDialog) w).getContentPane(), AbstractButton.class))
										if (b.getText().equals(text))
											b.doClick();
							});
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

	@Test(timeout = 60000)
	public void statisticsRowsOfAColumn() throws Exception {
		AgpDataView view = XmlExportFixture.view(
				XmlExportFixture.gdx(tmp.getRoot(), new String[] { "region", "activity" }, XmlExportFixture.RECORDS),
				null, XmlExportFixture.gui(tmp.getRoot()));
		Thread driver = driveDialog("Define statistics", "Sum", "Mean", "Median", "OK");
		SwingUtilities.invokeAndWait(view::defStats);
		driver.join();
		String[] result = XmlExportFixture.onEdt(() -> {
			AgpDataCube cube = view.getAgpDataCube();
			// The column of product code PROD is looked up in the cube's fourth dimension and read
			// in the first four rows.
			int prod = cube.findCodeSelPos(3, "PROD");
			String[] r = new String[4];
			for (int row = 0; row < 4; row++)
				r[row] = cube.getCodeSel(1, row) + "=" + view.getDataModel().getFirstString(row, prod);
			return r;
		});
		// The three chosen statistics rows come before the first data row, in the order Sum, Mean,
		// Median.
		assertEquals("Sum=66.00", result[0]);
		assertEquals("Mean=22.00", result[1]);
		assertEquals("Median=12.00", result[2]);
		assertEquals("DE=50.00", result[3]);
	}
}
