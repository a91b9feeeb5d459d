/*
 * Distributes crop and land-cover levels of spatial units (HSMUs) onto the cells of a raster and
 * shows the result in a Swing frame. init opens the region's zipped geometry, reads the
 * three-dimensional XOBS parameter from a GDX file and the unit texts, and collects the region
 * codes to process. run then handles one region at a time: it turns each unit's levels into cell
 * counts, and calculate rounds them by largest remainder. distributeCluster then places the cover
 * types that have cluster settings around seed cells, and distributeRandom scatters what is left.
 * The methods share their working state through fields (oriLevels, nCells, HSMUSize, regLevels),
 * so init must finish before run, which the Run menu checks through NUTSII.
 */
package de.brisavia.map;

import com.gams.api.gdx;

import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxParam;
import de.brisavia.utils.AgpDecimalFormat;
import de.brisavia.utils.AgpHashTable;
import de.brisavia.utils.AgpHashTableO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;


public class AssignPre extends JFrame {
	private static final long serialVersionUID = 1L;
	public final static Color darkBlue = new Color(20,20,180);
	public final static Color lightBlue = new Color(180,180,255);
	public final static Color veryDarkBlue = new Color(10,10,80);
	public final static Color creme = new Color(252,252,252);
	/**
	 * Set by main; the menu listeners reach init, run and the dialogs through this static
	 * reference rather than through the enclosing instance.
	 */
	public static AssignPre frame;
	
	/**
	 * Stream over the first entry of the region's zip file; init hands it to AgpGeometry.load.
	 */
	DataInputStream bufr;
	int 	nHSMU;
	/**
	 * Level per HSMU and cover type: run fills it from XOBS on the cell scale, and calculate
	 * leaves only the fractional rest in it.
	 */
	float[][] 	oriLevels;
	/**
	 * Whole cells per HSMU and cover type still to be placed; calculate sets it and every
	 * successful placement lowers it. In run the TOTA column briefly holds the unit's cell count.
	 */
	int[][]		nCells;
	
	JLabel infoLabel = new JLabel();
	
	String curRegCode;

	int 	nPol;
	AgpRaster myAgpRaster;
 
	AgpGeometry myAgpGeometry;
	
	Vector	<String>HSMUNames;
	Vector	<String>longTexts;
	/**
	 * Maps each HSMU id from hsmu_n2.txt to its position in longTexts; a get result of -1 is
	 * treated as not found.
	 */
	AgpHashTableO longIds;

	
	/**
	 * Unit capacity: after run it equals the unit's cell count, and after calculate it is the
	 * number of cells not yet given to any cover type.
	 */
	float[]  HSMUSize;
	/**
	 * Per cover type sum over the region's units; calculate uses it as the regional rest that
	 * decides which type gets the next leftover cell.
	 */
	float[]	regLevels;

	int[]  	 	HSMUptr; 
	
	/**
	 * Order matters: entries from SWHE through FALL count as agricultural area in run, and ties in
	 * calculate and in the cluster order go to the lower position.
	 */
	String[] capriCrops =
	{ "SWHE", "BARL", "RYEM", "OATS", "MAIZ",
		"PARI", "OCER", "RAPE", "SUNF", "SOYA",
		"OLIV", "OOIL", "PULS", "POTA", "SUGB",
		"TEXT", "TOBA", "OIND", "TOMA", "OVEG",
		"APPL", "CITR", "TAGR", "TABO", "TWIN",
		"OWIN", "NURS", "FLOW", "OCRO", "MAIF",
		"ROOF", "OFAR", "GRAE", "GRAI", "SETA",
		"NONF", "FALL", "SHRU", "FORR", "OTHR",
		"TOTA", "UAAR", "GRAS"} ;
	
	int GRAEindex;
	int GRAIindex;
	int GRASindex;
	int OTHRindex;
	int TOTAindex;
	int FALLindex;
	int UAARindex;
	int SHRUindex;
	int FORRindex;
	
	int nCrop=capriCrops.length;
	
	/**
	 * Position of each cover type among the XOBS crop codes (Codes[1]), or -1 when XOBS lacks it;
	 * -1 types other than OTHR are left out of placement.
	 */
	int[]     cropIndices=new int [capriCrops.length];
	Color[] 	capriColors=new Color[capriCrops.length];
	/**
	 * Cluster settings per type: rasterDistance runs from startRaster toward endRaster while the
	 * gap probability moves from startDisperse toward endDisperse. An endRaster of zero keeps a
	 * type out of the cluster phase.
	 */
	int[] 		startRaster = new int[capriCrops.length];
	int[]		endRaster = new int[capriCrops.length];
	float[]     startDisperse = new float[capriCrops.length];
	float[]     endDisperse = new float[capriCrops.length];
	
	/**
	 * Position of LEVL in the third XOBS dimension, used for every value read.
	 */
	int levlIndex;

	/**
	 * Cells still unassigned, summed over units in calculate; distributeCluster and
	 * distributeRandom keep local counters of the same name instead.
	 */
	int nCellsLeft=0;
	
	boolean debug = false;
	
	gdx myJavaclient = new gdx();
	
	AgpDecimalFormat DF = new AgpDecimalFormat();
	
	int nReg;
	  
	/**
	 * Sizes of the three XOBS dimensions, needed to turn three codes into a flat index for AHT.
	 */
	int[] dims;
	AgpHashTable AHT;
	
	/**
	 * XOBS codes per dimension: [0] holds HSMU ids, [1] crop codes, and [2] codes that include
	 * LEVL.
	 */
	String[][] Codes;

	/**
	 * Distinct region codes (the unit text before its first H) to process; it is set to null after
	 * a failed geometry load, which the menus read as not initialised.
	 */
	Vector<String> NUTSII; 
	
