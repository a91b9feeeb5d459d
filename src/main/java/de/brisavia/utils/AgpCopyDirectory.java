package de.brisavia.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file, or a directory with all it holds, to a new path; existing files are replaced.
 */
public class AgpCopyDirectory {
	public static void copyFiles(String src, String dest) throws IOException {
		copy(new File(src), new File(dest));
	}

	private static void copy(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			for (String name : src.list())
				copy(new File(src, name), new File(dest, name));
		} else {
			if (dest.getParentFile() != null)
				dest.getParentFile().mkdirs();
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
