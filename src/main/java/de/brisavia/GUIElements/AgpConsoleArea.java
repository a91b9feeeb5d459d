/*
 * Shows text from batch runs in a read-only monospaced area whose context menu ini builds from
 * file paths and switches that the setters store. The setters only change fields, so callers set
 * paths and flags and then call ini for the menu to reflect them. newLineOnConsole and clear move
 * onto the event dispatch thread when called from elsewhere. The stop flag toggled from the menu
 * is only reported through getStopTextFlow, for producers to honour.
 */
package de.brisavia.GUIElements;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/**
 * The output console of GAMS runs and other batch jobs. Its context menu opens the listing, the
 * include file and the modelling file of the last run in the external editor, stops and restarts
 * the text flow, and clears the console. Text may be added from any thread.
 */
public class AgpConsoleArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	private String editor;
	private String myListFile;
	private String myIncgenFile;
	private String mySourceFilegams;
	private String modellingFileType = "GMS";

	private boolean menuOpenGamsLstEnabled;
	private boolean menuOpenIncgenEnabled;
	private boolean menuOpenModellingFileEnabled;
	private boolean menuOpenStopTextFlow;
	private boolean noContextMenu;
	/**
	 * Volatile because it is toggled on the event thread and read by output producers on other
	 * threads.
	 */
	private volatile boolean stopTextFlow;

	private JPopupMenu popup;
	private JScrollPane scrollPane;

	public AgpConsoleArea() {
		super(20, 80);
		setEditable(false);
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		((DefaultCaret) getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		// At this point all paths are null and all switches false, so the three file items come
		// out disabled.
		ini();
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
	}

	private void showPopup(MouseEvent e) {
		// Both press and release are checked because platforms differ on which of them is the
		// popup trigger.
		if (e.isPopupTrigger() && !noContextMenu) {
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Rebuilds the context menu from the files and switches set since the last call.
	 */
	public void ini() {
		popup = new JPopupMenu();
		addItem("Open listing file", myListFile, menuOpenGamsLstEnabled);
		addItem("Open include file", myIncgenFile, menuOpenIncgenEnabled);
		addItem("Open " + modellingFileType + " file", mySourceFilegams, menuOpenModellingFileEnabled);
		popup.addSeparator();
		// The label reflects the flag at build time; the action calls ini after toggling, so the
		// next popup shows the opposite label.
		JMenuItem flow = popup.add(new AbstractAction(stopTextFlow ? "Restart text flow" : "Stop text flow") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				stopTextFlow = !stopTextFlow;
				newLineOnConsole(stopTextFlow ? "\n... text flow stopped\n" : "\n... text flow restarted\n");
				ini();
			}
		});
		flow.setEnabled(menuOpenStopTextFlow);
		popup.add(new AbstractAction("Clear") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				clear();
			}
		});
	}

	private void addItem(String text, final String file, boolean enabled) {
		JMenuItem item = popup.add(new AbstractAction(text) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				openInEditor(file);
			}
		});
		// An item needs both its switch and a file path to be clickable, so a path set without its
		// switch stays greyed out.
		item.setEnabled(enabled && file != null);
	}

	private void openInEditor(String file) {
		if (editor == null || editor.isEmpty()) {
			newLineOnConsole("\nNo editor is set (Options, settings)\n");
			return;
		}
		try {
			// Passing an array gives the editor the path as a single argument, so blanks in it
			// need no quoting; a start failure is written to the console instead of thrown.
			Runtime.getRuntime().exec(new String[] { editor, file });
		} catch (IOException e) {
			newLineOnConsole("\nCannot start editor " + editor + ": " + e.getMessage() + "\n");
		}
	}

	/**
	 * Appends the text as it is; callers add the line breaks.
	 */
	public void newLineOnConsole(final String s) {
		// Swing text must change on the event thread; invokeLater runs queued appends in call
		// order, so text from one producer thread keeps its order.
		if (SwingUtilities.isEventDispatchThread()) {
			append(s);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					append(s);
				}
			});
		}
	}

	public void newLinesOnConsole(List<String> lines) {
		// Lines are joined without separators, so each string must carry its own line break, and
		// the whole block arrives in one append.
		StringBuilder sb = new StringBuilder();
		for (String s : lines) {
			sb.append(s);
		}
		newLineOnConsole(sb.toString());
	}

	public void clear() {
		if (SwingUtilities.isEventDispatchThread()) {
			setText("");
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setText("");
				}
			});
		}
	}

	public JScrollPane getConsoleAreaScrollPane() {
		// Created once, because a component can sit in only one scroll pane; later calls return
		// the same pane.
		if (scrollPane == null) {
			scrollPane = new JScrollPane(this);
		}
		return scrollPane;
	}

	/** @return true while the user has stopped the text flow; output is then not shown */
	public boolean getStopTextFlow() {
		return stopTextFlow;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	/**
	 * File paths are kept; like the other setters, this reaches the menu only on the next ini.
	 */
	public void setDisableAllMenuItems() {
		menuOpenGamsLstEnabled = false;
		menuOpenIncgenEnabled = false;
		menuOpenModellingFileEnabled = false;
		menuOpenStopTextFlow = false;
	}

	public void setMyListFile(String file) {
		myListFile = file;
	}

	public void setMenuOpenGamsLstEnabled(boolean b) {
		menuOpenGamsLstEnabled = b;
	}

	public void setMyIncgenFile(String file) {
		myIncgenFile = file;
	}

	public void setMenuOpenIncgenEnabled(boolean b) {
		menuOpenIncgenEnabled = b;
	}

	public void setMySourceFilegams(String file) {
		mySourceFilegams = file;
	}

	public void setMenuOpenModellingFileEnabled(boolean b) {
		menuOpenModellingFileEnabled = b;
	}

	public void setmyModellingFileType(String type) {
		modellingFileType = type;
	}

	public void myModellingFileType(String type) {
		modellingFileType = type;
	}

	public void setMenuOpenStopTextFlow(boolean b) {
		menuOpenStopTextFlow = b;
	}

	public void setNoCentextMenu(boolean b) {
		noContextMenu = b;
	}
}