	/**
	 * Lays the frame out with the raster's tool bar on top, the raster in the centre and the info
	 * label below; the raster also receives the frame's mouse events.
	 */
	public AssignPre(){
		myAgpRaster = new AgpRaster(this);
		myAgpRaster.setPreferredSize(new Dimension(1200,800));
		myAgpRaster.setBackground(Color.white);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add("Center",myAgpRaster);
		this.getContentPane().add("South",infoLabel);
		this.myAgpRaster.setInfoLabel(infoLabel);
		this.getContentPane().add("North",myAgpRaster.getMyToolBar());
		this.addMouseListener(myAgpRaster);
		this.addMouseMotionListener(myAgpRaster);
		JMenuBar menubar = createMenu();
        menubar.setBackground(new Color (225,225,255));
        menubar.setBorder(new BevelBorder(BevelBorder.RAISED, lightBlue, Color.gray));
        this.setJMenuBar(menubar);
	}
  
	
	void readLongTexts(String regFilter){
		BufferedReader br = null;
		try{
			longTexts = new Vector<String>();
			longIds = new AgpHashTableO(192000);
			br = new BufferedReader(new FileReader("hsmu_n2.txt"));
			String line;
			int end,start,end1;
			int iLine = 0;
			while (true){
				line = br.readLine();
				if (line == null) break;
				// id before the first comma, region text between the first pair of quotes
				end = line.indexOf(',');
				start =	line.indexOf('\"') +1;
				end1 = line.substring(start).indexOf('\"') + start;
				if (line.substring(start,end1).startsWith(regFilter)){
					longIds.put(line.substring(0,end),iLine++);
					longTexts.add(line.substring(start,end1));
				}
			}
			br.close();
		}
		catch(Exception e){
			e.printStackTrace();
			System.out.println(e);
			if (br != null) try { br.close(); } catch (IOException e1) { e1.printStackTrace(); }
		}
	}
	
