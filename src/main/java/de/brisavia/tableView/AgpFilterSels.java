package de.brisavia.tableView;

import java.util.ArrayList;

/**
 * Selects the elements of a view dimension that belong to one of the given selection groups (the
 * "sel" lists of the table items) in every data dimension merged into it, and updates the view.
 * No groups selects everything.
 */
public class AgpFilterSels {

	public AgpFilterSels(AgpDataView view, Object[] sels, int viewDim) {
		AgpDataCube cube = view.getAgpDataCube();
		int n = cube.getFullLengthOfViewDim(viewDim);
		if (cube.hasViewDimStats(viewDim))
			n -= cube.getNStats();
		ArrayList<Integer> selItems = new ArrayList<Integer>(n);
		cube.storeIndices();
		for (int i = 0; i < n; i++) {
			cube.setIndex(viewDim, i);
			boolean valid = true;
			for (int m = 0; m < cube.getNMerged(viewDim) && valid && sels.length > 0; m++) {
				int dataDim = cube.getMerged(viewDim, m);
				valid = false;
				for (Object sel : sels)
					valid |= cube.isValidSel(sel.toString(), dataDim, cube.getDataIndex(dataDim));
			}
			if (valid)
				selItems.add(i);
		}
		cube.restoreIndices();
		cube.setSelItems(selItems, viewDim);
		if (cube.hasViewDimStats(viewDim))
			cube.addStats(viewDim);
		view.updateDim(viewDim);
	}
}
