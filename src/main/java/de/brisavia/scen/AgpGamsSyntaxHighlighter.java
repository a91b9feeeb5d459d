/*
 * Highlights GAMS code in a text area, line by line. highLightSyntax first removes the highlights
 * it recorded on its previous run, then walks the lines while keeping a running character offset
 * and a flag for being inside an $ontext block. mark records each new highlight tag in tags, so
 * the next run removes exactly those. The method has to be called again after each text change.
 */
package de.brisavia.scen;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Marks GAMS comments (lines starting with '*', $ontext .. $offtext blocks), dollar control
 * statements and key words in a text area through its highlighter. Only the highlights it added
 * itself are removed again, so other highlights (such as the edit marks) stay.
 */
public class AgpGamsSyntaxHighlighter {

	private static final HashSet<String> KEYS = new HashSet<String>(Arrays.asList("SCALAR", "SCALARS", "VARIABLE",
			"VARIABLES", "EQUATION", "EQUATIONS", "PARAMETER", "PARAMETERS", "TABLE", "SET", "SETS", "ALIAS", "SUM",
			"PROD", "SMIN", "SMAX", "LOOP", "IF", "ELSE", "ELSEIF", "WHILE", "FOR", "AND", "OR", "NOT", "OPTION",
			"MODEL", "SOLVE", "USING", "MAXIMIZING", "MINIMIZING", "POSITIVE", "NEGATIVE", "YES", "NO", "EPS", "INF",
			"DISPLAY", "EXECUTE_LOAD", "EXECUTE_UNLOAD", "FILE", "PUT", "PUTCLOSE", "ABORT"));
	private static final Pattern WORD = Pattern.compile("\\$?[A-Za-z_][A-Za-z_0-9]*");

	private final JTextArea textArea;
	private final Highlighter.HighlightPainter commentPainter = new DefaultHighlighter.DefaultHighlightPainter(
			new Color(220, 240, 220));
	private final Highlighter.HighlightPainter dollarPainter = new DefaultHighlighter.DefaultHighlightPainter(
			new Color(200, 235, 235));
	private final Highlighter.HighlightPainter keyPainter = new DefaultHighlighter.DefaultHighlightPainter(
			new Color(240, 225, 200));
	private final ArrayList<Object> tags = new ArrayList<Object>();

	public AgpGamsSyntaxHighlighter(JTextArea textArea) {
		this.textArea = textArea;
	}

	public void highLightSyntax() {
		Highlighter h = textArea.getHighlighter();
		for (Object tag : tags)
			h.removeHighlight(tag);
		tags.clear();
		String text = textArea.getText();
		boolean onText = false;
		int start = 0;
		try {
			// The limit -1 keeps trailing empty lines, so the running offset stays in step with
			// the text even when it ends in newlines.
			for (String line : text.split("\n", -1)) {
				String low = line.trim().toLowerCase();
				// The flag is set before the line is marked and cleared only after it, so the
				// $ontext and $offtext lines are shaded as comment too.
				if (low.startsWith("$ontext"))
					onText = true;
				// The '*' test uses the untrimmed line, so only a star in the first column starts
				// a comment line.
				if (onText || line.startsWith("*")) {
					mark(h, start, start + line.length(), commentPainter);
				} else {
					Matcher m = WORD.matcher(line);
					while (m.find()) {
						String word = m.group();
						// WORD allows a leading '$', so "$include" is one dollar token. Keywords
						// are compared in upper case, so "Parameter" matches too.
						if (word.startsWith("$"))
							mark(h, start + m.start(), start + m.end(), dollarPainter);
						else if (KEYS.contains(word.toUpperCase()))
							mark(h, start + m.start(), start + m.end(), keyPainter);
					}
				}
				if (low.startsWith("$offtext"))
					onText = false;
				// The extra 1 is the newline that split removed; "ab\ncd" gives the offsets 0 and
				// 3.
				start += line.length() + 1;
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty ranges, such as an empty comment line where from equals to, add no highlight and no
	 * tag.
	 */
	private void mark(Highlighter h, int from, int to, Highlighter.HighlightPainter painter) throws BadLocationException {
		if (to > from)
			tags.add(h.addHighlight(from, to, painter));
	}
}
