package com.telvizo.locatit.main;

import java.util.Arrays;

/***************************************************************************
 * <strong>Name:</strong> Base4Utils.java<br>
 * <strong>Description:</strong>  Utility class to handle binary-encoded sequences.
 *
 * <h2>Notes:</h2>
 * <pre>
 * Base 4 encodings use 2 bits per nucleotide (see fourBase), either packed
 * 16 per int left to right, or interleaved as nibbles holding one base from
 * each of two sequences (8 per int).
 *
 * Base 8 encodings use 3 bits per nucleotide (see octBase), 10 per int or
 * 20 per long, left-justified; the value 7 marks padding.
 * </pre>
 *
 ***************************************************************************/

public class Base4Utils {
	public static final int captureSize = 20;
	public static final int primaryStart = 4; // reflects 3 bit sequence tag
	public static final int primarySize = 16;
	
	public static final int base4Mask = 0x7;
	public static final int [] fourBase =          { 0,   0,   0,   1,   3,   0, 0, 2};
	public static final int [] fourBaseComplement = {0,   3,   0,   2,   0,   0, 0, 1};
	public static final char[] fourBaseToChar = { 'A', 'C', 'G', 'T' };
	/**
	 * For each nibble value, the bitwise complement of the nibble with its two 2-bit bases
	 * swapped, e.g. AC (0001) gives GT (1011).
	 */
	public static final int [] bitReversedComplemented =
		{ 15, 11, 7, 3, 14, 10, 6, 2, 13, 9, 5, 1, 12, 8, 4, 0 };

	/**
	 * Reverse complement for 2-bit encoding of A (0x0), C(0x1), G(0x2), T(0x3), N(0x4)
	 * @param val Encode query or reference.
	 * @return Reverse complement. (assuming the encoding bit quadruple is little-endian)
	 */
	int reverseComplement(int val) {

		// Each nibble holds two 2-bit bases; the table swaps the two bases and complements them,
		// and the nibbles themselves are swapped end for end.
		return   bitReversedComplemented[val & 0x0F]         << 28
			   | bitReversedComplemented[val >>> 4  & 0x0F]  << 24
			   | bitReversedComplemented[val >>> 8  & 0x0F]  << 20
			   | bitReversedComplemented[val >>> 12 & 0x0F] << 16
			   | bitReversedComplemented[val >>> 16 & 0x0F] << 12
			   | bitReversedComplemented[val >>> 20 & 0x0F] << 8
			   | bitReversedComplemented[val >>> 24 & 0x0F] << 4
			   | bitReversedComplemented[val >>> 28 & 0x0F];
	}
	
	/**
	 * Convert a binary encoded sequence to its reverse complement.
	 * @param val Long encoding of a sequence.
	 * @return Long encoding of sequence's reverse complement.
	 */
	long reverseComplement(long val) {
		
		// Reverses each 32-bit half and swaps the halves, so the whole 64 bits are reversed. The
		// lower half is masked so that its sign does not fill the upper half.
		return   (long) reverseComplement((int)(val & 0xFFFFFFFFL)) << 32
			   | (reverseComplement((int)(val >>> 32)) & 0xFFFFFFFFL);
	}

	/**
	 * Utility used to extract an encoded base from an encoded sequence.
	 * @param code Target encoded sequence.
	 * @param idx Index raw sequence, not encoded.
	 * @param parity Parity of index in encoded sequence, 0 for even parity, 1 for odd parity.
	 * @return Returns encoded value of nucleotide at specified parity in encoded sequence.
	 */

	static int getBase(int [] code, int idx, int parity) {
		// Eight 2-base nibbles per int, so idx / 8 picks the int and idx % 8 the nibble.
		int i1 = idx / 8;
		int i2 = idx % 8;

		// each slot is a 4-bit nibble holding two bases
		int shift;
		if (i1 < 2) {
			// Ints 0 and 1 hold 8 nibbles each; index 7 - i2 makes the first base the most
			// significant nibble, and parity 1 selects the nibble's upper 2-bit half.
			shift = (7 - i2)*4 + parity*2;
		} else {
			// From int 2 on only 4 nibbles are used, right-justified, matching the 20-base
			// encoders whose last int holds 4 pairs.
			shift = (3 - i2)*4 + parity*2;
		}
		return (code[i1] >>> shift) & 3;
	}
	
	/**
	 * Utility used to extract an encoded base from an encoded sequence; encoded sequence is either forward or reverse
	 * 
	 * @param code Target encoded sequence.
	 * @param idx Index raw sequence, not encoded.
	 * @return Returns encoded value of nucleotide at relevant position (always left-to-right) in encoded sequence.
	 */

	static int getBaseVarLength(int [] code, int idx) {
		int i1 = idx / 16;
		int i2 = idx % 16;

		// slot is a 2-bit pair
		int shift;
		// Sixteen 2-bit bases per int, left-justified: position 0 is the top two bits.
		shift = (15 - i2)*2;
		
		return (code[i1] >>> shift) & 3;
	}

	/**
	 * Utility used to set an encoded base for an encoded sequence.
	 * @param code Target encoded sequence.
	 * @param idx Index raw sequence, not encoded.
	 * @param parity Parity of index in encoded sequence, 0 for even parity, 1 for odd parity.
	 * @param val Value to set for the specific base.
	 */
	static void putBase(int [] code, int idx, int parity, int val) {

		int i1 = idx / 8;
		int i2 = idx % 8;
		
		int shift;
		if (i1 < 2) {
			shift = (7 - i2)*4 + parity*2;
		} else {
			shift = (3 - i2)*4 + parity*2;
		}
		
		// Clears the 2-bit slot before OR-ing, so val must be 0-3 or it spills into the
		// neighboring slot.
		code[i1] &= ~(3 << shift);
		code[i1] |=   val << shift;
	}
	
	static int editDistance(int [] ref, int [] seq, int parity) {
		// Both sequences are treated as exactly captureSize bases long.
		int length = captureSize;
		int [] costs = new int [length+1];
		for (int i = 0; i <= length; i++) {
		   int lastValue = i;
		   for (int j = 0; j <= length; j++) {
		     if (i == 0)
		       costs[j] = j;
		     else {
		       if (j > 0) {
		         int newValue = costs[j-1];
		         // Compares bases through getBase, so positions 0-19 of both encodings must be
		         // present.
		         if (getBase(ref, i-1, parity) != getBase(seq, j-1, parity))
		           newValue = Math.min(Math.min(newValue, lastValue),
		             costs[j]) + 1;
		         // Single-row edit distance: costs[j-1] takes the previous row's value before it
		         // is overwritten, and lastValue carries the diagonal.
		         costs[j-1] = lastValue;
		         lastValue = newValue;
		       }
		     }
		   }
		   if (i > 0)
		     costs[length] = lastValue;
		}
		return costs[length];
	}

