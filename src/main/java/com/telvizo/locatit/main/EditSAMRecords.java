package com.telvizo.locatit.main;

import java.util.ArrayList;
import java.util.List;

import net.sf.samtools.SAMRecord;

public class EditSAMRecords {
	/**
	 * SAM flag bits.
	 */
	public final static int SAMFLAG_READ_PAIRED = 0x1;
	public final static int SAMFLAG_READ_REVERSE_STRAND = 0x10;
	public final static int SAMFLAG_FIRST_IN_PAIR = 0x40;
	public final static int SAMFLAG_SECOND_IN_PAIR = 0x80;
	public final static int SAMFLAG_NOT_PRIMARY = 0x100;

	static public boolean dbgOn = false;

	/* @pre
	 * 		seq1 and seq2 shall not be null
	 * 		(start1 + length) shall be smaller than seq1.length
	 * 		(start2 + length) shall be smaller than seq2.length
	 */
	static public int editDistance(byte[] seq1, int start1, byte[] seq2, int start2, int length){

		// Levenshtein distance kept in a single row: costs[j] is the distance between the first i
		// bases of seq1 and the first j bases of seq2. lastValue is the current row at j-1, and
		// costs[j-1] is still the previous row's diagonal when it is read.
		int costs [] = new int [ length + 1 ];
		for( int i = 0; i <= length ; i ++ ) {

			int lastValue = i;

			for( int j = 0; j <= length; j ++ ) {

				if( i == 0 )

					costs[j] = j;

				else {

					if ( j > 0 ) {

						int newValue = costs[j-1];

						if ( seq1[start1 + i -1] != seq2[start2 + j -1]) {
							// An 'N' on either side counts as a match, so "ACGT" against "ACNT"
							// gives 0.
							if (seq1[start1 + i - 1] != 'N' && seq2[start2 + j - 1] != 'N'){
								newValue = Math.min(
										Math.min( newValue, lastValue),
										costs[j])+1;
							}
						}

						costs[j-1] = lastValue;
						lastValue = newValue;
					}
				}
			}

			if ( i > 0 ) costs[length] = lastValue;
		}

		return costs[ length ];
	}

	/* @pre
	 *		seq1 and seq2 shall not be null
	 *		(start1 + length) shall not be larger than seq1.length
	 *		(start2 + length) shall not be larger than seq2.length
	 */
	static public boolean seqCompare(byte[] seq1, int start1, byte[] seq2, int start2, int length){
		for (int ii = 0; ii < length; ++ii){
			if (seq1[start1++] != seq2[start2++]) return false;
		}
		return true;
	}
	
	// 	shortening the last operation in a cigar string.
	//		If fromLeft, also shorten ref start accordingly
	static public boolean shortenMappedLength(SAMRecord record, int seqLengthChange, boolean fromLeft){
		String newCigar = null;
		String newMDTag = null;

		// Only a trim of 1 up to readLength bases is accepted; otherwise the record is left
		// unchanged and false is returned.
		if (0 >= seqLengthChange || seqLengthChange > record.getReadLength()) return false;
		String cigar = record.getCigarString();
		String mdTag = record.getStringAttribute("MD");
		if (fromLeft){
			// The same deltaRef both trims the MD tag and moves the alignment start, so the tag
			// and the position stay in step.
			int deltaRef = CigarData.refOffsetFromCigarString(cigar, seqLengthChange);
			newCigar = CigarData.shortenCigarStringLeft(cigar, seqLengthChange);
			newMDTag = CigarData.shortenMDTagLeft(mdTag, deltaRef);
			int start = record.getAlignmentStart();
			record.setAlignmentStart(start + deltaRef);
			// OP keeps the original alignment start and OC keeps the original cigar.
			record.setAttribute("OP", new Integer(start));	// keep the original alignment start
		} else {
			int newLength = record.getReadLength() - seqLengthChange;
			newCigar = CigarData.shortenCigarStringRight(cigar, newLength);
			// The offset is taken at the new read length, so it covers the reference span that is
			// kept.
			int deltaRef = CigarData.refOffsetFromCigarString(cigar, newLength);
			newMDTag = CigarData.shortenMDTagRight(mdTag, deltaRef);
		}
		
		record.setCigarString(newCigar);
		record.setAttribute("OC", cigar);
		record.setAttribute("MD", newMDTag);
		// NM is recomputed from the new cigar and MD so that it describes the shortened alignment.
		int newNM = CigarData.editDistanceFromCigarAndMDTag(newCigar, newMDTag);
		record.setAttribute("NM", newNM);
		return true;
	}
	
