package de.brisavia.builddoc;

import java.util.ArrayList;

/**
 * @class CodeReference is a class to organize the code references of one GamsObject
 */

public class CodeReference implements Comparable<CodeReference> {
  
  /** the GamsObject which holds the reference */
  private GamsObject myGamsObject;

  /** list of the names of the files (projectnames) from where the GamsObject is referenced */
  private ArrayList<String> projects = new ArrayList<String>(1);
  
  /** list of the line numbers of the references, -1 if unknown */
  private ArrayList<Integer> lines = new ArrayList<Integer>(1);
  
  
  /** create a CodeReference without line number information */
  public CodeReference (GamsObject gamsObject, String project)
  {
    myGamsObject = gamsObject;
    projects.add(project); 
    // -1 marks an unknown line number. The constructors keep projects and lines at the same
    // length, index by index.
    lines.add(-1);
  }
  
  /** create a CodeReference with line number information */
  public CodeReference (GamsObject gamsObject, String project, int iLine)
  {
    myGamsObject = gamsObject;
    projects.add(project); 
    lines.add(iLine); 
  }
  
  /** @return the GamsObject */
  public GamsObject getGamsObject () { return myGamsObject; }
  
  /** if the CodeReference does not contain the new project name yet, we add it */
  public void addProject (String newProject) {
    // Projects are matched by exact name, and a project already present is not added again.
    for (String project : projects) {
      if (project.equals(newProject)) {
        return;
      };
    }
    // Like the constructor without a line number, this adds -1 to lines.
    projects.add(newProject);
    lines.add(-1);
  }
  
  /** if the CodeReference does not contain the new project name yet, we add the projectname and the lineNo */
  public void addProject (String newProject, int iLine) {
    // A project that is already present keeps its first line number; the new iLine is dropped.
    for (String project : projects) {
      if (project.equals(newProject)) {
        return;
      };
    }
    projects.add(newProject);
    lines.add(iLine);  
  }

  /** @return String indicating the find in the following format:
   * gamsObjectName (projectName1;projectName2;projectName3;...) */
  public String getOutputString () {
    
    // Example: object X referenced from a and b gives "X (a;b;)", with a semicolon after every
    // project name.
    String output = myGamsObject.getName() + " (";
    for (String project : projects) {
      output = output + project + ";";
    }
    
    output = output + ")";
    return output;
  }

  /**
   * This returns the field itself, so changes by callers affect this reference.
   */
  public ArrayList<String> getProjects () {return projects;}
  
  public ArrayList<Integer> getLines () {return lines;}
  
  @Override
  public int compareTo (CodeReference compare) {
    // Compares upper-cased names, so two objects whose names differ only in case compare as 0.
    return myGamsObject.getName().toUpperCase().compareTo(compare.getGamsObject().getName().toUpperCase());
  }

}
