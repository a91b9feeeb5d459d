/*
 * Stores map polygons grouped into named regions in flat coordinate arrays, and writes or reads
 * them in a binary layout. A writer constructs with capacities, calls addRegion and addPolygon,
 * then output. A reader calls load, which replaces the arrays and reports progress to observers.
 * Each polygon is a range of entries beginning at startPnt, and its form follows from the entry
 * count and the sign of its region's scaler: one entry is a point label, two are rectangle
 * corners, line strings hold plain vertices, and rings begin with a centroid entry and an area
 * entry. After a raster load only xPoints holds data, as cell indices that getxPoint and getyPoint
 * turn back into coordinates.
 */
package de.brisavia.map;

import de.brisavia.utils.AgpMinMax;

import java.applet.Applet;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Observable;
import java.util.zip.ZipInputStream;

public class AgpGeometry extends Observable {

    /**
     * Set by load when any polygon has exactly one point.
     */
    private boolean hasPointLabel;
	/**
	 * Range of absolute scaler values over point labels, filled by load only when the file carries
	 * scalers.
	 */
	private float maxScale, minScale;
	/**
	 * Point x values; after a raster load each entry is a cell index instead, and a ring's second
	 * entry holds its area in every mode.
	 */
	private int xPoints[];
	private int[] yPoints;
	private int nPnt; //number of points in xPoints
	
	int nPol;//number of polygons
	
	/**
	 * Compressed mode only: for each region, the index of its entry in regNamePos, so consecutive
	 * regions sharing a name prefix share one entry.
	 */
	private int ptrToRegName[];	
	int nCharRegIds = 0;//number of chars in regIds
	private String regIdBuffer; //region IDS		
	/**
	 * Start offsets into regIdBuffer; after load a final entry equals the buffer length, so id i
	 * spans regIdPos[i] to regIdPos[i+1].
	 */
	int regIdPos[];// array of pointers IDs for regions
	private int nCharRegNames = 0;//number of chars in RegNames
	/**
	 * Offsets are stored plus one, so a name at offset 0 can still carry a negative sign; after
	 * load the last entry is the buffer length plus one.
	 */
	private int regNamePos[];// array of pointers Names for regions with absolute position  negatives mean that there has been a prefix		
	private String regNameBuffer; //region names		
	  
	/**
	 * Cell edge length; any value above zero switches the geometry to raster mode.
	 */
	private int rasterSize;
	/**
	 * Cells per column, since cell index = column * nY + row; nY = (h + rasterSize) / rasterSize,
	 * e.g. h = 95 and rasterSize = 10 give nY = 10.
	 */
	private int nY=0;
	
	/**
	 * While building, oriX and oriY are the minimum corner and w and h the maximum right and
	 * bottom edges over polygons that are not line strings; output turns w and h into width and
	 * height.
	 */
	public int oriX,oriY,w,h;
	private boolean extentsSet = false; // true once w and h hold extents from the origin
	/**
	 * One scaler per region; a negative value marks that region's polygons as line strings, so
	 * readers use the absolute value.
	 */
	private float scalers[];
	
	/**
	 * Index of each polygon's first entry in the point arrays; entry nPol is set to nPnt to close
	 * the last range.
	 */
	private int startPnt[];
	private boolean isRaster=false;
	 
	private boolean hasScalers = false;

	
	/**
	 * When true, the region count is written negated and regions point into a shared table of
	 * names.
	 */
	boolean compress = false;
	private int nReg;
	private int[] polToReg;
	private String[] regIds;
	StringBuffer regNames;

	/**
	 * When true, addPolygon stores any five-vertex polygon as the two corners of its bounding box.
	 */
	private boolean simplifyRectangles = true;

	public int getRegion(int iPol){
		return polToReg[iPol];
	};

	public void setRegion(int iPol, int iReg){
		polToReg[iPol] = iReg;
	};
	

	/**
	 * Clears the references to the coordinate and name data when the collector finalizes the
	 * object.
	 */
	public void finalize(){
	
		polToReg = null;
		regIds = null;	
		regNames = null;		  
		regNamePos= null;
	
		regIdPos= null;
	
		regNameBuffer = null;
		xPoints=null;
		yPoints=null;
	
	}
	
	/**
	 * When regIds is null, as after load, the first call copies every id out of the loaded buffer
	 * so that later lookups and output use the array; the given id then replaces entry iReg.
	 */
	public void setRegId(String regId, int iReg){
		if (regIds==null) {//either from compressed or 
			// uncompressed file
			regIds=new String[nReg];
			for (int jReg=0;jReg<nReg;jReg++)
			{
				regIds[jReg]=getRegId(jReg);
			}
		}
		
		regIds[iReg] = regId;
		
	};
	

