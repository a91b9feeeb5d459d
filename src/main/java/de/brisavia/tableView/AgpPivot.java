package de.brisavia.tableView;

import de.brisavia.xmlTables.AgpXMLTableDef;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Maps data dimensions onto viewport dimensions: viewport i holds nMerged[i] data-dimension
 * indices in merged[i][0..]. Viewport 0 is rowGroups, 1 rows, 2 columnGroups, 3 columns, and 5
 * upward hold single extra dimensions.
 */
public class AgpPivot
{
	/*List and number of dimensions of data being merged in a dimension*/
	private int[][] merged;
	private int[] nMerged;
	
	/*number of viewport dimensions*/
	private int nViewportDim;
	private int nDim;
	
	public int getNMerged(int iDim)
	{
		return nMerged[iDim];
	}
	public int[] getNMerged()
	{
		return nMerged;
	}
	public int getMerged(int iDim, int iPos)
	{
		return merged[iDim][iPos];
	}
	public int[][] getMerged()
	{
		return merged;
	}

	public int[][] getMergedLst() {
		return mergedLst;
	}
	/**
	 * Reset the merged variable
	 */
	public void resetMerge()
	{
		// Only the counts are cleared; stale indices remain in merged but are ignored beyond
		// nMerged.
		for(int i = 0; i < nViewportDim; i++) nMerged[i] = 0;
	}//end of function
	
	/**
	 * Function to convert the old pivot-format into the new format, 
	 * used in conversion only
	 * @param oldPivot: pivot string in the old format
	 * @return	new: pivot string in the new format
	 */
	public String convertFromOldFormat(String oldPivot)
	{
		// Reads exactly the first four characters, one per viewport 0..3; shorter input throws.
		// Example: "RAYS" gives
		// "rowGroups=region;rows=activity;columnGroups=year;columns=scenario;".
		char[] pivot = oldPivot.toCharArray();
		String newPivot = "";
		for(int viewDim = 0; viewDim < 4; viewDim++)
		{
			if(viewDim == 2) newPivot += "columnGroups=";
			else if(viewDim == 3) newPivot += "columns=";
			else if(viewDim == 0) newPivot += "rowGroups=";
			else if(viewDim == 1) newPivot += "rows="; 
			
			// '0' leaves that viewport dimension empty.
			if(pivot[viewDim] == '0') newPivot += ";";
			else if((pivot[viewDim] == 'D') || (pivot[viewDim] == '5')) newPivot += "dim5;";
			else if(pivot[viewDim] == '6') newPivot += "dim6;";
			else if(pivot[viewDim] == '7') newPivot += "dim7;";
			else if(pivot[viewDim] == '8') newPivot += "dim8;";
			else if(pivot[viewDim] == '9') newPivot += "dim9;";
			else if(pivot[viewDim] == 'R') newPivot += "region;";
			else if(pivot[viewDim] == 'I') newPivot += "item;";
			else if(pivot[viewDim] == 'A') newPivot += "activity;";
			else if(pivot[viewDim] == 'S') newPivot += "scenario;";
			else if(pivot[viewDim] == 'Y') newPivot += "year;";
			else if(pivot[viewDim] == 'P') newPivot += "product;";
			else if(pivot[viewDim] == 'M') newPivot += "product,activity;";
			else if(pivot[viewDim] == 'Q') newPivot += "year,dim5;";
			else if(pivot[viewDim] == 'X') newPivot += "region,dim6;";
			
		}
		return newPivot;
	}//end of function
	
