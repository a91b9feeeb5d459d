package de.brisavia.map;

import edu.stanford.hci.flowmap.db.QueryRecord;
import edu.stanford.hci.flowmap.db.QueryRow;
import edu.stanford.hci.flowmap.db.RowSchema;
import edu.stanford.hci.flowmap.model.Globals;
import edu.stanford.hci.flowmap.model.UserOptions;
import edu.stanford.hci.flowmap.structure.Graph;
import edu.stanford.hci.flowmap.structure.Graph.Node;
import edu.stanford.hci.flowmap.utils.StrokeUtilities;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.QuadCurve2D;
import java.util.Vector;

/**
 * Flow map layout after Phan et al. (2005): the destinations of one source are clustered
 * hierarchically, each cluster gets a branching node on the way from the source to the cluster,
 * and the flows are drawn as a tree of curves whose width follows the flow they carry, so flows
 * to nearby destinations merge and split where they part.
 */
public class AgpFlowMap {

	/**
	 * Builds the tree of one record: the root at the source, one leaf per flow row. With
	 * Globals.runNodeEdgeRouting the leaves are joined by a hierarchical clustering, otherwise
	 * every leaf hangs directly below the root.
	 */
	public static Graph createNodes(QueryRecord rec, UserOptions uo) {
		RowSchema rs = rec.getRowSchema();
		QueryRow src = rec.getSourceRow();
		Node root = new Node(src.getString(rs.getDefaultNameId()), src.getDouble(rs.getDefaultX()), src.getDouble(rs.getDefaultY()), 0);
		Vector<Node> clusters = new Vector<Node>();
		for (QueryRow row : rec.getFlowRows()) {
			String name = row.getString(rs.getDefaultNameId());
			if (name != null && name.equals(root.name))
				continue;
			clusters.add(new Node(name, row.getDouble(rs.getDefaultX()), row.getDouble(rs.getDefaultY()), Math.abs(row.getDouble(rs.getDefaultValueId()))));
		}
		for (Node n : clusters)
			root.value += n.value;
		if (Globals.runNodeEdgeRouting) {
			// Agglomerative clustering: the two clusters whose centres lie closest are merged
			// until two are left. Each merged cluster keeps its flow-weighted centre in x/y
			// until placeBranches moves it onto the path from the source.
			Vector<double[]> centres = new Vector<double[]>();
			for (Node n : clusters)
				centres.add(new double[] { n.x, n.y, 0 });
			while (clusters.size() > 2) {
				int bi = 0, bj = 1;
				double best = Double.MAX_VALUE;
				for (int i = 0; i < clusters.size(); i++)
					for (int j = i + 1; j < clusters.size(); j++) {
						double d = dist(centres.get(i), centres.get(j));
						if (d < best) {
							best = d;
							bi = i;
							bj = j;
						}
					}
				Node a = clusters.get(bi), b = clusters.get(bj);
				double[] ca = centres.get(bi), cb = centres.get(bj);
				double w = a.value + b.value;
				double fa = w > 0 ? a.value / w : 0.5;
				double[] c = { ca[0] * fa + cb[0] * (1 - fa), ca[1] * fa + cb[1] * (1 - fa), 0 };
				// the spread of the cluster: the farthest member from its centre
				c[2] = Math.max(dist(c, ca) + ca[2], dist(c, cb) + cb[2]);
				Node merged = new Node(null, c[0], c[1], w);
				merged.addChild(a);
				merged.addChild(b);
				clusters.remove(bj);
				centres.remove(bj);
				clusters.set(bi, merged);
				centres.set(bi, c);
			}
			for (int i = 0; i < clusters.size(); i++)
				placeBranches(clusters.get(i), centres.get(i)[2], root.x, root.y);
		}
		for (Node n : clusters)
			root.addChild(n);
		return new Graph(root);
	}

	/**
	 * A branching node moves from its cluster's centre towards the source, by the cluster's
	 * spread but never closer to the source than a fifth of the way, so the flow splits just
	 * before it reaches the cluster.
	 */
	private static void placeBranches(Node n, double spread, double srcX, double srcY) {
		if (n.isLeaf())
			return;
		double dx = srcX - n.x, dy = srcY - n.y;
		double d = Math.hypot(dx, dy);
		if (d > 0) {
			double t = Math.min(0.8, spread / d);
			n.x += dx * t;
			n.y += dy * t;
		}
		for (Node c : n.children)
			if (!c.isLeaf())
				placeBranches(c, spreadOf(c), n.x, n.y);
	}

	private static double spreadOf(Node n) {
		double s = 0;
		for (Node c : n.children)
			s = Math.max(s, Math.hypot(c.x - n.x, c.y - n.y) + spreadOf(c));
		return s;
	}

	private static double dist(double[] a, double[] b) {
		return Math.hypot(a[0] - b[0], a[1] - b[1]);
	}

	/**
	 * Draws the tree of rec in Globals.currentColor. Widths run from "Min. Display Width" to
	 * "Max. Display Width" (map units) over the shares of the largest value of all records, so
	 * all flows share one scale, mapped linearly, logarithmically or by a square root ("Polynomial
	 * Scale").
	 */
	public static void updateDisplay(Graph g, UserOptions uo, QueryRecord rec, Vector<QueryRecord> all, Graphics2D g2) {
		double maxValue = 0;
		for (QueryRecord r : all) {
			if (r == null)
				continue;
			RowSchema rs = r.getRowSchema();
			maxValue = Math.max(maxValue, Math.max(Math.abs(r.getMax(rs.getDefaultMaxValueId())), Math.abs(r.getMax(rs.getDefaultValueId()))));
			maxValue = Math.max(maxValue, Math.abs(r.getMin(rs.getDefaultValueId())));
		}
		double minW = uo.getDouble("Min. Display Width");
		double maxW = uo.getDouble("Max. Display Width");
		g2.setColor(Globals.currentColor);
		Node root = g.getRoot();
		for (Node c : root.children)
			drawEdge(g2, root, c, root.x, root.y, maxValue, minW, maxW, uo);
		double r = Math.max(maxW, 1);
		g2.fill(new Ellipse2D.Double(root.x - r, root.y - r, 2 * r, 2 * r));
	}

	private static void drawEdge(Graphics2D g2, Node from, Node to, double prevX, double prevY, double maxValue, double minW, double maxW, UserOptions uo) {
		double share = maxValue > 0 ? Math.min(1, to.value / maxValue) : 1;
		if (uo.getBoolean("Log Scale"))
			share = Math.log1p(9 * share) / Math.log(10);
		else if (uo.getBoolean("Polynomial Scale"))
			share = Math.sqrt(share);
		float width = (float) Math.max(minW + (maxW - minW) * share, 0.1);
		// The control point continues the incoming direction, so merged flows bend smoothly into
		// their branches, and leans to the right, so flows between two regions in opposite
		// directions stay apart.
		double cx = from.x + (from.x - prevX) * 0.5 + (to.x - from.x) * 0.5 - (to.y - from.y) * 0.15;
		double cy = from.y + (from.y - prevY) * 0.5 + (to.y - from.y) * 0.5 + (to.x - from.x) * 0.15;
		g2.setStroke(StrokeUtilities.getStroke(width));
		g2.draw(new QuadCurve2D.Double(from.x, from.y, cx, cy, to.x, to.y));
		for (Node c : to.children)
			drawEdge(g2, to, c, from.x, from.y, maxValue, minW, maxW, uo);
	}
}
