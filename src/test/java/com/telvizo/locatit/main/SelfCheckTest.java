/*
 * Runs each self-check main method in-process and checks what it prints. It also checks the
 * alignment tool against a known reference and read, and round-trips one read name through its
 * numeric code. Output is captured by pointing System.out and System.err at one buffer for the
 * duration of a call.
 */
package com.telvizo.locatit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.Test;

/** The self-check entry points, as run with java -cp <jar> com.telvizo.locatit.main.<Class>. */
public class SelfCheckTest {
	interface Main {
		void run() throws Exception;
	}

	/**
	 * Both streams share one auto-flushing buffer, so messages keep their order; the originals are
	 * restored even when main throws.
	 */
	static String output(Main main) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		System.setErr(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	@Test
	public void selfChecksPrintNoError() throws Exception {
		String[] none = {};
		Main[] mains = { () -> Base4Utils.main(none), () -> CigarData.main(none), () -> CigarTest.main(none),
				() -> IlluminaNameUtils.main(none), () -> ReadNameToLong.main(none), () -> SequenceUtils.main(none) };
		// The word boundary needs a non-word character after "error", so "errors" passes while
		// "Error in" fails.
		for (Main main : mains) {
			String output = output(main);
			// "no errors" is fine, an "ERROR" or "Error in ..." line is not
			assertFalse(output, Pattern.compile("(?i)\\berror\\b").matcher(output).find());
		}
	}

	@Test
	public void cigarTestRebuildsTheGivenReference() throws Exception {
		String ref = "AAAACGGGGCATCCCCATAGAGAGATATGGAGC";
		String[] lines = output(() -> CigarTest.main(new String[] { ref, "AAAACGGGGCATCATAGAGAGACATGGAGC" })).split("\n");

		// 13 + 17 matched bases make the 30-base read against 33 reference bases; NM 4 is the 3
		// deleted bases plus the single mismatch at reference T.
		assertEquals("cigar: 13M3D17M\tNM:i:4\tMD:Z:13^CCC9T7", lines[2]);
		assertEquals(ref, lines[3]);
		assertEquals(ref, lines[4]);
	}

	@Test
	public void readNameCodesKeepEighteenBitCoordinates() {
		ReadNameToLong codes = new ReadNameToLong();
		String name = "K00336:55:HMVWJBBXX:2:1101:70000:200000";
		// 70000 and 200000 exceed 16 bits (65535) but fit in 18 bits (262143), so the round trip
		// checks the wider coordinate fields.
		assertEquals(name, codes.decode(codes.encode(name)));
	}
}
