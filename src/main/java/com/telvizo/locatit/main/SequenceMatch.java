/*
 * SequenceMatch holds one read or read pair as base-8 coded sequences, with its qualities,
 * alignment fields and molecular barcode, and folds duplicate reads of the same molecule into one
 * representative. Duplicates are found with compareTo and isSameMatch. record() then merges
 * another match into this one under a MergeModel, so that both objects share the read-name list,
 * the read count and the quality arrays. toBam writes either the kept SAMRecords or a pair built
 * by createRecordPairFromMatch, annotated with amplicon, multiplicity and barcode tags, through a
 * sorted buffer of unwritten reads; toFastQ writes the pair as FASTQ. Error messages are capped at
 * nErrorsMax by a counter that each writing method takes and returns.
 */
package com.telvizo.locatit.main;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordComparator;
import net.sf.samtools.SAMSequenceRecord;
import net.sf.samtools.SAMValidationError;

/**
 * Ordered by read-1 codes, then read-2 codes, then the duplicate flag, so identical sequences sit
 * next to each other and non-duplicates come first.
 */
public class SequenceMatch implements Comparable<SequenceMatch> {
	public Amplicon ampL;
	public Amplicon ampR;
	/**
	 * Base-8 coded bases from Base4Utils, or null when there is no first read; equal arrays end up
	 * shared between matches by compareTo and isSameMatch.
	 */
	public int[] readSeq1;
	public byte[] qual1;
	public String cigar1;
	/**
	 * A value of -1 means no flag was read; createRecordPairFromMatch then uses 99 for read 1 and
	 * 129 for read 2.
	 */
	public int flag1;
	public String chrom1;
	public int pos1; //0-based pos (BAM file has 1-based pos)
	public int mapQ1;
	public int[] readSeq2;
	public byte[] qual2;
	public String cigar2;
	public int flag2;
	public String chrom2;
	public int pos2; //0-based pos (BAM file has 1-based pos)
	public int mapQ2;
	/**
	 * Integer code of the molecular barcode; isSameMatch requires it to be equal.
	 */
	public int barcode;
	public int nBarcodes;
	public byte[] qualBc;
	public int ndiffs;
	public int iFirstDiff;
	public int resultClass;
	/**
	 * Number of reads merged into this match; record() adds the other match's count, and
	 * finalizeQualArray raises the qualities from it.
	 */
	public int nReads;
	/**
	 * After a merge this list is sorted and is the same list object in both merged matches, so
	 * element 0 is the alphabetically first name.
	 */
	public ArrayList<String> readNames;
 	public ArrayList<String> optDupReadNames;//our optical duplicates.
 	public ArrayList<String> altTag1s;
 	public ArrayList<String> altTag2s;
 	public ArrayList<SAMRecord> reads; //We keep the original reads to process them when they are merged.
 	/**
 	 * Largest group size seen so far and its match; both are written only through the synchronized
 	 * checkAndUpdateMax.
 	 */
 	public static int maxNReads = 0;
	public static SequenceMatch maxSM = null;
	/**
	 * The error counter keeps counting past this cap, but only the first nErrorsMax messages are
	 * printed.
	 */
	static final int nErrorsMax = 50;
 	
 	public enum MergeModel {HIGHEST_QUAL, MEAN_QUAL, ALL_BARCODES_SAME,
 		ALL_BARCODES_DIFFERENT, UNSPECIFIED};
	/**
	 * Width in reference bases of the amplicon-end windows reported in the c1 and c2 tags.
	 */
	public static int N_BASES_CUT_AT_ENDS = 5;
	public static String MOLECULAR_BARCODE_NAME_SAM_TAG = "XF"; 
	public static String MOLECULAR_BARCODE_BASES_SAM_TAG = "XM"; 
	public static String MOLECULAR_BARCODE_QUALS_SAM_TAG = "XQ";			  //Quality for barcode read
	public static String MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG = "bq";	  //Consensus quality for the barcode read
	public static String MOLECULAR_BARCODE_READNAMES_SAM_TAG = "rd";		  //Reads used to make consensus
	public static String OPTICAL_DUPLICATES_READNAMES_SAM_TAG = "ro";		  //Reads identified as optical duplicates
	public static String MOLECULAR_BARCODE_ALT_READNAMES_SAM_TAG = "al";	  //minority records.
	public static String RECORD_CONSENSUS_QUALS_SAM_TAG = "rq"; 	  //Consensus qualities for this record set.
	public static String MULTIPLICITY_SAM_TAG = "XI";		//Multiplicity
	public static String OPTICAL_MULT_SAM_TAG = "no";		//Optical multiplicity
	public static String NUMBER_MOLECULAR_BARCODES_SAM_TAG = "nb";
	public static String RECORD_BEGIN_AMP_SAM_TAG = "c1"; 	
	public static String RECORD_END_AMP_SAM_TAG = "c2"; 
 	
 	/**
 	 * Copies one SequencingRead, decoding qualities with the read's quality base. A bq or rq tag
 	 * carried on the input overrides the barcode or read qualities; the rq values are decoded with
 	 * base 33. The tags of read 2 are applied after those of read 1, so a bq tag on read 2 wins.
 	 */
 	SequenceMatch(SequencingRead seqs) {
 		readSeq1 = Base4Utils.base8EncodeSeq(seqs.seq1);
 		qual1 = Base4Utils.decodeQuality(seqs.qstr1, seqs.qualityBase);
 		cigar1 = seqs.cigar1;
 		flag1 = seqs.flag1;
 		mapQ1 = seqs.mapQ1;
 		readSeq2 = Base4Utils.base8EncodeSeq(seqs.seq2);
 		qual2 = Base4Utils.decodeQuality(seqs.qstr2, seqs.qualityBase);
 		cigar2 = seqs.cigar2;
 		flag2 = seqs.flag2;
 		mapQ2 = seqs.mapQ2;
 		barcode = Base4Utils.base8EncodeBarcode(seqs.barcode);
 		nBarcodes = 1;
 		qualBc = seqs.bcQuality;
 		ndiffs = 40;
 		iFirstDiff = -1;
 		nReads = 1;
 		readNames = new ArrayList<String>();
 		// The first name present, read 1 before read 2, becomes the match's only name.
 		if (null != seqs.name1) {
 			readNames.add(seqs.name1);
 		} else {
 			readNames.add(seqs.name2);
 		}
 		chrom1 = seqs.chrom1;
 		chrom2 = seqs.chrom2;
 		pos1 = seqs.pos1;
 		pos2 = seqs.pos2;
 		reads = seqs.reads;
 		if (null != seqs.tags1) {
	 		for (String tag : seqs.tags1) { 
	 			// substring(5) drops the two-letter tag, the type letter and both colons of a text
	 			// SAM tag such as bq:Z:, leaving only the value.
	 			if (tag.startsWith(MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG)) {
		 			qualBc = tag.substring(5).getBytes();
	 			} else if (tag.startsWith(RECORD_CONSENSUS_QUALS_SAM_TAG)) {
		 			qual1 = Base4Utils.decodeQuality(tag.substring(5).getBytes(), 33);
	 			}
	 		}
 		}
 		if (null != seqs.tags2) {
	 		for (String tag : seqs.tags2) { 
	 			if (tag.startsWith(MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG)) {
		 			qualBc = tag.substring(5).getBytes();
	 			} else if (tag.startsWith(RECORD_CONSENSUS_QUALS_SAM_TAG)) {
		 			qual2 = Base4Utils.decodeQuality(tag.substring(5).getBytes(), 33);
	 			}
	 		}
 		}
	}
	
