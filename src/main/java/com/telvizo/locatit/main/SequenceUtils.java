package com.telvizo.locatit.main;

public class SequenceUtils
{

    static final int nMaxInsertions = 8, nMaxDeletions = 8;
      static final int quickCheckLength = 40;

    
    /**
     * Output is always upper case. Anything other than A, C, G or T in either case, including
     * ambiguity codes, becomes 'N'.
     */
    static final byte complementBase(byte b)
    {
    	// todo: ambiguity codes
    	//	    A	Adenine										A			Amino
    	//	    C	Cytosine									C			Keto
    	//	    G	Guanine										G			Purine
    	//	    T	T (or U)	Thymine							   (U)			Pyrimidine
    	//	    R	A or G		A or G							  A or G		Purine					
    	//	    Y	C or T(U)	C or T(U)						  C or T(U)		Pyrimidine
    	//	    M	A or C		A or C							  A or C	
    	//	    K	G or T(U)	G or T(U)						  G or T(U)
    	//	    S	C or G		C or G
    	//	    W	A or T(U)	A or T(U)						  A or T(U)		Weak
    	//	    B	C or G or T(U)	not A (B comes after A)		  C G T(U)  		
    	//	    D	A or G or T(U)	not C (D comes after C)		  A G T(U)  		
    	//	    H	A or C or T(U)	not G (H comes after G)		  A C T(U)  		
    	//	    V	A or C or G	not T (V comes after U/T; V is 
    	//					the letter after U)			  A C G	
    	//	    N	A or G or C or T(U)	anything				 A G C T(U)		
    	//	    -	gap of indeterminate length 
    	byte complement = 0;
    	switch (b) {
    	case 'A' : case 'a':
    		complement = 'T'; break;			
    	case 'C' : case 'c':
    		complement = 'G'; break;			
    	case 'G' : case 'g':
    		complement = 'C'; break;			
    	case 'T' : case 't':
    		complement = 'A'; break;			
    	default:
    		complement = 'N'; break;
    	}
    	return complement;
     }
    
    // accepts A, C, G, T or ambiguity codes
    public static byte[]  reverseComplement(byte[] seq) {
    	// Uses the same mapping as complementBase, so ambiguity codes come out as 'N'.
    	byte[] newSeq = new byte[seq.length];
    	
    	for ( int iFwd=0, iRev=seq.length-1; 0 <= iRev; ) {
    		switch (seq[iFwd++]) {
    		case 'A' : case 'a':
    			newSeq[iRev--] = 'T'; break;			
    		case 'C' : case 'c':
    			newSeq[iRev--] = 'G'; break;			
    		case 'G' : case 'g':
    			newSeq[iRev--] = 'C'; break;			
    		case 'T' : case 't':
    			newSeq[iRev--] = 'A'; break;
    		default:
    			newSeq[iRev--] = 'N'; break;
    		}
    	}
    	return newSeq;
    }
    
    static byte[] reverse(byte[] seq) {
    	byte[] newSeq = new byte[seq.length];
    	
    	for ( int iFwd=0, iRev=seq.length-1; 0 <= iRev; ) {
    		newSeq[iRev--] = seq[iFwd++];
    	}
    	return newSeq;
    }
    
    /**
     * Overwrites test in place with a diff track. It holds ' ' where the bases agree (ignoring
     * case) or either is 'N', the test base where they differ, and 'I' or 'D' where a shifted
     * alignment fits better. Both arrays are walked in step, so a shift moves test content rather
     * than the indices.
     */
    public static void showSequenceDiffs(byte[] ref, byte[] test) {
		if (null == ref || null == test) return; // length zero is cool!    	
		
        for (int iRef=0, iTest=0; iRef < ref.length && iTest < test.length; iRef++, iTest++) {
            // Clearing bit 0x20 makes the letter comparison case-insensitive.
            if  ( ((ref[iRef] & ~0x20) != (test[iTest] & ~0x20)) && 'N' != test[iTest] && 'N' != ref[iRef] ) {
            	
            	/* for matching reads, insertion/deletion patterns can be consistent. So, look for a 
            	 * register shift that makes the regions on either side match better than the highest-matching
            	 * site thus far. 
            	 */
            	int iDiff = 0, nDiffs = 1 << 29, nDiffsRef=0;
            	// Tries shifts of test from -8 to +8 over at most 40 ref bases; test positions
            	// before index 0 are skipped.
            	for (int iStep=-nMaxDeletions; iStep <= nMaxInsertions; iStep++) {
            		int iDiffs = 0, iMatches=0;
            		int k1, k2;
            		for (k1=iRef, k2=iTest+iStep; ! (k1 >= iRef + quickCheckLength || k1 >= ref.length || k2 >= test.length); k1++, k2++) {
            			if (k2 < 0) continue;
            			if ( (ref[k1] & ~0x20) != (test[k2] & ~0x20) && 'N' != test[k2]) {
            				iDiffs ++;
            			}
            			else iMatches ++;
            		}
            		if (0==iStep) {
                		nDiffsRef = iDiffs;
            		}
            		// Each shift costs its size, so 3 diffs at shift -2 score 5. A shift only
            		// counts if its diffs are under half its matches, and ties keep the earlier,
            		// more negative shift.
            		int weightedDiffs=  iStep >= 0 ? iStep : -iStep;
            		if ( iDiffs + weightedDiffs < nDiffs  && ( (iDiffs)  < (iMatches/2)) ) {
            			nDiffs = iDiffs + weightedDiffs;
           				iDiff = iStep;
            		}
            	}
            	// Accepted only if the score is below 13 and below the unshifted diff count.
            	if (nDiffs < 13 && nDiffs < nDiffsRef ) { // did we find a better register shift in the smallest number of differences?
            		
            		// Shifts the rest of test right by -iDiff, leaving the 'D' and blanks in the
            		// gap.
            		if (iDiff < 0 
            			&& nDiffs < test.length - iTest - 1  
            			&& -iDiff < test.length - iTest - 1) 
            		{ // case deletion? (or excess insertion to compensate)  
            			test[iTest] = 'D';
            			int iTest2 = test.length -1;
            			for ( ; iTest2 > iTest - iDiff; iTest2--) test[iTest2] = test[iTest2+iDiff];
            			for ( ; iTest2 > iTest; iTest2--) test[iTest2] = ' ';
            		}
            		// Shifts the rest of test left by iDiff and pads the tail with blanks.
            		if (iDiff > 0 && nDiffs < ref.length - iRef - 1) { // insertion
            			test[iTest] = 'I';
            			int iTest2 = iTest + 1;
            			for ( ; iTest2 < test.length - iDiff; iTest2++) test[iTest2] = test[iTest2+iDiff];
            			for (iTest2 = test.length - iDiff; iTest2 < test.length; iTest2++) test[iTest2] = ' ';
            		}
            	}
            }
            else test[iTest] = ' ';
        }
    }
    
    
    // simple method that constructs cigar string from alignment of two strings
    public static String createCigarString(byte[] ref, int iRefFirst, byte[] test) {
    	CigarData cigar = CigarData.createCigar(ref, iRefFirst, test);
    	return cigar.toString();
    }
    

