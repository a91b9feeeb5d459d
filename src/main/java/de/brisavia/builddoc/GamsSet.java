/*
 * A GAMS set that links to its distinct subsets and holds element codes and texts once they are
 * set.
 */
package de.brisavia.builddoc;

import java.util.ArrayList;

public class GamsSet  extends GamsObject {

	public GamsSet(String name) {
		super(name, GamsType.Set);
	}
	private ArrayList<GamsSet> subSets = new ArrayList<GamsSet>();
	public void addSubSet(GamsSet newSet) {
		// A set is never recorded as its own subset, and a subset already in the list is not added
		// twice.
		if (newSet.getName().equals(this.getName()))
			return;
		if (!subSets.contains(newSet))
			subSets.add(newSet);
	}
	public ArrayList<GamsSet> getSubSets(){
		return subSets;
	}
	ArrayList<String>  setElementCodes;
	public ArrayList<String>  getSetElementCodes() {
		return setElementCodes;
	}
	public void setSetElementCodes(ArrayList<String> setElements) {
		this.setElementCodes = setElements;
	}

	ArrayList<String>  setElementTexts;
	public ArrayList<String> getSetElementTexts() {
		return setElementTexts;
	}
	public void setSetElementTexts(ArrayList<String> setElements) {
		this.setElementTexts = setElements;
	}
	public boolean contains(String ele){
		// Checks codes only; setSetElementCodes must have been called first, or the null list
		// throws.
		return (this.setElementCodes.contains(ele));
	}

}
