package de.brisavia.builddoc;

import java.util.ArrayList;

/**
 * @class CodeReferences is a class to organize the code references of several GamsObjects
 */
public class CodeReferences extends ArrayList<CodeReference> {

  /**
   * version number
   */
  private static final long serialVersionUID = 1L;
  
  //~ Methods ------------------------------------------------------------------------------------

  /** 
   * checks, if the CodeReference object is already included in this list
   * 
   * @param o the CodeReference, thats existence is checked
   * @return true, if is already included, else false 
   */
  public boolean contains (CodeReference o) {
    
    // Matches by GamsObject equality, not by the CodeReference itself. A null argument gives
    // false.
    for (int iEle = 0; iEle < size(); iEle++) {
      
      CodeReference cur = get(iEle);
      if (o != null && cur.getGamsObject().equals(o.getGamsObject()))
        return true;
    }
    return false;
  }

  //~ Methods ------------------------------------------------------------------------------------

  /** adds the given GamsObject to the list or updates an existing CodeReference 
   * @param gamsObject - the GamsObject to be addes
   * @param from - the name of the file, from where the GamsObject is referenced (without line number information) */
  public void add (GamsObject gamsObject, String from) {
    
    // Linear search that keeps one CodeReference per GamsObject; a repeated object only gains the
    // project.
    for (int iEle = 0; iEle < size(); iEle++) {
      CodeReference cur = get(iEle);
      if (cur.getGamsObject().equals(gamsObject)) {
        cur.addProject(from);
        return;
      }
    }
    
    CodeReference newReference = new CodeReference(gamsObject, from);
    // This resolves to ArrayList.add(CodeReference), not to this overload.
    add(newReference);
    
  }
  
  /**
   * Like add with a line number, except that an existing entry gains only the project, not the
   * line.
   */
  public void addFirst (GamsObject gamsObject, String from, int iLine) {
    
    for (int iEle = 0; iEle < size(); iEle++) {
      CodeReference cur = get(iEle);
      if (cur.getGamsObject().equals(gamsObject)) {
        cur.addProject(from);
        return;
      }
    }
    
    CodeReference newReference = new CodeReference(gamsObject, from, iLine);
    add(newReference);
    
  }

  
  /** adds the given GamsObject to the list or updates an existing CodeReference 
   * @param gamsObject - the GamsObject to be addes
   * @param from - the name of the file, from where the GamsObject is referenced 
   * @param iLine - the line number, from where the GamsObject is referenced in File from */
  public void add (GamsObject gamsObject, String from, int iLine) {

    // An existing entry gets the project and line only if the project is new to it.
    for (int iEle = 0; iEle < size(); iEle++) {
      CodeReference cur = get(iEle);
      if (cur.getGamsObject().equals(gamsObject)) {
        cur.addProject(from, iLine);
        return;
      }
    }
    
    CodeReference newReference = new CodeReference(gamsObject, from, iLine);
    add(newReference);
    
  }

}
