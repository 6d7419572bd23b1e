/*
 * Describes how a test sequence aligns to a reference as CIGAR runs plus MD-tag elements, built
 * either by parsing CIGAR text or by createCigar walking both byte arrays, and rebuilds reference
 * bases from a read with refFromReadAndCigar. createCigar matches bases case-insensitively, lets a
 * test 'N' match anything, and at each disagreement scores trial shifts to choose mismatch,
 * insertion or deletion. It appends to the two element lists and to an edit distance, and toString
 * renders all three. Static helpers work on CIGAR and MD text directly: converting offsets,
 * measuring lengths, trimming either end and reading or computing the NM edit distance.
 */
package com.telvizo.locatit.main;

import java.util.ArrayList;

public class CigarData {
    /**
     * Operation letters stored in CigarElement.op; opNull, the zero char, marks an MD element that
     * is a plain match count with no letter after it, and is also what getOpI returns for an index
     * out of range.
     */
    final static char opM = 'M'; 
    final static char opD = 'D'; 
    final static char opI = 'I'; 
    final static char opS = 'S'; 
    final static char opNull = (char) 0; 
    
    /**
     * Bounds of the shift search in createCigar: a positive step skips test bases (insertion), a
     * negative step skips reference bases (deletion), and each trial shift compares at most
     * quickCheckLength reference bases.
     */
    final static int    nMaxInsertions = 8;
    final static int    nMaxDeletions = 8;
    final static int    quickCheckLength = 10;

    int    initialOffset = 0;     // shift applied when the front of the alignment was realigned
    /**
     * Values below zero mean unset, and toString then leaves out the NM field.
     */
    int    editDistance = -1;     // this is "uncooked" -- no account for leading Ss

    /**
     * Both lists are in alignment order. An MD element reads as n matching reference bases
     * followed by op: a mismatched reference letter, '^' with the deleted bases in value, or
     * opNull for a count with nothing after it.
     */
    ArrayList<CigarElement> cigarElements = new ArrayList<CigarElement>(); 
    ArrayList<MDElement>    mdElements    = new ArrayList<MDElement>(); 
    
    /**
     * One CIGAR run; addCig casts the length to short, so a run must fit that range.
     */
    public final class CigarElement {
        final short n;
        final char  op;
        CigarElement(short n_, char op_) {
            n = n_; op = op_;
        }
    }

    /**
     * One MD element; n is left mutable because refFromReadAndCigar lowers it on its own copies
     * when an M run ends partway through a match count.
     */
    public final class MDElement {
        short n;
        final char  op;
        final String value;
        MDElement(short n_, char op_, String value_) {
            n = n_; op = op_; value = value_;
        }
        MDElement(MDElement elem) {
            n = elem.n; op = elem.op; value = elem.value;
        }
    }

    public CigarData() { }
    
    /**
     * Characters at or below space end parsing, so tab-separated tags after the CIGAR are ignored;
     * characters below '=' (digits, '*' and other punctuation) are skipped; every other character,
     * '=' included, is an op whose length is the text since the previous op. For "19M2D122M9S",
     * 'M' parses "19", then 'D' parses "2", and so on.
     */
    public CigarData(String cigarString) {
        int idxOp, idxLength;
        
        // cigarstrings look like `40I71M39S' or `19M2D122M9S'
        idxLength = idxOp = 0;
        while (idxOp < cigarString.length()) {
            char op = cigarString.charAt(idxOp++);
            if (op <= ' ') {
                break; // trailing white space indicates end of string
                       // and tab indicates additional stuff after Cigar string
            }
            if (op < '=') {
                continue; // skip digits and '*'
            }
            // An op letter with no digits before it leaves an empty substring, which makes
            // parseInt throw NumberFormatException.
            int  n = Integer.parseInt(cigarString.substring(idxLength, idxOp - 1));
            addCig(n, op); 
            idxLength = idxOp;
        }
    }

    public void addCig(int n, char op) { 
        if (0 >= n) {
            return; // empty runs are not recorded
        }
        cigarElements.add(new CigarElement((short)n, op)); 
    }

    /**
     * Unlike addCig, a zero count is kept, because an element such as 0A, a mismatch with no
     * matches before it, still carries its letter; only negative counts are dropped.
     */
    public void addMD(int n, char op, String value) { 
        if (0 > n) {
            return; 
        }
        mdElements.add(new MDElement((short)n, op, value)); 
    }

    public void  setEditDistance(int editDistance_) { editDistance = editDistance_; }

    public int getEditDistance()  { return editDistance; }
    public int getOffset()       { return initialOffset; }

    public int getNOps()          { return cigarElements.size(); }
    /**
     * Out-of-range indexes give opNull here and -1 from getLengthI rather than throwing.
     */
    public char getOpI(int index) { 
        if (index >= cigarElements.size() || 0 > index) {
            return opNull;
        }
        return cigarElements.get(index).op; 
    }
    public int  getLengthI(int index) { 
        if (index >= cigarElements.size() || 0 > index) {
            return -1;
        }
        return cigarElements.get(index).n; 
    }

