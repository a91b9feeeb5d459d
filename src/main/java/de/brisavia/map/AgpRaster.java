/*
 * Keeps a rectangular grid of square cells over a cartesian area and draws it as a zoomable Swing
 * panel. Two parallel int arrays, created by init, record for each cell a cover-type index
 * (landUse) and an HSMU id, with -1 meaning empty. A cell's index is its column times nCellsY plus
 * its row. Callers run init first, then assign cells to an HSMU from polygons or rectangles, ask
 * for free or nearby suitable cells, and store cover types. fill renders landUse into the cached
 * image bi using coverColors and the hatching set by setRepeat. The toolbar, the mouse handlers
 * and zoom share the zoom centre, zoom factor and scale, and a change only reaches the screen once
 * bi has been cleared.
 */
package de.brisavia.map;

import de.brisavia.GUIElements.AgpToolBar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Cell data lives in landUse and HSMU; the rest converts between cartesian points, cell indices
 * and screen pixels, and draws. Every cell method assumes init has run, because the arrays are
 * created there.
 */
public class AgpRaster extends JPanel implements MouseListener,MouseMotionListener,ActionListener,Printable{   
		private static final long serialVersionUID = 1L;
		public int       oriX;    // cartesian origin
		/**
		 * Double copies of the origin and extents, set together by init, so the zoom and scale
		 * arithmetic runs in floating point.
		 */
		private double   xOriX;
		public int       oriY; 
		private double   xOriY;
	 	public int       width;   // cartesian extents
		private double   xWidth;
		public int       height;
		private double   xHeight;
		private int      cellSize; // cell size
	 	public int 		 nCellsX;  // number of cells X
        public int       nCellsY;  // number of cells Y
        public int       nCellsTot;// number of cells total
        
        public boolean debug=false;
        
	    /**
	     * coverCodes supplies the text shown by mouseMoved and coverColors the fill colour used by
	     * fill, both indexed by the cover-type values stored in landUse, so every stored cover
	     * type needs an entry in both.
	     */
	    private String coverCodes[];
	    private Color  coverColors[];
	    
		public void setCoverCodes(String[] coverCodes2) {
			coverCodes=coverCodes2;            
        }
		
		public void setCoverColors(Color[] coverColors2) {
			coverColors=coverColors2;            
        }
	    
	    /**
	     * Hatching settings from setRepeat; baseColors at its default of -1 makes fill draw every
	     * cell as a plain coloured square.
	     */
	    private int baseColors=-1;
	    private int repeatColors=-1;
	    private int blackRectColors=-1;
	    

	    // landUse
        private int      [] landUse  ;  // index into array of coverinfo
        /**
         * HSMU id per cell, parallel to landUse and indexed the same way; -1 means the cell
         * belongs to no HSMU.
         */
        private int      [] HSMU     ;



        //GUI
        JComponent FullExtentButton;
        JComponent ClassifyButton;
        JComponent ZoomInButton;
        JComponent pivotButton;
        JComponent exportButton;
        JComponent printButton;
        JComponent ZoomOutButton;
	    JComponent InfoButton;
	    JComponent DragButton;
	    JComponent copyButton;
		Cursor  zoomInCursor;
		Cursor  zoomOutCursor;
		Cursor  infoCursor;
	    private AgpToolBar myToolBar;
	    Frame frame;

	    
	    /**
	     * Grid extent in cartesian coordinates, rebuilt by init; getCellsForPolygon uses it to
	     * return early for shapes that miss the grid.
	     */
	    private Rectangle bounds;
	    
	    /**
	     * Builds the toolbar buttons and the three custom cursors; actionPerformed later matches
	     * each button's accessible name against these same labels. If a cursor image cannot be
	     * loaded the exception is only logged, which leaves the cursor being built and any after
	     * it null. No grid exists until init is called.
	     */
	    public AgpRaster(Frame frame)
		{
			this.frame=frame;
	    	setMyToolBar(new AgpToolBar(null,this,"Raster toolbar"));
			getMyToolBar().setAlignmentY(0.0f);
		    copyButton = getMyToolBar().addButton("copy",true);
		    printButton = getMyToolBar().addButton("print",true);
			FullExtentButton = getMyToolBar().addButton("Full extent",true);
			ZoomInButton = getMyToolBar().addButton("Zoom in",true);
			ZoomOutButton = getMyToolBar().addButton("Zoom out",true);
			DragButton = getMyToolBar().addButton("Drag",true);
		    InfoButton = getMyToolBar().addButton("Info",true);
		    try{
				infoCursor = getToolkit().createCustomCursor(
						getMyToolBar().loadImage("info"), 
						new Point(18,7),"info");
				zoomInCursor = getToolkit().createCustomCursor(
						getMyToolBar().loadImage("Zoom in"), 
						new Point(16,12),"zoom in cursor");
				zoomOutCursor = getToolkit().createCustomCursor(
						getMyToolBar().loadImage("Zoom out"), 
						new Point(16,12),"zoom out cursor");
			}catch(Exception exc){
				exc.printStackTrace();
				System.out.println("exception from createCustomCursor = "+exc);
			}
	    }

