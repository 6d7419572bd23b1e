/*
 * Keeps every amplicon in a growable array whose slot 0 always holds the default "NA" amplicon.
 * Real amplicons are ordered by chromosome, start, second chromosome, stop, strand and then name.
 * append notes whether that order was broken, and sortAmpliconstoreByLocation restores it; the
 * binary searches assume it holds. Lookups go through the optional hash maps when they are
 * enabled, or otherwise through a nearest-match binary search over slots 1..storeSize-1. The
 * lookup, insert, sort and dedup entry points are synchronized on the store.
 */
package com.telvizo.locatit.main;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceDictionary;

public class AmpliconStore {

	/**
	 * Capacity grows by half each time: 5000, 7500, 11250 and so on.
	 */
	final static double ampliconStoreGrowthPolicy = 1.5;
	final static int    ampliconStoreInitialSize  = 5000;

	Amplicon[] store;
	int storeSize = 0;
	/**
	 * Stays true from the first out-of-order append until the store is sorted.
	 */
	boolean needSorting = false;
	
	/**
	 * Both maps index only amplicons appended after they were enabled.
	 */
	Map<GenomicLocation, Amplicon> fastLookup;
	Map<String, Amplicon> byName;

	SAMSequenceDictionary contigs;

	AmpliconStore() {
		store = new Amplicon[ampliconStoreInitialSize];
		append(new Amplicon());					// index 0 is the default amplicon
	}

	public Amplicon getdefaultAmplicon() {
		return store[0];
	}

	public void enableFastLookup() {
		fastLookup = new HashMap<GenomicLocation, Amplicon>();
	}

	public void enableFastByName() {
		byName = new HashMap<String, Amplicon>();
	}

	public void setContigDictionary(SAMSequenceDictionary contigDict) {
		contigs = contigDict;
	}

	/**
	 * amp.index records the slot at append time; later sorting or compaction does not change it.
	 */
	void append(Amplicon amp) {
		if(storeSize==store.length) {
			int newLength = (int)(ampliconStoreGrowthPolicy * store.length);
			Amplicon[] newStore = new Amplicon[newLength];
			System.arraycopy(store, 0, newStore, 0, store.length);
			store = newStore;
		}
		
		amp.index = storeSize;
		store[storeSize++] = amp;

		needSorting = needSorting || (1<storeSize) && ( 0 < ampliconLocationCompareFull(store[storeSize-2], amp) );

		if(null!=fastLookup) {
			fastLookup.put(amp, amp);
		}
		if(null!=byName) {
			byName.put(amp.name, amp);
		}
	}


	/**
	 * An exact-match map lookup can return null, while the search path always returns the nearest
	 * stored amplicon.
	 */
	synchronized public Amplicon ampliconLookup(String chrName, int start, int stop, char strand) {

		if(chrName.equals(Amplicon.DEFAULT_AMPLICON_NAME))
			return getdefaultAmplicon();

		if(null!=fastLookup) {
			return fastLookup.get(new GenomicLocation(chrName, start, stop, strand));
		}
		else {
			return store[ampliconSearchByStart(chrName, start, stop, strand)];
		}
	}

	synchronized public Amplicon ampliconLookup(String chrName, int start, boolean posStrand, String chr2Name, int stop2, boolean posStrand2) {
		if(null==chrName || chrName.equals(Amplicon.DEFAULT_AMPLICON_NAME))
			return getdefaultAmplicon();

		if(null!=fastLookup) {
			return fastLookup.get(new GenomicLocation(chrName, start, posStrand ? '+':'-', chr2Name, stop2, posStrand2 ? '+':'-'));
		}
		else {
			// The search path ignores chr2Name and the second strand.
			return store[ampliconSearchByStart(chrName, start, stop2, posStrand ? '+':'-')];
		}

	}