    /**
     * Counts reference bases covered by the MD data: a '^' element adds its deleted bases (the
     * length of value), a count-only element adds n, and a letter element adds n matches plus the
     * mismatched base. For elements 2A, 2, ^GT, 3 that is 3 + 2 + 2 + 3 = 10. Returns -1 when
     * there are no MD elements.
     */
    public int getReferenceLength() { 
        if (null == mdElements || 0 == mdElements.size()) {
            return -1;
        }
        int length = 0;
        for (MDElement elem : mdElements) {
            if ('^' == elem.op) {
                length += elem.value.length();
            } else if (opNull == elem.op) {
                length += elem.n;
            } else {
                length += 1 + elem.n;
            }
        }
        return length;
    } 
    
    @Override
    public String toString() { 
        // Writes the CIGAR runs, then a tab and the NM field when editDistance is set, then a tab
        // and an MD:Z field when there are MD elements; runs 5M 2D 3M with distance 3 and MD
        // elements 2A, 2, ^GT, 3 give "5M2D3M\tNM:i:3\tMD:Z:2A2^GT3".
        StringBuffer sb = new StringBuffer();
        for (CigarElement elem : cigarElements) {
            if (null == elem) {
                break;
            }
            sb.append(elem.n).append(elem.op);
        }
        if (0 <= editDistance) {
            sb.append('\t').append(EDIT_DIST_TAG).append(editDistance);
        }
        if (0 < mdElements.size()) {
            sb.append("\tMD:Z:");
            for (MDElement elem : mdElements) {
                if ('^' == elem.op) {
                    sb.append(elem.op).append(elem.value);
                } else if (opNull == elem.op) {
                    sb.append(elem.n);
                } else {
                    sb.append(elem.n).append(elem.op);
                }
            }
        }
        return sb.toString(); 
    }

    /**
    * CigarData.createCigar takes a byte array reference
    *   string and a byte array test string.  Either one or both
    *   can contain indels relative to a true reference string.
    *   It returns the Cigar data for the test string (it does not 
    *   actually do the S-W algorithm)
    *
    * @param ref       reference sequence
    * @param iRefFirst index in ref that should match front of test;
    *                  can be negative, the leading test bases are then soft-clipped
    * @param test      sequence to describe
    *
    * @return cigar data for test aligned to reference
    *
    **/