	/**
	 * which selects read 1 or read 2, and 0 returns the sum of both. The distance is the NM:i:
	 * value in the tab-separated tags kept after the CIGAR; for example "50M\tNM:i:2\tAS:i:40"
	 * gives 2. A null cigar, or one without NM, counts as 0, and any other value of which throws.
	 */
	public int getEditDistanceToReference(int which) {
		String cigar = null;
		switch (which) {
		case 0:
			return getEditDistanceToReference(1) + getEditDistanceToReference(2);
		case 1:
			cigar = cigar1;
			break;
		case 2:
			cigar = cigar2;
			break;
		default:
			throw new RuntimeException("ERROR: Syntax error when calling SequenceMatch.getEditDistanceToReference(" + which + ")");
		}
		if (null == cigar) {
			return 0;
		}
		int idx = cigar.indexOf("NM:i:");
		if (0 <= idx) {
			// The value ends at the next tab or, for the last field, at the end of the string.
			int idx2 = cigar.indexOf('\t', idx + 5);
			if (0 > idx2) { idx2 = cigar.length(); }
			return Integer.parseInt(cigar.substring(idx + 5, idx2));
		}
		return 0;
	}

	public boolean isDuplicate() {
		// -1 means no flag was read (FASTQ input), not a duplicate.
		return (-1 != flag1 && 0 != (flag1 & 0x400));
	}
	
	/**
	 * Adds the raw byte values of all three arrays, skipping any that are null.
	 */
	int sumOfQuals(byte[] q1, byte[] q2, byte[] bq) {
		int sum = 0;
		if (null != q1) { for (byte b : q1) { sum += b; } }
		if (null != q2) { for (byte b : q2) { sum += b; } }
		if (null != bq) { for (byte b : bq) { sum += b; } }
		return sum;
	}
	
	/**
	 * True only when both sequences and the barcode are equal. An equal sequence array is replaced
	 * by the other match's array before the barcode is checked, so it is shared even when the
	 * method returns false.
	 */
	public boolean isSameMatch(SequenceMatch sm2) {
		// A single-end match has no second read; Arrays.equals below compares the nulls.
		if (readSeq1.length != sm2.readSeq1.length
				|| (null != readSeq2 && null != sm2.readSeq2 && readSeq2.length != sm2.readSeq2.length)) {
			return false;
		}
		boolean eq1 = Arrays.equals(readSeq1, sm2.readSeq1);
		if (eq1) {
			readSeq1 = sm2.readSeq1;
		}
		boolean eq2 = Arrays.equals(readSeq2, sm2.readSeq2);
		if (eq2) {
			readSeq2 = sm2.readSeq2;
		}
		
		if (barcode != sm2.barcode) {
			return false;
		}
		return (eq1 && eq2);
	}
	
 	/**
 	 * Synchronized on the class so that concurrent callers cannot interleave the compare and the
 	 * two writes. Because the test is strict, the first match to reach a given size is kept.
 	 */
 	public synchronized static void checkAndUpdateMax(int nReads, SequenceMatch sm) {
		if (nReads > maxNReads) {
			maxNReads = nReads;
			maxSM = sm;
		} 
	}
	
 	/**
 	 * Checks that a record group holds its primary read or reads plus exactly as many other
 	 * alignments as the SA (or else XP) tag lists. For example, a pair whose read 1 lists 2 SA
 	 * entries and whose read 2 lists none must have 2+0+2 = 4 records.
 	 */
 	public static boolean verifyCompleteness(ArrayList<SAMRecord> records) {
 		boolean paired = false;
 		boolean record1Seen = false;
 		boolean record2Seen = false;
 		int n1 = 0;
 		int n2 = 0;
 		for (SAMRecord record : records) {
 			int flags = record.getFlags();			
			//Skip secondary and supplementary alignments.
			if (0 != (flags & 0x900)) {
				continue;
			}
			String[] tokens = null;
			Object saTagObj = record.getAttribute("SA");
			if (null == saTagObj) {
				saTagObj = record.getAttribute("XP");
		 	}
		 	if (null != saTagObj && (saTagObj instanceof String)) {
		 		String saTag = (String)saTagObj;
		 		// String.split drops trailing empty strings, so "a;b;" yields 2 entries.
		 		tokens = saTag.split(";");
		 	}
 			// paired is overwritten by each primary record, so the final test uses the value from
 			// the last primary record.
 			paired = (0 != (flags & 0x1));
 			if (paired) {
 				if (0 != (flags & 0x40)) {
 					record1Seen = true;
 					if (null != tokens) { n1 = tokens.length; }
 				}
 				if (0 != (flags & 0x80)) {
 					record2Seen = true;
 					if (null != tokens) { n2 = tokens.length; }
 				}
 			} else {
 				record1Seen = true;
 				if (null != tokens) { n1 = tokens.length; }
 			}
 		}		
		if (paired) {
			return (record1Seen && record2Seen && (n1 + n2 + 2 == records.size()));
		} else {
			return (record1Seen && (n1 + 1 == records.size()));
		}
 	}
 	
