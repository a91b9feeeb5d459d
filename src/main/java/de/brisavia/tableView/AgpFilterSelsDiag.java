package de.brisavia.tableView;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Lists the selection groups of the items in a view dimension; OK keeps only the elements of the
 * chosen groups (AgpDataView.setFilterSels). Nothing opens when the dimension has no groups. It may
 * be started from a timer thread, so it builds itself on the event thread.
 */
public class AgpFilterSelsDiag extends JDialog {
	private static final long serialVersionUID = 1L;

	public AgpFilterSelsDiag(int viewDim, AgpDataView view, ArrayList<Integer> selItems) {
		super(javax.swing.JOptionPane.getFrameForComponent(view), "Filter by selection groups", false);
		AgpDataCube cube = view.getAgpDataCube();
		TreeSet<String> groups = new TreeSet<String>();
		for (int m = 0; m < cube.getNMerged(viewDim); m++) {
			Vector<String>[] sels = cube.getItemSels()[cube.getMerged(viewDim, m)];
			if (sels != null)
				for (Vector<String> s : sels)
					if (s != null)
						groups.addAll(s);
		}
		if (groups.isEmpty())
			return;
		JList<String> list = new JList<String>(groups.toArray(new String[0]));
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			dispose();
			view.setFilterSels(list.getSelectedValuesList().toArray(), viewDim);
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		SwingUtilities.invokeLater(() -> {
			getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			pack();
			setLocationRelativeTo(view);
			setVisible(true);
		});
	}
}