	/**
	 * The overlap is the last overlapLength bases of the left read and the first overlapLength of
	 * the right. With a left length of 100 and an overlap of 30, left 70..99 pairs with right
	 * 0..29, and both sides get the higher quality.
	 */
	static public void buildConsensusQualities(byte[] leftQual, byte[] rightQual, int overlapLength){
		int idxLeft = leftQual.length - overlapLength, idxRight = 0;
		
		for (int ii = 0; ii < overlapLength; ++ii, ++idxRight, ++idxLeft){
				byte qLeft = leftQual[idxLeft], qRight = rightQual[idxRight];
				if (qLeft < qRight) leftQual[idxLeft] = qRight;
				else rightQual[idxRight] = qLeft;
		} // E of for ii
					
	}
	
	/**
	 * Works in place. Where bases differ, the higher-quality base and its quality are copied to
	 * the other read, and ties go to the left. Returns bit 1 if the left read changed and bit 2 if
	 * the right read changed.
	 */
	static public int buildConsensusRead(byte[] leftBases, byte[] leftQual, byte[] rightBases, byte[] rightQual, 
								int overlapLength){
		int returnValue = 0;
		int idxLeft = leftQual.length - overlapLength, idxRight = 0;
		
		for (int ii = 0; ii < overlapLength; ++ii, ++idxRight, ++idxLeft){
				byte qLeft = leftQual[idxLeft], qRight = rightQual[idxRight];
				
				if (leftBases[idxLeft] != rightBases[idxRight]){
					if (qLeft < qRight){
						leftBases[idxLeft] = rightBases[idxRight];
						leftQual[idxLeft] = qRight;
						returnValue |= 1;
					} else {
						rightBases[idxRight] = leftBases[idxLeft];
						rightQual[idxRight] = qLeft;
						returnValue |= 2;
					}
				} else {
					if (qLeft < qRight) leftQual[idxLeft] = qRight;
					else rightQual[idxRight] = qLeft;
				}
		} // E of for ii
		
		return returnValue;
		 
	}

