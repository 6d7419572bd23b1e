package com.telvizo.barcodesplitter;

import java.util.Arrays;

public class FlowValueUtils {

    /**
     * Flow signal for a single base; a homopolymer of k bases reads about k * oneMerFlow +
     * flowOffset.
     */
    public static final short oneMerFlow=230;
    /**
     * Baseline signal of a flow with no incorporation; subtracted before dividing by oneMerFlow.
     */
    public static final short flowOffset = 22;

    /**
     * Builds the ideal flow trace for seq, one flow per flowOrder entry, stopping once every base
     * is consumed. flowOrder must hold at least 4 * seq.length() entries or this can index past
     * it.
     */
    static short[] flowSimulator(String seq, byte[] flowOrder) {
	// Upper bound of four flows per base; the result is trimmed to the flows actually used.
	short[] flow = new short[seq.length() * 4];
	int iBase = 0;
	int idx;

	for (idx = 0; idx < flow.length && iBase < seq.length(); idx++) {
	    if (flowOrder[idx] == (byte) seq.charAt(iBase)) {
		iBase++;
		// "AAC" on flows A,C gives 230+22+230 = 482 for A, then 252 for C.
		flow[idx] = oneMerFlow + flowOffset;
		while (iBase < seq.length() && flowOrder[idx] == (byte) seq.charAt(iBase)) {
		    iBase++;
		    flow[idx] += oneMerFlow;
		}
	    } else {
		flow[idx] = flowOffset;
	    }
	}
	return Arrays.copyOf(flow, idx);
    }

    /**
     * Sums per-flow homopolymer count differences over the shared prefix except the last flow.
     * Both arrays must be non-empty.
     */
    static int flowComputeDistance(short[] test, short[] referenceFlow) {
	int distance = 0;
	int idx;
	for (idx = 0; idx < test.length - 1 && idx < referenceFlow.length - 1; idx++) {
	    // Rounds (value - offset) / oneMerFlow to the nearest count, e.g. 482 -> 2.
	    int nR = (int)(0.5 + ((float)(referenceFlow[idx] - flowOffset) / ((float)oneMerFlow)));
	    int nT = (int)(0.5 + ((float)(test[idx] - flowOffset) / ((float)oneMerFlow)));

	    int iDist = nR > nT ? nR - nT : nT - nR;
	    distance += iDist;
	}
	// The last compared flow only counts when the reference is higher, so a test trace that runs
	// longer there costs nothing.
	if (referenceFlow[idx] > test[idx]) {
	    int nR = (int)(0.5 + ((float)(referenceFlow[idx] - flowOffset) / ((float)oneMerFlow)));
	    int nT = (int)(0.5 + ((float)(test[idx] - flowOffset) / ((float)oneMerFlow)));

	    int iDist = nR - nT;
	    distance += iDist;
	}

	return distance;
    }


    public static final int base4Mask = 7;
    // indexed by (base & base4Mask): A->0, C->1, G->2, T->3
    public static final int[] fourBase = {0, 0, 0, 1, 3, 0, 0, 2};

    /**
     * Estimates how many bases flowValue stands for by finding the read homopolymer whose flow
     * value is closest to it; an exact match returns at once.
     */
    static int numBasesFromRecord(byte base, short flowValue, byte[] flowOrder, short[] flowValues, byte[] readBases, int firstBaseIndex) {
	short bestFlowValue = 0;
	int bestMultiplicity = -1;
	int bestScore = 1 << 30;
	short maxNoBaseFlow = 0;

	int baseIndex;
	// Skips the leading homopolymer, which belongs to firstBaseIndex.
	for (baseIndex = 1; baseIndex < readBases.length && readBases[baseIndex] == readBases[0]; baseIndex ++); //skip first
	int flowIndex = firstBaseIndex+1;
	while(baseIndex < readBases.length) {
	    //jump to corresponding flow cell
	    byte b = readBases[baseIndex];
                // Advances to the next flow of base b, tracking the largest signal seen on flows
                // that carry no read base.
                for (; flowIndex < flowValues.length && flowOrder[flowIndex] != b; flowIndex++) {
                    if (maxNoBaseFlow < flowValues[flowIndex]) {
                        maxNoBaseFlow = flowValues[flowIndex];
                    }
                }
	    int multiplicity = 0;
	    // compute multiplicity
	    while (baseIndex < readBases.length && b == readBases[baseIndex]) {
		baseIndex += 1;
		multiplicity += 1;
	    }
	    // If flowValues runs out before b is found, flowIndex equals its length and this throws.
	    int dist = Math.abs(flowValues[flowIndex] - flowValue);

	    if (0 == dist) {
		return multiplicity;
	    }
	    if (dist < bestScore) {
		bestFlowValue = flowValues[flowIndex];
		bestScore = dist;
		bestMultiplicity = multiplicity;
	    }
	    flowIndex += 1; // increment after computing distance so that if a match is found, flowIndex needs not be decremented
	}
	// no exact match found

	if (flowValue <= maxNoBaseFlow) {
	    return 0;
	} else if (Math.abs(bestFlowValue-flowValue) < 28) { //possibly a mutation in the barcode
	    if (bestMultiplicity != (int)(0.5 + (float)(flowValue - flowOffset) / ((float)oneMerFlow))) {
		int i = 0;
	    }
	    return bestMultiplicity;
	} else { // likely indel
	    // Otherwise falls back to rounding the signal with the default model.
	    return (int)(0.5 + (float)(flowValue - flowOffset) / ((float)oneMerFlow));
	}
    }

