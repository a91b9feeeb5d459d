package de.brisavia.xmlTables;

import de.brisavia.tableView.AgpDataCube;

import java.util.ArrayList;
import java.util.List;

/**
 * An arithmetic expression on the value x of a cell and, for a table item, on the values of other
 * codes of the item's data dimension in the same cell row, e.g. "x/1000" or "PROD / LEVL * 1000".
 * Operators + - * / ^, parentheses, numbers, functions abs, sqrt, log, exp, min, max; codes that
 * are no plain names are quoted, e.g. 'A-B'.
 */
public class AgpEvalExpression {

	private final AgpDataCube cube;
	private final int dim;
	private final int iItem;
	private int index;
	private final String[] codes;
	private final String expr;
	private int pos;
	private final Node root;

	private interface Node {
		double eval(double x);
	}

	public AgpEvalExpression(AgpDataCube cube, String expr) {
		this(cube, expr, -1, 0, -1);
	}

	/**
	 * For the item at table position iItem of data dimension dim, whose own code is at cube position
	 * ownIndex (-1 if the cube has none: x is then the value of the first code referenced).
	 */
	AgpEvalExpression(AgpDataCube cube, String expr, int dim, int iItem, int ownIndex) {
		this.cube = cube;
		this.dim = dim;
		this.iItem = iItem;
		this.index = ownIndex;
		this.codes = dim >= 0 ? cube.getCodes(dim) : null;
		this.expr = expr;
		root = parseSum();
		skipBlanks();
		if (pos < expr.length())
			throw new IllegalArgumentException("Unexpected '" + expr.substring(pos) + "' in expression " + expr);
		if (index < 0)
			index = 0;
	}

	/** The cube code position whose value the cube passes in as x. */
	public int getIndex() {
		return index;
	}

	/** The table position of the evaluated item. */
	public int getiItem() {
		return iItem;
	}

	public float evaluate(float x) {
		return (float) root.eval(x);
	}

	/** Value of code position p in the current cell: the item slot points there while reading. */
	private double valueAt(int p) {
		if (p < 0 || dim < 0)
			return Double.NaN;
		int old = cube.getDimIndex(dim, iItem);
		cube.setDimIndex(dim, iItem, p);
		Object o = cube.getValue();
		cube.setDimIndex(dim, iItem, old);
		return o instanceof Float ? (Float) o : Double.NaN;
	}

	private void skipBlanks() {
		while (pos < expr.length() && Character.isWhitespace(expr.charAt(pos)))
			pos++;
	}

	private boolean eat(char c) {
		skipBlanks();
		if (pos < expr.length() && expr.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private Node parseSum() {
		Node left = parseProduct();
		while (true) {
			final Node l = left;
			if (eat('+')) {
				final Node r = parseProduct();
				left = x -> l.eval(x) + r.eval(x);
			} else if (eat('-')) {
				final Node r = parseProduct();
				left = x -> l.eval(x) - r.eval(x);
			} else
				return left;
		}
	}

	private Node parseProduct() {
		Node left = parsePower();
		while (true) {
			final Node l = left;
			if (eat('*')) {
				final Node r = parsePower();
				left = x -> l.eval(x) * r.eval(x);
			} else if (eat('/')) {
				final Node r = parsePower();
				left = x -> l.eval(x) / r.eval(x);
			} else
				return left;
		}
	}

	private Node parsePower() {
		final Node base = parseUnary();
		if (eat('^')) {
			final Node exp = parsePower();
			return x -> Math.pow(base.eval(x), exp.eval(x));
		}
		return base;
	}

	private Node parseUnary() {
		if (eat('-')) {
			final Node n = parseUnary();
			return x -> -n.eval(x);
		}
		if (eat('+'))
			return parseUnary();
		return parseAtom();
	}

	private Node parseAtom() {
		skipBlanks();
		if (eat('(')) {
			Node n = parseSum();
			if (!eat(')'))
				throw new IllegalArgumentException("Missing ')' in expression " + expr);
			return n;
		}
		if (pos >= expr.length())
			throw new IllegalArgumentException("Unexpected end of expression " + expr);
		char c = expr.charAt(pos);
		int start = pos;
		if (Character.isDigit(c) || c == '.') {
			while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.'))
				pos++;
			if (pos < expr.length() && (expr.charAt(pos) == 'e' || expr.charAt(pos) == 'E')) {
				pos++;
				if (pos < expr.length() && (expr.charAt(pos) == '-' || expr.charAt(pos) == '+'))
					pos++;
				while (pos < expr.length() && Character.isDigit(expr.charAt(pos)))
					pos++;
			}
			final double v = Double.parseDouble(expr.substring(start, pos));
			return x -> v;
		}
		String name;
		if (c == '\'' || c == '"') {
			int end = expr.indexOf(c, pos + 1);
			if (end < 0)
				throw new IllegalArgumentException("Missing quote in expression " + expr);
			name = expr.substring(pos + 1, end);
			pos = end + 1;
			return codeRef(name);
		}
		if (!Character.isLetter(c) && c != '_')
			throw new IllegalArgumentException("Unexpected '" + c + "' in expression " + expr);
		while (pos < expr.length() && (Character.isLetterOrDigit(expr.charAt(pos)) || expr.charAt(pos) == '_'
				|| expr.charAt(pos) == '.'))
			pos++;
		name = expr.substring(start, pos);
		if (eat('('))
			return function(name.toLowerCase());
		if (name.equalsIgnoreCase("x"))
			return x -> x;
		return codeRef(name);
	}

	private Node function(String name) {
		List<Node> args = new ArrayList<Node>();
		if (!eat(')')) {
			do
				args.add(parseSum());
			while (eat(','));
			if (!eat(')'))
				throw new IllegalArgumentException("Missing ')' in expression " + expr);
		}
		final Node a = args.isEmpty() ? null : args.get(0);
		final Node b = args.size() > 1 ? args.get(1) : null;
		int nArgs = name.equals("min") || name.equals("max") ? 2 : 1;
		if (args.size() != nArgs)
			throw new IllegalArgumentException(name + " needs " + nArgs + " argument(s) in expression " + expr);
		switch (name) {
		case "abs": return x -> Math.abs(a.eval(x));
		case "sqrt": return x -> Math.sqrt(a.eval(x));
		case "log": return x -> Math.log(a.eval(x));
		case "exp": return x -> Math.exp(a.eval(x));
		case "min": return x -> Math.min(a.eval(x), b.eval(x));
		case "max": return x -> Math.max(a.eval(x), b.eval(x));
		default: throw new IllegalArgumentException("Unknown function " + name + " in expression " + expr);
		}
	}

	/** A code of the item's data dimension; unknown codes read as NaN. */
	private Node codeRef(String code) {
		int p = -1;
		if (codes != null)
			for (int i = 0; i < codes.length && p < 0; i++)
				if (code.equalsIgnoreCase(codes[i]))
					p = i;
		if (p < 0)
			System.err.println("Code '" + code + "' of expression " + expr + " not found");
		else if (index < 0)
			index = p;
		final int at = p;
		return x -> valueAt(at);
	}
}
