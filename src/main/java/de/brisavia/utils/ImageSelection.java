/*
 * Hands one image to the clipboard. Both the flavor list and the support check name only
 * imageFlavor, and getTransferData returns the image object itself.
 */
package de.brisavia.utils;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard wrapper that offers the image only as DataFlavor.imageFlavor.
 */
public class ImageSelection implements Transferable {
	private final Image image;

	public ImageSelection(Image image) {
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any other flavor is refused with the exception that the Transferable contract expects.
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return image;
	}
}
