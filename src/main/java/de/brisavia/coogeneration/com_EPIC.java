/*
 * Builds GAMS input files that link EPIC polygons to HSMU polygons grouped by NUTS2 code. The
 * constructor does all the work: it reads EPIC polygons from a binary zip entry with readCoordOld
 * and HSMU polygons through AgpGeometry, wrapping both in PolyS containers held in local vectors.
 * It then writes the NUTS2 set, the EPIC set, and, for each NUTS2 region that passes the filter,
 * the cross-sets and area shares. The shares come from bounding-box tests between EPIC and HSMU
 * polygons. Output files stay open across the region loop and are closed together at the end.
 */
package de.brisavia.coogeneration;

import de.brisavia.map.AgpGeometry;

import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipInputStream;

public class com_EPIC {
	/**
	 * Inner, non-static class, so each instance is tied to the enclosing com_EPIC; it pairs a
	 * region id and long text with the polygon's points.
	 */
	class PolyS {
		String id;
		String longText;
		PolySimple myPolygon;

		public void setId(String ID) {
			id = ID;
		}

		public void setLongText(String ID) {
			longText = ID;
		}

		public void setPolygon(PolySimple pol) {
			myPolygon = pol;
		}
	}

	/**
	 * Reads records until a polygon count of -1 and returns how many polygons were added to
	 * polygonsOri, even when reading fails part way. The nPol argument is overwritten by the
	 * file's first int and only printed, so the caller's variable is not changed through it.
	 */
	public int readCoordOld(DataInputStream bufr, Vector<PolyS> polygonsOri, int nPol) {
		SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss:SSS");
		System.out.println(" in read Coord " + SDF.format(new Date(System.currentTimeMillis())));
		// binary record layout: number of polygons (-1 ends the data), id length, id, name length, name,
		// then per polygon the number of coordinate values followed by the x/y pairs
		int iPol = 0;
		int iLine = 0;
		try {
			byte[] buffer = new byte[100]; // labels longer than 100 bytes are not supported
			nPol = bufr.readInt();
			while (true) /* read the coordinates */{
				String regKey;
				String regName;
				/* read the header of a record */
				int nPolCur = bufr.readInt();
				if (nPolCur == -1) break;

				int strlenID = bufr.readInt();
				bufr.readFully(buffer, 0, strlenID);
				// The buffer is reused for id and name, and new String decodes the bytes with the
				// platform default charset.
				regKey = new String(buffer, 0, strlenID);

				int strlenName = bufr.readInt();
				bufr.readFully(buffer, 0, strlenName);
				regName = new String(buffer, 0, strlenName);

				/* read the polygons of the cluster */
				for (int iPolCur = 0; iPolCur < nPolCur; iPolCur++) {
					PolyS curPoly = new PolyS(); // define a new container
					polygonsOri.add(curPoly);
					curPoly.setId(regKey);
					curPoly.setLongText(regName);
					curPoly.setPolygon(new PolySimple());
					// The stored count is the number of int values, so 10 values give 5 x/y
					// points.
					int nPoints = bufr.readInt() / 2; // polygon size
					for (int iPnt = 0; iPnt < nPoints; iPnt++)
					// read vector
					{
						int xNew = bufr.readInt();
						int yNew = bufr.readInt(); // read each point
						curPoly.myPolygon.add(xNew, yNew);
					}
					// iPol counts polygons across all records, while iLine counts records and is
					// only used in the error message.
					iPol++;
					// progress output
					if (iPol % 10000 == 0) {
						System.out.println("read polygon # " + iPol);
					}
				}
				iLine++;
			}
		} catch (Exception e) {
			// Catch exception if any
			e.printStackTrace();
			System.err.println("Error reading coord file, " + e + " in line " + iLine);
			// On failure the stream is closed here and the partial count is returned instead of
			// throwing.
			try {
				bufr.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			return iPol;
		}
		System.out.println(" after read Coord " + SDF.format(new Date(System.currentTimeMillis())) + " " + nPol);
		return iPol;
	}

	/**
	 * All reading, matching and writing happens in this constructor; main only creates the object.
	 */
	public com_EPIC() {
		Vector<String> NUTS2_ID = new Vector<String>();

		Vector<PolyS> epicPol = new Vector<PolyS>();
		int nEpicPol = 0;

		Vector<PolyS> hsmuPol = new Vector<PolyS>();
		int nHsmuPol = 0;

		try {
			System.out.println("read EPIC.zip");
			ZipInputStream zi;
			DataInputStream bufr;
			zi = new ZipInputStream(new FileInputStream("E:\\capri1\\gui\\EPIC.ZIP"));
			zi.getNextEntry();
			bufr = new DataInputStream(new BufferedInputStream(zi));
			// The returned polygon count sizes rEPIC and bounds every later loop over epicPol.
			nEpicPol = readCoordOld(bufr, epicPol, nEpicPol);
			bufr.close();

			zi = new ZipInputStream(new FileInputStream("t:\\britz\\capri\\GUI\\DE.ZIP"));
			zi.getNextEntry();
			bufr = new DataInputStream(new BufferedInputStream(zi));
			AgpGeometry agpGeometry = new AgpGeometry();
			agpGeometry.load(bufr);
			bufr.close();
			nHsmuPol = agpGeometry.getnPol();
			System.out.println(nHsmuPol + " Polygons are read");

			// write NUTSII set to GAMS
			BufferedWriter setFileN2e = new BufferedWriter(new FileWriter("d:\\temp\\epic_n2.gms"));
			setFileN2e.write("SET N2e /");
			
			// Copies each HSMU polygon's points into a PolySimple and collects the distinct NUTS2
			// codes in first-seen order.
			for (int iC = 0; iC < nHsmuPol; iC++) {
				PolyS curPoly = new PolyS(); // define a new container
				hsmuPol.add(curPoly);
				curPoly.setId(agpGeometry.getRegIdToPol(iC));
				curPoly.setLongText(agpGeometry.getRegNameToPol(iC));
				curPoly.setPolygon(new PolySimple());
				Polygon p = agpGeometry.getPolygon(iC);
				for (int iPnt = 0; iPnt < p.npoints; iPnt++) {
					int xNew = p.xpoints[iPnt];
					int yNew = p.ypoints[iPnt];
					curPoly.myPolygon.add(xNew, yNew);
				}
				// The code is the first four characters of the long text, or all of it if shorter,
				// so "DED21 Dresden" gives "DED2" and "DE" stays "DE"; empty texts are skipped.
				int length = Math.min(4, curPoly.longText.length());
				if ( !curPoly.longText.equals("") && ! NUTS2_ID.contains(curPoly.longText.substring(0, length))) {
					NUTS2_ID.add(curPoly.longText.substring(0, length));
					String line = curPoly.longText.substring(0, length) + '\n';
					setFileN2e.write(line, 0, line.length());
				}
			}
			setFileN2e.write("/;\n");
			System.out.println("NUTSII identifiers from HSMU geometry written to file");
			setFileN2e.close();

			// write result sets to GAMS
			BufferedWriter areaFile = new BufferedWriter(new FileWriter("d:\\temp\\epic_area.gms"));
			BufferedWriter setFile1 = new BufferedWriter(new FileWriter("d:\\temp\\epic.gms"));
			BufferedWriter setFile2 = new BufferedWriter(new FileWriter("d:\\temp\\epic_n2_hsmu.gms"));
			BufferedWriter setFile3 = new BufferedWriter(new FileWriter("d:\\temp\\epic_n2_epic.gms"));
			BufferedWriter emptyFile = new BufferedWriter(new FileWriter("d:\\temp\\empty.gms"));
			setFile1.write("SET EPIC /\n");
			setFile2.write("SET n2e_HSMU(*,*) /\n");
			setFile3.write("SET n2e_EPIC(*,*) /\n");
			areaFile.write("PARAMETER AREAS(*,*) /\n");
			// Bounding boxes are cached once, at the same index as epicPol, and reused for every
			// NUTS2 region.
			Rectangle2D[] rEPIC = new Rectangle2D[nEpicPol];
			for (int jC = 0; jC < nEpicPol; jC++) {
				PolyS polsEPIC = epicPol.get(jC);
				Poly polEPIC = polsEPIC.myPolygon;
				rEPIC[jC] = polEPIC.getBounds();
				setFile1.write(polsEPIC.id + "\n");
			}
			setFile1.write("/;\n");
			setFile1.close();

			// looping over NUTSII regions
			for (int iNUTS2 = 0; iNUTS2 < NUTS2_ID.size(); iNUTS2++) {
				String curNUTS2 = NUTS2_ID.get(iNUTS2);
				// Only the region "DED2" is processed; every other code is skipped.
				if (! curNUTS2.equals("DED2")) continue;
				System.out.println("New Nuts2 region = "+ curNUTS2);
				// looping over HSMU regions within the NUTSII and write set file
				Vector<PolyS> curHSMU = new Vector<PolyS>();
				Vector<String> curIdsHSMU = new Vector<String>();
				for (int iH = 0; iH < nHsmuPol; iH++) {
					PolyS curPol = hsmuPol.get(iH);
					if (curPol.longText.equals("")) continue;
					// Prefix match on the shorter of the two lengths, so a long text shorter than
					// the code also matches when its characters agree.
					int cmpLength = Math.min(curNUTS2.length(), curPol.longText.length());
					if ((curPol.longText.substring(0, cmpLength)).equals(curNUTS2.substring(0, cmpLength))) {
						if (! curPol.longText.equals("")) {
							// curIdsHSMU only prevents duplicate set lines; curHSMU still receives
							// every polygon, so an id with several polygons contributes each of
							// them.
							if (! curIdsHSMU.contains(curPol.id)) {
								curIdsHSMU.add(curPol.id);
								String line = curNUTS2 + "." + curPol.id + '\n';
								setFile2.write(line, 0, line.length());
							}
							curHSMU.add(curPol);
						}
					}
				}
				System.out.println(curNUTS2 + "cross-set N2-HSMU is written and HSMU loaded");
				// calculating area overlap between those HSMU regions and EPIC regions. Write out those elements that
				// have an overlap
				int nH = curHSMU.size();
				PolyS[] pHSMU = new PolyS[nH];
				Rectangle2D[] rHSMU = new Rectangle2D[nH];
				// The union of HSMU bounding rectangles acts as a coarse filter for EPIC polygons
				// in the loop below.
				Area areaNUTS2 = new Area();
				for (int iH = 0; iH < nH; iH++) {
					pHSMU[iH] = curHSMU.get(iH);
					rHSMU[iH] = pHSMU[iH].myPolygon.getBounds();
					areaNUTS2.add(new Area(rHSMU[iH]));
				}
				System.out.println("Nuts2 region = "+ curNUTS2+", # "+iNUTS2+"("+NUTS2_ID.size()+" "+ nH);
				if (nH > 0) {
					HashMap<String, Double> interSects = new HashMap<String, Double>(20);
					for (int jC = 0; jC < nEpicPol; jC++) {
						if (areaNUTS2.intersects(rEPIC[jC]) || areaNUTS2.contains(rEPIC[jC])) {
							Double totArea = 0d;
							// Cleared for each EPIC polygon; it maps an HSMU id to the summed area
							// of that id's matching polygons.
							interSects.clear();
							Poly polEPIC = epicPol.get(jC).myPolygon;
							String epicID = epicPol.get(jC).id;
							if (epicID.equals("96489")) {
								System.out.println("intersection found, "+jC+" "+epicID+" "+rEPIC[jC]);
							}
								for (int iH = 0; iH < nH; iH++) {
									// HSMU bounds within EPIC bounds: use HSMU area,
									// EPIC bounds within HSMU bounds: use EPIC area
									Double area = 0d;
									// The containment checks come first; a partial box overlap
									// falls back to the HSMU polygon's own area, not a computed
									// intersection.
									if (rEPIC[jC].contains(rHSMU[iH])) {
										area = pHSMU[iH].myPolygon.getArea();
									} else if (rHSMU[iH].contains(rEPIC[jC])) {
										area = polEPIC.getArea();
									} else if (rEPIC[jC].intersects(rHSMU[iH])) {
										area = pHSMU[iH].myPolygon.getArea();
									}
									if (area > 0) {
										totArea += area;
										if (!interSects.containsKey(pHSMU[iH].id)) {
											interSects.put(pHSMU[iH].id, area);
										} else {
											area += interSects.get(pHSMU[iH].id);
											interSects.put(pHSMU[iH].id, area);
										}
									}
								}
								// Each share is divided by totArea, so HSMU ids with areas 30 and
								// 10 are written as 0.75 and 0.25; EPIC polygons with no positive
								// area get no lines.
								if (totArea > 0) {
									System.out.println(curNUTS2 + " output for EPIC site " + epicID + " " + jC + " ("
											+ nEpicPol + "), polygons stemming from " + interSects.size() + " HSMUs");
									String line = curNUTS2 + "." + epicID + '\n';
									setFile3.write(line, 0, line.length());
									for (String ID : interSects.keySet()) {
										line = epicID + "." + ID + " "
												+ (interSects.get(ID) / totArea) + '\n';
										areaFile.write(line, 0, line.length());
									}
								}
								else if (jC % 1000 == 0) {
									System.out.println (curNUTS2 + "Test for EPIC site " + jC + " ("
											+ nEpicPol + ")");
								}
							}
					}
				} else {
					// NUTS2 codes that match no HSMU polygon are listed in empty.gms instead.
					String Line = curNUTS2 + ", no HSMUs found" + '\n';
					System.out.print(Line);
					emptyFile.write(Line);
				}
			}
			// Each closing "/;" ends the GAMS set or parameter opened before the region loop.
			areaFile.write("/;\n");
			setFile2.write("/;\n");
			setFile3.write("/;\n");
			setFile1.close();
			setFile2.close();
			setFile3.close();
			areaFile.close();
			emptyFile.close();
		} catch (Exception e) { e.printStackTrace(); System.err.println(e); }
		System.out.println("done");
	}

	/**
	 *
	 * @param args
	 *          String[] command line arguments
	 */
	public static void main(String[] args) {
		// Any exception escaping the constructor is printed here; the constructor already catches
		// its own I/O errors.
		try {
			new com_EPIC();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
		}
	}
}
