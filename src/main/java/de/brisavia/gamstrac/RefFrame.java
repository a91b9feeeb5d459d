/*
 * Shows where a GAMS object is declared, defined, assigned and referenced as HTML tables in a
 * read-only editor pane, and records which character positions of the visible text belong to which
 * file and line. setId writes the HTML into a StringBuffer through startTable and addRef, which
 * advance the shared caretPos counter alongside the markup. The two caret maps are the result, and
 * mouse clicks on the pane go to gamsTrac.
 */
package de.brisavia.gamstrac;

import de.brisavia.builddoc.CodeReference;
import de.brisavia.builddoc.GamsObject;
import de.brisavia.builddoc.GamsSourceFile;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class RefFrame extends JInternalFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Both maps are replaced on every setId call and are keyed by caret position: the first gives
	 * the source file name, the second the line number of the row at that position.
	 */
	HashMap<Integer, String> caretToRefHashMap;
	HashMap<Integer, Integer> caretToLineHashMap;
	private JPanel topPanel = new JPanel();
	private JEditorPane idTextArea;
	private StringBuffer s;
	private int caretPos;

	protected JEditorPane getIdTextArea() {
		return idTextArea;
	}

	protected void setIdTextArea(JEditorPane textArea) {
		this.idTextArea = textArea;
	}

	RefFrame(GamsTrac gamsTrac) {
		super("References", true, false, true, true);
		setSize(new Dimension(500, 150));
		setLocation(gamsTrac.myDesktopPane.getWidth() - 500, 0);
		setVisible(false);

		idTextArea = new JEditorPane("text/html", "");
		idTextArea.addMouseListener(gamsTrac);
		idTextArea.setEditable(false);
		JScrollPane sp = new JScrollPane(idTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		topPanel.add(sp);

		getContentPane().add(sp);
	}

	/**
	 * The Declarations table is always written, even when it is empty, while the other three
	 * tables appear only when they have entries.
	 */
	void setId(GamsObject o) {
		caretToRefHashMap = new HashMap<Integer, String>();
		caretToLineHashMap = new HashMap<Integer, Integer>();
		idTextArea.setText("");

		s = new StringBuffer(64000);
		caretPos = 0;
		setTitle("References : " + o.getName());
		s.append("<html><head><style type='text/css'>p { padding: 0px; margin:0px} td {color:blue}</style></head><body>");
		startTable("Declarations");
		for (CodeReference ref : o.getFileDeclares()) {
			addRef(ref);
		}
		s.append("</table>");

		if (o.getFileDefines().size() > 0) {
			startTable("Definitions");
			for (CodeReference ref : o.getFileDefines()) {
				addRef(ref);
			}
			s.append("</table>");
		}

		if (o.getFileAssigns().size() > 0) {
			startTable("Assignments (first)");
			for (CodeReference ref : o.getFileAssigns()) {
				addRef(ref);
			}
			s.append("</table>");
		}

		if (o.getFileRefs().size() > 0) {
			startTable("References (first)");
			for (CodeReference ref : o.getFileRefs()) {
				addRef(ref);
			}
			s.append("</table>");
		}

		s.append("</body></html>");
		idTextArea.setText(s.toString());
		setVisible(true);
	}

	private void startTable(String heading) {
		s.append("<h4>" + heading + "</h4>");
		// Counts the heading text plus one position, so caret offsets follow the visible text
		// rather than the HTML tags.
		caretPos += heading.length() + 1;
		s.append("<table>");
	}

	private void addRef(CodeReference ref) {
		// Only the first line of each reference is shown, and the referenced object must be a
		// GamsSourceFile or the cast below throws.
		Integer curLine = ref.getLines().get(0);
		String curLineStr = curLine.toString();
		String name = ((GamsSourceFile) ref.getGamsObject()).getFileName();
		HashMap<Integer, String> caretPosHT = getCaretPos(name + " " + curLineStr, caretPos, name);
		caretToRefHashMap.putAll(caretPosHT);
		s.append("<tr><td>" + name + "<td>" + curLineStr + "</tr>");
		HashMap<Integer, Integer> caretLinePosHT = getCaretPos(name + " " + curLineStr, caretPos, curLine);
		caretToLineHashMap.putAll(caretLinePosHT);
		caretPos += name.length() + 1 + curLineStr.length() + 1;
	}

	/**
	 * Maps each offset from caretPos+1 up to caretPos+tok.length() to val; an empty tok gives an
	 * empty map.
	 */
	private HashMap<Integer, String> getCaretPos(String tok, int caretPos, String val) {
		HashMap<Integer, String> caretPosHT = new HashMap<Integer, String>();
		for (Integer pos = caretPos + 1; pos < caretPos + tok.length() + 1; pos++) {
			caretPosHT.put(pos, val);
		}
		return caretPosHT;
	}

	private HashMap<Integer, Integer> getCaretPos(String tok, int caretPos, int val) {
		HashMap<Integer, Integer> caretPosHT = new HashMap<Integer, Integer>();
		for (Integer pos = caretPos + 1; pos < caretPos + tok.length() + 1; pos++) {
			caretPosHT.put(pos, val);
		}
		return caretPosHT;
	}
}