	/**
	 * Read a pivot from a string and if it could be interpreted, it returns true, else false
	 *  
	 * @param pivotIn		pivot-table of pivot-string
	 * @return	true if it could be interpreted, otherwise false
	 */
	public boolean decodePivotString(String pivotIn)
	{
		// Lowercasing lets the "rowGroups=" style keys match the single-letter prefix tests below.
		String pivot = pivotIn.toLowerCase().trim();
		int viewDim = -1;
		for(String viewDimString: pivot.split(";") )
		{
			//split view-dimension into its parts and interpret them
			viewDimString = viewDimString.trim(); 
			// Every part needs "="; the empty piece after a final ";" is dropped by split, so
			// "rows=region;" still decodes.
			int iPos = viewDimString.indexOf("=");
			if(iPos == -1)
			{
				return false;
			}
			String viewDimPart = viewDimString.substring(0, iPos);
			// Group names are tested first because they share the first letter with rows and
			// columns.
			if( viewDimPart.startsWith("c") && viewDimPart.contains("g") )
			{
				viewDim = 2;
			}
			else if( viewDimPart.startsWith("c") )
			{
				viewDim = 3;
			}
			else if( viewDimPart.startsWith("r") && viewDimPart.contains("g") )
			{
				viewDim = 0;
			}
			else if( viewDimPart.startsWith("r") )
			{
				viewDim = 1;
			}
			
			//the data part could be e.g. "region,activity" or "dim5"
			String dataDimPart = viewDimString.substring(iPos+1);
			if(!dataDimPart.isEmpty())
			{
				// On a false return, parts decoded earlier stay written into merged.
				nMerged[viewDim] = 0; //reset to 0
				for(String dimPart: dataDimPart.split(","))
				{
					// Codes are abstract dimensions: region 0, activity 1, product 2, year 3,
					// scenario 4; 10 marks the item and is resolved in setMergeFromPivotString.
					if( dimPart.startsWith("a") )
					{
						merged[viewDim][ nMerged[viewDim] ] = 1;
					}
					else if( dimPart.startsWith("p") )
					{
						merged[viewDim][ nMerged[viewDim] ] = 2;
					}
					else if( dimPart.startsWith("r") )
					{
						merged[viewDim][ nMerged[viewDim] ] = 0;
					}
					else if( dimPart.startsWith("s") )
					{
						merged[viewDim][ nMerged[viewDim] ] = 4;
					}
					else if( dimPart.startsWith("y") )
					{
						merged[viewDim][ nMerged[viewDim] ] = 3;
					}
					else if( dimPart.startsWith("i") )
					{
						merged[viewDim][ nMerged[viewDim] ] = 10;
					}
					else if(dimPart.equals("d"))
					{
						merged[viewDim][ nMerged[viewDim] ] = 5;						
					}
					else
					{
						// "dimN" and bare numbers both parse to N, e.g. "dim7" gives 7; "dim5"
						// lands here because only a lone "d" matches above.
						if(dimPart.startsWith("dim"))
						{
							dimPart = dimPart.substring(3);
						}
						try
						{
							Integer dim = Integer.parseInt( dimPart );
							merged[viewDim][ nMerged[viewDim] ] = dim;
						}
						catch(Exception e)
						{
							e.printStackTrace();
							return false;
						}
					}
					// No bound check: more entries in one part than nDim overflows the merged row.
					nMerged[viewDim]++;
				}				
			}
			else
			{
				//default
				nMerged[ viewDim ] = 0;
				// -1 marks an empty viewport dimension.
				merged[ viewDim ][0] = -1;
			}
		}//end for viewDimString
		return true;
	}//end of function
	
