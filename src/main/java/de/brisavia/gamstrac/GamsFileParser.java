/*
 * Turns a GAMS source file into colored HTML, shows it in a read-only editor pane with line
 * numbers, and adds that pane as a new tab. While doing so it records, for each file, which
 * character offsets fall on variable, equation, GDX-symbol and include-path tokens, and which
 * offset follows each line. parseFile reads line by line, splits each non-comment line into tokens
 * with the delimiters kept, and classifies each token against the keyword and function sets filled
 * by the constructor and the name sets held on GamsTrac. appendTok writes each token's markup and
 * advances a running offset, and getCaretPos turns a token at that offset into one map entry per
 * character. The nested border draws the numbers from the offset-to-line map built during the same
 * parse.
 */
package de.brisavia.gamstrac;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.DefaultMutableTreeNode;

public class GamsFileParser {
	/**
	 * Entries are stored upper-cased, and lookups upper-case the token first, so matching ignores
	 * case.
	 */
	private HashSet<String> keys = new HashSet<String>();
	private HashSet<String> functions = new HashSet<String>();
	/**
	 * Scroll pane from the most recent parse; each call to parseFile replaces it.
	 */
	private JScrollPane sp;
	/**
	 * Maps the offset just past each line break to its line number. Every parseFile call replaces
	 * it, and the line-number border of each pane keeps the map that was current when it was made.
	 */
	private HashMap<Integer, Integer> caretToLineHashMap1;

	GamsFileParser() {
		String[] keyWords = { "Scalar", "Variable", "Variables", "Equation",
				"Equations", "Parameter", "and", "or", "$", "Parameters",
				"Sum", "Loop", "Set", "if", "else", "$if", "$ifi", "$ifthen",
				"$iftheni", "$else", "$endif", "optfile", "limcol", "limrow",
				"solprint", "solvelink", "file", "dictfile", "workfactor",
				"scaleopt", "holdfixed", "option", "domlim", "iterlim",
				"reslim", "tolinfes", "model", "using", "nlp", "lp",
				"maximizing", "minimizing", "positive", "negative", "ne", "eq",
				"ge", "le", "gt", "lt", "l", "lo", "up", "scale", "m", "fx",
				"range", "not", "eps", "$setglobal", "$setlocal", "setglobal",
				"setlocal", "$ife", "put", "putclose", "ap", "nw", "lw",
				"$eval", "$call", "call", "execute", "$drop", "$setenv",
				"$abort", "abort", "yes", "no", "alias", "exist", "pw",
				"execute_load", "execute_unload", "display", "elseif",
				"put_utility", "$label", "$onlisting", "$offlisting", "$goto" };
		String[] funcs = { "min", "max", "abs", "round", "ceil", "log", "exp",
				"ncpcm", "sqr", "sqrt", "sigmoid", "timeElapsed" };
		for (String s : keyWords) {
			keys.add(s.toUpperCase());
		}
		for (String s : funcs) {
			functions.add(s.toUpperCase());
		}
	}