	static int editDistanceVarLength(int [] ref, int [] seq, int comparisonLength) {
		int [] costs = new int [comparisonLength+1];
		for (int i = 0; i <= comparisonLength; i++) {
		   int lastValue = i;
		   for (int j = 0; j <= comparisonLength; j++) {
		     if (i == 0)
		       costs[j] = j;
		     else {
		       if (j > 0) {
		         int newValue = costs[j-1];
		         if (getBaseVarLength(ref, i-1) != getBaseVarLength(seq, j-1))
		           newValue = Math.min(Math.min(newValue, lastValue),
		             costs[j]) + 1;
		         costs[j-1] = lastValue;
		         lastValue = newValue;
		       }
		     }
		   }
		   if (i > 0)
		     costs[comparisonLength] = lastValue;
		}
		return costs[comparisonLength];
	}
	
	/*
	 * Static vars to generate stats regarding differences from reference.
	 */
	static int maxDiff = 0;
	static int [] stats = new int [32];
	static boolean verbose = false;

	static final int BARCODE_LENGTH = 10;

	/**
	 * Given two byte arrays, one of which is presumed to be the reference and the other the read, finds the differences between them.
	 *   
	 * @param ref Byte array containing reference bases.
	 * @param read Byte array containing  a read.
	 * @return Runs of mismatches as position:ref/read.
	 */
	static String showDifference(byte [] ref, byte [] read) {
		
		StringBuffer sb = new StringBuffer();
		StringBuffer sb1 = null;
		StringBuffer sb2 = null;
		
		int idx = -1;
		int iRef = 0;
		
		for (int i = 0; i < read.length; i++) {

			// iRef advances with i, so ref[iRef-1] below is ref[i]; ref must be at least as long
			// as read.
			if (read[iRef++] != ref[i]) {
				
				if (0 > idx) {
					idx = i;
					sb1 = new StringBuffer();
					sb2 = new StringBuffer();
				}
				
				sb1.append((char)(ref[iRef-1]));
				sb2.append((char)(read[i]));

			} else if (0 <= idx) {
				// A matching base closes the current mismatch run and writes it as
				// position:ref/read.
				sb.append(" ").append(idx)
				.append(":").append(sb1).append("/").append(sb2);
				idx = -1;
			}
		}
		// Writes a run still open at the end of the read.
		if (0 <= idx) {
			sb.append(" ").append(idx)
			.append(":").append(sb1).append("/").append(sb2);
			idx = -1;
		}
			
		return sb.toString();
	}

	/**
	 * Given a byte array containing encoded mismatches, generates a human-readable string.
	 * 
     * @param diffs  Triples of position, reference base and query base; a negative position ends the list.
	 * @return Human-readable string containing mappings for mismatches.
	 */
	static String showDifference(byte [] diffs) {
		
		if (null == diffs)
			return null;
		
		StringBuffer sb = new StringBuffer();
		
		int idx;
		
		for(int i = 0; i < diffs.length; i++) {
			
			// Each entry takes three bytes; i is advanced inside the loop, so the loop's own
			// increment steps to the next triple.
			idx = diffs[i++];
			
			// A negative position ends the list, except at the first entry, which is always
			// printed.
			if (0 != i && 0 > idx)
				break;
			
			char ref   = fourBaseToChar[diffs[i++]];
			char query = fourBaseToChar[diffs[i]];
			
			sb.append(" ").append(idx)
			.append(":").append(ref).append("/").append(query);
			
			idx = -1;
		}
			
		return sb.toString();
	}

	/**
	 * Decodes a quality score byte array read from a file.
	 * 
	 * @param qbytes  Byte array read from a file.
	 * @return Decoded quality score byte array.
	 */
	static byte [] decodeQuality(byte [] qbytes, int qualityBase) {
		
		if (null == qbytes)
			return null;

		byte maxQuality = 0;
		byte [] result = new byte [qbytes.length];
		for(int i = 0; i < qbytes.length; i++) {
			// Bytes below qualityBase or above 126 decode to quality 0.
			if (qualityBase <= qbytes[i] && 126 >= qbytes[i])
				result[i] = (byte) (qbytes[i] - qualityBase);
			else
				result[i] = 0;
			if (maxQuality < result[i]) {
				maxQuality = result[i];
			}
		}
		
		return result;
	}

	/**
	 * Given an array of encoded quality score values as byte, converts to ascii encoded quality score string.
	 * 
	 * @param q Byte array containing decoded quality score bases.
	 * @return Human-readable quality score string.
	 */
	static String qualToString(byte [] q, int qualityBase) {
		
		StringBuffer sb = new StringBuffer();
		int qualMin   = 0;
		// Qualities outside 0-90 print as '!'.
		int qualMax   = 90;
		for(int i = 0; i < q.length; i++)
			if (qualMin <= q[i] && q[i] <= qualMax)
				sb.append((char)(qualityBase + q[i]));
			else
				sb.append('!');
		
		return sb.toString();
	}
	/**
	 * Generates an integer where the least significant bit(s) denote the number of
	 * set bits in v.
	 * 
	 * @param v Input integer.
	 * @return Numbers of bits in v.
	 */
	
	static final int nBitsUp(int v) {
		   // Standard parallel bit count: sums bits pairwise, then per 4 bits, then per byte.
		   v = v - ((v >>> 1) & 0x55555555);                    // reuse input as temporary
		   v = (v & 0x33333333) + ((v >>> 2) & 0x33333333);     // temp
		   // Multiplying by 0x1010101 adds all four byte counts into the top byte.
		   return (((v + (v >>> 4)) & 0xF0F0F0F) * 0x1010101) >>> 24; // count
	}

	/**
	 * Generates an integer where the least significant bit(s) denote the number of
	 * set bits in v.
	 * 
	 * @param v Input long integer.
	 * @return Numbers of bits in v.
	 */
	
	static final int nBitsUp(long v) {
		   v = v - ((v >>> 1) & 0x5555555555555555L);                    // reuse input as temporary
		   v = (v & 0x3333333333333333L) + ((v >>> 2) & 0x3333333333333333L);     // temp
		   return ((int)(((v + (v >>> 4)) & 0xF0F0F0F0F0F0F0FL) * 0x0101010101010101L >>> 56)); // count
	}

	/**
	 * Counts set bits in v, assuming only the lower bit of each 2-bit pair can be set.
	 * 
	 * @param v Input integer.
	 * @return Numbers of bits in v.
	 */
	
	static final int nBitsUpOddBitsOnly(int v) {
		   // Skips the pairwise step, which is valid only when each 2-bit pair has at most its low
		   // bit set, as after the fold masks below.
		   v = (v & 0x33333333) + ((v >>> 2) & 0x33333333);     // temp
		   return (((v + (v >>> 4)) & 0xF0F0F0F) * 0x1010101) >>> 24; // count
	}


