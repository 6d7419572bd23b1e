package com.telvizo.barcodesplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMRecord;

public class SequenceMerger {
  /**
   * Base letters in the index order used by the five-slot counters in mergeByCounts.
   */
  final static byte[] i2b = new byte[] { 'A','C','G','T','N' };
  final static int bMask = 0x7;
  /**
   * Inverse of i2b, indexed by the low three bits of an ASCII base: 'A'&7=1, 'C'&7=3, 'G'&7=7,
   * 'T'&7=4, 'N'&7=6 map to 0,1,2,3,4; other slots are -1, so any other byte gives a negative
   * index in mergeByCounts.
   */
  final static int[] b2i = new int[] {-1, 0, -1, 1, 3, -1, 4, 2};
  
  /**
   * Merges multiple barcodes by walking their CIGAR strings jointly along the reference, 
   * building a consensus CIGAR for their common alignment and a gapped copy of each barcode.
   * If {@code reference} is not {@code null}, its bases are added to the merge with a lower weight.
   * The gapped copies are merged by counts, and the observed barcode closest to that consensus is returned.
   * @param barcodes Observed barcodes from the same cluster
   * @param reference The reference sequence against which to assemble the barcode observations. 
   * @return The observed barcode record closest to the merged consensus.
   */
  static SAMRecord mergeByRefMatch(ArrayList<InterpretedFlow> barcodes, SAMRecord reference) {
    // Find boundaries that are present in all barcodes.
    int cigLen = 0;
    ArrayList<AnnotatedCigarElement> finalCigarBorders = findCommonCigarBoundaries(barcodes);
    
    SAMRecord result = createSAMRecordTemplate(barcodes);
    if (null==result) {
      return null;
    }
    int readLength = result.getReadLength();
    
    boolean isPredefined = null != reference;
    
    // Observation weight (2 = observed barcode, 1 = reference)
    int[] counts = new int[barcodes.size()+(isPredefined ? 1 : 0)];
    
    for (int i = 0; i < barcodes.size(); ++i) 
    {
      // Observed barcodes get weight 2 and the reference weight 1, so the reference only breaks
      // ties between equally supported bases.
      counts[i] = 2;
    }
    if (isPredefined) 
    {
      if (5<=finalCigarBorders.size()) 
      {
        cigLen = 1; // break point
      }
      counts[barcodes.size()] = 1;
    }

    byte[][] seqs = new byte[barcodes.size()+(isPredefined ? 1 : 0)][];
    byte[][] quals = new byte[barcodes.size()+(isPredefined ? 1 : 0)][];
    // current CIGAR element of each observation
    int[] cigarIndexes = new int[barcodes.size()+(isPredefined ? 1 : 0)];
    // each reference position (1-based)
    int[] positions = new int[barcodes.size()+(isPredefined ? 1 : 0)];
    // read base index of each observation
    int[] baseIdx = new int[barcodes.size()+(isPredefined ? 1 : 0)];
    // index into the gapped sequence of each observation
    int[] seqIdx = new int[barcodes.size()+(isPredefined ? 1 : 0)];

    for (int i=0;i<barcodes.size();++i) 
    {
      SAMRecord record = barcodes.get(i).getRecord();
      Cigar cigar = record.getCigar();
      int refLength = cigar.getReferenceLength();
      positions[i] = record.getAlignmentStart();

      seqs[i] = new byte[refLength];
      quals[i] = new byte[refLength];
    }

    // Prepare predefined record's structures
    if (isPredefined) 
    {
      positions[barcodes.size()] = reference.getAlignmentStart();
      // The reference's read bases are merged ungapped, while barcodes contribute gapped copies
      // sized to their reference length.
      seqs[barcodes.size()] = reference.getReadBases();
      quals[barcodes.size()] = reference.getBaseQualities();
    }

    Cigar consensusCigar = new Cigar();
    int start = result.getAlignmentStart();
    for (int iBorder = 0; iBorder<=finalCigarBorders.size();++iBorder) 
    {
      // After the last common boundary, 1 << 30 acts as an unreachable stop, so the remaining
      // CIGAR elements are consumed.
      int stop = (iBorder<finalCigarBorders.size() ? finalCigarBorders.get(iBorder).position : 1 << 30);
 
      int cigInsertLength = -1;
      int cigElementLength = 0;
      CigarOperator cigElementOperator = null;
      
      for (int i=0; i<barcodes.size();++i) 
      {
        SAMRecord record = barcodes.get(i).getRecord();
        byte[] readBases = record.getReadBases();
        byte[] baseQuals = record.getBaseQualities();
        Cigar cigar = record.getCigar();
        
        int insertLength = 0;
        int elementLength = 0;
        CigarOperator elementOperator = null;
        // Advances this barcode's CIGAR cursor up to the current boundary; the cursor and position
        // persist across boundaries, so each element is consumed exactly once.
        while (cigarIndexes[i]<cigar.numCigarElements()) 
        {
          CigarElement elem = cigar.getCigarElement(cigarIndexes[i]);
          // A null element would not advance cigarIndexes[i], so this branch would repeat forever.
          if (null == elem) {
            continue;
          }
          int refLen = AnnotatedCigarElement.refCigarElementLength(elem);
          
          // Stop before next event
          if (stop < positions[i]+refLen) 
            break;
          
          positions[i] += refLen;
          cigarIndexes[i]++;
          CigarOperator operator = elem.getOperator();
          switch (operator)
          {
            case I : // don't advance position, immediately save 
                // The read base index always skips the inserted bases; an insertion ending exactly
                // at the boundary is also recorded as a candidate consensus insertion.
                baseIdx[i] += elem.getLength(); // bases in read
                if (stop == positions[i])        // accumulate insertion ending at stop
                  insertLength = elem.getLength();
                break;
            case S : // clipped bases are in the read but not on the reference
                baseIdx[i] += elem.getLength();
                break;
            case M :                  
            case EQ :
            case X :
                  for(int j=0; j<elem.getLength(); ++j)  //copy barcode
                  {
                    seqs[i][seqIdx[i]] = readBases[baseIdx[i]];
                    // The post-increments must come after the base copy on the line above, because
                    // both lines read the same baseIdx and seqIdx values.
                    quals[i][seqIdx[i]++] = baseQuals[baseIdx[i]++]; //need to increase in same expression and can't before that we copy quals
                  }   
                  elementLength += elem.getLength();
                  elementOperator = operator;
                  break;
            case D : // don't advance position, immediately save
            case N :
                if (stop != positions[i])  
                {
                  // A deletion leaves zero bytes in the gapped sequence, which mergeByCounts
                  // treats as gaps.
                  seqIdx[i] += elem.getLength();  // fill spacer in sequence, 
                  elementLength += elem.getLength();
                }
                else // deletion ending at stop
                {
                  // A deletion at the boundary is used only when no match was seen in this
                  // segment, so matches take precedence.
                  if (null == elementOperator) 
                  {
                    elementOperator = operator;
                    elementLength = elem.getLength();
                  }
                }
                break;
            default:
                // other operators are ignored
          }
        }      
        if (null != elementOperator) 
        {
        switch (elementOperator)
        {
          case D:
            // Among barcodes, a deletion consensus keeps the shortest deletion, while a match
            // keeps the longest match length.
            if ((null == cigElementOperator) || (cigElementLength > elementLength) )
            {
              cigElementLength = elementLength;
              cigElementOperator = elementOperator;
            }
            break;
          case M:
            if (cigElementLength < elementLength) 
            {
              cigElementLength = elementLength;
              cigElementOperator = elementOperator;
            }
            break;
          default:
        }
        }
       
        // The consensus insertion is the shortest positive insertion among barcodes ending at this
        // boundary; -1 means none seen yet.
        if ((0<insertLength) && ((0 > cigInsertLength) || (cigInsertLength > insertLength))) 
        {
          cigInsertLength = insertLength;
        }
      }
    if (null != cigElementOperator) 
    {
      consensusCigar.add(new CigarElement(cigElementLength,cigElementOperator));
    }
    if (0 < cigInsertLength) 
    {
      consensusCigar.add(new CigarElement(cigInsertLength,CigarOperator.I)); 
    }
    start = stop;
    }
    // Threshold 1 means offset correction starts once more than one weight unit is present at a
    // position; only row 0, the bases, is used below.
    byte[][] partialMergedSeqs = mergeByCounts(seqs, quals, null, counts, 1);
    
    // Return observed barcode closest to partial consensus
    int bestDistance = 1 << 30;
    // Ties keep the earlier barcode, because only a strictly smaller distance replaces the current
    // choice.
    for ( int i=0; i<barcodes.size();i++)
    {
      SAMRecord record = barcodes.get(i).getRecord();
      byte[] readBases = record.getReadBases();
      
      int distance = BarcodeSplitter.editDistance(partialMergedSeqs[0],0,partialMergedSeqs[0].length,readBases);
      if (bestDistance > distance)
      {
        bestDistance = distance;
        result = record;
      }
    }
    return result;
  }
  
