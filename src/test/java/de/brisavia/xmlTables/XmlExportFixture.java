package de.brisavia.xmlTables;

import com.gams.api.gdx;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Builds data views the way the GDX viewer does: a parameter written to a GDX file, loaded
 * through GdxParam into an AgpSpread, optionally with a tables XML, in a frame.
 */
public class XmlExportFixture {

	/** The parameter DATA(region, activity) of the tests, with a region PL outside the code lists. */
	public static final Object[][] RECORDS = { { "DE", "LEVL", 10.0 }, { "DE", "PROD", 50.0 }, { "FR", "LEVL", 4.0 },
			{ "FR", "PROD", 12.0 }, { "PL", "LEVL", 2.0 }, { "PL", "PROD", 4.0 } };

	public static GdxParam gdx(File dir, String[] dimNames, Object[][] records) {
		gdx g = GdxFile.generateGdxJava(null);
		String name = new File(dir, "data.gdx").getPath();
		int[] err = new int[1];
		double[] v = new double[10];
		g.OpenWriteEx(name, "test", 1, err);
		g.DataWriteStrStart("DATA", "Test data", dimNames.length, 1, 0);
		for (Object[] r : records) {
			String[] keys = new String[dimNames.length];
			for (int d = 0; d < keys.length; d++)
				keys[d] = (String) r[d];
			v[0] = (Double) r[dimNames.length];
			g.DataWriteStr(keys, v);
		}
		g.DataWriteDone();
		g.Close();
		GdxParam p = new GdxParam("DATA", new GdxFile(name, null, g));
		for (int d = 0; d < dimNames.length; d++)
			p.setDimName(dimNames[d], d);
		return p;
	}

	/** A GUI interface over an ini file, as the main window hands one to the views. */
	public static AgpGUIInterface gui(File dir) {
		final AgpCapriIniFile ini = new AgpCapriIniFile(new File(dir, "test.ini").getPath());
		ini.setProperty("modelDir", dir.getPath());
		return new AgpGUIInterface() {
			public void reArrangeAfterClosing() {}
			public void reArrangeBeforeOpening(JComponent newPanel) {}
			public void setRightsAccordingToUserType() {}
			public String getTitle() { return "test"; }
			public void setTitle(String title) {}
			public boolean hasReload() { return false; }
			public void reload() {}
			public String getProperty(String key) { return ini.getProperty(key); }
			public void setProperty(String key, String val) { ini.setProperty(key, val); }
			public void enableAllButtons() {}
			public void setHelpId(Component comp, String id) {}
			public AgpCapriIniFile getAgpCapriIniFile() { return ini; }
			public void notify(Object arg) {}
		};
	}

	/** Opens the first view of a spread over p (with the tables of def, if not null) in a frame. */
	public static AgpDataView view(GdxParam p, AgpXMLTablesDef def, AgpGUIInterface gui) throws Exception {
		return onEdt(() -> {
			JFrame frame = new JFrame("test");
			frame.setPreferredSize(new Dimension(1000, 700));
			AgpSpread spread = new AgpSpread(null, "DATA", p, gui, frame);
			if (def != null)
				spread.setAgpXMLTablesDef(def);
			frame.add(spread);
			spread.init();
			frame.pack();
			frame.setVisible(true);
			return spread.getView(0);
		});
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] result = new Object[1];
		Exception[] ex = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = c.call();
			} catch (Exception e) {
				ex[0] = e;
			}
		});
		if (ex[0] != null)
			throw ex[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public static void closeAll() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}
}