	/**
	 * Creates a new amplicon only when fastLookup is on; otherwise it returns the nearest existing
	 * one.
	 */
	synchronized public Amplicon ampliconLookupOrCreate(String seqName, String chrName, int start, boolean posStrand, String chr2Name, int stop2, boolean posStrand2) {
		if(null==chrName || chrName.equals(Amplicon.DEFAULT_AMPLICON_NAME))
			return getdefaultAmplicon();

		if(null!=fastLookup) {
			Amplicon amp =  fastLookup.get(new GenomicLocation(chrName, start, posStrand ? '+':'-', chr2Name, stop2, posStrand2 ? '+':'-'));
			if(null==amp)
				amp = insert(seqName, chrName, start, posStrand ? '+':'-', chr2Name, stop2, posStrand2 ? '+':'-');
			else {
				int i = 1;
			}
			return amp;
		}
		else {
			return store[ampliconSearchByStart(chrName, start, stop2, posStrand ? '+':'-')];
		}

	}

	/**
	 * Half-window used by getAmpliconByName when the read reports no insert size.
	 */
	static final int minRange = 750;

	public int ampliconSearchByStart(String chrName, int start, int stop, char strand) {
		int lower = 1;
		int upper = storeSize-1;

		return ampliconSearchByStart(chrName, start, stop, strand, lower, upper);
	}

	/**
	 * Binary search on ampliconLocationCompareStartStopStrand, whose sign tells whether
	 * store[curIdx] lies before (negative) or after the target. When nothing matches exactly, the
	 * probe and its neighbour across the target are compared by magnitude. For example, comp=-10
	 * and a next entry at comp2=4 give 10>4, so the next entry wins.
	 */
	public int ampliconSearchByStart(String chrName, int start, int stop, char strand, int lowerBound, int upperBound) {
		int comp = 0;
		int curIdx = 0;
		int lower = lowerBound;
		int upper = upperBound;

		while(lower<=upper) {
			curIdx = (lower+upper)/2;
			comp = ampliconLocationCompareStartStopStrand(store[curIdx], chrName, start, null, stop, strand);
			if(0==comp) {
				break;
			}
			else {
				if(0 > comp)
					lower = curIdx+1;
				else
					upper = curIdx-1;
			}
		}
		
		// A search that ends at a bound with the target beyond it returns that bound; with the
		// target on the inner side, the neighbour inside is compared below.
		if(curIdx>=upperBound && 0>=comp)
			return upperBound;
		
		if(curIdx<=lowerBound && 0<=comp)
			return lowerBound;

		int finalIdx = curIdx;
		
		if(0 > comp) {
			int comp2 = 0;
			while(curIdx<storeSize && comp == (comp2=ampliconLocationCompareStartStopStrand(store[++curIdx], chrName, start, null, stop, strand)));
			if(-comp > comp2) {
				finalIdx = curIdx;
				comp = comp2;
			}
		}
		else
		if(0 < comp) {
			int comp2 = 0;
			while(curIdx>1 && comp == (comp2=ampliconLocationCompareStartStopStrand(store[--curIdx], chrName, start, null, stop, strand)));
			if(-comp2 < comp) {							// the lower neighbour is closer
				finalIdx = curIdx;
				comp = comp2;
			}
		}

		// On an exact hit, moves to the first amplicon with this chromosome and start for '+', or
		// to the last for '-'.
		if(0==comp) {
			switch(strand) {
			case '+':
					finalIdx = searchFirstAmpMatching(chrName, start, comp, finalIdx);
					break;
			case '-':
					finalIdx = searchLastAmpMatching(chrName, start, comp, finalIdx);
					break;
			}
		}
		
		return finalIdx;
	}

	private int searchLastAmpMatching(String chrName, int start, int comp, int finalIdx) {
		while( (finalIdx < storeSize-1) && (comp == ampliconLocationCompareStart(store[finalIdx+1], chrName, start)) ) {
			finalIdx++;
		}
		return finalIdx;
	}

	private int searchFirstAmpMatching(String chrName, int start, int comp, int finalIdx) {
		while( (1<finalIdx) && (comp == ampliconLocationCompareStart(store[finalIdx-1], chrName, start)) ) {
			finalIdx--;
		}
		return finalIdx;
	}

