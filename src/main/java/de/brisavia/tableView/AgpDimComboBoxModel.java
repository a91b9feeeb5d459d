package de.brisavia.tableView;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * The codes of an outer view dimension (a box) as combo box items. Choosing one moves the cube to
 * that element and refreshes the view, unless the view stops updates.
 */
public class AgpDimComboBoxModel extends DefaultComboBoxModel<String> {
	private static final long serialVersionUID = 1L;

	private final AgpDataView view;
	private final JComboBox<String> box;
	private final int viewDim;
	private boolean building = true;

	public AgpDimComboBoxModel(AgpDataView view, JComboBox<String> box, int viewDim) {
		this.view = view;
		this.box = box;
		this.viewDim = viewDim;
		AgpDataCube cube = view.getAgpDataCube();
		for (int i = 0; i < cube.getViewDimLen(viewDim); i++)
			addElement(cube.getCodeSel(viewDim, i).replace('\n', ' '));
		box.setToolTipText((String) getSelectedItem());
		building = false;
	}

	@Override
	public void setSelectedItem(Object item) {
		int i = getIndexOf(item);
		if (i < 0)
			return;
		if (building) {
			super.setSelectedItem(item);
			return;
		}
		boolean changed = item != getSelectedItem();
		super.setSelectedItem(item);
		box.setToolTipText((String) item);
		view.getAgpDataCube().setIndexSel(viewDim, i);
		if (changed && !view.isStopUpdates()) {
			view.updateData();
			view.getRowMergeModel().fireTableDataChanged();
			view.getDataModel().fireTableDataChanged();
		}
	}
}
