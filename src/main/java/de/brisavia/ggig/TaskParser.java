package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Contains a list of all tasks and facilitates parsing
 * configuration parameters from the task strings in the
 * settings file.
 */

public class TaskParser {

	//Map that contains a reference to each task class instance and its name as a key
	private TreeMap<String, ParsedTask>  myTasks = new TreeMap<String, ParsedTask>();
	
	//Map that contains a reference to each workstep class instance and its name as a key
	private TreeMap<String, ParsedWorkstep>  myWorksteps = new TreeMap<String, ParsedWorkstep>();
	
	/**
	 * Task and workstep names in ini key order. The TreeMaps above keep them in name order.
	 */
	private  ArrayList<String> myTaskList = new ArrayList<String>();
	private  ArrayList<String> myWorkstepList = new ArrayList<String>();
	
	private AgpCapriIniFile iniFile;
	
	//Orders "key:name" entries by key, comparing numeric key suffixes by value
	private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
		public int compare(String a, String b) {
			String ka = a.substring(0, a.indexOf(":")), kb = b.substring(0, b.indexOf(":"));
			String pa = ka.replaceAll("\\d+$", ""), pb = kb.replaceAll("\\d+$", "");
			if(pa.equals(pb) && pa.length()<ka.length() && pb.length()<kb.length()){
				int c = new BigInteger(ka.substring(pa.length())).compareTo(new BigInteger(kb.substring(pb.length())));
				if(c!=0) return c;
			}
			return a.compareTo(b);
		}
	};
	
	/**
	 * The supplied iniFile(agpcapri.ini) contains the entries for tasks and worksteps. Only the entries starting with "workstep" or "task"
	 * are of importance.
	 * @param iniFile
	 */
	public TaskParser(AgpCapriIniFile iniFile) {
		this.iniFile=iniFile;
		//Iterate all lines in the ini file and put the workstep and task paramaters to the ArrayLists
		for(String key: iniFile.stringPropertyNames()){
    		String s = iniFile.getProperty(key);
			// Any key starting with "task" counts. A later task with the same name replaces the
			// earlier one in myTasks.
			if(key.startsWith("task")){
				ParsedTask pt = new ParsedTask(s);
				myTasks.put(pt.getName(),pt);
				myTaskList.add(key+":"+pt.getName());
			}
			if(key.startsWith("workstep")){
				ParsedWorkstep pw = new ParsedWorkstep(s);
				// Worksteps without a name are ignored.
				if(pw.getName()!=null){
					myWorksteps.put(pw.getName(),pw);
					myWorkstepList.add(key+":"+pw.getName());
				}
			}
		}
		//The names must go to 'myTaskList' and are sorted there, 
		//so that a consistent order of the tasks is achieved.
		
		Collections.sort(myTaskList, KEY_ORDER);
		
		//The prefix indicating the position in the file is removed again
		for(int i=0;i<myTaskList.size();i++){
			String s = myTaskList.get(i);
			// Replaces the entry at i with the text after the first colon (the bare name). The
			// order is kept.
			myTaskList.remove(s);
			s = s.substring(s.indexOf(":")+1);
			myTaskList.add(i,s);
		}
		
		//The names must go to 'myWorkstepList' and are sorted there, 
		//so that a consistent order of the worksteps is achieved.
		
		if(myWorkstepList!=null){
			Collections.sort(myWorkstepList, KEY_ORDER);
			
			//The prefix indicating the position in the file is removed again
			for(int i=0;i<myWorkstepList.size();i++){
				String s = myWorkstepList.get(i);
				myWorkstepList.remove(s);
				s = s.substring(s.indexOf(":")+1);
				myWorkstepList.add(i,s);
			}
		}

	}
	
	/**
	 * Removes a parsed task
	 * @param name
	 */
	protected void removeTask(String name){
		// Removes every task key in the ini file whose entry carries this name.
		for(String curKey:iniFile.stringPropertyNames()){
			if(curKey.startsWith("task") && name.equals(new ParsedTask(iniFile.getProperty(curKey)).getName())){
				iniFile.remove(curKey);
			}
		}
		myTasks.remove(name);
		myTaskList.remove(name);
	}

	/**
	 * Adds the new task to the list of available tasks.
	 * If a task with the same name exists, it is replaced
	 * Automatically updates the IniFile.
	 * @param newTask
	 */
	protected void addTask(ParsedTask newTask){
		// put replaces a task of the same name in the map, while a new name is appended to
		// myTaskList.
		myTasks.put(newTask.getName(), newTask);
		if(!myTaskList.contains(newTask.getName())){
			myTaskList.add(newTask.getName());	
		}
		//Update ini File
		int pos = 0;
		ParsedTask curTask;
		String s,key;
		// Rewrites every task as task1..taskN in name order. For example tasks "b" and "a" give
		// task1=name=a and task2=name=b. Empty fields are left out.
		for(String curKey:myTasks.keySet()){
			curTask = myTasks.get(curKey);
			key = "task"+(++pos);
			s = "name="+curTask.getName();
			if(!curTask.getResDir().isEmpty()){
				s=s+";resDir="+curTask.getResDir();
			}
			if(!curTask.getGamsFile().isEmpty()){
				s=s+";gamsFile="+curTask.getGamsFile();
			}
			if(!curTask.getInstancesString().isEmpty()){
				s=s+";instances="+curTask.getInstancesString();
			}
			iniFile.put(key,s);
		}
	}
	
	/**
	 * Returns all task names that were found
	 * in the settings file
	 * @return
	 */
	protected Vector<String> getMyTasks() {
		// A copy in name order. Changing it does not affect this parser.
		return new Vector<String>(myTasks.keySet());
	}
	
	/**
	 * Return the task instance associated with the name
	 * @param name
	 * @return
	 */
	public ParsedTask getTask(String name) {
		return name == null ? null : myTasks.get(name);
	}

	/**
	 * Returns the workstep that contains this task
	 * @param taskName 
	 */
	public ParsedWorkstep getWorkstepForTask(String taskName) {
		//Look for the entry in the lists given in the workstep
		Iterator<String> worksteps = getWorkstepNames();
		String workstepName;
		ParsedWorkstep pw;
		if(worksteps!=null){
			while(worksteps.hasNext()){
				workstepName = worksteps.next();
				pw = this.getWorkstep(workstepName);
				if(pw.containsTask(taskName)){
					return pw;
				}
			}
		}
		return null;
	}

	/**
	 * Return the workstep instance associated with the name
	 * @param name
	 * @return
	 */
	public ParsedWorkstep getWorkstep(String name) {
		return myWorksteps.get(name);
	}

	
	/**
	 * Returns the names of all tasks included in the passed workstep.
	 * If no workstep is passed, all tasks are returned.
	 * @param workstep
	 * @return
	 */
	public Iterator<String> getTaskNames(ParsedWorkstep workstep){
		if(workstep!=null){
			ArrayList<String> curTaskList = new ArrayList<String>();
			for(String curTask:myTaskList){
				//Whenever the current task is part of the workstep, return it.
				if(workstep.getTasks().contains(curTask)){
					curTaskList.add(curTask);
				}
			}
			return curTaskList.iterator();
		}
		return myTaskList.iterator();
	}

	/**
	 * Returns all workstep names from a parsed iniFile
	 * @return
	 */
	public Iterator<String> getWorkstepNames() {
		if(myWorkstepList.size()>0){
			return myWorkstepList.iterator();
		}else{
			// Callers must check for null when no workstep exists.
			return null;
		}
	}
	
}