	/**
	 * Prepares a run: opens the zip, reads XOBS, sets colours and cluster settings, loads the unit
	 * texts and the geometry, and sizes the raster to the geometry's extent. It returns early,
	 * leaving NUTSII unchanged, when the zip cannot be opened or the GDX file has no symbols.
	 */
	public void init(String gdxFileName, String zipFileName, String regFilter){
		try {
			ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFileName));
			// Only the first zip entry is positioned and wrapped; later entries are never read.
			zipInput.getNextEntry();
			bufr = new DataInputStream(new BufferedInputStream(zipInput));
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
			return;
		}
		myAgpRaster.setInfoText("Reading crop shares " + regFilter.substring(0,2));
		GdxFile newGdxFile = new GdxFile(gdxFileName, null, myJavaclient);
		
		if (newGdxFile.getnSymbols() == 0) return;

		DF.setMinimumFractionDigits(6);
		DF.setMaximumFractionDigits(6);
 
		// XOBS is read as a three-dimensional parameter; its codes and values drive every level
		// lookup in run.
		GdxParam myGdxParam = new GdxParam("XOBS",3,newGdxFile);
		
		Codes = myGdxParam.getCodes();

		
		// Records the positions of the types that run and calculate treat specially, and gives
		// each type a display colour; a type without a colour rule is printed and gets blue.
		for (int i=0; i<capriCrops.length;i++){
			if (capriCrops[i].equals("GRAE")) GRAEindex=i;
			else if (capriCrops[i].equals("GRAI")) GRAIindex=i;
			else if (capriCrops[i].equals("GRAS")) GRASindex=i;
			else if (capriCrops[i].equals("OTHR")) OTHRindex=i;
			else if (capriCrops[i].equals("TOTA")) TOTAindex=i;
			else if (capriCrops[i].equals("FALL")) FALLindex=i;
			else if (capriCrops[i].equals("UAAR")) UAARindex=i;
			else if (capriCrops[i].equals("FORR")) FORRindex=i;
			else if (capriCrops[i].equals("SHRU")) SHRUindex=i;
			
			
			if (capriCrops[i].equals("SWHE")) capriColors[i] = new Color(255,0,0);
			else if (capriCrops[i].equals("BARL")) capriColors[i] = new Color(255,40,40);
			else if (capriCrops[i].equals("RYEM")) capriColors[i] = new Color(255,60,60);
			else if (capriCrops[i].equals("OATS")) capriColors[i] = new Color(255,80,80);
			else if (capriCrops[i].equals("OCER")) capriColors[i] = new Color(255,100,100);
			else if (capriCrops[i].equals("MAIZ")||capriCrops[i].equals("MAIF")) capriColors[i] = new Color(200,0,0);
			else if (capriCrops[i].equals("PARI")) capriColors[i] = new Color(255,0,0);
			else if (capriCrops[i].equals("GRAS")||capriCrops[i].equals("GRAE")||capriCrops[i].equals("GRAI")) capriColors[i] = new Color(100,255, 50);
			else if (capriCrops[i].equals("OFAR")) capriColors[i] = new Color(200,250,100);
			else if (capriCrops[i].equals("RAPE")||capriCrops[i].equals("NONF"))capriColors[i] = new Color (255,200,0);
			else if (capriCrops[i].equals("SUNF")) capriColors[i] = new Color (225,225,0);
			else if (capriCrops[i].equals("OOIL")) capriColors[i] = new Color (255,150,0);
			else if (capriCrops[i].equals("TEXT")||capriCrops[i].equals("TOBA")||capriCrops[i].equals("OIND")||capriCrops[i].equals("OCRO")) capriColors[i] = new Color (100,0,100);
			else if (capriCrops[i].equals("SOYA")) capriColors[i] = new Color (195,0,195);
			else if (capriCrops[i].equals("PULS")) capriColors[i] = new Color (165,0,165);
			else if (capriCrops[i].equals("POTA")) capriColors[i] = new Color (255,50,255);
			else if (capriCrops[i].equals("SUGB")) capriColors[i] = new Color (255,200,255);
			else if (capriCrops[i].equals("ROOF")) capriColors[i] = new Color (200,150,255);
			else if (capriCrops[i].equals("FALL")||capriCrops[i].equals("SETA")||capriCrops[i].equals("VEST")) capriColors[i] = new Color (0,150,100);
			else if (capriCrops[i].equals("TOMA")) capriColors[i] = new Color (50,50,255);
			else if (capriCrops[i].equals("OVEG")) capriColors[i] = new Color (150,150,255);
			else if (capriCrops[i].equals("APPL")||capriCrops[i].equals("CITR")||capriCrops[i].equals("NURS")) capriColors[i] = new Color (100,100, 0);
			else if (capriCrops[i].equals("FLOW")) capriColors[i] = new Color (0,0,200);
			else if (capriCrops[i].equals("OLIV")||capriCrops[i].equals("TABO")) capriColors[i] = new Color (150,150, 0);
			else if (capriCrops[i].equals("TWIN")||capriCrops[i].equals("TAGR")||capriCrops[i].equals("OWIN")) capriColors[i] = new Color (200,200, 0);
			else if (capriCrops[i].equals("OTHR")) capriColors[OTHRindex] = Color.DARK_GRAY;
			else if (capriCrops[i].equals("FORR")) capriColors[i] = new Color(50, 100,0);
			else if (capriCrops[i].equals("SHRU")) capriColors[i] = new Color(50, 150,0);
			else {System.out.println(" Blue "+capriCrops[i]); capriColors[i] = Color.BLUE;}
			startRaster[i] = 0;
			endRaster[i] = 0;
			startDisperse[i] = (float) 0;
			endDisperse[i] = (float) 0;
		}
		
		// With the values set here, only OTHR, FORR, SHRU and GRAS get a non-zero endRaster, so
		// only they go through distributeCluster.
		startRaster[OTHRindex] = 1;
		endRaster[OTHRindex] = 200;
		startDisperse[OTHRindex] = (float) 0.05;
		endDisperse[OTHRindex] = (float) 0.25;
		
		startRaster[FORRindex] = 1;
		endRaster[FORRindex] = 200;
		startDisperse[FORRindex] = (float) 0.05;
		endDisperse[FORRindex] = (float) 0.25;
		
		startRaster[SHRUindex] = 1;
		endRaster[SHRUindex] = 50;
		startDisperse[SHRUindex] = (float) 0.05;
		endDisperse[SHRUindex] = (float) 0.25;
		
		startRaster[GRASindex] = 1;
		endRaster[GRASindex] = 100;
		startDisperse[GRASindex] = (float) 0.05;
		endDisperse[GRASindex] = (float) 0.25;
		
		// Both arrays are handed over aligned by position with capriCrops.
		this.myAgpRaster.setCoverColors(this.capriColors);
		this.myAgpRaster.setCoverCodes(this.capriCrops);
		
		dims = myGdxParam.getDimSize(); 
		AHT = myGdxParam.getAgpHashTable();
		
		// Matching is by exact string; a type absent from Codes[1] keeps -1.
		for (int iCrop = 0; iCrop < nCrop; iCrop++){
			cropIndices[iCrop] = -1;
			for (int iCode = 0; iCode < Codes[1].length; iCode ++){
				if (capriCrops[iCrop].equals(Codes[1][iCode])) cropIndices[iCrop] = iCode; 
			}
		}
		for (int iCode = 0; iCode < Codes[2].length; iCode ++){
			if (Codes[2][iCode].equals("LEVL")) levlIndex = iCode;
		}
		// readLongTexts must run before the region list is built from longTexts.
		readLongTexts(regFilter);
		nHSMU = 0;
		NUTSII = new Vector<String>();
		
		// Counts the units and collects each distinct region code, the text before the first H;
		// IR011H5 gives IR011.
		for (int iReg = 0; iReg < longTexts.size();iReg++){
			if (longTexts.get(iReg).startsWith(regFilter)){
				nHSMU++;
				curRegCode = longTexts.get(iReg);
				int ipos = curRegCode.indexOf("H");
				String newRegCode = curRegCode.substring(0, ipos);
				if (!NUTSII.contains(newRegCode)) NUTSII.add(newRegCode);
			}
		}
		
	    myAgpRaster.setInfoText("Reading geometry for "+regFilter.substring(0,2));
	    nReg = NUTSII.size();

		myAgpGeometry = new AgpGeometry();
		// A non-zero return from load counts as failure; NUTSII becomes null, so Run and Configure
		// refuse to start.
		if (myAgpGeometry.load(bufr)!=0) { NUTSII = null; return; }
		nPol = myAgpGeometry.nPol;
		
	    this.myAgpRaster.init(myAgpGeometry.oriX,myAgpGeometry.oriY,
                myAgpGeometry.w,myAgpGeometry.h,100);
        myAgpRaster.setInfoText("Initialized for "+regFilter.substring(0,2));

	}
	
	/**
	 * Resets the raster once, then processes each region in NUTSII in turn, reallocating the
	 * per-unit arrays for each region.
	 */
	public void run(){
		myAgpRaster.reset();
		
		 for (int iReg = 0; iReg<nReg;iReg++){
			 System.out.println("iReg = "+iReg+"("+nReg+")");
			 curRegCode =NUTSII.get(iReg);
			 
			 System.out.println(curRegCode+"= '"+curRegCode+"'");
			 myAgpRaster.setInfoText(curRegCode+" start working ");
			 nHSMU = 0;
			 HSMUNames= new Vector<String>();
			 
			 // Selects the XOBS units whose text, found through longIds, starts with the current
			 // region code.
			 for (int iCode = 0; iCode < Codes[0].length; iCode ++){
				 if (longIds.get(Codes[0][iCode]) != -1){
						int index = Integer.valueOf(longIds.get(Codes[0][iCode]));
						 if (longTexts.get(index).startsWith(curRegCode)){
							 HSMUNames.add(Codes[0][iCode]);
							 nHSMU++; 
						 }
				 }
			 }
			
				System.out.println(curRegCode+" size = "+HSMUNames.size());
			 myAgpRaster.setInfoText(curRegCode+" number for HSMU  "+HSMUNames.size());
				
			 
			// Regions without units are skipped.
			if (nHSMU == 0) continue;
			this.myAgpRaster.resetHSMU();
			// Finds each unit's position in Codes[0]; if any is missing, the whole run ends, not
			// only this region.
			int[] HSMUIndex = new int[nHSMU];
			for (int iHSMU=0;iHSMU<nHSMU;iHSMU++){
				String HSMUcode = HSMUNames.get(iHSMU);
				HSMUIndex[iHSMU] = -1;
				for (int iCode = 0; iCode < Codes[0].length; iCode++){
					if (Codes[0][iCode].equals(HSMUcode)) HSMUIndex[iHSMU] = iCode;
				}
				if (HSMUIndex[iHSMU] == -1) return;
			}

			regLevels = new float[nCrop]; 
			oriLevels = new float[nHSMU][nCrop];
			nCells =  new int[nHSMU][nCrop]; 
			HSMUSize = new float[nHSMU];
			
			for (int iCrop = 0; iCrop < nCrop; iCrop ++)	regLevels[iCrop] = 0;
			// For each unit, adds the cells of all its polygons into the TOTA column and then
			// reads its levels.
			for (int iHSMU = 0; iHSMU < nHSMU; iHSMU++){
				 int index = Integer.valueOf(longIds.get(HSMUNames.get(iHSMU)));
				 for (int iPol = 0; iPol < nPol; iPol++){
					 // The value returned by setCellsForHSMU is added as that polygon's cell
					 // count.
					 if (myAgpGeometry.getRegIdToPol(iPol).equals(HSMUNames.get(iHSMU))) {
						 nCells[iHSMU][TOTAindex] = nCells[iHSMU][TOTAindex] +
						 this.myAgpRaster.setCellsForHSMU(iHSMU, this.myAgpGeometry.getPolygon(iPol));
					 }
				 }
				 for (int iCrop = 0; iCrop < nCrop; iCrop ++){
					 if (cropIndices[iCrop] != -1){
						 // flat index into the three-dimensional XOBS parameter (HSMU, crop, LEVL)
						 index = HSMUIndex[iHSMU] + cropIndices[iCrop]*dims[0]+levlIndex*dims[0]*dims[1];
						 // With dims {500,43,5}, unit position 7, crop code 2 and LEVL at 1, the
						 // index is 7 + 2*500 + 1*500*43 = 22507. Values are multiplied by 1000
						 // and then compared with cell counts, so 0.0123 becomes 12.3.
						 oriLevels[iHSMU][iCrop] = AHT.get(index)*1000;
						 // Only types from SWHE through FALL in capriCrops add to the unit's
						 // agricultural area.
						 if (iCrop <= FALLindex) HSMUSize[iHSMU] += oriLevels[iHSMU][iCrop];
					 }
				 }
				 
				 // When agriculture exceeds the unit's cells, every agricultural level shrinks by
				 // one factor: 100 against 80 cells gives 0.8, so a level of 25 becomes 20 and the
				 // area becomes 80.
				 if (HSMUSize[iHSMU] > nCells[iHSMU][TOTAindex]){
					 System.out.println(iHSMU+" geometry size = "+nCells[iHSMU][TOTAindex]+" agriculture  = "+HSMUSize[iHSMU]+" total = "+oriLevels[iHSMU][TOTAindex]);
					 float scale = nCells[iHSMU][TOTAindex]/HSMUSize[iHSMU];
					 for (int iCrop = 0; iCrop < nCrop; iCrop ++){
						 if (cropIndices[iCrop] != -1 && iCrop <= FALLindex){
							 oriLevels[iHSMU][iCrop] = oriLevels[iHSMU][iCrop]*scale;
						 }
					 }
					 HSMUSize[iHSMU] = HSMUSize[iHSMU]*scale;
				 }
				 // From here the UAAR slot holds agricultural area and the TOTA slot the cell
				 // count; HSMUSize becomes the cell count, which is the capacity calculate works
				 // against.
				 oriLevels[iHSMU][UAARindex] = HSMUSize[iHSMU];
				 oriLevels[iHSMU][TOTAindex]= nCells[iHSMU][TOTAindex];
				 HSMUSize[iHSMU] = nCells[iHSMU][TOTAindex];
				
				 // Both grassland types are merged into GRAS and cleared, so grass is placed as
				 // one cover type; GRAE and GRAI were already counted in the agricultural area.
				 oriLevels[iHSMU][GRASindex] = oriLevels[iHSMU][GRAIindex]+oriLevels[iHSMU][GRAEindex];
				 oriLevels[iHSMU][GRAEindex] = 0;
				 oriLevels[iHSMU][GRAIindex] = 0;
			
				 // The non-agricultural rest (cells minus UAAR) is split over OTHR, FORR and SHRU
				 // in proportion to their data. With 100 cells, UAAR 70, OTHR 5, FORR 10 and SHRU
				 // 0, the rest of 30 gives a scale of 30/15 = 2, so OTHR becomes 10 and FORR 20. A
				 // zero or negative rest sets all three to zero.
				 float scale = oriLevels[iHSMU][OTHRindex]+oriLevels[iHSMU][FORRindex]+oriLevels[iHSMU][SHRUindex];
				 
				 if ((oriLevels[iHSMU][TOTAindex]-oriLevels[iHSMU][UAARindex])== 0){
					 scale = 0;
				 }
				 else if ((oriLevels[iHSMU][TOTAindex]-oriLevels[iHSMU][UAARindex])<0){
					 System.out.println(iHSMU+" < 0 "+(oriLevels[iHSMU][TOTAindex]-oriLevels[iHSMU][UAARindex]));
					 scale = 0;
				 }
				 else if (scale > 0) scale = (oriLevels[iHSMU][TOTAindex]-oriLevels[iHSMU][UAARindex])/scale;
				 
				 oriLevels[iHSMU][OTHRindex] = oriLevels[iHSMU][OTHRindex]*scale;
				 oriLevels[iHSMU][FORRindex] = oriLevels[iHSMU][FORRindex]*scale;
				 oriLevels[iHSMU][SHRUindex] = oriLevels[iHSMU][SHRUindex]*scale;
				 // If all three end at zero, the whole rest goes to OTHR, and never a negative
				 // amount.
				 if (oriLevels[iHSMU][OTHRindex]+
				     oriLevels[iHSMU][FORRindex]+
				     oriLevels[iHSMU][SHRUindex] == 0){
				 	oriLevels[iHSMU][OTHRindex] = Math.max(oriLevels[iHSMU][TOTAindex]-oriLevels[iHSMU][UAARindex],0);
				 }
				 // TOTA and UAAR only carried bookkeeping and are cleared so that nothing places
				 // them.
				 oriLevels[iHSMU][TOTAindex]=0;
				 oriLevels[iHSMU][UAARindex]=0;
				 for (int iCrop = 0; iCrop < nCrop; iCrop ++){
					 // Regional totals cover only types found in XOBS plus OTHR, the same set that
					 // calculate and the placement loops work on.
					 if (cropIndices[iCrop] != -1 || iCrop == OTHRindex) regLevels[iCrop] = regLevels[iCrop] +  oriLevels[iHSMU][iCrop];
				 }
				 nCells[iHSMU][TOTAindex] =0;
				 nCells[iHSMU][UAARindex] =0;
			 }
			 printOriLevels(); 
			 
			 debug=false;
			 // calculate must follow the unit loop, so that nCells holds whole counts before any
			 // placement.
			 calculate();
			 Vector <Integer> done = new Vector<Integer>();
			 
			 // Takes the clustered types in descending endRaster order, each once. With init's
			 // settings and all four types present, the order is FORR, OTHR (tied at 200, the
			 // lower position first), GRAS, SHRU.
			 int maxCrop = 0;
			 while (maxCrop != -1){
				 maxCrop = -1;
				 int maxEndRaster =0;
				 for (int iCrop = 0; iCrop < nCrop; iCrop ++){	
						
						 if ( (cropIndices[iCrop] != -1||iCrop == OTHRindex)&&
							    endRaster[iCrop] > maxEndRaster &&
							    ! done.contains(iCrop)){
							 maxEndRaster = endRaster[iCrop];
							 maxCrop=iCrop;
						 }
				 }
				 
				 if (maxCrop != -1){
					 done.add(maxCrop);
					 myAgpRaster.setInfoText(curRegCode+" distributeCluster "+capriCrops[maxCrop]);
					 distributeCluster(maxCrop,startRaster[maxCrop],endRaster[maxCrop],
					 startDisperse[maxCrop],endDisperse[maxCrop]);
					 // Cells stored as -2 are the gaps distributeCluster leaves;
					 // resetCoverType(-2) is called after each type's pass.
					 myAgpRaster.resetCoverType(-2);
				 }
			 }

			 // What the cluster passes did not place, including every type without cluster
			 // settings, is scattered at random over the empty cells.
			 for (int iCrop = 0; iCrop < nCrop; iCrop ++){
				 if (cropIndices[iCrop] != -1||iCrop == OTHRindex){
					 distributeRandom(iCrop);
				 }
			 }
		 
			 myAgpRaster.draw();
			
			 printOriLevels();
			 printCells();
			 debug = false;
			
		 }
	}
	
	/**
	 * Prints the regional rests and each unit's levels and capacity, but only while debug is true.
	 */
	public void printOriLevels(){ 
		if  (! debug) return;
		 System.out.print("Region ");
		 for (int iCrop = 0; iCrop < nCrop; iCrop ++){
		 	System.out.print(DF.format(regLevels[iCrop])+" ");
		 }
		 System.out.print("\n");
		 for (int iHSMU=0;iHSMU<nHSMU;iHSMU++){
			 System.out.print("HSMU = "+HSMUNames.get(iHSMU)+" ");
			 for (int iCrop = 0; iCrop < nCrop; iCrop ++){
				 System.out.print(DF.format(oriLevels[iHSMU][iCrop])+" ");
			 }
			 System.out.print(DF.format(HSMUSize[iHSMU])+" ");
			 System.out.print("\n");
		 }
	}
	
	/**
	 * Prints the remaining cell counts per unit and type, but only while debug is true.
	 */
	public void printCells(){ 
		if  (! debug) return;
		for (int iHSMU=0;iHSMU<nHSMU;iHSMU++){
			 System.out.print("HSMU = "+HSMUNames.get(iHSMU)+" ");
			 for (int iCrop = 0; iCrop < nCrop; iCrop ++){
				 System.out.print(nCells[iHSMU][iCrop]+" ");
			 }
			 System.out.print("\n");
		 }
	}
	
	
	/**
	 * Places coverType in clusters. It repeatedly picks a start unit, seeds a cell at one of that
	 * unit's polygon centroids and fills rings of growing rasterDistance around the seed, leaving
	 * random gaps. It stops when nothing is left to place, when no seed is found or when the seed
	 * repeats.
	 */
	public void distributeCluster(int coverType,int startRaster, int maxRaster,float startDens,float endDens){
		Random r = new Random();
		int nCellsLeft=0;
		int nEmptyCells;
		for (int iHSMU = 0; iHSMU < nHSMU; iHSMU++){
			nCellsLeft +=nCells[iHSMU][coverType];
		}
		int[] emptyCells= this.myAgpRaster.getEmptyCells();
		 
		nEmptyCells = emptyCells.length;
		System.out.println("Cluster = "+capriCrops[coverType]+" nCellsLeft = "+nCellsLeft+" nEmptyCells = "+nEmptyCells);
		// The count cannot exceed the number of empty cells available when the pass starts.
		nCellsLeft = Math.min(nEmptyCells,nCellsLeft);
		
		int oldCell = -1;
	
		int startHSMU = 0;
		Vector <Integer> usedHSMUs = new Vector<Integer>(); 
		Vector <Integer> usedCells = new Vector<Integer>(); 
		while ((nCellsLeft > 0)&&(startHSMU != -1)){
			startHSMU = -1;
			int maxCells = 0;
			// Start units are taken in descending order of remaining cells, and each is taken only
			// once.
			for (int iHSMU = 0; iHSMU < nHSMU; iHSMU++){
				
				if ((nCells[iHSMU][coverType] > maxCells)&&
				 	(!usedHSMUs.contains(iHSMU)) 
				   ){
					startHSMU = iHSMU;
					maxCells = nCells[iHSMU][coverType];
				}
			}
			if (startHSMU != -1) usedHSMUs.add(startHSMU);
			// Once every unit with remaining cells has served as a start, the unit with the most
			// remaining cells is chosen again, even though it was used before.
			if (startHSMU == -1){
				for (int iHSMU = 0; iHSMU < nHSMU; iHSMU++){
					if (nCells[iHSMU][coverType] > maxCells){
						startHSMU = iHSMU;
						maxCells = nCells[iHSMU][coverType];
					}
				}
			}
			
			myAgpRaster.setInfoText(curRegCode+" distributeCluster "+capriCrops[coverType]+" "+nCellsLeft);
			int iCell; 
			longIds.get(HSMUNames.get(startHSMU));
			myAgpRaster.debug=true;
			
			iCell = -1;
			
			// seed the cluster at the centroid of an unused polygon of the start HSMU
			for (int iPol = 0; iPol < nPol; iPol++){
				if (myAgpGeometry.getRegIdToPol(iPol).equals(HSMUNames.get(startHSMU))) {
					iCell = myAgpRaster.getCell(
							myAgpGeometry.getCentroidX(iPol),
							myAgpGeometry.getCentroidY(iPol));
					// A centroid cell already used as a seed is skipped and the unit's next
					// polygon is tried; iCell still keeps the skipped cell.
					if (usedCells.contains(iCell)) continue; 
					usedCells.add(iCell);
					// A store returning 0 counts as a placement and lowers both counters.
					if (myAgpRaster.store(iCell,coverType, 0) == 0){
						nCells[startHSMU][coverType] --;
						nCellsLeft --;
					}
					break;
				}
			}
		
			if (iCell == -1){
				for (int iPol = 0; iPol < nPol; iPol++){
					if (myAgpGeometry.getRegIdToPol(iPol).equals(HSMUNames.get(startHSMU))) {
						emptyCells= this.myAgpRaster.getEmptyCellsForHSMU(startHSMU);
						iCell = emptyCells[r.nextInt(emptyCells.length)];
						if (myAgpRaster.store(iCell,coverType, 0) == 0){
						nCells[startHSMU][coverType] --;
						nCellsLeft --;
						}
					}
				}
			}
				
			// Without a seed the pass ends; distributeRandom later places what remains.
			if (iCell == -1) {
				return;
			}
			this.myAgpRaster.debug=false;
			// A seed equal to the previous one ends the pass, so the same cluster is not grown
			// again.
			if (iCell == oldCell) return;
			oldCell = iCell;
			// Rings run from startRaster to maxRaster-1 for as long as cells remain to be placed.
			for (int rasterDistance=startRaster;(nCellsLeft > 0)&&(rasterDistance<maxRaster);rasterDistance++){
				emptyCells = myAgpRaster.getNearCells(iCell,rasterDistance,coverType,nCells);
				
				nEmptyCells = emptyCells.length;
				int nTries = Math.min(emptyCells.length,nCellsLeft);
				// probability of leaving a gap grows with the distance from the seed cell
				float curDens = startDens + rasterDistance * (endDens - startDens)/(maxRaster-startRaster);
				// With OTHR's settings (1, 200, 0.05, 0.25) the gap probability is about 0.051 at
				// distance 1, 0.1505 at 100 and 0.25 at 199.
				while (nTries>0){
					int curCellIndex = r.nextInt(emptyCells.length);
					int curCell = emptyCells[curCellIndex];
					int setType;
					float randomDens = r.nextFloat();
					// A gap stores -2 instead of the type; it uses up a try but lowers no count.
					if (randomDens<curDens) setType = -2;
					else setType = coverType;
						 
					// nTries falls only when store returns 0, so failed draws are repeated.
					if (myAgpRaster.store(curCell,setType,0) == 0){
						if (setType == coverType){
							// The cell may belong to a unit other than the start unit, so the
							// count of the unit owning the cell is lowered.
							int curHSMU = myAgpRaster.getHSMU(curCell);
 							nCells[curHSMU][coverType] --;
							nCellsLeft--;
						}
						nTries --;
					}
				}
			}
		}
		System.out.println("Normal end, "+capriCrops[coverType]);
		return;
	}
	
	
	
	/**
	 * Places the remaining cells of coverType on cells drawn at random from the empty-cell list
	 * taken at the start, capped by that list's length. A draw whose store does not return 0 is
	 * repeated, and each success lowers the count of the unit that owns the cell.
	 */
	public void distributeRandom(int coverType){
		myAgpRaster.setInfoText(curRegCode+" distributeRandom  "+capriCrops[coverType]);
		int nCellsLeft=0;
		for (int iHSMU = 0; iHSMU < nHSMU; iHSMU++){
			nCellsLeft +=nCells[iHSMU][coverType];
		}
		int[] emptyCells= this.myAgpRaster.getEmptyCells();
		int nEmptyCells = emptyCells.length;
		System.out.println("Random  = "+capriCrops[coverType]+" nCellsLeft = "+nCellsLeft+" nEmptyCells = "+nEmptyCells);
		nCellsLeft = Math.min(nEmptyCells,nCellsLeft);
		Random r = new Random();
		int curCellIndex,curCell;
		while (nCellsLeft>0){
			curCellIndex = r.nextInt(emptyCells.length);
			curCell = emptyCells[curCellIndex];
			if (myAgpRaster.store(curCell,coverType,0) == 0){
				int curHSMU = myAgpRaster.getHSMU(curCell);
				nCells[curHSMU][coverType] --;
				nCellsLeft--;
			}
		}
	}
	

 
	/**
	 * Turns the fractional levels into whole cell counts by largest remainder. Each unit first
	 * gets the integer part of every level; in a unit of 10 cells, levels 3.6 and 5.7 give 3 and
	 * 5, with rests 0.6 and 0.7 and 2 cells left over. The leftover cells then go one at a time to
	 * the type with the highest regional rest, and within it to the unit with the highest rest
	 * that still has capacity.
	 */
	public void calculate(){
		float sumArea; 
		nCellsLeft = 0;
		for (int iHSMU = 0; iHSMU < nHSMU; iHSMU ++){
			sumArea = 0;
			for (int iCrop = 0; iCrop < nCrop; iCrop ++){
				if (cropIndices[iCrop] != -1 || iCrop == OTHRindex){
					nCells[iHSMU][iCrop] = (int) Math.floor(oriLevels[iHSMU][iCrop]);				
					sumArea +=  nCells[iHSMU][iCrop];
					regLevels[iCrop] = regLevels[iCrop] -  nCells[iHSMU][iCrop];
					oriLevels[iHSMU][iCrop] = oriLevels[iHSMU][iCrop] - nCells[iHSMU][iCrop];
				}
			}
			HSMUSize[iHSMU] = HSMUSize[iHSMU] - sumArea;
			
			
			// The compound assignment casts to int, so each unit's float capacity is truncated
			// into the int total as it is added.
			nCellsLeft += HSMUSize[iHSMU];
			if (HSMUSize[iHSMU] <0){
				System.out.println("error in first calculation step for HSMU "+iHSMU+", level < 0 = "+HSMUSize[iHSMU]);
			}
		}
		
		printCells();
		printOriLevels();
		int iCrop;
		// hand out the remaining cells one by one to the largest fractional rests
		while (nCellsLeft > 0){ 
			iCrop = findCropWithHighestRest();
			if (iCrop == -1) return;
			int iHSMU = findHSMUWithHighestRestforCrop(iCrop);
			// No HSMU has capacity left for this crop, so its regional rest is set to -1, which
			// excludes it, and another crop is chosen.
			if (iHSMU == -1) {
				regLevels[iCrop] = -1;
				continue;
			}
			// Each assignment lowers the type's, the unit's and the regional rest by one, so rests
			// can turn negative and drop behind those of other types.
			nCells[iHSMU][iCrop] = nCells[iHSMU][iCrop] + 1;
			nCellsLeft--;
			regLevels[iCrop] = regLevels[iCrop] -   1;
	 
			HSMUSize[iHSMU] = HSMUSize[iHSMU] - 1;
			oriLevels[iHSMU][iCrop] = oriLevels[iHSMU][iCrop] - 1;
			printCells();
			printOriLevels();
		}
		return;
	}
	
	
	/**
	 * Returns the type with the largest regional rest, the lower position on ties. Only rests
	 * above -1 qualify, so the -1 mark from calculate excludes a type, and the result is -1 once
	 * every type is excluded.
	 */
	protected int findCropWithHighestRest(){
		int iHighestCrop=-1;
		float highestRest=-1;
		for (int iCrop = 0;iCrop < this.nCrop;iCrop ++){
			if (regLevels[iCrop] > highestRest){
				iHighestCrop=iCrop;
				highestRest = regLevels[iCrop];
			}
		}
		return(iHighestCrop);
	}
	

	/**
	 * Returns the unit with the largest rest for iCrop among units with free capacity (HSMUSize
	 * above 0), or -1 if no unit has capacity.
	 */
	protected int findHSMUWithHighestRestforCrop(int iCrop){
		int iHighestHSMU=-1;
		float highestRest=-1;
		for (int iHSMU = 0;iHSMU < this.nHSMU;iHSMU ++){
			if ((oriLevels[iHSMU][iCrop] > highestRest)&&(HSMUSize[iHSMU] > 0) ){
				iHighestHSMU=iHSMU;
				highestRest = oriLevels[iHSMU][iCrop];
			}
		}
		return(iHighestHSMU);
	}
	
	
    /**
     * Builds the File and Options menus; Initialize, Run and Configure act through the static
     * frame.
     */
    protected JMenuBar createMenu() {
        JMenuBar menubar = new JMenuBar();
        myJMenu fileMenu =  new  myJMenu("File");
        
        myJMenuItem exitItem = new myJMenuItem("Exit");
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        fileMenu.add(exitItem);
        
        myJMenuItem inputDir = new myJMenuItem("Set input directory and file mask");
        inputDir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// The input is a path pattern whose .. is later replaced by the first two letters
            	// of the region filter; cancelling keeps the old pattern.
            	String newFilter = JOptionPane.showInputDialog(
            			"Please input the region(s) to work for\n (e.g.\\capri\\results\\capdis\\XOBS_.._0202.gdx)", 
            			gdxFileFilter);
            	if (newFilter != null) gdxFileFilter = newFilter;
            }
        });
        fileMenu.add(inputDir);
        
        myJMenuItem initItem = new myJMenuItem("Initialize");
        initItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	String regFilter = JOptionPane.showInputDialog(
            			"Please input the region(s) to work for\n (e.g. IR for all Irish regions, for IR011 for a single one)");
            	// The first two characters of the filter select both files. For IR011 and the
            	// default pattern, the GDX file is ...XOBS_IR_0202.gdx and the zip is IR.ZIP in
            	// the working directory.
            	if (regFilter == null || regFilter.length() < 2) return;
            	String MS = regFilter.substring(0,2);
            	int iPos = gdxFileFilter.indexOf("..");
            	String gdxFileName = iPos == -1 ? gdxFileFilter : gdxFileFilter.substring(0,iPos)+MS+gdxFileFilter.substring(iPos+2);
            	System.out.println("gdxFileName = "+gdxFileName);
            	if (! (new File(gdxFileName)).exists()){
        			String warning = "File with crop share info '"+gdxFileName+"' not found ";
        			JOptionPane.showMessageDialog(frame, warning);
            	}
            	else{
            		frame.init(gdxFileName,MS+".ZIP",regFilter);
            	}
            }
        });
        fileMenu.add(initItem);
        
        myJMenuItem runItem = new myJMenuItem("Run");
        runItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// NUTSII is null until init() has loaded the geometry, so it serves as the
            	// initialised check.
            	if (NUTSII == null) JOptionPane.showMessageDialog(frame, "not yet initialized");
            	else frame.run();
            }
        });
        fileMenu.add(runItem);
                
        menubar.add(fileMenu);
        myJMenu OptMenu = new myJMenu("Options");
        myJMenuItem confItem = new myJMenuItem("Configure");
        confItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Configure, like Run, needs a completed init.
            	if (NUTSII == null) JOptionPane.showMessageDialog(frame, "not yet initialized");
            	else{
            		AssignPreDLG APD = new AssignPreDLG(frame);
            		APD.show(frame);
            	}
            }});
        OptMenu.add(confItem);
        myJMenuItem versionItem = new myJMenuItem("Version");
        versionItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Shows AssignPreVersion.txt from the working directory in a scrollable dialog;
            	// nothing happens when the file is absent.
            	File VersionFile = new File("AssignPreVersion.txt");
        		if(VersionFile.exists()){
        			System.out.println("file found");
        			JDialog MyJDialog = new JDialog(frame);
        			JTextPane myJTextArea = new JTextPane();
        			MyJDialog.add(new JScrollPane(myJTextArea));
        			MyJDialog.setPreferredSize(new Dimension(500,650));
        			MyJDialog.setMinimumSize(new Dimension(500,650));
        			MyJDialog.setMaximumSize(new Dimension(700,750));
        			MyJDialog.setTitle("Version Information");
        			MyJDialog.setLocation(200, 200);
        			MyJDialog.setLocation(200, 200);
        			String strTemp;
        			String strOut = "";
        			try{
        				BufferedReader objBrIn = null;
        				objBrIn = new BufferedReader(new FileReader("AssignPreVersion.txt"));
        				while((strTemp = objBrIn.readLine()) != null){
        					strOut = strOut + strTemp + "\n";
        			      }
        				objBrIn.close();
        			} catch (IOException e1) {
        				e1.printStackTrace();
        			}
        			myJTextArea.setText(strOut);
        			MyJDialog.pack();
        			MyJDialog.setVisible(true);
        		}
	        	}  
        });
        OptMenu.add(versionItem);
        
        menubar.add(OptMenu);
        return menubar;
    }

    /**
     * Default path pattern; the two dots mark where the region prefix is inserted.
     */
    String gdxFileFilter = "\\capri\\results\\capdis\\XOBS_.._0202.gdx";
    
	/**
	 * Menu item styled with the frame's shared colours and a bold font.
	 */
	protected class myJMenuItem extends JMenuItem{
		private static final long serialVersionUID = 1L;
	    myJMenuItem(String title){  
	    	super(title);
	    	setBackground(creme);
	    	setForeground(darkBlue);
	    	setFont(getFont().deriveFont(Font.BOLD));
        }
    }
   protected class myJMenu extends JMenu{
	   private static final long serialVersionUID = 1L;
	    myJMenu(String title){  
	    	super(title);
	    	setBackground(creme);
	    	setForeground(darkBlue);
	    	setFont(getFont().deriveFont(Font.BOLD));  
        }
     }
    /**
     * Creates the single frame, stores it in frame for the listeners and shows it; pack after
     * setSize resizes the frame to its components' preferred sizes.
     */
    public static void main(String[] args){
	    frame = new AssignPre();
	    frame.setTitle("Test of 100x100 m land cover algorithm"); 
	    frame.addWindowListener(new WindowAdapter(){
	       public void windowClosing(WindowEvent e) { 
	           System.exit(0);
		   }
		});
	    
    	Toolkit tk = Toolkit.getDefaultToolkit();     
    	Dimension screen = tk.getScreenSize();  
    	int fw = (int)screen.getWidth();
    	int fh = (int)screen.getHeight();
    	System.out.println("fh = "+fh+" fw = "+fw);
    	frame.setSize(fw,fh);
    	
    	frame.pack();       
	    frame.setVisible(true);
    }
}