  /**
   * Clones the longest read, with the first one winning ties, and moves its start to the leftmost
   * alignment start among all barcodes; returns null if cloning fails. An empty list gives bestIdx
   * -1, and get(-1) throws.
   */
  private static SAMRecord createSAMRecordTemplate(ArrayList<InterpretedFlow> barcodes) 
  {
    // Create template from the longest read, starting at the leftmost position
    int maxLength = -1;
    int leftMost = 1 << 30;
    int rightMost = 0;
    int bestIdx = -1;
    SAMRecord record;
    
    for (int i=0; i<barcodes.size(); ++i)  
    {
      record = barcodes.get(i).getRecord();
      int length = record.getReadLength();
      if (length > maxLength)
      {
        maxLength = length;
        bestIdx = i;
      }
      int start = record.getAlignmentStart();
      if (leftMost > start)
        leftMost = start;
      if (rightMost < start +length)
        rightMost = start + length;
    }
    
    SAMRecord result;
    try 
    {
      // copy the longest record
      result = (SAMRecord) (barcodes.get(bestIdx).getRecord().clone());
    } 
    catch (CloneNotSupportedException e) 
    {
      e.printStackTrace();
      return null;
    }
    result.setAlignmentStart(leftMost);
    return result;
  }
  /**
   * Collect all positions of CIGAR string elements. Sort them, merge repetitive into one.
   * Then scan sorted positions and find all that have all the reads match at that position
   * @param barcodes Observed barcodes from the same cluster being merged
   * @return positions present in all cigars
   */
  private static ArrayList<AnnotatedCigarElement> findCommonCigarBoundaries(ArrayList<InterpretedFlow> barcodes) 
  {
    ArrayList<AnnotatedCigarElement> cigarBorders = new ArrayList<AnnotatedCigarElement>();
    for (int i = 0; i < barcodes.size(); ++i) 
    {
      SAMRecord record = barcodes.get(i).getRecord();
      Cigar cigar = record.getCigar();
      int iPos = record.getAlignmentStart();

      for (int cigElm = 0; cigElm < cigar.numCigarElements(); ++cigElm) 
      {
        CigarElement elem = cigar.getCigarElement(cigElm);
        int refLen = AnnotatedCigarElement.refCigarElementLength(elem);
        
        // Insertions consume no reference, so they add no boundary; each boundary is the reference
        // position just past its element.
        if (0 < refLen) // Not insertion
        {
          iPos += refLen;
          cigarBorders.add(new AnnotatedCigarElement(elem,iPos,i));
        }
      }
    }
    Collections.sort(cigarBorders);
    
    int nCurrentBorder = 1; 
    // Throws on an empty border list, so at least one barcode with a reference-consuming element
    // is required.
    AnnotatedCigarElement previousBorder = cigarBorders.get(0);
    ArrayList<AnnotatedCigarElement> finalCigarBorders = new ArrayList<AnnotatedCigarElement>();
    
    for (int iStart=0,iBorder = 1; iBorder<cigarBorders.size(); ++iBorder)
    {
      // A run closes when the position changes or when it already holds one border per barcode;
      // only a run of exactly barcodes.size() entries becomes a common boundary.
      if ((previousBorder.position != cigarBorders.get(iBorder).position) || (nCurrentBorder == barcodes.size())) // end of repeaditive sequence
      {
        if (nCurrentBorder==barcodes.size())// found sequence from iStart to iBorder
        {
          ArrayList<AnnotatedCigarElement> cigElts = new ArrayList<AnnotatedCigarElement>();
          int maxCounts = 0;
          AnnotatedCigarElement best = null;
          for ( int i = iStart; i<iBorder; i++)
          {
            // already have this type?
            AnnotatedCigarElement match = null;
            for (AnnotatedCigarElement el:cigElts) 
            {
              if (cigarBorders.get(i).isSameCigarElementAnnotated(el)) 
              {
                match = el;
                break;
              }
            }
            
            if (null == match) 
            {
              match = cigarBorders.get(i);
              cigElts.add(match);
            }
            // Equal elements are counted on the first of them; best is the most frequent one, the
            // earliest on ties.
            match.count++;
            if (maxCounts < match.count) 
            {
              maxCounts = match.count;
              best = match;
            }
          } 
          finalCigarBorders.add(best);  
        }
        
        previousBorder = cigarBorders.get(iBorder);
        nCurrentBorder=1;
        iStart = iBorder;
      } 
      else
      { 
        nCurrentBorder++;
      }
    }
    return finalCigarBorders;
  }

