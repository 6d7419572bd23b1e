/*
 * Parses the command line into local settings, with extra arguments optionally spliced in from an
 * environment variable, then runs one of three paths. Instrument type 'L' sends the first reads
 * file straight to BarcodeSplitter. Otherwise the settings build a
 * MolecularBarcodePairedEndProcess and a HaloDesign, the design is optionally loaded from a BED or
 * sequence file, and then either HaloDesign.toBAMFile writes a recovered result (-R) or the
 * process's locate runs the full job. Errors in these later steps are stored as a code on the
 * process object and become the exit status once the reference sequence has been closed. Option
 * errors print a message and exit with status 1.
 */
package com.telvizo.locatit.main;

import com.telvizo.barcodesplitter.BarcodeSplitter;
import com.telvizo.locatit.main.SequenceMatch.MergeModel;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMSequenceDictionary;

public class LocatIt {
	/**
	 * Static so other classes in the package can read it; any -V option switches it on.
	 */
	static boolean debugLocatIt = false;

	/**
	 * Equals 5 MiB, that is 5,242,880.
	 */
	static final int BUFFER_SIZE = 5 * 1024 * 1024;

	// Design file type options
	enum SourceFormat { NO_DESIGN_INFO, BED_FILE, SUREDESIGN_FILE };

	/**
	 * Printed on standard error at startup, together with the version.
	 */
	protected final static String researchUseMessage = "For Research Use Only. Not for use in diagnostic procedures.";
	
	/**
	 * Goes into the startup banner and into the VN field of the command-line string handed to the
	 * output writers.
	 */
	protected final static String version = "v1.7";
	
