/*
 * Tests the export wizard of an AgpDataView built by XmlExportFixture from a GDX file with region
 * and activity dimensions. runWizard starts a driver thread that waits for the FrmExport dialog
 * while the event thread presses the view's export button, then posts the given steps back to the
 * event thread. export picks a format, enters the target path in the first text field, and presses
 * Next until Start can be clicked. XmlExportFixture.closeAll runs after each test.
 */
package de.brisavia.dataExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.GuiFinder;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.xmlTables.XmlExportFixture;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportWizardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() throws Exception {
		XmlExportFixture.closeAll();
	}

	private AgpDataView view() throws Exception {
		return XmlExportFixture.view(
				XmlExportFixture.gdx(tmp.getRoot(), new String[] { "region", "activity" }, XmlExportFixture.RECORDS),
				null, XmlExportFixture.gui(tmp.getRoot()));
	}

	/** Exports through the toolbar's export button, choosing the format and file in the wizard. */
	static void export(AgpDataView view, String format, File file) throws Exception {
		runWizard(view, d -> {
			click(d, format);
			click(d, "Next");
			GuiFinder.find(d.getContentPane(), JTextField.class).get(0).setText(file.getPath());
			// click returns false while Start is not showing, so Next is pressed page by page
			// until the start page; the 60 second test timeout bounds this.
			while (!click(d, "Start"))
				click(d, "Next");
		});
	}

	/** Presses the view's export button and takes the steps in the wizard once it shows. */
	private static void runWizard(AgpDataView view, java.util.function.Consumer<JDialog> steps) throws Exception {
		// The invokeAndWait that presses the export button does not return until the click has
		// been handled, so the dialog is searched for, every 100 ms, from a separate thread.
		Thread driver = new Thread(() -> {
			try {
				JDialog dlg = null;
				while (dlg == null) {
					Thread.sleep(100);
					for (Window w : Window.getWindows())
						if (w instanceof FrmExport && w.isShowing())
							dlg = (JDialog) w;
				}
				final JDialog d = dlg;
				SwingUtilities.invokeAndWait(() -> steps.accept(d));
			} catch (Exception e) {
				// An exception here is only printed, so a failed step shows up as a failed
				// assertion or a timeout.
				e.printStackTrace();
			}
		});
		driver.start();
		SwingUtilities.invokeAndWait(() -> {
			for (JComponent c : GuiFinder.find(view.getContentPane(), JComponent.class))
				if ("export".equals(c.getAccessibleContext().getAccessibleName()))
					((AbstractButton) c).doClick();
		});
		// Waits until the steps have run on the event thread before the test reads the output
		// file.
		driver.join();
	}

	/**
	 * Clicks the first button in the content pane with exactly this label that is showing; buttons
	 * of other wizard pages are skipped, which is how Start is found only on the last page.
	 */
	private static boolean click(JDialog d, String text) {
		for (AbstractButton b : GuiFinder.find(d.getContentPane(), AbstractButton.class))
			if (b.getText().equals(text) && b.isShowing()) {
				b.doClick();
				return true;
			}
		return false;
	}

	@Test(timeout = 60000)
	public void csvExportHoldsTheShownCells() throws Exception {
		File csv = new File(tmp.getRoot(), "out.csv");
		export(view(), "(comma separated text file, for e.g. EXCEL)", csv);
		String text = new String(Files.readAllBytes(csv.toPath()));
		assertTrue(text, text.contains("'LEVL','PROD'"));
		assertTrue(text, text.contains("'DE',10.00,50.00"));
		assertTrue(text, text.contains("'PL',2.00,4.00"));
	}

	@Test(timeout = 60000)
	public void xlsxExportHoldsTheShownCells() throws Exception {
		File xlsx = new File(tmp.getRoot(), "out.xlsx");
		export(view(), "XLSX (MS Excel workbook, 2010)", xlsx);
		List<String> rows = new ArrayList<String>();
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			for (Row row : wb.getSheetAt(0)) {
				String line = "";
				for (Cell c : row)
					line += "|" + c.toString();
				// Each line starts with "|" and skips blank cells, so a row reads
				// "|'DE'|10.0|50.0".
				rows.add(line.trim());
			}
		}
		// blank cells are left out: the codes of the rows, then their values
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.endsWith("|'LEVL'|'PROD'")));
		assertTrue(rows.toString(), rows.contains("|'DE'|10.0|50.0"));
		assertTrue(rows.toString(), rows.contains("|'PL'|2.0|4.0"));
	}

	@Test(timeout = 60000)
	public void gamsExportStillStartsAfterBackFromTheStartPage() throws Exception {
		File gms = new File(tmp.getRoot(), "out.gms");
		AgpDataView view = view();
		Timer closer = GuiFinder.dialogCloser(); // without a Start button, the wizard and its failure message are closed
		runWizard(view, d -> {
			boolean started = false;
			try {
				click(d, "(as GAMS table)");
				click(d, "Next");
				GuiFinder.find(d.getContentPane(), JTextField.class).get(0).setText(gms.getPath());
				click(d, "Next"); // dimension page
				click(d, "Next"); // start page
				click(d, "Back");
				click(d, "Next");
				started = click(d, "Start");
			} finally {
				// The closer starts only when Start could not be clicked, so the wizard and any
				// message it raises are disposed and runWizard can return.
				if (!started)
					closer.start();
			}
		});
		// The file must exist, which only happens if Start was reached after going Back and then
		// Next.
		closer.stop();
		String text = new String(Files.readAllBytes(gms.toPath()));
		assertTrue(text, text.contains("DE"));
		assertTrue(text, text.contains("50.00"));
	}
}