    public static int nBins = 1;
    public static double[] dbgValues = new double[nBins];
    public static double[] dbgVSqrs = new double[nBins];
    public static double[] dbgCounts = new double[nBins];

    /**
     * Calls bases from flow values, at most maxReconstructedLength of them. Since values stays
     * null, the default offset/unit model is always used.
     */
    static String reconstructSequenceFromFlow(byte[] flowOrder, short[] flowValues, int maxReconstructedLength) {
	StringBuffer reconstructedSeqSB = new StringBuffer();
	int recIdx = 0;
	int[] values = null;
	int idx;
	int prevBase = -1;
	boolean[] seen = new boolean[4]; //A/C/G/T
	for (idx = 0; idx < flowValues.length; idx++) {
	    int n = 0;
	    byte b = flowOrder[idx];
	    int iBase= fourBase[b & base4Mask];
	    if (null !=values) {
		n = (int)(0.5 + ((double)flowValues[idx] - values[0]) / (values[1] - values[0])); // estimate number of bases using the flowvalues
	    } else { //defaults
		n = (int)(0.5 + (float)(flowValues[idx] - flowOffset) / ((float)oneMerFlow));
	    }
	    if (0 < n) { // a base is present
		// A repeat signal on the same base as the last call is dropped rather than added as a new
		// homopolymer.
		if (iBase == prevBase) // skip this flow, it will be treated in the next one
		    continue;
		// A base already seen empty since the last call is ignored until another base is called.
		if (seen[iBase]) // if base is not generating signal then it was skipped
		    continue;
		prevBase = iBase;
		for(int i=0;i<4;i++) seen[i] = false;
	    } else { // no base, skip flow cell
		seen[iBase] = true;
	    }
	    for (int ib = 0; ib < n; ib++) {
		reconstructedSeqSB.append((char) b);
		if (++recIdx >= maxReconstructedLength) {
		    break;
		}
	    }
	    if (recIdx >= maxReconstructedLength) {
		break;
	    }
	}
	return reconstructedSeqSB.toString();

    }

    public static int safetyLength = 5;

    /**
     * Like reconstructSequenceFromFlow but with the caller's unit and baseline, snapping counts to
     * the sample barcode while inside it. Returns null when too few bases were called.
     */
    public static InterpretedFlow reconstructMolecularBarcodeFromFlow(byte[] flowOrder, short[] flowValues, String sampleBarcode,
	    int molecularBarcodeLength, String darkBases, int flowModelUnit, int flowModelBaseLine) {

	// Room for barcodes, dark bases and safetyLength extra bases.
	int maxReconstructedLength = sampleBarcode.length()+molecularBarcodeLength+ darkBases.length() + safetyLength;
	InterpretedFlow interpretedFlow = new InterpretedFlow(maxReconstructedLength);
	int recIdx = 0;
	boolean firstError = true;

	int idx;
	int prevBase = -1;
	for (idx = 0; idx < flowValues.length; idx++) {
	    int n = 0;
	    int m = -1;
	    byte b = flowOrder[idx];
	    int iBase= fourBase[b & base4Mask];
	    float ratio = (float)(flowValues[idx] - flowModelBaseLine) / ((float)flowModelUnit);
	    n = (int)(0.5 + ratio );
	    if (0 < n) { // a base is present
		if (iBase == prevBase) // skip this flow, it will be treated in the next one
		    continue;
		prevBase = iBase;
	    }
	    // Only applies while at least two sample barcode bases remain uncalled.
	    if (recIdx < sampleBarcode.length() - 1) {
		// if predicted based on sample barcode agrees with where we are
		int recIdx2 = recIdx;
		// m counts how many consecutive sample barcode bases from recIdx equal b.
		for (m = 0; recIdx2 < sampleBarcode.length() && (char)b == sampleBarcode.charAt(recIdx2++);) m +=1;
		// if reported multiplicity is nonzero, but different from what we observe
		if (1 <= m && m != n && 1.0f > Math.abs(m-ratio)) {
		    n = m; // stick to the expected multiplicity
		}
	    }
	    if (firstError && recIdx < sampleBarcode.length()-1 && m != n) {
		float error = ratio - (float)m;
		String errormsg = ""+(char)b+"("+idx+"/"+recIdx+"): "+error + " error on "+flowValues[idx];
		firstError = false;
	    }
	    interpretedFlow.add(b, ratio);
	    recIdx += n;
	    if (recIdx >= maxReconstructedLength) {
		break;
	    }
	}
	// Accepts a read that ends up to safetyLength bases short of the expected total.
	if (recIdx < sampleBarcode.length()+molecularBarcodeLength+ darkBases.length() - safetyLength) {
	    return null;
	}
	if (idx == flowValues.length) {
	    int i = 1;
	}
	return interpretedFlow;

    }

}