	String[] regNameStrings = null;
	/**
	 * The first call copies every current name into regNameStrings; once this array exists,
	 * getRegName prefers it and output writes one full name per region without prefix sharing.
	 */
	public void setRegName(String regName, int iReg){
		if (regNameStrings==null) {
			regNameStrings=new String[nReg];
			for (int jReg=0;jReg<nReg;jReg++)
			{
				regNameStrings[jReg]=getRegName(jReg);
			}
		}
		
		regNameStrings[iReg] = regName;
		
	};




	public String getRegIdToPol(int iPol){
	
		return getRegId(polToReg[iPol]);
	
	}


	public String getRegNameToPol(int iPol){
	
		return getRegName(polToReg[iPol]);
	
	}
		
		
		
	public int getnReg() {
		return nReg;
	}
	
	public int getnPol() {
	
		return nPol;
	}
	
	/**
	 * Afterwards getRegName returns null for any region whose name was not set through setRegName.
	 */
	public void  removeRegNames(){
		regNamePos= null;
		regNameBuffer = null;
		nCharRegNames = 0;
	}
	public float getScalerForRegion(int iReg){
	
		return scalers[iReg];
	}
	
	
	public void setScalerForRegion(int iReg,float f){
	
		scalers[iReg]=f;
	}
	
	/**
	 * Returns only the magnitude, since the sign only marks line strings.
	 */
	public float getScaler(int iPol)
	{
		return Math.abs(scalers[polToReg[iPol]]);
	}

	public void setScaler(int iPol,float f)
	{
		scalers[polToReg[iPol]]=f;
	}
	
	public int getStartPoint(int iPol) {
		return startPnt[iPol];
	}
	
	
	/**
	* @return the polygon only when it
	* is not a line string and not of size 1.
	* otherwise null is returned.
	**/
	public Polygon getPolygon(int iPol){
		
		int nPoints = getnPoints( iPol);
		if (nPoints == 1){
			return null;
		}
	
		if (scalers[polToReg[iPol]]<0) return null;
	
		// Two entries are opposite corners; they are expanded to four corners in the order
		// (x0,y0), (x1,y0), (x1,y1), (x0,y1).
		if ( nPoints == 2) {
			int[] x= new int[4];
			int[] y= new int[4];
			int k = startPnt[iPol];
			x[0]=getxPoint(k);
			y[0]=getyPoint(k);
			x[1]=getxPoint(k+1);
			y[1]=getyPoint(k);
			x[2]=getxPoint(k+1);
			y[2]=getyPoint(k+1);
			x[3]=getxPoint(k);
			y[3]=getyPoint(k+1);
			
			Polygon p = new Polygon(x,y,4);
			x=null;
			y=null;
			return p;
			
		}else {
		
			int[] x= new int[nPoints];
			int[] y= new int[nPoints];
			// Skips the centroid and area entries at offsets 0 and 1; getnPoints has already left
			// them out of the count.
			for (int i = 2; i < nPoints+2;i++) {
				int k=startPnt[iPol]+i;
				x[i-2]=getxPoint(k);
				y[i-2]=getyPoint(k);
			}
			Polygon p =  new Polygon(x,y,nPoints);
			x=null;
			y=null;
			return p;
		}
	}
	
	
	public int getnPoints(int iPol){
		
		// Ranges longer than two entries are reduced by two for the ring header, e.g. a range of 7
		// entries gives 5 vertices; ranges of 1 or 2 entries are returned unchanged.
		int nPoints=startPnt[iPol+1]-startPnt[iPol];
		if (nPoints>2) nPoints=nPoints-2;// remove bounding rectangle
		return nPoints;
	}
	
	
	/**
	 * A ring marks a hole by storing -1 as the y value of its second entry; raster geometries
	 * never report holes.
	 */
	public boolean isHole(int iPol){
		if (isRaster) return false;
		// ignore point labels
		if (  getnPoints(iPol) == 1) return false;
		
		// if second y point is -1
		if (yPoints[startPnt[iPol]+1]==-1)
		{
			return true;
		}
		else {
	 		return false;
		}
	}