    public static CigarData createCigar(byte[] ref,
                                        int    iRefFirst,
                                        byte[] test) {
        int i, k, k1, currentTestOffset;
        CigarData cigar = new CigarData();

        if (null == ref || null == test) {
            return cigar;
        }

        // State of the walk: distance sums mismatches and inserted and deleted bases; currentCigar
        // is the length of the open run of currentOp, not yet added; currentMDSame counts matching
        // reference bases since the last MD element, or, during a deletion, the deleted bases.
        int distance         = 0; 
        int currentCigar     = 0; 
        int currentMDSame    = 0; 
        char currentOp       = opM;

        // A negative iRefFirst means the test starts before the reference: with -3 the first three
        // test bases are soft-clipped and test index 3 is compared with reference index 0.
        int testStart = iRefFirst  >= 0 ? 0 : -iRefFirst;
        int refStart  = iRefFirst  >= 0 ? iRefFirst : 0;

        if (0 > iRefFirst) {
            cigar.addCig(-iRefFirst, opS); 
        }

        // i and k advance together; the indel branches pre-adjust one of them so that after the
        // loop increment only the other has moved. The walk ends when either sequence runs out.
        for (k = testStart, i = refStart; i < ref.length && k < test.length; i++, k++) {
            // The first compared base never takes this fast path, so it always goes through the
            // shift probe, where a better-scoring shift can realign the start. Masking with 0xDF
            // clears the ASCII lowercase bit, so 'a' equals 'A'; only an 'N' in test, not in ref,
            // matches anything.
            if (testStart != k && ((ref[i] & 0xDF) == (test[k] & 0xDF) || 'N' == test[k])) {
                if (currentOp != opM) {
                    if (0 < currentCigar) {
                        cigar.addCig(currentCigar, currentOp); 
                        // Closing a deletion: i has already moved past the deleted bases, so they
                        // are ref[i-currentMDSame .. i-1]; they become a '^' element and the match
                        // count restarts at zero. Closing an insertion leaves currentMDSame alone,
                        // since inserted bases are absent from MD.
                        if (currentOp == opD) {
                            StringBuffer sb = new StringBuffer();
                            for (int ib = i - currentMDSame; ib < i; ib++) {
                                sb.append((char)ref[ib]);
                            }
                            cigar.addMD(currentMDSame, '^', sb.toString()); 
                            currentMDSame = 0;
                        }
                    }
                    currentOp = opM;
                    currentCigar = 0;
                }
                currentCigar++;
                currentMDSame++;
                continue;
            }
            int    iDiff = 0;
            // nDiffs starts far above any reachable score so the first eligible shift is taken;
            // nDiffsRef records the mismatch count at zero shift for the comparison after the
            // search.
            int    nDiffs = 0x20000000;
            int    nDiffsRef = 0;
            int    nDiffs1, nMatches;

            // try shifting test against ref to look for an indel
            for (int iStep = -nMaxDeletions; iStep <= nMaxInsertions; iStep++) {
                nDiffs1 = nMatches = 0;
                // Compares up to quickCheckLength reference bases from i against test shifted by
                // iStep, stopping at the end of either array; positions before the start of test
                // are skipped and counted as neither match nor mismatch.
                for (k1 = i, currentTestOffset = k + iStep;
                        k1 < i + quickCheckLength &&
                        k1 < ref.length && currentTestOffset < test.length;
                            k1++, currentTestOffset++) {

                    if (currentTestOffset < 0) {
                        continue;
                    }
                    if ((ref[k1] & 0xDF) != (test[currentTestOffset] & 0xDF) &&
                            'N' != test[currentTestOffset]) {
                        nDiffs1++;
                    } else {
                        nMatches++;
                    }
                }
                if (0 == iStep) {
                    nDiffsRef = nDiffs1;
                }
                int delta = iStep >= 0 ? iStep : -iStep;
                // A shift scores its mismatches plus its size and is eligible only when matches
                // outnumber mismatches; the strict comparison keeps the first best score, so with
                // equal scores the more negative step wins, for example -1 over +1.
                if (nDiffs1 + delta < nDiffs && nDiffs1 < nMatches) {
                    nDiffs = nDiffs1 + delta;
                    iDiff = iStep;
                }
            }
            // An indel is taken only when its score beats the plain mismatch count at zero shift:
            // if 6 of 10 bases differ unshifted but none differ at step +2, the score 2 is below 6
            // and a two-base insertion is recorded.
            if (nDiffs < nDiffsRef) {
                // propose to insert indel
                
                // at the front of the test string the shift may instead mean a shifted start;
                //   if the skipped bases mostly match, realign from the shifted start
                if (testStart == k) {
                    // For an insertion shift the reference start moves back by iDiff; for a
                    // deletion shift the test start moves back instead. If that puts the reference
                    // start below zero, the test start moves forward by the same amount and the
                    // reference start is clamped to zero.
                    int iRefFirst1 = refStart  + (iDiff >= 0 ? -iDiff : 0);
                    int testFirst1 = testStart + (iDiff >= 0 ?      0 : iDiff);
                    if (0 > iRefFirst1) {
                        testFirst1 -= iRefFirst1;
                        iRefFirst1  = 0;
                    }
                    nDiffs = nMatches = 0;
                    // Checks only the |iDiff| bases that the shifted start would add in front;
                    // test positions below zero are skipped.
                    for (k1 = iRefFirst1, currentTestOffset = testFirst1;
                            k1 < iRefFirst1+(iDiff >= 0 ? iDiff : -iDiff) && k1 < ref.length &&
                                currentTestOffset < test.length;
                                k1++, currentTestOffset++) {
    
                        if (currentTestOffset < 0) {
                            continue;
                        }
                        if ((ref[k1] & 0xDF) != (test[currentTestOffset] & 0xDF) &&
                                'N' != test[currentTestOffset]) {
                            nDiffs++;
                        } else {
                            nMatches++;
                        }
                    }
                    // Ties pass, including the case where nothing was compared. The alignment is
                    // then rebuilt from scratch with the start moved by -iDiff, so a +2 shift at
                    // iRefFirst 10 restarts at 8 and, if that call shifts no further, leaves
                    // initialOffset at -2. No indel is recorded at the front.
                    if (nMatches >= nDiffs) {
                        cigar = createCigar(ref, iRefFirst-iDiff, test);
                        // The shift found here adds to any shift the recursive call found, so
                        // nested realignments add up.
                        cigar.initialOffset -= iDiff;
                        return cigar;
                    }
                }

                // otherwise we are in the middle of string somewhere
                if (iDiff < 0) {
                    // Opening a deletion flushes the open run and records the matches so far as a
                    // count-only MD element, even a zero one; currentMDSame then counts the
                    // deleted reference bases so the '^' element can be cut from ref when the run
                    // closes.
                    if (currentOp != opD) {
                        if (0 < currentCigar) {
                            cigar.addCig(currentCigar, currentOp); 
                        }
                        cigar.addMD(currentMDSame, opNull, null); 
                        currentOp = opD;   // deletion in ref
                        currentCigar  = -iDiff; 
                        currentMDSame = -iDiff; 
                    } else {
                        currentCigar  += -iDiff; 
                        currentMDSame += -iDiff; 
                    }
                    // With iDiff -3, i gains 2 and k loses 1 here, so after the loop increment i
                    // has skipped three reference bases and test[k] is compared again against the
                    // base after the deletion.
                    i += -iDiff-1;  // don't forget there is i++ in loop
                    k--;
                    distance += -iDiff;
                } else if (iDiff > 0) {
                    // Opening an insertion flushes the open run but adds no MD element, because MD
                    // only describes reference bases.
                    if (currentOp != opI) {
                        if (0 < currentCigar) {
                            cigar.addCig(currentCigar, currentOp); 
                        }
                        currentOp = opI;   // insertion in test
                        currentCigar = iDiff;
                    } else {
                        currentCigar += iDiff;
                    }
                    // With iDiff 2, k gains 1 and i loses 1, so after the increment two test bases
                    // are skipped and ref[i] is compared again with the test base after them.
                    k += iDiff-1;  // don't forget there is increment at top of loop
                    i--;
                    distance += iDiff;
                }
            } else {
                // accept mismatch
                if (currentOp != opM) {
                    // A mismatch closes any open insertion or deletion, writing the '^' element
                    // for a deletion exactly as the match path does, then starts or extends an M
                    // run.
                    if (0 < currentCigar) {
                        cigar.addCig(currentCigar, currentOp); 
                        if (currentOp == opD) {
                            StringBuffer sb = new StringBuffer();
                            for (int ib = i - currentMDSame; ib < i; ib++) {
                                sb.append((char)ref[ib]);
                            }
                            cigar.addMD(currentMDSame, '^', sb.toString()); 
                            currentMDSame = 0;
                        }
                    }
                    currentOp = opM;
                    currentCigar = 0;
                }
                // The first compared base reaches here even when it matches, because it skipped
                // the fast path; it then counts as a match. Otherwise the mismatch adds one to
                // distance and an MD element holding the matches so far and the reference base as
                // written in ref, without case folding.
                if (testStart == k && ((ref[i] & 0xDF) == (test[k] & 0xDF) 
                        || 'N' == test[k])) {
                    currentMDSame++;
                } else {
                    distance++;
                    cigar.addMD(currentMDSame, (char)ref[i], null); 
                    currentMDSame = 0;
                }
                currentCigar++;
            }
        }
        // Flushes the last open run; a trailing deletion still yields its '^' element, and matches
        // left after the last MD element become a final count-only element.
        if (0 < currentCigar) {
            cigar.addCig(currentCigar, currentOp); 
            if (currentOp == opD) {
                StringBuffer sb = new StringBuffer();
                for (int ib = i - currentMDSame; ib < i; ib++) {
                    sb.append((char)ref[ib]);
                }
                cigar.addMD(currentMDSame, '^', sb.toString()); 
                currentMDSame = 0;
            }
        }
        if (0 < currentMDSame) {
            cigar.addMD(currentMDSame, opNull, null); 
        }
        // Test bases left after the reference ran out are soft-clipped at the end; soft clips add
        // nothing to distance.
        if (k < test.length) {
            cigar.addCig(test.length - k, opS); 
        }
        cigar.setEditDistance(distance);  // no cooked value for initial offset

        return cigar;
    }