	public static void main(String[] args)
	{
		AgpPivot apgPivot = new AgpPivot( 10, 7);
		String xmlIn = "D://gtap8inGams/gui/gtapInGamsTables.xml";
		String xmlOut = "D://gtap8inGams/gui/gtapInGamsTablesNew.xml";
		String curLine;
		try
		{
			BufferedWriter bw = new BufferedWriter( new FileWriter(xmlOut) );
			BufferedReader br = new BufferedReader( new FileReader(xmlIn) );
			while( (curLine = br.readLine()) != null)
			{
				int iPos = curLine.toLowerCase().indexOf("<defpivot>");
				// Lines already containing ";" are in the new format and are copied unchanged.
				if( (iPos != -1) && !curLine.contains(";"))
				{
					int endPos = curLine.toLowerCase().indexOf("</defpivot>");
					iPos += "<defpivot>".length();
					System.out.println(curLine+" ='"+curLine.substring(iPos, endPos)+"'");
					String res = apgPivot.convertFromOldFormat(curLine.substring(iPos,endPos));
					
					// The prefix is lowercased and anything after the closing tag is dropped.
					curLine = curLine.substring(0,iPos).toLowerCase()+res + "</defpivot>";
				}
				bw.write(curLine+"\n");
				
			}
			br.close();
			bw.flush();
			bw.close();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	private int[][] mergedLst;
	private int[] nMergedLst;
	
	/**
	 * sets the merge-values and saves the old one
	 * @param merged
	 */
	public void setMerged(int[][] merged)
	{
		// The previous array itself is kept, so a later storeMergedLst overwrites that array.
		mergedLst = this.merged;
		this.merged = merged;
	}
	
	public void storeMergedLst()
	{
		for(int iDim = 0; iDim < nViewportDim; iDim++)
		{
			nMergedLst[iDim] = nMerged[iDim];
			for(int jDim = 0; jDim < nDim; jDim++)
			{
				// mergedLst rows hold nViewportDim entries, so this needs nDim <= nViewportDim.
				mergedLst[iDim][jDim] = merged[iDim][jDim];
			}
		}
		
	}
	
	public AgpPivot(int nViewportDim, int nDim)
	{
		this.nViewportDim = nViewportDim;
		this.nDim = nDim;
		
		nMerged = new int[nViewportDim];
		merged = new int[nViewportDim][nDim];
		
		int jDim = 0;
		for(int iDim = 0; iDim < nViewportDim; iDim++)
		{
			// Rows get data dimension 0 and columns data dimension 1.
			if(iDim==3 || iDim==1)
			{
				nMerged[iDim] = 1;
				merged[iDim][0] = jDim;
				jDim++;
			}
			else
			{
				merged[iDim][0] = 0;
				nMerged[iDim] = 0;
			}
			
		}
		
		// Remaining data dimensions go one each from viewport 5, which needs nViewportDim >= nDim
		// + 3; with (10, 7), data 2..6 land in viewports 5..9.
		for(int iDim = 2; iDim < nDim;iDim++)
		{
			nMerged[5+ iDim-2] = 1;			
			merged[5+ iDim-2][0] = iDim;
		}
		
		nMergedLst = new int[nViewportDim];
		mergedLst = new int[nViewportDim][nViewportDim];
		
	}
	/**
	 * checks if a merge of data to viewport dimensions is unique, i.e. each dim appears jus 1 time
	 * @param merged
	 * @param nMerged
	 * @return true if every data dimension appears exactly once, otherwise false
	 */
	public boolean checkMerge(int[][] merged, int[] nMerged)
	{
		// Counts each data dimension; an index >= nDim fails at once.
		int[] found = new int[nDim];
		for(int iDim = 0; iDim < nViewportDim; iDim++) for(int jDim = 0; jDim < nMerged[iDim]; jDim++)
		{
			if( merged[iDim][jDim] >= nDim)
			{
				return false;
			}
			found[merged[iDim][jDim]]++;
		}
		for(int iDim = 0; iDim < nDim; iDim++) if(found[iDim] != 1)
		{
			return false;
		}
		return true;
	}//end of function
	
	public void setNMerged(int[] nMerged) {
		this.nMerged = nMerged;
	}
	
	
	public void setMergeFromPivotString(AgpXMLTablesDef xmlTablesDef, AgpXMLTableDef curTable, AgpDataCube ADC)
	{
		
		this.resetMerge();
		
		String defPivot = curTable.get("defpivot");
		// Empty pivot: the item dimension goes to columns, the first other dimension to rows, the
		// rest from viewport 5.
		if(defPivot.equals( "" ) )
		{
			for(int i = 0; i < nMerged.length; i++)
			{
				nMerged[i] = 0;
			}
			nMerged[3] = 1;
			merged[3][0] = xmlTablesDef.getDim( curTable.getItemDim() );
			int curDim = -1;
			for(int jDim = 0; jDim < nDim; jDim++)
			{
				if(jDim != xmlTablesDef.getDim(curTable.getItemDim()) )
				{
					if(curDim == -1)
					{
						nMerged[1] = 1;
						merged[1][0] = jDim;
						curDim++;
					}
					else
					{
						// With item dimension -2 the second other dimension takes the columns;
						// curDim stays, so the next one still lands at viewport 5.
						if(curTable.getItemDim() == -2 && curDim == 0)
						{
							nMerged[3] = 1;
							merged[3][0] = jDim;
						}
						else
						{
							nMerged[5+curDim] = 1;
							merged[5+curDim][0] = jDim;
							curDim++;
						}
						
					}
				}
			}			
		}//end if(defPivot.equals("") )
		else//something was defined, interpret it
		{
			//if defPivot does not contain '=', the string is in the old format
			if( ! defPivot.contains("=") )
			{
				defPivot = this.convertFromOldFormat(defPivot);
			}
			if( this.decodePivotString(defPivot) )
			{
				//determine if item is part of the pivot
				boolean comprisesItem = false;
				for(int iViewDim = 0; iViewDim < nViewportDim; iViewDim++)
				{
					for(int iDataDim = 0; iDataDim < nMerged[iViewDim]; iDataDim++)
					{
						// The flag stays set even though break leaves only the inner loop.
						if(merged[iViewDim ][ iDataDim ] == 10)
						{
							comprisesItem = true;
							break;
						}
					}
				}
				//interpret merged in a sense of xmlTablesDef
				for(int iViewDim = 0; iViewDim < nViewportDim; iViewDim++)
				{
					for(int iDataDim = 0; iDataDim < nMerged[iViewDim]; iDataDim++)
					{
						int abstractDim = merged[iViewDim ][ iDataDim ];
						int newDim;
						if( abstractDim == 10)
						{
							//store the position of 'item' in the data
							newDim = xmlTablesDef.getDim( curTable.getItemDim() );
							if(newDim == -2)
							{
								merged[iViewDim ][ iDataDim ] = -1;
							}
							else
							{
								merged[iViewDim ][ iDataDim ] = newDim;	
							}
						}
						else
						{
							newDim = xmlTablesDef.getDim( abstractDim );
							if(comprisesItem)
							{
								if(abstractDim == 2 && curTable.getItemDim() == 2)
								{
									//item is defined as 'product': use the activity dimension instead
									newDim = xmlTablesDef.getDim( 1 );
								}
								else if(abstractDim == 1 && curTable.getItemDim() == 1)
								{
									//item is defined as 'activity': use the product dimension instead
									newDim = xmlTablesDef.getDim(2);
								}
							}
							if(newDim == -1)
							{
								if(abstractDim == 4)
								{
									//scenario not available: fall back to the year dimension
									newDim = xmlTablesDef.getDim( 3 );
								}
								else if(abstractDim == 3)
								{
									//year not available: fall back to the scenario dimension
									newDim = xmlTablesDef.getDim( 4 );
								}
							}
							merged[iViewDim ][ iDataDim ] = newDim;
						}
					}
				}
			}//end if( this.decodePivotString(defPivot) )
			else
			{
				this.resetMerge();
			}
			if( (nMerged[1] != 0) && (nMerged[0] != 0))
			{
				//if rows and rowGroups are defined, but the rows consist of only one element,
				//then drop the rows
				int iDim = merged[1][0];
				// A single-entry rows dimension adds nothing beside row groups.
				if(ADC.getDimLen(iDim) == 1)
				{
					nMerged[1] = 0;
				}
			}	
			//if columns or rows are empty, move the column groups or row groups into them
			if(nMerged[3] == 0)
			{
				nMerged[3] = nMerged[2];
				for(int k = 0; k < nMerged[2]; k++) merged[3][k] = merged[2][k];
				nMerged[2] = 0;
			}
			if(nMerged[1] == 0)
			{
				nMerged[1] = nMerged[0];
				for(int k = 0; k < nMerged[0]; k++) merged[1][k] = merged[0][k];
				nMerged[0] = 0;
			}
			
			
			if((nMerged[3] == 0) || (nMerged[1] == 0))
			{
				nMerged[1] = 1;
				nMerged[3] = 1;
				merged[3][0] = xmlTablesDef.getDim( curTable.getItemDim() );
				int curDim = -1;
				for(int jDim = 0; jDim < nDim; jDim++)
				{
					if(jDim != xmlTablesDef.getDim(curTable.getItemDim()) )
					{
						if(curDim == -1)
						{
							nMerged[1] = 1;
							merged[1][0] = jDim;
							curDim++;
						}
						else if(merged[3][0] < 0)
						{
							merged[3][0] = jDim;
						}
						else
						{
							nMerged[5+curDim] = 1;
							merged[5+curDim][0] = jDim;
							curDim++;
						}
					}
				}
			}
		}
		//remove entries of merged which are not smaller than nDim
		for(int i = 0; i < merged.length; i++)
		{
			for(int j = 0; j < nMerged[i]; j++)
			{	
				if(merged[i][j] >= nDim)
				{
					for(int k = j; k < nMerged[i] - 1; k++) merged[i][k] = merged[i][k+1];
					nMerged[i] = java.lang.Math.max(0, nMerged[i]-1);
					j--;
				}
			}
		}
		
		//start with the rows
		int curDim = 1;
		
		if(!defPivot.equals("") )
		{
			//with a defined pivot, unplaced data dimensions go to the viewport dimensions from 5 on
			curDim = 5;
		}
		
		for(int dataDim = 0; dataDim < nDim; dataDim++)
		{
			boolean found = false;
			for(int viewDim = 0; viewDim < nViewportDim; viewDim++)
			{
				for(int iMerge = 0; iMerge < nMerged[viewDim]; iMerge++)
				{
					if(merged[viewDim][iMerge] == dataDim)
					{
						found = true;
						break;
					}
				}
			}
			if(!found)
			{
				if( ! defPivot.isEmpty() )
				{
					nMerged[curDim] = 1;
					merged[ curDim ][0] = dataDim;
					curDim++;
				}
				else
				{
					// Without a pivot, the first free slot is taken in the order 1, 3, 5, 6, ...;
					// a data dimension finding no free slot stays unplaced.
					while(curDim < nMerged.length && nMerged[curDim] > 0)
					{
						if(curDim < 5)
						{
							curDim += 2;
						}
						else
						{
							curDim++;
						}
					}
					System.out.println(" dataDim "+dataDim+", curDim "+curDim);
					if(curDim < nMerged.length)
					{
						merged[curDim][nMerged[ curDim ]] = dataDim;
						nMerged[curDim]++;
					}
					
				}
				
			}
		}
		
	}//end of function
	
}//end of class