	    /**
	     * Defines the grid and allocates both cell arrays, so it must run before any cell method,
	     * and calling it again discards all stored cells. cellSize must be positive because it
	     * divides the extents. Counts round up, so a partial cell at the far edge still gets its
	     * own column or row: width 1000 with cellSize 30 gives 33 full columns plus one, so
	     * nCellsX = 34.
	     */
	    public void init(int oriX,int oriY,int width,int height,int cellSize)
        {
                this.oriX       = oriX;
                this.oriY       = oriY;
                this.width      = width;
                this.height     = height;
                this.cellSize   = cellSize;
                bounds=new Rectangle(oriX,oriY,width,height);
                
                xWidth=width; xHeight=height;xOriX=oriX;xOriY=oriY;
                // Drops the cached image so the next paint renders the new grid.
                bi=null;
                
                nCellsX   = width /cellSize; // number of cells X
                if( width  % cellSize !=0) nCellsX++;
                nCellsY   = height/cellSize; // number of cells Y
                if( height % cellSize !=0) nCellsY++;
                nCellsTot = nCellsX * nCellsY;// number of cells total

                System.out.println("cellSize "+cellSize+","+
                        "width "+width+",height "+height+
                        ", nCellsX = "+nCellsX+
                        ", nCellsY = "+nCellsY+
                        ", nCellsTot = "+nCellsTot);
                landUse = new int      [nCellsTot];
                HSMU     = new int      [nCellsTot];

                for(int i=0;i<nCellsTot;i++)
                {
                        landUse[i]=-1; HSMU[i]=-1;
                }
                // show the new grid at full extent
                zoom(FULL_EXTENT);
        }
        
        
        /** cell coordinates are converted to rastercoordinates
         */      
        public Polygon convertPolygon(int iPol,Polygon p)
        {
        	Polygon cp = new Polygon();
        	Point pnt;
        	int x,y,curCell, oldCell=-1;
        	int i;
        	boolean xNotNull = false, yNotNull = false; 
        	// Each vertex is snapped down to a multiple of cellSize, mapped to its cell and then
        	// to (column,row). A vertex outside the grid gives -1, getRasterPos returns null for
        	// it and the vertex is skipped. Consecutive vertices in the same cell add only one
        	// point.
        	for(i=0;i<p.npoints;i++){
        		x=p.xpoints[i]/cellSize*cellSize;
        		y=p.ypoints[i]/cellSize*cellSize;
        		curCell=getCell(x,y,false);
        		if(curCell!=oldCell){
        			oldCell=curCell;
        			pnt=getRasterPos(curCell);
        			if(pnt!=null){
        				cp.addPoint(pnt.x, pnt.y);
        				if((pnt.x!=0)&&(pnt.x!=nCellsX)) xNotNull = true;
        				if((pnt.y!=0)&&(pnt.y!=nCellsY)) yNotNull = true;
        			}
        		}
        	}
  
        	// getRasterPos never yields a column of nCellsX or a row of nCellsY. So null comes
        	// back only when no vertex landed in the grid or every kept vertex lies in cell (0,0);
        	// otherwise the polygon holds raster coordinates.
        	if(xNotNull || yNotNull ) 
        		return cp;
        	else
        		return null;
        	
        }

        /**check if cell is possible for HSMU      
         */      
        public boolean checkCells(int iCell, int coverType, int[][] nCells) {    
        	// A cell qualifies only if its index is in range, it has no cover type yet, it belongs
        	// to some HSMU, and the nCells entry for that HSMU and coverType is positive. nCells
        	// therefore needs a row for every HSMU id stored in the grid.
        	if (iCell< 0)return false;
        	if (iCell>=nCellsTot)return false; 
            if (landUse[iCell] != -1) return false; // not if allready in use
        	int iHSMU = HSMU[iCell];
        	if (iHSMU==-1) return false;           
        	if (nCells[iHSMU][coverType]>0)
        		return true;
        	else return false;
        }
              
        /**get the cells in the near of the center cell which are
         * suitable for this coverType      
         */      
        public int[] getNearCells(int iCell, int rasterDistance, int coverType, int[][] coverCells){    
        	Vector<Integer> cells = new Vector<Integer>();
        	//go quadratic around--only such  for coverType which are left 
        	int iX, iY;
        	Point newPoint;int nCells;
        	// iCell must be a valid cell index. The scan covers the square of side
        	// 2*rasterDistance+1 around it, column by column, so results come out in ascending
        	// index order.
        	int iRasterX = (iCell / nCellsY);
        	int iRasterY = (iCell % nCellsY);
        	Point startPoint = getRasterPos(iCell);
        	for(iX=iRasterX-rasterDistance;iX<=iRasterX+rasterDistance;iX++){
        		for(iY=iRasterY-rasterDistance;iY<=iRasterY+rasterDistance;iY++){ 
                    // The row test keeps a row past the grid from wrapping into the next column:
                    // with nCellsY = 10, column 3 row 10 would give index 40, which is column 4
                    // row 0. Columns need no test, because a column before or after the grid
                    // yields an index below 0 or at least nCellsTot, and checkCells rejects both.
                    if (iY>=0 && iY<nCellsY && checkCells(iX*nCellsY+iY, coverType, coverCells)){
                    	newPoint = getRasterPos(iX*nCellsY+iY);
                    	// Distance is measured in cells, which turns the square into a disc: with
                    	// rasterDistance 2, offset (2,0) at 2.0 is kept, while (2,1) at 2.24 and
                    	// (2,2) at 2.83 are dropped. The centre cell is included as well if it
                    	// passes checkCells.
                    	if (Math.hypot(startPoint.x-newPoint.x, startPoint.y-newPoint.y)<=rasterDistance)
                    		cells.add(iX*nCellsY+iY);
                    }
        		}
        	}   
        	nCells=cells.size();
        	int[]cellsArr= new int[nCells];	
        	for (int i = 0; i < nCells; i++) {
        		cellsArr[i] = cells.get(i);		
        	}
        	cells=null;            
            return cellsArr;        
        }
              
        /** store coverType
         */ 
        public boolean setLandUse(int iCell, int coverType) {
        	// Unlike store, this writes over an occupied cell and accepts any value, including -1;
        	// only the index range is checked.
        	if (iCell< 0)return false;
        	if (iCell>=nCellsTot)return false;
        	landUse[iCell]=coverType;
        	return true;
        }
        
        public int getLandUse(int iCell) { 	
        	// An out-of-range index returns -1, the same value as an empty cell, so callers cannot
        	// tell the two apart.
        	if (iCell< 0)return -1;
        	if (iCell>=nCellsTot)return -1;
        	return landUse[iCell];
        }
 
        public int getHSMU(int iCell) { 	
        	// Same -1 convention as getLandUse for out-of-range indices.
        	if (iCell< 0)return -1;
        	if (iCell>=nCellsTot)return -1;
        	return HSMU[iCell];
        }
        
        /**get position in raster of cell
         */      
        public Point getRasterPos(int iCell) {
        	int iRasterX, iRasterY ;
        	if (iCell< 0)return null;
        	if (iCell>=nCellsTot)return null;
        	// Cells are numbered column-major: with nCellsY = 10, cell 47 is column 4, row 7.
        	iRasterX = (iCell / nCellsY);
        	iRasterY = (iCell % nCellsY);
        	return new Point(iRasterX, iRasterY);           
        }
        
     /**get position of cell
      */      
     public Point getPos(int iCell) {
     	int iRasterX, iRasterY, x, y ;
     	if (iCell< 0)return null;
     	if (iCell>=nCellsTot)return null;
     	iRasterX = (iCell / nCellsY);
     	iRasterY = (iCell % nCellsY);
     	// Returns the cell's minimum corner in cartesian coordinates: continuing the example with
     	// cellSize 30 and oriX 100, column 4 gives x = 220.
     	x=iRasterX * cellSize + oriX;
     	y=iRasterY * cellSize + oriY;
     	return new Point(x, y);           
     }
              

