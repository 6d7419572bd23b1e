/*
 * Checks Base4Utils' packed encodings of bases. The base8 codes are compared between the
 * strand-specific encoders and the String and byte[] overloads. They are then counted for
 * mismatches, with and without a one-base indel. The int-array two-bit form is searched for the
 * index of its first differing base.
 */
package com.telvizo.locatit.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base4UtilsTest {
	@Test
	public void base8CodesCountMismatchesAndOneBaseIndels() {
		String capture = "TGTACGAAGCGCAGACGTCCAGGTC";
		String reverse = new String(SequenceUtils.reverseComplement(capture.getBytes()));
		// Encoding the reverse complement forward from the left must equal encoding the original
		// complemented and reversed from the right.
		assertEquals(Base4Utils.base8EncodeForwardLeft(reverse), Base4Utils.base8EncodeComplementAndReverseRight(capture));
		assertEquals(Base4Utils.base8EncodeForwardLeft(capture), Base4Utils.base8EncodeForwardLeft(capture.getBytes()));
		// slots past a short sequence hold 7
		assertEquals(0x7L, Base4Utils.base8EncodeForwardLeft("TGTACGAAGCGCAGACGTC") & 0x7L);

		long ref = Base4Utils.base8EncodeForwardLeft("TGTACGAAGCGCAGACGTCC");
		// A single substituted base (C to A at index 11) counts as one mismatch.
		assertEquals(1, Base4Utils.numberOfBase8Mismatches(Base4Utils.base8EncodeForwardLeft("TGTACGAAGCGAAGACGTCC"), ref));
		// a base deleted from or inserted into the query
		assertEquals(1, Base4Utils.numberOfBase8MismatchesWithIndel(Base4Utils.base8EncodeForwardLeft("TGTACAAGCGCAGACGTCCC"), ref));
		assertEquals(1, Base4Utils.numberOfBase8MismatchesWithIndel(Base4Utils.base8EncodeForwardLeft("TGTACGTAAGCGCAGACGTC"), ref));
	}

	@Test
	public void firstBase4MismatchFindsALoneDifferingBase() {
		int[] reference = { 0, 0, 0 };
		// two bits a base, base 0 in the top bits of the first int
		assertEquals(0, Base4Utils.firstBase4Mismatch(new int[] { 1 << 30, 0, 0 }, reference));
		assertEquals(7, Base4Utils.firstBase4Mismatch(new int[] { 1 << 16, 0, 0 }, reference));
		assertEquals(23, Base4Utils.firstBase4Mismatch(new int[] { 0, 2 << 16, 0 }, reference));
	}
}
