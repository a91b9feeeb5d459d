/*
 * Lets the user regroup the data dimensions across the viewport dimensions of a table view. The
 * constructor seeds one list model per viewport dimension from nMerged and merged, builds the
 * lists and shows the dialog modally, so it returns only after OK or Cancel. Drags and the
 * right-click menu both end in moveDim, which keeps each dimension in one list and re-runs
 * checkPivot. apply then copies the lists back into the caller's arrays in place.
 */
package de.brisavia.GUIElements;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

/**
 * The modal pivot dialog of a table view. Each viewport dimension (row groups, rows, column
 * groups, columns, animation, boxes) shows the data dimensions merged into it; they are dragged
 * between the lists, or moved with the right mouse button. OK writes the result into the
 * nMerged and merged arrays that were handed in, Cancel leaves them unchanged. Every data
 * dimension stays in exactly one list, and OK needs rows and columns to be non-empty.
 */
public class AgpTranspoSliders extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * These are indices of the rows and columns lists in models, so the dialog needs at least four
	 * viewport dimensions.
	 */
	private static final int ROWS = 1, COLUMNS = 3;

	private final int nViewportDim;
	private final int[] nMerged;
	/**
	 * Written in place by apply, so each merged[v] row needs room for as many entries as its list
	 * may end up holding, up to nDim.
	 */
	private final int[][] merged;
	private final String[] viewportTexts;
	final DefaultListModel<Integer>[] models;
	final JButton okButton = new JButton("OK");
	private final JLabel status = new JLabel(" ");

	@SuppressWarnings("unchecked")
	public AgpTranspoSliders(JFrame owner, int nViewportDim, int nDim, int[] dims, int[] nMerged,
			int[][] merged, String[] dimTexts, String[] viewportTexts) {
		super(owner, "Pivot: drag the dimensions between rows, columns and groups", true);
		this.nViewportDim = nViewportDim;
		this.nMerged = nMerged;
		this.merged = merged;
		this.viewportTexts = viewportTexts;

		models = new DefaultListModel[nViewportDim];
		// Out-of-range entries and repeats are dropped, and the first list to name a dimension
		// keeps it. For example, rows {2} and {2,0} with nDim 3 seed lists [2] and [0], and then
		// the unplaced dimension 1 is appended to rows, giving [0,1].
		boolean[] placed = new boolean[nDim];
		for (int v = 0; v < nViewportDim; v++) {
			models[v] = new DefaultListModel<Integer>();
			for (int i = 0; i < nMerged[v]; i++) {
				int d = merged[v][i];
				if (d >= 0 && d < nDim && !placed[d]) {
					placed[d] = true;
					models[v].addElement(d);
				}
			}
		}
		for (int d = 0; d < nDim; d++) {
			if (!placed[d]) {
				models[ROWS].addElement(d);
			}
		}

		DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				int d = (Integer) value;
				// Falls back to "dim" plus the number when no text is given, and adds the
				// dimension's entry from dims in parentheses when there is one.
				String text = dimTexts != null && d < dimTexts.length ? dimTexts[d] : "dim" + d;
				if (dims != null && d < dims.length) {
					text += " (" + dims[d] + ")";
				}
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		};
		// The first four viewport dimensions fill a two-by-two grid in row-major order; any
		// further ones share one row above it, which is added only when there are more than four.
		JPanel tablePanel = new JPanel(new GridLayout(2, 2, 4, 4));
		JPanel otherPanel = new JPanel(new GridLayout(1, Math.max(1, nViewportDim - 4), 4, 4));
		for (int v = 0; v < nViewportDim; v++) {
			JList<Integer> list = new JList<Integer>(models[v]);
			list.setCellRenderer(renderer);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setVisibleRowCount(4);
			list.setDragEnabled(true);
			list.setDropMode(DropMode.INSERT);
			list.setTransferHandler(new DimTransferHandler(v));
			list.addMouseListener(new MovePopup(list));
			JScrollPane sp = new JScrollPane(list);
			sp.setBorder(BorderFactory.createTitledBorder(viewportTexts[v]));
			(v < 4 ? tablePanel : otherPanel).add(sp);
		}

		okButton.addActionListener(e -> apply());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(status);
		buttons.add(okButton);
		buttons.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(tablePanel, BorderLayout.CENTER);
		if (nViewportDim > 4) {
			content.add(otherPanel, BorderLayout.NORTH);
		}
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(okButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// This runs before showing, so the OK button and status already match the seeded lists;
		// setVisible then blocks until the dialog is disposed.
		checkPivot();
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/**
	 * Moves a data dimension into a viewport dimension.
	 *
	 * @param index the position in the target list; -1 or beyond the end appends
	 */
	void moveDim(int dataDim, int toView, int index) {
		// The dimension is removed wherever it is, and when it leaves the target list ahead of the
		// drop point, the index shifts down by one. For example, moving 5 within [5,2,7] to index
		// 3: removal gives [2,7], the index becomes 2, and the result is [2,7,5].
		for (int v = 0; v < nViewportDim; v++) {
			int pos = models[v].indexOf(dataDim);
			if (pos >= 0) {
				models[v].remove(pos);
				if (v == toView && pos < index) {
					index--;
				}
			}
		}
		if (index < 0 || index > models[toView].size()) {
			index = models[toView].size();
		}
		models[toView].add(index, dataDim);
		checkPivot();
	}

	private void checkPivot() {
		boolean ok = !models[ROWS].isEmpty() && !models[COLUMNS].isEmpty();
		okButton.setEnabled(ok);
		status.setText(ok ? " " : "Rows and columns need a dimension each");
	}

	/** Writes the lists into nMerged and merged and closes the dialog. */
	private void apply() {
		// Keeps the caller's arrays untouched while rows or columns are empty.
		if (!okButton.isEnabled()) {
			return;
		}
		for (int v = 0; v < nViewportDim; v++) {
			nMerged[v] = models[v].size();
			for (int i = 0; i < nMerged[v]; i++) {
				merged[v][i] = models[v].get(i);
			}
		}
		dispose();
	}

	/** Drags the selected data dimension as its number and drops it into viewport view. */
	private class DimTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;
		private final int view;

		DimTransferHandler(int view) {
			this.view = view;
		}

		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		/**
		 * The dimension travels as its number in text form; the source list is not changed here,
		 * because moveDim in importData takes the dimension out of it.
		 */
		protected Transferable createTransferable(JComponent c) {
			Object sel = ((JList<?>) c).getSelectedValue();
			return sel == null ? null : new StringSelection(sel.toString());
		}

		public boolean canImport(TransferSupport support) {
			return support.isDataFlavorSupported(DataFlavor.stringFlavor);
		}

		public boolean importData(TransferSupport support) {
			try {
				int d = Integer.parseInt((String) support.getTransferable().getTransferData(DataFlavor.stringFlavor));
				// Only a drop has a list location; a paste into the list gets -1 and appends. A
				// text that is not a number makes parseInt throw, and the import is refused.
				int index = support.isDrop() ? ((JList.DropLocation) support.getDropLocation()).getIndex() : -1;
				moveDim(d, view, index);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/** Right mouse button on a dimension: move it to another viewport dimension. */
	private class MovePopup extends MouseAdapter {
		private final JList<Integer> list;

		MovePopup(JList<Integer> list) {
			this.list = list;
		}

		public void mousePressed(MouseEvent e) {
			show(e);
		}

		public void mouseReleased(MouseEvent e) {
			show(e);
		}

		private void show(MouseEvent e) {
			// locationToIndex gives the nearest cell and returns -1 only for an empty list, so a
			// click below the last entry acts on that entry.
			int i = list.locationToIndex(e.getPoint());
			if (!e.isPopupTrigger() || i < 0) {
				return;
			}
			final int d = list.getModel().getElementAt(i);
			JPopupMenu menu = new JPopupMenu();
			for (int v = 0; v < nViewportDim; v++) {
				final int to = v;
				JMenuItem item = menu.add("Move to " + viewportTexts[v]);
				// The menu lists every viewport dimension, the current one included, and the move
				// appends the dimension at the end of the chosen list.
				item.addActionListener(ev -> moveDim(d, to, -1));
			}
			menu.show(list, e.getX(), e.getY());
		}
	}
}
