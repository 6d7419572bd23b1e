/*
 * Tests for the barcode splitter and sequence merger, using reads built in memory or written to a
 * temporary folder. The flow-mode test writes a BAM whose records carry simulated flow values in
 * ZM and runs the command line through Runs.run. It then reads back each output record's strand,
 * group size and read names. The FASTQ test writes one read set as plain text, as a two-member
 * gzip and as a zip, and expects the same split output from all three. The remaining tests call
 * InterpretedFlow.isSame and SequenceMerger.mergeByRefMatch directly and compare the results as
 * strings.
 */
package com.telvizo.barcodesplitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telvizo.locatit.main.Runs;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

public class BarcodeSplitterTest {
	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so the fixed file
	 * names below never meet files from another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Key bases put in front of every simulated read; also written into the read group so the
	 * flows can be read past it.
	 */
	static final String KEY = "TCAG";
	/**
	 * Repeating the four-base key 100 times gives a 400-flow cycle, which is both the simulator's
	 * flow order and the read group's flow order.
	 */
	static final byte[] FLOW_ORDER = KEY.repeat(100).getBytes();
	/**
	 * Shared insert; the CIGARs below treat it as 40 bases (40M, and a cut at 20 into two halves).
	 */
	static final String INSERT = Runs.random(3, 40);

	/** A record at chr1:1001 whose flows read key, barcode, dark bases and insert; changes are {flow offset from the first 2-mer flow, value}. */
	static SAMRecord record(SAMFileHeader header, String name, String barcode, boolean reverse, int[]... changes) {
		// The flows cover key, barcode, dark bases and insert, so the barcode flows lie between
		// the key flows and the insert flows.
		short[] flows = FlowValueUtils.flowSimulator(KEY + barcode + BarcodeSplitter.darkBases + INSERT, FLOW_ORDER);
		// Walks to the first flow whose value reaches 400, which the comment above calls the first
		// 2-mer flow; each change offset counts from this index.
		int twoMer = 0;
		while (flows[twoMer] < 400) twoMer++;
		// Each change overwrites one flow; for example {-1, 126} sets the flow just before that
		// index, which for the GG barcode below is an empty A flow.
		for (int[] change : changes) flows[twoMer + change[0]] = (short) change[1];
		SAMRecord record = new SAMRecord(header);
		record.setReadName(name);
		record.setReferenceIndex(0);
		record.setAlignmentStart(1001);
		record.setReadNegativeStrandFlag(reverse);
		record.setCigarString(INSERT.length() + "M");
		record.setReadString(INSERT);
		record.setBaseQualityString("I".repeat(INSERT.length()));
		record.setAttribute("RG", "rg1");
		// The raw flow values travel in the ZM tag as a short array.
		record.setAttribute("ZM", flows);
		return record;
	}

	@Test
	public void flowModeKeepsOneRecordPerBarcodeGroup() throws Exception {
		File dir = tmp.getRoot();
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", 3000));
		// With presorted set to false, the writer sorts records by the header's coordinate order,
		// so the order of the adds below does not matter.
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		SAMReadGroupRecord readGroup = new SAMReadGroupRecord("rg1");
		readGroup.setSample("s1");
		// The key and flow order in the read group are what tie each ZM array to bases.
		readGroup.setKeySequence(KEY);
		readGroup.setFlowOrder(new String(FLOW_ORDER));
		header.addReadGroup(readGroup);
		SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, false, new File(dir, "in.bam"));
		// the group barcode TACGGTCATC has its only 2-mer at GG; the flow before it is an empty A
		writer.addAlignment(record(header, "r1", "ACTGACTGAC", false));
		writer.addAlignment(record(header, "r2", "ACTGACTGAC", false));
		writer.addAlignment(record(header, "r3", "GATCGATCTA", false));
		// r4 weakens the GG flow to 379; r5 also weakens it, to 356, and lifts the empty A before
		// it to 126; the expected result still puts both in one group.
		writer.addAlignment(record(header, "r4", "TACGGTCATC", false, new int[] { 0, 379 }));
		writer.addAlignment(record(header, "r5", "TACGGTCATC", false, new int[] { -1, 126 }, new int[] { 0, 356 }));
		// Same barcode as r1 and r2 but on the reverse strand; the expected output keeps it as its
		// own group.
		writer.addAlignment(record(header, "r6", "ACTGACTGAC", true));
		writer.close();