	/**
	 * With a dictionary, returns the sequence index plus one, so unknown names give 0. Otherwise
	 * it maps chr1..chr22 to 1..22 and X, Y, M to 23..25, with anything else as 0. For example,
	 * "chr17" has '1' at position 3 and length 5, giving 10+7=17.
	 */
	int chrIndex(String chrName) {
		if(null==chrName)
			return 0;
		if(null!=contigs) {
			return contigs.getSequenceIndex(chrName)+1; 	// unknown contigs map to 0
		}
		
		if(!chrName.matches("chr([1-9]|1[0-9]|2[0-2]|[XYM])"))
			return 0;
		
		switch(chrName.charAt(3)) {
		case 'X':
			return 23;
		case 'Y':
			return 24;
		case 'M':
			return 25;
		case '1':
			return (4==chrName.length()) ? 1 : (10+(chrName.charAt(4)-'0'));
		case '2':
			return (4==chrName.length()) ? 2 : (20+(chrName.charAt(4)-'0'));
		default:
			return (chrName.charAt(3)-'0');
		}
	}

	/**
	 * Any chromosome difference is reported as ±2^30, so it outranks every position difference on
	 * one chromosome.
	 */
	int locationComparePosition(String chrName1, int pos1, String chrName2, int pos2) {
		int idx1 = chrIndex(chrName1);
		int idx2 = chrIndex(chrName2);
		int comp = idx1 - idx2;
		if( 0 == comp ) {
			comp = (pos1-pos2);
		}
		else {
			comp = 0 > comp ? -(1<<30) : (1<<30);
		}
		return comp;
	}

	int ampliconLocationCompareStart(Amplicon amp, String chrName, int start) {
		return locationComparePosition(amp.chrName, amp.start, chrName, start);
	}

	int ampliconLocationCompareStartStopStrand(Amplicon amp1, String chrName, int start, String chr2Name, int stop, char strand) {

		// A null slot compares as lying before the target.
		if(null==amp1)
			return -1;

		int ret = locationComparePosition(amp1.chrName, amp1.start, chrName, start);
		if(0!=ret)
			return ret;
		
		ret = locationComparePosition(amp1.chr2Name, amp1.stop, chr2Name, stop);
		if(0!=ret)
			return ret;

		// The sign of the strand character difference decides, so '+' (43) sorts before '-' (45).
		ret = amp1.strand - strand;
		return ret;
	}

	int ampliconLocationCompareFull(Amplicon amp1, String name, String chrName, int start, String chr2Name, int stop, char strand) {
		int ret = ampliconLocationCompareStartStopStrand(amp1, chrName, start, chr2Name, stop, strand);
		if(0!=ret)
			return ret;

		return amp1.name.compareTo(name);
	}
	
	int ampliconLocationCompareStartStopStrand(Amplicon amp1, Amplicon amp2) {
		return ampliconLocationCompareStartStopStrand(amp1, amp2.chrName, amp2.start, amp2.chr2Name, amp2.stop, amp2.strand);
	}

	int ampliconLocationCompareFull(Amplicon amp1, Amplicon amp2) {
		return ampliconLocationCompareFull(amp1, amp2.name, amp2.chrName, amp2.start, amp2.chr2Name, amp2.stop, amp2.strand);
	}
	
	/**
	 * Scales the stop difference by 1e-5 and the strand difference by 1e-7, so they only separate
	 * locations with equal start.
	 */
	double ampliconLocationDistance(Amplicon amp1, String chrName, int start, int stop, char strand) {
		
		if(null==amp1)
			return (1<<30);

		double ret = locationComparePosition(amp1.chrName, amp1.start, chrName, start);
		if(0!=ret)
			return ret;

		ret = 1.e-5*(amp1.stop-stop);
		if(0!=ret)
			return ret;
		
		return 1.e-7 * (amp1.strand - strand);
	}

