package de.brisavia.GUIElements;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * A desktop manager bound to one internal frame: that frame stays inside the desktop when it is
 * dragged or resized, and it comes to the front when it is activated.
 */
public class AgpDesktopManager extends DefaultDesktopManager {

	private static final long serialVersionUID = 1L;

	private final JInternalFrame frame;

	public AgpDesktopManager(JInternalFrame frame) {
		this.frame = frame;
	}

	@Override
	public void setBoundsForFrame(JComponent f, int x, int y, int w, int h) {
		if (f == frame && f.getParent() != null) {
			int pw = f.getParent().getWidth(), ph = f.getParent().getHeight();
			if (pw > 0 && ph > 0) {
				w = Math.min(w, pw);
				h = Math.min(h, ph);
				x = Math.max(0, Math.min(x, pw - w));
				y = Math.max(0, Math.min(y, ph - h));
			}
		}
		super.setBoundsForFrame(f, x, y, w, h);
	}

	@Override
	public void activateFrame(JInternalFrame f) {
		super.activateFrame(f);
		if (f == frame) {
			f.toFront();
		}
	}
}