    /**
     * Self-test: a cigar rebuilt from its own string must have the same ops and lengths;
     * mismatches go to stderr.
     */
    public static void main(String[] args)  {
    	String ref, query;
    	
    	ref= "ACGTACGTACGTACGTA";
    	query="AGTACGTACGTACGTATTT";
    	
    	byte[] refBytes = ref.getBytes();
    	byte[] queryBytes = query.getBytes();
    	
    	// Identical sequences must give edit distance 0.
    	CigarData cigarEq = CigarData.createCigar(refBytes, 0, refBytes);
    	if (0 != cigarEq.editDistance) System.err.println("Error in cigar parsing: " + cigarEq + " expected no edit distance ");
    	
    	CigarData cigarA = CigarData.createCigar(refBytes, 0, queryBytes);
    	String cigarString = cigarA.toString();
    	
    	CigarData cigarB = new CigarData(cigarString);
    	if (cigarA.getNOps() != cigarB.getNOps() ) System.err.println("Error in cigar parsing: " + cigarA + " != " + cigarB);
    	for (int i=0; i< cigarB.getNOps(); i++) {
    		if (cigarA.getOpI(i) != cigarB.getOpI(i) ) System.err.println("Error in cigar parsing: " + cigarA + " != " + cigarB + " at op " + i);
    		if (cigarA.getLengthI(i) != cigarB.getLengthI(i) ) System.err.println("Error in cigar parsing: " + cigarA + " != " + cigarB + " at op " + i);
    	}
    	
    	showSequenceDiffs(refBytes, queryBytes);
    	
    	String diff = new String(queryBytes);
    	System.out.println("Result:\n"+ ref +"\n"+ diff +" " + cigarA +"\n" + query);
    	
    	String ref2 =      "aattgggaggcagatctagagaactgaccagattcaggtCAGGATtttgtttgtttgtttgtttgtttgttttttgCACGACTGCTTCCCAAATGCTGTTTTTC";
    	String query2 =    "TAATNGGGAGGGAGATCTAGAGAACAGACCAGATTCAGGTCAGGATTTTGTTTGTTTGTTTGTTTGTTCTTNGCACGACTGCTTCCCAAATGCTGTTTTTC";
    	String query3 =    "TANNCNGGAGGCAGATCTAGAGAACTGACCAGATTCAGGTCAGGATTTTGTTtGTTTGTTTGTTNNTTTTTTGCANGACTNCTNCNCAAANGCNNTTTTTC";
    	
    	 	byte[] queryBytes2 = query2.getBytes();
    	
    	refBytes = ref2.getBytes();
    	CigarData cigar2 = CigarData.createCigar(refBytes, -1, queryBytes2);
       	System.out.println("read2 cigar w offset -1: " + cigar2);
    	cigar2 = CigarData.createCigar(refBytes, 3, queryBytes2);
       	System.out.println("read2 cigar w offset 3: " + cigar2);
   
       		
       	byte[] queryBytes3 = query3.getBytes();
     	cigar2 = CigarData.createCigar(refBytes, -1, queryBytes3);
       	System.out.println("read3 cigar w offset -1: " + cigar2);
    	cigar2 = CigarData.createCigar(refBytes, 3, queryBytes3);
       	System.out.println("read3 cigar w offset 3: " + cigar2);
    	
    	showSequenceDiffs(queryBytes2, queryBytes3);
    	
    	String diff3 = new String(queryBytes3);
    	// showSequenceDiffs overwrote queryBytes3, so it is reloaded before the reverse
    	// comparison.
    	queryBytes3 = query3.getBytes();
    	
    	showSequenceDiffs(queryBytes3, queryBytes2);
    	String diff2 = new String(queryBytes2);
    	
    	System.out.println("read2 vs. read3:\n"+ diff2 +"\n"+ diff3);
    	
    	showSequenceDiffs(refBytes, queryBytes3);
    	String diff3_2 = new String(queryBytes3);
    	System.out.println("ref2 vs. read3:\n"+ ref2 +"\n"+ diff3_2);

    }	
}
