package de.brisavia.gamstrac;

import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;

/**
 * The variables view: level and bounds from the CONVERT output of each variable selected in the
 * selection frame, the current variable in bold. A click on a name selects the variable and the
 * equations that use it (GamsTrac.mouseClicked through caretToEquNamesHashMap).
 */
public class VarFrame extends JInternalFrame {
	private static final long serialVersionUID = 1L;

	private final GamsTrac gamsTrac;
	private final JEditorPane varTextArea;

	VarFrame(GamsTrac gamsTrac, int height, int width, int y) {
		super("Variables", true, false, true, true);
		this.gamsTrac = gamsTrac;
		varTextArea = new JEditorPane("text/html", "");
		varTextArea.setPreferredSize(new Dimension(width, height));
		varTextArea.setEditable(false);
		varTextArea.addMouseListener(gamsTrac);
		getContentPane().add(new JScrollPane(varTextArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
		setSize(width, height);
		// right of the equations frame, which takes the left half
		setLocation(width, y);
		setVisible(false);
		gamsTrac.myDesktopPane.add(this);
	}

	JEditorPane getVarTextArea() {
		return varTextArea;
	}

	void updateVarView() {
		ConvertParser parser = gamsTrac.convertParser;
		StringBuilder s = new StringBuilder(
				"<html><head><style type='text/css'>p { padding: 0px; margin:0px}</style></head><body style=font-family:monospace>");
		gamsTrac.caretToEquNamesHashMap.clear();
		// offsets in the plain text of the view, counted as GamsTrac.parseEquation does: each
		// paragraph adds its text and one for the break
		int caretPos = 0;
		int nVar = 0;
		for (String name : gamsTrac.varNameJList.getSelectedValuesList()) {
			if (nVar++ >= gamsTrac.maxVariablesOutputted) {
				s.append("<p>Maximum number of variables (" + gamsTrac.maxVariablesOutputted + ") reached.</p>");
				break;
			}
			Integer pos = gamsTrac.longVarPosHashMap == null ? null : gamsTrac.longVarPosHashMap.get(name);
			String shortName = pos == null ? null : gamsTrac.variableShortNames.get(pos);
			String values = "";
			if (shortName != null) {
				Double level = parser.varLevls.get(shortName);
				values = " level " + (level == null ? 0.0 : level);
				if (parser.varLow.get(shortName) != null)
					values += " lower " + parser.varLow.get(shortName);
				if (parser.varUpp.get(shortName) != null)
					values += " upper " + parser.varUpp.get(shortName);
			}
			String style = name.equals(gamsTrac.curSelectedVar) ? "font-weight:bold;color:blue" : "color:blue";
			s.append("<p><span style=" + style + ">" + name + "</span>" + values + "</p>");
			for (int i = caretPos + 1; i <= caretPos + name.length(); i++)
				gamsTrac.caretToEquNamesHashMap.put(i, name);
			caretPos += name.length() + values.length() + 1;
		}
		s.append("</body></html>");
		varTextArea.setText(s.toString());
		varTextArea.setCaretPosition(0);
	}
}
