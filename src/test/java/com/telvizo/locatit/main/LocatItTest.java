/*
 * Runs the main deduplication on aligned pairs with a three-amplicon BED design, and checks
 * sorted, indexed output and the merged groups' tags. It also checks that a BED file without a
 * name column stops the run with status 20. sortedIndexedRecords is shared with the other test
 * classes: it checks the header sort order, the .bai file and the actual record order.
 */
package com.telvizo.locatit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordCoordinateComparator;

public class LocatItTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Tab-separated BED lines with a name in the fourth column and a strand in the sixth; AMP3 is
	 * on chr2, minus strand.
	 */
	static final String DESIGN = "chr1\t100\t300\tAMP1\t0\t+\nchr1\t500\t700\tAMP2\t0\t+\nchr2\t1000\t1250\tAMP3\t0\t-\n";

	/** Asserts the BAM is coordinate-sorted, indexed and returns its records. */
	static List<SAMRecord> sortedIndexedRecords(File bam) {
		try (SAMFileReader reader = new SAMFileReader(bam)) {
			assertEquals(SAMFileHeader.SortOrder.coordinate, reader.getFileHeader().getSortOrder());
		}
		// The index is expected beside the BAM, with ".bam" replaced by ".bai".
		assertTrue(new File(bam.getPath().replaceAll("\\.bam$", ".bai")).exists());
		List<SAMRecord> records = Runs.records(bam);
		SAMRecordCoordinateComparator comparator = new SAMRecordCoordinateComparator();
		for (int i = 1; i < records.size(); i++)
			assertTrue(records.get(i).getSAMString(), 0 >= comparator.compare(records.get(i - 1), records.get(i)));
		return records;
	}

	@Test
	public void pairsOnAmpliconEndsWithOneBarcodeBecomeOnePair() throws Exception {
		File dir = tmp.getRoot();
		new Runs.Pairs()
				.add("M1:1:FC:1:1101:1001:2001", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1002:2002", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1003:2003", "chr1", 100, 300, "AAAAACCCCC")
				.add("M1:1:FC:1:1101:1004:2004", "chr1", 100, 300, "GGGGGTTTTT")
				.write(dir);
		Runs.write(new File(dir, "design.bed"), DESIGN);

		Runs.Result result = Runs.run(dir, "-b", "design.bed", "-o", "out.bam", "reads.sam", "bc.fastq");

		assertEquals(result.output, 0, result.status);
		List<SAMRecord> records = sortedIndexedRecords(new File(dir, "out.bam"));
		// Four records are two pairs: the three AAAAACCCCC pairs collapse into one, and the
		// GGGGGTTTTT pair stays alone.
		assertEquals(4, records.size());
		for (SAMRecord record : Runs.firstOfPair(records)) {
			assertEquals("AMP1", record.getAttribute("XF"));
			if ("AAAAACCCCC".equals(record.getAttribute("XM"))) {
				// XI is the number of pairs merged, and rd lists their read names.
				assertEquals(3, record.getAttribute("XI"));
				assertEquals("[M1:1:FC:1:1101:1001:2001, M1:1:FC:1:1101:1002:2002, M1:1:FC:1:1101:1003:2003]",
						record.getAttribute("rd"));
			} else {
				assertEquals("GGGGGTTTTT", record.getAttribute("XM"));
				assertEquals(1, record.getAttribute("XI"));
			}
		}
		assertTrue(Runs.props(new File(dir, "out.properties")).containsKey("READ_PAIRS_REMOVED_COV_NONCOV"));
	}

	@Test
	public void bedWithoutNameColumnStopsWithStatus20() throws Exception {
		File dir = tmp.getRoot();
		new Runs.Pairs().add("M1:1:FC:1:1101:1001:2001", "chr1", 100, 300, "AAAAACCCCC").write(dir);
		// Three columns only, which the run must reject.
		Runs.write(new File(dir, "design.bed"), "chr1\t100\t300\n");

		Runs.Result result = Runs.run(dir, "-b", "design.bed", "-o", "out.bam", "reads.sam", "bc.fastq");

		assertEquals(result.output, 20, result.status);
		assertTrue(result.output, result.output.contains("no lines are matching"));
	}
}
