/*
 * Rebuilds named, indexed equations from the flat equation and variable lists that ConvertParser
 * supplies, and writes them as a TROLL model file (outputToTroll) or as a GAMS file (output). main
 * copies the parser results into the shared fields, shortens every equation name with
 * generateEquName, then runs the TROLL writer. Both writers read equations and equationNames by
 * the same index. Each token starting with 'x' is looked up in the parallel lists
 * variableShortNames and variableNames and rebuilt into a readable name by generateVarName.
 * generateVarName depends on curYear and reports through isLagOfYearSpecific, so the year is set
 * first and the flag is read straight after each call.
 */
package de.brisavia.gamstrac;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class GAMSConvertToFlatIndices {
    /**
     * Year label of the solve period. Index elements equal to it are dropped from names, and other
     * year elements become lags. outputToTroll overwrites it together with curYear.
     */
    String curYearA = "2020A";
    /**
     * Numeric form of curYearA, used to compute lag offsets; it has to match the first four
     * characters of curYearA.
     */
    int curYear = 2020;
    /**
     * Equation texts, each holding the original name, then '..', then the body; entry i pairs with
     * equationNames entry i.
     */
    private Vector<String> equations = new Vector<>();
    private Vector<String> equationNames = new Vector<>();
    /**
     * Start levels keyed by short name; output writes them as .l assignments.
     */
    private HashMap<String,Double> varLevls = new HashMap<>();
    /**
     * Short names of fixed variables. outputToTroll leaves them out of ENDOGENOUS and sorts them
     * into the EXOGENOUS, PARAMETER and COEFFICIENT sections.
     */
    private Vector<String> varFixed = new Vector<>();
    /**
     * Parallel to variableNames: the short 'x' name at position i has its long dictionary name at
     * the same position in variableNames.
     */
    private Vector<String> variableShortNames = new Vector<>();
    private Vector<String> variableNames = new Vector<>();
    /**
     * Solve statement; output reads it without a null check, so it must be set before output runs.
     */
    private String solveStat;
    /**
     * Raw positive-variable text, which output splits on space, comma and semicolon.
     */
    private String positiveVars;

    /**
     * Width limit for wrapped equation lines. output flushes a line once it has passed this width,
     * while outputToTroll breaks before a token that would pass it.
     */
    private int maxLen = 80;
    /**
     * Set by each generateVarName call when an index holds a year other than curYearA;
     * outputToTroll reads it right after the call to leave such names out of symbol lists.
     */
    private boolean isLagOfYearSpecific;

    /**
     * build a short equation name from the original GAMS equation name
     * @param longName
     * @return
     */
    private String generateEquName(String longName) {
        // Shortens an equation name to its last underscore part, with two index elements placed in
        // front when the name splits into five tokens. Double underscores become '..' first, so
        // lastIndexOf("_") below only finds single underscores.
        longName = longName.replace("__", "..");
        // At least two tokens are needed because toks[1] is read; with fewer, an
        // ArrayIndexOutOfBoundsException is thrown.
        StringTokenizer st = new StringTokenizer(longName," (),",false);
        int nTok = st.countTokens();
        String[] toks = new String[nTok];

        int iTok = 0;
        while (st.hasMoreTokens()) {
            toks[iTok++] = st.nextToken();
        }
        // keep only the part after the last underscore
        int index = toks[1].lastIndexOf("_");
        if (index != -1) {
            toks[1] = toks[1].substring(index+1);
        }

        // Example: tokens {"e1","eq_QP","WLD","CP","z"} give "WLD_CP_QP". With any token count
        // other than five, only the shortened second token ("QP") is returned.
        if (nTok == 5) {
            return toks[2] + "_" + toks[3] + "_" + toks[1];
        } else {
            return toks[1];
        }
    }

    /**
     * When true, generateVarName prints its intermediate results at each stage.
     */
    private boolean debug = false;
    /**
     * Rebuilds a readable name from a long dictionary name. A leading code picks the prefix "R."
     * or "C.", the text before the first bracket becomes a suffix, index elements are joined by
     * underscores, and year elements become lags relative to curYear. On any exception it prints
     * the input and returns the name built so far. Single quotes are always removed from the
     * result.
     */
    private String generateVarName(String longName) {
        String tok = "";
        try {
        longName = longName.replace("__", "..");
        boolean isElas = false;
        tok = longName;
        String prefix = null;
        // The checks run in this order, so a name starting "vr" never reaches the later ones. Each
        // stripped prefix leaves the opening bracket in place for the index split below.
        if (tok.startsWith("vr")) {
            prefix = "R.";
            tok = tok.substring(2);
        }
        else {
            if (tok.startsWith("ve(")) {
                prefix = "C.";
                isElas = true;
                tok = tok.substring(2);
                }
            else {
            if (tok.startsWith("vc")) {
                prefix = "C.";
                tok = tok.substring(2);
                } else {
                // A plain "v(" loses only the 'v' and leaves prefix null, so the result starts
                // with its first index element.
                if (tok.startsWith("v(")) {

                    tok = tok.substring(1);
                }
            }
        }
        }

        int index = tok.indexOf("(");
        String posFix = "";
        if (debug) {
            System.out.println("1 "+longName+" prefix "+prefix +" "+tok +" "+index);
        }
        // Text before the first bracket is kept as a suffix, with its single underscores turned
        // into '..'.
        if (index != -1) {
            posFix = tok.substring(0, index);
            tok = tok.substring(index);
        }
        if (!posFix.isEmpty()) {
            posFix = posFix.replace("_", "..");
        }
        // Brackets are removed and commas become underscores, so index elements and
        // underscore-joined parts are split the same way.
        tok = tok.replace("(", "");
        tok = tok.replace(")", "");
        tok = tok.replace(",", "_");
        StringTokenizer st = new StringTokenizer(tok,"_",false);
        String middle = "";
        isLagOfYearSpecific = false;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();

            // A five-character token ending in 'A' is treated as a year label, and the current one
            // is dropped.
            if (s.endsWith("A") && s.length() == 5) {

                if (!s.equals(curYearA)) {
                    int lagYear = Integer.parseInt(s.substring(0,4));

                    // Example with curYear 2020: "2018A" appends "(-2)" and "2022A" appends "(2)",
                    // while "2014A" (offset -6) appends "..2014".
                    if (lagYear - curYear > -5) {
                        posFix += "(" + (lagYear - curYear) + ")";
                    } else {
                        posFix += ".." + lagYear;
                    }
                    isLagOfYearSpecific = true;
                }
            } else {
                // Every other element is added with a leading underscore, so middle is either
                // empty or starts with '_'.
                middle = middle + "_" + s;
            }
        }

        if (debug) {
            System.out.println("2 posfix = '" + posFix + "'");
        }
        if (!posFix.isEmpty()) {
            // For names starting "v()", an underscore is placed in front of the suffix.
            if (longName.startsWith("v()")) {
                posFix = "_"+posFix;
            }
            // Keywords in the suffix get a leading dot, and TREND is also shortened to TRND.
            posFix = posFix.replace("LAG",".LAG");
            posFix = posFix.replace("TREND",".TRND");
            posFix = posFix.replace("CON",".CON");
        }

        // middle lacks an underscore only when no element was kept; a lone '_' then lets
        // substring(1) below yield an empty body instead of throwing.
        if (!middle.contains("_")) {
            middle = middle + "_";
        }
        // Example: "vr(WLD,QP,2018A)" with curYear 2020 gives prefix "R.", middle "_WLD_QP" and
        // suffix "(-2)", so tok becomes "R.WLD_QP(-2)".
        if (prefix != null && !middle.isEmpty()) {
          tok = prefix + middle.substring(1);
        } else {
            if (prefix == null) {
                tok = middle.substring(1);
            } else {

                tok = prefix;
            }
        }

        if (!posFix.isEmpty()) {
            tok = tok+posFix;
        }

        // Same keyword marking for keywords that follow an underscore in the joined name.
        tok = tok.replace("_LAG",".LAG");
        tok = tok.replace("_TREND",".TRND");
        tok = tok.replace("_CON",".CON");
        if (debug) {
            System.out.println(" after add posFix = '" + tok+"'");
        }

        if (isElas) {
            // replace the character at the fourth found underscore position with a dot
            index = 0;
            int lastIndex = 0;
            int count = 0;
            while (count<4 && index!= -1) {
                lastIndex = lastIndex + index+1;
                index = tok.substring(lastIndex+1).indexOf("_");
                count++;
            }
            tok = tok.substring(0,lastIndex)+"."+tok.substring(lastIndex+1);
            // Spaces and single quotes are stripped here only for these names.
            tok = tok.replace(" ","");
            tok = tok.replace("'","");
        }
        // For these names the suffix starts with "v..bil", which is removed; the last underscore
        // then becomes '..'. With no underscore left, lastIndexOf gives -1, substring throws, and
        // the catch returns the name as built so far.
        boolean isBilat  = longName.startsWith("v_bil");
        if (isBilat) {
            if (debug) {
                System.out.println("isBilat " + tok);
            }
            tok = tok.replace("v..bil","");
            index = tok.lastIndexOf("_");
            tok = tok.substring(0, index) + tok.substring(index).replace("_", "..");
        }
        // The trend term with this exact form maps to the plain name TRND.
        if (tok.equals("C._trnd")) {
            tok="TRND";
        }
        // insert _ME when the name holds a single underscore
        index = tok.indexOf("_");
        // "_ME" is inserted only when exactly one underscore remains, so "R.WLD_QP(-2)" becomes
        // "R.WLD_ME_QP(-2)". Names with two or more underscores are left unchanged.
        if (index != -1 && tok.substring(index+1).indexOf("_") == -1) {
            tok = tok.substring(0, index) +"_ME" +tok.substring(index);
        }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(longName);
        }
        if (debug) {
            System.out.println(" ready :'"+ tok.replace("'","")+"'");
        }
        return tok.replace("'","");
    }


    /**
     * write a GAMS file with the long variable names
     * @param fileName
     * @throws Exception
     */
    protected void output(String fileName) throws Exception {

        // Writes a GAMS model: variable and equation declarations with long names, each equation
        // body with short names renamed, non-default start levels, the model statement and the
        // solve statement. All fields, including solveStat, must be filled first.
        File f = new File(fileName);
        if (f.exists()) {
            f.delete();
        }

        try (FileWriter fw = new FileWriter(f)) {
        fw.write(" Variables\n");
        for (String var:variableNames) {
            fw.write("  "+var+"\n");
        }
        fw.write(";\n\n");

        // Positive-variable tokens starting with 'x' are mapped to long names. A short name not in
        // variableShortNames gives index -1, and get then throws.
        if (positiveVars != null) {
            StringTokenizer st = new StringTokenizer(positiveVars," ,;",false);

            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                if (tok.startsWith("x")) {
                    int iVar = variableShortNames.indexOf(tok);
                    fw.write( variableNames.get(iVar)+"\n");
                } else {
                    fw.write( tok+"\n");
                }
            }
        }
        fw.write(" Equations\n");
        for (String equ:equationNames) {
            fw.write("  "+equ+"\n");
        }
        fw.write(";\n\n");


        // The name for equation i is taken from equationNames at i, so both lists must have the
        // same length and order.
        for (int iEqu = 0;iEqu<equations.size();iEqu++) {
            String curEqu = equations.get(iEqu);

            //rename variable names
            int posDoublePoint = curEqu.indexOf("..");
            String equFullName = equationNames.get(iEqu).trim();
            String startLine = " "+equFullName+" .. "+"\n";
            fw.write(startLine);
            // Continuation lines are indented by the width of the header line.
            String blanks ="";
            for (int i=0;i<startLine.length();i++) {
                blanks = blanks + " ";
            }
            String newEquation = blanks;

            // Delimiters come back as tokens, and spaces trim to empty strings, so the rewritten
            // body has no blanks.
            StringTokenizer st = new StringTokenizer(curEqu.substring(posDoublePoint+2)," -+*()/",true);
            while (st.hasMoreTokens()) {
                String tok = st.nextToken().trim();
                // Known short names are replaced by their generated readable names; unknown 'x'
                // tokens are kept as they are.
                if (tok.startsWith("x")) {
                    int iVar = variableShortNames.indexOf(tok);
                    if (iVar != -1) {
                        newEquation = newEquation + generateVarName(variableNames.get(iVar));
                    }
                    else {
                        newEquation = newEquation + tok;
                    }
                }
                else {
                    newEquation = newEquation + tok;
                }

                // A line is flushed only after it has passed maxLen, so it can run over by the
                // length of its last token.
                if (newEquation.length()>maxLen) {
                    fw.write(newEquation +"\n");
                    newEquation = blanks;
                }
            }
            fw.write(newEquation +"\n");
        }
        fw.write("\n*  non default start values \n\n");
        //write start values
        for (String varName:varLevls.keySet()) {
            int iVar = variableShortNames.indexOf(varName);
            fw.write(variableNames.get(iVar) +".l = "+varLevls.get(varName)+"\n");
        }
        fw.write("\n model m / all /;");
        //correct longVar
        if (solveStat.contains(" x")) {
            int firstPos = solveStat.indexOf(" x") + 1;
            int lastPos = solveStat.indexOf(";");
            String varName = solveStat.substring(firstPos,lastPos);
            int iVar = variableShortNames.indexOf(varName);
            solveStat = solveStat.substring(0,firstPos) + variableNames.get(iVar) +";";
        }

        fw.write("\n"+solveStat+"\n");
        fw.close();
        }
    }

    /**
     * write a troll output
     * @param fileName
     * @param curYearA
     * @throws Exception
     */
    private void outputToTroll(String fileName, String curYearA) throws Exception {
        // Writes the TROLL model for one year: ADDSYM with ENDOGENOUS, EXOGENOUS, PARAMETER and
        // COEFFICIENT lists, a fixed FUNCTION list, then ADDEQ with each equation not named
        // "dummy". Where the equation's name identifies one of its terms, the equation is
        // rearranged with that variable on the left. The year fields are set first because every
        // generateVarName call computes lags from them.
        this.curYearA = curYearA;
        // The first four characters must parse as an integer ("2020A" gives 2020); otherwise a
        // NumberFormatException is thrown.
        curYear = Integer.parseInt(curYearA.substring(0,4));
        System.out.println("Generating TROLL file  "+fileName+ " for year "+curYearA+"  .. ");
        File f = new File(fileName);
        if (f.exists()) {
            f.delete();
        }

        try (FileWriter fw = new FileWriter(f)) {
        fw.write("ADDSYM\n");

        fw.write(" ENDOGENOUS\n");
        String buffer = "";


        // Variables that are not fixed are endogenous, except names whose indices hold another
        // year, which generateVarName flags in isLagOfYearSpecific.
        for (String shortVar:variableShortNames) {
            if (!varFixed.contains(shortVar)) {
                // indexOf returns the first match, so a duplicated short name maps to the long
                // name at its first position.
                int iVar = variableShortNames.indexOf(shortVar);
                String var = generateVarName(variableNames.get(iVar));
                if (!isLagOfYearSpecific) {
                    buffer = buffer + var + " ";
                }
            // Once the buffer passes 80 characters it is written as an indented line. The
            // remainder is written after the loop, followed by the ',' that closes the section.
            if (buffer.length() >80) {
                    fw.write("  "+buffer+"\n");
                    buffer = "";
            }
           }
        }
        fw.write(buffer+"\n"+",\n\n");

        fw.write(" EXOGENOUS\n");
        //check if variable is yearly specific

        buffer = "";
        // Fixed variables whose long name starts "V_", or starts "VP_" and contains the current
        // year label, are exogenous; lag-specific names are again skipped.
        for (String shortVar:varFixed) {
            int iVar = variableShortNames.indexOf(shortVar);
            // A fixed short name with no dictionary entry is only printed and is left out of the
            // section.
            if (iVar==-1) {
                System.out.println(shortVar);
            }
            else {
            String var = variableNames.get(iVar);
                if (var.toUpperCase().startsWith("V_") || (var.toUpperCase().startsWith("VP_") && var.toUpperCase().contains(curYearA))) {
                    var = generateVarName(var);
                    if (!isLagOfYearSpecific) {
                        buffer = buffer + var + " ";
                    }
                    if (buffer.length() > 80) {
                        fw.write("  " + buffer + "\n");
                        buffer = "";
                    }
                }
            }
        }
        fw.write(buffer+"\n"+",\n\n");

        fw.write(" PARAMETER\n");
        buffer = "";
        for (String shortVar:varFixed) {
            int iVar = variableShortNames.indexOf(shortVar);
            if (iVar==-1) {
                System.out.println(shortVar);
            }
            else {
                String var = variableNames.get(iVar);
                // Fixed "VC" names become parameters unless they contain the current year label or
                // "(-". No lag-specific filter is applied here.
                if (var.toUpperCase().startsWith("VC") &&
                        (!var.toUpperCase().contains(curYearA) && !var.contains("(-"))) {
                    var = generateVarName(var);
                    buffer = buffer + var + " ";
                    if (buffer.length() > 80) {
                        fw.write("  " + buffer + "\n");
                        buffer = "";
                    }
                }
            }
        }
        fw.write("  "+buffer+"\n"+",\n\n");


        fw.write(" COEFFICIENT\n");
        buffer = "";
        for (String shortVar:varFixed) {
            int iVar = variableShortNames.indexOf(shortVar);
            if (iVar==-1) {
                System.out.println(shortVar);
            }
            else {
                String var = variableNames.get(iVar);
                // Fixed names starting "VP_CON" are listed as coefficients.
                if (var.toUpperCase().startsWith("VP_CON")) {
                    var = generateVarName(var);
                    buffer = buffer + var + " ";
                    if (buffer.length() > 80) {
                        fw.write("  " + buffer + "\n");
                        buffer = "";
                    }
                }
            }
        }
        fw.write("  "+buffer+"\n"+",\n\n");

        // The built-in functions are declared as a fixed list that does not depend on the
        // equations.
        fw.write("FUNCTION\n ABSV EXP LOG MAX MIN SIN,\n;\n\n");

        fw.write(" ADDEQ BOTTOM\n");
        for (int iEqu = 0;iEqu<equations.size();iEqu++) {
            String curEqu = equations.get(iEqu);

            //rename variable names
            curEqu = curEqu.replace(";",",");
            curEqu = curEqu.replace("=E=" ," = ");
            int posDoublePoint = curEqu.indexOf("..");
            String equFullName = equationNames.get(iEqu).trim();
            // With "_eq" removed, the name is compared against generated variable names to find
            // the variable the equation is solved for.
            equFullName = equFullName.replace("_eq","");
            // Equations whose name contains "dummy" are skipped completely.
            if (!equFullName.contains("dummy")) {
                String startLine = " "+equFullName+": ";
                String blanks ="";
                // The continuation indent is the header width plus five spaces.
                for (int i=0;i<startLine.length()+5;i++) {
                    blanks = blanks + " ";
                }
                StringBuffer newEquation = new StringBuffer(startLine);
                int nBracket  = 0;
                int len = 0;
                // First pass: rebuild the body token by token. Variables are renamed, and
                // top-level signs become three-character markers "?+?" and "?-?", so terms can
                // later be found by counting '?'.
                StringTokenizer st = new StringTokenizer(curEqu.substring(posDoublePoint + 2), " -+*/(),", true);
                int iTok = 0;
                int endogVarPos = -1;
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken().trim();

                    // track bracket depth so signs inside brackets are left alone
                    if (tok.equals("(")) {
                        nBracket++;
                    }
                    if (tok.equals(")")) {
                        nBracket--;
                    }

                    // If the equation name contains the generated name, endogVarPos records where
                    // that token starts, and a later match overwrites an earlier one. The position
                    // is taken before any marker is prefixed, so for the first token it points at
                    // that marker.
                    if(tok.startsWith("x")) {
                        int iVar = variableShortNames.indexOf(tok);
                        if (iVar != -1) {
                            tok = generateVarName(variableNames.get(iVar));

                            if (equFullName.contains(tok)) {
                                endogVarPos = newEquation.length();
                            }
                        }
                    }

                    // add token
                    if (iTok == 0 && (!tok.equals("+")) && (!tok.equals("-")) && !tok.isEmpty()) {
                        // The first real token gets an explicit '+' marker when it has no sign, so
                        // every top-level term starts with a marker.
                        tok = "?+?" + tok;
                    }

                    // A '-' right after '=' also becomes a marker, giving "=?-?", which the
                    // rearranging code below folds back into the right side.
                    if (tok.equals("-") && nBracket == 0 ) {
                            tok = "?-?";
                    }
                    else {if (tok.equals("+") && nBracket == 0) {
                            tok = "?+?";
                        }
                    }

                    newEquation.append(tok);

                    //count
                    if (!tok.isEmpty()) {
                        iTok++;
                    }
                }
                boolean report = false;
                String s = newEquation.toString();
                if (report) {
                    System.out.println(endogVarPos+" "+s);
                }

                // Three layouts follow. If a marker comes after the variable, it is not in the
                // last term. Otherwise it is in the last term. If no variable matched the name,
                // only the markers are turned back into signs.
                if (endogVarPos != -1) {
                    if (s.substring(endogVarPos).contains("?")) {
                        // nQ counts the '?' characters before the variable.
                        int nQ = 0;
                        for (int pos=0;pos<endogVarPos;pos++) {
                            if (s.charAt(pos) == '?') {
                                nQ++;
                            }
                        }
                        // Each marker holds two '?' characters, so nQ == 2 means exactly one
                        // marker comes before the variable, which puts it in the first top-level
                        // term. Example: " E1: ?+?a*X?-?b?+?c=0," becomes " E1:  a*X=b-c,". The
                        // first term moves left and the remaining signs are flipped. A right-hand
                        // side of 0 is dropped; any other constant is kept as a term on the right.
                        if (nQ == 2) {
                            // posStart skips the ':' and the space after it. posMiddle is the
                            // marker that ends the variable's term.
                            int posStart = s.indexOf(":") + 2;
                            String equStart = s.substring(0, posStart);
                            int posMiddle = s.substring(endogVarPos).indexOf("?") + endogVarPos;

                            String equMiddle = s.substring(posMiddle );
                            if (equMiddle.endsWith(",")) {
                                equMiddle = equMiddle.substring(0,equMiddle.length() -1 );
                            }
                            if (equMiddle.endsWith("=0")) {
                                equMiddle = equMiddle.substring(0,equMiddle.length() -2 );
                            }
                            // Example with right side 3: "?-?b?+?c=3" becomes "?-?b?+?c?-?3", and
                            // inverting all markers gives "b-c+3". A right side "=?-?3" becomes
                            // "?+?3", which ends as "-3".
                            equMiddle = equMiddle.replace("=?-?","?+?").replace("=","?-?");
                            equMiddle = equMiddle.replace("?-?", "+");
                            equMiddle = equMiddle.replace("?+?", "-");
                            if (equMiddle.startsWith("+")) {
                                equMiddle = equMiddle.substring(1);
                            }
                            String equEnd = s.substring(posStart,posMiddle);
                            //change sign after endogenous var
                            equEnd = equEnd.replace("?+?", "");
                            equEnd = equEnd.replace("?-?", "-");
                            newEquation = new StringBuffer(equStart + " " + equEnd + "=" + equMiddle + ",");
                            if (report) {
                                System.out.println("equMiddle '" + equMiddle+",");
                                System.out.println("equEnd '" + equEnd+",");
                                System.out.println("equStart '" + equEnd+",");
                            }
                            // Any '?' left means some marker was not resolved; the equation is
                            // printed for inspection and written as it stands.
                            if (newEquation.toString().contains("?") )
                            {System.out.println("position is first " + s + "\n "+ equStart +" " + equEnd + "=" + equMiddle);
                            }
                        } else {
                            //change only sign
                            s = s.replace("?+?", "+");
                            s = s.replace("?-?", "-");
                            newEquation = new StringBuffer(s);
                            if (newEquation.toString().contains("?")) {
                                System.out.println("unknown " + s);
                            }
                        }

                    } else {
                        //asume is at end
                        int startVarIndex = s.lastIndexOf("?") -2;
                        String equEnd = s.substring(startVarIndex);
                        equEnd = equEnd.replace("?+?", "+");
                        equEnd = equEnd.replace("?-?", "-");
                        equEnd = equEnd.replace(" ", "");
                        equEnd = equEnd.replace("\n", "");
                        // A right side of exactly 0 is dropped; any other right side is split off
                        // into equRhs below.
                        equEnd = equEnd.replace("=0,", "");
                        String equRhs = "";
                        if (equEnd.contains("=")) {
                            equRhs = equEnd.substring(equEnd.indexOf("=") + 1).replace(",", "");
                            equEnd = equEnd.substring(0, equEnd.indexOf("="));
                        }
                        String equStart = s.substring(0, s.indexOf(":") + 2);
                        String equMiddle = s.substring(s.indexOf(":") + 2, startVarIndex);

                        if (report) {
                            System.out.println("equMiddle '" + equMiddle+",");
                            System.out.println("equEnd '" + equEnd+",");
                        }
                        //change sign
                        if (equEnd.startsWith("+")) {
                            equEnd = equEnd.substring(1);
                            equMiddle = equMiddle.replace("?+?","-");
                            equMiddle = equMiddle.replace("?-?","+");
                            if (!equRhs.isEmpty()) {
                                equMiddle = equMiddle + "+" + equRhs;
                            }
                       } else {
                            if (equEnd.startsWith("-")) {
                                equEnd = equEnd.substring(1);
                                equMiddle = equMiddle.replace("?-?","-");
                                equMiddle = equMiddle.replace("?+?","+");
                                if (!equRhs.isEmpty()) {
                                    equMiddle = equMiddle + "-" + equRhs;
                                }
                            }
                        }
                        if (report) {
                            System.out.println("equMiddle '" + equMiddle+",");
                            System.out.println("equEnd '" + equEnd+",");
                            System.out.println("equStart '" + equEnd+",");
                        }
                        newEquation = new StringBuffer(equStart + " " + equEnd + "=" + equMiddle + ",");
                        if (newEquation.toString().contains("?") || report) {
                            System.out.println("position is last " + s + "\n '"+ equStart +"' '" + equEnd + "'='" + equMiddle +
                                    "'," +"\n");
                        }
                    }
                } else {
                    s = s.replace("?+?", "+");
                    s = s.replace("?-?", "-");
                    newEquation = new StringBuffer(s);
                    if (newEquation.toString().contains("?")) {
                        System.out.println("unknown " + s);
                    }
                }
                //break string
                s = newEquation.toString();
                // Second pass: the first line ends after '=' when it falls within the first 20
                // characters, otherwise after ':'.
                int index = s.indexOf("=")+1;
                if (index>20) {
                    //multi lines already
                   index = s.indexOf(":")+1;
                }
                newEquation = new StringBuffer(s.substring(0,index)+"\n" +blanks);
                // A leading '(' stays on the first continuation line. index moves past it, so
                // nBracket is not raised for it and the matching ')' can take the depth below
                // zero, which the '<= 0' checks below allow.
                if (s.substring(index).startsWith("(")) {
                    // keep the opening bracket on the new line
                    newEquation = new StringBuffer(s.substring(0,index++)+"\n" +blanks+"(");
                } else {
                    newEquation = new StringBuffer(s.substring(0,index)+"\n" +blanks);
                }
                len =  newEquation.length();
                iTok = 0;
                boolean reportDeb = false;
                // Commas are not delimiters here, so the closing ',' stays attached to the last
                // token.
                st = new StringTokenizer(s.substring(index)," -+*/()",true);
                String lastTok = "";
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken().trim();

                    if (tok.equals("(")) {
                        nBracket++;
                    }
                    if (tok.equals(")")) {
                        nBracket--;
                    }

                    if (reportDeb) {
                        System.out.println(newEquation + " " + newEquation.length()  +" '" +tok +"'") ;
                    }


                    //only break on new row
                    boolean newLine = false;
                    // len marks where the current line starts. A token that would push the line
                    // past maxLen starts a new line, with two extra spaces in front.
                    if ((newEquation.length() + tok.length() - len) > maxLen) {
                        tok = "  " + tok;
                        newLine = true;
                    }
                    else {
                        // A top-level '+' or '-' after the first token also starts a new line, so
                        // each term gets its own line.
                        if (nBracket <= 0 && tok.equals("+") && iTok > 0) {
                            newLine = true;
                        } else if (nBracket <= 0 && tok.equals("-") && iTok > 0) {
                            newLine = true;
                        }
                    }
                    if (newLine) {
                        //if number end with 1e as 1e-14
                    if (lastTok.toLowerCase().endsWith("1e")) {
                        newLine = false;
                    }
                    }

                    if (newLine) {
                        newEquation.append("\n"+blanks);
                        len = newEquation.lastIndexOf("\n");
                    }
                    newEquation.append(tok);

                    iTok++;
                    lastTok = tok;

                }
                s = newEquation.toString();

                //if last word (+ or -)
                index = s.lastIndexOf("\n");
                // A last line with fewer than three characters after its indent, such as "0,", is
                // joined to the line before it with its spaces removed.
                if (s.length() - index < 4 +blanks.length()) {
                    s = newEquation.substring(0, index) + newEquation.substring(index + 1).replace(" ","");
                }

                fw.write(s +"\n");
            };

        }
        // The closing ';' ends the ADDEQ block.
        fw.write(";\n");
        fw.close();
        }

    }

    /**
     * run module to generate gams file from convert options
     * @param args
     */
    public static void main(String[] args) {
        // Expects the GAMS input, the dictionary, the output file and the year label, in that
        // order. With no arguments, a fixed default set is used.
        GAMSConvertToFlatIndices converter = new GAMSConvertToFlatIndices();
        try {
            System.out.println(args.length);
            if (args.length == 0) {
                args = new String[]{"d:\\aglink_in_gams\\troll.gms",
                        "d:\\aglink_in_gams\\aglink.txt",
                        "d:\\aglink_in_gams\\mexModGams.inp","2020A"
                };
            }

            ConvertParser ConvertParser = new ConvertParser();

            // parse GAMS file for equations and variables
            ConvertParser.parseGAMS(args[0]);
            // The parsed GAMS results are taken over before the dictionary is parsed.
            converter.positiveVars = ConvertParser.positiveVars;
            converter.solveStat = ConvertParser.solveStat;
            converter.varFixed = ConvertParser.varFixed;
            converter.varLevls = ConvertParser.varLevls;
            converter.equations = ConvertParser.equations;

            // parse dictionary to rebuild variable from names
            ConvertParser.parseDict(args[1]);
            converter.variableNames = ConvertParser.variableNames;
            converter.variableShortNames = ConvertParser.variableShortNames;

            Vector<String> oriEquNames = ConvertParser.equationNames;
            // Equation names are shortened in order, which keeps equationNames parallel to
            // equations.
            for (String equName: oriEquNames) {
                converter.equationNames.add(converter.generateEquName(equName));
            }
            //generate output
            converter.outputToTroll(args[2],args[3]);
            System.out.println("Done.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
