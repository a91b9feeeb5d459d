/*
 * Reads two text files written by GAMS CONVERT into package-visible collections. parseGAMS scans
 * the model file line by line for equations, the Solve statement, variable levels, bounds, fixed
 * values and the Positive Variables list. parseDict reads the dictionary, which pairs short names
 * with full GAMS names. Each method first checks that its file exists and closes its reader both
 * at end of file and on failure. Nothing is cleared between calls, so lists grow with each call
 * while maps keep the last value seen per name.
 */
package de.brisavia.gamstrac;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Vector;

public class ConvertParser {

	// Storage
	Vector<String> equations = new Vector<>();
	Vector<String> varFixed = new Vector<>();
	String solveStat;
	String positiveVars;
	HashMap<String, Double> varLevls = new HashMap<>();
	HashMap<String, Double> varUpp   = new HashMap<>();
	HashMap<String, Double> varLow   = new HashMap<>();

	/**
	 * Parallel lists: index i of variableShortNames and of variableNames come from the same
	 * dictionary line.
	 */
	Vector<String> variableNames      = new Vector<>();
	Vector<String> variableShortNames = new Vector<>();
	Vector<String> equationNames      = new Vector<>();
	
	/**
	 * Parses the CONVERT GAMS output file 
	 * @param fileName
	 * @throws Exception 
	 */
	public void parseGAMS(String fileName) throws Exception {
		File file = new File(fileName);
		if(!file.exists()) {
			throw new Exception("GAMS input file "+fileName+" does not exist");
		}
		BufferedReader gamsReader = null;
		try {
			gamsReader = new BufferedReader(new FileReader(fileName));
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("GAMS input file "+fileName+" could not be opened for reading");
		}
		
		System.out.println("Parsing CONVERT GAMS output '"+fileName+"' .. ");

		// Read line by line
		boolean isEquationOpen=false;
		boolean isVariablesOpen=false;
		String curEquation = null;
		while(true) {
			String S = null;
			try {
				S = gamsReader.readLine();
				if (S == null) break;
	
				// Because of the else chain, an equation's opening line is not checked for levels
				// or bounds, and it starts the equation text.
				if (S.contains("..")) {
					isEquationOpen = true;
					curEquation = new String();
				} else
				if (S.startsWith("Solve ")) {
					solveStat = S;
				} else
				if (S.contains(".l = ")) {
					int pos = S.indexOf(".l = ");
					int lastpos = S.indexOf(";");
					String varName = S.substring(0, pos).trim();
					Double d = Double.valueOf(S.substring(pos+5, lastpos));
					varLevls.put(varName, d);
				} else
				if (S.contains(".lo = ") || S.contains(".up =")) {
					// put bounds
					int pos = S.indexOf(".lo = "); 
					int lastpos = -1;
					if (pos != -1) {
						String varName = S.substring(0, pos).trim();
						lastpos = S.indexOf(";");
						Double d;
						if (lastpos==-1) {
							// The value starts at pos+5, the space after '=', which Double.valueOf
							// ignores; without a ';' it runs to the end of the line.
							d = Double.valueOf(S.substring(pos+5));
						} else {
							d = Double.valueOf(S.substring(pos+5, lastpos));
						}
						varLow.put(varName, d);
					}
					pos = S.indexOf(".up = "); 
					if (pos != -1) {
						if (lastpos == -1) {
							String varName = S.substring(0, pos).trim();
							lastpos = S.indexOf(";");
							Double d = Double.valueOf(S.substring(pos+5, lastpos));
							varUpp.put(varName, d);
						} else {
							// A .lo came first on this line, so the name lies between the first
							// ';' and '.up': "x1.lo = 0; x1.up = 5;" gives x1 with 0 and 5.
							String varName = S.substring(lastpos+1, pos).trim();
							lastpos = S.lastIndexOf(";");
							Double d = Double.valueOf(S.substring(pos+5, lastpos));
							varUpp.put(varName, d);
						}
					}
				} else
				if (S.contains(".fx = ")) {
					int pos = S.indexOf(".fx"); 
					int lastpos = S.indexOf(";");
					// Unlike the other names, this one is not trimmed, so leading spaces stay in
					// the key.
					String varName = S.substring(0, pos);
					Double d = Double.valueOf(S.substring(pos+5, lastpos));
					varFixed.add(varName);
					// fixed variables get both bounds set to the fixed value
					varLow.put(varName, d);
					varUpp.put(varName, d);
				} else
				if (S.startsWith("Positive Variables  ")) {
					isVariablesOpen = true;
					positiveVars = S;
				} else 
				if (isVariablesOpen) {
					// Lines after the header are joined without a separator until one ends in ';'.
					positiveVars = positiveVars + S;
					if (S.endsWith(";")) {
						isVariablesOpen = false;
					}
				}
				// Each line from the '..' line up to the first line holding ';' is joined without
				// a separator.
				if (isEquationOpen) 
					curEquation = curEquation + S;
					
				// we just want to know, when the first ";" occurs in a line!
				// loop finish
				if (S.contains(";") && isEquationOpen) {
					isEquationOpen = false;
					// map log10 to log and abs to absv
					curEquation = curEquation.replace("log10", "log");
					// The replacement matches substrings, so 'abs' inside any longer word also
					// becomes 'absv'.
					curEquation = curEquation.replace("abs", "absv");
					equations.add(curEquation);
				}
			} catch (Exception e) {
					e.printStackTrace();
					gamsReader.close();
					throw e;
			}
		}
		gamsReader.close();
	}

	/**
	 * Parses the CONVERT-dictionary: maps the GAMS equation and varibale names to some shorter 
	 * names.
	 * @param fileName CONVERT's dictionary file
	 * @throws Exception
	 */
	public void parseDict(String fileName) throws Exception {
		File file = new File(fileName);
		if(!file.exists()) {
			throw new Exception("Dictionary input file "+fileName+" does not exist");
		}
		
		BufferedReader dictReader = new BufferedReader(new FileReader(fileName));
		System.out.println("Parsing CONVERT dictionary file "+fileName+" .. ");

		// Read line by line
		boolean storeEquations=false;
		boolean storeVariables=false;
		while(true) {
			String S = null;
			try {
				S = dictReader.readLine();
				if (S == null)
					break;
				if (S.isEmpty())
					continue;

				// Header lines are matched by substring and are not stored themselves; lines
				// before the Equations header are ignored.
				if (S.contains("Equations ")) {
					storeEquations = true;
					continue;
				}
				if (S.contains("Variables ")) {
					storeEquations = false;
					storeVariables = true;
					continue;
				}
				if (storeEquations) {
					equationNames.add(S);
					continue;
				}

				if (storeVariables) {
					if (S.contains("dummy"))
						continue;
					// The regex ' * ' matches one or more spaces, so "x1   demand(i)" yields x1
					// and demand(i); each line needs at least one inner space.
					String[] parts = S.trim().split(" * ");
					variableShortNames.add(parts[0]);
					variableNames.add(parts[1]);
				}
			} catch (Exception e) {
				// A failing line is printed and parsing stops with the exception rethrown. Names read
				// before it stay stored.
				System.out.println(S);
				dictReader.close();
				e.printStackTrace();
				throw e;
			}
		}
		dictReader.close();
	}
	
}
