package com.telvizo.locatit.main;

// IndexTable
//	This Index table is built for binary search of primary items which are mapped to an array of integers. (rather then the IndexTable object, the
//  getRow and getSize object (and a intersection method) are public. 
//
public class IndexTable {
	/**
	 * Keys are masked with nRows-1, so the row count must be a power of two; 65536 keeps the low
	 * 16 bits of a key.
	 */
	public static final int defaultNRows = 65536;
	public static final int defaultRowSize = 100;
	public static final double rowGrowthFactor = 2.0;
	
	final int nRows;
	final int rows[][];
	final int rowSizes[];
	int totalSize;
	final boolean sorted;
	Comparable<Object>[] base;
	public IndexTable(){
		nRows = defaultNRows; rows = new int[nRows][]; rowSizes = new int[nRows]; totalSize= 0; sorted = false; base = null;
	}
	// initialized with a base table that can be used in sorting
	public IndexTable(int numRows, boolean isSorted, Comparable<Object> []baseData){
		// numRows must be a power of two for the key masking in putNoCheckNoSort, getRow and
		// getSize.
		nRows = numRows; rows = new int[nRows][]; rowSizes = new int[nRows]; totalSize= 0; sorted = isSorted; base = baseData;
	}
	
	// @pre
	//		0 <= key < rows.length
	//		rows [key] is not null
	// @returns
	//		(index  | index >= 0) such that rows[key][index] is either equal to value 
	//		or a value that should be before value according to sort rule (if index >0
	//		or rows.length if the value given is larger then all values in row 
	public int indirectBinarySearch(int key, Object value){
		int comp = 0, lower = 0, upper = rowSizes[key]-1, curIdx = 0, row[] = rows[key]; 
		while (lower <= upper) {
			curIdx = (lower + upper) / 2;
			Comparable<Object> currentValue = base[row[curIdx]];
			comp = currentValue.compareTo(value);
			if( 0 == comp) break;
			
			if(0 > comp) {
				lower = curIdx + 1;
			} else upper = curIdx - 1;
		}
		
		// When the last probed value sorts before value, the insertion point is one past it.
		if (0 > comp) curIdx += 1;
		return curIdx;
	}
	
	public int putNoCheckNoSort(int key, int index, Comparable<Object>[] _base){
		base = _base;
		// With 65536 rows, key 70000 maps to row 4464.
		key &= (nRows - 1); // wrap the key into the row range
		if (null == rows[key]) {
			rows[key] = new int [defaultRowSize];
		}
		// A full row doubles in size: 100, then 200, then 400.
		if (rowSizes[key] == rows[key].length){
			int newLength = (int)(rows[key].length * rowGrowthFactor), newRow[] = new int [newLength];
			System.arraycopy(rows[key], 0, newRow, 0, rows[key].length);
			rows[key] = newRow;
		}
		final int [] row = rows[key];
		if (sorted) {
			final Comparable<Object> value =  base[index];
			// search for the index of the indirect binary search in base, so that base[row[idx]] >= value
			int curIdx = indirectBinarySearch(key, value);
			if (rowSizes[key] > curIdx){
				int k = rowSizes[key];
				// Shifts entries right to open slot curIdx; the growth step above guarantees room
				// for row[k].
				while (k > curIdx) {
					row [k] = row[k-1];
					--k;
				}
			}
			row [curIdx] = index;
		} else {
			// In unsorted mode the index is appended in arrival order.
			row[rowSizes[key]] = index;
		}
		++ totalSize;
		// Returns the row's new size.
		return ++ rowSizes[key];
	}
	
	public int [] getRow(int key){
		key &= nRows - 1;
		return rows[key];
	}
	public int getSize(int key){
		key &= nRows - 1;
		return rowSizes[key];
	}
	int getSize(){
		return totalSize;
	}
	/**
	 * key is used unmasked here, so it must already be in 0..nRows-1. This is a merge walk that
	 * needs both the row and the query in ascending order. The result is sized to querySize, with
	 * matches packed from index 0.
	 */
	public int [] intersect(int key, int [] query, int querySize){
		if (null == query) return null;
		final int [] row = rows[key];
		if (null == row) return null;
		int iRow = 0, nMatches = 0;
		int [] result = new int [querySize];
		for (int iQuery = 0; iQuery < querySize; ++iQuery){
			// locate first position in sorted row that is not smaller than column value
			while (iRow < rowSizes[key] && row[iRow] < query[iQuery]) ++iRow;
			if (iRow == rowSizes[key]) break; // no more entries in row
			// now if equal proceed;
			if (row[iRow] == query[iQuery]) result [nMatches++] = query[iQuery];
		}
		// Returns null rather than an empty array when nothing matches.
		if (0 == nMatches) return null; // do not return empty lists
		return result;
	}
	
}