    /**
    * refFromReadAndCigar returns an "original" or "good" ref sequence 
    *     string given a read string and the cigar and md tag data 
    *     associated with it.
    *     It returns a new byte array that is the reference recreated,
    *     or null when cigar or md tag data is missing.
    *
    * @param cigar  cigar and md tag data for string
    * @param read   read sequence
    *
    * @return reference sequence from read and cigar data (doesn't fix read, however)
    *
    **/    

    public static byte[] refFromReadAndCigar(CigarData cigar, byte[] read) {
        // Needs both CIGAR runs and MD elements. The output length comes from getReferenceLength,
        // and the loop stops as soon as that many bases are written, so runs after the last
        // reference base, such as a trailing S, are not visited.
        if (null == cigar.cigarElements || 0 == cigar.cigarElements.size()) {
            return null;
        }
        if (null == cigar.mdElements || 0 == cigar.mdElements.size()) {
            return null;
        }
        byte[] ref = new byte[cigar.getReferenceLength()];
        
        int i, iEl, iRead, iRef;
        int iCigEl, iMDEl;
        
        iCigEl = iMDEl = iRef = iRead = 0;
        
        // cigar could have beginning S which eats read but not ref
        if (opS == cigar.cigarElements.get(iCigEl).op) {
            // Only a leading S is checked; it moves the read index past the clipped bases without
            // touching the reference.
            iRead += cigar.cigarElements.get(iCigEl++).n;
        }
        
        // since we mess with the MDElement, save an original copy
        CigarData.MDElement[] myMDElts = new CigarData.MDElement[cigar.mdElements.size()];
        for (iEl = 0; iEl < myMDElts.length; iEl++) {
            myMDElts[iEl] = cigar.new MDElement(cigar.mdElements.get(iEl));
        }
        
        while (iRef < ref.length) {
            switch (cigar.cigarElements.get(iCigEl).op) {
                case opM:
                    int length = cigar.cigarElements.get(iCigEl).n;

                    while (iMDEl < myMDElts.length && '^' != myMDElts[iMDEl].op) {
                        CigarData.MDElement mdEl = myMDElts[iMDEl++];
                        for (i = 0; i < mdEl.n && 0 < length; i++, length--) {
                            ref[iRef++] = read[iRead++];
                        }
                        if (i == mdEl.n) {
                            // A count-only element, once used up, ends this M run's copying.
                            if (opNull == mdEl.op) {
                                break;
                            } 
                            ref[iRef++] = (byte)mdEl.op;
                            iRead++;
                            length--;
                            continue;
                        }
                        iMDEl--;
                        mdEl.n -= i;
                        break;
                    }
                    break;
                // A D run writes the deleted bases stored in the '^' element and leaves the read
                // index alone.
                case opD:
                    String refInsert = myMDElts[iMDEl++].value;
                    for (i = 0; i < refInsert.length(); i++) {
                        ref[iRef++] = (byte)refInsert.charAt(i);
                    }
                    break;
                case opI:
                    iRead += cigar.cigarElements.get(iCigEl).n;
                    break;
            }
            iCigEl++;
        }
        return ref;
    }