	/** 
	* tells true when the polygon at i is to be drawn
	* as a line.
	**/		
	public boolean isLineString(int iPol) {
		if (scalers[polToReg[iPol]]<0)
		{
			return true;
		}
		else {
	 		return false;
		}
	}		
	
	
	/**
	 * Rectangles compute width times height from their corners, e.g. (10,20) and (40,50) give 30 *
	 * 30 = 900; rings return the area stored in their second entry, truncated to int when added.
	 */
	public int getArea(int iPol){
		int iPnt = startPnt[iPol];
		
		// ignore point labels
		if (  getnPoints(iPol) == 1) return 0;
		
	
		int area;
		if (  getnPoints(iPol) == 2){
			area = (getxPoint(iPnt+1)-getxPoint(iPnt))*(getyPoint(iPnt+1)-getyPoint(iPnt));
		} else {
			
			if (Float.isNaN(xPoints[iPnt+1])){
				area=0;
			}else {
				
				area=xPoints[iPnt+1];
			}
		}
		return area;
	}
	
	
	public int getxPoint(int iPnt){
		
		if (isRaster) {
			// Integer division by nY gives the column; e.g. cell 23 with nY = 10 and rasterSize =
			// 10 gives x = oriX + 20.
			return xPoints[iPnt]/nY*rasterSize+oriX;
		}else {
		
			return (xPoints[iPnt]);
		}
	}
	
	
	public int getyPoint(int iPnt){
		if (isRaster) {
			// The remainder gives the row, so cell 23 gives y = oriY + 30.
			return xPoints[iPnt]%nY*rasterSize+oriY;
		}else {
		
			return (yPoints[iPnt]);
		}
	
	}
	
	/**
	 * Shared result object: getCentroid returns this same instance, so a later call for another
	 * polygon changes a Point a caller already holds.
	 */
	Point center = new Point();
	int oldPoint=-1; // start point of the polygon cached in center
	/**
	 * The first entry is the stored centroid for rings, the point itself for labels and the first
	 * vertex for line strings; for rectangles the midpoint of the two corners is used, e.g.
	 * (10,20) and (40,50) give (25,35).
	 */
	public Point getCentroid(int iPol){
	
		int iPnt = startPnt[iPol];
		// Repeated calls for the same polygon reuse the cached result; the cache key is reset to
		// -1 by the constructor and by load.
		if (iPnt == oldPoint) return center;
	
		oldPoint = iPnt;
	
		center.x = getxPoint(iPnt);
		center.y = getyPoint(iPnt);
		
		if ( getnPoints(iPol)==2 ) {
			int x1 = getxPoint(iPnt+1);
			int y1 = getyPoint(iPnt+1);
			center.x  = (x1 + center.x)/2;
			center.y = (y1 + center.y)/2;
		}
	
		return center;

	}
	
	public int getCentroidX(int iPol){
		return getCentroid(iPol).x;
	}
	public int getCentroidY(int iPol){
		return getCentroid(iPol).y;
	}

	/**
	 * Ids held in regIds take precedence; otherwise the id is cut from the loaded buffer between
	 * consecutive offsets.
	 */
	public String getRegId(int iReg)
	{	       
		if (regIds!=null && regIds[iReg]!=null) return regIds[iReg];
		return regIdBuffer.substring(regIdPos[iReg],regIdPos[iReg+1]);
	}


	public String getRegName(int iReg)
	{
		if (regNameStrings!=null && regNameStrings[iReg]!=null) return regNameStrings[iReg];
		if (regNameBuffer == null) return null;
		
		
		int jReg;
	
		// In compressed files several regions can map to one name entry.
		if (compress) {
			jReg = ptrToRegName[iReg];
		}
		else {
			jReg=iReg;
		}
	     	// Stored positions are one-based and may be negative, so the absolute value minus one
	     	// gives the buffer offset, and the next entry's start ends this name.
	     	int start =  Math.max(0,Math.abs(regNamePos[jReg])-1);
		int end   =  Math.abs(regNamePos[jReg+1])-1;
		if ( end < 0 || start < 0) {
		
			System.out.println(""+jReg+" start "+start+" end "+end+" "+getRegId(iReg));
		}
		String cur= regNameBuffer.substring(start,end);
		
		
		// A negative start marks a prefix from which the region id was stripped when added, so the
		// id is appended again; e.g. prefix "Zone " with id "7" yields "Zone 7".
		if (regNamePos[jReg]<0) {
			return cur+getRegId(iReg);
		}
	
		return cur;
	}
	
	public Rectangle getBounds(int iPol) {
	

		// Exactly two entries are the rectangle's corners, giving width and height directly.
		if ((startPnt[iPol+1]-startPnt[iPol])==2){
			int x = getxPoint(startPnt[iPol]);
			int y = getyPoint(startPnt[iPol]);
			int w = getxPoint(startPnt[iPol]+1)-x;
			int h = getyPoint(startPnt[iPol]+1)-y;
			return new Rectangle(x,y,w,h);
		}else {
			// Starts from extreme values so that the first point sets all four bounds; a single
			// point yields a zero-sized rectangle at that point.
			int xo1 = Integer.MAX_VALUE;
			int yo1 = Integer.MAX_VALUE;
			int xo2 = Integer.MIN_VALUE;
			int yo2 = Integer.MIN_VALUE;
			
			int x;
			int y;
			
			// Rings skip their two header entries; line strings and point labels have none.
			int first = startPnt[iPol];
			if (startPnt[iPol+1]-first>2 && (isRaster || !isLineString(iPol))) first+=2;
			for (int iPnt=first;iPnt<startPnt[iPol+1];iPnt++)
			{
				x = getxPoint(iPnt);
				y = getyPoint(iPnt);
				xo1 = Math.min(xo1,x);
				xo2 = Math.max(xo2,x);
				yo1 = Math.min(yo1,y);
				yo2 = Math.max(yo2,y);
			}
			return new Rectangle(xo1,yo1,xo2-xo1,yo2-yo1);
		}
		
		
	}	
	
