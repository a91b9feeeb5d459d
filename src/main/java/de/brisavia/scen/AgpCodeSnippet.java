package de.brisavia.scen;

import de.brisavia.builddoc.GamsSourceFile;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.DocumentEvent;

/**
 * One scenario element: a GAMS file of a category folder. It is the user object of a leaf in the
 * category tree, so toString gives its label. After "Save changes" edited is set and
 * editedContent replaces the file in the view and in the stored scenario.
 */
public class AgpCodeSnippet {

	private String myCategory;
	private GamsSourceFile myFile;
	boolean edited = false;
	String editedContent;
	private Vector<DocumentEvent> events;

	public AgpCodeSnippet(String category, File file) {
		myCategory = category;
		myFile = new GamsSourceFile(file.getName(), file.getPath(), null, true);
	}

	public String getMyCategory() {
		return myCategory;
	}

	public GamsSourceFile getMyFile() {
		return myFile;
	}

	/** records an edit, so it can be highlighted again when the snippet is shown later */
	public void addEvent(DocumentEvent e) {
		if (events == null)
			events = new Vector<DocumentEvent>();
		events.add(e);
	}

	public Iterator<DocumentEvent> getEvents() {
		return events == null ? null : events.iterator();
	}

	@Override
	public String toString() {
		return myFile.getName();
	}
}
