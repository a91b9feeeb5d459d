/*
 * Converts a delimited data file and a header file of column names into a GDX file. Each nonzero
 * numeric cell becomes a record of parameter DATA, indexed by a row key and a column name. Sets
 * describe the keys, the columns and the cross mappings. creategdxfile drives the whole run: it
 * reads the header into CODEDESC, streams the data lines, builds each row key from up to six key
 * columns and writes DATA. It also keeps the first line seen for every key in static maps, and the
 * later set-writing loops split those lines again. The setters for delimiter, dimension count,
 * cross-set indices and names, third dimension and CAPRI flag must all run before creategdxfile,
 * which reads those fields directly. Every GDX symbol is written as a start call, element writes
 * through write_Set_ohnedef and a closing DataWriteDone, using the shared static buffers
 * stringData and doubleData.
 */
package de.brisavia.csvtogdx;

import com.gams.api.gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class FADNtoGDX {


	
	/**
	 * Column names from the header file, in file order, so index i matches field i of every split
	 * data line. It is static, so each creategdxfile call replaces it for every instance and for
	 * getCODE.
	 */
	public static String[] CODEDESC=null;
	private gdx gdxJava;
	/**
	 * Shared record buffers reused for every GDX write: stringData holds the index elements (at
	 * most three are filled) and doubleData[0] holds the value or set-text index. An entry keeps
	 * its old content until it is overwritten or nulled.
	 */
	static String[] stringData = new String[10];
	static double[] doubleData = new double[10];
	
	// Tabelle mit allen FADN Infos stehen
	public static HashMap<String, Integer> HTableReg=new HashMap<String, Integer> ();
	/**
	 * HTableOtherinfo maps each row key to the masked text of the first data line that produced
	 * it, and HTableReg holds the same keys. The set loops split the stored line again to fetch
	 * key, cross-set and dimension columns. The maps are static, so keys from earlier runs in the
	 * same JVM remain in them.
	 */
	public static HashMap<String, String> HTableOtherinfo=new HashMap<String, String> ();
	/**
	 * Filled by getNUTS02A1String with keys whose NUTS2 field is empty and has no fallback,
	 * storing their line; it is written as set MissingNuts2 at the end.
	 */
	public static HashMap<String, String> HTableMissingNuts2=new HashMap<String, String> ();
	public static HashMap<String, String> HTableMissingNuts3=new HashMap<String, String> ();
	/**
	 * Column code to description text, loaded from the file given by setCodeFileDesc; the first
	 * entry for a code wins.
	 */
	public static HashMap<String, String> Codedes =new HashMap<String, String> ();
	
	static String Codefile;
	static String Datafile;
	
	
	/**
	 * Zero-based column positions of the key parts; -1 leaves a part out. With these values the
	 * key joins columns 1, 4, 9, 2, 3 and 5 in that order, and the KEY1…KEY6 sets index stored
	 * lines with the same positions.
	 */
	static int key1=1;
	static int key2=4;
	static int key3=9;
	static int key4=2;
	static int key5=3;
	static int key6=5;
	
	/**
	 * The six trimmed, space-free key parts of the current line, in key1…key6 order.
	 */
	private String[] KeyArray=new String[6];

	/**
	 * True only when all six key positions are equal. The row key is then the key1 column alone,
	 * and the KEY_KEY1_KEY2 and KEY1…KEY6 sets are not written.
	 */
	private boolean mergekey=false;
    /**
     * -1 switches a cross set off; otherwise the value is a zero-based column. The setCrossSetN
     * setters change each field together with its slot in CrosssetArray.
     */
    private int CrossSet1Index=-1;
    private int CrossSet2Index=-1;
    private int CrossSet3Index=-1;
    private int CrossSet4Index=-1;
    private int CrossSet5Index=-1;
    private int CrossSet6Index=-1;
    
    
    /**
     * Mirrors CrossSet1Index…CrossSet6Index by position, for the domain-set loop near the end of
     * creategdxfile.
     */
    private int[] CrosssetArray=new int[6];
	
	public static final int maxdim = 20;        /* Maximum dimension */
	
	
	
/* value types for get/set function */
	public static final int val_level    = 0;
	public static final int val_marginal = 1;
	public static final int val_lower    = 2;
	public static final int val_upper    = 3;
	public static final int val_scale    = 4;
	public static final int val_max      = 5;

/* special values */
	public static final int sv_und      =0;         /* sv undefined */
    public static final int sv_na       =1;         /* x numb not appl */
    public static final int sv_pin      =2;         /* x numb positive inf */
    public static final int sv_min      =3;         /* x numb negative inf */
    public static final int sv_eps      =4;         /* x numb is eps */
    public static final int sv_normal   =5;         /* x numb normal value */
    public static final int sv_acronym  =6;         /* x numb acronym */
    public static final int sv_max     =7;          /* maximum special value  */


/* data types */
    public static final int dt_set      =0;         /* data type set */
    /**
     * Data-type codes in GDX numbering: DATA is started with type 1 (dt_par) and every other
     * symbol with type 0 (dt_set).
     */
    public static final int dt_par      =1;         /* data type parameter */
    public static final int dt_var      =2;         /* data type variable */
    public static final int dt_equ      =3;         /* data type equation */
    public static final int dt_alias    =4;         /* data type alias */
    public static final int dt_max      =5;         /* maximum type */
    
   
   
/* special values */
    public static final double sv_valund     =1.0e300;
    /**
     * Double encodings of the special values; creategdxfile and getDoubleData store sv_valna for a
     * cell that holds only '.'.
     */
    public static final double sv_valna      =2.0e300;
    public static final double sv_valpin     =3.0e300;
    public static final double sv_valmin     =4.0e300;
    public static final double sv_valeps     =5.0e300;
    public static final double sv_valacronym =1.0e301;


	/**
	 * Fields of the data line being processed, after quote masking and splitting with Delimiter.
	 */
	static String[] LINE;
	/**
	 * Path of the optional code description file; a null path or a file that does not exist leaves
	 * Codedes unchanged.
	 */
	private String CodeFileDesc;
	/**
	 * Number of DATA index positions: 2 gives (key, column), and 3 adds the Dim3Index field as the
	 * third index.
	 */
	private int GDXnumberDIM;
	/**
	 * Holds the delimiter already passed through Pattern.quote, so every split treats it
	 * literally.
	 */
	private String Delimiter;
    /**
     * Default symbol names for the cross sets; the name setters replace '#' with '_'.
     */
    private String CrossSet1Name="CrossSet1";
    private String CrossSet2Name="CrossSet2";
    private String CrossSet3Name="CrossSet3";
    private String CrossSet4Name="CrossSet4";
    private String CrossSet5Name="CrossSet5";
    private String CrossSet6Name="CrossSet6";

    /**
     * Assigned only in the _CSV branches; the other branches declare a local of the same name,
     * which shadows this field.
     */
    String CodeDestxt="";
    /**
     * Entries hold the default names until the matching name setter runs.
     */
    String[] CrossSetNameArray={CrossSet1Name, CrossSet2Name, CrossSet3Name, CrossSet4Name, CrossSet5Name, CrossSet6Name};
	/**
	 * When true, country-code replacements and NUTS0/NUTS2/A1 translation are applied and the
	 * extra _CSV and FDNEW sets are written. This requires CrossSet1Index and CrossSet2Index to be
	 * valid columns.
	 */
	private boolean Apply_CAPRI_Specifics;
	private String Dim3Name;
	/**
	 * Column used as the third DATA index and as the third element of
	 * KEY_TO_<CrossSet2Name>_<Dim3Name>. As an int field it starts at 0, not -1.
	 */
	private int Dim3Index;
   
	/**
	 * Must run before creategdxfile for COLUMN elements to carry descriptions.
	 */
	public void setCodeFileDesc(String codeFileDesc) {
		CodeFileDesc=codeFileDesc;
		
	}
    
    /**
     * Does no setup; all configuration comes through setters that must run before creategdxfile.
     */
    public FADNtoGDX () throws FileNotFoundException {
    };
    
	
	/**
	 * Writes one GDX file per call. Preconditions: setDelimiter has run, since a null Delimiter
	 * fails at the first split; every key and cross-set index is below the field count of each
	 * data line; and gdxfilename can be opened for writing. A failed header read throws an
	 * IOException wrapping the cause, and a missing data file rethrows FileNotFoundException.
	 */
	public void creategdxfile(String Datafile,String Codefile,String gdxfilename) throws IOException {
		gdxJava=new gdx();
		String[] msg = new String[1];
		// Loads the GDX library from the working directory; msg receives the library's message
		// text.
		gdxJava.CreateD(".", msg);
		// ##########################################################
		// Auslesen der Codefile
		 
		if ( key1==key2 & key2==key3 & key3==key4 & key4==key5 & key5==key6 ) {
		mergekey=true;
		} else {
			mergekey=false;
		}  

			BufferedReader br = null;
			try {
				// Header lines are appended without a separator. A header spread over several
				// lines must therefore end each line with the delimiter, or the last name of one
				// line merges with the first name of the next.
				br = new BufferedReader(new FileReader(Codefile));
				String line;
				String sline="";
				int iline=0;
				while ( (line = br.readLine() ) != null ) {
					sline = sline + line ;
					iline=iline+iline;
					
				}
				// Strips all double quotes and spaces before splitting, so the header "A1", "SIZE"
				// with ',' gives [A1, SIZE]. split drops trailing empty names.
				CODEDESC=sline.replace("\"", "").replace(" ", "").split(Delimiter);
				br.close();	
			} catch (Exception exc ) {
				 System.err.print(exc.getMessage());
				 throw new IOException(exc);
				 
			}
			// ###################################
			//Write DATA Export in GDX
			ExportinGDXStart(gdxfilename, true);
			String key="";
			try {
				br = new BufferedReader(new FileReader(Datafile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			}
			int allline=0;
			String line;
			try {
			while ( (line = br.readLine() ) != null ) {
				 allline=allline+1;
				 
				 // Suche " und "" und , und ändere "," in " "
				 String newline="";
				  // Toggles at each double quote; while it is true, a delimiter character is
				  // replaced by a space. So a,"x,y",b becomes a,"x y",b and splits into three
				  // fields, with the quotes kept.
				  boolean isGänse=false;
				  for (int il=0; il < line.length(); il++ ) {
					 String char1=line.substring(il, il+1);
					 if (char1.equals("\"") ) {
						 if (isGänse) {
							 isGänse=false;
						 } else {
							 isGänse=true;
						 }
					 }
					 // Delimiter holds the quoted form, so it is compared with the quoted single
					 // character; only a one-character delimiter can match here.
					 if (Delimiter.equals(Pattern.quote(char1)) & isGänse) {
						 newline=newline+" ";
					 } else {
						 newline=newline+char1;
					 }
				 }
				 
				 // HTableOtherinfo stores this masked line, so later splits of stored lines see
				 // the same fields as this pass.
				 line=newline;
				 
			
				 
				 String key1_st="";
				 String key2_st="";
				 String key3_st="";
				 String key4_st="";
				 String key5_st="";
				 String key6_st="";
				 // String.split matches the delimiter literally and drops trailing
				 // empty fields. A line ending in empty fields can therefore be shorter than the
				 // header, which is reported below, and indexing a missing key column throws.
				 LINE = newline.split(Delimiter);
				// #####
				 if ( key1!=-1 ) key1_st=String.valueOf(LINE[key1]).trim().replace(" ", ""); else key1_st="";
				 // Each key part is trimmed and loses all inner spaces, so " 12 3 " becomes "123".
				 // A position of -1 gives an empty part.
				 KeyArray[0]=key1_st;
					if ( key2!=-1 ) key2_st=String.valueOf(LINE[key2]).trim().replace(" ", ""); else key2_st="";
					KeyArray[1]=key2_st;
					if ( key3!=-1 ) key3_st=String.valueOf(LINE[key3]).trim().replace(" ", ""); else key3_st="";
					KeyArray[2]=key3_st;
					if ( key4!=-1 ) key4_st=String.valueOf(LINE[key4]).trim().replace(" ", ""); else key4_st="";
					KeyArray[3]=key4_st;
					if ( key5!=-1 ) key5_st=String.valueOf(LINE[key5]).trim().replace(" ", ""); else key5_st="";
					KeyArray[4]=key5_st;
					if ( key6!=-1 ) key6_st=String.valueOf(LINE[key6]).trim().replace(" ", ""); else key6_st="";
					KeyArray[5]=key6_st;
					 
					 // Joins the non-empty parts with '_' in key order, skipping empty ones: parts
					 // "DE", "", "7" give "DE_7". An empty first part makes the key start with
					 // '_': "", "5", "7" give "_5_7".
					 if ( mergekey==false) {  
						 key="";
						 for ( int iu=0;iu<6;iu++) {
							 
							 if ( !KeyArray[iu].equals("") ) {
								 if  ( iu==0) {
									 key=KeyArray[iu]; 
								 } else {
									 key=key+"_"+KeyArray[iu];
								 }
							 }
						 }
					 } else {
						 key=key1_st;
					 }
					 
					 System.out.println("key "+key);
					 // Only the first line for each key is remembered. A later line with the same
					 // key still writes its DATA cells, but its other columns never reach the set
					 // loops.
					 if (!HTableReg.containsKey(key)) { HTableReg.put(key,0);  HTableOtherinfo.put(key, line);};
				 //######
				 if (allline % 100 ==0 ) System.out.print(allline+" done for "+new File(gdxfilename).getName()+ "\n"); 
				 
				 // A mismatch is only reported. The loop below stops at the shorter length, so
				 // extra data fields or extra header names are ignored.
				 if (CODEDESC.length!=LINE.length ) {
					 System.out.println("Number of columns in header: "+CODEDESC.length+ " -> Number of value in csv: "+LINE.length);
				 }
				 
				 for (int i1=0; i1 < Math.min(LINE.length, CODEDESC.length); i1++) {

					 // Index elements are (row key, column name), plus the Dim3Index field when
					 // GDXnumberDIM is 3.
					 stringData[0]=key;
					 stringData[1]=CODEDESC[i1];
					 
					 if (Apply_CAPRI_Specifics) {
						// Runs again for every column, which has no further effect because both
						// replacements are idempotent. It changes LINE only, not the stored line,
						// and it also alters the parsed value when i1 equals CrossSet1Index.
						LINE[CrossSet1Index] = LINE[CrossSet1Index].replace("BE", "BL").replace("LU00","BL4");
					 }
					 if ( GDXnumberDIM==3) {
							 stringData[2]=LINE[Dim3Index];
					 }
					 // A cell of just '.' becomes sv_valna. A cell that does not parse as a
					 // double, including an empty one, becomes 0.0 and is then skipped: "3,5"
					 // yields nothing, while " 2.5 " parses to 2.5 because Double.valueOf trims
					 // whitespace.
					 if (LINE[i1].trim().equals(".") ) {doubleData[0] =sv_valna; } else {
					 try { 
						 doubleData[0] = Double.valueOf(LINE[i1]); 
					 } catch (Exception e) {
						 doubleData[0] = 0.0;
					 }
					 double d=doubleData[0];
					 };
					
					 // Zero cells are never written, so DATA holds only nonzero and special
					 // values.
					 if ( doubleData[0] !=0 )  {
						 int realDataWriteOK = gdxJava.DataWriteStr(stringData, doubleData);
						 // A failed write is reported in a dialog and on stderr, and processing
						 // continues with the next cell.
						 if (realDataWriteOK == 0) {
							 JOptionPane.showMessageDialog(new JOptionPane(),"GDX open write failed");
							 System.err.print("error: GDX open write failed");
						 }
					 }
				 }
			}
			} finally {
				br.close();
			}
			// Ends the DATA symbol; each following set is then started with write_Set_def and
			// finished with write_schließen, one at a time.
			ExportinGDXclose();
			// KEY and FD get identical elements: one per distinct row key, each carrying the key
			// itself as its set text.
			write_Set_def("KEY","all Keys given in "+new File(Datafile).getName(),1);
			 for (String RI_key : HTableReg.keySet() ) {
				  stringData[0]=RI_key.trim();
				
				  // This 1 is a placeholder; write_Set_ohnedef overwrites doubleData[0] with the
				  // text index of RI_key.
				  doubleData[0] =1;	
				  write_Set_ohnedef(stringData,doubleData,RI_key);
			 }
			write_schließen();
			write_Set_def("FD","same as Key but with another name "+new File(Datafile).getName(),1);
			 for (String RI_key : HTableReg.keySet() ) {
				  stringData[0]=RI_key.trim();
				
				  doubleData[0] =1;	
				  write_Set_ohnedef(stringData,doubleData,RI_key);
			 }
			write_schließen();

			
			 if ( mergekey==false) {  
			// Three-dimensional set pairing each key with the raw key1 and key2 fields of its
			// stored line. Unlike the key parts, these values are neither trimmed nor stripped of
			// spaces.
			write_Set_def("KEY_KEY1_KEY2","JOINT KEY and KEY1("+key1+") KEY2("+key2+") from "+new File(Datafile).getName(),3);
			 for (String RI_key : HTableReg.keySet() ) {
				  stringData[0]=RI_key.trim();
				  stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[key1];
				  stringData[2]=HTableOtherinfo.get(RI_key).split(Delimiter)[key2];
				  doubleData[0] =1;	
				  write_Set_ohnedef(stringData,doubleData,RI_key);
			 }
			write_schließen();
			// Writes one element per distinct row key, so a column value shared by several keys is
			// passed once for each of them.
			write_Set_def("KEY1","all Key1 given in "+new File(Datafile).getName(),1);
			 for (String RI_key : HTableReg.keySet() ) {
				  stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter)[key1];
				
		
				  doubleData[0] =1;	
				  write_Set_ohnedef(stringData,doubleData,HTableOtherinfo.get(RI_key).split(Delimiter)[key1]);
			 }
			write_schließen();
			write_Set_def("KEY2","all Key2 given in "+new File(Datafile).getName(),1);
	 		 for (String RI_key : HTableReg.keySet() ) {
				  stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter)[key2];
				
		
				  doubleData[0] =1;	
				  write_Set_ohnedef(stringData,doubleData,HTableOtherinfo.get(RI_key).split(Delimiter)[key2]);
			 }
			write_schließen();

			write_Set_def("KEY3","all Key3 given in "+new File(Datafile).getName(),1);
	 		 for (String RI_key : HTableReg.keySet() ) {
				  stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter)[key3];
				
		
				  doubleData[0] =1;	
				  write_Set_ohnedef(stringData,doubleData,HTableOtherinfo.get(RI_key).split(Delimiter)[key3]);
			 }
			write_schließen();
			write_Set_def("KEY4","all Key4 given in "+new File(Datafile).getName(),1);
	 		 for (String RI_key : HTableReg.keySet() ) {
				  stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter)[key4];
				
		
				  doubleData[0] =1;	
				  write_Set_ohnedef(stringData,doubleData,HTableOtherinfo.get(RI_key).split(Delimiter)[key4]);
			 }
			write_schließen();
			write_Set_def("KEY5","all Key5 given in "+new File(Datafile).getName(),1);
	 		 for (String RI_key : HTableReg.keySet() ) {
				  stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter)[key5];
				
				  doubleData[0] =1;	
				  write_Set_ohnedef(stringData,doubleData,HTableOtherinfo.get(RI_key).split(Delimiter)[key5]);
			 }
			write_schließen();
			write_Set_def("KEY6","all Key6 given in "+new File(Datafile).getName(),1);
	 		 for (String RI_key : HTableReg.keySet() ) {
				  stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter)[key6];
				
	
				  doubleData[0] =1;	
				  write_Set_ohnedef(stringData,doubleData,HTableOtherinfo.get(RI_key).split(Delimiter)[key6]);
			 }
			 
			write_schließen();
			
			stringData[0]=null;
			stringData[1]=null;
			stringData[2]=null;
			 }
				
		 stringData[0]=null;
		 stringData[1]=null;
		 stringData[2]=null;
			// #############################################################################
			// Infile 1
			// KEY_A1
    		System.out.print("Code Des txt CrossSet1Index: "+CrossSet1Index);
			// Each active cross set gets KEY_TO_<name> and FD_TO_<name>, which are identical
			// two-dimensional maps from row key to that column's value. With the CAPRI flag and a
			// header name of NUTS0, NUTS2 or A1, the value comes from getNUTS02A1String instead.
			if ( CrossSet1Index!=-1) {
			write_Set_def("KEY_TO_"+CrossSet1Name,"ALL KEYS to "+CrossSet1Name+"("+CrossSet1Index+") given in "+new File(Datafile).getName(),2);
			String CodeDestxt=CODEDESC[CrossSet1Index];
			 for (String RI_key : HTableOtherinfo.keySet() ) {
				  stringData[0]=RI_key.trim();
					 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
							// only a temporary split array is changed, the stored line stays as it is
							HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet1Index]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet1Index].replace("BE","BL").replace("LU","BL4").replace("GR","EL").replace("IE","IR");
							String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet1Index);
							stringData[1]=ValueforRegion;	
					  } else {
						  stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet1Index];
					  }
				 System.out.println(stringData[0]+" "+stringData[1]);   
				  doubleData[0] =0;	
				  write_Set_ohnedef(stringData,doubleData,RI_key);
			 }
			 
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet1Name,"ALL FD to "+CrossSet1Name+"("+CrossSet1Index+") given in "+new File(Datafile).getName(),2);
		
			CodeDestxt=CODEDESC[CrossSet1Index];
			 for (String RI_key : HTableOtherinfo.keySet() ) {
				  stringData[0]=RI_key.trim();
				
				  if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
						HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet1Index]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet1Index].replace("BE","BL").replace("LU","BL4").replace("GR","EL").replace("IE","IR");
						String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet1Index);
						stringData[1]=ValueforRegion;	
				  } else {
					  stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet1Index];
				  }
					 System.out.println(stringData[0]+" "+stringData[1]);  
				  doubleData[0] =0;	
				  write_Set_ohnedef(stringData,doubleData,RI_key);
			 }
			 write_schließen();
			}
			
			stringData[0]=null;
			stringData[1]=null;
			stringData[2]=null;
			// The _CSV variants always take the raw column value without NUTS translation, so the
			// file holds both the translated and the raw mapping.
			if(Apply_CAPRI_Specifics & CrossSet1Index!=-1 ) {
				write_Set_def("KEY_TO_"+CrossSet1Name+"_CSV","ALL KEYS to "+CrossSet1Name+"("+CrossSet1Index+") given in "+new File(Datafile).getName(),2);
				for (String RI_key : HTableOtherinfo.keySet() ) {
					 stringData[0]=RI_key.trim();
					 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet1Index];
					 System.out.println(stringData[0]+" "+stringData[1]);  
					 doubleData[0] =0;	
					  write_Set_ohnedef(stringData,doubleData,RI_key);
				 }
				write_schließen();
				write_Set_def("FD_TO_"+CrossSet1Name+"_CSV","ALL KEYS to "+CrossSet1Name+"("+CrossSet1Index+") given in "+new File(Datafile).getName(),2);
				this.CodeDestxt=CODEDESC[CrossSet1Index];
				 for (String RI_key : HTableOtherinfo.keySet() ) {
					 stringData[0]=RI_key.trim();
					 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet1Index];
					 System.out.println(stringData[0]+" "+stringData[1]);  
					 doubleData[0] =0;	
					  write_Set_ohnedef(stringData,doubleData,RI_key);
				 }
				write_schließen();
			}
			
			
			
			
			stringData[0]=null;
			stringData[1]=null;
			stringData[2]=null;
			// ####################################################
            System.out.println("Code Des txt CrossSet2Index: "+CrossSet2Index);
            // Same pattern for the second cross set, except that the raw value is trimmed here.
            if ( CrossSet2Index!=-1) {
			 write_Set_def("KEY_TO_"+CrossSet2Name,"ALL KEY to "+CrossSet2Name+"("+CrossSet2Index+") given in "+new File(Datafile).getName(),2);
			 String CodeDestxt=CODEDESC[CrossSet2Index];
			 for (String RI_key : HTableOtherinfo.keySet() ) {
				  stringData[0]=RI_key.trim();
				  System.out.println(RI_key.trim());
				  if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
						String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt,CrossSet2Index);
						stringData[1]=ValueforRegion;	
				  } else {
					  stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet2Index].trim();
				  }
				  doubleData[0] =0;	
				  System.out.println("'"+stringData[0]+"','"+stringData[1]);
				  write_Set_ohnedef(stringData,doubleData,RI_key);
			 }
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet2Name,"ALL KEY to "+CrossSet2Name+"("+CrossSet2Index+") given in "+new File(Datafile).getName(),2);
			
			CodeDestxt=CODEDESC[CrossSet2Index];
			 for (String RI_key : HTableOtherinfo.keySet() ) {
				  stringData[0]=RI_key.trim();
				  System.out.println(RI_key.trim());
				  if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
						String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt,CrossSet2Index);
						stringData[1]=ValueforRegion;	
				  } else {
					  stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet2Index].trim();
				  }
				  doubleData[0] =0;	
				  System.out.println("'"+stringData[0]+"','"+stringData[1]);
				  write_Set_ohnedef(stringData,doubleData,RI_key);
			 }
			write_schließen();
            }
			stringData[0]=null;
			stringData[1]=null;
			stringData[2]=null;
			System.out.println("Code Des txt CrossSet2Index: "+CrossSet2Index);
			if( Apply_CAPRI_Specifics & CrossSet2Index!=-1 )   {
				
					write_Set_def("KEY_TO_"+CrossSet2Name+"_CSV","ALL KEY to "+CrossSet2Name+"("+CrossSet2Index+") given in "+new File(Datafile).getName(),2);
					for (String RI_key : HTableOtherinfo.keySet() ) {
						 stringData[0]=RI_key.trim();
						 System.out.println(RI_key.trim());
						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet2Index].trim();
						 doubleData[0] =0;	
						 System.out.println("'"+stringData[0]+"','"+stringData[1]);
						 write_Set_ohnedef(stringData,doubleData,RI_key);
					 }
					write_schließen();
					write_Set_def("FD_TO_"+CrossSet2Name+"_CSV","ALL KEY to "+CrossSet2Name+"("+CrossSet2Index+") given in "+new File(Datafile).getName(),2);
					this.CodeDestxt=CODEDESC[CrossSet2Index];
					 for (String RI_key : HTableOtherinfo.keySet() ) {
						 stringData[0]=RI_key.trim();
						 System.out.println(RI_key.trim());
						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet2Index].trim();
						 doubleData[0] =0;	
						 System.out.println("'"+stringData[0]+"','"+stringData[1]);
						 write_Set_ohnedef(stringData,doubleData,RI_key);
					 }
					write_schließen();
				}
			stringData[0]=null;
			stringData[1]=null;
			stringData[2]=null;
   					System.out.println("Code Des txt CrossSet3Index: "+CrossSet3Index);
   					// Third cross set; its _CSV pair below is written only when the CAPRI flag is
   					// on.
   					if ( CrossSet3Index!=-1) {	
   					write_Set_def("KEY_TO_"+CrossSet3Name,"ALL KEYs to "+CrossSet3Name+"("+CrossSet3Index+")"+" given in "+new File(Datafile).getName(),2);
   					String CodeDestxt=CODEDESC[CrossSet3Index];
   					 for (String RI_key : HTableOtherinfo.keySet() ) {
   						 System.out.println("key : "+RI_key.trim());
   						 stringData[0]=RI_key.trim();
	   					 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
							String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet3Index);
							stringData[1]=ValueforRegion;	
	   					 } else {
		   					 stringData[0]=RI_key.trim();
	   						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet3Index].trim();
	   					 }
   						 doubleData[0] =0;	
   						 write_Set_ohnedef(stringData,doubleData,RI_key);
   					 }
   					write_schließen();
   					write_Set_def("FD_TO_"+CrossSet3Name,"ALL KEYs to "+CrossSet3Name+"("+CrossSet3Index+")"+" given in "+new File(Datafile).getName(),2);
   					
   					CodeDestxt=CODEDESC[CrossSet3Index];
   					 for (String RI_key : HTableOtherinfo.keySet() ) {
   						 System.out.println("key : "+RI_key.trim());
   						 stringData[0]=RI_key.trim();
	   					 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
							String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet3Index);
							stringData[1]=ValueforRegion;	
	   					 } else {
		   					 stringData[0]=RI_key.trim();
	   						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet3Index].trim();
	   					 }
   						 doubleData[0] =0;	
   						 write_Set_ohnedef(stringData,doubleData,RI_key);
   					 }
   					write_schließen();
   					}
   					System.out.println("Code Des txt CrossSet3Index: "+CrossSet3Index);
   					if( Apply_CAPRI_Specifics )  {	
   						System.out.println("Code Des txt CrossSet3Index for CSV given CAPRI specific format is activated: "+CrossSet3Index);
	   					if ( CrossSet3Index!=-1) {	
	   					write_Set_def("KEY_TO_"+CrossSet3Name+"_CSV","ALL KEYs to "+CrossSet3Name+"("+CrossSet3Index+")"+" given in "+new File(Datafile).getName(),2);
	    					 for (String RI_key : HTableOtherinfo.keySet() ) {
	    						 System.out.println("key : "+RI_key.trim());
	    						 stringData[0]=RI_key.trim();
	    						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet3Index].trim();
	    						 doubleData[0] =0;	
	    						 write_Set_ohnedef(stringData,doubleData,RI_key);
	    					 }
    					write_schließen();
   					    write_Set_def("FD_TO_"+CrossSet3Name+"_CSV","ALL KEYs to "+CrossSet3Name+"("+CrossSet3Index+")"+" given in "+new File(Datafile).getName(),2);
    					this.CodeDestxt=CODEDESC[CrossSet3Index];
    					 for (String RI_key : HTableOtherinfo.keySet() ) {
    						 System.out.println("key : "+RI_key.trim());
    						 stringData[0]=RI_key.trim();
    						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet3Index].trim();
    						 doubleData[0] =0;	
    						 write_Set_ohnedef(stringData,doubleData,RI_key);
    					 }
    					write_schließen();
    					}
	
   						}
		
            // The fourth to sixth cross sets follow the same KEY_TO_/FD_TO_ pattern. The fourth
            // set's _CSV pair is written after the sixth, so the symbol order in the file is 4, 5,
            // 6, then 4_CSV.
            if ( CrossSet4Index!=-1) {
   					write_Set_def("KEY_TO_"+CrossSet4Name,"ALL KEYs to "+CrossSet4Name+"("+CrossSet4Index+")"+" given in "+new File(Datafile).getName(),2);
   					String CodeDestxt=CODEDESC[CrossSet4Index];
   					 for (String RI_key : HTableOtherinfo.keySet() ) {
   						 stringData[0]=RI_key.trim();
   						 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
							String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet4Index);
							stringData[1]=ValueforRegion;	
	   					 } else {
	   						 stringData[0]=RI_key.trim();
	   						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet4Index].trim();
	   					 }
   						 doubleData[0] =0;	
   						 write_Set_ohnedef(stringData,doubleData,RI_key);
   					 }
   					write_schließen();
   					write_Set_def("FD_TO_"+CrossSet4Name,"ALL KEYs to "+CrossSet4Name+"("+CrossSet4Index+")"+" given in "+new File(Datafile).getName(),2);

   					CodeDestxt=CODEDESC[CrossSet4Index];
   					 for (String RI_key : HTableOtherinfo.keySet() ) {
   						 stringData[0]=RI_key.trim();
   						 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
							String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet4Index);
							stringData[1]=ValueforRegion;	
	   					 } else {
	   						 stringData[0]=RI_key.trim();
	   						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet4Index].trim();
	   					 }
   						 doubleData[0] =0;	
   						 write_Set_ohnedef(stringData,doubleData,RI_key);
   					 }
   					write_schließen();
   					}
   				if ( CrossSet5Index!=-1) {
	   					write_Set_def("KEY_TO_"+CrossSet5Name,"ALL KEYs to "+CrossSet5Name+"("+CrossSet5Index+")"+" given in "+new File(Datafile).getName(),2);
	   					String CodeDestxt=CODEDESC[CrossSet5Index];
	   					 for (String RI_key : HTableOtherinfo.keySet() ) {
	   						 stringData[0]=RI_key.trim();
	   						 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
								String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet5Index);
								stringData[1]=ValueforRegion;	
		   					 } else {
		   						 stringData[0]=RI_key.trim();
		   						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet5Index].trim();
		   					 }
	   						 doubleData[0] =0;	
	   						 write_Set_ohnedef(stringData,doubleData,RI_key);
	   					 }
	   					write_schließen();
	   					
	   					write_Set_def("FD_TO_"+CrossSet5Name,"ALL KEYs to "+CrossSet5Name+"("+CrossSet5Index+")"+" given in "+new File(Datafile).getName(),2);
						CodeDestxt=CODEDESC[CrossSet5Index];
	   					 for (String RI_key : HTableOtherinfo.keySet() ) {
	   						 stringData[0]=RI_key.trim();
	   						 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
								String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet5Index);
								stringData[1]=ValueforRegion;	
		   					 } else {
		   						 stringData[0]=RI_key.trim();
		   						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet5Index].trim();
		   					 }
	   						 doubleData[0] =0;	
	   						 write_Set_ohnedef(stringData,doubleData,RI_key);
	   					 }
	   					write_schließen();
   					

   				}
   				if ( CrossSet6Index!=-1) {
	   					write_Set_def("KEY_TO_"+CrossSet6Name,"ALL KEYs to "+CrossSet6Name+"("+CrossSet6Index+")"+" given in "+new File(Datafile).getName(),2);
	   					String CodeDestxt=CODEDESC[CrossSet6Index];
	   					 for (String RI_key : HTableOtherinfo.keySet() ) {
	   						 stringData[0]=RI_key.trim();
	   						 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
								String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet6Index);
								stringData[1]=ValueforRegion;	
		   					 } else {
		   						 stringData[0]=RI_key.trim();
		   						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet6Index].trim();
		   					 }
	   						 doubleData[0] =0;	
	   						 write_Set_ohnedef(stringData,doubleData,RI_key);
	   					 }
	   					write_schließen();
	   					write_Set_def("FD_TO_"+CrossSet6Name,"ALL KEYs to "+CrossSet6Name+"("+CrossSet6Index+")"+" given in "+new File(Datafile).getName(),2);
						CodeDestxt=CODEDESC[CrossSet6Index];
	   					 for (String RI_key : HTableOtherinfo.keySet() ) {
	   						 stringData[0]=RI_key.trim();
	   						 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
								String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt, CrossSet6Index);
								stringData[1]=ValueforRegion;	
		   					 } else {
		   						 stringData[0]=RI_key.trim();
		   						 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet6Index].trim();
		   					 }
	   						 doubleData[0] =0;	
	   						 write_Set_ohnedef(stringData,doubleData,RI_key);
	   					 }
	   					write_schließen();
	   					

   				}
   				
   				
			if( Apply_CAPRI_Specifics  & CrossSet4Index!=-1)   {
			
			write_Set_def("KEY_TO_"+CrossSet4Name+"_CSV","ALL KEYs to "+CrossSet4Name+"("+CrossSet4Index+")"+" given in "+new File(Datafile).getName(),2);
			for (String RI_key : HTableOtherinfo.keySet() ) {
					stringData[0]=RI_key.trim();
					stringData[0]=RI_key.trim();
					 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet4Index].trim();
				  doubleData[0] =0;	
				  write_Set_ohnedef(stringData,doubleData,RI_key);
			 }
			write_schließen();
	

			write_Set_def("FD_TO_"+CrossSet4Name+"_CSV","ALL KEYs to "+CrossSet4Name+"("+CrossSet4Index+")"+" given in "+new File(Datafile).getName(),2);
			this.CodeDestxt=CODEDESC[CrossSet4Index];
			 for (String RI_key : HTableOtherinfo.keySet() ) {
					stringData[0]=RI_key.trim();
					stringData[0]=RI_key.trim();
					 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet4Index].trim();
				  doubleData[0] =0;	
				  write_Set_ohnedef(stringData,doubleData,RI_key);
			 }
			write_schließen();
			}
			
