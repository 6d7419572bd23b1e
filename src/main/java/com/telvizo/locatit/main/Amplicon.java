/*
 * Holds one target region together with the reads matched to it, grouped in a map from an integer
 * key to a list of SequenceMatch objects kept sorted by their natural order. recordMatch picks the
 * key from the barcode, the first-difference index or a read-name hash, depending on the merge
 * model, and hands the match to doRecordMatchInList. That method either inserts the match as a new
 * sequence or lets the existing entry absorb it, marking the loser as a duplicate.
 * mergeCloseBarcodes can later fold together lists whose barcodes lie within a mismatch distance.
 * Equality and ordering use primaryCode when it is set.
 */
package com.telvizo.locatit.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Amplicon extends GenomicLocation implements Comparable<Object> {
	public final String name;
	public byte[] seq;
	public int[] primaryCode;
	public long leftCode;
	public long rightCode;
	public int index;
	public int iBarcode;
	/**
	 * Null until the first recordMatch call; each list stays sorted so that binary search can find
	 * an equal match.
	 */
	Map<Integer, ArrayList<SequenceMatch>> matches;

	public final static String DEFAULT_AMPLICON_NAME = "NA";
	public final static int BARCODE_RANGE = 1024*1024;
	
	public Amplicon() {
		super("*", 0, 0, '\0');
		name = DEFAULT_AMPLICON_NAME;
		seq = null;
	}

	public Amplicon(String name_, String chrName_, int start_, int stop_, char strand_) {
		super(chrName_, start_, stop_, strand_);
		name = new String(name_);
		seq = null;
	}
	
	public Amplicon(String name_, String chrName_, int start_, char strand_, String chr2Name_, int stop_, char strand2_) {
		super(chrName_, start_, strand_, chr2Name_, stop_, strand2_);
		name = new String(name_);
		seq = null;
	}
	
	/**
	 * Fetches start..stop from the reference, then overwrites the first and last captureSize bases
	 * with the bases decoded from primaryCode. Index 1 is used for the left end on '+' and index 0
	 * on '-', and the reverse for the right end. The right end takes the complement, written from
	 * the last byte inward. Masking with 0xDF upper-cases an ASCII letter before comparing, so a
	 * lowercase base of the same letter is left untouched.
	 */
	byte[] getRefSequence(ReferenceSequence refSeq) throws IOException {
		if('*'==chrName.charAt(0))
			return null;
		
		byte [] ampSeq = refSeq.getSequence(chrName, start, stop);

		if(null==primaryCode)
			return ampSeq;

		boolean isNegStrand = '-'==strand;
		for(int i=0; i<Base4Utils.captureSize; ++i) {
			byte code = (byte)Base4Utils.fourBaseToChar[Base4Utils.getBase(primaryCode, i, isNegStrand ? 0 : 1)];
			if( ((ampSeq[i]&0x0DF)!=code) ) {
				ampSeq[i] = code;
			}
		}

		for(int i=0; i<Base4Utils.captureSize; ++i) {
			byte code = (byte)Base4Utils.fourBaseToChar[Base4Utils.getBase(primaryCode, i, isNegStrand ? 1 : 0)];
			code = SequenceUtils.complementBase(code);
			if( ((ampSeq[ampSeq.length-1-i]&0x0DF)!=code) ) {
				ampSeq[ampSeq.length-1-i] = code;
			}
		}

		return ampSeq;
	}
	
	public boolean hasIndex(int index)
	{
		if(null==matches || null==matches.get(index))
			return false;
		return true;
	}

	/**
	 * Returns the number of barcode lists removed by merging, or 0 when there are fewer than two
	 * lists or more than 30000. Lists are found again with matches.get(barcode), so each list's
	 * key must equal the barcode of its first match.
	 */
	public int mergeCloseBarcodes(int barcodeDistance, SequenceMatch.MergeModel model) {

		if(null==matches || 1>=matches.size())
			return 0;

		if(30000 < matches.size())			// safety for the n^2 below :/
			return 0;

		int nBarcodesMerged = 0;
		int [] barcodes = new int[matches.size()];
		int nb=0;
		for(ArrayList<SequenceMatch> mList : matches.values())
			barcodes[nb++] = mList.get(0).barcode;

		java.util.Arrays.sort(barcodes);

		@SuppressWarnings("unchecked")
		Set<Integer>[] sets = new Set[matches.size()];
		for(int ib=0; ib<nb; ++ib) {
			sets[ib] = new HashSet<Integer>();
			sets[ib].add(barcodes[ib]);
		}

		// Groups barcodes transitively: whenever two are within barcodeDistance, the smaller set
		// is poured into the larger, and every slot that pointed at it is redirected. With A~B and
		// B~C, all three end up sharing one Set even if A and C are far apart.
		for(int i=0; i<barcodes.length; ++i) {
			for(int j=i+1; j<barcodes.length; ++j) {
				long dist = Base4Utils.numberOfBase8Mismatches(barcodes[i], barcodes[j]);
				if(dist<=barcodeDistance) {
					int ii=i;
					int jj=j;
					if(sets[i].size() < sets[j].size() || (sets[i].size() == sets[j].size() && barcodes[i] < barcodes[j]) ) {
						ii=j;
						jj=i;
					}
					for(Integer bc : sets[jj])
						sets[ii].add(bc);
					Set<Integer> toReplace = sets[jj];
					for(int k=0; k<sets.length; ++k)
						if(sets[k]==toReplace)
							sets[k] = sets[ii];
				}
			}
		}

		//----- remove dupes in sets[]

		for(int i=0; i<barcodes.length; ++i) {
			if(null!=sets[i]) {
				for(int j=i+1; j<barcodes.length; ++j) {
					if(sets[i] == sets[j])
						sets[j] = null;
				}
			}
		}

		//----- the proper merge
		
		for(int i=0; i<barcodes.length; ++i) {

			if(null==sets[i])
				continue;
			
			int bcI = 0;
			SequenceMatch smI = null;
			ArrayList<SequenceMatch> mListI = null;

			// Picks the representative list as the one whose first match with non-null qual1 has
			// the most reads. Ties go to the lexicographically smaller first read name; lists
			// without such a match cannot be chosen.
			for(Integer bc : sets[i]) {

				if(null==bc) {
					continue;
				}

				SequenceMatch smJ = null;
				ArrayList<SequenceMatch> mListJ = matches.get(bc);
				
				for(SequenceMatch sm : mListJ) {				// let's see if we got non duplicate somewhere
					if(null != sm.qual1) {
						smJ = sm;
						break;
					}
				}
				
				if(null==smJ)
					continue;
			
				if(null==smI || smI.nReads < smJ.nReads || (smI.nReads == smJ.nReads && null!=smJ.reads && 0>smJ.reads.get(0).getReadName().compareTo(smI.reads
								.get(0).getReadName()) ) ) {
					mListI = mListJ;
					smI = smJ;
					bcI = bc;
				}
				
			}
			
			// Groups where no list has a non-duplicate match are left unmerged.
			if(null==mListI)
				continue;
			
			for(Integer bc : sets[i]) {
				// bcI is an int, so bc is unboxed and compared by value: every barcode of the set
				// but the representative's own is folded into its list.
				if(null!=bc && bc!=bcI) {
					++smI.nBarcodes;
					++nBarcodesMerged;
					ArrayList<SequenceMatch> mListJ = matches.remove(bc);
					for(SequenceMatch sm : mListJ) {
						doRecordMatchInList(sm, model, mListI);
					}
				}
			}
		}
		return nBarcodesMerged;
	}

	/**
	 * Prints to stderr every pair of distinct lists whose first matches share a barcode; each pair
	 * is printed twice, once in each order.
	 */
	public final void dbgCheckForSplitLists() {
		if(null==matches || 1>=matches.size())
			return;

		for(ArrayList<SequenceMatch> mListI : matches.values()) {
			int barcodeI = mListI.get(0).barcode;

			for(ArrayList<SequenceMatch> mListJ : matches.values()) {
				if(mListI == mListJ)
					continue;
				int barcodeJ = mListJ.get(0).barcode;
				if(barcodeI == barcodeJ) {
					System.err.println("\nSplit list in amp: "+name+" for:"+barcodeI);
					for(SequenceMatch sm : mListI)
						System.err.print(sm.readNames+" ");
					System.err.println("\nvs.");
					for(SequenceMatch sm : mListJ)
						System.err.print(sm.readNames+" ");
					System.err.println();
				}
			}
		}
	}

	/**
	 * Key choice: the barcode if it is non-negative, else iFirstDiff, else the first read name's
	 * hash. ALL_BARCODES_SAME forces key 0, giving one list, and ALL_BARCODES_DIFFERENT forces the
	 * read-name hash. Returns true only when a new distinct sequence was added.
	 */
	synchronized public boolean recordMatch(SequenceMatch match, SequenceMatch.MergeModel model) {

		if(null==matches) {
			matches = new HashMap<Integer, ArrayList<SequenceMatch>>();
		}
		
		int idx = 0>match.barcode ? match.iFirstDiff : match.barcode;

		if(0>idx) {														// firstDiff has no meaning in this case
			idx = match.readNames.get(0).hashCode();
		}

		switch(model) {
		case ALL_BARCODES_SAME:											// only merge and preserve the best duplicate
			idx = 0;
			break;
			
		case ALL_BARCODES_DIFFERENT:									// differentiate everything by read name
			idx = match.readNames.get(0).hashCode();
			break;
			
		default:
			break;
		}

		ArrayList<SequenceMatch> mList = matches.get(idx);
		
		if(null==mList) {
			mList = new ArrayList<SequenceMatch>();
			matches.put(idx, mList);
		}

		return doRecordMatchInList(match, model, mList);
	}

	private boolean doRecordMatchInList(SequenceMatch match, SequenceMatch.MergeModel model, ArrayList<SequenceMatch> mList) {
		boolean newSeqs = false;
		
		// A negative result is -(insertion point)-1, so pm = -3 inserts at index 2 and keeps the
		// list sorted.
		int pm = Collections.binarySearch(mList, match);
		
		if(0>pm) {
			mList.add(-1-pm, match);
			if(match.isDuplicate())
				match.setAsDuplicate();
			newSeqs = true;
		}
		else {
			// A non-duplicate incoming match lets the stored entry merge it. If record() asks for
			// an exchange, the newcomer takes the slot and the old entry becomes the one marked
			// duplicate.
			if(!match.isDuplicate()) {
				SequenceMatch current = mList.get(pm);
				boolean exchangeSm = current.record(match, model);
				
				if(exchangeSm) {
					mList.set(pm, match);
					match = current;
				}
			}
			// The losing entry is kept right after the winner only when it still carries reads;
			// otherwise it is dropped.
			match.setAsDuplicate();
			if(null!=match.reads) {
				mList.add(pm+1, match);
			}
			newSeqs  = false;
		}
		return newSeqs;
	}

	public boolean testForBarcode(byte [] barcode) {
		// The local iBarcode hides the field; only the encoded argument is looked up.
		int iBarcode = Base4Utils.base8EncodeBarcode(barcode);
		if(null==matches)
			return false;
		
		ArrayList<SequenceMatch> mList = matches.get(iBarcode);
		return (null!=mList);
	}

	/**
	 * Start distance on the same chromosome; 1<<30 for different chromosomes or a non-Amplicon.
	 */
	public int distance(Object o) {
		Amplicon amp = (o instanceof Amplicon) ? (Amplicon)o : null;
		if(null!=amp && chrName.equals(amp.chrName))
			return Math.abs(amp.start-start);
		return 1<<30;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Amplicon other = (Amplicon) obj;
		// When this amplicon has a primaryCode, only the codes are compared and location is
		// ignored.
		if(null!=primaryCode)
			return Arrays.equals(primaryCode, other.primaryCode);
		return start==other.start && stop==other.stop && chrName.equals(other.chrName) && strand==other.strand;
	}
	
	@Override
	public int compareTo(Object obj) {
		int[] code = null;
		Amplicon amp = (obj instanceof Amplicon) ? (Amplicon)obj : null;
		if(null!=amp) {
			code = amp.primaryCode;
		}
		else {
			if(obj instanceof int[])
				code = (int[]) obj;
			else
				return 0;
		}
		
		if(primaryCode[0]!=code[0])
			return primaryCode[0]-code[0];

		if(primaryCode[1]!=code[1])
			return primaryCode[1]-code[1];
		
		return primaryCode[2]-code[2];
	}
}
