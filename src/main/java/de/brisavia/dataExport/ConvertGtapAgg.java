/*
 * Converts a GTAP aggregation text file into GDX sets by reading it four times, each pass writing
 * different symbols from the same "! Section N" blocks. The constructor opens the GDX output, runs
 * processFile for passes 0 to 3 on a fresh reader, then closes it. Pass 0 writes sector, region
 * and factor sets with their mappings and collects region codes. Passes 1 to 3 rewrite the sector
 * sections with activity suffixes or as label maps, and pass 3 finally builds region-by-AEZ sets
 * from the codes gathered in pass 0.
 */
package de.brisavia.dataExport;

import com.gams.api.gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Converts a GTAP aggregation file into a GDX file
 *
 */
public class ConvertGtapAgg {
    // Holds the GDX class
    private gdx gdxio = null;
    // Stores the region codes into a list
    private Vector<String> regionCodes = new Vector<String>();

    /**
     * Process a single GTAP aggreation file
     * @param buffer reader on the aggregation file
     * @param iLoop number of the pass over the file
     * @throws IOException
     */
    private void processFile(BufferedReader buffer, int iLoop) throws IOException {
        // mode names the section whose symbol is open; with nothing, lines are ignored. The GDX
        // writer holds one open symbol at a time.
        final int sector = 0, region = 1, factor = 2, nothing = -1, cross_region = 3, cross_prod = 4, cross_factor = 5;
        String longText;
        String[] ele = new String[20];
        int[] N = new int[20];
        double[] vals = new double[10];
        int mode = nothing;
        while (buffer.ready()) {
            String line = buffer.readLine();
            // Any line containing Section closes the open symbol before another may start, so each
            // section maps to at most one symbol.
            if (line.contains("Section")) {
                if (mode != nothing) {
                    gdxio.DataWriteDone();
                    System.out.println(iLoop + " " + line + " .... close");
                }
                mode = nothing;
            }
            // Section 1 is read in all four passes: i and a are one-dimensional sector sets, igi
            // and iga two-dimensional maps from suffixed to plain label.
            if (line.equals("! Section 1") && (iLoop < 4)) {
                mode = sector;
                int iIndex=1;
                String setName;
                if (iLoop==0) setName="i";
                else if(iLoop==1) setName="a";
                else if (iLoop==2){
                	setName="igi";
                	iIndex=2;
                }
                else {
                	setName="iga";
                	iIndex=2;
                }
                if (gdxio.DataWriteStrStart(setName, "Sector", iIndex,  0, 0) == 0) System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop +" " + line + " .... open");
            } else if (line.equals("! Section 2") && iLoop<2) {
                mode = cross_prod;
                String setName;
                if (iLoop==0) setName="ii";
                else setName="aa";
                if (gdxio.DataWriteStrStart(setName , "Sector by sector", 2,  0, 0) == 0) System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop +" " + line + " .... open");
            } else if (line.equals("! Section 3") && iLoop==0) {
                mode = region;
                if (gdxio.DataWriteStrStart("r", "Region",  1,  0, 0) == 0) System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop +" " + line + " .... open");
            } else if (line.equals("! Section 4") && iLoop==0) {
                mode = cross_region;
                if (gdxio.DataWriteStrStart("rr", "Region_to_region",  2,  0, 0) == 0) System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop +" " + line + " .... open");
            } else if (line.equals("! Section 5") && iLoop==0) {
                mode = factor;
                if (gdxio.DataWriteStrStart("f", "Factor", 1, 0, 0) == 0) System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop +" " + line + " .... open");
            } else if (line.equals("! Section 6") && iLoop==0) {
                mode = cross_factor;
                if (gdxio.DataWriteStrStart("ff", "Factor_to_factor",  2,  0, 0) == 0) System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop +" " + line + " .... open");
            }
            // Pass 0 takes data from every open section; later passes only from the sector and
            // sector-by-sector sections they opened.
            if (((mode > -1) && (iLoop==0)) || (mode == sector) || (mode == cross_prod)) {
                // Data lines look like label & long text, optionally followed by a further & part;
                // lines without & and lines starting with ! or = are skipped.
                if (!line.startsWith("!") && !line.startsWith("=")) {
                    int posAmper = line.indexOf("&");
                    if (posAmper < 0) continue;
                    String label = line.substring(0, posAmper).trim();
                    // Sector labels get -c in passes 0 and 2 and -a in passes 1 and 3, e.g. wht
                    // becomes wht-c in set i and wht-a in set a.
                    if (mode == sector){
                    	if(iLoop==0 || iLoop==2) label += "-c";
                    	else label += "-a";
                    	
                    }
                    longText = line.substring(posAmper + 1).trim();
                    posAmper = longText.indexOf("&");
                    if (posAmper > -1) {
                        longText = longText.substring(0, posAmper).trim();
                    }
                    // Factor texts are replaced: unsklab, sklab and labels beginning natr get
                    // fixed descriptions, any other factor uses its label.
                    if (mode == factor) {
                        if (label.toLowerCase().equals("unsklab")) {
                            longText = "Unskilled labor";
                        } else if (label.toLowerCase().equals("sklab")) {
                            longText = "Skilled labor";
                        } else if (label.toLowerCase().startsWith("natr")) {
                            longText = "Natural resources";
                        } else
                            longText = label;
                    }
                    // Mapping lines put the long text in the second index and the first word of
                    // the label in the first; any rest of the label becomes the element text.
                    // Sector targets get -c in pass 0 and -a in pass 1.
                    if ((mode == cross_region) || (mode == cross_prod) || (mode == cross_factor)) {
                        ele[1] = longText;
                        if (mode == cross_prod){
                        	if(iLoop==0)
                        		ele[1] += "-c";
                        	else if(iLoop==1)
                        		ele[1] +="-a";
                        }
                        // Convert initial e.g. "fsu samp" => fsu and long text samp?
                        int pos = label.indexOf(" ");
                        if (pos != -1) {
                            ele[0] = label.substring(0, pos);
                            longText = label.substring(pos).trim();
                        } else {
                            ele[0] = label;
                        }
                    } else {
                    	// Passes 2 and 3 map the suffixed label to itself without its last two
                    	// characters, e.g. (wht-c, wht).
                    	if(iLoop>1){
                    		ele[0]=label;
                    		ele[1]= label.substring(0, label.length()-2);
                    	}
                    	else ele[0] = label;
                    }
                    if (mode == region) {
                        regionCodes.add(label);
                    }
                    // AddSetText registers the long text and returns its number in N[0], written
                    // as the element value so GDX links the element to that text.
                    gdxio.AddSetText(longText, N);
                    vals[0] = N[0];
                    // GDX save
                    if (gdxio.DataWriteStr(ele, vals) == 0) System.out.println("error with gdxio.DataWriteStr");
                }
            }
        }
        if (mode != nothing) {
            gdxio.DataWriteDone();
        }
        // After the last pass each region from pass 0 gets 22 AEZ elements: USA gives USA_aez1 to
        // USA_aez22 in rAez and tuples such as (USA_AEZ1, USA, AEZ1) in rAez_r_aez.
        if (iLoop==3){
        	if (gdxio.DataWriteStrStart("rAez", "Region_aez",  1,  0, 0) == 0) System.out.println("error on OpenWriteStrStart rAez");
        	for (String reg:regionCodes){
        		for(int iAez=1; iAez<=22; iAez++){
        			ele[0]=reg+"_aez"+iAez;
        			longText = ele[0];
        			gdxio.AddSetText(longText, N);
        			vals[0] = N[0];
        			if (gdxio.DataWriteStr(ele, vals) == 0) System.out.println("error with gdxio.DataWriteStr");
        		}
        	}
        	gdxio.DataWriteDone();
        	if (gdxio.DataWriteStrStart("rAez_r_aez", "Region_aez",  3,  0, 0) == 0) System.out.println("error on OpenWriteStrStart ");
        	for (String reg:regionCodes){
        		for(int iAez=1; iAez<=22; iAez++){
        			ele[0]=reg+"_AEZ"+iAez;
        			ele[1]=reg;
        			ele[2]="AEZ" + iAez;
        			longText = ele[0];
        			gdxio.AddSetText(longText, N);
        			vals[0] = N[0];
        			if (gdxio.DataWriteStr(ele, vals) == 0) System.out.println("error with gdxio.DataWriteStr");
        		}
        	}
        	gdxio.DataWriteDone();
        }
    }

    /**
     * Open the GTAP file aggregation file and save as GDX
     * @param aggFileName
     */
    public ConvertGtapAgg(String aggFileName, String gdxFileName) {
        String[] msg = new String[1];
        gdxio = new gdx();
        // CreateD loads the GDX library from the current directory; a failed OpenWriteEx is only
        // reported and the passes still run.
        gdxio.CreateD(".", msg);
        int[] rcc = new int[1];
        if (gdxio.OpenWriteEx(gdxFileName, "mySelf", 1, rcc) == 0) {
            System.out.println("error on OpenWrite " + rcc[0]);
        } else
            System.out.println("   " + gdxFileName + " opened");
        try {
            File f = new File(aggFileName);
            // Each pass reopens the file so processFile reads it from the start; pass 0 must fill
            // regionCodes before pass 3 writes the AEZ sets.
            for (int iLoop = 0; iLoop < 4; iLoop++) {
                FileReader reader = new FileReader(f);
                BufferedReader buffer = new BufferedReader(reader);
                processFile(buffer, iLoop);
                buffer.close();
            }
        } catch (IOException e) {
            System.err.println(e);
            gdxio.Close();
            gdxio.Free();
            System.out.println("failed");
            return;
        }
        gdxio.Close();
        gdxio.Free();
        System.out.println("done");
    }

    /**
     * Expects the aggregation file path, then the GDX file path.
     */
    public static void main(String[] args) {
        new ConvertGtapAgg(args[0], args[1]);
    }
}
