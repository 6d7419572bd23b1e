/*
 * Builds small, deterministic test inputs and runs the program on them in a separate JVM. Two
 * fixed pseudo-random 3000-base references back everything. Pairs writes aligned read pairs as SAM
 * text plus a barcode FASTQ. Amplicons writes an amplicon design table and raw FASTQ pairs cut
 * from the same references. run starts a child java process in the input directory and captures
 * its exit code and output. records, firstOfPair and props read the results back for assertions.
 */
package com.telvizo.locatit.main;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

/** Test helper: writes small inputs and runs the program as a user does, in a JVM of its own. */
public class Runs {
	/**
	 * Seeded, so every test run sees the same two references; their length matches the LN:3000 of
	 * the SAM header in Pairs.
	 */
	static final String CHR1 = random(1, 3000);
	static final String CHR2 = random(2, 3000);

	/**
	 * java.util.Random is deterministic for a seed, so equal seed and length always give the same
	 * string.
	 */
	public static String random(long seed, int length) {
		Random random = new Random(seed);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append("ACGT".charAt(random.nextInt(4)));
		return sb.toString();
	}

	static String revComp(String seq) {
		return new String(SequenceUtils.reverseComplement(seq.getBytes()));
	}

	static String ref(String chr) {
		// Any name other than "chr1" maps to CHR2.
		return "chr1".equals(chr) ? CHR1 : CHR2;
	}

	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	/** Aligned 60-base pairs on CHR1/CHR2: R1 forward at the fragment start, R2 reverse ending at its stop. */
	static class Pairs {
		final StringBuilder sam = new StringBuilder("@HD\tVN:1.4\tSO:unsorted\n@SQ\tSN:chr1\tLN:3000\n@SQ\tSN:chr2\tLN:3000\n");
		final StringBuilder barcodes = new StringBuilder();
		final String quality = "I".repeat(60);

		Pairs add(String name, String chr, int start, int stop, String barcode) {
			return add(name, chr, start, stop, barcode, -1);
		}

		/** mismatchAt >= 0 changes that base of R1. */
		Pairs add(String name, String chr, int start, int stop, String barcode, int mismatchAt) {
			// start is 0-based and must leave 60 bases before the end of the reference, so start +
			// 60 <= 3000.
			String r1 = ref(chr).substring(start, start + 60);
			if (0 <= mismatchAt) {
				// Picks 'C' over an 'A' and 'A' over anything else, so the base always differs
				// from the reference.
				char base = 'A' == r1.charAt(mismatchAt) ? 'C' : 'A';
				r1 = r1.substring(0, mismatchAt) + base + r1.substring(mismatchAt + 1);
			}
			// R2 is stored in reference orientation as SAM requires even for a reverse read; e.g.
			// stop 200 takes 0-based bases 140..199, whose 1-based POS is 141 = stop - 59.
			String r2 = ref(chr).substring(stop - 60, stop);
			// Template length; e.g. start 100, stop 300 gives 200, written negated on the reverse
			// mate.
			int length = stop - start;
			// Flag 99 is paired, proper, mate reverse and first of pair; 147 is paired, proper,
			// reverse and second of pair; POS is 1-based, hence start + 1.
			sam.append(String.join("\t", name, "99", chr, "" + (start + 1), "60", "60M", "=", "" + (stop - 59), "" + length, r1, quality)).append('\n');
			sam.append(String.join("\t", name, "147", chr, "" + (stop - 59), "60", "60M", "=", "" + (start + 1), "" + -length, r2, quality)).append('\n');
			// The barcode record shares the read name so the program can join it to both mates.
			barcodes.append('@').append(name).append('\n').append(barcode).append("\n+\n").append("I".repeat(barcode.length())).append('\n');
			return this;
		}

		void write(File dir) throws IOException {
			Runs.write(new File(dir, "reads.sam"), sam.toString());
			Runs.write(new File(dir, "bc.fastq"), barcodes.toString());
		}
	}

	static String mutate(String seq, int at, char base) {
		return seq.substring(0, at) + base + seq.substring(at + 1);
	}

	/** Amplicons of an amplicon sequence file (-s) and raw FASTQ pairs of 60 bases made from them. */
	static class Amplicons {
		final StringBuilder design = new StringBuilder("name\tprobe\tstrand\tlocation\n");
		final StringBuilder reads1 = new StringBuilder(), reads2 = new StringBuilder(), barcodes = new StringBuilder();

