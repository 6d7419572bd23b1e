/*
 * Stores a read's flow signals as (base, ratio) slots and also a base string in which each flow
 * adds its base rounded-ratio times. sbIndexes maps each position of that string to the slot count
 * at the time it was written, so a window set by setBounds on the string can be traced back to
 * flows. isSame compares two windows flow by flow within a signal tolerance. The record-only
 * constructor leaves the arrays null, so add and the string methods work only on instances built
 * with a size.
 */
package com.telvizo.barcodesplitter;

import net.sf.samtools.SAMRecord;

public final class InterpretedFlow {
    public final byte[] bases;
    public final float[] ratios;
    public int nRatios = 0;
    private final StringBuffer sb;
    private final int[] sbIndexes;
    public int start=-1, stop=-1, recordStart = -1;
    private SAMRecord record;
    public int mbcGroup=-1;

    public final static float minRatio =1f/3f;
    public final static float ratioTolerance = 0.75f;

    InterpretedFlow(SAMRecord record_) {
	bases = null;
	ratios = null;
	sb = null;
	sbIndexes = null;
	record = record_;
    }
    InterpretedFlow(int maxN) {
	bases = new byte[maxN];
	ratios = new float[maxN];
	sb = new StringBuffer();
	sbIndexes = new int[4*maxN];
    }
    /**
     * Appends round(ratio) copies of base (1.6 gives two, 0.3 gives none), each tagged with the
     * current slot count; the slot itself is kept only above minRatio and while space remains, and
     * its index is returned, otherwise -1.
     */
    public int add(byte base, float ratio) {
	int nb = (int)(0.5+ratio);
	for(int i=0;i<nb;i++) {
	    sbIndexes[sb.length()]=nRatios;
	    sb.append((char)base);
	}
	if (minRatio < ratio && nRatios<bases.length) {
	    bases[nRatios] = base;
	    ratios[nRatios] = ratio;

	    return nRatios++;
	}

	return -1;
    }

    @Override
    public String toString() {

	return sb.toString();
    }

    public void setBounds(int _start, int _stop, int _recordStart){ start= _start;stop=_stop; recordStart=_recordStart;}

    /**
     * Gives -1 until both bounds have been set.
     */
    public int length() {return (0<=stop && 0<=start) ?stop - start : -1;}

    /**
     * Null also when recordStart is 0, not only when it is unset.
     */
    public byte[] getRecordBeginning() {
	return 0<recordStart ?  sb.substring(recordStart).getBytes() : null;
    }

    public char charAt(int index) {
	return sb.charAt(start+index);
    }

    public byte[] getBytes() {
	return start<stop ?  sb.substring(start, stop).getBytes() : null;
    }

    public boolean isSame(InterpretedFlow flow2) {

	if (0<=start && 0<=flow2.start && stop >= start && flow2.stop >= flow2.start) {
	    int idx1=sbIndexes[start];
	    int idx2=flow2.sbIndexes[flow2.start];
	    int limit1 =sbIndexes[stop-1];
	    int limit2 =flow2.sbIndexes[flow2.stop-1];

	    // Walks both slot lists in step, from the slots behind each window's first and last
	    // characters; on a base mismatch it first skips flows below 0.5, which add no character,
	    // then tries to align a skipped weak flow on one side with the other side's next strong
	    // flow.
	    while (idx1 <= limit1 && idx2 <= limit2) {
		if (bases[idx1] != flow2.bases[idx2]) {
		    // account for 0.5's
		    int idx1b = idx1, idx2b = idx2;
		    while (idx1b <= limit1 && 0.5 > ratios[idx1b]) idx1b++;
		    while (idx2b <= limit2 && 0.5 > flow2.ratios[idx2b]) idx2b++;
		    if (bases[idx1b] != flow2.bases[idx2b]) {
			boolean noMatch = true;
			// is this just a shifted histogram?
			for (int idx1c= idx1; idx1c<idx1b; idx1c++)
			    if (bases[idx1c] == flow2.bases[idx2b] && ratioTolerance >= Math.abs(ratios[idx1c]-flow2.ratios[idx2b])) {
				idx1 = idx1c;
				idx2 = idx2b;
				noMatch=false;
				break;
			    }
			if (noMatch)
			    for (int idx2c= idx2; idx2c<idx2b; idx2c++)
				if (bases[idx1b] == flow2.bases[idx2c] && ratioTolerance >= Math.abs(ratios[idx1b]-flow2.ratios[idx2c])) {
				    idx1 = idx1b;
				    idx2 = idx2c;
				    noMatch=false;
				    break;
				}
			if (noMatch)
			    return false;
		    } else {
			// the weak flows are skipped
			idx1 = idx1b;
			idx2 = idx2b;
		    }
		}
		// Aligned slots must agree within ratioTolerance: 1.2 against 1.9 passes, 1.0 against 1.8
		// fails.
		if (ratioTolerance < Math.abs(ratios[idx1++] - flow2.ratios[idx2++])) return false;
	    }
	    return true;
	}
	return false;
    }

    SAMRecord getRecord() {return record; }

    void setRecord(SAMRecord record) {
	this.record = record;
    }

}