    /**
     * Returns the leading soft-clip length, but only when everything before the first 'S' in the
     * CIGAR field is digits: "12S20M" gives 12, while "20M5S" gives 0 because 'M' precedes the S.
     */
    static int seqLeftOffsetFromCigarString(String cigar) {
        if (null == cigar) {
            return 0;
        }
        
        int idx = cigar.indexOf('\t');
        if (0 > idx) {
            idx = cigar.length();
        }
        idx = cigar.substring(0, idx).indexOf('S');
        
        if (0 > idx) {
            return 0;
        }
        for (int i = 0; i < idx; i++) {
            char c = cigar.charAt(i);
            if ('0' > c || '9' < c) {
                return 0;  // order must be digits or S,
            }
        }
        return Integer.parseInt(cigar.substring(0, idx));
    }

    static int seqRightOffsetFromCigarString(String cigar) {
        if (null == cigar) {
            return 0;
        }
        
        int offset = seqLeftOffsetFromCigarString(cigar);
        int n = 0;

        int endIdx = cigar.indexOf('\t');
        if (0 > endIdx) {
            endIdx = cigar.length();
        }
        for (int i = 0; i < endIdx; i++) {
            char c = cigar.charAt(i);
            if ('0' <= c && '9' >= c) {
                n = 10*n + c - '0';
            } else {
                switch (c) {
                    case 'M' :
                        break;
                    case 'D' :
                        offset -= n;
                        break;
                    case 'I' :
                        offset += n;
                        break;
                    case 'S' :
                        break;
                }
                n = 0;
            }
        }
        return offset;
    }
    
    /**
     * Maps an offset along the reference from the alignment start to an offset in the read,
     * leading soft clip included. Runs are added whole until the reference position reaches
     * refOffset, then the overshoot is taken back from the read position only if that run consumed
     * read bases. For "5S10M2D10M", offset 4 ends in the 10M with overshoot 6, giving 15 - 6 = 9;
     * offset 11 falls inside the 2D and gives 15, the read base after the deletion. Returns -1
     * when refOffset lies past the CIGAR's reference span.
     */
    static int seqOffsetFromCigarString(String cigar, int refOffset) {
        if (null == cigar) {
            return 0;
        }
        if (0 > refOffset) {
            return -1;
        }
        
        int refPos = 0;
        int seqPos = 0;
        int n = 0;

        int endIdx = cigar.indexOf('\t');
        if (0 > endIdx) {
            endIdx = cigar.length();
        }
        for (int i = 0; i < endIdx; i++) {
            char c = cigar.charAt(i);
            if ('0' <= c && '9' >= c) {
                n = 10*n + c - '0';
            } else {
                int deltaSeqPos = 0;
                int deltaRefPos = 0;
                
                switch (c) {
                    case '=' :
                    case 'X' :
                    case 'M' :
                        deltaSeqPos = n;
                        deltaRefPos = n;
                        break;
                    case 'D' :
                    case 'N' :
                        deltaRefPos = n;
                        break;
                    case 'I' :
                    case 'S' :
                        deltaSeqPos = n;
                        break;
                }
                seqPos += deltaSeqPos;
                refPos += deltaRefPos;
                n = 0;
                if (refPos >= refOffset) {
                    // position within cigar op section only matters if the op consumes sequence
                    seqPos -= (0 == deltaSeqPos ? 0 : refPos - refOffset);
                    refPos = refOffset;
                    break;
                }
            }
        }
        if (refPos != refOffset) {
            return -1;
        }
        return seqPos;
    }