		/** Adds an amplicon; returns its exact read pair, read 1 starting with the reverse complement of capture2. */
		String[] amplicon(String name, String chr, int start, int stop, char strand) {
			String segment = ref(chr).substring(start, stop);
			// The 25 bases at each end become the two capture arms of the probe.
			String first = segment.substring(0, 25), last = segment.substring(segment.length() - 25);
			// On '+' both arms are reverse complements of the opposite ends, so revComp(capture2)
			// is the segment start and read 1 begins with it.
			String capture1 = '+' == strand ? revComp(last) : first;
			String capture2 = '+' == strand ? revComp(first) : last;
			// The location column is 1-based inclusive: 0-based start 99 and stop 300 give
			// chr:100-300.
			design.append(name).append('\t').append(HaloDesign.probe1 + capture2 + HaloDesign.probe2 + capture1 + HaloDesign.probe3)
					.append('\t').append(strand).append('\t').append(chr + ":" + (start + 1) + "-" + stop).append('\n');
			// The segment needs at least 60 bases; the tail read is reverse complemented as the
			// second mate would sequence it.
			String head = segment.substring(0, 60), tail = revComp(segment.substring(segment.length() - 60));
			return '+' == strand ? new String[] { head, tail } : new String[] { tail, head };
		}

		/** Adds a read pair; with barcodesInHeader the barcode goes into both read names, else into the barcode file. */
		Amplicons pair(String name, String[] reads, String barcode, boolean barcodeInHeader) {
			// With tags in the header both mates carry the same barcode; its quality is all 'F'
			// while read qualities are all 'I'.
			String tags = barcodeInHeader ? " agt_bc=" + barcode + " agt_bq=" + "F".repeat(barcode.length()) : "";
			reads1.append('@').append(name).append(tags).append('\n').append(reads[0]).append("\n+\n").append("I".repeat(reads[0].length())).append('\n');
			reads2.append('@').append(name).append(tags).append('\n').append(reads[1]).append("\n+\n").append("I".repeat(reads[1].length())).append('\n');
			// bc.fastq is still written by write, but it stays empty when every barcode went into
			// the headers.
			if (!barcodeInHeader)
				barcodes.append('@').append(name).append('\n').append(barcode).append("\n+\n").append("F".repeat(barcode.length())).append('\n');
			return this;
		}

		void write(File dir) throws IOException {
			Runs.write(new File(dir, "amplicons.txt"), design.toString());
			Runs.write(new File(dir, "r1.fastq"), reads1.toString());
			Runs.write(new File(dir, "r2.fastq"), reads2.toString());
			Runs.write(new File(dir, "bc.fastq"), barcodes.toString());
		}
	}

	/**
	 * status is the child's exit code; output holds stdout and stderr merged in arrival order.
	 */
	public static class Result {
		public int status;
		public String output;
	}

	public static Result run(File dir, String... args) throws Exception {
		return run(dir, null, LocatIt.class.getName(), args);
	}

	/** Runs a main class with the test class path in dir; env adds environment variables. */
	static Result run(File dir, Map<String, String> env, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		// Uses the running JVM's java binary and class path so the child sees the same compiled
		// classes.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		for (String arg : args) command.add(arg);
		// The working directory is dir, so relative names such as reads.sam resolve there.
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		if (null != env) pb.environment().putAll(env);
		Process process = pb.start();
		Result result = new Result();
		// Output is read to the end before waitFor so the child cannot block on a full pipe; the
		// bytes are decoded with the default charset.
		result.output = new String(process.getInputStream().readAllBytes());
		result.status = process.waitFor();
		return result;
	}

	public static List<SAMRecord> records(File bam) {
		List<SAMRecord> records = new ArrayList<>();
		try (SAMFileReader reader = new SAMFileReader(bam)) {
			// SILENT keeps the reader from rejecting records that fail validation, so tests can
			// inspect them.
			reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			for (SAMRecord record : reader) records.add(record);
		}
		return records;
	}

	/** The first-of-pair records, in file order. */
	static List<SAMRecord> firstOfPair(List<SAMRecord> records) {
		List<SAMRecord> result = new ArrayList<>();
		for (SAMRecord record : records) if (record.getFirstOfPairFlag()) result.add(record);
		return result;
	}

	static Properties props(File file) throws IOException {
		Properties props = new Properties();
		try (FileReader reader = new FileReader(file)) {
			props.load(reader);
		}
		return props;
	}
}
