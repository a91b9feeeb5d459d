package de.brisavia.dataExport;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes the cube of a data view as a GAMS parameter: one line per non-zero cell, keyed by the
 * codes of all data dimensions.
 */
public class AgpDataViewExportToFile {

	private final AgpDataView view;

	public AgpDataViewExportToFile(AgpDataView view) {
		this.view = view;
	}

	/**
	 * Writes "PARAMETER gamsName / ... /;" into the include file.
	 */
	public AgpDataViewExportToFile(AgpDataView view, String gamsName, BufferedWriter bw) {
		this(view);
		try {
			writeParameter(gamsName, bw);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Exports to the file last chosen in the export dialog. Only the GAMS format is written here
	 * (as a parameter named "output"); returns 0 on success, 1 otherwise.
	 */
	public int init(int format) {
		String fileName = view.getMyAgpSpread().getAgpGUIInterface().getProperty("Export_to_file.file");
		if (format != FrmExport.GAMS || fileName == null)
			return 1;
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName))) {
			writeParameter("output", bw);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
	}

	/** A code without its description (from the first double quote on), in single quotes. */
	private static String quote(String code) {
		int i = code.indexOf('"');
		return "'" + (i == -1 ? code : code.substring(0, i)).trim() + "'";
	}

	private void writeParameter(String gamsName, Writer w) throws IOException {
		AgpDataCube cube = view.getAgpDataCube();
		int nDim = cube.getNDim();
		int[] len = new int[nDim];
		for (int d = 0; d < nDim; d++)
			len[d] = cube.getDimLen(d);
		w.write("\n PARAMETER " + gamsName + " /\n");
		int[] index = cube.getDataIndex();
		int[] saved = index.clone();
		int[] counter = new int[nDim];
		boolean first = true;
		boolean empty = false;
		for (int d = 0; d < nDim; d++)
			empty |= len[d] <= 0;
		while (!empty) {
			System.arraycopy(counter, 0, index, 0, nDim);
			float value = cube.getFloatValue();
			// the first cell is always written, so the data statement is never empty
			if (first || (value != 0 && !Float.isNaN(value))) {
				StringBuilder line = new StringBuilder("   ");
				for (int d = 0; d < nDim; d++)
					line.append(d == 0 ? "" : ".").append(quote(cube.getCodeDataDim(d, counter[d])));
				w.write(line + " " + (Float.isNaN(value) ? 0 : value) + "\n");
				first = false;
			}
			int d = 0;
			while (d < nDim && ++counter[d] == len[d])
				counter[d++] = 0;
			empty = d == nDim;
		}
		System.arraycopy(saved, 0, index, 0, index.length);
		w.write(" /;\n");
	}
}
