package de.brisavia.csvtogdx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Merges Belgium and Luxembourg into the CAPRI region BL: the lines of the Belgian FADN CSV file
 * and of its Luxembourg partner (the same name with LUX for BEL, if it exists) are written to one
 * file, named like the data file in lower case with "bel" replaced by "bl", which csvtogdx then
 * converts. The region codes are translated later by FADNtoGDX.
 */
public class bel_lux_to_GDX {
	private String datafile;

	public bel_lux_to_GDX(String datafile) {
		this.datafile = datafile;
	}

	/** Writes the merged file; it is complete when start returns. */
	public void start() throws IOException {
		File in = new File(datafile);
		File lux = new File(in.getParentFile(), in.getName().replace("BEL", "LUX").replace("Bel", "Lux").replace("bel", "lux"));
		try {
			List<String> lines = new ArrayList<String>(Files.readAllLines(in.toPath(), StandardCharsets.ISO_8859_1));
			if (lux.exists() && !lux.equals(in)) lines.addAll(Files.readAllLines(lux.toPath(), StandardCharsets.ISO_8859_1));
			Files.write(new File(in.getParentFile(), in.getName().toLowerCase().replace("bel", "bl")).toPath(), lines, StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			System.err.println("Merge of Belgium and Luxemburg failed: " + e);
			throw e;
		}
	}
}
