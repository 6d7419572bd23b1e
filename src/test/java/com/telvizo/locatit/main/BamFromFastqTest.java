/*
 * Builds two amplicons and five read pairs as FASTQ files, plus a two-contig reference with its
 * fai index. It then runs the FASTQ-with-design mode (-IF -s) first with the reference, writing
 * BAM, and then without it, writing SAM. Each record's barcode, mate number, strand, start, CIGAR
 * and template length is checked against an expected sorted list. Pairs with a one-base deletion
 * in one read and a mismatch near the start of read 1 are included.
 */
package com.telvizo.locatit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.samtools.SAMRecord;

/** Records built from FASTQ pairs matched to an amplicon sequence design. */
public class BamFromFastqTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	void writeInput(File dir) throws Exception {
		Runs.Amplicons amplicons = new Runs.Amplicons();
		String[] amp1 = amplicons.amplicon("AMP1", "chr1", 100, 300, '+');
		String[] amp2 = amplicons.amplicon("AMP2", "chr1", 500, 700, '-');
		// Drops the base at 141, so the read has 41 reference bases, a deletion and 19 more: the
		// expected 41M1D19M.
		String amp1Deleted = Runs.CHR1.substring(100, 141) + Runs.CHR1.substring(142, 161);
		// Drops the base at 527, giving 27M1D33M on read 2 of the minus-strand amplicon.
		String amp2Deleted = Runs.CHR1.substring(500, 527) + Runs.CHR1.substring(528, 561);
		amplicons.pair("p1", amp1, "AAAAACCCCC", false)
				.pair("p2", amp2, "CCCCCAAAAA", false)
				.pair("p3", new String[] { amp1Deleted, amp1[1] }, "GGGGGTTTTT", false)
				.pair("p4", new String[] { amp2[0], amp2Deleted }, "TTTTTGGGGG", false)
				// a mismatch in the first bases: matched through the prefix table, one amplicon at both ends
				.pair("p5", new String[] { Runs.mutate(amp1[0], 3, 'A' == amp1[0].charAt(3) ? 'C' : 'A'), amp1[1] }, "ACGTACGTAC", false)
				.write(dir);
		Runs.write(new File(dir, "ref.fa"), ">chr1\n" + Runs.CHR1 + "\n>chr2\n" + Runs.CHR2 + "\n");
		// Fields are name, length 3000, byte offset, bases per line and bytes per line; chr2's
		// offset is 6 + 3001 + 6 = 3013, past ">chr1\n", the sequence line and ">chr2\n".
		Runs.write(new File(dir, "ref.fa.fai"), "chr1\t3000\t6\t3000\t3001\nchr2\t3000\t3013\t3000\t3001\n");
	}

	/** "barcode read start cigar tlen" of each record, sorted, each checked to be valid. */
	static List<String> placements(File file) {
		List<String> result = new ArrayList<>();
		for (SAMRecord record : Runs.records(file)) {
			// isValid returns null when the record has no validation errors, so the message shows
			// the offending SAM line.
			assertNull(record.getSAMString(), record.isValid());
			result.add(record.getAttribute("XM") + " R" + (record.getFirstOfPairFlag() ? 1 : 2) + (record.getReadNegativeStrandFlag() ? "-" : "+")
					+ " " + record.getAlignmentStart() + " " + record.getCigarString() + " " + record.getInferredInsertSize());
		}
		result.sort(null);
		return result;
	}

	@Test
	public void readsArePlacedOnTheirAmpliconEnds() throws Exception {
		File dir = tmp.getRoot();
		writeInput(dir);

		Runs.Result result = Runs.run(dir, "-IF", "-s", "amplicons.txt", "-f", "ref.fa", "-o", "b", "r1.fastq", "r2.fastq", "bc.fastq");

		assertEquals(result.output, 0, result.status);
		// On the minus-strand AMP2, read 1 is reverse at 641 and read 2 forward at 501, with
		// template lengths of opposite sign.
		assertEquals("[AAAAACCCCC R1+ 101 60M 200, AAAAACCCCC R2- 241 60M -200,"
				+ " ACGTACGTAC R1+ 101 60M 200, ACGTACGTAC R2- 241 60M -200,"
				+ " CCCCCAAAAA R1- 641 60M -200, CCCCCAAAAA R2+ 501 60M 200,"
				+ " GGGGGTTTTT R1+ 101 41M1D19M 200, GGGGGTTTTT R2- 241 60M -200,"
				+ " TTTTTGGGGG R1- 641 60M -200, TTTTTGGGGG R2+ 501 27M1D33M 200]", placements(new File(dir, "b.bam")).toString());

		// each mate's strand is told to the other
		for (SAMRecord record : Runs.records(new File(dir, "b.bam")))
			assertEquals(record.getSAMString(), !record.getReadNegativeStrandFlag(), record.getMateNegativeStrandFlag());

		// without a reference the records are still valid
		result = Runs.run(dir, "-IF", "-s", "amplicons.txt", "-OS", "-o", "s", "r1.fastq", "r2.fastq", "bc.fastq");
		assertEquals(result.output, 0, result.status);
		// Ten records means all five pairs survive in SAM output.
		assertEquals(10, placements(new File(dir, "s.sam")).size());
	}
}
