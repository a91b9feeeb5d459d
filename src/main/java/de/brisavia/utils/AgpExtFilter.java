/*
 * Matches file names against a lowercased extension, so case is ignored on both sides; the chooser
 * shows a "*.ext" pattern unless a description is set.
 */
package de.brisavia.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension (given without the dot); directories always pass.
 */
public class AgpExtFilter extends FileFilter {
	private final String extension;
	private String description;

	public AgpExtFilter(String extension) {
		// The dot is prepended so that "ml" does not match "html".
		this.extension = "." + extension.toLowerCase();
		this.description = "*" + this.extension;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
	}

	@Override
	public String getDescription() {
		return description;
	}
}