    /**
     * Mirrors seqOffsetFromCigarString: maps a read offset to a reference offset, backing out the
     * overshoot only when the crossing run consumed reference bases. For "5S10M2D10M", read offset
     * 8 lands in the 10M at 15 with overshoot 7, giving 10 - 7 = 3; read offsets inside the
     * leading 5S give 0. Returns -1 when seqOffset lies past the read length in the CIGAR.
     */
    static int refOffsetFromCigarString(String cigar, int seqOffset) {
        if (null == cigar) {
            return 0;
        }
        if (0 > seqOffset) {
            return -1;
        }
        
        int refPos = 0;
        int seqPos = 0;
        int n = 0;

        int endIdx = cigar.indexOf('\t');
        if (0 > endIdx) {
            endIdx = cigar.length();
        }
        for (int i = 0; i < endIdx; i++) {
            char c = cigar.charAt(i);
            if ('0' <= c && '9' >= c) {
                n = 10*n + c - '0';
            } else {
                int deltaSeqPos = 0;
                int deltaRefPos = 0;
                
                switch (c) {
                    case '=' :
                    case 'X' :
                    case 'M' :
                        deltaSeqPos = n;
                        deltaRefPos = n;
                        break;
                    case 'D' :
                    case 'N' :
                        deltaRefPos = n;
                        break;
                    case 'I' :
                    case 'S' :
                        deltaSeqPos = n;
                        break;
                }
                seqPos += deltaSeqPos;
                refPos += deltaRefPos;
                n = 0;
                if (seqPos >= seqOffset) {
                    // position within cigar op section only matters if the op consumes reference
                    refPos -= (0 == deltaRefPos ? 0 : seqPos - seqOffset);
                    seqPos = seqOffset;
                    break;
                }
            }
        }
        if (seqPos != seqOffset) {
            return -1;
        }
        return refPos;
    }
    
    /**
     * Soft-clips the first seqOffset read bases: runs are consumed until the read position reaches
     * seqOffset, then the output is seqOffset S, the unconsumed part of the crossing run if any,
     * and the rest of the CIGAR field unchanged. For "12S20M3D12M5I25M10S" and 36 the crossing run
     * is 12M with 8 left, giving "36S8M5I25M10S". An offset past the read length gives an empty
     * string, and 0 still writes a leading "0S".
     */
    static String shortenCigarStringLeft(String cigar, int seqOffset) {
        if (null == cigar) {
            return null;
        }
        if (0 > seqOffset) {
            return null;
        }
        
        int refPos = 0;
        int seqPos = 0;
        int n = 0;
        StringBuffer sb = new StringBuffer();

        int endIdx = cigar.indexOf('\t');
        if (0 > endIdx) {
            endIdx = cigar.length();
        }
        for (int i = 0; i < endIdx; i++) {
            char c = cigar.charAt(i);
            if ('0' <= c && '9' >= c) {
                n = 10*n + c - '0';
            } else {
                switch (c) {
                    case '=' :
                    case 'X' :
                    case 'M' :
                        seqPos += n;
                        refPos += n;
                        break;
                    case 'D' :
                        refPos += n;
                        break;
                    case 'I' :
                        seqPos += n;
                        break;
                    case 'N' :
                        refPos += n;
                        break;
                    case 'S' :
                        seqPos += n;
                        break;
                }
                if (seqPos >= seqOffset) {
                    int delta = seqPos - seqOffset;
                    sb.append(seqOffset).append('S');
                    if (0 < delta) {
                        sb.append(delta).append(c);
                    }
                    sb.append(cigar.substring(i+1, endIdx));
                    break;
                }
                n = 0;
            }
        }
        return sb.toString();
    }

    /**
     * Drops the first refOffset reference bases from an MD string. Digits build the pending count;
     * at a letter or '^' the count is added, plus one base for A, C, G or T, until the cut is
     * reached, and then the remainder of that element is written followed by the rest of the tag.
     * For "10A5^GT8", offset 4 gives "6A5^GT8" and offset 11 gives "5^GT8".
     */
    static String shortenMDTagLeft(String mdTag, int refOffset) {
        if (null == mdTag) {
            return null;
        }
        if (0 > refOffset) {
            return null;
        }
        
        int refPos = 0;
        int n = 0;
        StringBuffer sb = new StringBuffer();

        int endIdx = mdTag.length();
        for (int i = 0; i < endIdx; i++) {
            char c = mdTag.charAt(i);
            if ('0' <= c && '9' >= c) {
                n = 10*n + c - '0';
            } else { 
                
                refPos += n;
                switch (c) {
                    case 'A' :
                    case 'C' :
                    case 'G' :
                    case 'T' :
                        refPos++;
                        break;
                    case '^' :
                        break;
                }
                // A mismatch letter takes up one reference base that refPos has already counted, so
                // it is taken back out of the remaining match run; a cut right after the letter
                // drops it and goes on with the next element.
                if (refPos - ('^' == c ? 0 : 1) >= refOffset) {
                    int delta = refPos - ('^' == c ? 0 : 1) - refOffset;
                    sb.append(delta).append(c).append(mdTag.substring(i+1, endIdx));
                    return sb.toString();
                }
                n = 0;
            }
        }
        // A cut inside the trailing count leaves only its remainder: "10A5" with offset 13 gives
        // 16 - 13, written as "3".
        refPos += (0 == n ? 0 : n);
        int delta = refPos - refOffset;
        sb.append(delta);
        
        return sb.toString();
    }

