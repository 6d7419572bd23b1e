package com.telvizo.locatit.main;

import java.util.ArrayList;
import java.util.Collections;

/** this class correctly handles multiple barcode sequences for the same source, collapses dups, and computes barcode-based coverage */
public class SequenceCounts {
	
	/**
	 * Both lists stay sorted by seq; put() inserts at the binary-search insertion point.
	 */
	final ArrayList<Counts> list1;
	final ArrayList<Counts> list2;
	
	
	SequenceCounts() {
		list1 = new ArrayList<SequenceCounts.Counts>();
		list2 = new ArrayList<SequenceCounts.Counts>();
	}
	
	/**
	 * iList must be 1 or 2; anything else exits the process.
	 */
	public SequenceCounts.Counts put(int barcode, int[] seq, int nReads, int iList) {
		ArrayList<Counts> list=null;
		switch (iList) {
		case 1: list=list1; break;
		case 2: list=list2; break;
		default:
			System.err.println("BUG in SequenceCounts. Called put() with " + iList);
			System.exit(1);
		}
		
		Counts counts = null;
		// An int[] key works because Counts.compareTo accepts a raw int[].
		int idx = Collections.binarySearch(list, seq);
		if (0 > idx) {
			counts = new Counts(seq, nReads, barcode);
			// The caller's array is stored as is; changing it later breaks the list order.
			list.add(-1-idx, counts);
		} else {
			counts = list.get(idx);
			counts.add(nReads, barcode);
		}
		return counts;
    }
    
    public Counts get(int[] seq, int iList) {
		
		ArrayList<Counts> list=null;
		switch (iList) {
		case 1: list=list1; break;
		case 2: list=list2; break;
		default:
			System.err.println("BUG in SequenceCounts. Called put() with " + iList);
			System.exit(1);
		}

		int idx = Collections.binarySearch(list, seq);
		if (0 > idx) return null;
		return list.get(idx);
	}
    
    public class Counts implements  Comparable<Object> {
    	int nReads, nBarcodes, nWins, lastBarcode;
		final int[] seq;
    	Counts(int[] seq_, int nReads_, int barcode) {
    		nReads = nReads_; nBarcodes = 1; nWins = 0; lastBarcode = barcode;
    		seq = seq_;
    	}
    	/**
    	 * nBarcodes counts changes from the previous barcode, not distinct barcodes: barcodes
    	 * 5,5,7,5 give 3.
    	 */
    	void add(int nReads_, int barcode) {
    		nReads += nReads_;
    		if (barcode != lastBarcode) {
    			nBarcodes++; lastBarcode = barcode;
    		}
    	}
    	
    	
		@Override
		public int compareTo(Object o) {// compares this Object with the specified Object for order. Returns a negative integer, zero, or a positive integer as this Object is less than, equal to, or greater than the specified Object. 
			int seq[]=null;
			Counts sc = o instanceof Counts? (Counts) o : null;
            if (null != sc) {
                seq = sc.seq;               
            } else {
            	if (o instanceof int[]) {
            		seq = (int[]) o;
            	} else {
            		// Any other type compares equal.
            		return 0; 
            	}   
            }
            // Compares element by element, then the shorter sorts first: {1,2} before {1,2,0}.
            for (int i=0; i< this.seq.length && i < seq.length; i++)
                if (this.seq[i] != seq[i]) return this.seq[i] - seq[i];
            return this.seq.length - seq.length;
		}
    }
    
   
}
