/*
 * A set element bound to its project at construction, recording each set it belongs to once,
 * compared by set name.
 */
package de.brisavia.builddoc;

import java.util.ArrayList;

public class GamsSetElement extends GamsObject {

	public GamsSetElement(String name, String project) {
		super(name, GamsType.Element);
		addProject(project);
	}
	ArrayList<GamsSet> sets = new ArrayList<GamsSet>(1);
	public void addSet(GamsSet newSet) {
		for (GamsSet test : sets)
			if (test.getName().equals(newSet.getName()))
				return;
		sets.add(newSet);
	}
	public ArrayList<GamsSet> getSets() {
		return sets;
	}
}