     /** get cell from scaled 
      */ 
        public int getCellScaled(Point pnt) {
        	// Multiplies by cellSize and hands the product to getCell as a cartesian point, so
        	// oriX and oriY are still subtracted there; a point off the grid gives -1.
        	return getCell(pnt.x* cellSize, pnt.y* cellSize);        	
        }   
     /** get cell from unscaled 
      */ 
     public int getCell(Point pnt) {
     	   return getCell(pnt.x, pnt.y);        	
     }
     
     /** get cell from raster coordinates
      */ 
        public int getCellScaled(int x, int y) {
        	   // Same conversion as the Point version, with no clamping.
        	   return getCell(x * cellSize, y* cellSize, false);
        }
 
     /** get cell from cartesian coordinates
      */ 
        public int getCell(int x, int y) {
     	   return getCell(x, y,false);
        }
        
        /**
         * Maps a cartesian point to its cell index, with lower bounds inclusive and upper bounds
         * exclusive. Outside the grid it returns -1, unless movePoint is set, in which case the
         * coordinate is clamped onto the nearest edge cell. Example with oriX 100, oriY 50,
         * cellSize 30, nCellsY 10: (165,112) gives column 2, row 2, index 22; x = 2000 with width
         * 1000 and movePoint set becomes 1099. A cellSize of 0 or less, as before init, yields -1.
         */
        public int getCell(int x, int y, boolean movePoint) {
        	if(cellSize <= 0)return -1;
        	if(x <  oriX     ){
        		if(debug)System.out.println("x = "+x+" orix = "+oriX); 
        		if (!movePoint) return( -1);
        		x= oriX;        	
        	}
        	if(y <  oriY     ){
        		if(debug)System.out.println("y = "+y+" oriy = "+oriY); 
        		if (!movePoint) return( -1);
        		y= oriY;        	
        	} 	
        	if(x >= oriX+width ){
        		if(debug)System.out.println("x = "+x+" orix+width = "+(oriX+width)); 
        		if (!movePoint) return( -1);
        		x= oriX+width-1 ;        	
        	}
        	if(y >= oriY+height){
        		if(debug)System.out.println("y = "+y+" oriy+height = "+(oriY+height)); 
        		if (!movePoint) return( -1);
        		y= oriY+height-1;        	
        	}
        	return (x - oriX)/cellSize * nCellsY  +         
                  (y - oriY)/cellSize;
     }
        
        /** get cell from cartesian coordinates
         */ 
	    public int getCell( double x, double y) {
	        	if(x <  oriX     ){
	        		if(debug)System.out.println("x = "+x+" orix = "+oriX); 
	        		return( -1);        	}
		        if(y <  oriY     ){
	        		if(debug)System.out.println("y = "+y+" oriy = "+oriY); 
		        	return( -1);        	} 	
		        if(x > oriX+width ){
	        		if(debug)System.out.println("x = "+x+" orix+width = "+(oriX+width)); 
		        	return( -1);        	}
		        if(y > oriY+height){
	        		if(debug)System.out.println("y = "+y+" oriy+height = "+(oriY+height)); 
		        	return( -1);        	}
	        	return ((int) x - oriX)/cellSize * nCellsY  +         
		                  ((int) y - oriY)/cellSize;
	    }
        
	    /** returns list of cells
	     */           
           public int[] getCells(Polygon p){
        	   Vector<Integer> cells = new Vector<Integer>();
 
        	   // Tests every integer point of the bounding box, starting one unit before it, and
        	   // records the cell of each contained point. A cell therefore appears once for every
        	   // contained point inside it, and points off the grid add -1; the result is not
        	   // deduplicated.
        	   Rectangle r=p.getBounds();
	            
	            for(int x=r.x-1;x<r.x+r.width;x++){
	                for(int y=r.y-1;y<r.y+r.height;y++){
	                   if(p.contains(x,y)){
	                         cells.add(getCell(x,y)); 
	                   }
	                }
	            }
	            	              
	        int[]cellsArr = new int[cells.size()];
	        for (int i = 0; i < cells.size(); i++) {
	            cellsArr[i] = cells.get(i);
	        }
	        
	        cells=null;
	        
	        return cellsArr;
	        
	    }

  

 
           
           // pick empty cells for HSMU
           /** returns list of cells
            */           
              public int[] getEmptyCells(){
           	   Vector<Integer> cells = new Vector<Integer>();
              
	            for(int i=0;i<nCellsTot;i++){
	            	// Cells already assigned to an HSMU but without a cover type, in ascending
	            	// index order.
	            	if ((HSMU[i]!=-1)&& (landUse[i]==-1)){
	                         cells.add(i); 
	                   }
	                }
	              
	            int[]cellsArr = new int[cells.size()];
	            for (int i = 0; i < cells.size(); i++) {
	                cellsArr[i] = cells.get(i);
	            }
	           
	           cells=null;
	           
	           return cellsArr;
	           
	       }
              
              /** returns list of empty cells not for iHSMU
               */           
                 public int[] getEmptyCellsForHSMU(int iHSMU){
              	   Vector<Integer> cells = new Vector<Integer>();
                 
   	            for(int i=0;i<nCellsTot;i++){
   	            	// Selects free cells whose HSMU differs from iHSMU; this includes cells with
   	            	// no HSMU (-1), unless iHSMU is itself -1.
   	            	if ((HSMU[i]!=iHSMU)&& (landUse[i]==-1)){
   	                         cells.add(i); 
   	                   }
   	                }
   	              
   	            int[]cellsArr = new int[cells.size()];
   	            for (int i = 0; i < cells.size(); i++) {
   	                cellsArr[i] = cells.get(i);
   	            }
   	           
   	           cells=null;
   	           
   	           return cellsArr;
   	           
   	       }
              