 	//Turns the whitespace-separated fields of the cigar string into [field,...,XI,rd].
 	String reformatTags(String cigar) {
 		StringBuffer sb = null;
		String tokens[] = cigar.split("\\s+");
		for (String token : tokens) {
			if (null == sb) { 
				sb = new StringBuffer();
				sb.append('[').append(token);
			} else {
				sb.append(',').append(token);
			}
		}
		sb.append(',').append("XI:i:").append(nReads);
		sb.append(',').append("rd:Z:").append(readNames.toString()).append(']');
		return sb.toString();
	}
 	
	/**
	 * Keeps the other match's alignment and tags as a string in altTag1s or altTag2s, creating
	 * each list on first use; annotateSAMRecord writes these lists as the al tag.
	 */
	public synchronized void annotate(SequenceMatch sm) {
		if (null != sm.cigar1) {
			if (null == altTag1s) {
				altTag1s = new ArrayList<String>();
			}
			altTag1s.add(sm.reformatTags(sm.cigar1));
		}
		if (null != sm.cigar2) {
			if (null == altTag2s) {
				altTag2s = new ArrayList<String>();
			}
			altTag2s.add(sm.reformatTags(sm.cigar2));
		}
	}

	
	/**
	 * Returns a new array with round(10*log10(sqrt(nReads))) added to every quality. For example,
	 * 1 read adds 0, 4 reads add 3 (3.01 rounded) and 100 reads add 10; the input array is left
	 * unchanged.
	 */
	byte[] finalizeQualArray(byte[] qual) {
		byte[] result = new byte[qual.length];
		int logSqRootNReads = (int) (0.5 + 10.0*Math.log10(nReads)/2.0);	
		for (int i = 0; i < qual.length; i++) {
			result[i] = (byte) (qual[i] + logSqRootNReads);
		}
		return result;
	}
	
	/**
	 * The list must already be sorted by comparator. A record that compares equal to one already
	 * present is not inserted, and its message counts as an error; otherwise it goes in at the
	 * insertion point that binarySearch encodes as -idx-1.
	 */
	private int insertSAMRecord(SAMRecordComparator comparator, ArrayList<SAMRecord> unWrittenReads,
			SAMRecord record, int nErrors) {
		int idx = Collections.binarySearch(unWrittenReads, record, comparator);
		if (0 <= idx) { 
			if (nErrors++ < nErrorsMax) { System.err.println("LocatIt error 1: trying to add a read that had already been added."); }
		} else {
			unWrittenReads.add(-idx-1, record);
		}
		return nErrors;
	}
	
	/**
	 * Writes every buffered record in list order; the list itself is not emptied here.
	 */
	public static int addRecordList(SAMFileWriter out, ArrayList<SAMRecord> unWrittenReads, int nErrors) {
		
		for (SAMRecord record : unWrittenReads) {
			nErrors = checkAndAddAlignment(out, record, nErrors);
		}
		return nErrors;
	}

	/**
	 * Only IllegalArgumentException from the writer is caught and counted; any other exception
	 * propagates.
	 */
	static int checkAndAddAlignment(SAMFileWriter out, SAMRecord record, int nErrors) {
		try {		
			out.addAlignment(record);
		} catch (IllegalArgumentException iae) {
			if (nErrors++ < nErrorsMax) { System.err.println("LocatIt error 2: " + iae.getMessage()); }
		}
		return nErrors;
	}

	/**
	 * Uses the kept original reads if there are any, otherwise builds a record pair. It then
	 * annotates and validates each record, and either writes the records at once or, when a buffer
	 * is given, first flushes the buffered records that sort well before this group and then
	 * inserts the new ones in order. Returns the updated error count.
	 */
	public int toBam(ReferenceSequence refSeq, SAMFileHeader hdr, SAMFileWriter out, 
			SAMRecordComparator comparator, ArrayList<SAMRecord> unWrittenReads, MergeModel model,
			int nErrors) throws IOException {
		
		ArrayList<SAMRecord> records = reads;
		if (null == records) {
			records = createRecordPairFromMatch(refSeq, hdr, comparator, model);
		}
		byte[] barcodeBytes = Base4Utils.base8DecodeBarcode(barcode);
		SAMRecord lowestRecord = null;
		for (SAMRecord record : records) {
			if (null == record) { continue; }
			// With a buffer, lowestRecord becomes the record that sorts first; without one it is
			// simply the first non-null record.
			if (null == lowestRecord || (null != unWrittenReads && (0 > comparator.compare(record, lowestRecord)))) {
				lowestRecord = record;
			}
			// A read 2 is annotated with the right amplicon (the left one if there is none) and
			// altTag2s. A paired record flagged neither first nor second is left unannotated.
			if (record.getReadPairedFlag() && !record.getFirstOfPairFlag()) {
				if (record.getSecondOfPairFlag()) {
					Amplicon rightAmp = (null != ampR)?ampR:ampL;
					annotateSAMRecord(rightAmp, record, barcodeBytes, altTag2s, model);
					List<SAMValidationError> errors = record.isValid();
					if (null != errors) {
						for (SAMValidationError error : errors) {
							if (nErrors++ < nErrorsMax) {System.err.println(error); }
						}
					}
				}
			} else {
				annotateSAMRecord(ampL, record, barcodeBytes, altTag1s, model);
				List<SAMValidationError> errors = record.isValid();
				if (null != errors) {
					for (SAMValidationError error : errors) {
						if (nErrors++ < nErrorsMax) { System.err.println(error); }
					}
				}
			}
		}
		if (null != lowestRecord) {
			if (null != unWrittenReads) {
				// Flushing stops at the first buffered record that is unmapped (negative reference
				// index) or that lies on the same or a later reference and compares no lower than
				// -600 against lowestRecord; everything before it is written and removed.
				while (0 < unWrittenReads.size()) {
					SAMRecord firstRec = unWrittenReads.get(0);
					if (0 > firstRec.getReferenceIndex() || 
							(firstRec.getReferenceIndex() >= lowestRecord.getReferenceIndex()
							&& -600 <= comparator.compare(firstRec, lowestRecord))) {
						break;
					} else {
						nErrors = checkAndAddAlignment(out, firstRec, nErrors);
						unWrittenReads.remove(0);
					}
				}
				// The new records are buffered after the flush, so they never take part in this
				// round's flush.
				for (SAMRecord record : records) {
					if (null != record) {		
						nErrors = insertSAMRecord(comparator, unWrittenReads, record, nErrors);
					}
				}
			} else {
				for (SAMRecord record : records) {
					if (null != record) {
						nErrors = checkAndAddAlignment(out, record, nErrors);
					}
				}
			}
		}
		return nErrors;
	}
	