// ############ CodedeFile Description List of Code description
			System.out.println("CodeFileDesc");
// Each description line is reduced step by step: A1 'Region'; loses its spaces and gets double
// quotes, giving A1"Region";. It then loses its last character and splits on double quotes into
// [A1, Region].
if (CodeFileDesc!=null) {
			if (new File (CodeFileDesc).exists() ) {
				
				try {
					BufferedReader brr = new BufferedReader(new FileReader(CodeFileDesc));
					try {
					int err=0;
					String ss;
					while ( ( ss = brr.readLine() ) != null &  err==0 ) {
							ss = ss.replace(" ", "");
							ss = ss.replace("'", "\"");
							// An empty line makes substring throw StringIndexOutOfBoundsException,
							// which the IOException handler below does not catch. A line with no
							// quoted text fails the same way at code[1].
							ss = ss.substring(0, ss.length() - 1);
							System.out.println(" " + ss + "\n");
							String[] code=ss.replace("#", "#").split("\"");
							// The first description for a code wins; later lines with the same
							// code are ignored.
							if (!Codedes  .containsKey(code[0].trim().replace(" ", "") ) ) {
								Codedes .put(code[0].trim().replace(" ", ""), code[1].trim());
								
							}
						
						}
					} finally {
						brr.close();
					}
				} catch (IOException e) {
					// Read errors are printed and the run continues without the remaining
					// descriptions.
					e.printStackTrace();
				}
				
			}
			 }
			 
			System.out.println("Write set def 1");
			// One element per header column. It carries its description when Codedes has the exact
			// name, and the name itself otherwise. The lookup uses the untrimmed name, while the
			// element is trimmed.
			write_Set_def("COLUMN","all Column variables from "+new File(Codefile).getName(),1);
			 
			 for (int i1=0;i1<CODEDESC.length;i1++  ) {
				 stringData[0]=CODEDESC[i1].trim();		 
				 	doubleData[0] =1;
				 	String addtext="";
				 	if (Codedes.containsKey(CODEDESC[i1])    ) {
				 		addtext=Codedes.get(CODEDESC[i1]);
				 	} else {
				 		addtext=CODEDESC[i1];
				 	}
					write_Set_ohnedef(stringData,doubleData,addtext);
			 }
			 write_schließen();
		// ### Ende Code DESCRIPTION
			 // ############################################
			 //
			 System.out.println("Write set def 2");
			 // Dim3Index starts at 0, so this block runs whenever CrossSet2Index is set, unless
			 // setDim3Index(-1) was called. The set name joins CrossSet2Name and Dim3Name with
			 // '_'.
			 if ( CrossSet2Index!=-1 & Dim3Index!=-1)   {
					 write_Set_def("KEY_TO_"+CrossSet2Name+"_"+Dim3Name,"",3);
					 String CodeDestxt=CODEDESC[CrossSet2Index];
					 for (String RI_key : HTableOtherinfo.keySet() ) {
						 stringData[0]=RI_key.trim();
						 if( Apply_CAPRI_Specifics & ( CodeDestxt.equals("NUTS0") | CodeDestxt.equals("NUTS2") | CodeDestxt.equals("A1")  ))    {
							 String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt,CrossSet2Index);
							stringData[1]=ValueforRegion;	
					 	  } else {
							 stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet2Index].trim();
					 	 } 
						 // The third element is the raw Dim3Index field, untrimmed.
						 stringData[2]=HTableOtherinfo.get(RI_key).split(Delimiter)[Dim3Index];
						  doubleData[0] =0;	
						  write_Set_ohnedef(stringData,doubleData,RI_key);
					 }
					 write_schließen();
			 		}
                  if ( Apply_CAPRI_Specifics  & CrossSet2Index!=-1 & Dim3Index!=-1) {
                  write_Set_def("KEY_TO_"+CrossSet2Name+"_"+Dim3Name+"_CSV","",3);
                  for (String RI_key : HTableOtherinfo.keySet() ) {
                        stringData[0]=RI_key.trim();
                         stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter)[CrossSet2Index].trim();
                         stringData[2]=HTableOtherinfo.get(RI_key).split(Delimiter)[Dim3Index];
                        doubleData[0] =0;     
                        write_Set_ohnedef(stringData,doubleData,RI_key);
                   }
                   write_schließen();
         }
			 
			 
			// META records the input path, the output path and the creation time as set texts of
			// three elements under "workstep csvtogdx java".
			write_Set_def("META","Info",2);
			stringData[0]="workstep csvtogdx java";
			stringData[1]="Input File";
			doubleData[0] =0;	
			write_Set_ohnedef(stringData,doubleData,Datafile);		
						
			stringData[1]="Outputfile File";
			doubleData[0] =0;	
			write_Set_ohnedef(stringData,doubleData,gdxfilename);	
			
			stringData[1]="Time";
			doubleData[0] =0;	
			// The time text comes from DateUtils.now with the pattern given here.
			write_Set_ohnedef(stringData,doubleData,DateUtils.now("yyyy.MMMMM.dd GGG hh:mm aaa"));		
				write_schließen();
			 
			 
				// Domain sets cover only the first four cross sets. tempHash keeps each distinct
				// raw value of the column once: values A, B, A give elements A and B. The set
				// takes the cross-set name itself.
				for (int i1=0;i1<4;i1++ )   {
					if (CrosssetArray[i1]!=-1) {
						HashMap<String, String> tempHash   =new HashMap<String, String> ();
						for (String RI_key : HTableOtherinfo.keySet() ) {
							
							if (!tempHash.containsKey(HTableOtherinfo.get(RI_key).split(Delimiter)[CrosssetArray[i1]])) {
								 tempHash.put(HTableOtherinfo.get(RI_key).split(Delimiter)[CrosssetArray[i1]],HTableOtherinfo.get(RI_key).split(Delimiter)[CrosssetArray[i1]]);
							}
						}
						write_Set_def(CrossSetNameArray[i1],"Domain of Position "+CrosssetArray[i1]+" in FADN File",1);
						for (String temp_key : tempHash.keySet())  {
							stringData[0]=temp_key.trim();
							 doubleData[0] =0;
							 write_Set_ohnedef(stringData,doubleData,temp_key);
						 }
					 write_schließen();
					}
				}
			 
				if ( Apply_CAPRI_Specifics  ) {
					
							// FDNEW builds a composite key: the first four characters of the row
							// key, "T", column 9, "E", column 25, "K", then the row key without
							// '_'. For key "114_7_3" with column 9 "15" and column 25 "4", the
							// element is "114_T15E4K11473". The row key must have at least four
							// characters, and the stored lines at least 26 fields.
							write_Set_def("FDNEW","ALL FADN FARMS in a new key definition",1);
								 for (String RI_key : HTableOtherinfo.keySet() ) {
								  stringData[0]=RI_key.trim();
									// stringData[1] is filled here, but FDNEW was started with one
									// dimension.
									String CodeDestxt=CODEDESC[CrossSet2Index];
										String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt,CrossSet2Index);
										stringData[1]=ValueforRegion;	
										stringData[0]=stringData[0].substring(0, 4)+"T"+HTableOtherinfo.get(RI_key).split(Delimiter)[9].trim()+"E"+HTableOtherinfo.get(RI_key).split(Delimiter)[25].trim()+"K"+RI_key.replace("_", "");
							
								  doubleData[0] =0;
								  write_Set_ohnedef(stringData,doubleData,RI_key);
							  }
							 
							write_schließen();
							// Three-dimensional map from row key to a composite that starts with
							// the translated region instead of the key prefix, padded with '_' and
							// cut to four characters ("DEA20000" gives "DEA2"). The third element
							// is the Dim3Index field when that index is not -1.
							write_Set_def("FD_TO_FDNEW","ALL FADN FARMS to a new key ",3);
							for (String RI_key : HTableOtherinfo.keySet() ) {
								stringData[0]=RI_key.trim();
								String CodeDestxt=CODEDESC[CrossSet2Index];
								String ValueforRegion=getNUTS02A1String(RI_key, CodeDestxt,CrossSet2Index);
								stringData[1]=ValueforRegion;	
								stringData[1]=(stringData[1]+"____").substring(0, 4)+"T"+HTableOtherinfo.get(RI_key).split(Delimiter)[9].trim()+"E"+HTableOtherinfo.get(RI_key).split(Delimiter)[25].trim()+"K"+RI_key.replace("_", "");
								if ( Dim3Index!=-1) stringData[2]=HTableOtherinfo.get(RI_key).split(Delimiter)[Dim3Index];
								doubleData[0] =0;
								write_Set_ohnedef(stringData,doubleData,RI_key);
							}
									 
							 
							write_schließen();
							// Filled only during the NUTS2 lookups above, so it has entries only
							// when some NUTS2 field was empty and had no fallback.
							if (HTableMissingNuts2.size()>0) {
								write_Set_def("MissingNuts2","Farm keys with no classification to Nuts2",1);
									for (String RI_key : HTableMissingNuts2.keySet() ) {
										stringData[0]=RI_key.trim();
										doubleData[0] =1;
										write_Set_ohnedef(stringData,doubleData,RI_key);
							}
							write_schließen();
										
									}
										}
				
			 gdxJava.Close();	
			 System.out.println("GDX was Closed Hello");
	}

	
	/*** 
	 * Translate NUTS0 NUTS2 and A1
	 * @param rI_key: Key
	 * @param CodeDestxt: Code of Destination
	 * @param getIndex: Current Cross Set Index 
	 * @return
	 */
	private String getNUTS02A1String(String rI_key, String CodeDestxt,int getIndex) {
		// Chooses by header name. A1 returns the field as it is. NUTS0 parses the A1 column, found
		// through getA1Index, as an integer and maps it with getCAPRIMSSTRING. NUTS2 pads or cuts
		// the field to 8 characters and applies country renames. Any other name returns the fixed
		// message at the end.
		String FADNRegion="";
		if (CodeDestxt.equals("A1")) {
			 return  HTableOtherinfo.get(rI_key).split(Delimiter)[getIndex].trim();
		 }	else if ( CodeDestxt.equals("NUTS0")) {
			 // Needs an A1 column holding an integer; otherwise the -1 from getA1Index or parseInt
			 // throws. An A1 value of "150" gives "FR000000".
			 return getCAPRIMSSTRING(Integer.parseInt( HTableOtherinfo.get(rI_key).split(Delimiter)[getA1Index()].trim() ));
		 }	else if	 (CodeDestxt.equals("NUTS2")){
		 String NUTS2="";
		 String SUBREGION="";
			 NUTS2=HTableOtherinfo.get(rI_key).split(Delimiter)[getIndex].trim();
			
			 // An empty NUTS2 field falls back on column 0: "114" gives DED and "115" gives DEE.
			 if (NUTS2.equals("")) {
				 FADNRegion=HTableOtherinfo.get(rI_key).split(Delimiter)[0].trim();
				 NUTS2="";
					if (FADNRegion.equals("114"))  NUTS2= "DED" ;
					if (FADNRegion.equals("115"))  NUTS2= "DEE" ;
					if (FADNRegion.equals("412") & SUBREGION.equals("45"))  NUTS2= "UKJ" ;
					if (FADNRegion.equals("412") & SUBREGION.equals("43"))  NUTS2= "UKJ" ;
					if (FADNRegion.equals("412") & SUBREGION.equals("27"))  NUTS2= "UKJ" ;
					if (FADNRegion.equals("411") & SUBREGION.equals("9"))  NUTS2= "UKH" ;
					if (FADNRegion.equals("411") & SUBREGION.equals("50"))  NUTS2= "UKD" ;
					if (FADNRegion.equals("411") & SUBREGION.equals("48"))  NUTS2= "UKD" ;
					if (FADNRegion.equals("413") & SUBREGION.equals("43"))  NUTS2= "UKJ" ;
					if (FADNRegion.equals("413") & SUBREGION.equals("45"))  NUTS2= "UKJ" ;
			
						
				 
					
					// A key still without a region is recorded in HTableMissingNuts2 with its
					// stored line and gets "XXX", which pads to "XXX00000".
					if ( !HTableMissingNuts2.containsKey(rI_key) & NUTS2.equals("")) {HTableMissingNuts2.put(rI_key, HTableOtherinfo.get(rI_key) ); NUTS2="XXX";};
			} 
				 // Padding and then cutting gives exactly 8 characters before the renames: "DEA2"
				 // becomes "DEA20000", "BE21" becomes "BL210000" and "RO11" becomes "RO060000".
				 // The LU rename lengthens the text, so "LU000000" returns the nine-character
				 // "BL4000000".
				 return  (NUTS2.trim()+"00000000").substring(0, 8).replace("BE","BL").replace("LU","BL4").replace("GR","EL").replace("IE","IR").replace("RO11","RO06").replace("RO12","RO07").replace("RO21","RO01").replace("RO31","RO03")   .replace("RO32","RO08").replace("RO41","RO04").replace("RO42","RO05").replace("RO22","RO02").replace("BG31","BG01").replace("BG32","BG02").replace("BG33","BG03").replace("BG41","BG04").replace("BG42","BG05").replace("BG34","BG06");					
	 }
		return "problems in regional mapping for capri";
}

	

	/**
	 * Linear search of the header for the first name equal to "A1" after trimming; returns -1 when
	 * there is none.
	 */
	public int getA1Index() {
		int i=0;
		for (i=0; i< CODEDESC.length; i++ ) {
			String pos=CODEDESC[i].trim();
			if (pos.equals("A1")) {return i;}
		}
		return -1;
	} 
	
	/*** Einige Korrekturen für MS Länderbezeichnungen
	 * 
	 * @param CODE
	 * @return
	 */
	public String getStringDataMS(String[] CODE) {
		 // Takes the first three characters of the cross-set-1 field, padded with spaces. An
		 // unmatched value comes back padded, so "DE" returns "DE ", while "IE" passes the trimmed
		 // check and returns "IR". The lower-case list matches without regard to case, so "Fra"
		 // gives "FR".
		 String wert="false";
		 wert=(CODE[CrossSet1Index]+"   ").substring(0, 3);
		 
		 if (wert.equals("IRE")) wert="IR";
		 if (wert.trim().equals("IE")) wert="IR";
		 
		 if (wert.equals("LUX")) wert="LU";
		 if (wert.equals("GRE")) wert="EL";
		 if (wert.trim().equals("GR")) wert="EL";
		
		 if (wert.equals("DAN")) wert="DK";
	
		 if (wert.equalsIgnoreCase("bel")) wert="BE";
		 if (wert.equalsIgnoreCase("bgr")) wert="BG";
		 if (wert.equalsIgnoreCase("cyp")) wert="CY";
		 if (wert.equalsIgnoreCase("cze")) wert="CZ";
		 if (wert.equalsIgnoreCase("deu")) wert="DE";
		 if (wert.equalsIgnoreCase("dan")) wert="DK";

		 if (wert.equalsIgnoreCase("esp")) wert="ES";
		 if (wert.equalsIgnoreCase("ell")) wert="EL";
		 if (wert.equalsIgnoreCase("est")) wert="EE";
		 if (wert.equalsIgnoreCase("fra")) wert="FR";
		 if (wert.equalsIgnoreCase("hun")) wert="HU";
		 if (wert.equalsIgnoreCase("ire")) wert="IR";
		 if (wert.equalsIgnoreCase("ita")) wert="IT";
		 if (wert.equalsIgnoreCase("ltu")) wert="LT";
		 if (wert.equalsIgnoreCase("lux")) wert="LU";
		 if (wert.equalsIgnoreCase("lva")) wert="LV";
		 if (wert.equalsIgnoreCase("mlt")) wert="MT";
		 if (wert.equalsIgnoreCase("ned")) wert="NL";
		 if (wert.equalsIgnoreCase("ost")) wert="AT";
		 if (wert.equalsIgnoreCase("pol")) wert="PL";
		 if (wert.equalsIgnoreCase("por")) wert="PT";
		 if (wert.equalsIgnoreCase("suo")) wert="FI";
		 if (wert.equalsIgnoreCase("sve")) wert="SE";
		 if (wert.equalsIgnoreCase("svk")) wert="SK";
		 if (wert.equalsIgnoreCase("svn")) wert="SI";
		 if (wert.equalsIgnoreCase("uki")) wert="UK";

		 
		 return wert;
		
	}
	
	/**
	 * 
	 * @param i  position of the current code in the code list eg. 3
	 * @param CODE  Content of FADN Line. Textcontent of the current line
	 * @return String array with the key and the column name of the current code
	 */
	public String[] getStringData(int i, String[] CODE)  {
		 // Unlike creategdxfile, this key joins only the key1 to key3 fields with '_', without
		 // trimming or dropping empty parts. It also rewrites CODE[CrossSet1Index] in the caller's
		 // array, so CrossSet1Index must be a valid column.
		 String[] st = new String[10];
		 if (!mergekey ) {
		  st[0]=String.valueOf(CODE[key1])+"_"+String.valueOf(CODE[key2])+"_"+String.valueOf(CODE[key3]);
		 } else {
			 st[0]=String.valueOf(CODE[key1]);
		 }
		 st[1]=CODEDESC[i];
		 CODE[CrossSet1Index]=CODE[CrossSet1Index].replace("BE", "BL").replace("LU00", "BL4");
	  return st;
	}
	
	/**
	 * 
	 * @param i position of the parameter in the code list eg. 3
	 * @param CODE Content of FADN Line. Textcontent of the current line
	 * @return
	 */
	public double[] getDoubleData(int i,  String[] CODE)  {
		 // A '.' cell gives sv_valna as in creategdxfile. Any failure, including an index past the
		 // end of CODE, gives -999001.0 instead of 0.0.
		 double[] d = new double[10];
		 try { 
		 if (CODE[i].trim().equals(".") ) {d[0]=sv_valna; } else {
		 d[0] = Double.valueOf(CODE[i]); }
		 } catch (Exception exc) {
			 d[0] = -999001.0;
		 }
	return d;}
	
	private void ExportinGDXclose() {
		// Finishes the DATA symbol started in ExportinGDXStart; write_schließen does the same for
		// each set.
		gdxJava.DataWriteDone();
	}


	/**
	 * Returns the shared static array itself, holding the names from the last creategdxfile run.
	 */
	public String[] getCODE()	{
		return	CODEDESC;	
		}
	
	private void ExportinGDXStart(String gdxfilename,Boolean create) throws IOException {
		 
		 int[] rcc=new int[1];
		 // OpenWriteEx returns 0 on failure and puts the error number in rcc[0]. That case becomes
		 // an IOException, so creategdxfile stops before writing any data.
		 if ( gdxJava.OpenWriteEx(gdxfilename, "myself", 1, rcc  )  == 0   ) {
			 System.out.println("error on OpenWrite "+rcc[0]);
			 throw new IOException("error on OpenWrite "+rcc[0]);
		 } else {
			 System.out.println( gdxfilename +" opened"); 
		 }
		 
		 
		 // DATA takes GDXnumberDIM index positions and type 1. A failure here is only printed, so
		 // setGDXNumberDim must already have run with the count that matches the elements filled
		 // per cell.
		 if ( gdxJava.DataWriteStrStart("DATA", "DATA generated with the csvtogdx tool (J.Doe from the Example Institute)",GDXnumberDIM,1,1)==0) {
			 System.out.println("error on OpenWriteStrStart ");
		 } else {
			 System.out.println("OpenWriteStrStart succeeded");
		 }
	}
	
	

	/**
	 * 
	 * @param Setname Name des Sets welches definiert wird
	 * @param Settext Description Text of the set definition
	 * @param Anzahldim Number of Dimensions
	 */
	public void write_Set_def(	String Setname,String Settext, int Anzahldim) {
			
			// Starts a set: type 0, with user info 1. Each call must be paired with
			// write_schließen before the next symbol starts.
			gdxJava.DataWriteStrStart(Setname, Settext, Anzahldim, 0, 1);
			
	}
	
	/**
	 * 
	 * @param sets String Array of dimension objects
	 * @param value double Array, the first element receives the text index of addtext
	 * @param addtext just hold the set description.
	 */
	public void write_Set_ohnedef(String[] sets,double[] value,String addtext) {
		// AddSetText stores addtext in the file's text table and returns its index in n. That
		// index becomes the element value, so the 1 or 0 that callers place in value[0] is always
		// replaced.
		int[] n=new int[1];
		gdxJava.AddSetText(addtext, n);
		value[0]=n[0];
		gdxJava.DataWriteStr(sets, value);
	}

	

	public void write_schließen() {
		gdxJava.DataWriteDone();
	}
	
	/**
	 * 
	 * @param i  Integer Value related to the FADN region
	 * @return NUTS0 String related to the FADN region value
	 */
	public String getCAPRIMSSTRING(int i) {
		// Maps an integer region code to an 8-character country string, checking ranges first and
		// then single values. 150 gives "FR000000", 660 gives "AT000000", and any value up to 117,
		// including negatives, gives "DE000000". A value outside every listed range and value,
		// such as 118, returns "not found".
		if ( i<=117 )return "DE000000";
		if ( i>=120 & i<=205 )return "FR000000";
		if ( i>=221 & i<=330 )return "IT000000";
		if ( i>=340 & i<=350 )return "BL000000";
		if ( i>=411 & i<=441 )return "UK000000";
		if ( i>=450 & i<=480 )return "EL000000";
		if ( i>=500 & i<=580 )return "ES000000";
		if ( i>=610 & i<=650 )return "PT000000";
		if ( i>=670 & i<=700 )return "FI000000";
		if ( i>=710 & i<=730 )return "SE000000";
		if ( i>=760 & i<=766 )return "HU000000";
		if ( i>=785 & i<=800 )return "PL000000";
		if ( i>=831 & i<=836 )return "BG000000";
		if ( i>=840 & i<=847 )return "RO000000";
		
		if ( i==360  )return "NL000000";
		if ( i==370  )return "DK000000";
		if ( i==380  )return "IR000000";
		
		if ( i==660  )return "AT000000";
		if ( i==740  )return "CY000000";
		if ( i==745  )return "CZ000000";
		if ( i==755  )return "EE000000";
		if ( i==770  )return "LV000000";
		if ( i==775  )return "LT000000";
		if ( i==780  )return "MT000000";
		if ( i==810  )return "SK000000";
		if ( i==820  )return "SI000000";
		
		
		return "not found";
	}
	

	public String getfilterstring(String FileName,int CrossSet3Index,String Del) throws NumberFormatException, IOException {
		String CrossSet3Value=getfromLineXValueatPoistion(2, CrossSet3Index, FileName,Del).trim();
		if( Apply_CAPRI_Specifics  )  {
			CrossSet3Value =(getCAPRIMSSTRING(Integer.parseInt(CrossSet3Value)) +"  ").substring(0, 2);
			if (CrossSet3Value.length()>0) {
				return CrossSet3Value;
			}  else {
				return null;
			}
			
			} else {
				return CrossSet3Value;
			}
	}
	
	/**
	 * Reading stops at the first empty line.
	 * @param Line Line of the File
	 * @param Position Pposition on the Line
	 * @param File
	 * @param Del Delimiter
	 * @return
	 * @throws IOException
	 */
	public String getfromLineXValueatPoistion(int Line, int Position,String File,String Del) throws IOException {
		
		   // Del is quoted inside this method, unlike the Delimiter field, which setDelimiter
		   // quotes in advance.
		   BufferedReader br = new BufferedReader(new FileReader(File));
		   String s = "";
		   String valueString="";
		   int lineI=1;
		   System.err.println("John write");
		   // Counts from 1 over trimmed lines. An empty or whitespace-only line ends the search
		   // and returns null, the same as reaching the end of the file.
		   while ( ( s = br.readLine() )  != null && ( s = s.trim() ).length() > 0 ) {
			   
			   if ( lineI==Line ) {
				   System.err.println(Position);
				   // The reader is closed in finally before the return, also when Position is past
				   // the last split field and the indexing throws.
				   try { valueString=s.split(Pattern.quote(Del))[Position].trim(); } finally { br.close(); }  return valueString;}
			   lineI++;
		   }
		   br.close();
		   return null;
		
	}

	public void setApply_CAPRI_Specifics(boolean b) {
		Apply_CAPRI_Specifics=b;
		
	}

	/**
	 * 3 makes creategdxfile add the Dim3Index field as the third DATA index; any other value
	 * leaves cells at two elements.
	 */
	public void setGDXNumberDim(int i) {
		GDXnumberDIM=i;
		
	}
	public void setDIM3(String Dim3) {
		
	}
	/**
	 * -1 turns off the three-dimensional KEY_TO_<CrossSet2Name>_<Dim3Name> sets and the third
	 * FD_TO_FDNEW element.
	 */
	public void setDim3Index(int Dim3Index) {
		this.Dim3Index=Dim3Index;
		
	}
	public void setDim3Name(String Dim3Name) {
		this.Dim3Name=Dim3Name;
		
	}
	
	/**
	 * The delimiter is matched literally in split and as a single character when masking quoted
	 * fields.
	 */
	public void setDelimiter(String Del) {
		// Quoting makes split match the text literally: "|" becomes \Q|\E, a literal bar rather
		// than regex alternation.
		Delimiter=Pattern.quote(Del);
		
	}
	
	/**
	 * Keeps the field and CrosssetArray in step; -1 disables the cross set.
	 */
	public void setCrossSet1Index(int i) {
		CrossSet1Index=i;
		CrosssetArray[0]=i;
		
	}

	public void setCrossSet2Index(int i) {
		CrossSet2Index=i;
		CrosssetArray[1]=i;
	}
	public void setCrossSet3Index(int i) {
		CrossSet3Index=i;
		CrosssetArray[2]=i;
	}
	public void setCrossSet4Index(int i) {
		CrossSet4Index=i;
		CrosssetArray[3]=i;
	}
	public void setCrossSet5Index(int i) {
		CrossSet5Index=i;
		CrosssetArray[4]=i;
	}

	public void setCrossSet6Index(int i) {
		CrossSet6Index=i;
		CrosssetArray[5]=i;
	}

		
	/**
	 * '#' becomes '_' in the symbol name, and CrossSetNameArray is updated for the domain sets.
	 */
	public void setCrossSet1Name(String s) {
		CrossSet1Name=s.replace("#", "_");
		CrossSetNameArray[0]=CrossSet1Name;
		
	}
	

	public void setCrossSet2Name(String s) {
		CrossSet2Name=s.replace("#", "_");
		CrossSetNameArray[1]=CrossSet2Name;
		
	}
	

	public void setCrossSet3Name(String s) {
		CrossSet3Name=s.replace("#", "_");
		CrossSetNameArray[2]=CrossSet3Name;
		
	}
	
	
	public void setCrossSet4Name(String s) {
		CrossSet4Name=s.replace("#", "_");
		CrossSetNameArray[3]=CrossSet4Name;
		
	}
	
	public void setCrossSet5Name(String s) {
		CrossSet5Name=s.replace("#", "_");
		CrossSetNameArray[4]=CrossSet5Name;
		
	}
	
	public void setCrossSet6Name(String s) {
		CrossSet6Name=s.replace("#", "_");
		CrossSetNameArray[5]=CrossSet6Name;
		
	}

	
	
	
	
		
	}
