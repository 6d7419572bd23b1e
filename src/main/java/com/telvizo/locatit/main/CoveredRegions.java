package com.telvizo.locatit.main;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Implement covered regions bed file reader and a utility for checking if a genomic location is covered
public class CoveredRegions {
	/**
	 * Stays null until a bed file is read; isCovered then reports every position as covered.
	 */
	Map<String, ArrayList<Region>> covered;
	int bedPadding = 0;
	public class Region  implements java.lang.Comparable<Object> {
		final int start;
		final int stop;
		Region(int start_, int stop_){
			start = start_;
			stop = stop_;
		}
		/**
		 * Against an Integer only the start is compared; against a Region, start first and then
		 * stop.
		 */
		public int compareTo(Object obj){
			if (obj instanceof Region){ // comparison of two intervals
				Region region2 = (Region) obj;
				int ret = this.start - region2.start;
				if (0 != ret) return ret;
				else return this.stop - region2.stop;
			} else if (obj instanceof Integer){ // comparison of int (location)
				Integer val = (Integer) obj;
				return this.start - val.intValue();
			}
			return -1; // should never get here
		}
		public boolean covers(int pos){
			// Half-open interval: start is inclusive and stop is exclusive, so [100,200) covers
			// 100 to 199.
			return pos >= start && pos < stop;
		}
		
	}
	boolean isCovered(String chr, int pos){
		// Without a bed file nothing is filtered out.
		if (null == covered) return true;
		ArrayList<Region> regions = covered.get(chr);
		// A chromosome missing from the bed file has no covered positions.
		if ( null == regions) return false;
		// rather then linear search perform binary search since the intervals are sorted
		int firstI = 0, lastI = regions.size() - 1;
		// Binary search relies on each chromosome's list being sorted by start in
		// readCoveredBedFile.
		while (lastI >= firstI){
			int idx = (lastI + firstI) / 2;
			Region region = regions.get(idx);
			if (region.covers(pos)) return true;
			else if (region.start < pos){
				firstI = idx + 1;
				if (firstI >= regions.size()) return false;
			}
			else {
				lastI = idx - 1;
				if (0 > lastI) return false;
			}
		}
		
		return false;
	}
	/**
	 * readCoveredBedFile()
	 * Read a bed file with intervals of covered regions
	 * @param	fName	Name of the bed file 
	 * @return	Number of non-empty lines read (and accepted)
	 * @throws	IOException	Some error accessing the file
	 */
	int readCoveredBedFile(String fName) throws IOException {
		// Each call discards regions read by an earlier call.
		covered = new HashMap<>();
		BufferedReader rd = new BufferedReader(new FileReader(fName));
		int nLines = 0;
		while (rd.ready()){
			String line = rd.readLine();
			if (null == line) break;
			String tokens[] = line.split("\t");
			// Lines with fewer than three tab-separated fields are skipped and not counted.
			if (3 > tokens.length) continue;
			ArrayList<Region> regions = covered.get(tokens[0]);
			if (regions == null) {
				regions = new ArrayList<Region>();
				covered.put(tokens[0], regions);
			}
			// Padding widens both ends; with bedPadding 10, "chr1 100 200" becomes [90,210).
			regions.add(new Region(Integer.parseInt(tokens[1]) - bedPadding, Integer.parseInt(tokens[2]) + bedPadding));
			nLines++;
		}
		rd.close();
		// sort the intervals in each of the chromosomes
		Collection<ArrayList<Region>> collec = covered.values();
		for (ArrayList<Region> regions : collec){
			// Required for the binary search in isCovered.
			Collections.sort(regions);
		}
		return nLines;
	}
	
}