    /**
     * like shortenCigarStringRight but if it cuts in the middle of an I, it just cuts it off,
     * reducing length
    **/
    static int validateCigarStringCut(String cigar, int seqLength) {
        if (null == cigar) {
            return 0;
        }
        if (0 > seqLength) {
            return 0;
        }
        
        int refPos = 0;
        int seqPos = 0;
        int n = 0;

        int endIdx = cigar.indexOf('\t');
        if (0 > endIdx) {
            endIdx = cigar.length();
        }
        for (int i = 0; i < endIdx; i++) {
            char c = cigar.charAt(i);
            if ('0' <= c && '9' >= c) {
                n = 10*n + c - '0';
            } else {
                int deltaSeqPos = 0;
                
                switch (c) {
                    case '=' :
                    case 'X' :
                    case 'M' :
                        deltaSeqPos = n;
                        refPos += n;
                        break;
                    case 'D' :
                        refPos += n;
                        break;
                    case 'I' :
                        deltaSeqPos = n;
                        break;
                    case 'N' :
                        refPos += n;
                        break;
                    case 'S' :
                        deltaSeqPos = n;
                        break;
                }
                seqPos += deltaSeqPos;
                
                if (seqPos >= seqLength) {
                    return ('I' == c ?Math.max(0, --seqPos - n) : seqLength);
                }
                n = 0;
            }
        }
        return seqPos;
    }
    
    /**
     * Keeps the first seqLength read bases and soft-clips the rest: runs are copied until one
     * reaches the cut, that run is shortened, later runs are skipped but still summed, and the
     * clip is the whole read length minus seqLength, so any trailing S is absorbed. A run ending
     * exactly at the cut is kept whole and runs after it, a D included, are not copied. From main,
     * "12S20M3D12M5I25M10S" cut at 36 gives "12S20M3D4M48S", and at 48 gives "12S20M3D12M4I36S".
     */
    static String shortenCigarStringRight(String cigar, int seqLength) {
        if (null == cigar) {
            return null;
        }
        if (0 > seqLength) {
            return null;
        }
        
        int refPos = 0;
        int seqPos = 0;
        int n = 0;
        StringBuffer sb = new StringBuffer();

        int endIdx = cigar.indexOf('\t');
        if (0 > endIdx) {
            endIdx = cigar.length();
        }
        
        boolean notSeenYet = true;
        
        for (int i = 0; i < endIdx; i++) {
            char c = cigar.charAt(i);
            if ('0' <= c && '9' >= c) {
                n = 10*n + c - '0';
            } else {
                switch (c) {
                    case '=' :
                    case 'X' :
                    case 'M' :
                        seqPos += n;
                        refPos += n;
                        break;
                    case 'D' :
                        refPos += n;
                        break;
                    case 'I' :
                        seqPos += n;
                        break;
                    case 'N' :
                        refPos += n;
                        break;
                    case 'S' :
                        seqPos += n;
                        break;
                }
                if (notSeenYet) { 
                    if (seqPos >= seqLength) {
                        int delta = n - (seqPos - seqLength);
                        if (0 < delta) {
                            sb.append(delta).append(c);
                        }
                        notSeenYet = false;
                    } else {
                        sb.append(n).append(c);
                    }
                }
                n = 0;
            }
        }
        sb.append(seqPos - seqLength).append('S');
        return sb.toString();
    }

    /**
     * Keeps the MD string up to refLength reference bases. The element that crosses the cut
     * contributes only its truncated match count, and its letter is dropped unless the cut falls
     * right after it.
     */
    static String shortenMDTagRight(String mdTag, int refLength) {
        if (null == mdTag) {
            return null;
        }
        if (0 > refLength) {
            return null;
        }
        
        int refPos = 0;
        int n = 0;
        StringBuffer sb = new StringBuffer();

        int endIdx = mdTag.length();
        for (int i = 0; i < endIdx; i++) {
            char c = mdTag.charAt(i);
            if ('0' <= c && '9' >= c) {
                n = 10*n + c - '0';
            } else { 
                refPos += n;
                switch (c) {
                    case 'A' :
                    case 'C' :
                    case 'G' :
                    case 'T' :
                        refPos++;
                        break;
                    case '^' :
                        break;
                }
                if (refPos >= refLength) {
                    // The '^' itself takes no base, so only a letter is taken back out of refPos.
                    // For "10A5^GT8": refLength 4 gives "4", 11 gives "10A0" and 16 gives "10A5".
                    int delta = n - (refPos - ('^' == c ? 0 : 1) - refLength);
                    if (n < delta) {
                        // the cut falls right after the mismatch letter, which is kept
                        sb.append(n).append(c).append(0);
                    } else if (0 != delta) {
                        sb.append(delta);
                    }
                    return sb.toString();
                }
                sb.append(n).append(c);
                n = 0;
            }
        }
        // A cut inside the trailing count keeps its first part: "10A5" cut at 13 gives "10A2".
        refPos += (0 == n ? 0 : n);
        int delta = n - (refPos - refLength);
        if (0 < delta) {
            sb.append(delta);
        }
        return sb.toString();
    }