	/**
	 * Counts base mismatches for a pair of long integers where each 2-bit digit encodes one base.
	 *  
 	 * @param query The long value representation of a sequence to be queried.
  	 * @param ref The long value representation of a sequence to which the query is compared.
	 * @return The number of differences between the two long values.
	 */
	public static int numberOfBase4Mismatches(long query, long ref) {
		
		int count = 0;
		
		if (query != ref) {
			
			// xor to find the bits that are different, nucleotide by nucleotide
			long rawXOr = query ^ ref;
			
			// fold the upper bit of each base 4 digit onto its lower bit
			long intersection = ((((rawXOr & 0xAAAAAAAAAAAAAAAAL) >>> 1)) | rawXOr) & 0x5555555555555555L;

			// count up the number of differing base 4 digits
			count += nBitsUp(intersection);
		}
			
		return count;
	}

	/**
	 * Counts base mismatches over the first three ints of two encodings where each 2-bit digit
	 * encodes one base.
	 *  
 	 * @param query The binary encoded representation of a sequence to be queried.
  	 * @param ref The binary encoded representation of a sequence to which the query is compared.
	 * @return The number of differences between the two binary encodings.
	 */

	public static final int numberOfBase4Mismatches(int [] query, int [] ref) {

		int count = 0;

		// Only the first three ints are compared; bases past position 47 are ignored.
		if (query[0] != ref[0]) {
			int rawXOr = query[0] ^ ref[0];

			// fold the upper bit of each base 4 digit onto its lower bit
			int intersection = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);

			// count up the number of differing base 4 digits
			count += nBitsUpOddBitsOnly(intersection);
		}
		
		if (query[1] != ref[1]) {
			int rawXOr = query[1] ^ ref[1];
	
			// fold the upper bit of each base 4 digit onto its lower bit
			int intersection = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);

