package de.brisavia.scen;

import de.brisavia.builddoc.GamsSourceFile;
import de.brisavia.builddoc.Taglet;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders scenario elements (edited ones in red) and plain file-name nodes. The tool tip is the
 * purpose from the file's header comment, or else the node's text.
 */
public class AgpCodeSnippetTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;
	/** purposes of plain file nodes, read once per file */
	private HashMap<String, String> purposes = new HashMap<String, String>();

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		Object o = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
		String toolTip = String.valueOf(o);
		if (o instanceof AgpCodeSnippet) {
			AgpCodeSnippet snippet = (AgpCodeSnippet) o;
			if (snippet.edited)
				setForeground(Color.red);
			toolTip = purpose(snippet.getMyFile(), snippet.getMyFile().getFileName());
		} else if (o instanceof String && new File((String) o).isFile()) {
			String name = (String) o;
			if (!purposes.containsKey(name))
				purposes.put(name, purpose(new GamsSourceFile(name, name, null, true), name));
			toolTip = purposes.get(name);
		}
		setToolTipText(toolTip);
		return this;
	}

	private static String purpose(GamsSourceFile file, String fallBack) {
		Taglet t = file.getHeaderDoclet().getPurposeTaglet();
		return t == null || t.getContent().isEmpty() ? fallBack : "<html>" + t.getContent() + "</html>";
	}
}
