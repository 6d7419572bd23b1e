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
class Runs {
	static final String CHR1 = random(1, 3000);
	static final String CHR2 = random(2, 3000);

	static String random(long seed, int length) {
		Random random = new Random(seed);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append("ACGT".charAt(random.nextInt(4)));
		return sb.toString();
	}

	static String revComp(String seq) {
		return new String(SequenceUtils.reverseComplement(seq.getBytes()));
	}

	static String ref(String chr) {
		return "chr1".equals(chr) ? CHR1 : CHR2;
	}

	static void write(File file, String text) throws IOException {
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
			String r1 = ref(chr).substring(start, start + 60);
			if (0 <= mismatchAt) {
				char base = 'A' == r1.charAt(mismatchAt) ? 'C' : 'A';
				r1 = r1.substring(0, mismatchAt) + base + r1.substring(mismatchAt + 1);
			}
			String r2 = ref(chr).substring(stop - 60, stop);
			int length = stop - start;
			sam.append(String.join("\t", name, "99", chr, "" + (start + 1), "60", "60M", "=", "" + (stop - 59), "" + length, r1, quality)).append('\n');
			sam.append(String.join("\t", name, "147", chr, "" + (stop - 59), "60", "60M", "=", "" + (start + 1), "" + -length, r2, quality)).append('\n');
			barcodes.append('@').append(name).append('\n').append(barcode).append("\n+\n").append("I".repeat(barcode.length())).append('\n');
			return this;
		}

		void write(File dir) throws IOException {
			Runs.write(new File(dir, "reads.sam"), sam.toString());
			Runs.write(new File(dir, "bc.fastq"), barcodes.toString());
		}
	}

	static class Result {
		int status;
		String output;
	}

	static Result run(File dir, String... args) throws Exception {
		return run(dir, null, LocatIt.class.getName(), args);
	}

	/** Runs a main class with the test class path in dir; env adds environment variables. */
	static Result run(File dir, Map<String, String> env, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		for (String arg : args) command.add(arg);
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		if (null != env) pb.environment().putAll(env);
		Process process = pb.start();
		Result result = new Result();
		result.output = new String(process.getInputStream().readAllBytes());
		result.status = process.waitFor();
		return result;
	}

	static List<SAMRecord> records(File bam) {
		List<SAMRecord> records = new ArrayList<>();
		try (SAMFileReader reader = new SAMFileReader(bam)) {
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
