package de.brisavia.map;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.JPanel;

/**
 * Markov chart of a table read as a transition matrix: the row and column elements are states
 * (a row and a column with the same key are one state), drawn on a circle, and every non-zero
 * cell is an arrow from its row state to its column state, as wide as its share of the largest
 * cell and labelled with its value.
 */
public class AgpMarkovGraph extends JPanel {
	private static final long serialVersionUID = 1L;
	private AgpDataView view;
	private final ArrayList<String> states = new ArrayList<String>();
	/** from state, to state, value */
	private final ArrayList<float[]> transitions = new ArrayList<float[]>();
	private float maxValue;

	public AgpMarkovGraph(AgpDataView view) {
		init(view);
	}

	public void init(AgpDataView view) {
		this.view = view;
		setBackground(Color.white);
		setFont(view.getFont());
		redraw();
	}

	/** Reads the states and transitions from the view again and repaints. */
	public void redraw() {
		AgpDataCube cube = view.getAgpDataCube();
		states.clear();
		transitions.clear();
		maxValue = 0;
		LinkedHashMap<String, Integer> byKey = new LinkedHashMap<String, Integer>();
		int nRow = cube.getViewDimLen(1), nCol = cube.getViewDimLen(3);
		int[] rowState = new int[nRow], colState = new int[nCol];
		for (int i = 0; i < nRow; i++)
			rowState[i] = state(byKey, cube.getKeySel(1, i), cube.getCodeSel(1, i));
		for (int j = 0; j < nCol; j++)
			colState[j] = state(byKey, cube.getKeySel(3, j), cube.getCodeSel(3, j));
		for (int i = 0; i < nRow; i++)
			for (int j = 0; j < nCol; j++) {
				float v = view.getDataModel().getFirstFloat(i, j);
				if (v != 0 && !Float.isNaN(v) && !Float.isInfinite(v)) {
					transitions.add(new float[] { rowState[i], colState[j], v });
					maxValue = Math.max(maxValue, Math.abs(v));
				}
			}
		repaint();
	}

	private int state(LinkedHashMap<String, Integer> byKey, String key, String code) {
		Integer i = byKey.get(key.toLowerCase());
		if (i == null) {
			i = states.size();
			byKey.put(key.toLowerCase(), i);
			states.add(code.replace('\n', ' '));
		}
		return i;
	}

	@Override
	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int nState = states.size();
		if (nState == 0) {
			g.dispose();
			return;
		}
		double cx = getWidth() / 2.0, cy = getHeight() / 2.0;
		double radius = Math.min(getWidth(), getHeight()) * 0.36;
		double node = Math.max(8, Math.min(40, radius * 2.5 / Math.max(nState, 1)));
		double[] x = new double[nState], y = new double[nState];
		for (int i = 0; i < nState; i++) {
			double a = 2 * Math.PI * i / nState - Math.PI / 2;
			x[i] = cx + radius * Math.cos(a);
			y[i] = cy + radius * Math.sin(a);
		}
		for (float[] t : transitions) {
			int from = (int) t[0], to = (int) t[1];
			float width = 1 + 8 * Math.abs(t[2]) / maxValue;
			g.setColor(AgpGUIColors.getColor(from).darker());
			g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			double lx, ly;
			if (from == to) {
				// a loop outside the circle of states
				double dx = x[from] - cx, dy = y[from] - cy, d = Math.max(1, Math.hypot(dx, dy));
				lx = x[from] + dx / d * node;
				ly = y[from] + dy / d * node;
				g.draw(new Ellipse2D.Double(lx - node / 2, ly - node / 2, node, node));
				lx += dx / d * node / 2;
				ly += dy / d * node / 2;
			} else {
				// bent to the right, so the two directions between a pair of states stay apart
				double mx = (x[from] + x[to]) / 2, my = (y[from] + y[to]) / 2;
				double dx = x[to] - x[from], dy = y[to] - y[from];
				double qx = mx - dy * 0.15, qy = my + dx * 0.15;
				// the arrow ends at the border of the target state
				double ex = x[to] - (x[to] - qx) / Math.hypot(x[to] - qx, y[to] - qy) * node / 2;
				double ey = y[to] - (y[to] - qy) / Math.hypot(x[to] - qx, y[to] - qy) * node / 2;
				g.draw(new QuadCurve2D.Double(x[from], y[from], qx, qy, ex, ey));
				arrowHead(g, qx, qy, ex, ey, 6 + 2 * width);
				lx = (mx + qx) / 2;
				ly = (my + qy) / 2;
			}
			g.setColor(Color.black);
			String s = view.getDF().formatIt(t[2]);
			g.drawString(s, (float) lx - g.getFontMetrics().stringWidth(s) / 2f, (float) ly);
		}
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < nState; i++) {
			Ellipse2D.Double e = new Ellipse2D.Double(x[i] - node / 2, y[i] - node / 2, node, node);
			g.setColor(AgpGUIColors.getColor(i));
			g.fill(e);
			g.setColor(Color.black);
			g.draw(e);
			String s = states.get(i);
			double dx = x[i] - cx, dy = y[i] - cy, d = Math.max(1, Math.hypot(dx, dy));
			double tx = x[i] + dx / d * node * 1.2, ty = y[i] + dy / d * node * 1.2;
			int w = g.getFontMetrics().stringWidth(s);
			g.drawString(s, (float) (dx < 0 ? tx - w : tx), (float) (ty + g.getFontMetrics().getAscent() / 2.0));
		}
		g.dispose();
	}

	private static void arrowHead(Graphics2D g, double fx, double fy, double tx, double ty, double size) {
		double a = Math.atan2(ty - fy, tx - fx);
		Path2D.Double p = new Path2D.Double();
		p.moveTo(tx, ty);
		p.lineTo(tx - size * Math.cos(a - 0.4), ty - size * Math.sin(a - 0.4));
		p.lineTo(tx - size * Math.cos(a + 0.4), ty - size * Math.sin(a + 0.4));
		p.closePath();
		g.fill(p);
	}
}