	    /**
	     * Clears HSMU assignments only; the cover types in landUse stay.
	     */
	    public void resetHSMU(){
		   for(int i =0; i < this.nCellsTot; i++){
			   HSMU[i] = -1;
		   }
	     }

	    
	    /**
	     * Clears both arrays and leaves the grid size unchanged.
	     */
	    public void  reset(){
			   for(int i =0; i < nCellsTot; i++){
				  HSMU[i] = -1;
				  landUse[i] = -1;
			   }
		     }

	    
	    /**
	     * Frees every cell holding coverType; other cover types and all HSMU ids stay.
	     */
	    public void resetCoverType(int coverType){
			   for(int i =0; i < nCellsTot; i++){
				   if(landUse[i] == coverType)landUse[i] = -1;
			   }
		     }

 
	    /**
	     * Adds, or with isHole removes, the cells of shape p for iHSMU and returns how many cells
	     * changed. Adding only claims cells with no HSMU yet, so an earlier HSMU keeps the cells
	     * that overlap. Removing only frees cells currently owned by iHSMU, so a hole never clears
	     * another HSMU. Example: a polygon over 5 cells, 2 of them already owned by HSMU 7, added
	     * for HSMU 3, sets 3 cells and returns 3.
	     */
	    public int setCellsForHSMU(int iHSMU,Object p,
                boolean check,boolean isHole)
	        {
			    HashSet<Integer> cells=getCellsForPolygon(iHSMU,p,check);
			    
	            int nCells=0;
	            
	            Iterator<Integer> it=cells.iterator();
	            while(it.hasNext()){
	            int iCell=(int) it.next();
                    
                    if(!isHole)
                            // add
                    {
                    	if (HSMU[iCell]==-1){
	                    	HSMU[iCell] = iHSMU;
		                    nCells++;
                        }
        			}else
	                        // substract
                    {
                    	 if (HSMU[iCell]==iHSMU){
		                    HSMU[iCell] =-1;
		                    nCells++;
                        }
                    }
	            }
	            cells=null;
	            return nCells;
        }    
        
	    /**
	     * Returns the set of cells whose sample point lies inside p. p must be a Polygon or a
	     * Rectangle, or the casts throw ClassCastException.
	     */
	    public HashSet<Integer> getCellsForPolygon(int iHSMU,Object p,
                boolean check)
	        {
	            Rectangle r;
	            if (p instanceof Polygon)
	              r=((Polygon) p).getBounds();
	            else
	              r=(Rectangle) p;
	            Shape s=(Shape) p;
	            HashSet<Integer> cells=new HashSet<Integer>();
	            // Returns an empty set, before any sampling, when the shape's bounds miss the
	            // grid.
	            if(!bounds.intersects(s.getBounds()))return cells;
	            
	            int iCell;
	   
	            // Sample points step by cellSize, so no cell gets more than one. The range starts
	            // at a multiple of cellSize two cells before the bounding box and runs to two
	            // cells past it; for example r.x = 95 with cellSize 30 starts x at 30. Samples off
	            // the grid are skipped through getCell's -1.
	            for(int x=(r.x-2*cellSize)/cellSize*cellSize;
	                x < r.x+r.width+2*cellSize ; x+=cellSize)
	            for(int y=(r.y-2*cellSize)/cellSize*cellSize;
	                y < r.y+r.height+2*cellSize; y+=cellSize)
	            {
	                iCell=getCell(x,y);
	                if(iCell==-1) continue;
                    if(cells.contains(iCell)) continue;
	                if(s.contains(x,y))
	                {
                        cells.add(iCell);
	                }else
	                if(check)
	                {
	                    // With check set, every in-grid sample that falls outside the shape,
	                    // margin samples included, is reported on the console; the result is not
	                    // affected.
	                    System.out.println("Illegal cell for HSMU "+iHSMU);
	                }    
	            }
	            return(cells);
	        }
	    
	    /**
	     * Shorthand that adds cells for iHSMU and reports rejected samples on the console.
	     */
	    public int setCellsForHSMU(int iHSMU,Object p)
        {
            return(setCellsForHSMU(iHSMU,p,true,false));
           
        }    


        
        
        /**
         * Status codes returned by store; 0 means the value was stored.
         */
        final int CELL_ILLEGAL   =1;
        final int CELL_OCCUP     =2;
        final int VALUE_ILLEGAL  =3;
        
        /**
         * Modes for store: normal refuses occupied cells and -1, overwrite replaces an occupied
         * cell, and reset writes -1.
         */
        final int MODE_NORMAL    =0;
        final int MODE_OVERWRITE =1;
        final int MODE_RESET     =2;  // set to -1
         
        /**
         * Pixel offset of the area last rendered by fill; the mouse handlers subtract it from
         * pointer positions before converting them to cartesian coordinates.
         */
        int xr;
        int yr;
        
        /**
         * Tool modes kept in zoomMode, which decide what the mouse handlers do; FULL_EXTENT is the
         * one that acts at once inside zoom.
         */
        public static final int FULL_EXTENT = 0;
        static final int ZOOM_IN = 1;
        static final int ZOOM_OUT = 2;
        static final int INFO = 3;
        static final int DRAG = 4;

        public int reset(int iCell)
        {
                return(store(iCell,-1,MODE_RESET));
        }

        public int overWrite(int iCell,int iValue)
        {
                return(store(iCell,iValue,MODE_OVERWRITE));
        }

        /**
         * The checks run in the order range, occupancy, value, so the first one that fails decides
         * the code. A normal store of -1 into an occupied cell returns CELL_OCCUP rather than
         * VALUE_ILLEGAL, and a reset of an empty cell succeeds with 0.
         */
        public int store(int iCell,int iValue,int mode)
        {
                if(iCell  <  0 )       return(CELL_ILLEGAL);
                if(iCell  >= nCellsTot)return(CELL_ILLEGAL);
                // An occupied cell is refused in every mode except overwrite and reset.
                if(landUse[iCell] != -1 && mode != MODE_OVERWRITE && mode != MODE_RESET) return(CELL_OCCUP);

                if(iValue == -1)  // reset
                {
                        if(mode != MODE_RESET) return(VALUE_ILLEGAL);
                }

                landUse[iCell] = iValue;
                return 0;
        }

        public int writeToFile(String fileName)
        {
                return 0;
        }

        public int readFromToFile(String fileName)
        {
                return 0;
        }

        /**
         * Cached rendering of the grid, built by fill and reused while its size stays the same;
         * setting it to null forces a fresh render from landUse. Copying to the clipboard and the
         * drag preview also use it.
         */
        BufferedImage bi=null;