		Runs.Result result = Runs.run(dir, "-TL", "-o", "out.bam", "in.bam");

		assertEquals(result.output, 0, result.status);
		// The index has to exist under both the .bai and the .bam.bai name.
		assertTrue(new File(dir, "out.bai").exists());
		assertTrue(new File(dir, "out.bam.bai").exists());
		List<String> groups = new ArrayList<>();
		for (SAMRecord record : Runs.records(new File(dir, "out.bam")))
			groups.add((record.getReadNegativeStrandFlag() ? "- " : "+ ") + record.getAttribute("XI") + " " + record.getAttribute("rd"));
		// Sorting makes the comparison independent of output order: r3 alone, r1 with r2, r4 with
		// r5, and r6 alone on the minus strand.
		groups.sort(null);
		assertEquals("[+ 1 [r3], + 2 [r1, r2], + 2 [r4, r5], - 1 [r6]]", groups.toString());
	}

	/** Flows written as "base ratio" pairs, e.g. "C1 A0.45 G1.45", bounded by all their bases. */
	static InterpretedFlow flows(String spec) {
		// Each token is a base letter followed by its ratio; for example "A0.45" adds base 'A'
		// with 0.45.
		String[] tokens = spec.split(" ");
		InterpretedFlow flow = new InterpretedFlow(tokens.length);
		for (String token : tokens) flow.add((byte) token.charAt(0), Float.parseFloat(token.substring(1)));
		// The bounds run from 0 to the length of the flow's string form, so the whole flow takes
		// part in the comparison.
		flow.setBounds(0, flow.toString().length(), flow.toString().length());
		return flow;
	}

	@Test
	public void barcodesDifferingOnlyByAWeakFlowAreTheSame() {
		// Each pair differs only by a weak flow (A0.45, or T0.4 A0.45 against A0.8) that shifts
		// the neighbouring strength.
		String[][] same = { { "C1 A0.45 G1.45 T1 A1", "C1 G1.55 T1 A1" }, { "C1 T0.4 A0.45 G1 C1", "C1 A0.8 G1 C1" } };
		for (String[] pair : same) {
			// Both directions are asserted, so isSame must hold whichever flow is the receiver.
			assertTrue(pair[0], flows(pair[0]).isSame(flows(pair[1])));
			assertTrue(pair[1], flows(pair[1]).isSame(flows(pair[0])));
		}
		// A full-strength flow of a different base in the same place does make the barcodes
		// differ.
		assertFalse(flows("C1 G1 T1").isSame(flows("C1 A1 T1")));
	}

	@Test
	public void fastqIsSplitAlikeFromPlainGzipAndZip() throws Exception {
		File dir = tmp.getRoot();
		// Ten barcode bases, then the dark bases, then the insert; the splitter must return only
		// the insert and the barcode.
		String read = "ACGTACGTAA" + BarcodeSplitter.darkBases + INSERT;
		// 57 records of exactly 8192 bytes in all, the first name padded; the .gz holds two members
		List<String> names = new ArrayList<>();
		int size = 0;
		for (int i = 0; i < 57; i++) {
			names.add("r" + i);
			// Record size is name plus 2 for '@' and newline, read plus newline, 2 for "+\n", and
			// qualities plus newline: name + 2 * read + 6.
			size += names.get(i).length() + 2 * read.length() + 6;
		}
		// Padding the first name brings the 57 records to exactly 8192 bytes; repeat throws if the
		// unpadded size is already larger.
		names.set(0, names.get(0) + "x".repeat(8192 - size));
		StringBuilder fastq = new StringBuilder(), inserts = new StringBuilder(), barcodes = new StringBuilder();
		for (String name : names) {
			fastq.append('@').append(name).append('\n').append(read).append("\n+\n").append("I".repeat(read.length())).append('\n');
			inserts.append('@').append(name).append('\n').append(INSERT).append("\n+\n").append("I".repeat(INSERT.length())).append('\n');
			barcodes.append('@').append(name).append("\nACGTACGTAA\n+\nIIIIIIIIII\n");
		}
		Runs.write(new File(dir, "in.fastq"), fastq.toString());
		// Splits at record r30 so each gzip member holds whole records.
		int half = fastq.indexOf("@r30\n");
		try (FileOutputStream file = new FileOutputStream(new File(dir, "in.fastq.gz"))) {
			for (String part : new String[] { fastq.substring(0, half), fastq.substring(half) }) {
				// finish writes a member's trailer without closing the file, so the second
				// GZIPOutputStream appends a second member to the same stream.
				GZIPOutputStream gz = new GZIPOutputStream(file);
				gz.write(part.getBytes());
				gz.finish();
			}
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "in.zip")))) {
			// The zip holds a single entry with the same FASTQ text.
			zip.putNextEntry(new ZipEntry("in.fastq"));
			zip.write(fastq.toString().getBytes());
		}
		for (String input : new String[] { "in.fastq", "in.fastq.gz", "in.zip" }) {
			File out = new File(dir, input + ".out"), barcodeFile = new File(dir, input + ".bc");
			BarcodeSplitter.splitFromFASTQFile(new File(dir, input).getPath(), out.getPath(), barcodeFile.getPath());
			// Each input must give byte-identical insert and barcode files.
			assertEquals(input, inserts.toString(), new String(Files.readAllBytes(out.toPath())));
			assertEquals(input, barcodes.toString(), new String(Files.readAllBytes(barcodeFile.toPath())));
		}
	}

	/**
	 * Builds a flow from an aligned record with no ZM tag, so only its CIGAR and bases matter.
	 */
	static InterpretedFlow aligned(String name, String cigar, String bases) {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", 3000));
		SAMRecord record = new SAMRecord(header);
		record.setReadName(name);
		record.setReferenceIndex(0);
		record.setAlignmentStart(1001);
		record.setCigarString(cigar);
		record.setReadString(bases);
		record.setBaseQualityString("I".repeat(bases.length()));
		return new InterpretedFlow(record);
	}

	static String closestToMerge(InterpretedFlow... barcodes) {
		// Passes a mutable copy of the varargs list with null as second argument, and returns the
		// name of the chosen record.
		return SequenceMerger.mergeByRefMatch(new ArrayList<>(List.of(barcodes)), null).getReadName();
	}

	@Test
	public void mergeAlignsClippedInsertedAndExplicitMatchBases() {
		// The two halves let an insertion be placed at a common boundary 20 bases in.
		String head = INSERT.substring(0, 20), tail = INSERT.substring(20);
		// the consensus of the aligned bases is the insert, which the unclipped read matches
		assertEquals("plain", closestToMerge(aligned("clipped", "2S40M", "GG" + INSERT), aligned("plain", "40M", INSERT)));
		// the bases after an insertion at a common boundary are copied from past the insertion
		assertEquals("oneG", closestToMerge(aligned("twoT", "20M2I20M", head + "TT" + tail), aligned("oneG", "20M1I20M", head + "G" + tail)));
		// a '=' element spans the reference like M; on a tie the first read wins
		String other = INSERT.substring(0, 10) + ('A' == INSERT.charAt(10) ? 'C' : 'A') + INSERT.substring(11);
		assertEquals("equal", closestToMerge(aligned("equal", "40=", INSERT), aligned("other", "40M", other)));
	}
}
