/*
 * Covers output variants of the aligned-read jobs. These are options passed through an environment
 * variable with SAM output, debug logs of a pair spanning two amplicons and of the folds, and
 * recovery from intermediate files. Recovery compares a run resumed from a temporary BAM with a
 * plain run over the same saved reads, matching records without names and properties. Each test
 * writes its pairs, and the shared design from LocatItTest, into its own temporary folder.
 */
package com.telvizo.locatit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.samtools.SAMRecord;

/** Output variants and filters of the aligned-read jobs. */
public class OutputOptionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void optionsFromTheEnvironmentKeepAndMarkDuplicatesInSam() throws Exception {
		File dir = tmp.getRoot();
		new Runs.Pairs()
				.add("M1:1:FC:1:1101:1001:2001", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1002:2002", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1003:2003", "chr1", 100, 300, "GGGGGTTTTT")
				.write(dir);
		Runs.write(new File(dir, "design.bed"), LocatItTest.DESIGN);

		// Options come from the AGILENT_MBC_DEDUP_ARGS variable as one comma-separated value, in
		// addition to the command-line ones.
		Runs.Result result = Runs.run(dir, Collections.singletonMap("AGILENT_MBC_DEDUP_ARGS", "-D,-m2"), LocatIt.class.getName(),
				"-OS", "-b", "design.bed", "-o", "out.sam", "reads.sam", "bc.fastq");

		assertEquals(result.output, 0, result.status);
		// SAM output gets no index.
		assertFalse(new File(dir, "out.bai").exists());
		List<String> firsts = new ArrayList<>();
		for (SAMRecord record : Runs.firstOfPair(Runs.records(new File(dir, "out.sam"))))
			firsts.add(record.getReadName() + " " + record.getDuplicateReadFlag() + " " + record.getReadFailsVendorQualityCheckFlag() + " " + record.getAttribute("fi"));
		firsts.sort(null);
		// The second AAAAACCCCC pair is flagged as a duplicate, and the single GGGGGTTTTT pair is
		// flagged as failing QC with fi BELOW_MBC_NREADS_LIMIT.
		assertEquals("[M1:1:FC:1:1101:1001:2001 false false null, M1:1:FC:1:1101:1002:2002 true false null,"
				+ " M1:1:FC:1:1101:1003:2003 false true BELOW_MBC_NREADS_LIMIT]", firsts.toString());
	}

	@Test
	public void debugOutputLogsAPairOnTwoAmpliconsAndTheFolds() throws Exception {
		File dir = tmp.getRoot();
		new Runs.Pairs()
				.add("M1:1:FC:1:1101:1001:2001", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1002:2002", "chr1", 100, 300, "AAAAACCCCC", 30)
				.add("M1:1:FC:1:1101:1003:2003", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1004:2004", "chr1", 100, 700, "AAAAACCCCC")
				.write(dir);
		// read 1 of the spanning pair carries aligner tags, which follow its CIGAR after a tab
		File sam = new File(dir, "reads.sam");
		// Flag 99 marks read 1 of a proper pair with a reverse mate; since '.' does not match a
		// newline, the tags are added only to that line.
		Runs.write(sam, Files.readString(sam.toPath()).replaceFirst("(1004:2004\t99\t.*)", "$1\tNM:i:0\tMD:Z:60"));
		Runs.write(new File(dir, "design.bed"), LocatItTest.DESIGN);

		Runs.Result result = Runs.run(dir, "-VH", "-b", "design.bed", "-o", "out.bam", "reads.sam", "bc.fastq");

		assertEquals(result.output, 0, result.status);
		// The three AMP1 pairs fold into one pair; the spanning pair is not written.
		assertEquals(2, Runs.records(new File(dir, "out.bam")).size());
		// The log line gives, for each read, its amplicon, strand and region, then
		// start/length/CIGAR, and finally the barcode.
		assertEquals(List.of(" \tAMP1\t+|chr1:100-300\t100/60/60M\tAMP2\t+|chr1:500-700\t640/60/60M\tAAAAACCCCC"),
				Files.readAllLines(new File(dir, "outmismatched.log").toPath()));
		String folds = Files.readString(new File(dir, "out.dbgOut.txt").toPath());
		assertTrue(folds, folds.contains("AMP1\tAAAAACCCCC\t*** 2\n") && folds.contains("AMP1\tAAAAACCCCC\t1->2\t200\t"));
	}

	@Test
	public void recoveryFromIntermediateFilesEqualsARunOverTheSavedReads() throws Exception {
		// dir gets all 5000 pairs, and saved gets only the first 4000.
		File dir = tmp.getRoot(), saved = tmp.newFolder();
		Runs.Pairs all = new Runs.Pairs(), first = new Runs.Pairs();
		int[][] fragments = { { 100, 300 }, { 500, 700 }, { 1500, 1700 } };
		// A fixed seed makes the fragments and barcodes the same on every run.
		java.util.Random random = new java.util.Random(4);
		for (int i = 0; i < 5000; i++) {
			int[] fragment = fragments[random.nextInt(3)];
			String barcode = Runs.random(random.nextInt(200), 10);
			String name = "M1:1:FC:1:1101:" + (1000 + i) + ":" + (2000 + i);
			all.add(name, "chr1", fragment[0], fragment[1], barcode);
			if (i < 4000) first.add(name, "chr1", fragment[0], fragment[1], barcode);
		}
		all.write(dir);
		first.write(saved);
		for (File d : new File[] { dir, saved })
			Runs.write(new File(d, "design.bed"), LocatItTest.DESIGN);

		// With -N 4000 and a temp folder, exactly one intermediate BAM is expected; its name
		// without "_001.bam" is the root passed to -R.
		Runs.Result result = Runs.run(dir, "-N", "4000", "-t", "temp", "-b", "design.bed", "-o", "out.bam", "reads.sam", "bc.fastq");
		assertEquals(result.output, 0, result.status);
		String[] temps = new File(dir, "temp").list();
		assertEquals(1, temps.length);
		String tempRoot = new File(dir, "temp/" + temps[0].replace("_001.bam", "")).getPath();
		// Recovers from that root over the 4000 saved reads, and then runs normally over the same
		// reads for comparison.
		result = Runs.run(saved, "-R", tempRoot + ",1", "-b", "design.bed", "-o", "recovered", "reads.sam", "bc.fastq");
		assertEquals(result.output, 0, result.status);
		result = Runs.run(saved, "-OS", "-b", "design.bed", "-o", "plain", "reads.sam", "bc.fastq");
		assertEquals(result.output, 0, result.status);

		assertEquals(records(new File(saved, "plain.sam")), records(new File(saved, "recovered.sam")));
		assertEquals(Runs.props(new File(saved, "plain.properties")), Runs.props(new File(saved, "recovered.properties")));
	}

	/** The records without their names (numbered in hash order), sorted. */
	static List<String> records(File sam) {
		List<String> result = new ArrayList<>();
		for (SAMRecord record : Runs.records(sam)) {
			String text = record.getSAMString();
			result.add(text.substring(text.indexOf('\t')));
		}
		result.sort(null);
		// More than 1000 records are required so that the equality check cannot pass on a
		// near-empty output.
		assertTrue(1000 < result.size());
		return result;
	}
}