	   /**
	    * Dispatches toolbar clicks by the source component's accessible name. Full extent acts
	    * immediately. Zoom in, Zoom out, Info and Drag only set the mode and cursor, and the mouse
	    * handlers do the work. Printing runs only if the user accepts the print dialog, and any
	    * failure is logged.
	    */
	   public void actionPerformed(ActionEvent e)
		{
			JComponent toolBarComponent=(JComponent)e.getSource();			
			String command = toolBarComponent.getAccessibleContext().getAccessibleName();
			if (command.equals("copy")) {
				copyToClipboard();
			}else if (command.equals("export")) {
				export();
			}else if (command.equals("print")) {
				try{
					 PrinterJob pjob = PrinterJob.getPrinterJob();
					 if ( pjob.printDialog() ) {
						pjob.setPrintable(this);
					 	pjob.print();
					}	
				}catch(Exception exc){
					exc.printStackTrace();
					System.out.println(exc);
				 }
				} else if (command.equals("Full extent")){
					zoom(FULL_EXTENT);
				} else if(command.equals("Zoom in")) {
					zoom(ZOOM_IN);
				}else if(command.equals("Zoom out")){
					zoom(ZOOM_OUT);
		 		} else if (command.equals("Info")){
		 			zoom(INFO);
		 		}else if (command.equals("Drag")){
		 			zoom(DRAG); 		
		 		}
	   }
	   
	   private void export() {
	}

       /**
        * iResMul is the print resolution factor: print renders the image iResMul times larger than
        * the imageable area and scales it down by the same factor.
        */
       int paintMode=1;
       int iResMul=8;
       
       /**
        * Prints a single page; any later page index ends the job. The image is rendered at 8 times
        * the imageable size and drawn at 1/8 scale, so a 468 by 648 point area becomes a 3744 by
        * 5184 pixel image. Because that size differs from the screen image, fill replaces bi, and
        * the next screen paint rebuilds it. Errors are logged and the page is still reported as
        * existing.
        */
       public int print(Graphics g,PageFormat pf, int pi){
    	   try{
    		   if(pi > 0){ paintMode=1;return NO_SUCH_PAGE;}
    		   paintMode=0;
    		   Graphics2D g2 = (Graphics2D) g;
    		   g2.translate(pf.getImageableX(),pf.getImageableY());
    		   g2.scale(1./iResMul,1./iResMul);
    		   fill(g2,0,0,(int)(pf.getImageableWidth()*iResMul),(int)pf.getImageableHeight()*iResMul);     		   
    		   
    		   return Printable.PAGE_EXISTS;
    	   }catch (Exception e){
    	   	   e.printStackTrace();
    	   	   System.out.println(" print failed ");
    	   	   return Printable.PAGE_EXISTS;
    	   }
       }
       
       /**
        * Clipboard wrapper that offers one image in the standard image flavour only; any other
        * flavour is refused with UnsupportedFlavorException.
        */
       public class ImageSelection implements Transferable {

    		 private  Image image;

    		 public ImageSelection(Image image) {
    		   this.image = image;
    		 }

    		 public DataFlavor[] getTransferDataFlavors() {
    		   return	new DataFlavor[] { DataFlavor.imageFlavor };
    		 }

    		 public boolean isDataFlavorSupported(DataFlavor flavor) {
    		   return DataFlavor.imageFlavor.equals(flavor);
    		 }

    		 public Object getTransferData(DataFlavor flavor)
    		 throws UnsupportedFlavorException, IOException {
    		   if (!DataFlavor.imageFlavor.equals(flavor)) {
    		     throw new UnsupportedFlavorException(flavor);
    		   }
    		   return image;
    		 }
    		}
    	   /**
    	    * Puts the cached image bi on the system clipboard, so the copy shows the grid as last
    	    * rendered; failures are only logged.
    	    */
    	   private void copyToClipboard() {
   		     try {
   		       ImageSelection imgSel = new ImageSelection(bi);
   		       Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
   		     } catch (Exception e) {
   		       e.printStackTrace();
   		     }
   		 }
    		 
