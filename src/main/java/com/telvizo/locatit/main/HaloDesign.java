/*
 * Assigns sequenced read pairs to designed amplicons and writes them out grouped by amplicon and
 * barcode. A design is loaded either from a probe file, whose capture sequences are hashed into
 * eight IndexTables over the AmpliconStore, or from a BED file of locations. getMatch then picks
 * sequence matching or one of two location lookups, and recordMatch files each SequenceMatch under
 * an amplicon, with the default amplicon in store slot 0 taking the rest. toBAMFile walks the
 * store in location order, pulls groups back from numbered temporary BAM parts, merges and
 * collapses duplicates per barcode, applies quality filters and writes the reads, while
 * otherRecords collects records that are written after all amplicons. The incremental and sorted
 * flags set at construction decide which lookups, tie-breaks and record diversions apply.
 */
package com.telvizo.locatit.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMProgramRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordComparator;
import net.sf.samtools.SAMRecordCoordinateComparator;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.SAMSequenceRecord;

public class HaloDesign {

	/**
	 * Keyed by getKey0, the top 10 bits of an amplicon's primary code, so keys run 0 to 1023,
	 * matching the 1024 given when readFromSeqFile builds it; getAmpliconMatchingBegining searches
	 * it by prefix, and getMatch takes the sequence path only when this table holds entries.
	 */
	IndexTable table0;
	/**
	 * table1 to table5 are keyed by getKey1 to getKey5 in turn; the lookups stop at the first 0 in
	 * a row, since readFromSeqFile numbers designed amplicons from 1 and slot 0 is never one of
	 * them.
	 */
	IndexTable table1;
	IndexTable table2;
	IndexTable table3;
	IndexTable table4;
	IndexTable table5;
	/**
	 * Keyed by getKeyFromOctal of the amplicons' leftCode and rightCode respectively; only
	 * getBestAmpliconPair reads them.
	 */
	IndexTable tableL;
	IndexTable tableR;

	/**
	 * Slot 0 of store holds the default amplicon that takes unassigned reads; designed amplicons
	 * sit in slots 1 to storeSize-1, and readFromSeqFile sets each one's index to its slot.
	 */
	AmpliconStore ampliconStore;
	/**
	 * Holds records that are not written with an amplicon: secondary or supplementary alignments,
	 * and reads left to the default amplicon when output is sorted. toBAMFile writes the list
	 * after all amplicons.
	 */
	OtherRecords otherRecords = new OtherRecords();
	/**
	 * Set from the constructor; it turns on the store's fast lookups, makes getMatch use
	 * getMatchByLocationIncremental, makes readFromBedfile load covered regions instead of
	 * amplicons, and changes how collapseDuplicates breaks ties.
	 */
	boolean incremental = false;
	/**
	 * When true, recordMatch diverts records into otherRecords, and final output gets a
	 * coordinate-sorted header, a record comparator and, for BAM, an index.
	 */
	boolean sorted = true;
	boolean dbgOn = false;

	/**
	 * These three settings are fixed at construction: a positive barcodeDistance turns on barcode
	 * merging and a positive opticalMaxDistance turns on optical duplicate removal in toBAMFile.
	 */
	final SequenceMatch.MergeModel mergeModel;
	final int barcodeDistance;
	final int opticalMaxDistance;
	/**
	 * Stays null unless readFromBedfile runs in incremental mode; while it is null, toBAMFile
	 * counts every amplicon as covered.
	 */
	CoveredRegions covered = null;

	/**
	 * Depth limit for getMatchBySequence: each level resolves one N base, so at most 12 N
	 * positions are substituted before getSingleMatch is called directly.
	 */
	static final int nMaxLevels = 12;
	static final boolean strictMatching = false;
	/**
	 * Pair scores reach at most 40 (20 per side minus mismatches), so a score above 34 means 5 or
	 * fewer mismatches in total; 6 mismatches give exactly 34 and fail.
	 */
	public static final int matchThreshold = 34;
	/**
	 * 5242880 bytes is 5 * 1024 * 1024, the buffer size of each debug log writer.
	 */
	static final int BUFFER_SIZE = 5242880;
	/**
	 * Length of the reads-per-barcode histograms; a barcode with 65536 or more reads is counted in
	 * the last bin, 65535.
	 */
	static final int MAX_NREADS_FOR_STATS = 65536;
	/**
	 * In getMatchByLocation, mates on one chromosome on opposite strands whose span is below this
	 * many bases count as one amplicon.
	 */
	static final int MAX_AMPLICON_LENGTH = 1500;


	PrintStream dbgfw = null;
	BufferedWriter dbgWriter1 = null;
	BufferedWriter dbgWriter2 = null;
	/**
	 * Running error count: messages are printed only while it is below nErrorsMax, and
	 * SequenceMatch.toBam and addRecordList receive it and return the updated value.
	 */
	public int nErrors = 0;
	public static int nErrorsMax = 50;
	public static final boolean UNMERGE_MULTIPLE_READS = false;
	/**
	 * Passed as the compression level to the BAM writer; 0 is the zlib level that stores blocks
	 * without compressing them.
	 */
	private static final int defaultBAMCompression = 0;

	/**
	 * Keeps its list in coordinate order by inserting each record at its binary-search position;
	 * insert is synchronized, so concurrent inserts are serialized, while list itself is read
	 * directly with no lock.
	 */
	public class OtherRecords{
		public final ArrayList<SAMRecord> list = new ArrayList<>();
		final SAMRecordComparator comparator = new SAMRecordCoordinateComparator();
		OtherRecords(){}
		synchronized void insert(SAMRecord record){
			int idx = Collections.binarySearch(list, record, comparator);
			// On an equal key, binarySearch returns the index of some equal element and the record
			// goes just after it; otherwise -idx-1 is the insertion point, so for positions 10,
			// 20, 30 a record at 25 gets idx -3 and lands at index 2.
			if(0 <= idx)
				list.add(idx+1,record);
			else
				list.add(-idx-1,record);
		}
	}

	/**
	 * The contig dictionary is handed to the store at once; incremental mode also turns on the
	 * store's fast location lookup and its by-name lookup.
	 */
	public HaloDesign(SAMSequenceDictionary contigDict, SequenceMatch.MergeModel mergeModelIn, int barcodeDistanceIn,
			int opticalMaxDistanceIn, boolean incrementalIn, boolean sortedIn) {
		ampliconStore = new AmpliconStore();
		ampliconStore.setContigDictionary(contigDict);
		mergeModel = mergeModelIn;
		barcodeDistance = barcodeDistanceIn;
		opticalMaxDistance = opticalMaxDistanceIn;
		incremental = incrementalIn;
		sorted = sortedIn;
		if(incremental){
			ampliconStore.enableFastLookup();
			ampliconStore.enableFastByName();
		}
	}

	/**
	 * A barcode is rejected when, widened to long, it shares any bit with the fixed mask, or when
	 * it equals an entry of badBarcodes; an empty list leaves only the mask test, and each entry
	 * is unboxed, so the list must hold no null.
	 */
	@SuppressWarnings("boxing")
	boolean isBadBarcode(int barcode, ArrayList<Integer> badBarcodes){
		if(0L != (0x924924924924924L & barcode))
			return true;
		for(int badBarcode : badBarcodes){
			if(barcode == badBarcode){
				return true;
			}
		}
		return false;
	}

	/**
	 * Log file names are built by plain concatenation, so tempDir must end with a path separator;
	 * if a file cannot be created the warning is printed, dbgOn stays true and any writer that
	 * failed stays null, which each write site checks.
	 */
	public void setDbgOn(String tempDir) {
		dbgOn = true;
		try {
			dbgWriter1 = new BufferedWriter(new FileWriter(tempDir+"mismatched.log"),BUFFER_SIZE);
			dbgWriter2 = new BufferedWriter(new FileWriter(tempDir+"small-offset.log"),BUFFER_SIZE);
		} catch (IOException e) {
			System.err.println("HaloDesign warning: debugging log files could not be created.");
		}
	}