	/**
	 * Starts the search MAX_AMPLICON_LENGTH before stop, then scans forward for the amplicon with
	 * the closest stop. Strand is filtered unless it is '\0', and the scan stops once an amplicon
	 * on this chromosome ends more than 500 past the target.
	 */
	public int ampliconSearchByStop(String chrName, int stop, char strand) {

		int searchStart = stop-HaloDesign.MAX_AMPLICON_LENGTH;
		int idx = ampliconSearchByStart(chrName, searchStart, stop, strand);

		int bestDiff = chrName.equals(store[idx].chrName) ? stop - store[idx].stop : (1<<30);
		if(0>bestDiff)
			bestDiff = -bestDiff;
		int bestIdx = idx;

		for(;idx<storeSize; ++idx) {
			Amplicon amp = store[idx];
			if(null==amp)
				continue;
			if('\0'!=strand && strand != amp.strand)
				continue;
			int diff = chrName.equals(amp.chrName) ? amp.stop-stop : (1<<30);
			if(diff>500 && diff!=(1<<30))
				break;

			if(0>diff)
				diff=-diff;
			
			if(diff<bestDiff) {
				bestIdx = idx;
				bestDiff = diff;
			}
		}
		
		return bestIdx;
	}

	/**
	 * Without the name map, searches from a window around the alignment start. The half-width is
	 * the absolute insert size plus the read length, or 750 when the insert size is 0. It scans
	 * forward to the end, then backward to slot 0, for the first amplicon with this name.
	 */
	public Amplicon getAmpliconByName(String ampName, SAMRecord record) {
		if(Amplicon.DEFAULT_AMPLICON_NAME.equals(ampName))
			return getdefaultAmplicon();

		if(null!=byName) {
			return byName.get(ampName);
		}

		int insertSize = Math.abs(record.getInferredInsertSize());
		if(0==insertSize)
			insertSize = minRange;
		else
			insertSize += record.getReadLength();

		int idxR = ampliconSearchByStart(record.getReferenceName(), record.getAlignmentStart()-insertSize, record.getAlignmentStart()+insertSize, (char)0);

		int idx;
		for(idx = idxR; idx<storeSize; ++idx) {
			if(ampName.equals(store[idx].name)) {
				return store[idx];
			}
		}
		
		for(idx = idxR; idx>=0; --idx) {
			if(ampName.equals(store[idx].name)) {
				return store[idx];
			}
		}

		return null;
	}

	public Amplicon getAmpliconByNameDBG(String ampName, SAMRecord record) {
		for(int i=0; i<storeSize; ++i)
			if(store[i].name.equals(ampName))
				return store[i];
		return null;
	}

	synchronized public void sortAmpliconstoreByLocation() {
		if(needSorting) {
			// Sorting from index 1 keeps the default amplicon in slot 0.
			Arrays.sort(store, 1, storeSize, new Comparator<Amplicon>() {
				@Override
				public int compare(Amplicon amp1, Amplicon amp2) {
					return ampliconLocationCompareFull(amp1, amp2);
				}
			});
		}
		needSorting = false;
	}
	
	synchronized public void removeLocationDuplicates() {
		if(needSorting)
			sortAmpliconstoreByLocation();

		// After sorting, each run of amplicons with equal start, stop and strand keeps its first
		// entry regardless of name; the rest are nulled and then squeezed out.
		for(int i=1; i<storeSize; ++i) {
			int iRef = i-1;
			for(; (i<storeSize) && (0 == ampliconLocationCompareStartStopStrand(store[iRef], store[i])); ++i)							// if same pos and strand, remove and keep the first
				store[i] = null;
		}
		
		int dest = 0;
		int srce = 0;
		for(; srce<storeSize; ++srce) {
			if(null==store[srce])
				continue;
			store[dest++] = store[srce];
		}
		storeSize = dest;
	}

	synchronized public Amplicon insertWithFastLookup(String ampName, String chrName, int start, char strand, String chr2Name, int stop, char strand2) {
		Amplicon amp = new Amplicon(ampName, chrName, start, strand, chr2Name, stop, strand2);
		append(amp);
		return amp;
	}
	
	/**
	 * Throws unless fastLookup is enabled, whereas insertWithFastLookup appends without this
	 * check.
	 */
	synchronized public Amplicon insert(String ampName, String chrName, int start, char strand, String chr2Name, int stop, char strand2) {
		if(null!=fastLookup) {
			Amplicon amp = new Amplicon(ampName, chrName, start, strand, chr2Name, stop, strand2);
			append(amp);
			return amp;
		}
		else {
			throw new RuntimeException("ERROR: trying to use AmpliconStore.insert() without fastLookup enabled (internal error)");
		}
	}

}
