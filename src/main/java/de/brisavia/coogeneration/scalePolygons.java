/*
 * Converts a zipped binary file of region outlines into one or more zipped AgpGeometry outputs. It
 * can restrict regions by country code and cuts the polygons of scaled-down regions into smaller
 * pieces. parse reads the region records, looks each region key up in the scale table that
 * readScaling fills, cleans and closes each ring, and collects AgpPolygon objects. breakUpPolygon
 * recursively bisects a polygon along its longer side and keeps pieces that pass the centroid
 * test. After all records are read, parse counts points, builds an AgpGeometry with regions first
 * and polygons second, and writes it out.
 */
package de.brisavia.coogeneration;

import de.brisavia.map.AgpGeometry;
import de.brisavia.map.AgpPolygon;
import de.brisavia.utils.AgpHashTableO;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class scalePolygons
{
   /**
    * Maps a region key to its row in scale; where the lookup in parse returns -1, the region keeps
    * scale 1.0. Both tables are sized for 150000 rows, which bounds the number of lines
    * readScaling can store.
    */
   AgpHashTableO    regHashTable = new AgpHashTableO (150000);
   Float []         scale        = new Float         [150000];

   public void parse (String FN, boolean isRaster, String out)
   {
      DataInputStream            bufr=null;
      DataOutputStream           bw  =null;
      Vector <AgpPolygon>        myPolygons     = null;
      int                        nReg         , iReg       ;
      int                        iPol                      ;
      int                        nPol1        , iPol1      ;
      String                     regKey       , regName    ;
      Vector <String>            regIds       , regNames   ;
      Boolean                    hasScalers   = false      ;
      AgpHashTableO              regIdHT      ;
      AgpGeometry                g            ;
      Polygon                    p[]          ;
      int                        nPolOut                   ;
      int                        nPoints                   ;
      int []                     xPoints      , yPoints    ;
      int                        nPnt         , iPnt       ;
      int                        curX         , curY       ;
      boolean                    valid    ;
      int                        oldx         , oldy       ;
      int                        jPnt         ;
      String []                  MS                        ;
      float                      curScale                  ;
      int                        strlen                    ;
      byte []                    buffer  = new byte[100]   ;
      ZipOutputStream            zip            = null;

      int                        iLine = 0                 , rasterSize = 0;

      // A file name containing HSMU produces three outputs, BG, RO and HSMU, filtered by name
      // prefix further down; otherwise a single output named out keeps every region.
      if (FN.contains("HSMU"))
      {  String NS[] = {"BG", "RO", "HSMU"};
         MS = NS;
      }
      else
      {  MS    = new String[1];
         MS[0] = out;
      }
      // Every output pass rereads the input from the start and resets all per-pass collections, so
      // the outputs share only the scale table.
      for (int iMS=0; iMS<MS.length; iMS++)
      {  bufr  = null ;
         bw    = null ;
         zip   = null ;
         myPolygons = new Vector <AgpPolygon>();
         regIds     = new Vector <String>    ();
         regNames   = new Vector <String>    ();
         hasScalers = false;

         regIdHT   = new AgpHashTableO (300000);
         nReg      = 0;
         nPnt      = 0;

         try
         {  ZipInputStream zi = new ZipInputStream (new FileInputStream (FN));
            zi.getNextEntry();
            bufr = new DataInputStream (new BufferedInputStream (zi));

            bufr.close();
            zi = new ZipInputStream (new FileInputStream (FN));

            zi.getNextEntry();

            bufr = new DataInputStream (new BufferedInputStream (zi));

            // The first int of the stream is a header value that is read and not used.
            nPol1      = bufr.readInt ();
            iLine      = 0;
            while (true)
            {  nPol1             = bufr.readInt ();
               // a polygon count of -1 marks the end of the region records
               if (nPol1 == -1)
               {  bufr.close();
                  // The output zip is created only once the end marker is reached, so a read error
                  // before it means no output for this pass. Both the file and its entry are named
                  // MS[iMS] + .zip.
                  zip = new ZipOutputStream (new FileOutputStream (MS[iMS] + ".zip"));
                  zip.setLevel(9);
                  ZipEntry ze = new ZipEntry (MS[iMS] + ".zip");
                  zip.putNextEntry(ze);
                  bw = new DataOutputStream (new BufferedOutputStream (zip));
                  System.out.println ("bw " + bw);
                  break;
               }

               // Each string is stored as a byte length followed by the bytes, read into the
               // 100-byte buffer; a length above 100 makes readFully throw, which ends this pass
               // through the catch below. An empty string becomes a single space.
               strlen   = bufr.readInt ();
               bufr.readFully (buffer, 0, strlen);

               if (strlen > 0)
               {  regKey = new String (buffer, 0, strlen).trim();
               }
               else
               {  regKey = " ";
               }

               strlen   = bufr.readInt ();
               bufr.readFully (buffer, 0, strlen);

               if (strlen > 0)
               {  regName   = new String (buffer, 0, strlen).trim();
               }
               else
               {  regName   = " ";
               }

               p            =  new Polygon[nPol1];
               nPolOut      =  0;
               curScale     = 1.0f;

               // For example, a key stored with 0.5 by readScaling gives curScale 0.5 and sets
               // hasScalers, which is passed on to AgpGeometry.
               iReg      = regHashTable.get (regKey);
               if (iReg != -1) curScale = scale[iReg];
               if (curScale != 1.0f) hasScalers = true;

               for (iPol1=0; iPol1 < nPol1; iPol1++)
               {  nPoints = bufr.readInt ()/2;
                  xPoints = new int[nPoints+1];
                  yPoints = new int[nPoints+1];
                  oldx  = -999999; oldy = -999999;
                  jPnt  = 0;
                  valid = true;
                  for (iPnt=0; iPnt<nPoints; iPnt++)
                  {  curX = bufr.readInt ();
                     curY = bufr.readInt ();
                     // Consecutive duplicate points are dropped, so jPnt counts only distinct
                     // points; the -999999 start values let the first point through.
                     if (!((oldx==curX) && (oldy==curY)))
                     {  xPoints[jPnt] = curX;
                        yPoints[jPnt] = curY;

                        // In raster mode every edge must be axis-parallel: a kept point that
                        // changes both x and y from the previous one invalidates the whole ring,
                        // which is then not stored.
                        if (isRaster && ((jPnt>0) && (oldx != curX) && (oldy != curY)))
                        {  valid = false;
                        }

                        oldx = curX;
                        oldy = curY;
                        jPnt++;
                     }
                  }

                  // A ring whose last point differs from its first is closed by repeating the
                  // first point in the spare slot, e.g. (0,0),(0,5),(5,5),(5,0) becomes five
                  // points.
                  if ((jPnt > 1) && valid)
                  {  if ((xPoints[0] != xPoints[jPnt-1]) || (yPoints[0] != yPoints[jPnt-1]))
                     {  xPoints [jPnt] = xPoints[ 0];
                        yPoints [jPnt] = yPoints[ 0];
                        jPnt++;
                     }
                  }
                  if(valid) p[nPolOut++] = new Polygon(xPoints, yPoints, jPnt);
               }

                  // Name prefixes are remapped before filtering, BE and LU to BL, GR to EL and IE
                  // to IR, so the startsWith test below compares the remapped codes.
                  if(regName.startsWith("BE") || regName.startsWith("LU"))
                  	regName = "BL" + regName.substring(2);
                  else if (regName.startsWith("GR"))
                  	regName = "EL" + regName.substring(2);
                 else if (regName.startsWith("IE"))
                  	regName = "IR" + regName.substring(2);
               if (    regName.startsWith(MS[iMS])
                    || MS[iMS].equals("HSMU")
                    || MS[iMS].equals(out)
                  )
               {  if (regIdHT.get(regKey) == -1)
                  {  regIdHT.put(regKey, nReg);
                     regIds.add (regKey);
                     regNames.add(regName);
                     if (nReg % 10000 == 0) System.out.println ("iReg = " + nReg);
                     nReg++;
                  }
                  iReg = regIdHT.get(regKey);

                  for (iPol1=0; iPol1 < nPolOut; iPol1++)
                  {  if (p[iPol1].npoints > 3)
                     {  if (curScale < 0.975f)
                        {  breakUpPolygon(new AgpPolygon (p[iPol1], iReg, curScale), myPolygons);
                        }
                        else
                        {  myPolygons.add(new AgpPolygon (p[iPol1], iReg, curScale));
                        }
                     }
                  }
               }
               iLine++;
               if (iLine % 25000 == 0) System.out.println ("iLine = "+ iLine);
            }
         }
         catch (Exception e)
         {  System.err.println ("Error reading coord file, " + e + " in line " + iLine);
            try
            {  bufr.close();
            }
            catch (Exception e1){}
            continue;
         }

         // Sums the points AgpGeometry has to hold: line strings count their points, one-point
         // polygons 1, five-point polygons 2, any other polygon npoints+1. nPol1 is reused as the
         // polygon count passed to the constructor.
         for (iPol=0, nPol1=myPolygons.size(), nPnt=0; iPol<nPol1; iPol++)
         {  int nPoints1 = myPolygons.get(iPol).getP().npoints;
            if (myPolygons.get(iPol).isLineString())
            {  nPnt += nPoints1;
            }
            else
            {  if (nPoints1 == 1)
               {  nPnt += 1;
               }
               else if (nPoints1 == 5)
               {  nPnt += 2;
               }
               else
               {  nPnt += (nPoints1+1);
               }
            }
         }
         rasterSize = 0;
         if(isRaster)
         	rasterSize = 1000;
         System.out.println("Start adding regions");
         // Regions are added before polygons and in index order, matching the region index each
         // AgpPolygon was given above.
         g          = new AgpGeometry(nReg, nPol1, nPnt, rasterSize, hasScalers, true);
         for (iReg=0; iReg<nReg; iReg++)
         {  g.addRegion (regIds.get(iReg), regNames.get(iReg));
         }

         System.out.println("Start adding polygons");
         for (iPol=0; iPol<nPol1; iPol++)
         {  g.addPolygon(myPolygons.get(iPol));
         }
         System.out.println("Done storing polygons");

         g.output (bw);

         try
         {  bw.close();
            zip.close();
         }
         catch (Exception e)
         {  System.err.println ("Error reading coord file, " + e + " in line " + iLine);
            try   {  bufr.close();
	         } catch (Exception e1){}
            try   {  bw.close();
	         } catch (Exception e1){}
         }
      }
   }

   int nPolWritten = 0, nPolStored = 0;
   /**
    * Bisects the bounding box of p along its longer side, moving the cut to the vertex coordinate
    * nearest the midpoint, and intersects each half with p through java.awt.geom.Area. Each kept
    * ring becomes an AgpPolygon with the same region index and scale; rings failing niceCentroid
    * are split again, the rest appended to AgpPolygons.
    */
   public void breakUpPolygon (AgpPolygon p, Vector <AgpPolygon> AgpPolygons)
   {  Rectangle r ;
      Rectangle rTest;
      Rectangle split [] = new Rectangle[2];
      Polygon   pn = null;
      int       x, y, w, h, curDist, iPoint, minDist;

      r = p.getP().getBounds();

      x = (int)r.getX     ();
      y = (int)r.getY     ();
      w = (int)r.getWidth ();
      h = (int)r.getHeight();

      if (r.getWidth() > r.getHeight())
      {  w /= 2;
         minDist = Integer.MAX_VALUE;
         // minDist keeps the signed offset of the vertex nearest the midpoint. Example: box x=0,
         // width 100, vertices at x 0, 47 and 100 give offsets -50, -3 and 50, so the cut moves to
         // 47 and the halves span x 0 to 47 and 47 to 101.
         for (iPoint=0; iPoint<p.getP().npoints; iPoint++)
         {  curDist = p.getP().xpoints[iPoint]-(x+w);
            if (Math.abs(curDist) < Math.abs(minDist))
            {  minDist = curDist;
            }
         }
         w += minDist;
         split[0] = new Rectangle(x, y, w, h+1);
         x += w;
         split[1] = new Rectangle(x, y, (int)r.getWidth() - w + 1, h+1);
         x -= w;
      }
      else
      {  h /= 2;
         minDist = Integer.MAX_VALUE;
         for (iPoint=0; iPoint<p.getP().npoints; iPoint++)
         {  curDist = p.getP().ypoints[iPoint]-(y+h);
            if (Math.abs(curDist) < Math.abs(minDist))
            {  minDist = curDist;
            }
         }
         h += minDist;
         split[0] = new Rectangle(x, y, w+1, h);
         y += h;
         split[1] = new Rectangle(x, y, w+1, (int)r.getHeight() - h + 1);
      }

      for (int i=0; i<2; i++)
      {  Area A1 = new Area (p.getP());
         Area A2 = new Area (split[i]);
         A2.intersect (A1);

         // An empty or non-polygonal intersection yields no piece for that half.
         if (A2.isEmpty() || !A2.isPolygonal())
         {  continue;
         }
   		float coords[] = new float[6];

   		PathIterator pi = A2.getPathIterator (null);
   		// MOVETO starts a new ring, LINETO appends a vertex truncated to int, and CLOSE repeats
   		// the first vertex and decides whether to keep the ring; an intersection with several
   		// disjoint parts yields several rings.
   		while(!pi.isDone())
   		{  int type = pi.currentSegment(coords);
   		   switch (type)
      		{  case PathIterator.SEG_MOVETO:
                  pn = new Polygon();
                  pn.addPoint((int)coords[0], (int)coords[1]);
                  break;

               case PathIterator.SEG_LINETO:
                  pn.addPoint((int)coords[0], (int)coords[1]);
                  break;

               case PathIterator.SEG_CLOSE:
                  pn.addPoint(pn.xpoints[0], pn.ypoints[0]);
                  rTest = pn.getBounds();
                  // Rings at most 1 wide or high, or with fewer than 4 points, are dropped, which
                  // keeps slivers out of the recursion.
                  if (rTest.getWidth() > 1.0 && rTest.getHeight() > 1.0 && pn.npoints >= 4)
                  {  AgpPolygon agp = new AgpPolygon (pn, p.getIReg(), p.getScaler());
                     if (!agp.niceCentroid())
                     {  breakUpPolygon(agp, AgpPolygons);
                     }
                     else
                     {  AgpPolygons.add(agp);
                     }
                     break;
                  }
            }
   		   pi.next();
   		}
      }
   }

   /**
    * Fills scale and regHashTable from a text file of key,value lines, giving each line the next
    * row index. A line without a comma or with an unparsable number throws, which stops reading
    * there but keeps the rows already stored.
    */
   void readScaling ()
   {
      int        iReg        ;
      String     regKey      ;
      int        end         ;
      int        start       ;
      String     S           ;
      BufferedReader br = null;

      try
      {  br = new BufferedReader (new FileReader ("\\capri1\\java\\trunk\\scaleHSMU.txt"));
         iReg  = 0;
         while (true)
         {  S     = br.readLine();
            if (S == null) break;
            end      = S.indexOf(',');
            regKey   = new String (S.substring(0, end).trim());
            start    = end + 1;

            scale[iReg] = new Float (Float.valueOf(S.substring(start)).floatValue());
            regHashTable.put(regKey, iReg);
            iReg++;
         }
         br.close();
      }
      catch(Exception e)
      {  System.out.println(e);
         try
         {  if (br != null) br.close();
         }
         catch (Exception e1){}
      }
   }

	/**
	 * Runs one non-raster pass over the fixed input, writing every region to the out path plus
	 * .zip.
	 */
	public static void main (String s[])
	{
	   try
	   {  scalePolygons polygonScaler = new scalePolygons ();
	      polygonScaler.parse ("t:\\jdoe\\capri\\addon\\gis\\NUTSII_ori.zip", false, "t:\\jdoe\\capri\\gui\\NUTSII");
	   }
	   catch(Exception e)
	   {  System.out.println(e);
	   }
	}
}
