/*
 * Writes three amplicons and ten raw FASTQ pairs, then assigns them to amplicons with a sequence
 * design (-IF -s). Output with -OF merges duplicates into one record per barcode and amplicon,
 * whose header carries the amplicon, barcode and count. Output with -Of tags every read instead.
 * The same input with barcodes moved into the read headers must give byte-identical -OF output,
 * and a missing design file must give a non-zero status.
 */
package com.telvizo.locatit.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Raw FASTQ pairs assigned to the amplicons of a sequence design (-IF -s). */
public class FastqAmpliconTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Name of the pair whose reads carry Ns.
	 */
	static final String N_READ1 = "p6";

	/**
	 * Three amplicons and ten pairs: two exact duplicates, pairs with other barcodes, mismatches, Ns
	 * in the first 20 bases, and a random pair. Returns the read pair that carries Ns.
	 */
	static String[] writeInput(File dir, boolean barcodeInHeader) throws Exception {
		Runs.Amplicons amplicons = new Runs.Amplicons();
		String[] amp1 = amplicons.amplicon("AMP1", "chr1", 100, 300, '+');
		String[] amp2 = amplicons.amplicon("AMP2", "chr1", 500, 700, '-');
		String[] amp3 = amplicons.amplicon("AMP3", "chr2", 1000, 1250, '+');
		// Ns at 3 and 11 in read 1 and at 12 in read 2, all within the first 20 bases.
		String[] withN = { Runs.mutate(Runs.mutate(amp2[0], 3, 'N'), 11, 'N'), Runs.mutate(amp2[1], 12, 'N') };
		amplicons.pair("p1", amp1, "AAAAACCCCC", barcodeInHeader)
				.pair("p2", amp1, "AAAAACCCCC", barcodeInHeader)
				.pair("p3", amp1, "GGGGGTTTTT", barcodeInHeader)
				.pair("p4", new String[] { Runs.mutate(amp1[0], 5, 'A' == amp1[0].charAt(5) ? 'C' : 'A'), amp1[1] }, "TTTTTAAAAA", barcodeInHeader)
				.pair("p5", amp2, "ACGTACGTAC", barcodeInHeader)
				.pair(N_READ1, withN, "CATGCATGCA", barcodeInHeader)
				.pair("p7", new String[] { Runs.mutate(amp3[0], 2, 'A' == amp3[0].charAt(2) ? 'C' : 'A'), amp3[1] }, "GATCGATCGA", barcodeInHeader)
				.pair("p8", new String[] { Runs.mutate(amp3[0], 9, 'A' == amp3[0].charAt(9) ? 'C' : 'A'), amp3[1] }, "GATCGATCGA", barcodeInHeader)
				.pair("p9", amp3, "CCCCCGGGGG", barcodeInHeader)
				.pair("p10", new String[] { Runs.random(9, 60), Runs.random(10, 60) }, "AACCGGTTAA", barcodeInHeader)
				.write(dir);
		return withN;
	}

	/** "name amp barcode count" of each record of a -OF output file, and its sequence when it has an N. */
	static List<String> headers(File fastq) throws Exception {
		List<String> result = new ArrayList<>();
		List<String> lines = Files.readAllLines(fastq.toPath());
		for (int i = 0; i < lines.size(); i += 4) {
			String[] tokens = lines.get(i).split(" ");
			// Keeps the part of the first token between '@' and its first colon, which the
			// expected lists show as the amplicon or NA, plus the third and fourth tokens.
			result.add(tokens[0].substring(1, tokens[0].indexOf(':')) + " " + tokens[2] + " " + tokens[3]
					+ (lines.get(i + 1).contains("N") ? " " + lines.get(i + 1) : ""));
		}
		result.sort(null);
		return result;
	}

	@Test
	public void pairsLandOnTheirAmpliconsAndDuplicatesMerge() throws Exception {
		File dir = tmp.getRoot();
		String[] withN = writeInput(dir, false);

		Runs.Result result = Runs.run(dir, "-IF", "-s", "amplicons.txt", "-OF", "-o", "f", "r1.fastq", "r2.fastq", "bc.fastq");

		assertEquals(result.output, 0, result.status);
		// p1 and p2 share a barcode and merge to a count of 2; the N-carrying read keeps its Ns in
		// the merged output.
		assertEquals("[AMP1 agt_bc=AAAAACCCCC agt_cnt=2, AMP1 agt_bc=GGGGGTTTTT agt_cnt=1, AMP1 agt_bc=TTTTTAAAAA agt_cnt=1,"
				+ " AMP2 agt_bc=ACGTACGTAC agt_cnt=1, AMP2 agt_bc=CATGCATGCA agt_cnt=1 " + withN[0] + ","
				+ " AMP3 agt_bc=CCCCCGGGGG agt_cnt=1, AMP3 agt_bc=GATCGATCGA agt_cnt=1, NA agt_bc=AACCGGTTAA agt_cnt=1]",
				headers(new File(dir, "f--1-R1.fastq")).toString());
		assertTrue(headers(new File(dir, "f--1-R2.fastq")).contains("AMP2 agt_bc=CATGCATGCA agt_cnt=1 " + withN[1]));

		// barcodes in the read headers, as the -Of output writes them, give the same result
		File headerDir = tmp.newFolder();
		writeInput(headerDir, true);
		// No barcode file is given here; the barcodes come from the read headers written by
		// writeInput.
		result = Runs.run(headerDir, "-MH", "-IF", "-s", "amplicons.txt", "-OF", "-o", "f", "r1.fastq", "r2.fastq");
		assertEquals(result.output, 0, result.status);
		assertArrayEquals(Files.readAllBytes(new File(dir, "f--1-R1.fastq").toPath()), Files.readAllBytes(new File(headerDir, "f--1-R1.fastq").toPath()));

		// A missing design file must fail the run.
		result = Runs.run(dir, "-IF", "-s", "no-such-file.txt", "-OF", "-o", "g", "r1.fastq", "r2.fastq", "bc.fastq");
		assertNotEquals(result.output, 0, result.status);
	}

	@Test
	public void tagsEveryReadWithItsAmpliconAndBarcode() throws Exception {
		File dir = tmp.getRoot();
		String[] withN = writeInput(dir, false);

		Runs.Result result = Runs.run(dir, "-IF", "-s", "amplicons.txt", "-Of", "-o", "f", "r1.fastq", "r2.fastq", "bc.fastq");

		assertEquals(result.output, 0, result.status);
		List<String> lines = Files.readAllLines(new File(dir, "f-reads-1.fastq").toPath());
		// Forty lines are ten four-line records, one per pair, so -Of writes even the duplicate
		// pair.
		assertEquals(40, lines.size());
		for (int i = 0; i < lines.size(); i += 4) {
			String name = lines.get(i);
			assertTrue(name, name.contains(" agt_bc="));
			// Every read except the random pair p10 gets an amplicon tag.
			assertEquals(name, !name.startsWith("@p10 "), name.contains(" agt_amp=AMP"));
			if (name.startsWith("@" + N_READ1 + " "))
				assertEquals(withN[0], lines.get(i + 1));
		}
	}
}