  /**
   * Performs an independent merging for each base by creating a counter array for each base letter.
   * Due to alignment errors (common to binary aligner), it may introduce dashes into final consensus,
   * and after removing dashes the resulting consensus may not be exactly the expected one.
   * 
   * @param seqs input sequences to merge
   * @param quals Quality values for base calls
   * @param starts unused
   * @param counts Count per sequence to be applied
   * @param consensusCountThreshold Total count that must be exceeded for a position to be added to the consensus
   * @return Byte array of two rows, identical length, first row is sequence, second row is Phred quality score
   */
  static byte[][] mergeByCounts(byte[] []seqs, byte[][] quals, int[]starts, int [] counts, final int consensusCountThreshold) {
    // starts is never read.
    int nSeqs = seqs.length;
    int maxLength = 0;

    for (int i = 0; i < seqs.length; ++i) {
      if (maxLength < seqs[i].length) maxLength = seqs[i].length;
    }

    // The output buffers hold twice the longest input because offset corrections with --index can
    // emit extra consensus positions.
    byte[] consensusBases = new byte[2*maxLength];
    byte[] consensusQuals = new byte[2*maxLength];
    // current position in each sequence
    int[] index = new int[seqs.length];
    // index of the next consensus base
    int consensusIdx = 0;
    boolean done = false;
    // Each pass emits at most one consensus base, taking the current non-gap byte of every
    // unfinished sequence.
    while (!done) {
      //accumulation of consensus for the current base
      int[] sum = new int[5];
      byte[] bestQ = new byte[5];
      // total count for all contributing letters at this location
      int total = 0;

      // Consensus counts. 
      int maxSum = 0;
      int bestIdx = 0;

      done = true;
      for (int s = 0; s < nSeqs; ++s) {
        // Check the end of sequence
        if (index[s]  >= seqs[s].length) continue;

        done = false; // Not at the end of sequence yet.
        // Skip gap (zero) positions
        if (0== seqs[s][index[s]]) {
          // A gap only advances that sequence and casts no vote in this pass.
          ++index[s];
          continue;
        }
        byte currentByte = seqs[s][index[s]];
        byte currentQual = quals[s][index[s]];
        int currentBaseNumber = b2i[currentByte & bMask];

        if (null != counts) { // use individual weights
          sum[currentBaseNumber] += counts[s];
          total += counts[s];
        } else {
          ++sum[currentBaseNumber];
          ++total;
        }

        if (currentQual > bestQ[currentBaseNumber]) {
          bestQ[currentBaseNumber] = currentQual;
        }
        // Ties go to the base that reached the maximum first; bestIdx records the sequence that
        // last raised the maximum.
        if (sum[currentBaseNumber] > maxSum)
        {
          maxSum = sum[currentBaseNumber];
          consensusBases[consensusIdx] = currentByte; 
          consensusQuals[consensusIdx] = bestQ[currentBaseNumber];
          bestIdx=s;
        }

        ++index[s];
      }
      // there has been disagreement - resolve offsets

      if (consensusCountThreshold < total) {
        // Scores are not used here; disagreeing sequences are shifted against the
        // sequence that last raised the consensus
        if (maxSum < total) {
          byte[] localReference = seqs[bestIdx];
          int localRefIdx = index[bestIdx] - 1;

          // offset to elminate dashes
          for (int s = 0; s < nSeqs; ++s) {
            int thisIdx = index[s] - 1;
            // After the increment, index[s]-1 is the byte just voted on, or a skipped gap or stale
            // byte for a sequence that did not vote.
            if (consensusBases[consensusIdx] != seqs[s][thisIdx]) {
              // Know known cases for now
              if ((localRefIdx+1 < localReference.length) && (thisIdx + 2 < seqs[s].length) &&
                      (localReference[localRefIdx]==seqs[s][thisIdx+1]) && (localReference[localRefIdx+1] == seqs[s][thisIdx+2]) )
                ++index[s];  // move current sequence, counted matches 
              else
                if ((localRefIdx+2 < localReference.length) && (thisIdx + 1 < seqs[s].length) && 
                        (localReference[localRefIdx+1]==seqs[s][thisIdx]) && (localReference[localRefIdx+2] == seqs[s][thisIdx+1]) ) 
                  --index[s]; // duplicate current base
                else
                {
                  int unresolved = 1; // unknown case, offsets are left as they are
                }
            }
          }
        }
      
      // The consensus index moves only when total exceeds the threshold, so a pass of gaps alone
      // emits nothing and is overwritten.
      consensusIdx++;
    }
    }

    byte[][] response = new byte[2][];

    // Both rows are trimmed to the number of emitted positions, so they have the same length.
    response[0] = Arrays.copyOf(consensusBases, consensusIdx);
    response[1] = Arrays.copyOf(consensusQuals, consensusIdx);

    return response;
  }

  static public void main(String [] argv) {
    String[] reads    = new String[] {"AAAGCTTCTATCCGATCA",	"AGAGACTTCTTCCGATCTC",	"AAAGACTTCTTCCGATC",};
    String[] quals = new String[] {"AAAGCTTCTATCCGATCA",	"AGAGACTTCTTCCGATCTC",	"AAAGACTTCTTCCGATC",};
    int[] counts = new int[] {1,2,4};
    
    byte [][] byteReads = new byte[reads.length][];
    byte [][] byteQuals = new byte[quals.length][];

    for (int i=0;i<reads.length;++i) {
      byteReads[i] = reads[i].getBytes();
      byteQuals[i] = quals[i].getBytes();
    }
    
    byte[][] result = null;
    
    // The merge is repeated only for timing; the result of the last run is printed.
    for (int iteration = 0; iteration < 1000; iteration++) {
      result = SequenceMerger.mergeByCounts(byteReads, byteQuals, null, counts, 0);
    }
    
    for (int i = 0; i < reads.length; ++i) {
      System.out.println(counts[i] + ": " + reads[i]);
    }
    System.out.println("m: " + new String(result[0]) + "\nq: " + new String(result[1]));
  }
    
}