	/**
	 * default constructor initializing everything to zero
	 */
	public AgpGeometry() {	
		nPol=0;
		nReg=0;
		nPnt=0;
		oldPoint=-1;
		nCharRegIds= 0;
		nCharRegNames = 0;

	}
	
	/**
	 * Capacities are upper bounds: mPoints must cover every stored entry, including two header
	 * entries per ring; mPol counts polygons and mReg counts regions.
	 */
	public AgpGeometry(int mReg, int mPol, int mPoints, int rasterSize, boolean hasScalers,boolean compress) {	
		initialize(mReg, mPol, mPoints,  rasterSize,hasScalers, compress,true);
	};
	
	public AgpGeometry(int mReg, int mPol, int mPoints, int rasterSize, boolean hasScalers,boolean compress,boolean simplifyRectangles) {	
		initialize(mReg, mPol, mPoints,  rasterSize,hasScalers, compress, simplifyRectangles);
	}
	
	
	
	private void initialize(int mReg, int mPol, int mPoints, int rasterSize, boolean hasScalers,boolean compress, boolean simplifyRectangles) {	
		this.simplifyRectangles=simplifyRectangles;
		xPoints= new int[mPoints];
		yPoints= new int[mPoints];
		
		startPnt= new int[mPol+1];
		
		polToReg = new int[mPol+1];
		regIds = new String[mReg];
		regNames = new StringBuffer();
		scalers = new float[mReg];
		nPol=0;
		nReg=0;
		nPnt=0;
		oldPoint=-1;
		
		// Extremes start reversed so that the first added polygon sets the extents through min and
		// max.
		oriX= Integer.MAX_VALUE;
		oriY= Integer.MAX_VALUE;
		w= Integer.MIN_VALUE;
		h= Integer.MIN_VALUE;
		
		nCharRegIds= 0;
		nCharRegNames = 0;
		this.compress=compress;
		if (compress)
		{
			ptrToRegName = new int[mReg];
		}
		setHasScalers(hasScalers);
		if (rasterSize>0) {
			this.isRaster=true;
		}
		this.rasterSize=rasterSize;
		
	regNamePos= new int[mReg];

	}
	
	/**
	 * Appends one polygon's entries at nPnt and records its region; the region's scaler is
	 * overwritten on every call, so the last polygon added for a region decides its sign.
	 */
	public void addPolygon(AgpPolygon p){
		// These are written before the degenerate-shape check, but a rejected polygon does not
		// advance nPol, so the next call overwrites them.
		startPnt[nPol]=nPnt;	
		polToReg[nPol]=p.getIReg();
		boolean isLineString = p.isLineString();
		if (isLineString) {
			scalers[p.getIReg()]=-p.getScaler();  
		} else {
			scalers[p.getIReg()]=p.getScaler();  
		}

		if (isLineString) {
			setHasScalers(true);
		}
		Rectangle r= p.getP().getBounds();
		// Shapes with zero width or height are dropped unless they are single points or line
		// strings.
		if (r.width==0||r.height==0){
		 	if  (p.getP().npoints==1  || isLineString) {
		 		// points and line strings are kept
		 	}else {
			return;
		 	}
		}
			
		// Line strings do not widen the extents.
		if (!isLineString) {
			oriX=Math.min(oriX,r.x);
			oriY=Math.min(oriY,r.y);
			w=Math.max(w,r.width+r.x);
			h=Math.max(h,r.height+r.y);
		}
		//for line strings only the points
		
		//line string
		if  (isLineString){			
			
			for (int jPnt=0;jPnt<p.getP().npoints;jPnt++){
				xPoints[nPnt] = p.getP().xpoints[jPnt];
				yPoints[nPnt] = p.getP().ypoints[jPnt];
				nPnt++;
			}
		} else if (p.getP().npoints==5 && simplifyRectangles) {
			//like rectangle
			
			//first point is rectangle
			xPoints[nPnt] = r.x;
			yPoints[nPnt] = r.y;
			
			xPoints[nPnt+1] = r.width+r.x;
			yPoints[nPnt+1] = r.height+r.y;
			nPnt+=2;
		
		} else if (p.getP().npoints==1){
		
			xPoints[nPnt]=r.x;
			yPoints[nPnt]=r.y;
			nPnt++;
		
		} else {
			//first point is centroid
			xPoints[nPnt] = (int) p.centroidX;
			yPoints[nPnt] = (int) p.centroidY;
		
			nPnt++;
			
			//second point is area or -1 if hole
			xPoints[nPnt]= (int)p.area;
			yPoints[nPnt]= 0;
			
		
			if (p.isHole()) {
				yPoints[nPnt]=-1;
			}
			nPnt++;
			
			for (int jPnt=0;jPnt<p.getP().npoints-1;jPnt++){
				xPoints[nPnt] = p.getP().xpoints[jPnt];
				yPoints[nPnt] = p.getP().ypoints[jPnt];
				nPnt++;
			}
		}
		
		nPol++;
	}
	
