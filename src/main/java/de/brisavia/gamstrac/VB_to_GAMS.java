/*
 * Converts a text file of equations, one per line, into GAMS source printed on standard output.
 * processFile resets the shared collections and feeds each line to processLine. processLine splits
 * off the region and product set names, builds an equation name and rewrites every variable token
 * into a v_var(...) term. output then prints the equation set, the equation-to-set mapping and one
 * equation definition per name.
 */
package de.brisavia.gamstrac;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

public class VB_to_GAMS {

    private Vector<String> equMaps;
    private Vector<String> equNames;
    private HashMap<String, String> equs;

    private static boolean VERBOSE = false;

    private void processLine(String line) {

        if (VERBOSE) System.out.println(" ---- input \n'" + line + "'");

        // Each line must start like {R}_{P}_: the region set sits between the first braces, and
        // skipping three characters past its closing brace (the "}_{") puts rest at the product
        // set name, so {R}_{P}_GDP gives R and P.
        int startPos = line.indexOf("{") + 1;
        int endPos = line.indexOf("}");
        String regSet = line.substring(startPos, endPos);
        if (VERBOSE) System.out.println("regSet = '" + regSet + "'");

        String rest = line.substring(endPos + 3);
        endPos = rest.indexOf("}");
        String prodSet = rest.substring(0, endPos);
        if (VERBOSE) System.out.println("prodSet = '" + prodSet + "'");

        String lineClean = line.replace("{" + regSet + "}_", "&r&");
        lineClean = lineClean.replace("{" + prodSet + "}_", "&p&");
        if (VERBOSE) System.out.println("lineClean = '" + lineClean + "'");

        int iPos = lineClean.lastIndexOf(':');
        // Example: with "&r&&p&GDP_X" before the last colon, removing the underscores and both
        // markers yields e_GDPX.
        String equName = "e_" + lineClean.substring(0, iPos).replace("_", "");
        equName = equName.replace("&r&", "");
        equName = equName.replace("&p&", "");
        if (VERBOSE) System.out.println("equName = '" + equName + "'");

        String removedUnderLines = lineClean.substring(iPos + 1).trim();
        // Tokens are split on spaces, *, (, ), =, digits and the range +-/, which in a character
        // class covers + , - . and /.
        Pattern p = Pattern.compile("[ *+-/()=\\d]");
        String[] result = p.split(removedUnderLines);

        String output = removedUnderLines;
        int pos = 0;

        for (int i = 0; i < result.length; i++) {
            if (!result[i].isEmpty()) {
                String tok = result[i].replace("_", ",");
                tok = tok.replace("&r&", "r,");
                tok = tok.replace("&p&", "p,");
                if (VERBOSE) System.out.println(i + " : '" + result[i] + "' : '" + tok + "'");
                // Set markers become unquoted indices and every other piece is quoted, so the
                // token "&r&GDP" becomes r,GDP and then v_var(r,"gdp",t).
                String[] split = tok.split("\\,");
                String out = "";
                for (String s : split) {
                    if (s.equals("r") || s.equals("p"))
                        out = out + s + ",";
                    else
                        out = out + "\"" + s + "\",";
                }
                String gamsLike = "v_var(" + out.toLowerCase() + "t)";
                // Searching from pos replaces occurrences left to right, so a token that appears
                // twice rewrites each occurrence in turn.
                int idx = output.indexOf(result[i], pos);
                output = output.substring(0, idx) + gamsLike + output.substring(idx + result[i].length());
                pos = idx + gamsLike.length();
            }
        }
        // Turns time-offset suffixes from -3 to 3 into index shifts: ")(-1)" becomes "-1)", ")(2)"
        // becomes "+2)" and ")(0)" becomes ")", so v_var(...,t)(-1) reads v_var(...,t-1).
        for (int i = -3; i < 4; i++) {
            String pat = ")(" + i + ")";
            output = output.replace(pat, (i > 0 ? "+" : "") + (i == 0 ? "" : String.valueOf(i)) + ")");
        }
        output = output.replace("=", "=e=");
        output = output + ";";
        if (VERBOSE) System.out.println("equ = '" + output + "'");

        int type = 1;
        String newEquName = equName;
        // A name already bound to a different body gets a counter suffix, e_X1, e_X2 and so on,
        // until a free name or one with the same body is found; an identical body reuses the name.
        if (equs.get(newEquName) != null) {
            while (equs.get(newEquName) != null && !equs.get(newEquName).equals(output)) {
                newEquName = equName + type++;
            }
            equs.put(newEquName, output);
        } else {
            equs.put(newEquName, output);
        }

        if (!equNames.contains(newEquName)) equNames.add(newEquName);

        String equMap = newEquName + ".(set." + regSet + ").(set." + prodSet + ")";
        if (VERBOSE) System.out.println("equMap = '" + equMap + "'");

        equMaps.add(equMap);

    }

    private void output() {
        System.out.println("\nSET eq 'equations' / ");
        for (String s : equNames) {
            System.out.println(" " + s);
        }
        System.out.println("/;\n");

        System.out.println("\nSET eq_r_p(eq,r,p) / ");
        for (String s : equMaps) {
            System.out.println(s);
        }
        System.out.println("/;\n");

        for (String s : equNames) {
            System.out.println(" " + s + "[rr(r),pp(p),yy(t)] $ eq_r_p('" + s + "',r,p)..");
            System.out.println("      " + equs.get(s) + "\n");
        }
    }

    private void processFile(String fileName) {
        equMaps = new Vector<String>();
        equNames = new Vector<String>();
        equs = new HashMap<String, String>();

        try {
            FileInputStream fstream = new FileInputStream(fileName);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;

            try {
                while ((strLine = br.readLine()) != null) {
                    processLine(strLine);
                }
            } finally {
                in.close();
            }
            // Runs only after the whole file has been read; any exception, including one from a
            // malformed line, prints its message and skips all output.
            output();

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
    }

    public static void main(String[] args) {
        VB_to_GAMS vb_to_GAMS = new VB_to_GAMS();
        vb_to_GAMS.processFile(args.length > 0 ? args[0] : "d:\\temp\\troll.txt");
    }

}