    	   /**
    	    * Shared view state. scale is pixels per cartesian unit from the last fill. zoom is the
    	    * fraction of the full extent fitted to the panel, where 1 shows everything and smaller
    	    * values magnify. zoomX/zoomY is the cartesian point drawn at the image centre.
    	    */
    	   double scale=1.;
   		   double zoom=1.;
   		   double oldscaleX=-1.;
      	   double scaleX,scaleY,xScale, yScale,xShift,yShift,
  				zoomX, zoomY;
      	   int zoomMode=FULL_EXTENT;

      		   
    		   /**
    		    * Sets the tool mode. FULL_EXTENT resets zoom to 1, centres on the middle of the
    		    * grid, drops the cached image and repaints. The other modes only change the
    		    * cursor, and any unlisted value falls through to the zoom-out cursor.
    		    */
    		   public void zoom(int mode){
       			 zoomMode=mode;	 
                if(mode==FULL_EXTENT){
       			  zoom=1.;
       			  zoomX=xWidth*0.5+xOriX;
                  zoomY=xHeight*0.5+xOriY;
                  xShift=xOriX;yShift=xOriY;
     			  defineZoomShift();
       			 setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); 
       			 oldscaleX=-1;bi=null;
       			 repaint();
       		 }else if(mode==INFO)setCursor(infoCursor);
    		 else if(mode==ZOOM_IN)setCursor(zoomInCursor); 
    		 else if(mode == DRAG)setCursor(new Cursor(Cursor.MOVE_CURSOR));
    		 else setCursor(zoomOutCursor);
       		 
       	 }

    		   /**
    		    * Derives the shift from the zoom centre; xOriX cancels, leaving xShift = zoomX -
    		    * xWidth/2. In fill the shift cancels again, so a cartesian X ends up at pixel xx +
    		    * w/2 + (X - zoomX) * scale.
    		    */
    		   private void defineZoomShift(){
    		 		  xShift=(xOriX+zoomX)-(xWidth*0.5+xOriX);
    		 		  yShift=(xOriY+zoomY)-(xHeight*0.5+xOriY);

    		       }

   		 /**
   		  * Drag state: the start and end points in cartesian units (pixels divided by scale), plus
   		  * the raw pixel start and latest end used for the preview.
   		  */
   		 Point startDragPoint= new Point();
   		 Point endDragPoint = new Point();
   		Point start = null;
   		Point end = null;
   		    
        /**
         * In the zoom modes this starts a rubber band of zero size at the press point. In drag
         * mode it records the start in pixels and, divided by scale, in cartesian units. Positions
         * are converted into this panel's coordinates first, because the event may come from
         * another component.
         */
        public void mousePressed(MouseEvent e) {
      		    if(zoomMode==ZOOM_IN||zoomMode==ZOOM_OUT){
	      		    Point p = SwingUtilities.convertPoint((Component)e.getSource(),
	        		    	 new Point(e.getX(),e.getY()),this);
	      		    int x=p.x,y=p.y;
	                 currentRect = new Rectangle(x, y, 0, 0);
	                 rectToDraw = null;	                 
	                 updateDrawableRect(getWidth(), getHeight());
      		    }else if(zoomMode==DRAG){
      		  	   start = SwingUtilities.convertPoint((Component)e.getSource(),
     		    	 new Point(e.getX(),e.getY()),this);
      		  	  startDragPoint.x = (int) (start.x *1/scale);
      		  	  startDragPoint.y = (int)  (start.y *1/scale); 
      		    }
        		}

    	  /**
    	   * In zoom-in mode this grows the rubber band. In drag mode it paints the cached image,
    	   * offset by the distance moved so far, straight onto the panel without clearing, as a
    	   * preview until release triggers a full redraw.
    	   */
    	  public void mouseDragged(MouseEvent e) {  		  
    		  if(zoomMode==ZOOM_IN||zoomMode==DRAG){
    			  if(zoomMode==ZOOM_IN) updateSize(e);
    		    else {
    		  	  end = SwingUtilities.convertPoint((Component)e.getSource(),
    		    	 new Point(e.getX(),e.getY()),this);
    		  	  // Draw ghost image shifted by the current drag distance
    	    	  Graphics2D ng2D = (Graphics2D) this.getGraphics();    		  	 
    	    	  ng2D.drawImage(bi, end.x - start.x, end.y - start.y,this);	
  		  }   
    	  	  } 
    	  }
    	  
    	  /**
    	   * Drag mode moves the zoom centre against the mouse motion so the content follows the
    	   * pointer: at scale 0.5, a 100 pixel drag to the right lowers zoomX by 200. In fill,
    	   * screen y grows in the same direction as cartesian y, so both axes use the same sign.
    	   */
    	  public void mouseReleased(MouseEvent e) {    		  
    		  if(zoomMode==ZOOM_IN||zoomMode==DRAG){
    		  if(zoomMode==DRAG){
  		  	  endDragPoint = SwingUtilities.convertPoint((Component)e.getSource(),
		    	 new Point(e.getX(),e.getY()),this);
  		  	  endDragPoint.x = (int) (endDragPoint.x *1/scale);
  		  	  endDragPoint.y = (int)  (endDragPoint.y *1/scale);
  		  	  zoomX-=endDragPoint.x-startDragPoint.x;
  				zoomY-=endDragPoint.y-startDragPoint.y;

  				oldscaleX=-1;bi=null;
				repaint();
   		  }else{
	   		  updateSize(e);
	   		  
	    	 // The centre of the rubber band becomes the new zoom centre, converted from pixels
	    	 // with the inverse of fill's mapping and truncated to int.
	    	 int x=currentRect.x+currentRect.width/2;
	    	 int y=currentRect.y+currentRect.height/2;
	    	 x-=xr;y-=yr;
	    	 
	    	 zoomX=(int) (x/scale -xScale/scale+xShift) ;
	    	 zoomY=(int) (y/scale -yScale/scale+yShift) ;
	   		  // currentRect keeps the signed size from updateSize, so only a band dragged right
	   		  // and down by at least 2 pixels each way takes the ratio branch; anything else
	   		  // counts as a click and magnifies by 1.25. The ratio uses w and h, the size of the
	   		  // last image: a 200 by 300 band in an 800 by 600 image gives min(0.25, 0.5), so zoom
	   		  // shrinks to a quarter and the band's width fills the panel.
	   		  if((currentRect.width<2) || (currentRect.height<2)) 
	   			  zoom/=1.25;
	   		  else zoom*=Math.min((float)currentRect.width/w,(float)currentRect.height/h);
    			defineZoomShift(); 
    			oldscaleX=-1;bi=null;
    			repaint();
    	  	  }
    	 	}	  	  
    	}
    	 /**
    	  * currentRect holds the signed rubber band from press to pointer. rectToDraw is its
    	  * normalised, clipped form, and previousRectDrawn is the one drawn before, which the next
    	  * XOR pass erases.
    	  */
    	 Rectangle currentRect = null;
         Rectangle rectToDraw = null;
         Rectangle previousRectDrawn = new Rectangle();
    	 
    	  /**
    	   * Stretches the rubber band to the pointer and redraws it at once by calling
    	   * paintComponent on the panel's graphics, outside the normal paint cycle.
    	   */
    	  void updateSize(MouseEvent e) {
    	        Point p = SwingUtilities.convertPoint((Component)e.getSource(),
   		    	 new Point(e.getX(),e.getY()),this);
    	        int x=p.x,y=p.y;
    	        currentRect.setSize(x - currentRect.x,y - currentRect.y);
    	        updateDrawableRect(getWidth(), getHeight());
    	        paintComponent(getGraphics());
    	    }            

    /**
     * Only draws the rubber band, using XOR with white. Drawing the previous rectangle again
     * restores the pixels under it, and then the current one is drawn. The grid itself is drawn by
     * paint through fill.
     */
    protected void paintComponent(Graphics g) {          	
    	if (currentRect != null) {        		
            //Draw a rectangle on top of the image.
            //Color of line varies depending on image colors
            g.setXORMode(Color.white);
            g.drawRect(previousRectDrawn.x, previousRectDrawn.y,
                       previousRectDrawn.width - 1,
                       previousRectDrawn.height - 1);            		
            g.setXORMode(Color.white);
            g.drawRect(rectToDraw.x, rectToDraw.y,
                       rectToDraw.width - 1, rectToDraw.height - 1);
       }
    }            

    /**
     * Turns the signed band into a rectangle of positive size inside the component. A negative
     * width flips around the anchor: x 100 with width -30 becomes x 71, width 30, covering 71 to
     * 100. Parts left of or above 0, and past compWidth or compHeight, are cut off.
     */
    private void updateDrawableRect(int compWidth, int compHeight) {
        int x = currentRect.x;
        int y = currentRect.y;
        int width = currentRect.width;
        int height = currentRect.height;            

        //Make the width and height positive, if necessary.
        if (width < 0) {
            width = 0 - width;
            x = x - width + 1;
            if (x < 0) {
                width += x; x = 0;
            }
        }
        if (height < 0) {
            height = 0 - height;
            y = y - height + 1;
            if (y < 0) {
                height += y; y = 0;
            }
        }            

        //The rectangle shouldn't extend past the drawing area.
        if ((x + width) > compWidth) {
            width = compWidth - x;
        }
        if ((y + height) > compHeight) {
            height = compHeight - y;
        }            

        //Update rectToDraw after saving old value.
        if (rectToDraw != null) {
            previousRectDrawn.setBounds(rectToDraw.x, rectToDraw.y, 
		    rectToDraw.width, rectToDraw.height);
            rectToDraw.setBounds(x, y, width, height);
        } else {
            rectToDraw = new Rectangle(x, y, width, height);
        }
    }
       
        
       /**
        * Zoom out recentres on the click point with the same inverse mapping as mouseReleased and
        * then enlarges zoom, for example from 0.5 to 0.55.
        */
       public void mouseClicked(MouseEvent e){
      		if(zoomMode==ZOOM_OUT){
      			Point p = SwingUtilities.convertPoint((Component)e.getSource(),
        		    	 new Point(e.getX(),e.getY()),this);
      		    double x=p.x-xr,y=p.y-yr;
	    	 zoomX=(int) (x/scale -xScale/scale + xShift) ;
	    	 zoomY=(int) (y/scale  -yScale/scale +yShift) ;
				
      			// A smaller zoom value magnifies, so zoom out multiplies by 1.1.
      			zoom*=1.1;
				defineZoomShift();
    			oldscaleX=-1;bi=null;
    			repaint();
      		}		  
        }
       
       public void mouseEntered(MouseEvent e){
            }

           JLabel infoLabel = null;

      public void setInfoLabel(JLabel newLabel) {
	       infoLabel=newLabel;
	 	}
      
      public void setInfoText(String content) {

		   	 	// Requires a label set through setInfoLabel.
		   	 	infoLabel.setText(content);
	    	 	}

        /**
         * Cell last under the pointer, so mouseMoved only rewrites the label when the pointer
         * enters another cell. w and h hold the size of the last image built by fill.
         */
        int oldCell=-1;
		private double w;
		private double h;
		
		/**
		 * Converts the pointer to cartesian coordinates with rounding, in every mode. On entering
		 * a new cell it shows the cell's coordinates and cover code, or blanks the label. A null
		 * or too short coverCodes array only logs the exception, and the label stays blank.
		 */
		public void mouseMoved(MouseEvent e){
		    int x1,y1;
	      	Point p = SwingUtilities.convertPoint((Component)e.getSource(),
       		    	 new Point(e.getX(),e.getY()),this);
     		    double x=p.x-xr,y=p.y-yr;
 		  	 
		 	x1 =	(int)Math.round( x/scale -xScale/scale + xShift) ;
		    y1 =	(int)Math.round(y/scale  -yScale/scale +yShift) ;
			int iCell=getCell(x1,y1);		
			if(iCell!=oldCell){
				oldCell=iCell;
				if(infoLabel != null)infoLabel.setText(" ");
				try{
					if(iCell != -1&& landUse[iCell] != -1){
						if(infoLabel != null)infoLabel.setText("["+x1+" "+y1+"] "+coverCodes[this.landUse[iCell]]);
					}
				}catch(Exception ex) {
					System.out.println(x1+" "+y1+" "+iCell);
					ex.printStackTrace();
				}
			}
	  	}
        
       public void mouseExited(MouseEvent e){}
       
       /**
        * Draws the grid into the area (xx, yy, w1, h1) of g from the cached image, rebuilding bi
        * from landUse only when it is null or its size differs. A change to landUse therefore
        * stays invisible until bi is cleared, as draw, zoom and the mouse handlers do. The wait
        * cursor is shown while this runs.
        */
       void fill(Graphics g,int xx,int yy,
                int w1,int h1)        
        		{
        	        Cursor oldCursor=getCursor();
        	        setCursor(new Cursor(Cursor.WAIT_CURSOR));
   					Graphics ng2 = g.create();

        	        if(bi==null||
	        	    		bi.getWidth()!=w1 ||bi.getHeight()!=h1){   

        	    		bi= (BufferedImage) createImage(w1,h1);
        	    		Graphics2D ng = bi.createGraphics();			
        	    		w=w1;h=h1;
      	            	ng.setColor(Color.white);
      	    	    	ng.fillRect(0, 0, w1,h1);
      	    	    	ng.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
      	    	    	ng.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
      	    	    	ng.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      	    	    	ng.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      	    	    	ng.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      	    	    	ng.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
      	    	    	ng.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
  	    			    // Remembered so the mouse handlers can undo this offset.
  	    			    xr=xx;yr=yy;
						ng.translate(xx,yy);
                		    // Fits zoom times the full extent into the image with a 2% margin: an
                		    // 800 by 600 image over a 1000 by 500 extent at zoom 1 gives min(0.8,
                		    // 1.2) * 0.98 = 0.784, and at zoom 0.5 the scale doubles to 1.568.
                		    scale=Math.min(w1*1./(xWidth*zoom), 
                		    		h1*1./(xHeight*zoom))*0.98;
                		    // Combined with the translate below, xScale and yScale place zoomX,
                		    // zoomY at the image centre.
                		    xScale=w/2.-(zoomX-xShift)*scale;
   	    			        yScale=h/2.-(zoomY-yShift)*scale;
                		    Graphics2D ng1 = (Graphics2D) ng.create();
                		  
                		    scaleX=scale;
                		    scaleY=scale;
                	        ng1.translate(xScale - xShift*scaleX,yScale - yShift*scaleY);
                            ng1.scale(scaleX,scaleY);	
                            
                            // visible range in cartesian coordinates
                            int testx1,testx2,testy1,testy2;
                            // Cartesian range shown by the image. A cell is drawn only when the
                            // corner returned by getPos falls inside this range, so a cell whose
                            // corner lies just outside is skipped even if part of it would be
                            // visible.
                            testx1 =	(int)Math.round( (xr-xScale)/scale + xShift) ;
                   		    testx2 =(int)Math.round(testx1 +  (w1 ) /scale);
                   			testy1 =(int)Math.round( (yr-yScale)/scale +yShift) ;
                   		    testy2 =(int)Math.round(testy1+  (h1) /scale );		
                   		    
                   		    Stroke basic=new BasicStroke(),fat=new BasicStroke(3);
                   		    int curLandUse,colorTest;
                   		    int paintType;
                   		    int offSet;
                   		    Point p;
                   		    int x,y;
                   		    for(int iCell=0;iCell<nCellsTot;iCell++)
           		            {
                   		    	curLandUse=landUse[iCell];
                   		    	// Number of hatch patterns per colour alternation, clamped to
                   		    	// 1..72; with base 10, repeat 5 and blackRectColors 40 it is
                   		    	// (40-10)/5 = 6. repeatColors must not be 0 here.
                   		    	colorTest = Math.max(1,Math.min(72, 
                   		    			(blackRectColors-baseColors)/repeatColors));
                   		    	if(curLandUse>-1){
                   		    		p=getPos(iCell);
			               		    if (p.x >= testx1 && p.x <=testx2 &&  (p.y >= testy1 && p.y <=testy2))	
			               		    {
			               		    	// Every used cell is first filled with its coverColors
			               		    	// entry.
			               		    	Color curColor = coverColors[curLandUse];
		                   		    	ng1.setStroke(basic);
                                        ng1.setColor(curColor);		                            	
		                         		ng1.drawRect(p.x, p.y, cellSize, cellSize);
		                         		ng1.fillRect(p.x, p.y, cellSize, cellSize);
		                             	// A cell gets a solid fill only when hatching is off, its
		                             	// colour is black, its cover type is at or below
		                             	// baseColors, or cells are too small to hatch.
		                             	if (baseColors==-1||	
                   			    		    curColor.equals(Color.BLACK) ||
                   			    		    curLandUse<=baseColors||cellSize<=1) continue;
	                   		    		       // Cover types from blackRectColors up count their
	                   		    		       // pattern from there, the rest from baseColors, and
	                   		    		       // each step of repeatColors gives the next pattern.
	                   		    		       // With base 10, repeat 5, black 40 and colorTest 6:
	                   		    		       // type 23 gives pattern 2, white, inset 4, thin
	                   		    		       // stroke and one diagonal; type 47 gives pattern 1
	                   		    		       // with horizontal lines, plus a black inner frame
	                   		    		       // because 47 exceeds 40.
	                   		    		       if(curLandUse>=blackRectColors) 
	                   		    		    	   paintType=(curLandUse-blackRectColors) /repeatColors;
	                   		    		           else paintType=(curLandUse-baseColors)  /repeatColors;
	                   		    		       // The first half of each run of colorTest patterns
	                   		    		       // hatches in white, the second half in dark grey.
	                   		    		       if((paintType % (colorTest))<colorTest/2){
	                   		    		    	   ng1.setColor(Color.WHITE);
	                   		    		       }else{
	                   		    		    	   ng1.setColor(Color.DARK_GRAY);
	                   		    		       }
	                   		    		       // The pattern number sets the look in layers. The
	                   		    		       // inset is 4 for the first 12 of every 24 patterns,
	                   		    		       // and the stroke is thin for the first 6 of every
	                   		    		       // 12. Pattern mod 6 picks the lines: 0 vertical, 1
	                   		    		       // horizontal, 2 and 3 one diagonal each, 4 vertical
	                   		    		       // and horizontal, 5 both diagonals. Lines are 4
	                   		    		       // cartesian units apart.
	                   		    		       if((paintType % (24))<12){ offSet=4;
	                   		    		       }
	                   		    		       else offSet=0;
	                   		    		    if((paintType %(12)) < 6)ng1.setStroke(basic);
                    		     				else ng1.setStroke(fat);
	                   		    		       if ((paintType % (6))==0||((paintType % (6))==4))
	                   		    		      for(x=p.x+offSet;x<=p.x+cellSize-offSet;
			                     				x+=4){
			                     			    	  ng1.drawLine(x,p.y+offSet,x,p.y+cellSize-offSet);
			                     			      }
	                   		    		       if ((paintType % (6))==1||((paintType % (6))==4))
			                     			  for(y=p.y+offSet;y<=p.y+cellSize-offSet;
			                     					y+=4)
			                     				  ng1.drawLine(p.x+offSet,y,p.x+cellSize-offSet,y);
	                   		    		       if ((paintType % (6))==2||((paintType % (6))==5))
			                     			    ng1.drawLine(p.x+offSet,p.y+offSet,
			                     			    		p.x+cellSize-offSet,p.y+cellSize-offSet);
	                   		    		       if ((paintType % (6))==3||((paintType % (6))==5))
			                     				ng1.drawLine(p.x+offSet,p.y+cellSize-offSet,
			                     						p.x+cellSize-offSet,p.y+offSet);
	                   		    		       // Cover types strictly above blackRectColors also
	                   		    		       // get a thick black frame just inside the cell.
	                   		    		       if(curLandUse>blackRectColors){
	                   		    		    	   ng1.setStroke(fat);
	                   		                     	ng1.setColor(Color.BLACK);
	                   	                     		ng1.drawRect(p.x+1, p.y+1, cellSize-3, cellSize-3);
	                   		    			    	}	                   	                     	
			               		    }
						              } 
            		            }
                		    ng1.dispose();
                		    ng.dispose();
                            }
        	    // Runs on every call, so an unchanged image is simply copied again.
        	    ng2.drawImage(bi,xx,yy,this);
        	    ng2.dispose();
        	    setCursor(oldCursor);
        }

       /**
        * Clears the background with the inherited paintComponent and draws the grid over the whole
        * panel; the rubber-band override of paintComponent is not called from here.
        */
       public void paint(Graphics g) {
    			super.paintComponent(g);
    			Rectangle bounds = getBounds();
    			fill(g,0,0,bounds.width,bounds.height);
		}
       
       /**
        * Forces a fresh render of the visible part from landUse and draws it immediately rather
        * than queuing a repaint.
        */
       public void draw(){
             Rectangle bounds = getVisibleRect();
             bi = null;
             paintImmediately( bounds.x,bounds.y,bounds.width,bounds.height);
           }
		 
		 
		 /**
		  * Renders straight onto the panel's current graphics in the given area; the area's origin
		  * becomes xr, yr for the mouse handlers.
		  */
		 public void paintImmediately( int x, int y, int w, int h){

   		        Graphics g = getGraphics();
   		        fill(g,x,y,w,h);

   		}

		public void setMyToolBar(AgpToolBar myToolBar) {
			this.myToolBar = myToolBar;
		}

		public AgpToolBar getMyToolBar() {
			return myToolBar;
		}
		
		/**
		 * Turns on hatching: cover types above base get patterns in groups of repeat, and types
		 * from blackRectcolors on start a second pattern series. Call this before painting; repeat
		 * must not be 0, because fill divides by it.
		 */
		public void setRepeat(int base,int repeat,int blackRectcolors){
			this.baseColors=base;
			this.repeatColors=repeat;
			this.blackRectColors=blackRectcolors;
			System.out.println("Base "+base+" "+repeat+ " "+blackRectcolors);
		}

}
