/*
 * Collects match counts and mismatch ranges for each result class, merges them across batches with
 * accumulate, and prints one status line to stderr. init must run first so the lowest and minimum
 * fields start at a large sentinel that real values replace.
 */
package com.telvizo.locatit.main;

public class ProgressStats {
	int [] lowestMisMatch = new int[HaloDesign.resultClassMax];
	int [] highestMisMatch = new int[HaloDesign.resultClassMax];
	int [] nMatches = new int[HaloDesign.resultClassMax];
	int [] minNMatches = new int[HaloDesign.resultClassMax];
	int [] maxNMatches = new int[HaloDesign.resultClassMax];
	int [] averageMatch = new int[HaloDesign.resultClassMax];
	int nMismatches = 0;
	int nNotFound = 0;
	void init(){
		for (int i = 0; i < HaloDesign.resultClassMax; ++ i){
			lowestMisMatch[i] = 1024 * 1024 * 1024;
			highestMisMatch[i] = 0;
			nMatches[i] = 0; minNMatches[i] = 1024 * 1024 * 1024; averageMatch[i] = 0; maxNMatches[i] = 0;
		}
		nMismatches = 0;
		nNotFound = 0;
	}
	// add another set of data with the same length to this
	void accumulate(ProgressStats current){
		// Counts and averageMatch are summed, while the range fields keep the smaller minimum and
		// the larger maximum.
		for (int i = 0; i < HaloDesign.resultClassMax; ++ i){
			this.nMatches[i] += current.nMatches[i];
			if (this.lowestMisMatch[i] > current.lowestMisMatch[i]) this.lowestMisMatch[i] = current.lowestMisMatch[i];
			if (this.highestMisMatch[i] < current.highestMisMatch[i]) this.highestMisMatch[i] = current.highestMisMatch[i];
			if (this.minNMatches[i] > current.minNMatches[i]) this.minNMatches[i] = current.minNMatches[i];
			this.averageMatch[i] += current.averageMatch[i];
			if (this.maxNMatches[i] < current.maxNMatches[i]) this.maxNMatches[i] = current.maxNMatches[i];
		}
		this.nMismatches += current.nMismatches;
		this.nNotFound += current.nNotFound;
	}
    
	// get an integer and return a 3-digit one
	String formatNumber(int ival, int nTotal){
		StringBuffer sb = new StringBuffer();
		// For example, 1960000 is above 1000000, so it takes the millions branch.
		if (ival > 1000 * 1000){
			// rounded to tenths of a million as a whole, so 1960000 gives 2.0M
			int tenths = (int)(0.5 + ival / (100.0 * 1000.0));
			sb.append(tenths / 10).append('.').append(tenths % 10).append("M");
		} else if (ival > 10000){
			 // Values from 10001 to 1000000 are truncated to whole thousands, so 45678 gives 45K.
			 sb.append( (int)(0.5 + ival) / 1000).append("K");
		} else sb.append(ival);
		// A zero nTotal yields ratio 0, so no share is appended; callers pass 0 to print a bare
		// count.
		double ratio = nTotal > 0? ((double) ival)/ nTotal: 0.0;
		if (ratio > 0.001){
			sb.append("/");
			// Shares get more decimals as they shrink: 0.25 gives /25%, 0.0234 gives /2.3% and
			// 0.0045 gives /.45%.
			if (ratio > 0.1) sb.append((int)(0.5 + ratio * 100)).append("%");
			else if (ratio > 0.01) {
				int iratio = (int)(0.5 + ratio * 1000);
				sb.append(iratio/10).append(".").append(iratio%10).append("%");
			}
			else if (ratio > 0.001) { 
               int iratio = (int)(0.5 + ratio * 10000);
               sb.append(".").append(iratio).append("%");
            }
			else sb.append("0%");
			
		}
		return sb.toString();
	}
	
	public void printStatus(int nLines){
		int nTotal = nMismatches + nNotFound;
		// The total includes class 0, though the printed classes start at 1.
		for (int i = 0; i < HaloDesign.resultClassMax; ++ i) nTotal += nMatches[i];
		StringBuffer sb = new StringBuffer();
		sb.append("\n").append(formatNumber(nLines, 0)).append("\t").append("Found:");
		for (int i = 1; i < HaloDesign.resultClassMax; ++ i){
			sb.append(i).append(":");
			if (0 < nMatches[i]) {
				// Ranges are shown only for classes holding at least 0.5% of the total, so with
				// nTotal 1000 a class needs 5 matches.
				if (nMatches[i] >= nTotal / 200)
					sb.append(formatNumber(nMatches[i], nTotal)).append(" (").append(minNMatches[i]).append("-").
					append(maxNMatches[i]).append(" ").append(lowestMisMatch[i]).append("-").append(highestMisMatch[i]).append("), ");
				else sb.append(formatNumber(nMatches[i], nTotal)).append(", ");
			} else sb.append("0, ");
		}
		if (0 < nMismatches) sb.append("mismatches:").append(formatNumber(nMismatches, nTotal)).append(", ");
		// also show the not found group
		sb.append("not found:").append(formatNumber(nNotFound, nTotal)).append(", ");
		sb.append(" total:").append(formatNumber(nTotal, 0)).append(" ");
		System.err.print(sb.toString());
	}
	
}
