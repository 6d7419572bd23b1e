/*
 * Checks that CigarData.createCigar produces the expected CIGAR, NM and MD text for reads with
 * deletions and mismatches. It also checks that refFromReadAndCigar rebuilds the reference from
 * the read and CIGAR. The remaining tests cover the offset reported when the start is realigned,
 * and cutting an MD tag at a mismatch.
 */
package com.telvizo.locatit.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CigarDataTest {
	/**
	 * Aligns from reference offset 0, compares the text form, then rebuilds the reference as a
	 * round-trip check.
	 */
	static void assertCigarAndRebuild(String ref, String test, String expected) {
		CigarData cigar = CigarData.createCigar(ref.getBytes(), 0, test.getBytes());
		assertEquals(expected, cigar.toString());
		assertEquals(ref, new String(CigarData.refFromReadAndCigar(cigar, test.getBytes())));
	}

	@Test
	public void deletionsGiveTheirWholeMDAndTheReferenceIsRebuilt() {
		// a deletion followed by a mismatch
		assertCigarAndRebuild("ACGTTGCAAGCTTCGATCGGATCCTAGCTAGGCTAAGCTT", "ACGTTGCAAGCTTCGATCAATCCTAGCTAGGCTAAGCTT",
				"18M1D21M\tNM:i:2\tMD:Z:18^G0G20");
		// a deletion that grows over several steps
		assertCigarAndRebuild("AAAACGGGGCATCCCCATAGAGAGATATGGAGC", "AAAACGGGGCATCATAGAGAGACATGGAGC",
				"13M3D17M\tNM:i:4\tMD:Z:13^CCC9T7");
	}

	@Test
	public void nestedRealignmentOfTheStartAddsItsShifts() {
		// Starting from offset -1, the read ends up placed 4 bases into the reference, with two
		// mismatches.
		CigarData cigar = CigarData.createCigar("CGCCGGTTGGAGCTATTCCTAAAAGG".getBytes(), -1, "CCGGTGGAGCTATTCCTAAAAGG".getBytes());

		assertEquals("23M\tNM:i:2\tMD:Z:1G1T19", cigar.toString());
		assertEquals(4, cigar.getOffset());
	}

	@Test
	public void mdTagsCutRightAfterAMismatchKeepTheirMismatch() {
		// 5 matches, a mismatch, 10 matches: the cut after the mismatch leaves 10 on the right
		assertEquals("10", CigarData.shortenMDTagLeft("5A10", 6));
		assertEquals("5A0", CigarData.shortenMDTagRight("5A10", 6));
	}
}