	/**
	 * An IOException from one close skips the closes after it; the stack trace is printed and
	 * nothing is rethrown.
	 */
	public void closeDbgLogs() {
		try {
			if(null!=dbgWriter1)
				dbgWriter1.close();
			if(null!=dbgWriter2)
				dbgWriter2.close();
			if(null!=dbgOut)
				dbgOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Files a match under one amplicon and returns that amplicon. With both ends on designed
	 * amplicons, the end whose read start compares first wins; with only one end designed, that
	 * end's amplicon wins; otherwise the default amplicon takes the match, but its recordMatch
	 * runs only when a read sequence is present. In sorted mode the records stay with the match
	 * only when both ends are designed or ampL is designed and ampR is null; every other case
	 * sends them to otherRecords.
	 */
	public Amplicon recordMatch(SequenceMatch match) {
		if(sorted){
			if(null != match.reads) {
				// move secondary and supplementary alignments to the other records
				for(Iterator<SAMRecord> it = match.reads.iterator();it.hasNext();){
					SAMRecord record = it.next();
					if(0 != (0x900 & record.getFlags())){
						it.remove();
						otherRecords.insert(record);
					}
				}
			}
		}
		if(null != match.ampL
				&& ampliconStore.getdefaultAmplicon() != match.ampL){
			// First end maps to a chromosome site.
			// If both ends map, the pair is assigned to the amplicon
			// whose read position comes first
			if(null != match.ampR
					&& ampliconStore.getdefaultAmplicon() != match.ampR){
				boolean isNegStrandL = '-' == match.ampL.strand;
				boolean isPosStrandR = '+' == match.ampR.strand;
				// pos1 and pos2 estimate where each read begins on the reference: on ampL a
				// minus-strand amplicon counts back from stop by the read length, and on ampR a
				// plus-strand one does. Example: ampL on '+' with start 1000 and a CIGAR left
				// offset of 5 gives pos1 1005; ampR on '+' with stop 1200, a 150-base read and
				// right offset 0 gives pos2 1050.
				int length1 = Base4Utils.base8DecodeReadLength(match.readSeq1);
				int length2 = Base4Utils.base8DecodeReadLength(match.readSeq2);
				int pos1 = isNegStrandL
						? match.ampL.stop - length1 + CigarData.seqRightOffsetFromCigarString(match.cigar1)
						: match.ampL.start + CigarData.seqLeftOffsetFromCigarString(match.cigar1);
				int pos2 = isPosStrandR
						? match.ampR.stop - length2 + CigarData.seqRightOffsetFromCigarString(match.cigar2)
						: match.ampR.start + CigarData.seqLeftOffsetFromCigarString(match.cigar2);
				// A zero or negative comparison keeps the pair on ampL, so an exact tie never goes
				// to ampR.
				int comp = ampliconStore.locationComparePosition(match.ampL.chrName, pos1, match.ampR.chrName, pos2);
				if(0 >= comp){
					match.ampL.recordMatch(match, mergeModel);
					return match.ampL;
				} else {
					match.ampR.recordMatch(match, mergeModel);
					return match.ampR;
				}
			} else {
				// With ampR null the records stay with the match; only a mate placed on the
				// default amplicon sends the pair's records to otherRecords.
				if(ampliconStore.getdefaultAmplicon() == match.ampR){
					// throw the read pair(s) into secondary alignments
					if(null != match.reads
							&& sorted){
						for(Iterator<SAMRecord> it = match.reads.iterator();it.hasNext();){
							SAMRecord record = it.next();
							it.remove();
							otherRecords.insert(record);
						}
					}
				}
				match.ampL.recordMatch(match, mergeModel);
				return match.ampL;
			}
		}
		// the first end may not have mapped. Then we check the second end:
		else if(null != match.ampR
				&& ampliconStore.getdefaultAmplicon() != match.ampR){
			// throw the read pair(s) into secondary alignments
			if(null != match.reads
					&& sorted){
				for(Iterator<SAMRecord> it = match.reads.iterator();it.hasNext();){
					SAMRecord record = it.next();
					it.remove();
					otherRecords.insert(record);
				}
			}
			match.ampR.recordMatch(match, mergeModel);
			return match.ampR;
		}
		// Neither read maps to a chr site. We throw the read pair(s) into secondary alignments
		else if(null != match.reads
				&& sorted){
			for(Iterator<SAMRecord> it = match.reads.iterator();it.hasNext();){
				SAMRecord record = it.next();
				it.remove();
				otherRecords.insert(record);
			}
		}
		// Reached only when neither end is on a designed amplicon; a match with no read sequences
		// is not recorded, yet the default amplicon is still returned.
		if(null != match.readSeq1 || null != match.readSeq2) {
			ampliconStore.getdefaultAmplicon().recordMatch(match, mergeModel);
		}
		return ampliconStore.getdefaultAmplicon();
	}

	/**
	 * readFromSeqFile treats the value putNoCheckNoSort returns as the row size after the insert,
	 * so anything above 1 is counted as a collision.
	 */
	int addToTable(IndexTable table, int key, Amplicon amp){
		return table.putNoCheckNoSort(key,amp.index,ampliconStore.store);
	}

	/**
	 * The top 10 bits give keys 0 to 1023; a null code gives -1, as in every getKey method.
	 */
	int getKey0(int[] code){
		if(null == code) return -1;
		// top 10 bits of the first word
		return (code[0]>>>22);
	}

	int getKey1(int[] code){
		if(null == code) return -1;
		// top 16 bits of the first word
		return (code[0]>>>16);
	}

	int getKey2(int[] code){
		if(null == code) return -1;
		// low 16 bits of the first word
		return (code[0] & 0xffff);
	}

	int getKey3(int[] code){
		if(null == code) return -1;
		// top 16 bits of the second word
		return (code[1] >>> 16);
	}

	int getKey4(int[] code){
		if(null == code) return -1;
		// low 16 bits of the second word
		return (code[1] & 0xffff);
	}

	/**
	 * Unlike the 16-bit keys above, this key is the whole third word of the code, so it can take
	 * any int value, negatives included.
	 */
	int getKey5(int[] code){
		if(null == code) return -1;
		return code[2];
	}

	/**
	 * Drops the low 36 bits, that is 12 three-bit digits, then for the next 8 digits keeps the low
	 * 2 bits of each. The shift follows every OR, the last one included, so the key spans bits 2
	 * to 17 with its two low bits zero, and the first digit taken ends up highest. Example: 8
	 * digits whose low bits are all 11 give 0xFFFF << 2, which is 0x3FFFC.
	 */
	int getKeyFromOctal(long code){
		int key = 0;
		code >>>= 36;
		for(int i=0; i<8; i++) {
			key |= code & 3L;
			key <<= 2;
			code >>>= 3;
		}
		return key;
	}

	/**
	 * Writes every amplicon that holds matches to the FASTQ writers and returns how many did. Each
	 * barcode list is collapsed first unless the amplicon is the default one at index 0, and
	 * iBarCode carries a running counter through the toFastQ calls. matches is then set to null,
	 * so a second call writes nothing for that amplicon.
	 */
	@SuppressWarnings("boxing")
	int toFastqFiles(IndexTable table, BufferedWriter out1, BufferedWriter out2, boolean doMerge, int qualityBase) {
		int nAmps = 0;
		for (Amplicon amp : ampliconStore.store) {
			if ((null != amp) && (null != amp.matches)) {
				nAmps++;
				SequenceCounts countsList = countSequences(amp);
				int iBarCode = 0;
				for(ArrayList<SequenceMatch> mList : amp.matches.values()) {
					if (0 < amp.index) {
						collapseDuplicates(mList, countsList, doMerge);
					}
					for (SequenceMatch sm : mList) {
						iBarCode = sm.toFastQ(out1, out2, qualityBase, amp, iBarCode, mergeModel);
					}
				}
				amp.matches = null; // discard unused memory
			}
		}
		System.gc();
		return nAmps;
	}

	/**
	 * Numbers are padded to at least three digits: root tmp/run with 7 gives tmp/run_007.bam and
	 * with 1234 gives tmp/run_1234.bam; toBAMFile asks for iFile + 1, so parts start at _001.
	 */
	public String tempIBamFileName(String tempBamRootName, int iFile) {
		@SuppressWarnings("boxing")
		String partNum = String.format("_%03d", iFile);	// zero-padded part number
		return tempBamRootName + partNum + ".bam";
	}

	public static String samHdrProgramRecordId = "locatit";

	/**
	 * Builds the output header, setting coordinate sort order only for sorted final output (nFiles
	 * not negative). From a SAM/BAM file it copies the dictionary, read groups and program records
	 * and adds one program record for this run. Its id is samHdrProgramRecordId, followed by the
	 * current milliseconds when a record with that id already exists, then a tab and cmdLine. If
	 * the header rejects the record with IllegalArgumentException, the header is returned without
	 * it.
	 */
	@SuppressWarnings("boxing")
	private SAMFileHeader readSamFileAndInitializeHeader(String samFileName, String cmdLine, int nFiles) {
		SAMFileHeader hdr = new SAMFileHeader();
		if(sorted
				&& 0 <= nFiles) {	// final sorted output is coordinate sorted
			hdr.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		}
		if(null != samFileName)
		{
			// copy dictionary, read groups and program records from the SAM/BAM file
			try(SAMFileReader reader = new SAMFileReader(new File(samFileName))) {
				SAMFileHeader fileHeader = reader.getFileHeader();
			    hdr.setSequenceDictionary(fileHeader.getSequenceDictionary());
			    hdr.setReadGroups(fileHeader.getReadGroups());
			    List<SAMProgramRecord> progRecs = fileHeader.getProgramRecords();
			    SAMProgramRecord previousLocatit = null;
			    for(SAMProgramRecord progRec : progRecs) {
			    	if(samHdrProgramRecordId.equals(progRec.getId()))
			    		previousLocatit = progRec;
			    	hdr.addProgramRecord(progRec);
			    }
			    try{
			    	if(null == previousLocatit)
			    		hdr.addProgramRecord(new SAMProgramRecord(samHdrProgramRecordId+"\t"+cmdLine));
			    	else {
			    		// if locatit is already in the program records, add one with a time-stamped id
			    		hdr.addProgramRecord(new SAMProgramRecord
			    				(samHdrProgramRecordId+System.currentTimeMillis()+"\t"+cmdLine));
			    	}
			    }catch(IllegalArgumentException e) {}
			    // try-with-resources closes the reader as this return leaves the block.
			    return hdr;
			}
		}
		// if none, create standard sequence dictionary
		for (int i = 1 ; i <= 22; i++) {
			hdr.addSequence(new SAMSequenceRecord("chr" + i, 1024*1024*1024));
		}
		hdr.addSequence(new SAMSequenceRecord("chrX", 1024*1024*1024));
		hdr.addSequence(new SAMSequenceRecord("chrY", 1024*1024*1024));
		hdr.addSequence(new SAMSequenceRecord("chrM", 1024*1024*1024));
		try {
			hdr.addProgramRecord(new SAMProgramRecord(samHdrProgramRecordId+"\t"+cmdLine));
		} catch(IllegalArgumentException e) {}
		return hdr;
	}

	/**
	 * Writes all recorded matches to one SAM or BAM file, chosen by a .sam ending, and returns the
	 * number of amplicons that had matches. With nFiles > 0, temporary parts _001 to _nFiles are
	 * merged in. A negative nFiles marks intermediate output, which skips duplicate collapsing,
	 * barcode merging, sorted-output metadata, the R1/R2 overlap check and the statistics file.
	 * Amplicons are written in store order with the default amplicon last, and otherRecords is
	 * written after them.
	 */
	@SuppressWarnings("boxing")
	int toBAMFile(ReferenceSequence refSeq, String fName, String cmdLine, String tempBamRootName
			, String propsFName, int nFiles, int minimumReadsPerBc, byte minimumBarcodeBaseQuality
			, byte minimumReadBaseQuality, ArrayList<Integer> badBarcodes, boolean noChimeric
			, boolean duplicatesOut, boolean doMerge, boolean removeR1R2CommonBases, String samFileName)
					throws IOException {
		// nTotal[0] counts reads written here and nTotal[1] counts reads read back from the
		// temporary parts; both are printed at the end.
		int [] nTotal = new int[2];
		int nRemovedCovered = 0;
		int nRemovedNotCovered = 0;
		int nFilteredCovered = 0;
		int nFilteredNotCovered = 0;
		int nBarcodesMerged = 0;
		int nBarcodesQualityFiltered = 0;
		// These four arrays stay null when there are no parts, and the merging steps below check
		// bamIter before touching them.
		SAMFileReader[] inputBams = 0 < nFiles ? new SAMFileReader[nFiles] : null;
		SAMRecordIterator[] bamIter = 0 < nFiles ? new SAMRecordIterator[nFiles] : null;
		SAMRecord[] bamRecords = 0 < nFiles ? new SAMRecord[nFiles] : null;
		Amplicon[] recordedAmps = 0 < nFiles ? new Amplicon[nFiles] : null;

		// Primes each part: its first record is read and the first read-name group is recorded
		// into its amplicon, so recordedAmps[iFile] holds the amplicon that group went to. An
		// empty part leaves both entries null.
		for (int iFile = 0 ; iFile < nFiles; iFile++){
			File iBamFile = new File(tempIBamFileName(tempBamRootName, iFile + 1));
			inputBams[iFile] = new SAMFileReader(iBamFile);
			inputBams[iFile].setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			bamIter[iFile] = inputBams[iFile].iterator();
			if(bamIter[iFile].hasNext()){
				bamRecords[iFile] = bamIter[iFile].next();
				recordedAmps[iFile] = readRecordPairsFromTempBam(null,bamIter,bamRecords
						, iFile, duplicatesOut, nTotal);
			}
		}
		// The header is built after the parts are opened; a header copied from samFileName keeps
		// that file's dictionary and read groups.
		SAMFileHeader hdr = readSamFileAndInitializeHeader(samFileName, cmdLine, nFiles);
		boolean finalOutput = 0 <= nFiles;
		boolean isSamFile = fName.endsWith(".sam");

		// An index is requested only for sorted final BAM output, since a BAM index needs
		// coordinate order.
		SAMFileWriterFactory fwFactory = new SAMFileWriterFactory()
				.setCreateIndex(sorted && 0 <= nFiles && !isSamFile);
		// The default amplicon is written last, its matches in no order, so the writer is not
		// told the records are presorted: with a coordinate header it sorts them itself.
		SAMFileWriter out = isSamFile
				? fwFactory.makeSAMWriter(hdr,false,new File(fName))
				: fwFactory.makeBAMWriter(hdr,false,new File(fName)
						, defaultBAMCompression);
		// comparator and unWrittenReads exist only for sorted final output; unWrittenReads is the
		// otherRecords list itself, not a copy, so records that recordMatch inserts during the
		// loop below are still written at the end.
		SAMRecordComparator comparator = sorted && 0 <= nFiles
				? new SAMRecordCoordinateComparator() : null;
		ArrayList<SAMRecord> unWrittenReads = sorted && 0 <= nFiles
				? otherRecords.list : null;
		int nAmps = 0;
		long [] numReadCounts = null;
		long [] numReadCountsNotCovered = null;
		// Histograms exist only for final output; a null numReadCounts later skips both the
		// statistics and the properties file.
		if(finalOutput){
			numReadCounts = new long[MAX_NREADS_FOR_STATS];
			numReadCountsNotCovered = new long[MAX_NREADS_FOR_STATS];
		}

		if(dbgOn){
			if(ampliconStore.needSorting){
				System.out.print(" sorting...");
			}
		}
		// Sorting comes before the loop, which walks the store by slot, so that amplicons are
		// visited in location order.
		if(ampliconStore.needSorting) {
			ampliconStore.sortAmpliconstoreByLocation();
		}
		if(dbgOn){
			if(ampliconStore.needSorting){
				System.out.println(" done.");
			}
		}

		// With storeSize 5 the visits are store[1], store[2], store[3], store[4], then store[0].
		for (int iAmp = 1; iAmp <= ampliconStore.storeSize; iAmp ++) {
			// iAmp < N position is used for amplicons
			// iAmp = N position is used for the default amplicon
			Amplicon amp = ampliconStore.store[(iAmp < ampliconStore.storeSize) ? iAmp : 0];
			// Without covered regions every amplicon counts as covered; otherwise the start on
			// chrName or the stop on chr2Name (chrName when both ends share it) must be covered.
			boolean isCovered = covered == null ||
					covered.isCovered(amp.chrName, amp.start) ||
					covered.isCovered(null != amp.chr2Name ? amp.chr2Name : amp.chrName, amp.stop);
			if(null != amp) {
				// For each part, groups are read and recorded while the last recorded group went
				// to this amplicon. Reading stops after the first group that goes elsewhere, and
				// recordMatch has already filed that group under its own amplicon.
				if(null != bamIter){
					for (int iBam = 0 ; iBam < bamIter.length; iBam++){
						while(null!=bamRecords[iBam] && recordedAmps[iBam] == amp){
							recordedAmps[iBam] = readRecordPairsFromTempBam(amp,bamIter,bamRecords
									, iBam, duplicatesOut, nTotal);
						}
						if( null!=bamRecords[iBam] && null != recordedAmps[iBam]
								&& -2 == recordedAmps[iBam].index){
							int i = 1;	// debug only
						}
						if(ampliconStore.getdefaultAmplicon() == recordedAmps[iBam]){
							int i = 1;	// debug only
						}
					}
				}
				// Amplicons with no matches are neither counted nor written.
				if(null != amp.matches){
					nAmps++;
					SequenceCounts countsList = null;
					// Close barcodes are merged before sequences are counted, so the counts and
					// winners that collapseDuplicates uses reflect the merged lists.
					if(finalOutput){
						if(0 < barcodeDistance){
							nBarcodesMerged += amp.mergeCloseBarcodes(barcodeDistance, mergeModel);
						}
						countsList = countSequences(amp);
					}
					amp.iBarcode = 0;
					for(ArrayList<SequenceMatch> mList : amp.matches.values()) {
						// nRemoved belongs to this barcode list: reads removed as duplicates or
						// optical duplicates, added once to the covered or not-covered total.
						int nRemoved = 0;
						// Collapsing is skipped for the default amplicon at index 0, for
						// intermediate output and when minimumReadsPerBc is negative.
						if (finalOutput && 0 <= minimumReadsPerBc && amp.index != 0) {
							nRemoved += collapseDuplicates(mList, countsList, doMerge);
							if(0 < opticalMaxDistance){
								nRemoved += collapseOpticalDuplicates(mList, doMerge);
							}
						}
						for (SequenceMatch sm : mList) {
							// A match whose two ends both point at other amplicons is handed back
							// to recordMatch, which files it under one of them or under the
							// default amplicon, and is not written here.
							if(amp != sm.ampL && amp != sm.ampR){
								// should be written out at different positions (chimeric alignments)
								recordMatch(sm);
							} else {
								// Null means the match passed; otherwise it holds the reason from
								// the first filter that failed, checked in the order below, and
								// becomes the fi tag.
								String passedQualityTest = null;
								// Only with noChimeric set and a non-negative barcode quality
								// limit is a pair whose ends lie on two different amplicons marked
								// DUAL_AMPLICON.
								if(noChimeric
										&& null != sm.ampL && null != sm.ampR
										&& sm.ampL != sm.ampR
										&& 0 <= minimumBarcodeBaseQuality){
									// pair spans two different amplicons
									passedQualityTest = "DUAL_AMPLICON";
								}
								if(null == passedQualityTest && null != sm.qualBc){
									// One base below the limit fails the barcode: with limit 20,
									// qualities 30, 19, 35 fail at the second base, and
									// nBarcodesQualityFiltered rises once for the match.
									if(0 < minimumBarcodeBaseQuality) {
										for(byte b : sm.qualBc) {
											// barcode quality filter
											if(b < minimumBarcodeBaseQuality) {
												passedQualityTest = "BAD_MBC_QUALITY";
												++nBarcodesQualityFiltered;
												break;
											}
										}
									}
									// The excluded-barcode test sits inside the qualBc check, so
									// it runs only for matches that carry barcode qualities.
									if(null == passedQualityTest && null != badBarcodes) {
										if(isBadBarcode(sm.barcode, badBarcodes)){
											passedQualityTest = "EXCLUDED_BARCODE";
										}
									}
								}
								// The read quality tests need a positive limit and fail on any
								// single base below it, read 1 before read 2.
								if(null == passedQualityTest && null != sm.qual1 && 0 < minimumReadBaseQuality){
									for(byte b : sm.qual1) {
										if(b < minimumReadBaseQuality){
											passedQualityTest = "BAD_READ1_QUALITY";
											break;
										}
									}
								}
								if(null == passedQualityTest && null != sm.qual2 && 0 < minimumReadBaseQuality){
									for(byte b : sm.qual2) {
										if(b < minimumReadBaseQuality){
											passedQualityTest = "BAD_READ2_QUALITY";
											break;
										}
									}
								}
								// The histogram counts matches that passed the quality filters and
								// carry read 1 qualities. It is updated before the read-count
								// limit is applied, so barcodes below minimumReadsPerBc still
								// appear. Example: nReads 3 on a covered amplicon adds one to
								// numReadCounts[3]; nReads 70000 adds one to bin 65535.
								if(null != numReadCounts
										&& null == passedQualityTest){
									if(null != sm.qual1){
										if(isCovered){
											if(sm.nReads < MAX_NREADS_FOR_STATS)
												++(numReadCounts[sm.nReads]);
											else
												++(numReadCounts[MAX_NREADS_FOR_STATS - 1]);
											nRemovedCovered += nRemoved;
										} else {
											if(sm.nReads < MAX_NREADS_FOR_STATS)
												++(numReadCountsNotCovered[sm.nReads]);
											else
												++(numReadCountsNotCovered[MAX_NREADS_FOR_STATS - 1]);
											nRemovedNotCovered += nRemoved;
										}
										// nRemoved is the whole barcode list's count: it is
										// counted once, with the first match that gets here.
										nRemoved = 0;
									}
								}
								// With minimumReadsPerBc 3, a match of 2 reads fails here; this is
								// the one reason not added to the filtered read totals below.
								if(null == passedQualityTest && sm.nReads < minimumReadsPerBc ) {
									passedQualityTest = "BELOW_MBC_NREADS_LIMIT";
								}
								// The overlap check needs SAM records, so they are built from the
								// match when absent; a true result from maskR1R2CommonOverlap
								// fails the match.
								if(null == passedQualityTest && finalOutput && removeR1R2CommonBases) {
									if(null == sm.reads)
										sm.reads = sm.createRecordPairFromMatch(refSeq, hdr
												, comparator, mergeModel);
									boolean discardReads = EditSAMRecords.maskR1R2CommonOverlap(sm.reads);
									if(discardReads) {
										passedQualityTest = "BAD_R1R2_OVERLAP_MISMATCH";
									}
								}
								// A failed match that has records is still written: its reads are
								// tagged with the reason in fi and flagged as failing vendor
								// quality checks, and they count as filtered unless the reason is
								// the read-count limit.
								if(null != passedQualityTest
										&& null != sm.reads) {
									if (!passedQualityTest.equals("BELOW_MBC_NREADS_LIMIT")) {
										if (isCovered) {
											nFilteredCovered += sm.nReads;
										} else {
											nFilteredNotCovered += sm.nReads;
										}
									}
									// for human-readability
									for(SAMRecord record : sm.reads) {
										if(null != record){
											record.setAttribute("fi", passedQualityTest);
											record.setReadFailsVendorQualityCheckFlag(true);
										}
									}
								}
								// A failed match without records has nothing to tag and is
								// dropped.
								if(null != passedQualityTest
										&& null == sm.reads){
									continue;
								}

								// toBam gets the running error count and returns it; nTotal[0]
								// adds the match's reads whether or not the match was flagged.
								nErrors = sm.toBam(refSeq,hdr,out,comparator,unWrittenReads, mergeModel, nErrors);
								nTotal[0] += sm.nReads;
							}
						}
					}
					amp.matches = null; // discard unused memory
					amp.seq = null; // discard unused memory
					if(finalOutput)
						amp.index = -2; // to prevent getting duplicate reads from temporary files
				}
			}
		}
		// Records diverted to otherRecords, during this loop or earlier, are written after every
		// amplicon.
		if(null != unWrittenReads){
			nErrors = SequenceMatch.addRecordList(out,unWrittenReads,nErrors);
		}
		// make sure to close all file descriptors we opened!
		out.close();
		for (int iFile = 0; iFile < nFiles; iFile++) {
			inputBams[iFile].close();
		}
		
		System.gc();
		// Printed as the written reads, then in parentheses the reads read back from the temporary
		// parts.
		System.err.print(", #reads: "+nTotal[0]+" ("+nTotal[1]+")");
		if(null != numReadCounts){
			writeOutputPropertiesFile(propsFName, fName, numReadCounts, numReadCountsNotCovered
					, nRemovedCovered, nRemovedNotCovered, nFilteredCovered, nFilteredNotCovered
					, nBarcodesMerged, nBarcodesQualityFiltered);
		}
		return nAmps;
	}

	/**
	 * For each barcode list, adds every match's read 1 and read 2 sequences to SequenceCounts with
	 * its read count, and gives one nWins to the sequences of the list's winning match. The winner
	 * has the most reads. On a tie, each base scores 10^(q/10) plus its index on '+' amplicons, or
	 * its distance from the read's end otherwise, rounded; each read is reduced to its lowest
	 * score, and the larger sum over read 1 and read 2 wins. Matches without read 1 qualities are
	 * skipped.
	 */
	private SequenceCounts countSequences(Amplicon amp) {
		SequenceCounts countsList = new SequenceCounts();
		for(ArrayList<SequenceMatch> mList : amp.matches.values()) {
			int nReadsWinner = 0;
			SequenceMatch sm2 = null;
			SequenceCounts.Counts counts1Winner = null;
			SequenceCounts.Counts counts2Winner = null;
			for (SequenceMatch sm : mList) {
				if(null == sm.qual1) continue;
				SequenceCounts.Counts counts1 = countsList.put(sm.barcode, sm.readSeq1, sm.nReads, 1);
				SequenceCounts.Counts counts2 = null != sm.readSeq2
						? countsList.put(sm.barcode, sm.readSeq2, sm.nReads, 2) : null;
				if(nReadsWinner < sm.nReads){
					nReadsWinner = sm.nReads;
					counts1Winner = counts1;
					counts2Winner = counts2;
					sm2 = sm;
				}
				else if(nReadsWinner == sm.nReads){
					// select based on overall base quality
					int lowQA1 = 1024*1024*1024;
					int lowQA2 = null != sm.qual2 ? 1024*1024*1024 : 0;
					int lowQB1 = 1024*1024*1024;
					int lowQB2 = null != sm2.qual2 ? 1024*1024*1024 : 0;
					for(int i = 0; i < sm.qual1.length; ++i){
						int score = (int)(0.5 + Math.pow(10.0,sm.qual1[i]/10.0)
								+ ('+' == amp.strand ? i : sm.qual1.length - i - 1));
						if(lowQA1 > score)
							lowQA1 = score;
					}
					if(null != sm.qual2){
						for(int i = 0; i < sm.qual2.length; ++i){
							int score = (int)(0.5 + Math.pow(10.0,sm.qual2[i]/10.0)
									+ ('+' == amp.strand ? i : sm.qual2.length - i - 1));
							if(lowQA2 > score)
								lowQA2 = score;
						}
					}
					for(int i = 0; i < sm2.qual1.length; ++i){
						int score = (int)(0.5 + Math.pow(10.0,sm2.qual1[i]/10.0)
								+ ('+' == amp.strand ? i : sm2.qual1.length - i - 1));
						if(lowQB1 > score)
							lowQB1 = score;
					}
					if(null != sm2.qual2){
						for(int i = 0; i < sm2.qual2.length; ++i){
							int score = (int)(0.5 + Math.pow(10.0,sm2.qual2[i]/10.0)
									+ ('+' == amp.strand ? i : sm2.qual2.length - i - 1));
							if(lowQB2 > score)
								lowQB2 = score;
						}
					}
					boolean weveGotAWinner = lowQA1+lowQA2 > lowQB1+lowQB2;
					// When the sums are equal, read 1 qualities decide at the first base where
					// they differ, and the newcomer wins only if its base is higher; a full tie
					// keeps the earlier match.
					if(lowQA1+lowQA2 == lowQB1+lowQB2){
						for(int i = 0; i < sm.qual1.length && i < sm2.qual1.length; ++i){
							if(sm.qual1[i] != sm2.qual1[i]){
								if(sm.qual1[i] > sm2.qual1[i]){
									weveGotAWinner = true;
								}
								break;
							}
						}
					}
					if(weveGotAWinner){
						counts1Winner = counts1;
						counts2Winner = counts2;
						sm2 = sm;
					}
				}
			}
			if(null != counts1Winner)
				++(counts1Winner.nWins);
			if(null != counts2Winner)
				++(counts2Winner.nWins);
		}
		return countsList;
	}

	/**
	 * Reads one group of consecutive records sharing a read name from part iBam, records it
	 * through recordMatch and returns the amplicon chosen. bamRecords[iBam] is left on the first
	 * record of the next group, or null at the end, so all records of one name must be adjacent in
	 * the part. ampL is reused without a lookup when its name equals the group's tag.
	 */
	@SuppressWarnings("boxing")
	private Amplicon readRecordPairsFromTempBam(Amplicon ampL, SAMRecordIterator[] bamIter
			, SAMRecord[] bamRecords, int iBam, boolean duplicatesOut, int[] nTotal) {
		ArrayList<SAMRecord> records = new ArrayList<>();
		SAMRecord record1 = bamRecords[iBam];
		records.add(record1);
		bamRecords[iBam] = bamIter[iBam].hasNext() ? bamIter[iBam].next() : null; // advance to the next record
		String name = record1.getReadName();
		// get all records with the same name
		while(null != bamRecords[iBam]){
			SAMRecord record = bamRecords[iBam];
			if(!name.equals(record.getReadName()))
				break; // else continue
			bamRecords[iBam] = bamIter[iBam].hasNext() ? bamIter[iBam].next() : null; // advance to the next record
			records.add(record);
		}
		// record1 and record2 end up as the last primary R1 and R2 records (SAM flags 0x40 and
		// 0x80 without 0x100 or 0x800); with no primary R1, record1 stays the group's first
		// record.
		SAMRecord record2 = null;
		for(SAMRecord record : records){
			int flags = record.getFlags();
			if ( 0 != (flags & 0x40) // i.e. record is R1
					&& 0 == (flags & 0x900)){  // discard secondary and supplementary alignments
				record1 = record;
			}
			if ( 0 != (flags & 0x80) // i.e. record is R2
					&& 0 == (flags & 0x900)){  // discard secondary and supplementary alignments
				record2 = record;
			}
			
		}
		String ampLName = (String)record1.getAttribute(SequenceMatch.MOLECULAR_BARCODE_NAME_SAM_TAG);
		if(null==ampL || !ampL.name.equals(ampLName)) {
			ampL = ampliconStore.getAmpliconByName(ampLName,record1);
			if(null==ampL){
				if(nErrors++ < nErrorsMax){
					System.err.println("Amplicon not found by name: "+ampLName+" for read "+record1.getReadName());
				}
				ampliconStore.getAmpliconByName(ampLName,record1);
				ampliconStore.getAmpliconByNameDBG(ampLName,record1);
			}
		}
		// ampR is looked up only when R2 carries a different amplicon name; with the same name it
		// stays null, so recordMatch keeps the pair and its records on ampL.
		Amplicon ampR = null;
		if(null!=record2){
			String ampRName = (String)record2.getAttribute(SequenceMatch.MOLECULAR_BARCODE_NAME_SAM_TAG);
			if(!ampL.name.equals(ampRName)){
				ampR = ampliconStore.getAmpliconByName(ampRName,record2);
				if(null==ampR){
					if(nErrors++ < nErrorsMax){
						System.err.println("Amplicon not found by name: "+ampRName+" for read "+record2.getReadName());
					}
					ampliconStore.getAmpliconByName(ampRName,record2);
					ampliconStore.getAmpliconByNameDBG(ampRName,record2);
				}
			}
		}
		SequencingRead seqs = new SequencingRead(records);
		// Without duplicatesOut the SAM records are dropped and the match keeps only the sequence
		// data.
		if(!duplicatesOut)
			seqs.reads = null;
		SequenceMatch match = new SequenceMatch(seqs);
		match.ampL = ampL;
		match.ampR = ampR;
		// The names tag is parsed as a bracketed, comma-space separated list: [r1, r2, r3] becomes
		// r1, r2 and r3. nReads is set from the multiplicity tag only when the names tag is
		// present.
		String read1Names = (String)record1.getAttribute(SequenceMatch.MOLECULAR_BARCODE_READNAMES_SAM_TAG);
		if(null!= read1Names){
			match.readNames = new ArrayList<>();
			String[] tokens = read1Names.substring(1,read1Names.length() - 1).split(", ");
			for(String token : tokens)
				match.readNames.add(token);
			match.nReads = record1.getIntegerAttribute(SequenceMatch.MULTIPLICITY_SAM_TAG);
		}
		Amplicon amp = recordMatch(match); // use the original amplicon assignment
		nTotal[1] += match.nReads;
		return amp;
	}
	
    /**
     * Writes the run statistics as key=value lines when histograms exist and a file name is given.
     * If propsFName cannot be opened with a FileNotFoundException, fName-<milliseconds>.properties
     * is used instead. The not-covered histogram and the pair of averages are written only when a
     * not-covered array is given, and the merged and quality-filtered counts only when they are
     * positive.
     */
    @SuppressWarnings({ "unused" })
	private void writeOutputPropertiesFile(String propsFName, String fName
    		, long[] nReadCounts, long[] nReadCountsNotCovered, long nRemovedCovered
    		, long nRemovedNotCovered, long nFilteredCovered, long nFilteredNotCovered
    		, long nBarcodesMerged, long nBarcodesQualityFiltered)
    				throws IOException {
    	if(null != nReadCounts && null != propsFName){
    		PrintWriter pw = null;
    		try{
    			pw = new PrintWriter(new FileWriter(propsFName));
    		}
    		catch (FileNotFoundException ex){
    			long rnd = System.currentTimeMillis();
    			pw = new PrintWriter(new FileWriter(fName+"-"+rnd+".properties"));
    			System.err.println("\n***************************************\nERROR: could not create properties file"
    					+ ", using temp name: "+fName+"-"+rnd+".stats\n");
    		}
    		// Example: an average of 3.5 reads per barcode writes IGNORE_1_COUNT_BC=FALSE, and an
    		// average of 4.0 writes TRUE.
    		double average = printReadsPerBCHistogram("READS_PER_BC_HISTOGRAM=", nReadCounts, pw);

    		// barcodes with a single read are ignored when the average
    		// number of reads per barcode is at least 4
    		if(4.0 <= average){
    			pw.println("IGNORE_1_COUNT_BC=TRUE");
    		}
    		else {
    			pw.println("IGNORE_1_COUNT_BC=FALSE");
    		}
    		if(null != nReadCountsNotCovered){
    			double averageNotCovered = printReadsPerBCHistogram("READS_PER_BC_NOT_COVERED_HISTOGRAM="
    					, nReadCountsNotCovered, pw);
    			pw.println("READ_PAIRS_PER_BC_AVERAGE_COV_NONCOV="+average+","+averageNotCovered);
    		}
    		if(0L < nBarcodesMerged)
    			pw.println("NUMBER_BARCODES_MERGED="+nBarcodesMerged);
    		if(0L < nBarcodesQualityFiltered)
    			pw.println("NUMBER_BARCODES_FILTERED_FOR_BASE_QUALITY="+nBarcodesQualityFiltered);
    		pw.println("READ_PAIRS_REMOVED_COV_NONCOV="+nRemovedCovered+","+nRemovedNotCovered);
    		pw.println("READ_PAIRS_FILTERED_COV_NONCOV="+nFilteredCovered+","+nFilteredNotCovered);
    		pw.close();
    	}
	}

	/**
	 * Prints bins from 1 upward as a comma-terminated list, keeping leading zeros and stopping at
	 * the first zero after a non-zero bin; the totals and the average cover only the bins walked.
	 * Example: bins 1 to 4 holding 5, 3, 0, 7 print 5,3, and give (5*1 + 3*2) / 8 = 1.375, with
	 * bin 4 ignored. With every bin zero an empty line is printed and 0.0/0 yields NaN. Bin 0 is
	 * never printed or counted.
	 */
	public double printReadsPerBCHistogram(String title, long[] nReadCounts, PrintWriter pw) {
		int total = 0;
		int weightedTotal = 0;
		double average = 0.0;
		pw.print(title);
		boolean seenNonZero = false;
		StringBuilder sb = new StringBuilder();
		for(int i=1; i < MAX_NREADS_FOR_STATS; ++i){
			if(0L >= nReadCounts[i]){
				if(seenNonZero){
					break;
				}
				else{
					// leading zeros are kept
					sb.append(nReadCounts[i]+",");
				}
			} else {
				seenNonZero = true;
				sb.append(nReadCounts[i]+",");
			}
			total += nReadCounts[i];
			weightedTotal += i*nReadCounts[i];
		}
		if(!seenNonZero){
			sb = new StringBuilder();
		}
		pw.println(sb.toString());
		average = (double)weightedTotal/total;
		return average;
	}

	int debugInt = 0;
	/**
	 * Pairs one read name of a match with its parsed fields; dups, once set, is the list of names
	 * judged optical duplicates of each other, and its first element is the one that is kept.
	 */
	@SuppressWarnings("boxing")
	private class XYTInfo {
		final String name;
		final String [] parsedName;
		final SequenceMatch sm;
		ArrayList<XYTInfo> dups = null;
		XYTInfo(String readName, String [] parsedReadName, SequenceMatch match){
			name = readName;
			parsedName = parsedReadName;
			sm = match;
		}
	}
	private boolean collapseOpticalDuplicatesCalledRight = true;
	/**
	 * For each match with read 1 qualities, groups its read names by tile and joins names closer
	 * than opticalMaxDistance pixels into sets, chaining through shared members. Each set keeps
	 * its first member; the others are removed from readNames, found by binary search so readNames
	 * must be sorted, moved to optDupReadNames and subtracted from nReads. Returns the number
	 * removed across the list.
	 */
	@SuppressWarnings("boxing")
	int collapseOpticalDuplicates(ArrayList<SequenceMatch> mList, boolean doMerge) {
		int nRemoved = 0;
		for(SequenceMatch sm : mList) {
			if(null == sm.qual1) continue;
			// remove optical duplicates
			Map<String,ArrayList<XYTInfo>> byTile = new HashMap<String,ArrayList<XYTInfo>>();
			for(String readName : sm.readNames) {
				String[] parsedName = IlluminaNameUtils.parseReadName(readName);
				String tileId = IlluminaNameUtils.getTileId(parsedName);
				ArrayList<XYTInfo> tileList = byTile.get(tileId);
				if(null == tileList){
					tileList = new ArrayList<XYTInfo>();
					byTile.put(tileId, tileList);
				}
				tileList.add(new XYTInfo(readName,parsedName,sm));
			}
			// Example with limit 100: A-B at 50, B-C at 80, A-C at 130. Pair A,B makes the set {A,
			// B}; pair B,C adds C's single set to it, giving {A, B, C} shared by all three, so A
			// is kept and B and C are removed even though A and C are 130 apart.
			for(ArrayList<XYTInfo> tileList : byTile.values()) {
				for(int index1=0; index1 < tileList.size(); ++index1){
					XYTInfo info1 = tileList.get(index1);
					for(int index2=index1+1; index2 < tileList.size(); ++index2){
						XYTInfo info2 = tileList.get(index2);
						int dist = IlluminaNameUtils.pixelDistance(info1.parsedName, info2.parsedName);
						if(dist < opticalMaxDistance){
							if(info1.dups == null){
								info1.dups = new ArrayList<XYTInfo>();
								info1.dups.add(info1);
							}
							if(info2.dups == null){
								info2.dups = new ArrayList<XYTInfo>();
								info2.dups.add(info2);
							} else {
								// When info2 already belongs to a set led by another member, that
								// leader is pointed at info1's set too; info2's members are then
								// copied into info1's set and info2 is repointed.
								XYTInfo info3 = info2.dups.get(0);
								if(info2 != info3) {
									info3.dups = info1.dups;
								}
							}
							if(info1.dups != info2.dups){
								for(XYTInfo info3 : info2.dups) {
									info1.dups.add(info3);
								}
								info2.dups = info1.dups;
							}
						}
					}
				}
				// Only the leader of each set, its first element, removes the others, so each set
				// is processed once.
				for(XYTInfo info : tileList) {
					// if info is the first member of its set
					if(null!=info.dups && info == info.dups.get(0)){
						for(int i=1; i<info.dups.size(); ++i){
							XYTInfo info3 = info.dups.get(i);
							int idx = Collections.binarySearch(sm.readNames,info3.name);
							if(0<=idx){
								sm.readNames.remove(idx);
								--sm.nReads;
								++nRemoved;
								if(null==sm.optDupReadNames)
									sm.optDupReadNames = new ArrayList<String>();
								sm.optDupReadNames.add(info3.name);
							}
						}
					}
				}
			}
		}
		return nRemoved;
	}

	/**
	 * When set, collapseDuplicates writes one debug line per examined match, going through
	 * writeMergeDetails for merged ones.
	 */
	PrintWriter dbgOut = null;

	/**
	 * Fixed flanks for splitting the probe column in readFromSeqFile: probe1 and probe3 are used
	 * only for their lengths, while probe2 is searched for.
	 */
	public static final String probe1 = "GGAGGAGAGTCGGCT";
	public static final String probe2 = "AGATCGGAAGAGCGTCGTGTAGGGAAAGAGTGTAGACGTGTGCTCTTCCGATCTC";
	public static final String probe3 = "AGACCGCACCAGC";

	/**
	 * Standard SAM flag bits: 0x4 marks an unmapped read and 0x10 a reverse-complemented one.
	 */
	static final int SAM_FLAG_UNMAPPED = 0x4;
	static final int SAM_FLAG_REVCOMP = 0x10;
	/**
	 * An amplicon end within 3 bases either way of a read's position counts as a match in
	 * getMatchByLocation.
	 */
	static final int SMALL_OFFSET_TOLERANCE = 3;
	public static final int resultClassMax = 10;

	/**
	 * Collapses one barcode's matches into representatives and returns the reads removed from
	 * single-amplicon matches. One pass picks topDog1 among matches with an end null and topDog2
	 * among those with both ends set, by weight (1+mapQ1)*q1*(1+mapQ2)*q2*nReads, where q is a
	 * read's truncated mean quality, 1 for a missing or empty read 1 and 2 for a missing or empty
	 * read 2. A second pass merges the rest into them. Barcode -1 is left as it is.
	 */
	int collapseDuplicates(ArrayList<SequenceMatch> mList, SequenceCounts countsList, boolean doMerge) {
		int nRemoved = 0;
		int thisBarcode = mList.get(0).barcode; // all have the same barcode
		if(-1 == thisBarcode) return nRemoved;
		long maxWeightedNReads1 = 0;
		SequenceMatch topDog1 = null;
		long maxWeightedNReads2 = 0;
		SequenceMatch topDog2 = null;
		// first pass: find the best representative of single and dual amplicon matches
		for(SequenceMatch sm : mList) {
			if(null == sm.qual1 && null == sm.qual2) continue;
			// weight by rounded average base quality
			int q1 = 0;
			int q2 = 0;
			if(null != sm.qual1 && 0 < sm.qual1.length){
				for(int iq=0; iq < sm.qual1.length; ++iq)
					q1 += sm.qual1[iq];
				q1 /= sm.qual1.length;
			}
			else q1 = 1;
			if(null != sm.qual2 && 0 < sm.qual2.length){
				for(int iq=0; iq < sm.qual2.length; ++iq)
					q2 += sm.qual2[iq];
				q2 /= sm.qual2.length;
			}
			else q2 = 2;
			// Example: mapQ 60 and 60 with mean qualities 30 and 35 give 61*30*61*35 = 3907050,
			// and 4 reads make the weight 15628200.
			int qualMul = (1+sm.mapQ1)*q1*(1+sm.mapQ2)*q2;
			long weightedNReads = (long)qualMul * sm.nReads;
			boolean singleAmplicon = sm.ampR == null || sm.ampL == null;
			if(singleAmplicon) {
				if(weightedNReads > maxWeightedNReads1){
					maxWeightedNReads1 = weightedNReads;
					topDog1 = sm;
				}
				else if(weightedNReads == maxWeightedNReads1){
					// Incremental ties go to the smaller edit distance, then to the match whose
					// first read name sorts later; other ties go to the match whose read sequences
					// were seen with more reads in countsList.
					if(incremental) {
						int nm1 = topDog1.getEditDistanceToReference(0);
						int nm = sm.getEditDistanceToReference(0);
						if(nm < nm1) {
							topDog1 = sm;
						} else if(nm == nm1) {
							if(0 > topDog1.readNames.get(0).compareTo(sm.readNames.get(0))){
								topDog1 = sm;
							}
						}
					}
					else {
						int nTD1 = (null != topDog1.readSeq1 ? countsList.get(topDog1.readSeq1,1).nReads : 0);
						int nTD2 = (null != topDog1.readSeq2 ? countsList.get(topDog1.readSeq2,2).nReads : 0);
						int nSM1 = (null != sm.readSeq1 ? countsList.get(sm.readSeq1,1).nReads : 0);
						int nSM2 = (null != sm.readSeq2 ? countsList.get(sm.readSeq2,2).nReads : 0);
						if(nTD1 + nTD2 < nSM1 + nSM2)
							topDog1 = sm;
					}
				}
			}
			else{
				if(weightedNReads > maxWeightedNReads2){
					maxWeightedNReads2 = weightedNReads;
					topDog2 = sm;
				}
				else if(weightedNReads == maxWeightedNReads2){
					// Dual-amplicon ties use only edit distance, then the later-sorting first read
					// name.
					int nm2 = topDog2.getEditDistanceToReference(0);
					int nm = sm.getEditDistanceToReference(0);
					if(nm < nm2) {
						topDog2 = sm;
					} else if(nm == nm2) {
						if(0 > topDog2.readNames.get(0).compareTo(sm.readNames.get(0))){
							topDog2 = sm;
						}
					}
				}
			}
		}

		// Walks backwards so that removing entry idx never shifts an entry still to be visited.
		// Only matches with flag1 below 256, that is with no flag bit from 0x100 up, are merged.
		for(int idx = mList.size() - 1; idx >= 0; --idx) {
			SequenceMatch sm = mList.get(idx);
			if(sm.flag1 < 256) {
				boolean singleAmplicon = sm.ampR == null || sm.ampL == null;
				if(singleAmplicon) {
					if(sm != topDog1){
						if(null != dbgOut) {
							writeMergeDetails(topDog1, sm);
						}
						// merge
						if(doMerge) {
							// doMerge chooses between record, given the merge model, and annotate;
							// either way the match's reads count as removed, and it leaves the
							// list only when it has no SAM records, otherwise it stays, marked as
							// a duplicate.
							topDog1.record(sm,mergeModel);
						} else {
							topDog1.annotate(sm);
						}
						nRemoved += sm.nReads;
						if(null == sm.reads){
							mList.remove(idx);
						}
						else {
							sm.setAsDuplicate();
						}
					}
					else {
						if(null != dbgOut){
							dbgOut.println(sm.ampL.name+"\t"
									+(0<=sm.barcode? new String(Base4Utils.base8DecodeBarcode(sm.barcode)): "")
									+"\t*** "+topDog1.nReads);
						}
					}
				}
				else{
					// length, the larger of the two spans across the amplicons' outer ends, is
					// used only in the debug line.
					int length1 = sm.ampR.stop - sm.ampL.start;
					int length2 = sm.ampL.stop - sm.ampR.start;
					int length = length1 > length2 ? length1 : length2;
					if(null != dbgOut){
						dbgOut.println(sm.ampL.name+"\t"
								+(0<=sm.barcode? new String(Base4Utils.base8DecodeBarcode(sm.barcode)): "")
								+"\t"+sm.nReads+"~~\t"+length
								+"\t"+sm.ampR.name+"\t"+sm.readNames.get(0));
					}
					// A dual match is merged only into a topDog2 with the very same pair of
					// amplicons, and its reads are not added to nRemoved.
					if(sm != topDog2
							&& sm.ampL == topDog2.ampL && sm.ampR == topDog2.ampR){
						topDog2.record(sm,mergeModel);
						if(null == sm.reads){
							mList.remove(idx);
						}
						else {
							sm.setAsDuplicate();
						}
					}
				}
			}
		}
		return nRemoved;

	}

	/**
	 * Writes one debug line comparing a merged match with its representative. When neither read
	 * differs other than at N bases, a short line shows amplicon, barcode and read counts;
	 * otherwise each differing read is shown split at its first mismatch with both qualities
	 * there, followed by the representative's first read name and all of the merged match's names.
	 */
	private void writeMergeDetails(SequenceMatch topDog1, SequenceMatch sm) {

		byte [] basesSmRd1 = Base4Utils.base8DecodeRead(sm.readSeq1);
		String basesSmRd1Str = new String(basesSmRd1);
		byte [] basesSmRd2 = Base4Utils.base8DecodeRead(sm.readSeq2);
		String basesSmRd2Str = new String(basesSmRd2);
		byte [] basesTdRd1 = Base4Utils.base8DecodeRead(topDog1.readSeq1);
		String basesTdRd1Str = new String(basesTdRd1);
		byte [] basesTdRd2 = Base4Utils.base8DecodeRead(topDog1.readSeq2);
		String basesTdRd2Str = new String(basesTdRd2);
		int idx1 = firstMismatch(basesSmRd1,basesTdRd1);
		int idx2 = firstMismatch(basesSmRd2,basesTdRd2);
		int length = sm.ampL.stop - sm.ampL.start;
		StringBuffer names = new StringBuffer();
		for(int iName = 0; iName < sm.nReads; ++iName)
			names.append(sm.readNames.get(iName)).append(',');

		if(idx1 < 0 && idx2 < 0) {
			dbgOut.println(sm.ampL.name+"\t"+new String(Base4Utils.base8DecodeBarcode(sm.barcode))+" "+sm.nReads+"->"+topDog1.nReads);
		}
		else dbgOut.println(sm.ampL.name+"\t"
				+(0<=sm.barcode? new String(Base4Utils.base8DecodeBarcode(sm.barcode)): "")
				+"\t"+sm.nReads+"->"+topDog1.nReads+"\t"+length
				+(idx1 < 0 ? ""
						: "\trd1: "
						+basesSmRd1Str.substring(0,idx1)+" "+basesSmRd1Str.substring(idx1)
						+" ; "+basesTdRd1Str.substring(0,idx1)+" "+basesTdRd1Str.substring(idx1)
						+" q:"+sm.qual1[idx1]+"|"+topDog1.qual1[idx1])
						+(idx2 < 0 ? ""
								: "\trd2: "
								+basesSmRd2Str.substring(0,idx2)+" "+basesSmRd2Str.substring(idx2)
								+" ; "+basesTdRd2Str.substring(0,idx2)+" "+basesTdRd2Str.substring(idx2)
								+" q:"+sm.qual2[idx2]+"|"+topDog1.qual2[idx2])
								+"\t"+topDog1.readNames.get(0)
								+"\t"+names.toString()
				);

		return;
	}

	/**
	 * Compares up to the shorter length and treats N on either side as agreeing. Example: ACGT
	 * against ANGA returns 3; ACG against ACGT returns -1.
	 */
	int firstMismatch(byte[] test, byte[] ref) {
		for(int ib = 0; ib < test.length && ib < ref.length; ++ib){
			if(test[ib] != ref[ib]
					&& 'N' != test[ib]
							&& 'N' != ref[ib]){
				return ib;
			}
		}
		return -1;
	}

	/**
	 * Loads the design from a tab-separated file with a header line: column 1 name, 2 probe
	 * sequence, 3 strand as its first character, 4 location as chr:start-stop with a 1-based
	 * start. Each probe is cut into two capture sequences, which are encoded into a primary code
	 * and left and right codes. After sorting by location, each amplicon's slot becomes its index
	 * and it is entered in the eight tables; collision counts are printed and the line count
	 * returned.
	 */
	public int readFromSeqFile(String ampliconsFName) throws IOException {
		if(null == ampliconsFName)
			return 0;
		BufferedReader br1 = new BufferedReader(new FileReader(ampliconsFName),1024*1024);
		table0 = new IndexTable(1024, true, ampliconStore.store);
		table1 = new IndexTable();
		table2 = new IndexTable();
		table3 = new IndexTable();
		table4 = new IndexTable();
		table5 = new IndexTable();
		tableL = new IndexTable();
		tableR = new IndexTable();
		String line = null;
		int nlines = 0;
		int zeroCollisions = 0, zeroMaxColl = 0;
		int primaryCollisions = 0, primaryMaxColl = 0;
		int secondaryCollisions = 0, secondaryMaxColl = 0;
		int tertiaryCollisions = 0, tertiaryMaxColl = 0;
		int quaternaryCollisions = 0, quaternaryMaxColl = 0;
		int quinternaryCollisions = 0, quinternaryMaxColl = 0;
		int leftCollisions = 0, leftMaxColl = 0;
		int rightCollisions = 0, rightMaxColl = 0;
		int probe1Length = probe1.length();
		int probe2Length = probe2.length();
		int probe3Length = probe3.length();
		br1.readLine(); // skip header
		while(null != (line = br1.readLine())){
			String[] tokens = line.split("\t");
			String name = new String(tokens[0]);
			String location = tokens[3];
			int colonIdx = location.indexOf(':');
			if(0 > colonIdx){
				throw new RuntimeException("Syntax error in amplicon file at string: "+tokens[3]);
			}
			int dashIdx = location.indexOf('-');
			if(0 > dashIdx){
				throw new RuntimeException("Syntax error in amplicon file at line: "+tokens[3]);
			}
			String chrName = new String(location.substring(0, colonIdx));
			// The start is made 0-based and the stop kept: chr7:1001-1100 gives start 1000 and
			// stop 1100.
			int start = Integer.parseInt(location.substring(colonIdx+1, dashIdx)) - 1;
			int stop = Integer.parseInt(location.substring(dashIdx+1));
			char strand = tokens[2].charAt(0);
			Amplicon amp = new Amplicon(name, chrName, start, stop, strand);

			String capture1 = null;
			String capture2 = null;
			String probe = tokens[1];
			// capture2 runs from just past probe1's length up to where probe2 begins, and capture1
			// from just past probe2 up to the last probe3-length characters.
			int idxProbe2 = probe.indexOf(probe2);
			capture2 = probe.substring(probe1Length, idxProbe2);
			int length = probe.length();
			capture1 = probe.substring(idxProbe2+probe2Length, length - probe3Length);

			ampliconStore.append(amp);
			++nlines;
			if(dbgOn && 0 == nlines%10000)
				System.out.print(".");
			if(dbgOn && 0 == nlines%1000000)
				System.out.print("\n");
			if(null == capture1) continue;
			amp.primaryCode = Base4Utils.base4EncodeRef(capture1, capture2
					, 0, Base4Utils.captureSize);
			amp.leftCode = Base4Utils.base8EncodeForwardLeft(capture1);
			amp.rightCode = Base4Utils.base8EncodeComplementAndReverseRight(capture2);
		}
		// Indices are assigned only after sorting because the tables store amp.index and lookups
		// read store[index]; sorting afterwards would point rows at other amplicons.
		ampliconStore.sortAmpliconstoreByLocation();
		for (int iAmp = 1; iAmp < ampliconStore.storeSize; iAmp ++) {
			Amplicon amp = ampliconStore.store[iAmp];
			amp.index = iAmp;

			// precompute hash code
			int zeroKey = getKey0(amp.primaryCode);
			int sz0 = addToTable(table0, zeroKey, amp);
			// A row size above 1 after the insert counts as one collision for this table, and the
			// largest row size is kept; every table below follows the same pattern.
			if(1 < sz0){
				zeroCollisions ++;
				if(sz0 > zeroMaxColl){
					zeroMaxColl = sz0;
				}
			}

			int primaryKey = getKey1(amp.primaryCode);
			int sz1 = addToTable(table1, primaryKey, amp);
			if(1 < sz1){
				primaryCollisions++;
				if(sz1 > primaryMaxColl){
					primaryMaxColl = sz1;
				}
			}

			int secondaryKey = getKey2(amp.primaryCode);
			int sz2 = addToTable(table2, secondaryKey, amp);
			if(1 < sz2){
				secondaryCollisions++;
				if(sz2 > secondaryMaxColl){
					secondaryMaxColl = sz2;
				}
			}

			int tertiaryKey = getKey3(amp.primaryCode);
			int sz3 = addToTable(table3, tertiaryKey, amp);
			if(1 < sz3){
				tertiaryCollisions++;
				if(sz3 > tertiaryMaxColl){
					tertiaryMaxColl = sz3;
				}
			}

			int quaternaryKey = getKey4(amp.primaryCode);
			int sz4 = addToTable(table4, quaternaryKey, amp);
			if(1 < sz4){
				quaternaryCollisions++;
				if(sz4 > quaternaryMaxColl){
					quaternaryMaxColl = sz4;
				}
			}

			int key5 = getKey5(amp.primaryCode);
			int sz5 = addToTable(table5, key5, amp);
			if(1 < sz5){
				quinternaryCollisions++;
				if(sz5 > quinternaryMaxColl){
					quinternaryMaxColl = sz5;
				}
			}

			int keyL = getKeyFromOctal(amp.leftCode);
			int szL = addToTable(tableL, keyL, amp);
			if(1 < szL){
				leftCollisions++;
				if(szL > leftMaxColl){
					leftMaxColl = szL;
				}
			}

			int keyR = getKeyFromOctal(amp.rightCode);
			int szR = addToTable(tableR, keyR, amp);
			if(1 < szR){
				rightCollisions++;
				if(szR > rightMaxColl){
					rightMaxColl = szR;
				}
			}
		}
		br1.close();
		// Percentages are collisions per design line read.
		System.out.println("\nlines: "+nlines
				+"\nTable0: collisions: "+zeroCollisions+", %: "+zeroCollisions*100.0/nlines+", max collisions: "+zeroMaxColl
				+"\nTable1: collisions: "+primaryCollisions+", %: "+primaryCollisions*100.0/nlines+", max collisions: "+primaryMaxColl
				+"\nTable2: collisions: "+secondaryCollisions+", %: "+secondaryCollisions*100.0/nlines+", max collisions: "+secondaryMaxColl
				+"\nTable3: collisions: "+tertiaryCollisions+", %: "+tertiaryCollisions*100.0/nlines+", max collisions: "+tertiaryMaxColl
				+"\nTable4: collisions: "+quaternaryCollisions+", %: "+quaternaryCollisions*100.0/nlines+", max collisions: "+quaternaryMaxColl
				+"\nTable5: collisions: "+quinternaryCollisions+", %: "+quinternaryCollisions*100.0/nlines+", max collisions: "+quinternaryMaxColl
				+"\nTableL: collisions: "+leftCollisions+", %: "+leftCollisions*100.0/nlines+", max collisions: "+leftMaxColl
				+"\nTableR: collisions: "+rightCollisions+", %: "+rightCollisions*100.0/nlines+", max collisions: "+rightMaxColl
				);
		System.gc();
		return nlines;
	}

	/**
	 * In incremental mode only covered regions are read and no amplicons are added. Otherwise each
	 * line with at least 4 tab-separated columns becomes an amplicon, start and stop taken as
	 * written; with 6 or more columns the strand is the sixth column's first character and the
	 * name the fourth, otherwise both come from the fourth column. The store is then sorted and
	 * location duplicates removed, and a file giving no amplicons ends the program with status 20.
	 */
	public int readFromBedfile(String bedFileName) throws IOException {
		if(null == bedFileName)
			return 0;
		if(incremental) {
			covered = new CoveredRegions();
			return covered.readCoveredBedFile(bedFileName);
		}
		BufferedReader br1 = new BufferedReader(new FileReader(bedFileName),1024*1024);
		String line = null;
		int nlines = 0;
		while(null != (line = br1.readLine())){
			String[] tokens = line.split("\t");
			if(4 > tokens.length) continue;
			String name = null;
			String chrName = new String(tokens[0]);
			int start = Integer.parseInt(tokens[1]);
			int stop = Integer.parseInt(tokens[2]);
			char strand = '\0';
			if(6 <= tokens.length){
				strand = tokens[5].charAt(0);
				name = new String(tokens[3]);
			}
			else {
				int idxMinus = tokens[3].indexOf('-');
				int idxPlus  = tokens[3].indexOf('+');
				// The product is positive when neither sign is found (-1 times -1) or both are
				// found after position 0, and then the line throws. Example: amp12+;x has + at 5
				// and no -, product -5, so the strand is + and the name amp12+.
				if(0 < idxMinus*idxPlus)
					throw new RuntimeException("Could not find a strand information at location "
							+tokens[0]+":"+tokens[1]+"-"+tokens[2]);
				strand = 0 <= idxMinus ? '-' : '+';
				int idxSemicolon = tokens[3].indexOf(';');
				name = new String(idxSemicolon > 0 ? tokens[3].substring(0, idxSemicolon) : tokens[3]);
			}
			Amplicon amp = new Amplicon(name, chrName, start, stop, strand);

			ampliconStore.append(amp);
			++nlines;
			if(dbgOn && 0 == nlines%10000)
				System.out.print(".");
			if(dbgOn && 0 == nlines%1000000)
				System.out.print("\n");
		}
		br1.close();
		ampliconStore.sortAmpliconstoreByLocation();
		// drop amplicons with duplicate locations
		ampliconStore.removeLocationDuplicates();
		if(0 < nlines)
			System.out.println("Design "+bedFileName+" read: "+nlines+" lines"
					+"("+(ampliconStore.storeSize - 1)
					+" lines kept after removing location duplicates)");
		else {
			System.err.println("ERROR: design "+bedFileName
					+ " read, but no lines are matching chr \\t start \\t stop \\t name \\t score \\t strand"
					+ "\nProgram terminating. ");
			System.exit(20);
		}
		System.gc();
		return nlines;
	}

	/**
	 * Points the match at ampL and ampR and fills its diagnostics: iFirstDiff against the primary
	 * code of ampL, or of ampR when ampL is null, and ndiffs as left-side mismatches against ampL
	 * plus right-side mismatches against ampR. ampL stands in for a null ampR in that count only,
	 * while match.ampR keeps the value passed. It returns false on every call.
	 */
	public boolean loadMatch(SequenceMatch match, int[] code
			, long codeLeft, long codeRight, @SuppressWarnings("hiding") int matchClass
			, Amplicon ampL, Amplicon ampR) {

		match.ampL = ampL;
		match.ampR = ampR;
		Amplicon amp = ampL != null ? ampL : ampR;
		match.iFirstDiff = (null != code)
				? Base4Utils.firstBase4Mismatch(code, amp.primaryCode)
						: 0;	// without a code, the first difference is set to position 0
		if(null == ampR) ampR = ampL;
		match.ndiffs = (null != ampL ? Base4Utils.numberOfBase8MismatchesWithIndel(codeLeft, ampL.leftCode) : 0)
				+ (null != ampR ? Base4Utils.numberOfBase8MismatchesWithIndel(codeRight, ampR.rightCode) : 0);
		match.resultClass = matchClass;
		return false;
	}

	/**
	 * Each side scores 20 minus its mismatches, so 3 mismatches give 17 and two perfect sides give
	 * 40.
	 */
	int scoreAmplicon(long code, long ref) {
		int ndiffs = Base4Utils.numberOfBase8MismatchesWithIndel(code,ref);
		return 20 - ndiffs;
	}

	/**
	 * The current assignment's score on the same scale, 40 minus ndiffs; a candidate replaces it
	 * only when strictly higher.
	 */
	int scoreAmplicon(SequenceMatch testMatch) {
		return 40 - testMatch.ndiffs;
	}

	/**
	 * Candidates are the amplicons found in both row key1 of table1 and row key2 of table2. The
	 * best left-plus-right score is kept, stopping early at a perfect 40, and it is loaded only if
	 * it beats the match's current score; the result tells whether that best score exceeds
	 * matchThreshold, even when the earlier assignment was kept.
	 */
	boolean getBestAmplicon(SequenceMatch match, IndexTable table1, int key1
			, IndexTable table2, int key2, int [] code, long codeLeft
			, long codeRight, int matchClass) {
		if(null == code) return false;
		int [] results = table1.getRow(key1);
		int rowSize = table1.getSize(key1);
		results = table2.intersect(key2, results, rowSize);
		if(null == results) return false;

		int score = -1;
		Amplicon amp = null;
		for(int index : results){
			if(0 == index) break;
			Amplicon amp2 = ampliconStore.store[index];

			int score2 = scoreAmplicon(codeLeft,amp2.leftCode)
					+ scoreAmplicon(codeRight,amp2.rightCode);
			if(score < score2)
			{
				amp = amp2;
				score = score2;
				if(40 == score) break;
			}
		}
		if(score > scoreAmplicon(match))
			loadMatch(match, code, codeLeft, codeRight, matchClass, amp, null);
		// return true only if match is good
		return score > matchThreshold;
	}

	/**
	 * Scores left and right candidates separately, keeps those within 1 of the best on each side,
	 * and among the kept pairs takes the two amplicons with the smallest distance. If no pair is
	 * compared, the first candidate of each side is used. The pair is loaded only if its total
	 * beats the current score, and true needs that total above matchThreshold.
	 */
	boolean getBestAmpliconPair(SequenceMatch match, int keyL, int keyR
			, int [] code, long codeLeft, long codeRight, int matchClass) {
		int [] resultsL = tableL.getRow(keyL);
		int [] resultsR = tableR.getRow(keyR);
		int scoreL = -1;
		ArrayList<Amplicon> ampListL = new ArrayList<Amplicon>();
		ArrayList<Integer> scoreListL = new ArrayList<Integer>();
		if(null != resultsL) {
			for(int index : resultsL){
				if(0 == index) break;
				Amplicon amp2 = ampliconStore.store[index];
				int score2 = scoreAmplicon(codeLeft,amp2.leftCode);
				// This filter uses the best score seen so far, so early candidates can pass that
				// the final best would reject; the pairing loop repeats the check against the
				// final best. Example: scores 15, 18, 17 are all kept here, and only 18 and 17
				// pass later.
				if(scoreL-1 <= score2) {
					ampListL.add(amp2);
					scoreListL.add(score2);
					if(scoreL < score2)
						scoreL = score2;
				}
			}
		}
		int scoreR = -1;
		ArrayList<Amplicon> ampListR = new ArrayList<Amplicon>();
		ArrayList<Integer> scoreListR = new ArrayList<Integer>();
		if(null != resultsR) {
			for(int index : resultsR){
				if(0 == index) break;
				Amplicon amp2 = ampliconStore.store[index];
				int score2 = scoreAmplicon(codeRight,amp2.rightCode);
				if(scoreR-1 <= score2) {
					ampListR.add(amp2);
					scoreListR.add(score2);
					if(scoreR < score2)
						scoreR = score2;
				}
			}
		}
		int minDist = 1024*1024*1024;
		Amplicon ampL = 0 == ampListL.size() ? null : ampListL.get(0);
		Amplicon ampR = 0 == ampListR.size() ? null : ampListR.get(0);
		for(int iL = 0; iL < ampListL.size(); ++iL){
			Amplicon iAmpL = ampListL.get(iL);
			if(scoreL-1 <= scoreListL.get(iL)) {
				for(int iR = 0; iR < scoreListR.size(); ++iR){
					Amplicon iAmpR = ampListR.get(iR);
					if(scoreR-1 <= scoreListR.get(iR)) {
						int iDist = iAmpL.distance(iAmpR);
						if(minDist > iDist){
							ampL = iAmpL;
							ampR = iAmpR;
							minDist = iDist;
						}
					}
				}
			}
		}
		scoreL = ampL != null ? scoreAmplicon(codeLeft,ampL.leftCode) : 0;
		scoreR = ampR != null ? scoreAmplicon(codeRight,ampR.rightCode) : 0;
		if( scoreL + scoreR > scoreAmplicon(match)) {
			loadMatch(match, code, codeLeft, codeRight, matchClass, ampL, ampR);
			// return true only if match is good
			return scoreL + scoreR > matchThreshold;
		}
		return false;
	}

	/**
	 * Same search over a single row; a null code or a missing row returns false without touching
	 * the match.
	 */
	boolean getBestAmplicon(SequenceMatch match, IndexTable table
			, int key, int [] code, long codeLeft, long codeRight, int matchClass) {
		if(null == code) return false;
		int [] results = table.getRow(key);
		if(null == results) return false;

		int score = -1;
		Amplicon amp = null;
		for(int index : results){
			if(0 == index) break;
			Amplicon amp2 = ampliconStore.store[index];

			int score2 = scoreAmplicon(codeLeft,amp2.leftCode)
					+ scoreAmplicon(codeRight,amp2.rightCode);
			if(score < score2)
			{
				amp = amp2;
				score = score2;
				if(40 == score) break;
			}
		}
		if(score > scoreAmplicon(match))
			loadMatch(match, code, codeLeft, codeRight, matchClass, amp, null);
		// return true only if match is good
		return score > matchThreshold;
	}

	/**
	 * Finds where code would fall in row key by binary search and takes the amplicon there, then
	 * also tries its predecessor unless the first difference is 40, keeping whichever matches the
	 * longer prefix of the primary code. A position past the end gives no amplicon and a first
	 * difference of -1, so the predecessor, the row's last entry, is taken whenever its first
	 * difference is above -1.
	 */
	Amplicon getAmpliconMatchingBegining(IndexTable table, int key
			, int [] code, long codeLeft, long codeRight, int matchClass) {
		if(null == code) return null;
		int [] results = table.getRow(key);
		if(null == results) return null;

		int index = table.indirectBinarySearch(key, code);
		Amplicon amp = index < table.getSize(key)
				? ampliconStore.store[results[index]]
						: null;
				int iFirstDiff = index < table.getSize(key)
						? Base4Utils.firstBase4Mismatch(code, amp.primaryCode) : -1;
						if(0 < index && 40 != iFirstDiff){
							Amplicon amp2 = ampliconStore.store[results[index-1]];
							int iFirstDiff2 = Base4Utils.firstBase4Mismatch(code, amp2.primaryCode);
							if(iFirstDiff < iFirstDiff2){
								amp = amp2;
								iFirstDiff = iFirstDiff2;
							}
						}
						return amp;
	}


	/**
	 * Assigns a pair to an amplicon by its mapped outer ends, creating one when needed. Both mates
	 * unmapped go to the default amplicon with class 3. Start and stop come from the
	 * forward-oriented read, or from read 1 alone for single-end data. BWA alternative hits in XA
	 * tags are tried, every read 1 location against every read 2 location, before the primary
	 * location is looked up or created.
	 */
	public SequenceMatch getMatchByLocationIncremental(SequencingRead seqs
			, SequencingRead.ReadsParityType endType) {

		SequenceMatch match = new SequenceMatch(seqs);
		if(0 != (seqs.flag1 & SAM_FLAG_UNMAPPED)
				&& 0 != (seqs.flag2 & SAM_FLAG_UNMAPPED)) {
			match.ampL = ampliconStore.getdefaultAmplicon();
			match.ampR = null;// single ended
			match.resultClass = 1 + 2;
			// both mates are unmapped
			return match;
		}
		// read1Direct is also true when there is no mate name, so a lone reverse read still
		// supplies the start.
		boolean read1Direct = 0 == (seqs.flag1 & SAM_FLAG_REVCOMP)
				|| seqs.name2 == null;
		boolean read2Direct = 0 == (seqs.flag2 & SAM_FLAG_REVCOMP);
		String chrom1 = read1Direct ? seqs.chrom1 : seqs.chrom2;

		// Example: read 1 reverse and read 2 forward at 5000 give start 5000 on read 2's
		// chromosome, and stop pos1 plus read 1's reference length on read 1's chromosome.
		int start = read1Direct ? seqs.pos1
				: read2Direct ? seqs.pos2
						: seqs.pos2 + CigarData.lengthFromCigarString(seqs.cigar2,'R');
		String chrom2 = read1Direct ? seqs.chrom2 : seqs.chrom1;
		int stop = read1Direct ? read2Direct ? seqs.pos2
				: seqs.pos2 + CigarData.lengthFromCigarString(seqs.cigar2,'R')
				: seqs.pos1 + CigarData.lengthFromCigarString(seqs.cigar1,'R');
				// stop for single ended reads is really misleading
				if(endType == SequencingRead.ReadsParityType.SE){
					start = seqs.pos1;
					stop = read1Direct ? start + 1 : start - 1;
				}

				Amplicon ampL = null;

				// first look at secondary alignments: if read matches a pre-designed
				// amplicon at another location, we map it to that location, not to default
				String altLocsStr1 = seqs.getTagValue(seqs.tags1, "XA:Z:");
				String altLocsStr2 = seqs.getTagValue(seqs.tags2, "XA:Z:");
				if(null != altLocsStr1 || null != altLocsStr2){
					String[] altLocs1 = null == altLocsStr1 ? new String[0] : altLocsStr1.split(";");
					String[] altLocs2 = null == altLocsStr2 ? new String[0] : altLocsStr2.split(";");
					String[] chroms1 = new String[1+altLocs1.length];
					String[] chroms2 = new String[1+altLocs2.length];
					int[] starts = new int[1+altLocs1.length];
					int[] stops = new int[1+altLocs2.length];
					boolean[] strands1 = new boolean[1+altLocs1.length];	// true for plus, false for minus
					boolean[] strands2 = new boolean[1+altLocs2.length];
					String[] cigars1 = new String[1+altLocs1.length];
					String[] cigars2 = new String[1+altLocs2.length];
					chroms1[0] = chrom1;
					starts[0] = start;
					strands1[0] = read1Direct;
					// An XA entry reads chrom,±pos,CIGAR,...; the sign gives the strand, so
					// chr3,-5000,50M becomes chromosome chr3, position 5000, minus strand and
					// CIGAR 50M.
					for(int i = 1; i <= altLocs1.length; ++i){
						String[] tokens = altLocs1[i-1].split(",");
						chroms1[i] = tokens[0];
						int pos = Integer.parseInt(tokens[1]);
						starts[i] = Math.abs(pos);	// BWA style
						strands1[i] = 0 < pos;
						cigars1[i] = tokens[2];
					}
					chroms2[0] = chrom2;
					stops[0] = stop;
					strands2[0] = !read2Direct;
					for(int i = 1; i <= altLocs2.length; ++i){
						String[] tokens = altLocs2[i-1].split(",");
						chroms2[i] = tokens[0];
						int pos = Integer.parseInt(tokens[1]);
						stops[i] = Math.abs(pos);	// BWA style
						strands2[i] = 0 < pos;
						cigars2[i] = tokens[2];
					}
					// The loops end at the first pair of locations that ampliconLookup maps to an
					// amplicon, so the primary pair, index 0 on both sides, is tried first.
					for(int i1 = 0; null == ampL && i1 < chroms1.length; ++i1){
						for(int i2 = 0; null == ampL && i2 < chroms2.length; ++i2){
							// use1 picks which location supplies the start; the stop is the read 2
							// location plus its CIGAR's reference length when that location is on
							// the plus strand, otherwise the read 1 location plus its own.
							boolean use1 = strands1[i1] || null == chroms2[i2];
							String chrom1I = use1 ? chroms1[i1] : chroms2[i2];
							int startI = use1 ? starts[i1] : stops[i2];
							String chrom2I = use1 ? chroms2[i2] : chroms1[i1];
							int stopI = (strands2[i2] && null != chroms2[i2])
									? stops[i2] + CigarData.lengthFromCigarString(cigars2[i2],'R')
											: starts[i1] + CigarData.lengthFromCigarString(cigars1[i1],'R');
									ampL = ampliconStore.ampliconLookup(chrom1I, startI, strands1[i1]
											, chrom2I, stopI, strands2[i2]);
						}
					}
				}
				if(null == ampL){
					// neither BWA-mapped location, nor its alternative(s) belong to a pre-designed amplicon
					// search by starting location
					ampL = ampliconStore.ampliconLookupOrCreate(seqs.name1, chrom1, start, read1Direct
							, chrom2, stop, !read2Direct);
				}
				match.ampL = ampL;
				match.ampR = null;// single ended
				// A negative edit distance sum is replaced by 40; iFirstDiff is then 40 minus the
				// score, so 3 edits give 37.
				int score = CigarData.editDistanceFromCigarString(seqs.cigar1)
						+ CigarData.editDistanceFromCigarString(seqs.cigar2);
				if(0 > score) score = 40;
				match.iFirstDiff = 40 - score;
				match.ndiffs = score;
				// resultClass is 1, plus 1 when the mates' chromosomes differ or chrom1 is null,
				// plus 2 for the default amplicon: same chromosome on a designed amplicon gives 1,
				// different chromosomes on the default gives 4.
				match.resultClass = 1 + (null != seqs.chrom1 && seqs.chrom1.equals(seqs.chrom2) ? 0 : 1)
						+ (match.ampL == ampliconStore.getdefaultAmplicon() ? 2 : 0);
				match.pos1 = seqs.pos1;
				match.pos2 = seqs.pos2;
				return match;
	}

	/**
	 * Assigns a pair to a designed amplicon whose end lies within 3 bases of a mate's
	 * clipping-adjusted position, or else to the default amplicon. Mate 1 is tried first; mate 2
	 * is tested against mate 1's amplicon, then against its own nearest one, which replaces mate
	 * 1's when mate 1 also fits it more closely. Near misses within 500 bases go to the
	 * small-offset log and disagreements between the mates to the mismatched log.
	 */
	public SequenceMatch getMatchByLocation(SequencingRead seqs) {
		if(null == seqs.reads) {
			int i = 1;	// debug only
		}
		SequenceMatch match = new SequenceMatch(seqs);
		if(0 != (seqs.flag1 & SAM_FLAG_UNMAPPED)
				&& 0 != (seqs.flag2 & SAM_FLAG_UNMAPPED)) {
			match.ampL = ampliconStore.getdefaultAmplicon();
			match.ampR = null;// single ended
			return match;
		}
		boolean isMatch1 = false;
		boolean isMatch2 = false;
		Amplicon closestBWAAmplicon1 = null; // mated pairs can map to different amplicons if e.g. span introns
		Amplicon closestBWAAmplicon2 = null;
		int diff1 = 0;
		int diff2 = 0;
		boolean read1Direct = 0 == (seqs.flag1 & SAM_FLAG_REVCOMP);
		// newPos moves the mapped position back by the CIGAR offset, the left offset for a forward
		// read and the right offset for a reverse one; an unmapped mate gets 0.
		int newPos1 = (0 == (seqs.flag1 & SAM_FLAG_UNMAPPED)
				? (seqs.pos1 - (read1Direct ?
						CigarData.seqLeftOffsetFromCigarString(seqs.cigar1)
						: CigarData.seqRightOffsetFromCigarString(seqs.cigar1)))
						: 0);
		boolean read2Direct = 0 == (seqs.flag2 & SAM_FLAG_REVCOMP);
		int newPos2 = (0 == (seqs.flag2 & SAM_FLAG_UNMAPPED)
				? (seqs.pos2 - (read2Direct ?
						CigarData.seqLeftOffsetFromCigarString(seqs.cigar2)
						: CigarData.seqRightOffsetFromCigarString(seqs.cigar2))) : 0);
		int start = read1Direct ? newPos1	// 0-based start
				: newPos2;
		int stop = read1Direct ? seqs.pos2
				+ CigarData.lengthFromCigarString(seqs.cigar2,'R')
				: seqs.pos1 + CigarData.lengthFromCigarString(seqs.cigar1,'R');
				// Example: mates on one chromosome with span 300 and opposite orientations form a
				// single amplicon; a span of 1500, or mates on the same strand, do not.
				boolean singleAmplicon = seqs.chrom1.equals(seqs.chrom2)
						&& ((Math.abs(stop-start) < MAX_AMPLICON_LENGTH))
						&& (read1Direct ^ read2Direct);

				if(null != seqs.name1){
					if( 0 == (seqs.flag1 & SAM_FLAG_UNMAPPED)){
						// A forward mate 1 is searched by start among plus-strand amplicons and a
						// reverse one by stop among minus-strand amplicons; for mate 2 the strands
						// are the other way round.
						int ampIdx = read1Direct
								? ampliconStore.ampliconSearchByStart(seqs.chrom1, start, stop,'+')
										: ampliconStore.ampliconSearchByStop(seqs.chrom1, stop,'-');
								closestBWAAmplicon1 = ampliconStore.store[ampIdx];
								// diff1 is the amplicon start minus newPos1 for a forward read, or
								// the amplicon stop minus the read's reference end for a reverse
								// read in a single-amplicon pair; outside a single-amplicon pair
								// it is measured from the start.
								diff1 = singleAmplicon
										? (read1Direct
												?  closestBWAAmplicon1.start - newPos1
												  : closestBWAAmplicon1.stop - seqs.pos1
													- CigarData.lengthFromCigarString(seqs.cigar1,'R'))
										: closestBWAAmplicon1.start - newPos1;

										// Example: amplicon start 1002 and newPos1 1000 give diff1
										// 2, a match; a start of 1005 gives 5, which only reaches
										// the small-offset log.
										isMatch1 = -SMALL_OFFSET_TOLERANCE <= diff1
												&& diff1 <= SMALL_OFFSET_TOLERANCE;

										if (!isMatch1
												&& -500 < diff1 && diff1 < 500) {
											try {
												if(null != dbgWriter2)
													dbgWriter2.write(closestBWAAmplicon1.name
															+"\t"+closestBWAAmplicon1.strand
															+"|"+ closestBWAAmplicon1.chrName
															+":"+ closestBWAAmplicon1.start
															+"-" + closestBWAAmplicon1.stop
															+"\t"+newPos1
															+ "\t" + diff1
															+ "\t" + seqs.chrom1
															+ ":" + seqs.pos1
															+ "\t" + seqs.seq1.length
															+ "\t" + seqs.cigar1
															+ (null != seqs.barcode ? "\t"
																	+ new String(seqs.barcode)
																	: "")
															+ "\n");
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										if (isMatch1){
											match.ampL = closestBWAAmplicon1;
										} else {
											match.ampL = ampliconStore.getdefaultAmplicon();
										}
					} else {
						// An unmapped mate 1 gets a huge diff1, so it can never fall within the
						// tolerance.
						diff1 = 1024*1024*1024;
						match.ampL = ampliconStore.getdefaultAmplicon();
					}
				}

				if(null != seqs.name2){
					if( 0 == (seqs.flag2 & SAM_FLAG_UNMAPPED)){
						diff2 = isMatch1
								? (read2Direct
										?  closestBWAAmplicon1.start - newPos2
										: closestBWAAmplicon1.stop - seqs.pos2
										- CigarData.lengthFromCigarString(seqs.cigar2,'R')
										)
										// first mate is not matched to an amplicon location
										: 1024*1024*1024;

										// Mate 2 counts against mate 1's amplicon within the same
										// tolerance; diff2 is out of range when mate 1 did not match.
										isMatch2 = -SMALL_OFFSET_TOLERANCE <= diff2
												&& diff2 <= SMALL_OFFSET_TOLERANCE;
										if(isMatch2 && null != match.ampL){
											// both mates match their slots.
											match.ampR = null;
										} else {
											// try to match the second mate to an amplicon of its own
											int start2 = read2Direct
													? newPos2
													: singleAmplicon
													? newPos1
													: newPos2;
											// start2 and stop2 take mate 1's coordinates for the
											// end that mate 2 does not supply when the pair is a
											// single amplicon, and mate 2's own otherwise.
											int stop2 = !read2Direct
													? seqs.pos2
															+ CigarData.lengthFromCigarString(seqs.cigar2,'R')
															: singleAmplicon
															?  seqs.pos1
																	+ CigarData.lengthFromCigarString(seqs.cigar1,'R')
																	: seqs.pos2
																			+ CigarData.lengthFromCigarString(seqs.cigar2,'R');

																		int ampIdx = read2Direct
																				? ampliconStore.ampliconSearchByStart(seqs.chrom2, start2, stop2
																						,'-')
																						: ampliconStore.ampliconSearchByStop(seqs.chrom2, stop2
																								,'+');
																		closestBWAAmplicon2 = ampliconStore.store[ampIdx];
																		int diff2B = read2Direct
																				?  closestBWAAmplicon2.start - newPos2
																				: closestBWAAmplicon2.stop - seqs.pos2
																				- CigarData.lengthFromCigarString(seqs.cigar2,'R');
																		isMatch2 = -SMALL_OFFSET_TOLERANCE <= diff2B
																				&& diff2B <= SMALL_OFFSET_TOLERANCE;
																		if(isMatch2){
																			// Mate 2's amplicon replaces mate 1's only if mate 1
																			// also fits it within tolerance and the offset
																			// product |(diff1B+1)*(diff2B+1)| is smaller than
																			// |(diff1+1)*(diff2+1)|. Example: diff1 3 and diff2
																			// 10 give 44, while diff1B 0 and diff2B 1 give 2, so
																			// the pair moves to mate 2's amplicon as a single
																			// amplicon.
																			int diff1B = read1Direct
																					?  closestBWAAmplicon2.start - newPos1
																					: closestBWAAmplicon2.stop - seqs.pos1
																					- CigarData.lengthFromCigarString(seqs.cigar1,'R');
																			boolean isMatch1B = -SMALL_OFFSET_TOLERANCE <= diff1B
																					&& diff1B <= SMALL_OFFSET_TOLERANCE;

																					if(isMatch1B
																							&& Math.abs((diff1B+1)*(diff2B+1))
																							< Math.abs((diff1+1)*(diff2+1))){

																						if(Math.abs(diff1B) > Math.abs(diff1)){
																							int i = 1; // search for debugger breakpoint
																						}
																						match.ampL = closestBWAAmplicon2;
																						match.ampR = null;
																						isMatch1 = true;
																					} else {
																					// Otherwise the pair keeps two amplicons; when mate
																					// 1 had matched, both placements are logged ordered
																					// by amplicon start, with 1 when the first-starting
																					// amplicon ends after the other starts and 2 when it
																					// ends after the other ends.
																					if (null != dbgWriter1
																							&& isMatch1){
																						try {
																							String cigar1 = seqs.cigar1.split("\t")[0]; // the CIGAR without the tags after it
																							String cigar2 = seqs.cigar2.split("\t")[0];
																							String out1 =
																									closestBWAAmplicon1.name
																									+ "\t"+closestBWAAmplicon1.strand
																									+"|"+ closestBWAAmplicon1.chrName
																									+":"+ closestBWAAmplicon1.start
																									+"-" + closestBWAAmplicon1.stop
																									+"\t"
																									+ seqs.pos1 + "/"
																									+ seqs.seq1.length
																									+ "/"
																									+ cigar1;
																							String out2 =
																									closestBWAAmplicon2.name
																									+ "\t"+closestBWAAmplicon2.strand
																									+"|"+ closestBWAAmplicon2.chrName
																									+":"+ closestBWAAmplicon2.start
																									+"-" + closestBWAAmplicon2.stop
																									+"\t"
																									+ seqs.pos2 + "/"
																									+ seqs.seq2.length
																									+ "/"
																									+ cigar2 ;
																							String overlap = " ";
																							if(closestBWAAmplicon1.start
																									> closestBWAAmplicon2.start){
																									String tmp = out1;
																									out1 = out2;
																									out2 = tmp;
																									if(closestBWAAmplicon2.stop
																											> closestBWAAmplicon1.start) overlap = "1";
																									if(closestBWAAmplicon2.stop
																											> closestBWAAmplicon1.stop) overlap = "2";
																							} else {

																									if(closestBWAAmplicon1.stop
																											> closestBWAAmplicon2.start) overlap = "1";
																									if(closestBWAAmplicon1.stop
																											> closestBWAAmplicon2.stop) overlap = "2";
																							}
																							dbgWriter1.write(overlap
																									+ "\t" + out1
																									+ "\t" + out2
																									+ (null != seqs.barcode ? "\t" + new String(seqs.barcode) : "")
																									+ "\n");
																						} catch (IOException e) {
																							e.printStackTrace();
																						}
																					}
																					match.ampR = closestBWAAmplicon2;
																					}
																		} else { // no amplicon matches the second mate
																			// With no amplicon for mate 2, diff2 is recomputed
																			// against its nearest amplicon for the log, and that
																			// value also feeds the class 5 and 6 test below.
																			match.ampR = ampliconStore.getdefaultAmplicon();
																			diff2 = read2Direct
																					?  closestBWAAmplicon2.start - newPos2
																					: closestBWAAmplicon2.stop - seqs.pos2
																					- CigarData.lengthFromCigarString(seqs.cigar2,'R');
																					if(-500 < diff2 && diff2 < 500) {
																						try {
																							if(null != dbgWriter2)
																								dbgWriter2.write(
																										closestBWAAmplicon2.name
																										+"\t"+closestBWAAmplicon2.strand
																										+"|"+ closestBWAAmplicon2.chrName
																										+":"+ closestBWAAmplicon2.start
																										+"-" + closestBWAAmplicon2.stop
																										+"\t"+newPos2
																										+"\t" + diff2
																										+"\t" + seqs.chrom2+":"+seqs.pos2
																										+"\t" + seqs.seq2.length
																										+"\t" + seqs.cigar2
																										+(null != seqs.barcode ? "\t" + new String(seqs.barcode) : "")
																										+"\n");
																						} catch (IOException e) {
																							e.printStackTrace();
																						}
																					}
																		}
										}
					} else {
						match.ampR = ampliconStore.getdefaultAmplicon();
					}
				}
				int score = CigarData.editDistanceFromCigarString(seqs.cigar1)
						+ CigarData.editDistanceFromCigarString(seqs.cigar2);
				if(0 > score) score = 40;
				// it can be wrong sometimes, but this is for quick estimation only
				match.iFirstDiff = 40 -  score; // match qual
				match.ndiffs = score;

				// Classes: 1 no mate matched, 2 mate 1 only, 3 mate 2 only, 4 both; when the class
				// is not 4 and both mates are mapped, a diff2 of exactly 1 or -1 turns it into 5
				// or 6.
				match.resultClass = 1 + (isMatch1 ? 1 : 0) + (isMatch2 ? 2 : 0);

				if(   4 != match.resultClass
						&& 0 == (seqs.flag1 & SAM_FLAG_UNMAPPED)
						&& 0 == (seqs.flag2 & SAM_FLAG_UNMAPPED)
						){
					if(1 == diff2) match.resultClass = 5;
					if(-1 == diff2) match.resultClass = 6;
				}

				match.pos1 = seqs.pos1;
				match.pos2 = seqs.pos2;
				return match;
	}

	/**
	 * Chooses the matcher: sequence matching once readFromSeqFile has filled table0, otherwise a
	 * location lookup, incremental or not.
	 */
	public SequenceMatch getMatch(SequencingRead seqs, SequencingRead.ReadsParityType endType) {
		if( (null != table0)
				&& 0 != table0.getSize()){
			return getMatchBySequence(seqs, 0);
		}
		if(incremental){
			return getMatchByLocationIncremental(seqs, endType);
		}
		return getMatchByLocation(seqs);
	}

	/**
	 * The base is substituted in seqs.seq1 for the search only: the read's own base is put back,
	 * in seqs and in the match, before returning.
	 */
	public SequenceMatch trySubstitution1(SequencingRead seqs, int level, int i, char base) {
		byte original = seqs.seq1[i];
		seqs.seq1[i] = (byte)base;
		// The search continues one level deeper, where the next N, if any, is substituted in turn.
		SequenceMatch matchA = getMatchBySequence(seqs, level+1);
		seqs.seq1[i] = original;
		if(null != matchA) matchA.readSeq1 = Base4Utils.base8EncodeSeq(seqs.seq1);
		return matchA;
	}

	/**
	 * As with read1, for seqs.seq2.
	 */
	public SequenceMatch trySubstitution2(SequencingRead seqs, int level, int i, char base) {
		byte original = seqs.seq2[i];
		seqs.seq2[i] = (byte)base;
		SequenceMatch matchA = getMatchBySequence(seqs, level+1);
		seqs.seq2[i] = original;
		if(null != matchA) matchA.readSeq2 = Base4Utils.base8EncodeSeq(seqs.seq2);
		return matchA;
	}

	/**
	 * Resolves N bases by trying A, C, G and T at the first N among read 1's first captureSize
	 * bases, recursing for further N bases, and returns the first candidate with no differences or
	 * else the best-scoring one. Read 2's N bases are handled only when read 1 has none in that
	 * range; at depth nMaxLevels, or with no N left, getSingleMatch does the lookup. Example: read
	 * 1 with N at 3 and 10 substitutes position 3 at level 0 and position 10 at level 1, then
	 * looks up at level 2, at most 16 lookups.
	 */
	public SequenceMatch getMatchBySequence(SequencingRead seqs, int level) {
		int length = seqs.seq1.length < Base4Utils.captureSize
				? seqs.seq1.length : Base4Utils.captureSize;
				if(level < nMaxLevels){
					for(int i = 0; i < length; ++i){
						if('N' == seqs.seq1[i]){
							SequenceMatch matchA = trySubstitution1(seqs, level, i, 'A');
							if( null != matchA
									&& 0 == matchA.ndiffs ){
								// perfect match found
								return matchA;
							}
							SequenceMatch matchC = trySubstitution1(seqs, level, i, 'C');
							if(null != matchC
									&& 0 == matchC.ndiffs ){
								// perfect match found
								return matchC;
							}
							SequenceMatch matchG = trySubstitution1(seqs, level, i, 'G');
							if(null != matchG
									&& 0 == matchG.ndiffs ){
								// perfect match found
								return matchG;
							}
							SequenceMatch matchT = trySubstitution1(seqs, level, i, 'T');
							if(null != matchT
									&& 0 == matchT.ndiffs ){
								// perfect match found
								return matchT;
							}

							// Ties go to the later base: matchC over matchA, matchT over matchG,
							// and the G/T choice over the A/C choice, since each comparison takes
							// the first only when strictly higher. A null candidate drops out, and
							// if all four are null the result is null.
							SequenceMatch match1 = null == matchA ? matchC
									: null == matchC ? matchA :
										scoreAmplicon(matchA) > scoreAmplicon(matchC) ? matchA : matchC;
							SequenceMatch match2 = null == matchG ? matchT
									: null == matchT ? matchG :
										scoreAmplicon(matchG) > scoreAmplicon(matchT) ? matchG : matchT;
									if(null == match1) return match2;
									if(null == match2) return match1;
									return scoreAmplicon(match1) > scoreAmplicon(match2)
											? match1 : match2;
						}
					}
				}
				length = seqs.seq2.length < Base4Utils.captureSize
						? seqs.seq2.length : Base4Utils.captureSize;
						if(level < nMaxLevels){
							for(int i = 0; i < length; ++i){
								if('N' == seqs.seq2[i]){
									SequenceMatch matchA = trySubstitution2(seqs, level, i, 'A');
									if( null != matchA
											&& 0 == matchA.ndiffs ){
										// perfect match found
										return matchA;
									}
									SequenceMatch matchC = trySubstitution2(seqs, level, i, 'C');
									if(null != matchC
											&& 0 == matchC.ndiffs ){
										// perfect match found
										return matchC;
									}
									SequenceMatch matchG = trySubstitution2(seqs, level, i, 'G');
									if(null != matchG
											&& 0 == matchG.ndiffs ){
										// perfect match found
										return matchG;
									}
									SequenceMatch matchT = trySubstitution2(seqs, level, i, 'T');
									if(null != matchT
											&& 0 == matchT.ndiffs ){
										// perfect match found
										return matchT;
									}
									SequenceMatch match1 = null == matchA ? matchC
											: null == matchC ? matchA :
												scoreAmplicon(matchA) > scoreAmplicon(matchC) ? matchA : matchC;
									SequenceMatch match2 = null == matchG ? matchT
											: null == matchT ? matchG :
												scoreAmplicon(matchG) > scoreAmplicon(matchT) ? matchG : matchT;
									if(null == match1) return match2;
									if(null == match2) return match1;
									return scoreAmplicon(match1) > scoreAmplicon(match2)
											? match1 : match2;
								}
							}
						}
						return getSingleMatch(seqs);
	}

	public static boolean doFullSearch = false; // debug only

	/**
	 * Returns null when either read lacks qualities. The read code is looked up in a cascade: rows
	 * shared by table2 and table3 (class 1), then table1 to table5 alone (classes 2 to 6), each
	 * tried only while no earlier step returned true. A match with iFirstDiff at most 8 is then
	 * checked against table0's nearest prefix (class 9), and the left and right pair tables (class
	 * 7) are tried whenever nothing has returned true, even when the read code is null.
	 */
	public SequenceMatch getSingleMatch(SequencingRead seqs) {
		SequenceMatch match = new SequenceMatch(seqs);
		if(null == match.qual1 || null == match.qual2) return null;
		int[] code = Base4Utils.base4EncodeRead(seqs.seq1, seqs.seq2, 0, Base4Utils.captureSize);
		// The left code is built from read 2 and the right code from read 1, both with the
		// forward-left encoder.
		long codeLeft = Base4Utils.base8EncodeForwardLeft(seqs.seq2);
		long codeRight = Base4Utils.base8EncodeForwardLeft(seqs.seq1);
		boolean isMatched = false;
		if(null != code){
			int key0 = getKey0(code);
			int key1 = getKey1(code);
			int key2 = getKey2(code);
			int key3 = getKey3(code);
			int key4 = getKey4(code);
			int key5 = getKey5(code);

			// later tables are searched only while no good match has been found
			isMatched = getBestAmplicon(match, table2, key2, table3, key3, code, codeLeft, codeRight, 1);
			isMatched = isMatched || getBestAmplicon(match, table1, key1, code, codeLeft, codeRight, 2);
			isMatched = isMatched || getBestAmplicon(match, table2, key2, code, codeLeft, codeRight, 3);
			isMatched = isMatched || getBestAmplicon(match, table3, key3, code, codeLeft, codeRight, 4);
			isMatched = isMatched || getBestAmplicon(match, table4, key4, code, codeLeft, codeRight, 5);
			isMatched = isMatched || getBestAmplicon(match, table5, key5, code, codeLeft, codeRight, 6);

			if(null != match.ampL
					&& match.iFirstDiff <= 8){
				Amplicon closestAmp = getAmpliconMatchingBegining(table0, key0, code, codeLeft, codeRight, 9);
				if(null != closestAmp) {
					int nDiffsL = Base4Utils.numberOfBase8MismatchesWithIndel(codeLeft, closestAmp.leftCode);
					int nDiffsR = Base4Utils.numberOfBase8MismatchesWithIndel(codeRight, closestAmp.rightCode);
					// closestAmp is taken for both ends when each side has at most 2 mismatches;
					// because loadMatch returns false, isMatched becomes false and the pair-table
					// search below still runs.
					if(2 >= nDiffsL
							&& 2 >= nDiffsR){
						isMatched = loadMatch(match, code, codeLeft, codeRight, 9
								, closestAmp, closestAmp);
					}
				}
			}
		}
		int keyL = getKeyFromOctal(codeLeft);
		int keyR = getKeyFromOctal(codeRight);
		isMatched = isMatched || getBestAmpliconPair(match, keyL, keyR, code, codeLeft, codeRight, 7);
		return match;
	}

}