	/**
	 * Options must come before the positional file names. Parsing stops at the first argument that
	 * does not start with '-'. After that come the first reads file, a second reads file when the
	 * input symbol is 'F', and any number of barcode files.
	 */
	public static void main(String[] args) {
		// Cleared only by the lowercase output symbol given as "-Of".
		boolean saveAll = true;
		boolean trustBAMLocation = true;

		String sourceFName = null;
		SourceFormat designFormat = SourceFormat.NO_DESIGN_INFO;
		
		String readsFName1 = null;
		String readsFName2 = null;

		ArrayList<String> barcodeFName = null;
		
		String fastaName = null;
		
		String rootFileName = null;
		String tempDirName = null;
		
		String propsFName = null;
		
		String recoverName = null;
		String samHeaderFileName = null;
		int saveTempDataNumLines = 0;
		
		int minimumNumberOfReadsPerBarcode = 0;
		// Stays -1 when -c is not given and is passed unchanged to HaloDesign.
		int opticalDistance = -1; 
		// Stays -1 when -n is not given and is passed unchanged to the process.
		int nProcessorsToUse = -1;

		// MIN_BARCODE_QUAL + phredQual --> require all bases of all barcodes >= phredQual
		byte minimumBarcodeBaseQuality = 0;
		// MIN_READ_QUAL + phredQual --> require all bases of all reads >= phredQual  
		byte minimumReadBaseQuality = -1;
		
		// Cleared by -C and also by -i.
		boolean noChimeric = true;
		boolean debugHalo = false;

		boolean doMerge = false;
		
		boolean incremental = false;
		// Cleared by a bare -U; -U followed by any suffix keeps it true.
		boolean sorted = true;

		// This flag and updateQualities are set as a pair by the -D option.
		boolean duplicatesOut = false;

		boolean updateQualities = true;
		boolean doMyOwnCleaning = true;
		
		boolean cacheBarcodes = true;
		boolean removeR1R2CommonBases = false;
		// Cleared by -2.
		boolean runOnlyOnce = true;
		// UNSPECIFIED is replaced after parsing, depending on whether any barcode files were
		// given.
		MergeModel mergeModel = MergeModel.UNSPECIFIED;
		
		// Both flow-model values can be overridden by -F and are passed only to BarcodeSplitter on
		// the 'L' path.
		int flowModelUnit = 230;
		int flowModelBaseLine = 22;
		
		String sampleBarcode = null;

		// Each symbol is turned into an enum by SequencingRead; an 'S' or 'B' input symbol also
		// lets the SAM header be read from the reads file.
		char endFormatSymbol = 'P';
		char inputFormatSymbol = 'S';
		char outputFormatSymbol = 'B';
		// Used to turn -q numbers into quality characters and -Q characters into numbers; no
		// option changes it, so it stays 33.
		int qualityBase = 33;
		
		// Forced back to 0 when no barcode files are given.
		int barcodeDistance = 0;
		
		// 'L' selects the BarcodeSplitter path; any other letter takes the main path.
		char instrumentType = 'I';
		
		// Default bad barcodes
			ArrayList<String> badBarcodes = new ArrayList<String>();
			// -B replaces this list rather than extending it, and -B* or -BN empties it.
			badBarcodes.add("TCTTTCCCTA");
			badBarcodes.add("AGATCTCGGT");

		// The variable holds comma-separated arguments. They are spliced in just before the first
		// argument that starts with "-o", or appended when there is none. For example, "-q 20 -o
		// out in.bam" with the variable set to "-C,-U" becomes "-q 20 -C -U -o out in.bam", so the
		// extra options still come before the file names.
		String argsFromEnv = System.getenv("AGILENT_MBC_DEDUP_ARGS");
		if (null != argsFromEnv) {
			String[] additionalArgs = argsFromEnv.split(",");
			String[] cmdLineArgs = args;
			// Sized for both lists together; the three copy loops fill every slot.
			args = new String[cmdLineArgs.length + additionalArgs.length];
			// Add any command line arg until -o
			int idx= 0, iarg;
			for (iarg= 0; iarg < cmdLineArgs.length && !cmdLineArgs[iarg].startsWith("-o"); iarg++) {
				args[idx++]= cmdLineArgs[iarg];
			}
			// Then the additional commands
			for (int i= 0; i < additionalArgs.length; i++)
				args[idx++]= additionalArgs[i];
			// and the rest
			for ( ; iarg < cmdLineArgs.length; iarg++) {
				args[idx++]= cmdLineArgs[iarg];
			}
		}
		System.err.println(researchUseMessage + "\n(c) Example Labs, Inc. 2017. Version: "+version+". Please report problems to support@mbc-dedup.example.");
		
		// Each argument is preceded by a space, so the recorded command line starts with a space.
		StringBuffer cmdLineSB = new StringBuffer();
		int iarg;
		for (iarg= 0; iarg < args.length; iarg++) {
			cmdLineSB.append(' ').append(args[iarg]);
		}
		System.err.println("Command line: " + cmdLineSB.toString());
		// Add to the VN tag the version and the cmd line
		String cmdLine = "VN:"+version+"\tCL:"+cmdLineSB.toString();
		
		// Dispatches on the second character only, so the rest of an argument is either an
		// attached value or a sub-option letter.
		for (iarg= 0; iarg < args.length && args[iarg].charAt(0) == '-'; iarg++) {
			switch (args[iarg].charAt(1)) {
			case 'm':
				{
					// Value options take an attached value ("-m5") or the next argument ("-m 5").
					// A separate value that begins with '-' is rejected, so a negative number
					// works only when attached, as in "-c-1".
					String val = null;
					if (2 < args[iarg].length()) val = args[iarg].substring(2);
					else {
						iarg++;
						if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
						else {
							System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
							System.exit(1);
						}
					}
					// A value starting with 'N' gives -1; any other value must parse as an int, or
					// NumberFormatException ends the run.
					minimumNumberOfReadsPerBarcode = 'N' == val.charAt(0) ? -1 : Integer.parseInt(val);
					break;
				}
			case 'd':
				{
					String val = null;
					if (2 < args[iarg].length()) val = args[iarg].substring(2);
					else {
						iarg++;
						if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
						else {
							System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
							System.exit(1);
						}
					}
					barcodeDistance = Integer.parseInt(val);
					break;
				}
			case 'c':
				{
					String val = null;
					if (2 < args[iarg].length()) val = args[iarg].substring(2);
					else {
						iarg++;
						if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
						else {
							System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
							System.exit(1);
						}
					}
					opticalDistance = Integer.parseInt(val);
					break;
				}
			// Falls through to '#', so -2 also consumes the following argument, which, like the
			// argument after -#, is skipped without being stored.
			case '2':
				runOnlyOnce = false;
			case '#':
				iarg++;
				if (iarg == args.length) {
					System.err.println("ERROR: missing string: " + args[iarg - 1]);
					System.exit(1);
				}
				break;
			case 'B':
				{
					// "-B*" or "-BN" empties the list; otherwise the next argument is a
					// comma-separated list that replaces the defaults.
					if (2 < args[iarg].length() && ('*' == args[iarg].charAt(2) || 'N' == args[iarg].charAt(2))) {
						badBarcodes = new ArrayList<String>();
						break;
					}
					iarg++;
					if (iarg == args.length || args[iarg].charAt(0) == '-') {
						System.err.println("ERROR: missing input symbol name after: " + args[iarg - 1]);
						System.exit(1);
					}
					badBarcodes = new ArrayList<String>();
					String badBcs = args[iarg];
					int idx = -1;
					// Splits on commas, so "AAA,CCC,GGG" adds AAA, CCC and GGG. A comma at index 0
					// stops the split, and the remaining text, comma included, is added as one
					// entry.
					do {
						idx = badBcs.indexOf(',');
						if (0 < idx) {
							badBarcodes.add(badBcs.substring(0, idx));
							badBcs = badBcs.substring(idx + 1);
						} else badBarcodes.add(badBcs);
					} while (0 < idx);
					break;
				}
			case 'R':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing name value after: " + args[iarg - 1]);
					System.exit(1);
				} 
				recoverName = args[iarg];
				break;
			case 'H':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing SAM header filename after: " + args[iarg - 1]);
					System.exit(1);
				} 
				samHeaderFileName = args[iarg];
				break;
			case 'N':
				{
					String val = null;
					if (2 < args[iarg].length()) val = args[iarg].substring(2);
					else {
						iarg++;
						if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
						else {
							System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
							System.exit(1);
						}
					}
					
					saveTempDataNumLines = Integer.parseInt(val);
					break;
				}
			case 'M':
				{
					String val = null;
					if (2 < args[iarg].length()) val = args[iarg].substring(2);
					else {
						iarg++;
						if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
						else {
							System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
							System.exit(1);
						}
					}
					
					// Only the first character of the value counts, so "-M HIGH" selects
					// HIGHEST_QUAL.
					switch (val.charAt(0)) {
					case 'S':
						mergeModel = MergeModel.ALL_BARCODES_SAME;
						break;
					case 'D':
						mergeModel = MergeModel.ALL_BARCODES_DIFFERENT;
						break;
					case 'U':
						mergeModel = MergeModel.UNSPECIFIED;
						break;
					case 'H':
						mergeModel = MergeModel.HIGHEST_QUAL;
						break;
					case 'M':
						mergeModel = MergeModel.MEAN_QUAL;
						break;
					default:
						System.err.println("ERROR: Unknown barcode processing model: " + args[iarg] + " use -MH, -MM, -MS, or -MD (default -MH).");
						System.exit(1);
					}
					break;
				}
			case 'Q':
				{
					String val = null;
					if (2 < args[iarg].length()) val = args[iarg].substring(2);
					else {
						iarg++;
						if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
						else {
							System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
							System.exit(1);
						}
					}
					// Takes a quality character and subtracts qualityBase; for example, "-Q5"
					// gives '5' (53) minus 33, a threshold of 20.
					minimumReadBaseQuality = (byte)(val.charAt(0)-qualityBase);
					break;
				}
			case 'q':
				{
					String val = null;
					if (2 < args[iarg].length()) val = args[iarg].substring(2);
					else {
						iarg++;
						if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
						else {
							System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
							System.exit(1);
						}
					}
					// Accepts either a number or a quality character. "-q20" parses to 20 and
					// becomes byte 33+20 = 53. A number above 90, or anything that does not parse,
					// is taken as its first character, so "-q95" yields '9' (57) and "-qI" yields
					// 73.
					byte qualChar = -1;
					try {
						int qualityThreshold = Integer.parseInt(val);
						if (qualityThreshold > 90) throw new NumberFormatException();
						qualChar = (byte)(qualityBase+qualityThreshold);
					} catch (NumberFormatException ex) {
						qualChar = (byte)val.charAt(0);
					}
					minimumBarcodeBaseQuality = qualChar;
					// A character above 93 becomes -1; for example, "-q~" gives 126, which is
					// turned into -1.
					if (93 < minimumBarcodeBaseQuality) minimumBarcodeBaseQuality = -1;
					break;
				}
			case 'C':
				noChimeric = false;
				break;
			case 'V':
				// "-VH" also turns on HaloDesign debug output; any -V sets the static flag.
				if (2 < args[iarg].length()) {
					switch (args[iarg].charAt(2)) {
					case 'H':
						debugHalo = true;
						break;
					}
				}
				debugLocatIt = true;
				break;
			case 'L':
				cacheBarcodes = false;
				break;
			case 'r':
				removeR1R2CommonBases = true;
				break;
			case 'I':
				// An attached symbol keeps its case while a separate one is upper-cased, so "-If"
				// and "-I f" differ.
				if (2 < args[iarg].length()) inputFormatSymbol = args[iarg].charAt(2);
				else {
					iarg++;
					if (iarg != args.length && args[iarg].charAt(0) != '-') inputFormatSymbol = Character.toUpperCase(args[iarg].charAt(0));
					else {
						System.err.println("ERROR: missing input symbol name after: " + args[iarg - 1]);
						System.exit(1);
					}
				}
				break;
			case 'T':
				if (2 < args[iarg].length()) instrumentType = args[iarg].charAt(2);
				else {
					iarg++;
					if (iarg != args.length && args[iarg].charAt(0) != '-') instrumentType = Character.toUpperCase(args[iarg].charAt(0));
					else {
						System.err.println("ERROR: missing instrument type letter name after: " + args[iarg - 1]);
						System.exit(1);
					}
				}
				break;
			case 'D':
				// "-DR" restores the defaults (duplicatesOut false, updateQualities true). "-DM"
				// or a bare "-D" sets duplicatesOut and clears updateQualities. Any other suffix
				// changes nothing.
				if (2 < args[iarg].length()) {
					switch (args[iarg].charAt(2)) {
					case 'R':
						duplicatesOut = false;
						updateQualities = true;
						break;
					case 'M':
						duplicatesOut = true;
						updateQualities = false;
						break;
					}
				} else {
					duplicatesOut = true;
					updateQualities = false;
				}
				break;
			case 'O':
				if (2 < args[iarg].length()) outputFormatSymbol = args[iarg].charAt(2);
				else {
					iarg++;
					if (iarg != args.length && args[iarg].charAt(0) != '-') outputFormatSymbol = Character.toUpperCase(args[iarg].charAt(0));
					else {
						System.err.println("ERROR: missing output symbol name after: " + args[iarg - 1]);
						System.exit(1);
					}
				}
				// Only the attached form "-Of" reaches this, since a separate symbol was
				// upper-cased; it becomes 'F' and clears saveAll.
				if ('f' == outputFormatSymbol) {
					outputFormatSymbol = 'F';
					saveAll = false;
				}
				break;
			case 'E':
				if (2 < args[iarg].length()) endFormatSymbol = args[iarg].charAt(2);
				else {
					iarg++;
					if (iarg != args.length && args[iarg].charAt(0) != '-') endFormatSymbol = Character.toUpperCase(args[iarg].charAt(0));
					else {
						System.err.println("ERROR: missing input symbol name after: " + args[iarg - 1]);
						System.exit(1);
					}
				}
				break;
				
			case 'F':
				{
					String val = null;
					if (2 < args[iarg].length()) val = args[iarg].substring(2);
					else {
						iarg++;
						if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
						else {
							System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
							System.exit(1);
						}
					}
					// Reads two values, unit then baseline. They can come as "-F230,22" or "-F
					// 230,22" in one token, or as "-F230 22" or "-F 230 22" across two arguments.
					int idx = val.indexOf(',');
					if (-1 != idx) {
						flowModelUnit = Integer.parseInt(val.substring(0, idx));
						flowModelBaseLine = Integer.parseInt(val.substring(idx + 1, val.length()));
						break;
					} else flowModelUnit = Integer.parseInt(val);

					iarg++;
					if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
					else {
						System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
						System.exit(1);
					}

					flowModelBaseLine = Integer.parseInt(val);
					break;
				}
			case 'S':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing sample barcode after: " + args[iarg - 1]);
					System.exit(1);
				} 
				// Upper-cased and passed only to BarcodeSplitter.
				sampleBarcode = args[iarg].toUpperCase();
				break;
			case 'o':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing file name after: " + args[iarg - 1]);
					System.exit(1);
				}
				// Later outputs add their own suffixes to this root. A dot four characters from
				// the end marks a three-letter extension, so "run1.sam" becomes "run1" while
				// "run1.gz" is kept whole.
				rootFileName = args[iarg];
				// Strip a 3-letter extension
				if (4 <= rootFileName.length() && '.' == rootFileName.charAt(rootFileName.length()-4)) rootFileName = rootFileName.substring(0, rootFileName.length()-4); 
					
				break;
			case 'p':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing file name after: " + args[iarg - 1]);
					System.exit(1);
				} 
				propsFName = args[iarg];
				break;
			case 'f':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing file name after: " + args[iarg - 1]);
					System.exit(1);
				} 
				fastaName = args[iarg];
				break;
			case 'n':
				{
					String val = null;
					if (2 < args[iarg].length()) val = args[iarg].substring(2);
					else {
						iarg++;
						if (iarg != args.length && args[iarg].charAt(0) != '-') val = args[iarg];
						else {
							System.err.println("ERROR: missing int value after: " + args[iarg - 1]);
							System.exit(1);
						}
					}
					
					nProcessorsToUse = Integer.parseInt(val);
					break;
				}
			case 'U':
				sorted = 2 < args[iarg].length();
				break;
			case 's':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing file name after: " + args[iarg - 1]);
					System.exit(1);
				}
				
				sourceFName = args[iarg];
				// The file is later read with HaloDesign.readFromSeqFile.
				designFormat = SourceFormat.SUREDESIGN_FILE;
				break;
			case 'b':
			case 'l':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing file name after: " + args[iarg - 1]);
					System.exit(1);
				} 
				sourceFName = args[iarg];
				// -b and -l are synonyms; the file is later read with HaloDesign.readFromBedfile.
				designFormat = SourceFormat.BED_FILE;
				break;
			case 'P':
				{
					// Comma-separated SAM tag renamings: <key>:<tag>
					String[] tokens = args[iarg].substring(2).split(",");
					// Each token is a key letter, one separator character and a two-character tag,
					// so "-Pd:XR,N:BX" sets the readnames tag to XR and the name tag to BX. The
					// tags are static fields of SequenceMatch, so the change applies process-wide.
					// Unknown keys only print a warning.
					for (String token : tokens) {
						switch (token.charAt(0)) {
						case 'd':
							SequenceMatch.MOLECULAR_BARCODE_READNAMES_SAM_TAG = token.substring(2,4);
							break;

						case 'a':
							SequenceMatch.MOLECULAR_BARCODE_ALT_READNAMES_SAM_TAG = token.substring(2,4);
							break;

						case 'N':
							SequenceMatch.MOLECULAR_BARCODE_NAME_SAM_TAG = token.substring(2,4);
							break;
							
						case 'M':
							SequenceMatch.MOLECULAR_BARCODE_BASES_SAM_TAG = token.substring(2,4);
							break;
							
						case 'Q':
							SequenceMatch.MOLECULAR_BARCODE_QUALS_SAM_TAG = token.substring(2,4);
							break;
							
						case 'q':
							SequenceMatch.MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG = token.substring(2,4);
							break;

						case 'r':
							SequenceMatch.RECORD_CONSENSUS_QUALS_SAM_TAG = token.substring(2,4);
							break;

						case 'I':
							SequenceMatch.MULTIPLICITY_SAM_TAG = token.substring(2,4);
							break;
							
						case 'n':
							SequenceMatch.NUMBER_MOLECULAR_BARCODES_SAM_TAG = token.substring(2,4);
							break;

						case '1':
							SequenceMatch.RECORD_BEGIN_AMP_SAM_TAG = token.substring(2,4);
							break;

						case '2':
							SequenceMatch.RECORD_END_AMP_SAM_TAG = token.substring(2,4);
							break;

						default:
							System.err.println("Warning: Unknown SAM tag renaming: " + token);
						}
					}
					break;
				}
			case 'i':
				// -i also implies -C.
				incremental = true;
				noChimeric = false;
				break;
			case 't':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing file name after: " + args[iarg - 1]);
					System.exit(1);
				}
				// -t and -X both set the temporary directory and add a trailing separator when it
				// is missing, so "/tmp/x" becomes "/tmp/x/". -t clears doMyOwnCleaning and -X sets
				// it.
				tempDirName = args[iarg];
				char lastChar = tempDirName.charAt(tempDirName.length() - 1);
				if (File.separatorChar != lastChar && '/' != lastChar) tempDirName += File.separatorChar;
				doMyOwnCleaning = false;
				break;
			case 'X':
				iarg++;
				if (iarg == args.length || args[iarg].charAt(0) == '-') {
					System.err.println("ERROR: missing file name after: " + args[iarg - 1]);
					System.exit(1);
				}
				tempDirName = args[iarg];
				lastChar = tempDirName.charAt(tempDirName.length() - 1);
				if (File.separatorChar != lastChar && '/' != lastChar) tempDirName += File.separatorChar;
				doMyOwnCleaning = true;
				break;
			default:
				System.err.println("WARNING: unknown command line option: " + args[iarg]);
				// Any unknown option ends the run with status 1, despite the WARNING label.
				System.exit(1);
			}
		}

		// Reached when every argument was an option, including when the argument list is empty.
		if (iarg >= args.length) {
			System.err.println("ERROR: missing file names");
			System.exit(1);
		}
		
		// The first positional argument is the reads file and must exist.
		readsFName1 = args[iarg++];
		File test1 = new File(readsFName1);
		if (false == test1.exists()) {
			System.err.println("ERROR: cannot open file: " + args[iarg - 1]);
			System.exit(1);
		}
		
		// Only input symbol 'F' takes a second reads file, which must be given and exist too.
		if ('F' == inputFormatSymbol) {
			// With input symbol 'F', the next positional argument is required as the second reads
			// file.
			readsFName2 = iarg < args.length ? args[iarg++] : null;
			if (null == readsFName2 || false == new File(readsFName2).exists()) {
				System.err.println(null == readsFName2 ? "ERROR: missing file names" : "ERROR: cannot open file: " + readsFName2);
				System.exit(1);
			}
		}

		// Every remaining argument is a barcode file and must exist; barcodeFName stays null when
		// there are none, which the next lines test.
		for (int ibc = 0; iarg < args.length; iarg++, ibc++) {
			if (null == barcodeFName) barcodeFName = new ArrayList<String>();
			String fName = args[iarg];
			File test2 = new File(fName);
			if (false == test2.exists()) {
				System.err.println("ERROR: cannot open file: " + args[iarg]);
				System.exit(1);
			}
			
			barcodeFName.add(fName);
		}

		// For example, with no barcode files the model becomes ALL_BARCODES_DIFFERENT, the minimum
		// read count is forced to 0 and the barcode distance is reset to 0.
		if (mergeModel == MergeModel.UNSPECIFIED) mergeModel = barcodeFName == null ? MergeModel.ALL_BARCODES_DIFFERENT : MergeModel.HIGHEST_QUAL;
		
		if (mergeModel == MergeModel.ALL_BARCODES_DIFFERENT) minimumNumberOfReadsPerBarcode = 0;
		if (null == barcodeFName) barcodeDistance = 0;

		if ('L' == instrumentType) {
			try {
				// Because -o strips a three-letter extension, the root rarely ends in ".bam", so
				// the suffix is usually added.
				boolean addSuffix = !rootFileName.endsWith(".bam");
				String outputFName = addSuffix ? rootFileName+".bam" : rootFileName;
				BarcodeSplitter.splitFromBAMFile(readsFName1, outputFName, sampleBarcode, flowModelUnit, flowModelBaseLine);
			} catch(Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		} else {
			// The bad barcodes are registered statically before the process is built; the recover
			// path later reads the same static list back.
			for (String badBarcode : badBarcodes) {
				MolecularBarcodePairedEndProcess.addBadBarcode(badBarcode.getBytes());
			}
			MolecularBarcodePairedEndProcess loc = new MolecularBarcodePairedEndProcess(
					saveAll, 
					trustBAMLocation, 
					SequencingRead.SeqReadsFormatTypeFromChar(inputFormatSymbol), 
					SequencingRead.ReadsParityTypeFromChar(endFormatSymbol), 
					SequencingRead.SeqReadsFormatTypeFromChar(outputFormatSymbol), 
					minimumNumberOfReadsPerBarcode, 
					minimumBarcodeBaseQuality, 
					minimumReadBaseQuality, 
					doMerge, 
					qualityBase, 
					nProcessorsToUse, 
					duplicatesOut, 
					updateQualities, 
					doMyOwnCleaning, 
					cacheBarcodes, 
					removeR1R2CommonBases, 
					runOnlyOnce);
			// The reference is opened only when -f is given, and it is closed after the run.
			loc.refSeq = null != fastaName ? new ReferenceSequence(new File(fastaName)) : null;

			// Without -H, SAM or BAM input ('S' or 'B') supplies its own header. Other input
			// without -H leaves contigs null, and so does any read failure, since every exception
			// here is swallowed.
			if (null == samHeaderFileName && ('S' == inputFormatSymbol || 'B' == inputFormatSymbol)) samHeaderFileName = readsFName1;
			SAMSequenceDictionary contigs = null;
			try {
				SAMFileReader reader = new SAMFileReader(new File(samHeaderFileName));
				try {
					SAMFileHeader fileHeader = reader.getFileHeader();
					contigs = fileHeader.getSequenceDictionary();
					reader.close();
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			} catch(Exception e) {}

			HaloDesign design = new HaloDesign(contigs, mergeModel, barcodeDistance, opticalDistance, incremental, sorted);

			// Debug output goes under the temporary directory when one was given; otherwise it
			// goes beside the output root.
			if (debugHalo) { 
				design.setDbgOn(null != tempDirName ? tempDirName : rootFileName);
			}

			if (null != sourceFName) {
				try {
					switch (designFormat) {
					case BED_FILE:
						design.readFromBedfile(sourceFName);
						break;
					case SUREDESIGN_FILE:
						design.readFromSeqFile(sourceFName);
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			
			// Requests a garbage collection after the design file has been read and before the
			// main work starts.
			System.gc();

			// Failing to open the debug file exits with status -1.
			if (debugHalo) {
				try {
					String dbgOutFName = rootFileName+".dbgOut.txt";
					design.dbgOut = new PrintWriter(new File(dbgOutFName));
					System.err.println("Debug file "+dbgOutFName+" opened.");
				} catch(Exception ex) {
					System.err.println("Could not create dbgOut.");
					System.exit(-1);
				}
			}

			// -R takes "name,count". The first token goes to toBAMFile as a name and the second is
			// parsed as an int, so "-R part,3" passes "part" and 3. Output goes to <root>.sam, and
			// the properties file defaults to <root>.properties.
			if (null != recoverName) {
				String[] tokens = recoverName.split(",");
				String finalName = rootFileName+".sam";
				if (null == propsFName) propsFName = rootFileName+".properties";

				System.out.print("\nSaving "+finalName);
				int nAmps = 0;
				try {
					nAmps = design.toBAMFile(null, 
							finalName, cmdLine,
							tokens[0], 
							propsFName, 
							Integer.parseInt(tokens[1]), 
							minimumNumberOfReadsPerBarcode, 
							minimumBarcodeBaseQuality, 
							minimumReadBaseQuality, 
							MolecularBarcodePairedEndProcess.badBarcodes, 
							noChimeric, 
							duplicatesOut, 
							doMerge, removeR1R2CommonBases, SequencingRead.SeqReadsFormatType.FastQ != SequencingRead.SeqReadsFormatTypeFromChar(inputFormatSymbol) ? readsFName1 : null);
				} catch (NumberFormatException | IOException e) {
					e.printStackTrace();
					// reported through the exit status below, as a failed save in a normal run
					loc.caughtError = 12;
				}
				// nAmps stays 0 when toBAMFile fails.
				System.out.print(", "+nAmps+" amplicons written to file.");
				design.closeDbgLogs();
			} else {
				try {
					// Any Throwable, including OutOfMemoryError, is caught here. The design
					// reference is dropped and a garbage collection requested before the stack
					// trace is printed, and code 30 becomes the exit status.
					loc.locate(design, cmdLine, readsFName1, readsFName2, barcodeFName, rootFileName, tempDirName, propsFName, saveTempDataNumLines, noChimeric);
				} catch (Throwable ex) {
					loc.caughtError = 30;
					design = null;
					System.gc();
					System.err.println();
					ex.printStackTrace();
				}
			}
			try {
				// Runs on both paths before exiting, so the reference is closed even after an
				// error.
				if (null != loc.refSeq) loc.refSeq.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			// A positive code, such as 12 from a failed recovery save or 30 from locate, becomes
			// the exit status; 0 lets main return normally.
			if (0 < loc.caughtError) {
				System.err.println("\nInternal Error caught: "+loc.caughtError+".");
				System.exit(loc.caughtError);
			}
		}
	}

}