	// maskR1R2CommonOverlap()
	// A master method - starting from the input data of a pair of records select the 
	//		left and right records and build for them a consensus region that appears
	//		in both reads.
	// 	@returns
	// 		true - if the common region was not resolved, neither of the two records was trimmed
	//		false - if common region resolved (both records were modified), or the records do not qualify
	static public boolean maskR1R2CommonOverlap(List<SAMRecord> records){
		if (null == records) return false;
		SAMRecord readLeft = null, readRight = null;
		for(SAMRecord record: records){
			int flags = record.getFlags();
			// Any flag at or above 0x100 is excluded, not only the secondary bit but every higher
			// bit as well.
			if (flags >= SAMFLAG_NOT_PRIMARY ) continue; // disencourage mapping to multiple locations (even though some of the alternatives may be reasonable
			if (0 == (flags & SAMFLAG_READ_PAIRED)) continue; // expect all to be paired
			// Left and right are chosen by strand, not by mate number. A later record with the
			// same strand replaces an earlier one.
			if (0 != (flags & SAMFLAG_FIRST_IN_PAIR)) {
				if (0 == (SAMFLAG_READ_REVERSE_STRAND & flags)){
					readLeft = record;
				} else readRight = record;
			}
			if (0 != (flags & SAMFLAG_SECOND_IN_PAIR)) {
				if (0 == (SAMFLAG_READ_REVERSE_STRAND & flags)){
					readLeft = record;
				} else readRight = record;
			}
		}
		if (null == readLeft || null == readRight) return false;
		// Both reads must map to the same reference.
		if (readLeft.getReferenceIndex().intValue() != readRight.getReferenceIndex().intValue()) return false;
		int leftStart = readLeft.getAlignmentStart(), leftEnd = readLeft.getAlignmentEnd();
		int rightStart = readRight.getAlignmentStart(), rightEnd = readRight.getAlignmentEnd();
		if (rightStart > leftEnd) return false; // no overlap 
		// The right read must start and end no earlier than the left; containment is rejected.
		if (leftStart > rightStart || leftEnd > rightEnd) {
			if(dbgOn) System.err.print("!");
			return false;// no overlap, except for mismatches and small gaps or insertions
		}
		String leftCigar = readLeft.getCigarString(), rightCigar = readRight.getCigarString();
		if ('M' != leftCigar.charAt(leftCigar.length() - 1)) {
			if(dbgOn) System.err.print("%");
			return false; // we limit this kind of overlap creation to simple cases and will not overlap if read from the left ends with an indel
		}
		// The right cigar must have its 'M' within the first four characters; "5S95M" passes, but
		// "10S2I88M" fails.
		if (3 < rightCigar.indexOf('M')){ // also minimize chance of left overlap for other type of cigars
			if(dbgOn) System.err.print("%");
			return false;
		}
		// Read offset in the left read where the right alignment starts.
		int leftOverlapStart = (rightStart >= leftStart )? CigarData.seqOffsetFromCigarString(leftCigar, rightStart - leftStart): 0;
		// Read offset in the right read where the shared reference span ends.
		int rightOverlapEnd = CigarData.seqOffsetFromCigarString(rightCigar, ((rightEnd > leftEnd)?leftEnd: rightEnd) + 1 - rightStart);
		int leftOverlapLength = readLeft.getReadLength() - leftOverlapStart, rightOverlapLength = rightOverlapEnd;
		List<Integer> ovlps = new ArrayList<>(2);
		// When the two estimates agree there is one candidate; otherwise both are tried in turn.
		if (leftOverlapLength == rightOverlapLength) {
			if (0 < leftOverlapLength) ovlps.add(new Integer(leftOverlapLength));
		} else {
			if (0 < leftOverlapLength) ovlps.add(new Integer(leftOverlapLength));
			if (0 < rightOverlapLength) ovlps.add(new Integer(rightOverlapLength));
		}
		byte[] leftSeq = readLeft.getReadBases(), rightSeq = readRight.getReadBases();
		for (Integer overlapLengthX :ovlps){
			int overlapLength = overlapLengthX.intValue();
			// in the overlap region compare the sequences
			if (readLeft.getReadLength() < overlapLength || readRight.getReadLength() < overlapLength) continue;
			if (!seqCompare(leftSeq, leftSeq.length - overlapLength, rightSeq, 0, overlapLength)){
				int edDist = editDistance(leftSeq, leftSeq.length - overlapLength, rightSeq, 0, overlapLength);
				// Differing sequences are only merged when there is a single candidate length.
				if (ovlps.size() != 1) continue;
				// Allowed edits are max(3, round(25% of overlap)): an overlap of 20 allows 5, and
				// an overlap of 8 allows 3.
				if (edDist > Math.max(3, (int)(0.5 + overlapLength * 0.25))) continue;
				// copy the original reads so we will put them in specific tag
				String leftStr = readLeft.getReadString(), rightStr = readRight.getReadString();
				int basesModified = buildConsensusRead(leftSeq, readLeft.getBaseQualities(), rightSeq, readRight.getBaseQualities(), overlapLength);
				if (0 >= basesModified) continue;
				if (0 != (basesModified & 1)){
					readLeft.setReadBases(leftSeq);
					readLeft.setAttribute("rb", leftStr);
				}
				if (0 != (basesModified & 2)){
					readRight.setReadBases(rightSeq);
					readRight.setAttribute("rb", rightStr);
				}
			}
			// find the center of the overlap region. ensure we cut start of the right read and end of left read with same base counts
			if(dbgOn) System.out.print("b: " + readLeft.getSAMString() + "   " + readRight.getSAMString());
			byte[] leftQual = readLeft.getBaseQualities(), rightQual = readRight.getBaseQualities();
			buildConsensusQualities(leftQual, rightQual, overlapLength);
			// The trims add up to the overlap. With an overlap of 31 and no cigar adjustment, the
			// right read loses 15 bases and the left read loses 16.
			int rightHalf = CigarData.validateCigarStringCut(rightCigar, overlapLength/2), leftHalf = overlapLength - rightHalf;
			shortenMappedLength(readLeft, leftHalf, false);
			shortenMappedLength(readRight, rightHalf, true);
			// The right read's start has moved, so the left read's mate start must follow it.
			readLeft.setMateAlignmentStart(readRight.getAlignmentStart());
			readLeft.setBaseQualities(leftQual);
			readRight.setBaseQualities(rightQual);
			if(dbgOn) System.out.println("a: " + readLeft.getSAMString() + "   " + readRight.getSAMString());
			
			// The first candidate that gets this far ends the method; false means both reads were
			// trimmed.
			return false;
		}
		// Reached only when no candidate length was applied.
		return true;
	}
	
	
	
}
