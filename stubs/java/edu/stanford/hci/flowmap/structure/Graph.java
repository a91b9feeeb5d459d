/*
 * Stand-in for edu.stanford.hci.flowmap.structure.Graph of the Stanford flow map layout library
 * (not served by any registry): the flow tree that de.brisavia.map.AgpFlowMap builds and draws.
 */
package edu.stanford.hci.flowmap.structure;

import java.util.Vector;

/** A tree of flow nodes rooted at the source; every edge runs from a node to one of its children. */
public class Graph {

	public static class Node {
		public double x, y;
		/** Flow carried into this node: the value of a leaf, the sum of its leaves otherwise. */
		public double value;
		public String name;
		public Node parent;
		public final Vector<Node> children = new Vector<Node>();

		public Node(String name, double x, double y, double value) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.value = value;
		}

		public void addChild(Node child) {
			child.parent = this;
			children.add(child);
		}

		public boolean isLeaf() {
			return children.isEmpty();
		}
	}

	private final Node root;

	public Graph(Node root) {
		this.root = root;
	}

	public Node getRoot() {
		return root;
	}

	/** The leaves below the root, one per flow. */
	public Vector<Node> getLeaves() {
		Vector<Node> leaves = new Vector<Node>();
		Vector<Node> todo = new Vector<Node>(root.children);
		while (!todo.isEmpty()) {
			Node n = todo.remove(todo.size() - 1);
			if (n.isLeaf())
				leaves.add(n);
			else
				todo.addAll(n.children);
		}
		return leaves;
	}
}
