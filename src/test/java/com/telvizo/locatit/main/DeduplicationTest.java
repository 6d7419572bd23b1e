/*
 * Runs deduplication of aligned pairs from reads.sam and bc.fastq, with a BED design, with
 * incremental mode or with no design. It checks positions and tags in the output BAM and counts in
 * the properties file. Every run goes through run(), which writes the shared design into the temp
 * folder and requires a zero status and no "error" in the output. The expected starts show that a
 * pair added as start-end yields read 1 at start + 1 and a 60-base read 2 ending at end; for
 * example, 100-300 gives 101 and 241.
 */
package com.telvizo.locatit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.samtools.SAMRecord;

/** Deduplication of aligned pairs: with a BED design, in incremental mode and without a design. */
public class DeduplicationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Rewrites design.bed before every run, so a test may overwrite the pairs between runs and
	 * still use the shared design.
	 */
	File run(String... args) throws Exception {
		File dir = tmp.getRoot();
		Runs.write(new File(dir, "design.bed"), LocatItTest.DESIGN);
		Runs.Result result = Runs.run(dir, args);
		assertEquals(result.output, 0, result.status);
		assertFalse(result.output, result.output.contains("error"));
		return dir;
	}

	@Test
	public void everyPairIsWrittenSortedWithAndWithoutDesign() throws Exception {
		new Runs.Pairs()
				.add("M1:1:FC:1:1101:1001:2001", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1002:2002", "chr1", 500, 700, "CCCCCAAAAA")
				.add("M1:1:FC:1:1101:1003:2003", "chr2", 1000, 1250, "GGGGGAAAAA")
				.add("M1:1:FC:1:1101:1004:2004", "chr1", 20, 220, "TTTTTAAAAA")
				.add("M1:1:FC:1:1101:1005:2005", "chr1", 1500, 1700, "ACACACACAC")
				.write(tmp.getRoot());
		List<String> withDesign = new ArrayList<>();
		for (SAMRecord record : LocatItTest.sortedIndexedRecords(new File(run("-b", "design.bed", "-o", "out.bam", "reads.sam", "bc.fastq"), "out.bam")))
			withDesign.add(record.getAlignmentStart() + " " + record.getAttribute("XF"));
		// chr1 records come before chr2 in coordinate order; the pairs at 20-220 and 1500-1700 lie
		// on no amplicon and get NA.
		assertEquals("[21 NA, 101 AMP1, 161 NA, 241 AMP1, 501 AMP2, 641 AMP2, 1501 NA, 1641 NA, 1001 AMP3, 1191 AMP3]", withDesign.toString());

		List<SAMRecord> noDesign = LocatItTest.sortedIndexedRecords(new File(run("-o", "nodesign.bam", "reads.sam", "bc.fastq"), "nodesign.bam"));
		// Without a design all ten records are kept and none is tagged with an amplicon.
		assertEquals(10, noDesign.size());
		for (SAMRecord record : noDesign)
			assertEquals("NA", record.getAttribute("XF"));
	}

	@Test
	public void pairOneBaseOffTheAmpliconEndFoldsIntoItsGroup() throws Exception {
		new Runs.Pairs()
				.add("M1:1:FC:1:1101:1001:2001", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1002:2002", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1003:2003", "chr1", 101, 300, "AAAAACCCCC")
				.write(tmp.getRoot());
		File dir = run("-b", "design.bed", "-o", "out.bam", "reads.sam", "bc.fastq");

		List<SAMRecord> records = Runs.records(new File(dir, "out.bam"));
		assertEquals(2, records.size());
		// 200 is the fragment span 300 - 100.
		assertEquals(200, records.get(0).getInferredInsertSize());
		assertEquals("AMP1", records.get(0).getAttribute("XF"));
		assertEquals("1,0", Runs.props(new File(dir, "out.properties")).get("READ_PAIRS_REMOVED_COV_NONCOV"));
	}

	@Test
	public void pairsOneBaseOffAnAmpliconStartJoinTheNearestAmplicon() throws Exception {
		// read 2 ends off the design, so read 1 alone places each pair; -C keeps such pairs
		StringBuilder design = new StringBuilder();
		Runs.Pairs pairs = new Runs.Pairs();
		for (int i = 0; i < 5; i++) {
			// Amplicons at 100, 500, 900, 1300 and 1700; read 1 starts one base before or after
			// each, so the expected starts are start and start + 2.
			int start = 100 + 400 * i, stop = start + 200;
			design.append("chr1\t" + start + "\t" + stop + "\tAMP" + i + "\t0\t+\n");
			pairs.add("M1:1:FC:1:1101:1" + i + "00:2000", "chr1", start - 1, stop - 10, "AAAAACCCC" + "ACGTA".charAt(i))
					.add("M1:1:FC:1:1101:1" + i + "01:2000", "chr1", start + 1, stop - 10, "GGGGGTTTT" + "ACGTA".charAt(i));
		}
		// An amplicon on chr2 that no pair reaches, so every pair must pick among the chr1 ones.
		design.append("chr2\t1000\t1250\tAMP5\t0\t-\n");
		pairs.write(tmp.getRoot());
		Runs.write(new File(tmp.getRoot(), "near.bed"), design.toString());
		File dir = run("-C", "-b", "near.bed", "-o", "out.bam", "reads.sam", "bc.fastq");

		List<String> amplicons = new ArrayList<>();
		for (SAMRecord record : Runs.firstOfPair(Runs.records(new File(dir, "out.bam"))))
			amplicons.add(record.getAlignmentStart() + " " + record.getAttribute("XF"));
		assertEquals("[100 AMP0, 102 AMP0, 500 AMP1, 502 AMP1, 900 AMP2, 902 AMP2, 1300 AMP3, 1302 AMP3, 1700 AMP4, 1702 AMP4]",
				amplicons.toString());
	}

	@Test
	public void meanQualityTieKeepsTheNameThatSortsFirst() throws Exception {
		// The second name sorts first; the loop writes the two pairs in both orders.
		String[] names = { "M1:1:FC:1:1101:9000:9000", "M1:1:FC:1:1101:1000:1000" };
		for (int first = 0; first < 2; first++) {
			new Runs.Pairs()
					.add(names[first], "chr1", 100, 300, "AAAAACCCCC")
					.add(names[1 - first], "chr1", 100, 300, "AAAAACCCCC")
					.write(tmp.getRoot());
			for (String model : new String[] { "-MH", "-MM" }) {
				// With -D the records stay in the output, so the duplicate flag shows which pair
				// won under each quality model.
				File dir = run(model, "-D", "-b", "design.bed", "-o", "out.bam", "reads.sam", "bc.fastq");
				for (SAMRecord record : Runs.records(new File(dir, "out.bam")))
					assertEquals(model, record.getReadName().equals(names[1]), !record.getDuplicateReadFlag());
			}
		}
	}

	@Test
	public void removedPairsAreCountedOncePerBarcode() throws Exception {
		// Same barcode three times: two pairs on AMP1, one with an extra argument of 30, and one
		// pair spanning 100-700 across two amplicons.
		new Runs.Pairs()
				.add("M1:1:FC:1:1101:1001:2001", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1002:2002", "chr1", 100, 300, "AAAAACCCCC", 30)
				.add("M1:1:FC:1:1101:1003:2003", "chr1", 100, 700, "AAAAACCCCC")
				.write(tmp.getRoot());
		File dir = run("-C", "-b", "design.bed", "-o", "out.bam", "reads.sam", "bc.fastq");

		assertEquals("1,0", Runs.props(new File(dir, "out.properties")).get("READ_PAIRS_REMOVED_COV_NONCOV"));
	}

	@Test
	public void incrementalModeGroupsByFragmentAndCountsCoverage() throws Exception {
		new Runs.Pairs()
				.add("M1:1:FC:1:1101:1001:2001", "chr1", 80, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1002:2002", "chr1", 80, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1003:2003", "chr1", 80, 300, "GGGGGTTTTT")
				.add("M1:1:FC:1:1101:1004:2004", "chr1", 1500, 1700, "AAAAACCCCC")
				.write(tmp.getRoot());
		// A three-column targets file with no name column, which incremental mode accepts.
		Runs.write(new File(tmp.getRoot(), "targets.bed"), "chr1\t90\t320\n");
		File dir = run("-i", "-b", "targets.bed", "-o", "out.bam", "reads.sam", "bc.fastq");

		List<String> groups = new ArrayList<>();
		for (SAMRecord record : Runs.firstOfPair(LocatItTest.sortedIndexedRecords(new File(dir, "out.bam"))))
			groups.add(record.getAlignmentStart() + " " + record.getAttribute("XM") + " " + record.getAttribute("XI"));
		groups.sort(null);
		// XI counts the pairs merged: two for the repeated 80-300 fragment and barcode, one for
		// each other group.
		assertEquals("[1501 AAAAACCCCC 1, 81 AAAAACCCCC 2, 81 GGGGGTTTTT 1]", groups.toString());
		Properties props = Runs.props(new File(dir, "out.properties"));
		assertEquals("1,1,", props.get("READS_PER_BC_HISTOGRAM"));
		assertEquals("1,", props.get("READS_PER_BC_NOT_COVERED_HISTOGRAM"));
	}
}