			// count up the number of differing base 4 digits
			count += nBitsUpOddBitsOnly(intersection);
		}
		
		if (query[2] != ref[2]) {
			int rawXOr = query[2] ^ ref[2];
	
			// fold the upper bit of each base 4 digit onto its lower bit
			int intersection = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);

			// count up the number of differing base 4 digits
			count += nBitsUpOddBitsOnly(intersection);
		}
			
		return count;
	}

	/**
	 * Counts base mismatches for two encodings with 16 bases per int, 2 bits per base,
	 * left-justified.
	 *  
 	 * @param query The binary encoded representation of a sequence to be queried.
  	 * @param ref The binary encoded representation of a sequence to which the query is compared.
  	 * @param comparisonLength Number of nucleotides to be included.
	 * @return The number of differences between the two binary encodings.
	 */

	public static final int numberOfBase4MismatchesVarLength(int [] query, int [] ref, int comparisonLength) {

		int count = 0;
		int majorLength = comparisonLength / 16;
		int minorLength = comparisonLength % 16;

		for (int i = 0; i < majorLength; i++) {
			if (query[i] != ref[i]) {
				int rawXOr = query[i] ^ ref[i];
	
				// fold the upper bit of each base 4 digit onto its lower bit
				int intersection = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
	
				// count up the number of differing base 4 digits
				count += nBitsUpOddBitsOnly(intersection);
			}
		}
		
		//
		// Handle minor length
		//
		if (0 != minorLength) {
			
			// Arithmetic shift spreads the sign bits, so the mask covers the top minorLength
			// bases. Example: minorLength 3 gives 0xFC000000.
			int mask = 0xC0000000 >> (2*(minorLength-1));
			int rawXOr = (query[majorLength] ^ ref[majorLength]) & mask;
	
			// fold the upper bit of each base 4 digit onto its lower bit
			int intersection = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
	
			// count up the number of differing base 4 digits
			count += nBitsUpOddBitsOnly(intersection);
		}
			
		return count;
	}

	/**
	 * Finds the first differing base between two encodings with 16 bases per int,
	 * 2 bits per base, left-justified. Bits beyond comparisonLength are ignored.
	 * 
 	 * @param query The encoded representation of a sequence to be queried.
  	 * @param ref The encoded representation of a sequence to which the query is compared.
  	 * @param comparisonLength Number of nucleotides to be included.
	 * @return Index of the first mismatch, or comparisonLength if none.
	 */
	public static int firstBase4MismatchVarLength(int [] query, int [] ref, int comparisonLength) {

		// Rounds up so a partial last int is scanned; its unused bases are masked off below.
		int majorLength = (comparisonLength + 15) / 16;
		int minorLength = comparisonLength % 16;
		
		for (int i = 0; i < majorLength; i++) {
			if (query[i] != ref[i]) {
				int rawXOr = query[i] ^ ref[i];
				
				//
				// Mask out bits that do not matter
				//
				
				if (i == (majorLength - 1) && 0 != minorLength) {
					int mask = 0xC0000000 >> (2*(minorLength-1));
					rawXOr   &= mask;
				}
	
				// fold the upper bit of each base 4 digit onto its lower bit
				int val = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
				
				// Each flag bit is the low bit of one base, from bit 30 for base 0 down to bit 0
				// for base 15; the tests find the highest set flag, so each compares with >=.
				if (val >= (1 << 16)) {
					if (val >= (1 << 24)) {
						if (val >= (1 << 30)) {
							return 16*i + 0;
						} else if (val >= (1 << 28)) {
							return 16*i + 1;
						} else if (val >= (1 << 26)) {
							return 16*i + 2;
						} else
							return 16*i + 3;
					} else if (val >= (1 << 22)) {
						return 16*i + 4;
					} else if (val >= (1 << 20)) {
						return 16*i + 5;
					} else if (val >= (1 << 18)) {
						return 16*i + 6;
					} else {
						return 16*i + 7;
					}
				} else if (val >= (1 << 8)) {
					if (val >= (1 << 14)) {
						return 16*i + 8;
					} else if (val >= (1 << 12)) {
						return 16*i + 9;
					} else if (val >= (1 << 10)) {
						return 16*i + 10;
					} else {
						return 16*i + 11;
					}
				} else if (val >= (1 << 6)) {
					return 16*i + 12;
				} else if (val >= (1 << 4)) {
					return 16*i + 13;
				} else if (val >= (1 << 2)) {
					return 16*i + 14;
				} else {
					return 16*i + 15;
				}
			}
		}
		
		return comparisonLength;
	}

	/**
	 * Finds the first differing base over the first three ints of two encodings.
	 * 
 	 * @param query The encoded representation of a sequence to be queried.
  	 * @param ref The encoded representation of a sequence to which the query is compared.
	 * @return Index of the first mismatch, or 40 if none.
	 */
	static final int firstBase4Mismatch(int [] query, int [] ref) {

		if (query[0] != ref[0]) {
			int rawXOr = query[0] ^ ref[0];

			// fold the upper bit of each base 4 digit onto its lower bit
			int val = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
			
			if (val >= (1 << 16)) {
				if (val >= (1 << 24)) {
					if (val >= (1 << 30)) {
						return 0;
					} else if (val >= (1 << 28)) {
						return 1;
					} else if (val >= (1 << 26)) {
						return 2;
					} else
						return 3;
				} else if (val >= (1 << 22)) {
					return 4;
				} else if (val >= (1 << 20)) {
					return 5;
				} else if (val >= (1 << 18)) {
					return 6;
				} else {
					return 7;
				}
			} else if (val >= (1 << 8)) {
				if (val >= (1 << 14)) {
					return 8;
				} else if (val >= (1 << 12)) {
					return 9;
				} else if (val >= (1 << 10)) {
					return 10;
				} else {
					return 11;
				}
			} else if (val >= (1 << 6)) {
				return 12;
			} else if (val >= (1 << 4)) {
				return 13;
			} else if (val >= (1 << 2)) {
				return 14;
			} else {
				return 15;
			}
			
		} else if (query[1] != ref[1]) {
			
			int rawXOr = query[1] ^ ref[1];
	
			// fold the upper bit of each base 4 digit onto its lower bit
			int val = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
			
			if (val >= (1 << 16)) {
				if (val >= (1 << 24)) {
					if (val >= (1 << 30)) {
						return 16;
					} else if (val >= (1 << 28)) {
						return 17;
					} else if (val >= (1 << 26)) {
						return 18;
					} else
						return 19;
				} else if (val >= (1 << 22)) {
					return 20;
				} else if (val >= (1 << 20)) {
					return 21;
				} else if (val >= (1 << 18)) {
					return 22;
				} else {
					return 23;
				}
			} else if (val >= (1 << 8)) {
				if (val >= (1 << 14)) {
					return 24;
				} else if (val >= (1 << 12)) {
					return 25;
				} else if (val >= (1 << 10)) {
					return 26;
				} else {
					return 27;
				}
			} else if (val >= (1 << 6)) {
				return 28;
			} else if (val >= (1 << 4)) {
				return 29;
			} else if (val >= (1 << 2)) {
				return 30;
			} else {
				return 31;
			}
			
		} else if (query[2] != ref[2]) {
			
			int rawXOr = query[2] ^ ref[2];
	
			// fold the upper bit of each base 4 digit onto its lower bit
			int val = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
			
			// Only the low 16 bits of the third int are checked, covering positions 32-39; a
			// difference in its upper 16 bits is not found here and the result is 40.
			if (val >= (1 << 8)) {
				if (val >= (1 << 14)) {
					return 32;
				} else if (val >= (1 << 12)) {
					return 33;
				} else if (val >= (1 << 10)) {
					return 34;
				} else {
					return 35;
				}
			} else if (val >= (1 << 6)) {
				return 36;
			} else if (val >= (1 << 4)) {
				return 37;
			} else if (val >= (1 << 2)) {
				return 38;
			} else {
				return 39;
			}
		}
		
		return 40;
	}
	
	/**
	 * Finds all the mismatches with the reference bases in a read, to check the integrity
	 * of the read manipulation functions.
	 *
 	 * @param query The encoded representation of a sequence to be queried.
  	 * @param ref The encoded representation of a sequence to which the query is compared.
	 * @return Mismatch positions terminated by 40, or null if there are none.
	 */
	static byte [] base4Mismatches(int [] query, int [] ref) {

		// Holds up to 40 positions plus the terminating 40.
		byte [] result = new byte[41];
		int iResult = 0;
		
		if (query[0] != ref[0]) {
			int rawXOr = query[0] ^ ref[0];

			// fold the upper bit of each base 4 digit onto its lower bit
			int val = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
			
			if (0 != (val & 0xFFFF0000)) {
				if (0 != (val & 0xFF000000)) {
					if (0 != (val & 0x40000000)) {
						result[iResult++] = 0;
					} 
					if (0 != (val & 0x10000000)) {
						result[iResult++] = 1;
					} 
					if (0 != (val & 0x04000000)) {
						result[iResult++] = 2;
					} 
					if (0 != (val & 0x01000000)) {
						result[iResult++] = 3;
					}
				} 
				if (0 != (val & 0x00FF0000)) {
					if (0 != (val & 0x00400000)) {
						result[iResult++] = 4;
					} 
					if (0 != (val & 0x00100000)) {
						result[iResult++] = 5;
					} 
					if (0 != (val & 0x00040000)) {
						result[iResult++] = 6;
					} 
					if (0 != (val & 0x00010000)) {
						result[iResult++] = 7;
					}
				}
			} 
			if (0 != (val & 0x0000FFFF)) {
				if (0 != (val & 0x0000FF00)) {
					if (0 != (val & 0x00004000)) {
						result[iResult++] = 8;
					} 
					if (0 != (val & 0x00001000)) {
						result[iResult++] = 9;
					} 
					if (0 != (val & 0x00000400)) {
						result[iResult++] = 10;
					} 
					if (0 != (val & 0x00000100)) {
						result[iResult++] = 11;
					}
				} 
				if (0 != (val &  0x000000FF)) {
					if (0 != (val & 0x00000040)) {
						result[iResult++] = 12;
					} 
					if (0 != (val & 0x00000010)) {
						result[iResult++] = 13;
					} 
					if (0 != (val & 0x00000004)) {
						result[iResult++] = 14;
					} 
					if (0 != (val & 0x00000001)) {
						result[iResult++] = 15;
					}
				}
			}
		} 
		
		if (query[1] != ref[1]) {
			
			int rawXOr = query[1] ^ ref[1];
	
			// fold the upper bit of each base 4 digit onto its lower bit
			int val = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
			
			if (0 != (val & 0xFFFF0000)) {
				if (0 != (val & 0xFF000000)) {
					if (0 != (val & 0x40000000)) {
						result[iResult++] = 16;
					} 
					if (0 != (val & 0x10000000)) {
						result[iResult++] = 17;
					} 
					if (0 != (val & 0x04000000)) {
						result[iResult++] = 18;
					} 
					if (0 != (val & 0x01000000)) {
						result[iResult++] = 19;
					}
				} 
				if (0 != (val & 0x00FF0000)) {
					if (0 != (val & 0x00400000)) {
						result[iResult++] = 20;
					} 
					if (0 != (val & 0x00100000)) {
						result[iResult++] = 21;
					} 
					if (0 != (val & 0x00040000)) {
						result[iResult++] = 22;
					} 
					if (0 != (val & 0x00010000)) {
						result[iResult++] = 23;
					}
				}
			} 
			if (0 != (val & 0x0000FFFF)) {
				if (0 != (val & 0x0000FF00)) {
					if (0 != (val & 0x00004000)) {
						result[iResult++] = 24;
					} 
					if (0 != (val & 0x00001000)) {
						result[iResult++] = 25;
					} 
					if (0 != (val & 0x00000400)) {
						result[iResult++] = 26;
					} 
					if (0 != (val & 0x00000100)) {
						result[iResult++] = 27;
					}
				} 
				if (0 != (val &  0x000000FF)) {
					if (0 != (val & 0x00000040)) {
						result[iResult++] = 28;
					} 
					if (0 != (val & 0x00000010)) {
						result[iResult++] = 29;
					} 
					if (0 != (val & 0x00000004)) {
						result[iResult++] = 30;
					} 
					if (0 != (val & 0x00000001)) {
						result[iResult++] = 31;
					}
				}
			}

		} 
		
		if (query[2] != ref[2]) {
			
			int rawXOr = query[2] ^ ref[2];
	
			// fold the upper bit of each base 4 digit onto its lower bit
			int val = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
			
			// As in firstBase4Mismatch, only the low 16 bits of the third int are scanned, giving
			// positions 32-39.
			if (0 != (val & 0x0000FFFF)) {
				if (0 != (val & 0x0000FF00)) {
					if (0 != (val & 0x00004000)) {
						result[iResult++] = 32;
					} 
					if (0 != (val & 0x00001000)) {
						result[iResult++] = 33;
					} 
					if (0 != (val & 0x00000400)) {
						result[iResult++] = 34;
					} 
					if (0 != (val & 0x00000100)) {
						result[iResult++] = 35;
					}
				} 
				if (0 != (val &  0x000000FF)) {
					if (0 != (val & 0x00000040)) {
						result[iResult++] = 36;
					} 
					if (0 != (val & 0x00000010)) {
						result[iResult++] = 37;
					} 
					if (0 != (val & 0x00000004)) {
						result[iResult++] = 38;
					} 
					if (0 != (val & 0x00000001)) {
						result[iResult++] = 39;
					}
				}
			}
		}
		result[iResult] = 40;
		
		// Returns null when no mismatch is found.
		return (0 < iResult) ? result : null;
	}

	/**
	 * Counts the differing bases in the top byte of the first int of two encodings.
	 * 
 	 * @param query The encoded representation of a sequence to be queried.
  	 * @param ref The encoded representation of a sequence to which the query is compared.
	 * @return The number of differences in the top byte.
	 */
	static int sanityCheck(int [] query, int [] ref) {

		int count = 0;
		
		// Only the top byte, the first 4 bases of int 0, is compared.
		int q = query[0] >>> 24;
		int r = ref[0]   >>> 24;
		
		if (q != r)
		{
			int rawXOr = q ^ r;
	
			// fold the upper bit of each base 4 digit onto its lower bit
			int intersection = (((((rawXOr & 0xAAAAAAAA) >>> 1)) | rawXOr) & 0x55555555);
	
			// count up the number of differing base 4 digits
			count += nBitsUp(intersection);
		}
		return count;
	}

	/*
	 * Encodes a reference sequence, pairing each base from the start with the
	 * base at the mirrored position from the end, one pair per nibble.
	 */
	static int [] base4EncodeRef(byte [] seq, int begining, int len) {

		// (7 + len) / 8 rounds up to whole ints of 8 nibbles. Example: len 20 gives 3 ints, the
		// last holding 4 nibbles in its low 16 bits.
		int [] result = new int [(base4Mask+len)/8];
		int idx1 = begining;
		// idx2 starts at the mirrored position from the end and walks backward while idx1 walks
		// forward; the high 2 bits of each nibble take the backward base.
		int idx2 = seq.length-1 - begining;
		
		for (int j = 0; j < result.length; j++) {
		
			for (int i = 0; i < 8; i++) {
				result[j] <<= 4;
				result[j] |= (fourBase[(base4Mask & seq[idx2--])] << 2)
						     | fourBase[(base4Mask & seq[idx1++])];
				// Stops filling once len bases are taken, so the last int holds its nibbles
				// right-justified; getBase reads ints 2 and up with shifts for 4 nibbles to match.
				if (len <= idx1)
					break;
			}
		}
		
		return result;
	}

	/*
	 * Encodes a reference from a forward sequence and a second sequence read from the end
	 * and complemented, one pair of bases per nibble.
	 */
	static int [] base4EncodeRef(String seq1, String seq2, int begining, int len) {

		int [] result = new int [(base4Mask+len)/8];
		int idx1 = begining;
		int idx2 = seq2.length()-1 - begining;
		
		for (int j = 0; j < result.length; j++) {
		
			for (int i = 0; i < 8; i++) {
				result[j] <<= 4;
				// complement for reference sequences entails reverse order!
				result[j] |= (fourBaseComplement[(base4Mask & seq2.charAt(idx2--))] << 2)
						     | fourBase[(base4Mask & seq1.charAt(idx1++))];
				if (len <= idx1)
					break;
			}
		}
		
		return result;
	}

	/*
	 * Encodes a read pair, one base of each read per nibble. Returns null if either read
	 * is too short or contains an 'N' in the encoded range.
	 */
	static int [] base4EncodeRead(byte [] seq1, byte [] seq2, int begining, int len) {

		int [] rr = new int [(base4Mask+len)/8];
		int idxF1 = begining;
		int idxF2 = begining;
		
		for (int j = 0; j < (base4Mask+len)/8; j++) {
			for (int i = 0; i < 8; i++) {
				if (idxF1 >= seq1.length) {
					return null;
				}
				// 78 is 'N'; any N in either read, or either read running out, rejects the whole
				// pair with null.
				if (78 == seq1[idxF1] || idxF2 >= seq2.length || 78 == seq2[idxF2]) {
					return null;
				}
				rr[j] <<= 4;
				int b1 = base4Mask & seq1[idxF1++];
				int b2 = base4Mask & seq2[idxF2++];
				rr[j] |= (fourBase[b1] << 2) | fourBase[b2];
				if (len <= idxF1)
					break;
			}
		}
		
		return rr;
	}

	/*
	 * Decodes an encoded read pair: one read fills from the left, the other from the right,
	 * separated by a space in the middle.
	 */
	static byte [] base4DecodeRead(int [] code) {
		
		if (null == code)
			return null;
		
		byte [] seq = new byte [2*captureSize+1];
		seq[seq.length/2] = ' ';
		int idxLeft = 0;
		int idxRight = seq.length - 1;
		
		for (int i = 0; i < code.length; i++) {
			// The last int holds only 4 nibbles in its low 16 bits, so it is shifted up to put
			// them at the top for the nibble loop.
			int val = (i < code.length -1) ? code[i] : (code[i] << 16);
			for (int j = 0; j < 8; j++) {
				int hiByte = val >>> 28;
				// The low 2 bits of the nibble fill from the left and the high 2 bits from the
				// right, mirroring base4EncodeRef.
				seq[idxLeft++] = (byte) fourBaseToChar[hiByte & 0x3];
				seq[idxRight--] = (byte) fourBaseToChar[hiByte >>> 2];
				val <<= 4;
				// Stops after captureSize bases per side, leaving the middle slot as the space.
				if (captureSize == idxLeft)
					break;
			}
		}
		
		return seq;
	}

	/*
	 * Encodes a forward sequence, 16 nucleotides per int at 2 bits each, left-justified.
	 * The last int is zero-filled on the right.
	 *   
	 * @return Encoded bins, or null if the range exceeds the sequence.
	 */
	public static int [] base4EncodeForwardLeft(byte [] seq, int begining, int len) {

		if (begining + len > seq.length)
			return null;
		
		// Rounds up to whole 16-base bins. Example: len 20 gives 2 ints, the second holding 4
		// bases then 12 zero slots.
		int nBins = (len + primarySize -1) / primarySize;
		int result[] = new int[nBins];
		int idx1 = begining;

		// one "bin" of 16 nucleotides accumulated in integer result[j]
		for(int j = 0; j < (len / primarySize); j++) {
			for (int i = 0; i < 16; i++) {
				result[j] <<= 2;
				result[j] |= (fourBase[base4Mask & seq[idx1++]]);
			}
		} // end-for for full bins
		
		if (nBins > (len / primarySize)) {
			for (int i = 0; i < 16; i++) {
				result[nBins-1] <<= 2;
				// Shifts all 16 times even after the input runs out, so the partial bin stays
				// left-justified with zero (A) fill.
				if (begining + len > idx1)
					result[nBins-1] |= (fourBase[base4Mask & seq[idx1++]]);
			}
		}
		
		return result;
	}

	public static int [] base4EncodeForwardLeft(String seq, int begining, int len) {

		if (begining + len > seq.length())
			return null;
		
		int nBins = (len + primarySize -1) / primarySize;
		int result[] = new int[nBins];
		int idx1 = begining;

		// one "bin" of 16 nucleotides accumulated in integer result[j]
		for(int j = 0; j < (len / primarySize); j++) {
			for (int i = 0; i < 16; i++) {
				result[j] <<= 2;
				result[j] |= (fourBase[base4Mask & seq.charAt(idx1++)]);
			}
		} // end-for for full bins
		
		if (nBins > (len / primarySize)) {
			for (int i = 0; i < 16; i++) {
				result[nBins-1] <<= 2;
				if (begining + len > idx1)
					result[nBins-1] |= (fourBase[base4Mask & seq.charAt(idx1++)]);
			}
		}
		
		return result;
	}

	/*
	 * Handy for encoding small index read -- up to 32 nucleotides.
	 */
	public static long base4EncodeForwardLeft(String seq) {
		long result = 0L;
		int idx1 = 0;
		// At most 32 bases fit in a long; longer input keeps only the first 32, and shorter input
		// is right-justified.
		int iMax = (seq.length() < primarySize*2) ? seq.length() : primarySize*2;

		for (int i = 0; i < iMax; i++) {
			result <<= 2;
			result |= fourBase[base4Mask & seq.charAt(idx1++)];
		}
		
		return result;
	}
	
	public static long base4EncodeForwardLeft(byte [] seq, int begining) {
		long result = 0L;
		int idx1 = begining;
		int iMax = (seq.length - begining < primarySize*2) ? seq.length - begining : primarySize*2;

		for (int i = 0; i < iMax; i++) {
			result <<= 2;
			result |= fourBase[base4Mask & seq[idx1++]];
		}
		
		return result;
	}
	
	public static long base4EncodeReverseRight(byte [] seq, int begining) {
		long result = 0L;
		// Reads backward from the mirrored end, complementing each base, to build the reverse
		// complement.
		int idx2 = seq.length-1 - begining;
		int iMax = (seq.length - begining < primarySize*2) ? seq.length - begining : primarySize*2;

		for (int i = 0; i < iMax; i++) {
			result <<= 2;
			result |= fourBaseComplement[base4Mask & seq[idx2--]];
		}
		
		return result;
	}
	
	/*
	 * Encodes the first captureSize nucleotides at 3 bits each, the first one in the highest slot
	 * (bits 57-59). Slots past the end of a shorter sequence are padded with 7.
	 */
	public static long base8EncodeForwardLeft(String seq) {
		long result = 0L;

		for (int i = 0; i < captureSize; i++) {
			result <<= 3;
			result |= (i < seq.length() ? octBase[0xF & seq.charAt(i)] : 7);
		}
		
		return result;
	}
	
	public static long base8EncodeForwardLeft(byte [] seq) {
		long result = 0L;

		for (int i = 0; i < captureSize; i++) {
			result <<= 3;
			result |= (i < seq.length ? octBase[0xF & seq[i]] : 7);
		}
		
		return result;
	}
	
	public static long base8EncodeComplementAndReverseRight(String seq) {
		long result = 0L;
		// Reads backward from the end, complementing each base, to encode the reverse complement
		// of the last captureSize bases.
		int idx2 = seq.length()-1;

		for (int i = 0; i < captureSize; i++) {
			result <<= 3;
			result |= (0 <= idx2 ? octBaseComplement[0xF & seq.charAt(idx2--)] : 7);
		}
		
		return result;
	}
	
	/*
	 * Encodes a forward barcode at 3 bits per nucleotide. Characters are mapped through
	 * octBase by their low nibble.
	 */
	static int base8EncodeBarcode(byte [] seq) {
		
		if (null == seq)
			return -1;
		
		// Ten 3-bit digits use 30 bits, so a barcode of up to 10 bases stays non-negative and -1
		// is free to mark null input; more than 10 bases drops the earliest ones.
		int result = 0;
		
		for (int i = 0; i < seq.length; i++) {
			result <<= 3;
			// Indexes octBase by the character's low nibble; characters outside A, C, G, T, N map
			// to 7.
			result |= octBase[0xF & seq[i]];
		}
	
		return result;
	}

	// indexed by the low nibble of the character; 7 marks unsupported characters
	public static final int [] octBase           = { 7, 0, 7, 1, 3, 7, 7, 2, 7, 7, 7, 7, 7, 7, 4, 7};
	public static final int [] octBaseComplement = { 7, 3, 7, 2, 0, 7, 7, 1, 7, 7, 7, 7, 7, 7, 4, 7};
	public static final int [] octBaseToChar     = {'A', 'C','G','T','N','5','6','?' };

	/**
	 * @param code Encoded barcode integer.
	 * @return Byte array containing A, C, G, T, N.
	 */
	static byte [] base8DecodeBarcode(int code) {
		
		if (0 > code)
			return null;
		
		byte [] seq = new byte [BARCODE_LENGTH];
		
		int val = code;
		
		for (int j = 0; j < BARCODE_LENGTH; j++) {
		
			// A 10-digit barcode fills bits 0-29, so after j shifts of 3 the current digit sits in
			// bits 27-29.
			int b = val >>> 27;
			seq[j] = (byte) octBaseToChar[b & 0x7];

			val <<= 3;
		}
		
		return seq;
	}
	
	public static final int base8Mask   = 0xF;
	
	/*
	 * Masks selecting bit 0, bit 1, bit 2 and bits 0-1 of each 3-bit digit.
	 */
	static final long base8Mask0x1 = 0x0249249249249249L;
	/**
	 * Each mask repeats every 3 bits over 60 bits, one bit per digit in all 20 slots.
	 */
	static final long base8Mask0x2 = 0x0492492492492492L;
	static final long base8Mask0x4 = 0x0924924924924924L;
	static final long base8Mask0x3 = 0x06DB6DB6DB6DB6DBL;
	
	static final long base8Slot19 = 1L << 0;
	static final long base8Slot18 = 1L << 3;
	static final long base8Slot17 = 1L << 6;
	static final long base8Slot16 = 1L << 9;
	static final long base8Slot15 = 1L << 12;
	static final long base8Slot14 = 1L << 15;
	static final long base8Slot13 = 1L << 18;
	static final long base8Slot12 = 1L << 21;
	static final long base8Slot11 = 1L << 24;
	static final long base8Slot10 = 1L << 27;
	static final long base8Slot09 = 1L << 30;
	static final long base8Slot08 = 1L << 33;
	static final long base8Slot07 = 1L << 36;
	static final long base8Slot06 = 1L << 39;
	static final long base8Slot05 = 1L << 42;
	static final long base8Slot04 = 1L << 45;
	static final long base8Slot03 = 1L << 48;
	static final long base8Slot02 = 1L << 51;
	static final long base8Slot01 = 1L << 54;
	static final long base8Slot00 = 1L << 57;

	/**
	 * Bits 60 and up lie above the 20 slots.
	 */
	static final long base8Hdr = 1L << 60;
	
	static final long  base8OddSlotsMask0x1   = base8Slot19 | base8Slot17 | base8Slot15 | base8Slot13
													  | base8Slot11 | base8Slot09 | base8Slot07 | base8Slot05
													  | base8Slot03 | base8Slot01;
	
	static final long base8EvenSlotsMask0x1  = base8Slot18 | base8Slot16 | base8Slot14 | base8Slot12
												     | base8Slot10 | base8Slot08 | base8Slot06 | base8Slot04
												     | base8Slot02 | base8Slot00;

	/**
	 * Simple utility to find the index with the first differing base 8 digit
	 * from left to right.
	 * 
	 * @param query Base 8 encoded long.
	 * @param ref Base 8 encoded long.
	 * @return Index of first differing base 8 digit.
	 */
	static final int firstBase8Mismatch(long query, long ref) {
		
		if (query != ref) {
			
			long rawXOr = query ^ ref;
			
			// Folds each 3-bit digit's middle bit onto its low bit, so the low bit flags a
			// difference in the two lower bits of that digit; differences only in the high bit are
			// not flagged here.
			long val = (((rawXOr & 0x0492492492492492L) >>> 1) | rawXOr) & 0x0249249249249249L;
			
			// Clears the flag for every digit whose query high bit is set, so query N (4) or
			// padding (7) never counts as the first mismatch; the reference's high bit is not
			// consulted here.
			val &= ~((query & 0x0924924924924924L) >>> 2);
			
			// 0x40000000 is 1L << 30, the low bit of slot 9, so this splits digits 0-9 from digits
			// 10-19; each test compares against the low bit of one slot, most significant slot
			// first.
			if (val >= 0x40000000L) {
				if (val >= (1L << 45)) {
					if (val >= (1L << 57)) {
						return 0;
					} else if (val >= (1L << 54)) {
						return 1;
					} else if (val >= (1L << 51)) {
						return 2;
					} else if (val >= (1L << 48)) {
						return 3;
					} else
						return 4;
				} else if (val >= (1L << 42)) {
					return 5;
				} else if (val >= (1L << 39)) {
					return 6;
				} else if (val >= (1L << 36)) {
					return 7;
				} else if (val >= (1L << 33)) {
					return 8;
				} else
					return 9;
			} else if (val >= (1L << 15)) {
				if (val >= (1L << 27)) {
					return 10;
				} else if (val >= (1L << 24)) {
					return 11;
				} else if (val >= (1L << 21)) {
					return 12;
				} else if (val >= (1L << 18)) {
					return 13;
				} else				
					return 14;
			} else if (val >= (1L << 12)) {
				return 15;
			} else if (val >= (1L << 9)) {
				return 16;
			} else if (val >= (1L << 6)) {
				return 17;
			} else if (val >= (1L << 3)) {
				return 18;
			} else
				return 19;
		}
		
		return 20;
	}

	/**
	 * Simple utility to find differences in base encoding.
	 * 
	 * @param query Base 8 encoded long or shorter encoded integer with zero leading paddings.
	 * @param ref Base 8 encoded integer.
	 * @return Number of differences.
	 */
	static final int numberOfBase8Mismatches(long query, long ref) {
		
		if (query == ref)
			return 0;
		
		long rawXOr = query ^ ref;
		
		long val = (((rawXOr & 0x0492492492492492L) >>> 1) | rawXOr) & 0x0249249249249249L;

		// ignore digits where either value has its high bit set (N or padding)
		val &= ~((query & 0x0924924924924924L) >>> 2);
		val &= ~((ref   & 0x0924924924924924L) >>> 2);
		
		// Adds each 6-bit group's upper digit flag (bit 3) onto its lower digit flag (bit 0),
		// leaving a count of 0-2 in the low bits of every 6-bit group.
		val = ((val & 0x0208208208208208L) >>> 3) + (val & 0x0041041041041041L);
		
		// sum the per-slot counts into the high-order bits
		return (int) (val * base8OddSlotsMask0x1 >>> 54) & 0x3F;
	}
	
	/**
	 * Counts differing base 8 digits, allowing for a shift of up to two digits
	 * after the first mismatch.
	 * 
	 * @param query Base 8 encoded long.
	 * @param ref Base 8 encoded long.
	 * @return Number of differences, or 1 or 2 if a shift by that many digits explains them.
	 */
	public static final int numberOfBase8MismatchesWithIndel(long query, long ref) {
		
		if (query == ref)
			return 0;
		
		int ndiffs = numberOfBase8Mismatches(query, ref);
		
		// Two or fewer mismatches already fit within any shift score, so the shift checks run only
		// for three or more.
		if (2 >= ndiffs)
			return ndiffs;
		
		// Check for insertions or deletions up to 2
		int iFirst = firstBase8Mismatch(query, ref);
		// Arithmetic shift of the sign bit sets the top 3*iFirst+7 bits, so the inverted mask
		// keeps only digits after the first mismatch; the 4 unused top bits fall away too.
		// Example: iFirst = 0 clears bits 63-57, keeping digits 1-19.
		long mask = ~(0x8000000000000000L >> (3*iFirst+6));
		long maskedRef = ref & mask;
		// Tries the query shifted one digit right against the reference, which matches when the
		// reference has one extra digit at the first mismatch.
		long maskedQuery = query >>> 3 & mask;
		
		if (maskedRef == maskedQuery)
			return 1;
		
		maskedQuery = query << 3 & mask;
		// After a left shift the lowest digit of the query is zero, so the reference's lowest
		// digit is cleared too before comparing.
		if ((maskedRef & 0xFFFFFFFFFFFFFFF8L) == maskedQuery)
			return 1;

		maskedQuery = query >>> 6 & mask;
		if (maskedRef == maskedQuery)
			return 2;
		
		maskedQuery = query << 6 & mask;
		// As above for a two-digit shift: the reference's two lowest digits are cleared to match
		// the zeros shifted into the query.
		if ((maskedRef & 0xFFFFFFFFFFFFFFC0L) == maskedQuery)
			return 2;
		
		return ndiffs;
	}
	
	/*
	 * Encodes a forward sequence, 10 nucleotides per int at 3 bits each, left-justified.
	 * The last int is padded with 7's.
	 */
	static int [] base8EncodeSeq(byte [] seq) {
		
		if (null == seq)
			return null;
		
		// Rounds up to whole bins of 10. Example: 101 bases give 11 ints, the last holding 1 base
		// and 9 padding digits.
		int nBins = (seq.length + 9) / 10;
		int result[] = new int[nBins];
		int idx1 = 0;
		
		// one "bin" of 10 nucleotides accumulated in integer result[j]
		for(int j = 0; j < nBins; j++) {
			for (int i = 0; i < 10; i++) {
				result[j] <<= 3;
				// Bases past the sequence end are padded with 7 so the length can be recovered
				// from the last int; base8DecodeReadLength relies on it.
				result[j] |= (idx1 < seq.length) ? octBase[0xF & seq[idx1++]] : 7;
			}
		}
		
		return result;
	}
	
	/**
	 * Calculates length of a base 8 encoded sequence whose last int is padded with 7's.
	 * 
	 * @param code Base 8 encoded sequence.
	 * @return Sequence length (e.g., number of nonpadding bytes in array)
	 */
	static int base8DecodeReadLength(int [] code) {
		
		if (null == code)
			return -1;
		
		int v = code[code.length-1];
		int lastContent = 0;
		// Counts non-padding digits from the left of the last int until the first 7; a full last
		// int gives 10. Example: 3 bases then seven 7's gives lastContent 3.
		for (int i = 0; i < 10 && 7 != ((v & 0x38000000) >>> 27); i++, v <<= 3, lastContent++);
		
		// Only the last int may hold padding; every earlier int counts as 10 bases. Example: 101
		// bases over 11 ints gives 10*10 + 1.
		int seqLength = 10*(code.length - 1) + lastContent;
		
		return seqLength;
	}
	
	static byte [] base8DecodeRead(int [] code) {
		
		if (null == code)
			return null;
		
		int seqLength = base8DecodeReadLength(code);
		
		byte [] seq = new byte [seqLength];
		
		int idxLeft = 0;
		
		for(int i = 0; i < code.length; i++) {
			
			int val = code[i];
			
			for (int j = 0; j < 10; j++) {
				
				// The encoding is left-justified in 30 bits, so bits 27-29 hold the current digit;
				// the top 2 bits of the int are unused.
				int hiVal = val >>> 27 & 0x7;
				// if not a padding
				if (7 != hiVal) {
					seq[idxLeft++] = (byte)octBaseToChar[hiVal];
				}
				
				val <<= 3;
			}
		} // end-for each int of the byte array
	
		assert (idxLeft == seqLength);
		return seq;
	}
	
	/**
	 * Counts differences between one read and the reverse complement of the other over
	 * their overlap, given the offset between the two reads.
	 *   
	 * @param code1 First base 8 encoded read
	 * @param pos1 Position of the first read
	 * @param code2 Second base 8 encoded read
	 * @param pos2 Position of the second read
	 * @return Distance, -1 if either read is null
	 */
	static int base8DistanceOnRevCompIntersect(int [] code1, int pos1, int [] code2, int pos2) {
		
		if (null == code1 || null == code2)
			return -1;
		
		int nDiffs = 0;
		
		int offset = pos2 - pos1;
		
		// Swaps so code1 is always the read with the lower position and offset is never negative.
		if (0 > offset) {
			offset = -offset;
			int [] temp = code1;
			code1 = code2;
			code2 = temp;
		}
		
		byte [] bCode1 = base8DecodeRead(code1);
		byte [] bCode2 = base8DecodeRead(code2);
		int idx1 = offset;
		int idx2 = bCode2.length - 1;
		
		// Walks code1 forward from offset while walking code2 backward from its end, comparing
		// each base with the complement of its partner; code2 must have at least bCode1.length -
		// offset bases.
		while (idx1 < bCode1.length) {
			if (bCode1[idx1++] != SequenceUtils.complementBase(bCode2[idx2--])) {
				nDiffs++;
			}
		}
		
		return nDiffs;
	}
	
	
	public static void main(String [] args) {
		
		// Every digit 1 against all zeros: 20 mismatches.
		long test0 = 0x0249249249249249L;
		int result0 = numberOfBase8Mismatches(test0, 0L);
		if (20 != result0)
			System.err.println("***ERROR*** Result: " + result0 + " != " + "20");
		else
			System.out.println("Result: " + result0 + " == " + "20. OK!" + "\n");

		// Setting bit 14 makes one digit 5, whose high bit is set, so it drops out and 19 remain.
		int result1 = numberOfBase8Mismatches(test0 | 0x4000L, 0L);
		if (19 != result1)
			System.err.println("***ERROR*** Result: " + result1 + " != " + "19");
		else
			System.out.println("Result: " + result1 + " == " + "19. OK!" + "\n");
	
		// The two values match after a one-digit shift, so the result is 1.
		int result2 = numberOfBase8MismatchesWithIndel(0x41041L, 0x41208L);
		if (1 != result2)
			System.err.println("***ERROR*** Result: " + result2 + " != " + "1");
		else
			System.out.println("Result: " + result2 + " == " + "1. OK!" + "\n");
		
		String seq101Long = "CTCGTGGAGGTCAAAGCCACCTTTGGTTCTGCCATTGCTGCTGTGTGGAAGTTCACTCCTGCCTTTTCCTTTCCCTAGAGCCTCCACCACCCCGAGATCAC";
		int [] code101 = base8EncodeSeq(seq101Long.getBytes());
		byte [] result101 = base8DecodeRead(code101);
		
		System.out.println(seq101Long + " " + seq101Long.length() + "\n" + new String(result101) + " " + result101.length);

		String barcodeStr = "CCAGGTGTAC";
		byte [] barcode = barcodeStr.getBytes();
		
		int bc = base8EncodeBarcode(barcode);
		byte [] barcode2 = base8DecodeBarcode(bc);
		if (!Arrays.equals(barcode, barcode2))
			System.err.println("***ERROR*** barcode encode/decode: '" + new String(barcode) + "' != '" + new String(barcode2) + "'");
		else
			System.out.println("barcode encode/decode OK: '" + barcodeStr + "' == '" + new String(barcode2) + "'");

		
	}
}