	/**
	 * Does nothing when fileIsValid returns null for the name. The offset maps are created fresh
	 * and stored on gamsTrac under the validated name before parsing, so callers see them fill in
	 * place. A line that throws is printed and skipped, and parsing goes on; an exception rethrown
	 * from the catch block is the only one that can leave the loop.
	 */
	void parseFile(GamsTrac gamsTrac, String fileName1,
			DefaultMutableTreeNode curNode) throws Exception {
		String fileName = gamsTrac.fileIsValid(fileName1);
		if (fileName == null)
			return;
		// An existing entry wins, so a node registered earlier by an include line is kept.
		if (gamsTrac.fileToNode.get(fileName.toLowerCase()) == null)
			gamsTrac.fileToNode.put(fileName.toLowerCase(), curNode);

		BufferedReader gamsReader = new BufferedReader(new FileReader(fileName));
		HashMap<Integer, String> caretToVarNamesHashMap1 = new HashMap<Integer, String>();
		HashMap<Integer, String> caretToEquNamesHashMap1 = new HashMap<Integer, String>();
		HashMap<Integer, String> caretToSymbolNamesHashMap1 = new HashMap<Integer, String>();
		HashMap<Integer, String> caretToIncludeHashMap1 = new HashMap<Integer, String>();
		HashMap<Integer, Integer> lineToCaretHashMap1 = new HashMap<Integer, Integer>();
		caretToLineHashMap1 = new HashMap<Integer, Integer>();
		gamsTrac.fileToEquHash.put(fileName, caretToEquNamesHashMap1);
		gamsTrac.fileToVarHash.put(fileName, caretToVarNamesHashMap1);
		gamsTrac.fileToSymbolHash.put(fileName, caretToSymbolNamesHashMap1);
		gamsTrac.fileToIncludeHash.put(fileName, caretToIncludeHashMap1);
		gamsTrac.lineToCaretHash.put(fileName, lineToCaretHashMap1);

		System.out.println("Parsing GAMS source file " + fileName + " .. ");
		boolean isComment = false;
		boolean isString = false;
		boolean isBlockComment = false;
		// Running offset that all the maps are keyed by: it grows by one for each source character
		// emitted and by one for each line end, across all lines.
		int caretPos = 0;
		StringBuffer s = new StringBuffer(64000);
		s.append("<html><body>");
		// Delimiters are returned as tokens, so each one is counted and rendered; the set lets a
		// single-character token be tested as a delimiter.
		final String delims = " =+-*./\\(){}[];,\",';";
		HashSet<String> delimsHS = new HashSet<String>();
		for (int i = 0; i < delims.length(); i++) {
			delimsHS.add(delims.substring(i, i + 1));
		}
		int iLine = 0;
		while (true) {
			String curLine = null;
			try {
				curLine = gamsReader.readLine();
				iLine++;
				// Declared inside the loop, so an accepted include applies only to the rest of its
				// own line.
				boolean validInclude = false; // $include or $batinclude and file ok
				if (curLine != null) {
					final String curLineLow = curLine.toLowerCase();
					s.append("<p>");
					// Reset on every line, so an unclosed quote does not color the following
					// lines.
					isString = false;
					// The $ontext line is itself shown as a comment, and the flag is cleared only
					// after the $offtext line is processed, so that line is a comment too.
					if (curLineLow.startsWith("$ontext")) {
						isBlockComment = true;
					}
					isComment = curLine.startsWith("*") || isBlockComment;
					if (!isComment) {
						StringTokenizer strTok = new StringTokenizer(curLine,
								delims, true);
						while (strTok.hasMoreElements()) {
							final String tok = strTok.nextToken();
							if (tok.equals(" ")) {
								s.append("&nbsp;");
								caretPos++;
								continue;
							}
							if (delimsHS.contains(tok)) {
								// A quote toggles string mode and is always gray; other delimiters
								// are gray only inside a string.
								boolean isStringDelim = (tok.equals("\"") || tok
										.equals("'"));
								if (isStringDelim) {
									isString = !isString;
								}
								if (isString || isStringDelim) {
									caretPos = appendTok(s, tok, caretPos,
											"#585858");
								} else
									caretPos = appendTok(s, tok, caretPos, null);
								continue;
							}
							String tokUp = tok.toUpperCase();
							// Words inside quotes stay plain gray unless an include was already
							// accepted on this line, which lets a quoted include path still be
							// linked.
							if (isString && !validInclude) {
								caretPos = appendTok(s, tok, caretPos, "#585858");
								continue;
							}
							// The first matching check wins: keywords, functions, then variable,
							// equation and GDX names. A variable named "range" therefore gets
							// keyword color and no offset entry.
							if (keys.contains(tokUp)) {
								if (tokUp.startsWith("$")) {
									caretPos = appendTok(s, tok, caretPos,
											"#009999");
								} else
									caretPos = appendTok(s, tok, caretPos,
											"#900000");
								continue;
							}
							if (functions.contains(tokUp)) {
								caretPos = appendTok(s, tok, caretPos,
										"#CC6666");
								continue;
							}
							if (gamsTrac.variableNamesDef.contains(tokUp)) {
								// Each character offset of the token maps to the token as written,
								// in its original case.
								caretToVarNamesHashMap1
										.putAll(getCaretPos(tok, caretPos, tok));
								caretPos = appendTok(s, tok, caretPos, "blue");
								continue;
							}
							if (gamsTrac.equationNamesDef.contains(tokUp)) {
								caretToEquNamesHashMap1
										.putAll(getCaretPos(tok, caretPos, tok));
								caretPos = appendTok(s, tok, caretPos, "blue");
								continue;
							}
							if (gamsTrac.gdxSymbols.contains(tokUp)) {
								caretToSymbolNamesHashMap1
										.putAll(getCaretPos(tok, caretPos, tok));
								caretPos = appendTok(s, tok, caretPos, "blue");
								continue;
							}
							// Reached only by tokens that matched nothing above, on lines that
							// begin with $include or $batinclude in any case.
							if (curLineLow.startsWith("$include")
									|| curLineLow.startsWith("$batinclude")) {
								// Path is the rest of the line after the directive. For `$include
								// "a b.gms" x` the text is `"a b.gms" x`, the closing quote is
								// found at index 8, and `"a b.gms"` is kept; an unquoted path is
								// cut just after the first blank past index 0.
								String incFileName = curLine
										.replaceFirst("^\\S*", "")
										.trim();
								String last = " ";
								if (incFileName.startsWith("\""))
									last = "\"";
								else if (incFileName.startsWith("'"))
									last = "'";
								int index = incFileName.indexOf(last, 1);
								if (index != -1) {
									incFileName = incFileName
											.substring(0, index + 1);
								}
								// Recomputed for every remaining token on the line; null means the
								// line gets no include handling.
								incFileName = gamsTrac
										.fileIsValid(incFileName);
								if (incFileName != null) {
									if (tokUp.equals("$INCLUDE")
											|| tokUp.equals("$BATINCLUDE")) {
										// Without a ref file each accepted include adds a child
										// node under curNode and registers it, so parsing it later
										// keeps that node.
										if (!gamsTrac.hasRefFile) {
											DefaultMutableTreeNode nextNode = new DefaultMutableTreeNode(
													incFileName);
											curNode.add(nextNode);
											gamsTrac.fileToNode.put(
													incFileName.toLowerCase(),
													nextNode);
											caretPos = appendTok(s, tok,
													caretPos, "red");
											validInclude = true;
											continue;
										}
										// With a ref file the include is accepted only if a node
										// already exists under its lower-cased canonical path;
										// otherwise the directive and later path tokens are green.
										if (gamsTrac.fileToNode.get(new File(
												incFileName)
												.getCanonicalPath()
												.toLowerCase()) != null) {
											caretPos = appendTok(s, tok,
													caretPos, "red");
											validInclude = true;
											continue;
										} else {
											caretPos = appendTok(s, tok,
													caretPos, "green");
											continue;
										}
									}
									// Path tokens after an accepted directive map their offsets to
									// the canonical path.
									if (validInclude) {
										gamsTrac.treeFrame.setVisible(true);
										caretToIncludeHashMap1
												.putAll(getCaretPos(
														tok,
														caretPos,
														new File(incFileName)
																.getCanonicalPath()));
										caretPos = appendTok(s, tok, caretPos,
												"blue");
										continue;
									}
									caretPos = appendTok(s, tok, caretPos,
											"green");
									continue;
								}
							}
							caretPos = appendTok(s, tok, caretPos, null);
						}
					} else {
						// Comment lines are emitted whole; their full length is counted and blanks
						// are escaped by appendTok.
						caretPos = appendTok(s, curLine, caretPos, "green");
					}
					caretPos++; // for line break \n
					caretToLineHashMap1.put(caretPos, iLine);
					// For a first line "ab", caretPos ends at 3, giving caretToLine {3:1} and
					// lineToCaret {1:3}.
					lineToCaretHashMap1.put(iLine, caretPos);
					if (curLineLow.startsWith("$offtext")) {
						isBlockComment = false;
					}
				} else {
					// End of input: the reader is closed and the pane is built from the collected
					// HTML.
					gamsReader.close();
					s.append("</body></hmtml>");
					final AgpEditorPane gamsTextArea = new AgpEditorPane();
					final HTMLEditorKit kit = new HTMLEditorKit();
					StyleSheet styleSheet = kit.getStyleSheet();
					styleSheet.addRule("body {font-family:monospace; }");
					// Zero paragraph spacing, since every source line is emitted as its own
					// paragraph.
					styleSheet.addRule("p { padding: 0px; margin:0px}");
					gamsTextArea.setPreferredSize(new Dimension(600, 200));
					gamsTextArea.addMouseListener(gamsTrac);
					gamsTextArea.setEditable(false);
					gamsTextArea.setVisible(false);
					gamsTrac.gamsFrame.setVisible(true);

					// Text is set later on the event thread, while the pane is added to the tab at
					// once; it stays hidden until filled.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							gamsTextArea.setEditorKit(kit);
							gamsTextArea.setText(s.toString());
							gamsTextArea.setCaretPosition(0);
							gamsTextArea.setVisible(true);
						}
					});
					sp = new JScrollPane(gamsTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					                     ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
					sp.setName(fileName);
					gamsTrac.tabbedGamsFilePane.add(fileName, sp);
					return;
				}
			} catch (Exception e) {
				// Lines that fail are skipped after printing.
				System.out.println(e + " " + curLine);
				if (curLine == null)
					throw e;
			}
		}
	}

	/**
	 * Pixel gap between the numbers and the separator line; the border's left inset is 40 plus
	 * this.
	 */
	private static int MARGIN = 4;

	/**
	 * The map is captured from the parser's field when the border is built, which parseFile does
	 * only after the whole file has been read.
	 */
	private class LineNumberBorder extends EmptyBorder {
		private static final long serialVersionUID = 1L;
		private HashMap<Integer, Integer> lineMap = caretToLineHashMap1;
		private JEditorPane filePanel;
		private Color lineColor;
		private Font font;
		private int fontWidth;
		private int fontHeight;

		public LineNumberBorder(JEditorPane filePanel) {
			super(0, 40 + MARGIN, 0, 0);
			this.filePanel = filePanel;
			init();
		}

		/**
		 * fontWidth is the width of one digit, used to right-align numbers of any length.
		 */
		private void init() {
			Color baseColor = filePanel.getBackground();
			lineColor = baseColor.darker();
			font = new Font("Monospaced", Font.PLAIN, 10);
			FontMetrics fm = filePanel.getFontMetrics(font);
			fontWidth = fm.stringWidth("0");
			fontHeight = fm.getHeight();
		}

		/**
		 * Draws the separator at left minus MARGIN, then for each offset in [startOffset,
		 * endOffset) found in the map draws its line number minus one. With left = 44, a digit
		 * width of 6 and the label "12", x = 44 - 12 - 1 - 4 = 27. The y is shifted by half the
		 * gap between line height and font height. An exception stops numbering for this paint.
		 */
		public void paint(Graphics g, int startOffset, int endOffset) {
			Rectangle clip = g.getClipBounds();
			try {
				Rectangle r1 = filePanel.modelToView(startOffset);
				int lineHeight = r1.height;
				int heightCorrection = (lineHeight - fontHeight) / 2;

				g.setColor(lineColor);
				g.drawLine(left - MARGIN, clip.y, left - MARGIN, clip.y
						+ clip.height); // draw vertical line
				g.setFont(font);
				g.setColor(Color.black);
				for (int pos = startOffset; pos < endOffset; pos++) {
					Integer line = lineMap.get(pos);
					if (line != null) {
						line -= 1;
						g.drawString(line.toString(), left - fontWidth
								* line.toString().length() - 1 - MARGIN,
								filePanel.modelToView(pos).y - heightCorrection);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private class AgpEditorPane extends JEditorPane {
		private static final long serialVersionUID = 1L;

		AgpEditorPane() {
			super();
			setBorder(new LineNumberBorder(this));
		}

		/**
		 * Limits numbering to the model range between the viewport's top-left and bottom-right
		 * corners. Uses the viewport that holds this pane.
		 */
		protected void paintBorder(Graphics g) {
			// Only bother painting when necessary

			JViewport viewport = (JViewport) getParent();
			// The cast holds because parseFile places the pane directly in a scroll pane's
			// viewport.
			Point startPoint = viewport.getViewPosition();
			Dimension size = viewport.getExtentSize();
			Point endPoint = new Point(startPoint.x + size.width, startPoint.y
					+ size.height);
			// Visible corners are turned into model offsets so only the shown range is scanned for
			// line numbers.
			int start = viewToModel(startPoint);
			int end = viewToModel(endPoint);
			LineNumberBorder border = (LineNumberBorder) getBorder();
			if (border != null) {
				border.paintBorder(this, g, 0, 0, getWidth(), getHeight());
				border.paint(g, start, end);
			}
		}
	}

	/**
	 * Maps offsets caretPos+1 through caretPos+tok.length() to val; "x1" at caretPos 10 gives {11:
	 * val, 12: val}.
	 */
	private HashMap<Integer, String> getCaretPos(String tok, int caretPos,
			String val) {
		HashMap<Integer, String> caretPosHT = new HashMap<Integer, String>();
		for (Integer pos = caretPos + 1; pos < caretPos + tok.length() + 1; pos++) {
			caretPosHT.put(pos, val);
		}
		return (caretPosHT);
	}

	/**
	 * Advances by the raw length before blanks become "&nbsp;", since each renders as one
	 * character. A null color appends the token unstyled.
	 */
	private int appendTok(StringBuffer s, String tok, int caretPos, String color) {
		caretPos += tok.length();
		// The ampersand is escaped first so that the entities added after it are not escaped
		// again.
		tok = tok.replace("&", "&amp;").replace("<", "&lt;").replace(" ", "&nbsp;");
		if (color != null)
			s.append("<span color=" + color + ">");
		s.append(tok);
		if (color != null)
			s.append("</span>");
		return caretPos;
	}
}