	String oldRegId = null;
	/**
	 * Last name prefix added in compressed mode; only a change of prefix starts a new name entry.
	 */
	String oldRegName = null;
	/**
	 * Number of name entries created so far in compressed mode; output reuses it as the count of
	 * positions to write.
	 */
	int lastRegIdPos=0;
	int lastRegNamePos =0;
	private boolean hasLineStrings = false;	
		
	/**
	* utility to correctly add regions to a compressed file
	**/
	public void addRegion(String regId, String regName ){
		regIds[nReg] = regId;
		nCharRegIds += regId.length();
		// Offset where the region id begins when the name ends with it, otherwise -1; only a
		// positive offset, meaning a non-empty prefix, strips the id.
		int index = regName.endsWith(regId) ? regName.length()-regId.length() : -1;
		if (compress){
					
			String testName;
			if (index > 0) {
			testName= regName.substring(0,index);
			} else {
			testName = regName;
			}
			// Only consecutive regions with equal prefixes are merged; e.g. ids "01" and "02"
			// named "Area 01" and "Area 02" share one entry "Area " with a negative position, and
			// both get pointer 0.
			if (!testName.equals(oldRegName)) {
		 		regNames.append(testName);
		   		oldRegName = testName;
		   		if (index > 0){
					regNamePos[lastRegNamePos] = -(nCharRegNames + 1);
		   		} else {
					regNamePos[lastRegNamePos] = nCharRegNames + 1;
		      		}
		   		
				nCharRegNames += testName.length();
				lastRegNamePos++;	
			}
			ptrToRegName[nReg] = lastRegNamePos-1;
		
		}else {
				
			if (index > 0){
				regNamePos[nReg] = -(nCharRegNames + 1);
				nCharRegNames += index;
				regNames.append(regName.substring(0, index));
							
			} else {
				regNamePos[nReg] = nCharRegNames + 1;
				regNames.append(regName);
				nCharRegNames  +=  regName.length() ;
			}
		
		}	
		nReg++;
	}
	
	
	/**
	 * Replaces the compress setting, so later calls to output use it too.
	 */
	public int output(DataOutputStream bw,boolean compress){
		this.compress=compress;	
		return output(bw);
	}
	
		
	/** Writes the Agp polygon file in writer bw, it returns either 0 on success or -1 on error*/
	public int output(DataOutputStream bw){
		// Closes the last polygon's range. Unless already extents (after load or an earlier output),
		// w and h hold maximum coordinates and are converted once to extents from the origin.
		startPnt[nPol]=nPnt;
		if (!extentsSet) {
			w-=oriX;
			h-=oriY;
			extentsSet=true;
		}
		// Recomputed from the final height so that cell indices written below match what load
		// rebuilds.
		if (isRaster) {
			nY=(h+rasterSize)/rasterSize;
		}
	  
		try {
	   
			// A negated region count is how load detects compressed files.
			if (compress){
				bw.writeInt(-nReg);
			} else {
				bw.writeInt(nReg);
			}
			bw.writeInt(nPol);
			bw.writeInt(nPnt);
			bw.writeBoolean(isRaster);
			bw.writeInt(rasterSize);
			bw.writeInt(oriX);
			bw.writeInt(oriY);
			bw.writeInt(w);
			bw.writeInt(h);
	
			if (compress) {
				for (int iReg=0;iReg<nReg;iReg++){
					// With names set per region, every region has its own name entry, so its
					// pointer is its own index.
					bw.writeInt(regNameStrings!=null ? iReg : ptrToRegName[iReg]);
				}
				lastRegNamePos=ptrToRegName[nReg-1]+1;
			}else {       
				lastRegNamePos=nReg;
			}
			
			nCharRegIds=0;
			
			for (int iReg=0;iReg<nReg;iReg++){
				nCharRegIds+=regIds[iReg].length();
			}
			bw.writeInt(nCharRegIds);
			int iPos = 0;
			for (int iReg=0;iReg<nReg;iReg++){
				// Id offsets are written without the final total; load adds it back from
				// nCharRegIds.
				bw.writeInt(iPos);
				iPos += regIds[iReg].length();
			}
			
			for (int iReg=0;iReg<nReg;iReg++){
				bw.writeBytes(regIds[iReg]);
			}
			
			// names writen directly 
			if (regNameStrings!=null) {
		 		nCharRegNames = 0;
		 		for (int iReg=0;iReg<nReg;iReg++){
					nCharRegNames+=regNameStrings[iReg].length();
 				}
				bw.writeInt(nCharRegNames);
		 		iPos = 0;
				for (int iReg=0;iReg<nReg;iReg++){
					// Positions are written plus one and always positive, since these names are
					// stored in full.
					bw.writeInt(iPos+1);
					iPos += regNameStrings[iReg].length();
				}
			
				for (int iReg=0;iReg<nReg;iReg++){
					bw.writeBytes(regNameStrings[iReg]);
				}
			} else {
			
				bw.writeInt(nCharRegNames);
				for (int iReg=0;iReg<lastRegNamePos;iReg++){           
					bw.writeInt(regNamePos[iReg]);
				}
				bw.writeBytes(regNames.substring(0,nCharRegNames));
			}
			bw.writeBoolean(isHasScalers());
			
			if (isHasScalers())
			{
				for (int iReg=0;iReg<nReg;iReg++){
					bw.writeFloat(scalers[iReg]);
				}			
			}

			for (int iPol=0;iPol<nPol;iPol++){
				bw.writeInt(polToReg[iPol]);
			}

			for (int iPol=0;iPol<nPol;iPol++){
				int nPoints=startPnt[iPol+1]-startPnt[iPol];
				// The entry count is written as a 16-bit short, which load reads back with
				// readShort.
				bw.writeShort(nPoints);
		
				int iPnt = startPnt[iPol];
				// Header entries exist only for rings: raster writes the centroid as a cell index
				// followed by the area, and other rings write centroid x and y followed by the
				// area value.
				if (nPoints>2){
					if (isRaster) {
						// Cell = column * nY + row, the inverse of getxPoint and getyPoint; e.g.
						// an offset of (25,37) with rasterSize 10 and nY 10 gives 2 * 10 + 3 = 23.
						int iCell = ( (xPoints[iPnt]-oriX)/rasterSize)*nY + (yPoints[iPnt]-oriY)/rasterSize;
						bw.writeInt(iCell);
						iPnt++;
				
						bw.writeInt(xPoints[iPnt++]);
					} else if (scalers[polToReg[iPol]]>=0){
						bw.writeInt(xPoints[iPnt]);	
						bw.writeInt(yPoints[iPnt]);	
						iPnt++;
					
						bw.writeInt(xPoints[iPnt++]);
					}
				}
				if (isRaster) {
					while (iPnt<startPnt[iPol]+nPoints){ 
						int iCell = ( (xPoints[iPnt]-oriX)/rasterSize)*nY + (yPoints[iPnt]-oriY)/rasterSize;
						bw.writeInt(iCell);
						iPnt++;
					}
				}else {
					while (iPnt<startPnt[iPol]+nPoints){ 
						bw.writeInt(xPoints[iPnt]);	
						bw.writeInt(yPoints[iPnt]);	
						iPnt++;
					}
				}
		
			}
			return 0;
	    	}catch (Exception e) {
		      e.printStackTrace();
		      System.err.println("Error in output"+bw);
		      try {
			  bw.close();
		      }catch (Exception e2){
	
		      }
		      return -1;
		}
	}
	
	
	/**
	 * Looks the file up as a class resource, then relative to the applet's code base, then as a
	 * local path; the file must be a zip archive whose first entry holds the data. Returns 1 for a
	 * null name or any exception, otherwise the result of load(DataInputStream).
	 */
	public int load(String fileName, Applet applet) {
		if (fileName==null){
			return 1;
		}
		
		DataInputStream bufr=null;
		try {
			URL url = getClass().getResource(fileName); 
		
			if (url==null&& applet !=null) {
				url = new URL(applet.getCodeBase(),fileName);
			}
		
			 ZipInputStream zi;
			if (url!=null) {
				zi = new ZipInputStream(url.openStream());
				
			} else {
			
				zi = new ZipInputStream(new FileInputStream(fileName));
			
			}
		// Closes the zip here when positioning fails, because the outer handler only sees the
		// exception.
		try {
			zi.getNextEntry();
		} catch (Exception e) {
			zi.close();
			throw e;
		}
			
			bufr = new DataInputStream(
					  	new BufferedInputStream(
								zi));
								
			int rc= load(bufr);
			bufr.close();
			return rc;
		}catch (Exception exc) {
			exc.printStackTrace();
			System.out.println(exc);
			return 1;
		} 
	}
	
	
	/** loads the Agp polygon file in input stream bw. It returns either 0 on success or -1 on error*/
	public int load(DataInputStream bw) {
		boolean nonZeroScalerFound =false;
		hasPointLabel = false;
		hasLineStrings = false;
		int nRect=0;
		oldPoint=-1;
		regIds=null;
		regNameStrings=null;

		try 		{
      	   
			nReg=bw.readInt();
			compress=false;
			if (nReg<0){
				compress=true;
				nReg=-nReg;
			}
			nPol=bw.readInt();
			nPnt=bw.readInt();	
			// nPol must stay below Integer.MAX_VALUE because nPol + 1 entries are allocated for
			// startPnt.
			if (nReg<0 || nPol<0 || nPol==Integer.MAX_VALUE || nPnt<0) {
				throw new IOException("invalid header counts");
			}
			isRaster=bw.readBoolean();
			rasterSize=bw.readInt();
			setChanged();
			
			setChanged();
			// Announces a progress range of nReg * 4 + nPol; later Integer notifications and
			// updateProgressBar report steps within it.
			notifyObservers(new AgpMinMax(0,nReg*4+nPol));
		
			oriX=bw.readInt();
			oriY=bw.readInt();
			w=bw.readInt();
			h=bw.readInt();
			// Stored w and h are already extents, so output must not subtract the origin again.
			extentsSet=true;
	
			
			if (rasterSize>0) {
				isRaster=true;
			}
			
			if (isRaster) {
				nY=(h+rasterSize)/rasterSize;
			}
			int nRegName=0;
		
		
			if (compress) {
				ptrToRegName= new int[nReg];
				for (int iReg=0;iReg<nReg;iReg++){
					ptrToRegName[iReg]=bw.readInt();
					if (ptrToRegName[iReg]<0 || ptrToRegName[iReg]>=nReg) {
						throw new IOException("invalid region name pointer");
					}
				}
				// Name entries are counted as the last region's pointer plus one, which matches
				// the non-decreasing pointers that addRegion produces.
				nRegName=ptrToRegName[nReg-1]+1;
			}
			else {
				nRegName=nReg;
			}

			nCharRegIds=bw.readInt();
			if (nCharRegIds<0) {
				throw new IOException("invalid region id length");
			}
			setChanged();
			notifyObservers(Integer.valueOf(nReg));
			regIdPos= new int[nReg+1];
		
			for (int iReg=0;iReg<nReg;iReg++){
				regIdPos[iReg]=bw.readInt();
				if (regIdPos[iReg]<0 || regIdPos[iReg]>nCharRegIds) {
					throw new IOException("invalid region id position");
				}
			}
			// Sentinel so that the last id also has an end offset.
			regIdPos[nReg]=nCharRegIds;
			
			
			byte buf[]= new byte[nCharRegIds];
			bw.readFully(buf,0,nCharRegIds);
			regIdBuffer= new String( buf);
			buf=null;
		
			nCharRegNames=bw.readInt();
			// Integer.MAX_VALUE is rejected because the sentinel below adds one.
			if (nCharRegNames<0 || nCharRegNames==Integer.MAX_VALUE) {
				throw new IOException("invalid region name length");
			}
			regNamePos=new int[nRegName+1];
			for (int iReg=0;iReg<nRegName;iReg++){
				regNamePos[iReg]=bw.readInt();
				// Integer.MIN_VALUE is rejected because Math.abs leaves it negative; magnitudes up
				// to the length plus one are allowed for one-based offsets.
				if (regNamePos[iReg]==Integer.MIN_VALUE || Math.abs(regNamePos[iReg])>nCharRegNames+1) {
					throw new IOException("invalid region name position");
				}
			}
			regNamePos[nRegName]=nCharRegNames+1;
		
			setChanged();
			notifyObservers(Integer.valueOf(nReg*2));
	    
			buf= new byte[nCharRegNames];
			bw.readFully(buf,0,nCharRegNames);
			regNameBuffer = new String ( buf);
			buf=null;
		
			setChanged();
			notifyObservers(Integer.valueOf(nReg*2));
			
			System.gc();
								            
			xPoints=new int[nPnt];
				
			System.gc();
			// Raster files keep no y array, and getyPoint derives y from the cell index.
			if (!isRaster) {
			yPoints=new int[nPnt];
			}
			startPnt= new int[nPol+1];
			polToReg = new int[nPol+1];	
			scalers = new float[nReg];

			setHasScalers(bw.readBoolean());
			if (isHasScalers())
			{
				// Float.MIN_VALUE is the smallest positive float, so maxScale starts just above
				// zero; both values keep these starting values when there are no point labels.
				maxScale=Float.MIN_VALUE;
				minScale=Float.MAX_VALUE;
				for (int iReg=0;iReg<nReg;iReg++){
					scalers[iReg]=bw.readFloat();
					if ((!Float.isNaN(scalers[iReg]) )&&(scalers[iReg]<0))
					{
						hasLineStrings =true;	
					}
				}
			}
			polToReg = new int[nPol];
			
			for (int iPol=0;iPol<nPol;iPol++){
				polToReg[iPol]=bw.readInt();
				if (polToReg[iPol]<0 || polToReg[iPol]>=nReg) {
					throw new IOException("invalid region index");
				}
			}

			setChanged();
			notifyObservers(Integer.valueOf(nReg*2));
			
			nPnt=0;
			for (int iPol=0;iPol<nPol;iPol++){
				// Reports progress every 10000 polygons, offset past the nReg * 4 steps of the
				// region data.
				if (iPol%10000==0) {updateProgressBar(iPol+nReg*4);}
				int nPoints=bw.readShort();
				// The count must fit in the space left in xPoints, which was sized from the
				// header's nPnt.
				if (nPoints<0 || nPoints>xPoints.length-nPnt) {
					throw new IOException("invalid number of points");
				}
				startPnt[iPol]=nPnt;
				
				if (nPoints ==1) {
					hasPointLabel = true;
				} else {
					// Sets the flag only for polygons of more than one point whose region scaler
					// is not negative, and only when the file carries scalers; the flag becomes
					// hasScalers at the end.
					if ((scalers[polToReg[iPol]]>=0) ){ 
						if (isHasScalers()) nonZeroScalerFound = true; 
					}
				
				}
				
				
			
				int iPnt = startPnt[iPol];
				// Header entries are read only for rings, mirroring output: raster rings give a
				// cell and an area, other rings give centroid x and y and an area.
				if (nPoints>2){
					if (isRaster) {
						xPoints[iPnt++]=bw.readInt();	
						xPoints[iPnt++]=bw.readInt();	
	
					}else {
						if (scalers[polToReg[iPol]]>=0) { 
							xPoints[iPnt]=bw.readInt();	
							yPoints[iPnt++]=bw.readInt();	
							xPoints[iPnt++]=bw.readInt();	
						}
					}
				} else {
				nRect++;
				}
				if (isRaster) {
				
					while (iPnt<startPnt[iPol]+nPoints){ 
						xPoints[iPnt++]=bw.readInt();
	
					}
				} else {
					while (iPnt<startPnt[iPol]+nPoints){ 
						xPoints[iPnt]=bw.readInt();
						yPoints[iPnt++]=bw.readInt();
					
					}
					if ((nPoints==1)&&isHasScalers()){
						int iReg =polToReg[iPol];
						
						float curScale = Math.abs(scalers[iReg]);
						maxScale=Math.max(maxScale,curScale);
						minScale=Math.min(minScale,curScale);	
					}
				}
			
				nPnt+=nPoints;
			
			}
			startPnt[nPol]=nPnt;
			
		}catch (Exception e) {
		      e.printStackTrace();
		      System.err.println("Error in output"+bw+" nPnt = "+nPnt);
		      try {
			  bw.close();
		      }catch (Exception e2){
	
		      }
		      return -1;
		}
		
		// hasScalers now reflects whether any polygon of more than one point had a non-negative
		// scaler, not only the flag read from the file.
		setHasScalers(nonZeroScalerFound);
			
		// Two closing notifications, a Boolean false followed by a blank string, follow the
		// progress values.
		setChanged();
		notifyObservers(Boolean.valueOf(false));
		
		setChanged();
		notifyObservers(" ");

		return 0;
	
	}
	
	
	/**
	 * Sends a progress value to the observers.
	 */
	protected void updateProgressBar(int newValue) {
		setChanged();
		notifyObservers(Integer.valueOf(newValue));
	}

  
	/**
	 * hasScalers indicates if the scalers are different from 0 (value is true)
	 * @param hasScalers
	 */
	public void setHasScalers(boolean hasScalers) {
		this.hasScalers = hasScalers;
	}

	public boolean isHasScalers() {
		return hasScalers;
	}
	
	public boolean isHasPointLabel() {
		return hasPointLabel;
	}
	
	public float getMinScale() {
		return minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	/**
	 * True when load read at least one negative scaler that is not NaN.
	 */
	public boolean isHasLineStings() {
		return hasLineStrings ;
	}

}
