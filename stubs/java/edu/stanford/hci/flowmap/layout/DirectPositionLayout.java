/*
 * Stand-in for edu.stanford.hci.flowmap.layout.DirectPositionLayout of the Stanford flow map
 * layout library (not served by any registry): only the members the project calls.
 */
package edu.stanford.hci.flowmap.layout;

import java.awt.Dimension;

/** Rows are placed at the X and Y they carry, inside an area of the given size. */
public class DirectPositionLayout extends PositionLayout {
	private final Dimension size;

	public DirectPositionLayout(Dimension size) {
		this.size = size;
	}

	public Dimension getSize() {
		return size;
	}

	public boolean doesSrcHavePosition() {
		return true;
	}
}