	/**
	 * Builds SAM records for read 1 and read 2 from the match. Each read takes its alignment from
	 * a stored cigar if one exists, otherwise a plain full-length match when there is no
	 * reference, otherwise a fresh alignment against the cached amplicon sequence. The mates are
	 * then cross-linked. The shared read name is the amplicon name plus its iBarcode counter,
	 * which this call increments.
	 */
	ArrayList<SAMRecord> createRecordPairFromMatch(ReferenceSequence refSeq,
			SAMFileHeader hdr, SAMRecordComparator comparator, MergeModel model) throws IOException {
		String readName = ampL.name + ":" + ampL.iBarcode++; 
		// Insert size spans from the left amplicon start to the right amplicon stop, or to the
		// left stop if there is no right amplicon; for example start 1000 and stop 1250 give 250.
		int length = ((null != ampR)?ampR.stop:ampL.stop) - ampL.start; //The primers used for amplification
		// A right amplicon on another chromosome sets length to 1<<30. That value acts as a marker
		// so that no insert size is written for the pair.
		if (null != ampR && !ampR.chrName.equals(ampL.chrName)) {
			length = 1<<30; //paired records spanning two amplicons.
		}
		boolean isNegStrandL = ('-' == ampL.strand);

		SAMRecord record1 = null;
		if (null != readSeq1) {
			record1 = new SAMRecord(hdr);
			String refName1 = (isNegStrandL)?((null != ampL.chr2Name)?ampL.chr2Name:ampL.chrName):ampL.chrName;
			// An unknown reference name is added to the header with length 1<<30; names starting
			// with '*' are never added.
			if ('*' != refName1.charAt(0) && -1 == hdr.getSequenceIndex(refName1)) {
				hdr.addSequence(new SAMSequenceRecord(refName1, 1<<30));
			}
			byte[] seq1 = Base4Utils.base8DecodeRead(readSeq1);
			byte[] qual1 = this.qual1;
			// 99 sets the paired, proper-pair, mate-reverse and first-of-pair bits.
			int flag1 = (-1!=this.flag1)?this.flag1:99;
			int posRecord1 = 0;
			String cigarRecord1 = null;
			int idxEndOfCigar1 = -1;
			// idxEndOfCigar1 is set only in this branch, so the tag copying further down applies
			// only to a cigar that came with the input.
			if (null != cigar1) {
				idxEndOfCigar1 = cigar1.indexOf('\t');
				cigarRecord1 = (0<=idxEndOfCigar1)?cigar1.substring(0, idxEndOfCigar1):cigar1;
				refName1 = chrom1;
				posRecord1 = pos1;
			} else if (null == refSeq || '*' == refName1.charAt(0)) {
				// Without a reference, the first read is written as a plain match over its full
				// quality length.
				cigarRecord1 = this.qual1.length + "M";
			} else {
				if (null == ampL.seq){ //Fetched once and cached on the amplicon.
					ampL.seq = refSeq.getSequence(refName1, ampL.start, ampL.stop);
				}
				boolean isNegStrand = ('-' == ampL.strand);
				// On a minus-strand amplicon the first read is compared with the reference as its
				// reverse complement, the way it lies there.
				if (isNegStrand) {
					seq1 = SequenceUtils.reverseComplement(seq1);
					qual1 = SequenceUtils.reverse(qual1);
					flag1 |= 0x10;
				}
				// On a minus-strand amplicon without chr2Name the read is placed back from the
				// stop; for example stop 1250, a read of 150 bases and a right offset of 0 give
				// 1100.
				posRecord1 = (isNegStrandL && ampL.chr2Name==null)?
					(ampL.stop - seq1.length + CigarData.seqRightOffsetFromCigarString(cigar1)):
					(ampL.start + CigarData.seqLeftOffsetFromCigarString(cigar1));
				CigarData cigar = CigarData.createCigar(ampL.seq, posRecord1 - ampL.start, seq1);
				cigar1 = cigar.toString();
				// The cigar text built by CigarData holds a tab; only the part before it is the
				// CIGAR.
				cigarRecord1 = cigar1.substring(0, cigar1.indexOf('\t'));
				// A start before the amplicon is clamped to the amplicon start before the
				// aligner's offset is added.
				if (0 > posRecord1 - ampL.start) { posRecord1 = ampL.start; }
				posRecord1 += cigar.getOffset();
			}
			record1.setReadName(readName);
			record1.setFlags(flag1);
			if (0 <= posRecord1) {
				record1.setReferenceName(refName1);
			}
			if ('*' != refName1.charAt(0)) {
				if (0 <= posRecord1) {
					record1.setAlignmentStart(posRecord1+1); //That is 0-based to 1-based. SAM records are 1-based.
				}
				record1.setMappingQuality(mapQ1);
				record1.setCigarString(cigarRecord1);
				// The insert size is written only when read 2 exists and both amplicons are on one
				// chromosome, and it is negative for a minus-strand left amplicon.
				if (((1<<30) != length) && (null != readSeq2)) {
					record1.setInferredInsertSize((isNegStrandL)?-length:length);
				}
			} else {
				record1.setReadUnmappedFlag(true);
			}
			record1.setReadBases(seq1);
			// Merged qualities are raised by finalizeQualArray except under HIGHEST_QUAL.
			byte[] qualities1 = (model == MergeModel.HIGHEST_QUAL)?qual1:finalizeQualArray(qual1);
			record1.setBaseQualities(qualities1);
			if (0 <= idxEndOfCigar1) {
				// NM and AS are parsed as integers; MD, SA and RG are copied as strings, each
				// value ending at the next tab.
				int idx = cigar1.indexOf("NM:i:");
				if (0 <= idx) {
					int idx2 = cigar1.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar1.length(); }
					int ival = Integer.parseInt(cigar1.substring(idx + 5, idx2));
					record1.setAttribute("NM", ival);
				}
				idx = cigar1.indexOf("AS:i:");
				if (0 <= idx) {
					int idx2 = cigar1.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar1.length(); }
					int ival = Integer.parseInt(cigar1.substring(idx + 5, idx2));
					record1.setAttribute("AS", ival);
				}
				idx = cigar1.indexOf("MD:Z:");
				if (0 <= idx) {
					int idx2 = cigar1.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar1.length(); }
					String val = cigar1.substring(idx + 5, idx2);
					record1.setAttribute("MD", val);
				}
				idx = cigar1.indexOf("SA:Z:");
				if (0 <= idx) {
					int idx2 = cigar1.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar1.length(); }
					String val = cigar1.substring(idx + 5, idx2);					
					record1.setAttribute("SA", val);
				}
				idx = cigar1.indexOf("RG:Z:");
				if (0 <= idx) {
					int idx2 = cigar1.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar1.length(); }
					String val = cigar1.substring(idx + 5, idx2);
					record1.setAttribute("RG", val);
				}
			}
		}	

		SAMRecord record2 = null;
		if (null != readSeq2) {
			record2 = new SAMRecord(hdr);			
			// On a minus-strand left amplicon read 2 goes to the left chromosome; otherwise it
			// goes to the right amplicon's chromosome, then chr2Name, then the left chromosome.
			String refName2 = (isNegStrandL)?ampL.chrName:((null != ampR)?ampR.chrName:((null != ampL.chr2Name)?ampL.chr2Name:ampL.chrName));
			if ('*' != refName2.charAt(0) && -1 == hdr.getSequenceIndex(refName2)) {
				hdr.addSequence(new SAMSequenceRecord(refName2, 1<<30));
			}		
			byte[] seq2 = Base4Utils.base8DecodeRead(readSeq2);
			byte[] qual2 = this.qual2;
			// 129 sets the paired and second-of-pair bits.
			int flag2 = (-1!=this.flag2)?this.flag2:129;
			boolean isPosStrandR = (null != ampR)?(ampR.strand == '+'):(ampL.strand2 == '+');
			int posRecord2 = 0;
			String cigarRecord2 = null;
			int idxEndOfCigar2 = -1;
			if (null != cigar2) {
				idxEndOfCigar2 = cigar2.indexOf('\t');
				cigarRecord2 = (0<=idxEndOfCigar2)?cigar2.substring(0, idxEndOfCigar2):cigar2;
				refName2 = chrom2;
				posRecord2 = pos2;
			} else if (null == refSeq || '*' == refName2.charAt(0)) {
				cigarRecord2 = this.qual2.length + "M";
			} else {
				Amplicon rightAmp = (null != ampR)?ampR:ampL;
				if (null == rightAmp.seq) { //Fetched once and cached on the amplicon.
					rightAmp.seq = refSeq.getSequence(refName2, rightAmp.start, rightAmp.stop);
				}
				boolean isPosStrand = ('+' == rightAmp.strand);
				// The second read is reverse-complemented when the right amplicon is on the plus
				// strand, the opposite of the rule for the first read, before it is compared.
				if (isPosStrand) {
					seq2 = SequenceUtils.reverseComplement(seq2);
					qual2 = SequenceUtils.reverse(qual2);
					flag2 |= 0x10;
				}
				// A plus-strand right amplicon places read 2 back from its stop; otherwise read 2
				// is placed forward from its start, each adjusted by the cigar's soft-clip offset.
				posRecord2 = (isPosStrand)?((null != ampR)?ampR.stop:ampL.stop) - seq2.length + CigarData.seqRightOffsetFromCigarString(cigar2):
					((null != ampR)?ampR.start:ampL.start) + CigarData.seqLeftOffsetFromCigarString(cigar2);
				CigarData cigar = CigarData.createCigar(rightAmp.seq, posRecord2 - rightAmp.start, seq2);
				cigar2 = cigar.toString();
				cigarRecord2 = cigar2.substring(0, cigar2.indexOf('\t'));
				if (0 > posRecord2 - rightAmp.start) { posRecord2 = rightAmp.start; }
				posRecord2 += cigar.getOffset();
			}
			
			record2.setReadName(readName);
			record2.setFlags(flag2);
			if (0<=posRecord2) {
				record2.setReferenceName(refName2);
			}
			if ('*' != refName2.charAt(0)) {
				if (0 <= posRecord2) {
					record2.setAlignmentStart(posRecord2+1);
				}
				record2.setMappingQuality(mapQ2);
				record2.setCigarString(cigarRecord2);				
				// Negative when the right amplicon is on the plus strand, so the two mates carry
				// opposite signs.
				if (((1<<30) != length)) {
					record2.setInferredInsertSize((isPosStrandR)?-length:length);
				}
			} else {
				record2.setReadUnmappedFlag(true);
			}
			record2.setReadBases(seq2);
			byte[] qualities2 = (model == MergeModel.HIGHEST_QUAL)?qual2:finalizeQualArray(qual2);
			record2.setBaseQualities(qualities2);
			if (0 <= idxEndOfCigar2) {
				int idx = cigar2.indexOf("NM:i:");
				if (0 <= idx) {
					int idx2 = cigar2.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar2.length(); }
					int ival = Integer.parseInt(cigar2.substring(idx + 5, idx2));
					record2.setAttribute("NM", ival);
				}
				idx = cigar2.indexOf("AS:i:");
				if (0 <= idx) {
					int idx2 = cigar2.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar2.length(); }
					int ival = Integer.parseInt(cigar2.substring(idx + 5, idx2));
					record2.setAttribute("AS", ival);
				}
				idx = cigar2.indexOf("MD:Z:");
				if (0 <= idx) {
					int idx2 = cigar2.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar2.length(); }
					String val = cigar2.substring(idx + 5, idx2);
					record2.setAttribute("MD", val);
				}
				idx = cigar2.indexOf("SA:Z:");
				if (0 <= idx) {
					int idx2 = cigar2.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar2.length(); }
					String val = cigar2.substring(idx + 5, idx2);
					record2.setAttribute("SA", val);
				}
				idx = cigar2.indexOf("RG:Z:");
				if (0 <= idx) {
					int idx2 = cigar2.indexOf('\t', idx + 5);
					if (0 > idx2) { idx2 = cigar2.length(); }
					String val = cigar2.substring(idx + 5, idx2);
					record2.setAttribute("RG", val);
				}
			}
		}
		
		
		// Mate fields are copied only after both records are final, because each one reads the
		// other's reference, start and strand.
		if (null != record1 && null != record2) {
			record1.setMateReferenceName(record2.getReferenceName());
			record1.setMateReferenceIndex(record2.getReferenceIndex());
			record1.setMateAlignmentStart(record2.getAlignmentStart());
			record1.setMateNegativeStrandFlag(record2.getReadNegativeStrandFlag());
			// A reference index of -1 means the mate has no reference, so it is marked unmapped.
			if (-1 == record2.getReferenceIndex()) {
				record1.setMateUnmappedFlag(true);
			}
			
			record2.setMateReferenceName(record1.getReferenceName());
			record2.setMateReferenceIndex(record1.getReferenceIndex());
			record2.setMateAlignmentStart(record1.getAlignmentStart());
			record2.setMateNegativeStrandFlag(record1.getReadNegativeStrandFlag());
			if (-1 == record1.getReferenceIndex()) {
				record2.setMateUnmappedFlag(true);
			}
		}
		
		ArrayList<SAMRecord> recordPair = new ArrayList<SAMRecord>();
		if (null != record1) {
			recordPair.add(record1);
		}
		if (null != record2) {
			recordPair.add(record2);
		}
		return recordPair;
	}

	/**
	 * Writes the amplicon name, and then, only for records that are not secondary, duplicate or
	 * supplementary, the multiplicity, amplicon-end offsets, read names, optical duplicates and
	 * alternate alignments. For the other records these tags are set to null, which removes them.
	 * Barcode tags follow: the raw barcode goes on records that have none, and consensus barcode
	 * and read qualities go on records that already carry a barcode.
	 */
	private void annotateSAMRecord(Amplicon amp, SAMRecord record,
			byte[] barcodeBytes, ArrayList<String> altTags,
			MergeModel model) {

		if (null == record) { return; }
		if (null != amp && !amp.name.isEmpty()) {
			record.setAttribute(MOLECULAR_BARCODE_NAME_SAM_TAG, amp.name); //Amplicon name for the record
		}
		//Not supplementary, duplicate or secondary.
		if (0 == (0xd00 & record.getFlags())) {
			if (null != amp && !amp.name.isEmpty()) {
				int pos = record.getAlignmentStart() - 1;
				String cigar = record.getCigarString();
				record.setAttribute(MULTIPLICITY_SAM_TAG, new Integer(nReads)); //Multiplicity for the record pair
				if (null != optDupReadNames) {
					record.setAttribute(OPTICAL_MULT_SAM_TAG, new Integer(optDupReadNames.size())); //Optical Duplicate Multiplicity for the record pair
				}
				// c1 gives the read offsets of the first N_BASES_CUT_AT_ENDS reference bases of
				// the amplicon, and c2 those of the last ones; each is written only when both of
				// its offsets are non-negative.
				int offsetLeftStart = CigarData.seqOffsetFromCigarString(cigar, amp.start - pos);
				int offsetLeftStop = CigarData.seqOffsetFromCigarString(cigar, amp.start - pos + N_BASES_CUT_AT_ENDS);
				if (0 <= offsetLeftStart && 0 <= offsetLeftStop) {
					record.setAttribute(RECORD_BEGIN_AMP_SAM_TAG, "" + offsetLeftStart + "," + offsetLeftStop);
				}
				int offsetRightStart = CigarData.seqOffsetFromCigarString(cigar, amp.stop - pos - N_BASES_CUT_AT_ENDS);
				int offsetRightStop = CigarData.seqOffsetFromCigarString(cigar, amp.stop - pos);
				if (0 <= offsetRightStart && 0 <= offsetRightStop) {
					record.setAttribute(RECORD_END_AMP_SAM_TAG, "" + offsetRightStart + "," + offsetRightStop);
				}
			}
			record.setAttribute(MOLECULAR_BARCODE_READNAMES_SAM_TAG, readNames.toString());//Read names supporting this record and barcode
			if (null != optDupReadNames) {
				record.setAttribute(OPTICAL_DUPLICATES_READNAMES_SAM_TAG, optDupReadNames.toString());//Optical duplicate read names
			}
			if (null != altTags) {
				record.setAttribute(MOLECULAR_BARCODE_ALT_READNAMES_SAM_TAG, altTags.toString());//Minority reads/cigars/NMs at this location
			}
		} else {
			record.setAttribute(MULTIPLICITY_SAM_TAG, null);
			record.setAttribute(RECORD_BEGIN_AMP_SAM_TAG, null);
			record.setAttribute(RECORD_END_AMP_SAM_TAG, null);
			record.setAttribute(MOLECULAR_BARCODE_READNAMES_SAM_TAG, null);
			record.setAttribute(OPTICAL_DUPLICATES_READNAMES_SAM_TAG, null);
			record.setAttribute(MOLECULAR_BARCODE_ALT_READNAMES_SAM_TAG, null);
			record.setAttribute(RECORD_CONSENSUS_QUALS_SAM_TAG, null);
			record.setAttribute(MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG, null);
		}
		
		if (null != barcodeBytes) {
			Object originalBarcode = record.getAttribute(MOLECULAR_BARCODE_BASES_SAM_TAG);
			if (null == originalBarcode) {
				record.setAttribute(MOLECULAR_BARCODE_BASES_SAM_TAG, new String(barcodeBytes)); //Molecular barcode sequence.
				// Flags below 256 mean no bit from 0x100 upward is set.
				if (null != qualBc && 256 > record.getFlags()) {
					record.setAttribute(MOLECULAR_BARCODE_QUALS_SAM_TAG, new String(qualBc));
				}
			} else {
				if (null != qualBc && 256 > record.getFlags()) {
					record.setAttribute(MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG, new String(qualBc));
				}
				if (null != qual1 && 256 > record.getFlags()) {
					if (0 != (0x40 & record.getFlags())) {
						// copyOf yields a new array, so adding 33 to make Phred+33 text never
						// changes qual1 itself, even under HIGHEST_QUAL where no new array is
						// made.
						byte[] qualities1 = Arrays.copyOf(
								((model == MergeModel.HIGHEST_QUAL)?qual1:finalizeQualArray(qual1)), qual1.length);
						for (int i = 0; i < qualities1.length; i++) {
							qualities1[i] += 33;
						}
						record.setAttribute(RECORD_CONSENSUS_QUALS_SAM_TAG, new String(qualities1));
					}
					if (0 != (0x80 & record.getFlags())) {
						byte[] qualities2 = Arrays.copyOf(
								((model == MergeModel.HIGHEST_QUAL)?qual2:finalizeQualArray(qual2)), qual2.length);
						for (int i = 0; i < qualities2.length; i++) {
							qualities2[i] += 33;
						}
						record.setAttribute(RECORD_CONSENSUS_QUALS_SAM_TAG, new String(qualities2));
					}
				}
			}
			if (1 < nBarcodes) {	
				record.setAttribute(NUMBER_MOLECULAR_BARCODES_SAM_TAG, new Integer(nBarcodes)); //Number of molecular barcodes.		
			}
		}
	}
	
	/**
	 * Writes read 1 to out1 and read 2 to out2 with the barcode, read count and read names in each
	 * header. Both mates get the same iBarCode; the number is incremented once, in the second
	 * header, and the next free number is returned.
	 */
	public int toFastQ(BufferedWriter out1, BufferedWriter out2, int qualityBase, Amplicon amp, int iBarCode,
				MergeModel model) {
		byte[] barcodeArray = Base4Utils.base8DecodeBarcode(barcode);
		try {
			out1.write( new StringBuilder()
			.append("@").append(amp.name).append(":").append(iBarCode)
			.append(" ").append("1:N:0:NNNNNNNNNN")
			.append(" ").append("agt_bc").append("=").append(new String(barcodeArray))
			.append(" ").append("agt_cnt").append("=").append(nReads)
			.append(" ").append("rd").append("=").append(readNames.toString())
			.append("\n")
			.toString());
			out1.write(new String(Base4Utils.base8DecodeRead(readSeq1)));
			out1.write( '\n');
			out1.write("+\n");
			byte[] qual1Array = (model == MergeModel.HIGHEST_QUAL)?qual1:finalizeQualArray(qual1);
			out1.write(Base4Utils.qualToString(qual1Array, qualityBase));
			out1.write( '\n');
			
			out2.write( new StringBuilder()
			.append("@").append(amp.name).append(":").append(iBarCode++)
			.append(" ").append("2:N:0:NNNNNNNNNN")
			.append(" ").append("agt_bc").append("=").append(new String(barcodeArray))
			.append(" ").append("agt_cnt").append("=").append(nReads)
			.append(" ").append("rd").append("=").append(readNames.toString())
			.append("\n")
			.toString());
			out2.write(new String(Base4Utils.base8DecodeRead(readSeq2)));
			out2.write( '\n');
			out2.write("+\n");
			byte[] qual2Array = (model == MergeModel.HIGHEST_QUAL)?qual2:finalizeQualArray(qual2);
			out2.write(Base4Utils.qualToString(qual2Array, qualityBase));
			out2.write('\n');
		} catch (IOException e) {
			// A failed write stops the run instead of leaving the output short.
			throw new UncheckedIOException(e);
		}
		return iBarCode;
	}
	
	/**
	 * Any model other than MEAN_QUAL merges by highest quality. Returns true when the other match
	 * wins the quality vote or, on a tie, has the alphabetically first name.
	 */
	public boolean record(SequenceMatch sm, MergeModel model) {
		boolean exchangeSAMRecords = false;
		switch (model) {
		case HIGHEST_QUAL: 
			exchangeSAMRecords = recordHighestQual(sm);
			break;
		case MEAN_QUAL :
			exchangeSAMRecords = recordMeanQual(sm);
			break;
		default:
			exchangeSAMRecords = recordHighestQual(sm);
			break;
		}
		return exchangeSAMRecords;
	}
	
	/**
	 * Marks any kept SAM records as duplicates and drops the qualities and cigars. Later merges
	 * skip the null arrays, and compareTo sorts this match after its non-duplicate twin.
	 */
	public void setAsDuplicate() {
		if (null != reads) {
			for (SAMRecord record : reads) {
				record.setDuplicateReadFlag(true);
			}
		}
		flag1 |= 0x400;
		flag2 |= 0x400;
		qual1 = null;
		cigar1 = null;
		qual2 = null;
		cigar2 = null;
		qualBc = null;
	}

	private synchronized boolean recordHighestQual(SequenceMatch sm) {
		//Always pointing to the highest quality read, unless they are tied, in which case the first one alphanum is chosen
		//as the winner.
		String smName1 = sm.readNames.get(0);
		String thisName1 = readNames.get(0);
		//Add all the names and re-sort. Now readNames[0] is the alphanum Winner.
		for (String name : sm.readNames) {
			readNames.add(name);
		}
		Collections.sort(readNames);
		sm.readNames = readNames;
		nReads += sm.nReads;
		sm.nReads = nReads;
		//elevate all the qualities to the highest ones.
		int thisIsBest = 0;
		int smIsBest = 0;
		// Arrays of different lengths, or the null arrays of a duplicate, are not merged, and the
		// best-quality vote then ignores that read.
		if (null != qual1 && null != sm.qual1 && qual1.length == sm.qual1.length) {
			for (int i = 0; i < qual1.length; i++) {
				if (qual1[i] < sm.qual1[i]) {
					qual1[i] = sm.qual1[i];
					smIsBest++;
				} else if (qual1[i] > sm.qual1[i]) {
					thisIsBest++;
				}
			}
			sm.qual1 = qual1;
		}
		if (null != qual2 && null != sm.qual2 && qual2.length == sm.qual2.length) {
			for (int i = 0; i < qual2.length; i++) {
				if (qual2[i] < sm.qual2[i]) {
					qual2[i] = sm.qual2[i];
					smIsBest++;
				} else if (qual2[i] > sm.qual2[i]) {
					thisIsBest++;
				}
			}
			sm.qual2 = qual2;
		}
		if (null != qualBc && null != sm.qualBc && qualBc.length == sm.qualBc.length) {
			for (int i = 0; i < qualBc.length; i++) {
				if (qualBc[i] < sm.qualBc[i]) {
					qualBc[i] = sm.qualBc[i];
				}
			}
			sm.qualBc = qualBc;
		}
		// When both matches kept SAM records, the vote is redone from those records' base
		// qualities over the common length, replacing the counts from the arrays above.
		if (null != reads && null != sm.reads) {
			SAMRecord thisRecord1 = null;
			SAMRecord thisRecord2 = null;
			SAMRecord smRecord1 = null;
			SAMRecord smRecord2 = null;
			for (SAMRecord read : reads) {
				int flags = read.getFlags();
				// Flags below 128 lack the 0x80 bit, so that record is read 1; flags from 128 to
				// 255 mark read 2, and records with higher flags are ignored.
				if (128 > flags) {
					thisRecord1 = read;
				} else if (256 > flags) {
					thisRecord2 = read;
				}
			}
			for (SAMRecord read : sm.reads) {
				int flags = read.getFlags();
				if (128 > flags) {
					smRecord1 = read;
				} else if (256 > flags) {
					smRecord2 = read;
				}
			}
			if (null != thisRecord1 && null != smRecord1) {
				smIsBest = 0;
				thisIsBest = 0;
				byte[] thisQ = thisRecord1.getBaseQualities();
				byte[] smQ = smRecord1.getBaseQualities();
				for (int i = 0; i < thisQ.length && i < smQ.length; i++) {
					if (thisQ[i] < smQ[i]) {
						smIsBest++;
					} else if (thisQ[i] > smQ[i]) {
						thisIsBest++;
					}
				}
				if (null != thisRecord2 && null != smRecord2) {
					byte[] thisQ1 = thisRecord2.getBaseQualities();
					byte[] smQ1 = smRecord2.getBaseQualities();
					for (int i = 0; i < thisQ1.length && i < smQ1.length; i++) {
						if (thisQ1[i] < smQ1[i]) {
							smIsBest++;
						} else if (thisQ1[i] > smQ1[i]) {
							thisIsBest++;
						}
					}
				}
			}
		}
		if (smIsBest != thisIsBest) {
			return (smIsBest > thisIsBest);
		} else {
			//Both have same base qualities. Pick up the alphanum winner.
			return (0 > smName1.compareTo(thisName1));
		}
	}

	private synchronized boolean recordMeanQual(SequenceMatch sm) {
		// A barcode mismatch is only reported; the merge still goes ahead.
		if (sm.barcode != barcode) {
			System.err.println("Bug in SequenceMatch.record(): " + sm.readNames + "(bc:" + sm.barcode 
					+ ") merged in " + readNames + "(bc:" + barcode + ").");
		}
		String smName1 = sm.readNames.get(0);
		String thisName1 = readNames.get(0);
		for (String name : sm.readNames) {
			readNames.add(name);
		}
		Collections.sort(readNames);
		sm.readNames = readNames;
		int thisIsBest = 0;
		int smIsBest = 0;
		//Qualities are merged as a read-count weighted mean in the linear (10^(q/10)) domain.
		if (null != qual1 && null != sm.qual1 && qual1.length == sm.qual1.length) {
			for (int i = 0; i < qual1.length; i++) {
				if (qual1[i] < sm.qual1[i]) {
					smIsBest++;
				} else if (qual1[i] > sm.qual1[i]) {
					thisIsBest++;
				}
				// Counts as weights; for example q30 from 1 read and q20 from 1 read give
				// (1000+100)/2 = 550, so 10*log10(550) = 27.4 rounds to 27. nReads is only summed
				// after this loop, so the weights are the counts from before the merge.
				qual1[i] = (byte) (0.5 + 10.0*Math.log10((Math.pow(10, qual1[i]/10.0)*nReads
						+ Math.pow(10, sm.qual1[i]/10.0)*sm.nReads)/(nReads + sm.nReads))); 
			}
			sm.qual1 = qual1;
		}
		if (null != qual2 && null != sm.qual2 && qual2.length == sm.qual2.length) {
			for (int i = 0; i < qual2.length; i++) {
				if (qual2[i] < sm.qual2[i]) {
					smIsBest++;
				} else if (qual2[i] > sm.qual2[i]) {
					thisIsBest++;
				}
				qual2[i] = (byte) (0.5 + 10.0*Math.log10((Math.pow(10, qual2[i]/10.0)*nReads
						+ Math.pow(10, sm.qual2[i]/10.0)*sm.nReads)/(nReads + sm.nReads))); 
			}
			sm.qual2 = qual2;
		}
		// Barcode qualities keep the higher value at each position, as in recordHighestQual.
		if (null != qualBc && null != sm.qualBc && qualBc.length == sm.qualBc.length) {
			for (int i = 0; i < qualBc.length; i++) {
				if (qualBc[i] < sm.qualBc[i]) {
					qualBc[i] = sm.qualBc[i];
				}
			}
			sm.qualBc = qualBc;
		}
		
		nReads += sm.nReads;
		sm.nReads = nReads;
		if (smIsBest != thisIsBest) {
			return (smIsBest > thisIsBest);
		} else {
			return (0 > smName1.compareTo(thisName1));
		}
	}

	@Override
	public int compareTo(SequenceMatch sm) {
		// Read 1 decides first, comparing position by position and then by length, and a null read
		// sorts after a present one. If read 1 is equal, this match takes the other's array before
		// read 2 is compared, so equal arrays are shared even when the final result is not 0.
		if (null != readSeq1) {
			if (null == sm.readSeq1) {
				return -1;
			}
			for (int i = 0; i < readSeq1.length && i < sm.readSeq1.length; i++) {
				int iCmp = readSeq1[i] - sm.readSeq1[i];
				if (0 != iCmp) { return iCmp; }
			}
			int iCmp = readSeq1.length - sm.readSeq1.length;
			if (0 != iCmp) { return iCmp; }
			readSeq1 = sm.readSeq1;
		} else {
			if (null != sm.readSeq1) {
				return 1;
			}
		}
		if (null != readSeq2) {
			if (null == sm.readSeq2) {
				return -1;
			}
			for (int i = 0; i < readSeq2.length && i < sm.readSeq2.length; i++) {
				int iCmp = readSeq2[i] - sm.readSeq2[i];
				if (0 != iCmp) { return iCmp; }
			}
			int iCmp = readSeq2.length - sm.readSeq2.length;
			if (0 != iCmp) { return iCmp; }
			readSeq2 = sm.readSeq2;
		} else {
			if (null != sm.readSeq2) {
				return 1;
			}
		}
		// Only the duplicate bit decides a tie: a duplicate against a non-duplicate gives 1024, so
		// the duplicate sorts after it.
		return (flag1&0x400)-(sm.flag1&0x400);
	}
	
}