    /**
     * Prefix of the SAM NM integer field; toString writes it and editDistanceFromCigarString
     * searches for it.
     */
    static final String  EDIT_DIST_TAG = "NM:i:";

    static public int editDistanceFromCigarAndMDTag(String cigar, String mdTag) {
        int nm = 0;
    
        for (int i = 0; i < mdTag.length(); i++) {
            char c = mdTag.charAt(i);
            switch (c) {
                case 'A' :
                case 'C' :
                case 'G' :
                case 'T' :
                    nm++;
                    break;
                default :
                    break;
            }
        }
        // Each search starts after the previous hit; when no 'I' remains indexOf gives -1, the
        // digit loop does nothing and the outer loop ends.
        for (int idx = 0; 0 <= idx; ) {
            idx = cigar.indexOf('I', idx+1);
            int scale = 1;
            // Digits before the 'I' are read right to left with a growing place value, so "12I"
            // adds 2 and then 10.
            for (int j = idx-1; j >= 0; j--) {
                char c = cigar.charAt(j);
                if (c < '0' || c > '9') {
                    break;
                }
                nm += scale * (c - '0');
                scale *= 10;
            }
        }
        return nm;
    }

    /**
     * Sums run lengths over the CIGAR field: reference-consuming runs (M, =, X, D, N) when option
     * is 'R', otherwise read-consuming runs (M, =, X, I, S). For main's CIGAR that is 60 and 84.
     */
    static int lengthFromCigarString(String cigar, char option) {
        if (null == cigar) {
            return 0;
        }
        
        int refPos = 0;
        int seqPos = 0;
        int n = 0;

        int endIdx = cigar.indexOf('\t');
        if (0 > endIdx) {
            endIdx = cigar.length();
        }
        for (int i = 0; i < endIdx; i++) {
            char c = cigar.charAt(i);
            if ('0' <= c && '9' >= c) {
                n = 10*n + c - '0';
            } else {
                switch (c) {
                    case '=' :
                    case 'X' :
                    case 'M' :
                        seqPos += n;
                        refPos += n;
                        break;
                    case 'D' :
                        refPos += n;
                        break;
                    case 'I' :
                        seqPos += n;
                        break;
                    case 'N' :
                        refPos += n;
                        break;
                    case 'S' :
                        seqPos += n;
                        break;
                }
                n = 0;
            }
        }
        if ('R' == option) {
            return refPos;
        }
        return seqPos;
    }

    /**
     * Reads the integer after "NM:i:" up to the next tab or the end, so "5M\tNM:i:3\tMD:Z:5" gives
     * 3; returns -1 when the field is absent, and non-numeric text throws NumberFormatException.
     */
    static int editDistanceFromCigarString(String cigar) {
        if (null == cigar) {
            return 0;
        }
        int idx = cigar.indexOf(EDIT_DIST_TAG);

        if (0 > idx) {
            return -1; // tag missing
        }
        idx += EDIT_DIST_TAG.length();
        int idx2 = cigar.indexOf("\t", idx);
        if (0 > idx2) {
            idx2 = cigar.length();
        }
        return Integer.parseInt(cigar.substring(idx, idx2));
    }
    
    /**
     * Prints the read and reference lengths of a sample CIGAR (84 and 60), then the CIGAR
     * soft-clipped on the left by 36, kept to 36 read bases, and kept to 48 (84 minus 36) read
     * bases.
     */
    public static void main(String[] argv) {
        String cigar1 = "12S20M3D12M5I25M10S";
        int    seqLength = lengthFromCigarString(cigar1, 'S');
        System.out.println(cigar1 + "\tlengthS: " + seqLength + 
                                    "\tlengthR: " + lengthFromCigarString(cigar1, 'R'));
        
        int offset;
        offset = 36;
        System.out.println("shortened left by  " + offset + ": " + shortenCigarStringLeft(cigar1, offset));
        System.out.println("shortened right to " + offset + ": " + shortenCigarStringRight(cigar1, offset));
        System.out.println("shortened right by " + offset + ": " + shortenCigarStringRight(cigar1, seqLength - offset));
    }
}
