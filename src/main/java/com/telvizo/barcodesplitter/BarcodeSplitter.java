/*
 * Splits reads into a barcode part and the rest by finding the fixed darkBases sequence in each
 * read. For FASTQ input, it cuts each read at the located sequence and writes the part after it
 * and the part before it to two FASTQ files. For BAM input, each record's flow values (ZM) are
 * turned into a barcode sequence by FlowValueUtils, and the molecular barcode is tagged as XM.
 * Records are then collected per alignment start and strand, grouped by barcode in checkBarcodes,
 * and each group is merged by SequenceMerger into one record tagged XI and rd. The results go to a
 * new indexed BAM, and a "locatit" program record marks it as processed.
 */
package com.telvizo.barcodesplitter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMProgramRecord;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;

/**
 * Every member is static, so no instance state is shared between calls.
 */
public class BarcodeSplitter {

    /**
     * Result of findDarkBasesLocation: start and end bound the located sequence (end exclusive), a
     * negative start means not found, and score is set to 100 only when an exact copy was
     * accepted.
     */
    static class Location {
        int start = -1, end = -1, score = 0;
    }

    public static final String darkBases = "GTGCTCTTCCGATCT";
    /**
     * Matches GTGCTC, then any run of T, then any run of C, then GATCT, so the exact darkBases
     * matches, and so do copies with more or fewer T or C bases.
     */
    public static final String darkBasesRegExp = "GTGCTCT*C*GATCT";
    public static final int darkBasesChunkLength = 5;
    /**
     * The three 5-character chunks of darkBases are the last fallback, used when neither an exact
     * copy nor a regex match is placed where it is expected.
     */
    public static final String darkBases1_5 = darkBases.substring(0, darkBasesChunkLength);
    public static final String darkBases6_10 = darkBases.substring(darkBasesChunkLength, 2 * darkBasesChunkLength);
    public static final String darkBases11_15 = darkBases.substring(2 * darkBasesChunkLength);
    /**
     * Expected molecular barcode length; together with barcodeOffsetWriggle it sets where
     * darkBases may start after the sample barcode.
     */
    public static final int barcodeLength = 10;
    public static final int barcodeOffsetWriggle = 3;

    /**
     * 5 MiB buffer, used for each input stream and output writer.
     */
    static final int BUFFER_SIZE = 5 * 1024 * 1024;

    private static Location findDarkBasesLocation(
    		Pattern   darkBasesPattern,
            final String seq, final String sampleBC) {
    	// The located sequence is expected right after the sample barcode plus barcodeLength
    	// bases; with no sample barcode, offset is 0, so an exact copy is accepted at index 7 or
    	// later.
    	final int offset = null != sampleBC ? sampleBC.length() : 0;
        final Location loc = new Location();
        // lastIndexOf returns -1 when there is no exact copy, which fails the test below and falls
        // through to the regex search.
        loc.start = seq.lastIndexOf(darkBases);
        if (offset + barcodeLength - barcodeOffsetWriggle <= loc.start) {    // we had best luck with this location
            loc.end = loc.start + darkBases.length();
            loc.score = 100;
            return loc;
        }
        // Example with offset 0: regex matches are accepted only when they start at 8 to 12, since
        // both bounds of the window are strict.
        final Matcher matcher = darkBasesPattern.matcher(seq);
        // Keeps the first regex match that starts strictly inside the wriggle window around
        // offset + barcodeLength; matches outside the window leave start at -1.
        while (matcher.find()) {
            loc.start = matcher.start();
            if (offset + barcodeLength - barcodeOffsetWriggle < loc.start &&
                    loc.start < offset + barcodeLength + barcodeOffsetWriggle) {
                loc.end = matcher.end();
                break;
            }
            // Reset so that a rejected last match does not leave its start behind when the loop
            // ends.
            loc.start = -1;
        }
        // Fallback: the last copy of the first chunk, else of the second or third chunk, moved
        // back so start points where the full sequence would begin.
        if (0 > loc.start) {
            loc.start = seq.lastIndexOf(darkBases1_5);
            if (0 > loc.start) {
                // Example: second chunk at index 17 gives start 12 and end 27; if the chunk is
                // absent, -1 - 5 leaves start negative, which callers treat as not found.
                loc.start = seq.lastIndexOf(darkBases6_10) - darkBasesChunkLength;
                if (0 > loc.start) {
                    loc.start = seq.lastIndexOf(darkBases11_15) - 2 * darkBasesChunkLength;
                }
            }
            // In the fallback, end is derived from the full darkBases length rather than from a
            // match, so it can pass the end of seq; hence the clamp below.
            loc.end = loc.start + darkBases.length();
        }
        if (loc.end > seq.length()) {
            loc.end = seq.length();
        }
        return loc;
    }

    /**
     * Returns null for a null name; otherwise the caller owns the reader and must close it.
     * InputStreamReader is built without a charset, so the platform default is used.
     */
    static final BufferedReader createBufferedReader(
            final String fileName)
                    throws FileNotFoundException, IOException {
        BufferedReader reader = null;
        if (null == fileName) {
            return null;
        }
        final File file = new File(fileName);
        // The compression format is picked from the file name's suffix only. For .zip files the
        // first entry of the archive is read.
        if (fileName.toLowerCase().endsWith(".gz")) {
            reader = new BufferedReader(
                    new InputStreamReader(
                            new GZIPInputStream(
                                    new BufferedInputStream(
                                            new FileInputStream(file), BUFFER_SIZE))));
        } else if (fileName.toLowerCase().endsWith(".zip")) {
            final ZipInputStream zipStream = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE));
            // position the stream on the first entry of the archive
            zipStream.getNextEntry();
            reader = new BufferedReader(new InputStreamReader(zipStream));
        } else {
            reader = new BufferedReader(
                    new InputStreamReader(
                            new BufferedInputStream(
                                    new FileInputStream(file), BUFFER_SIZE)));
        }
        return reader;
    }

    /**
     * Writes one four-line FASTQ record; a null qual becomes one '!' per base, the lowest Phred+33
     * quality.
     */
    private static void writeBarcodeFastQ(
            final BufferedWriter bcWriter,
            final String name,
            final String read,
            final String qual) throws IOException {
        final StringBuffer sb = new StringBuffer();
        sb.append("@").append(name).append("\n");
        sb.append(read).append("\n");
        sb.append("+\n");
        if (null != qual) {
            sb.append(qual);
        } else {
            for (int i = 0; i < read.length(); ++i) {
                sb.append('!');
            }
        }
        sb.append("\n");
        bcWriter.write(sb.toString());
    }

    /**
     * Records whose sequence cannot be located (negative start) go to neither output. Example:
     * sequence found at 10..25 in a 100-base read gives a 75-base output read from index 25 and a
     * 10-base barcode read.
     */
    public static void splitFromFASTQFile(
            final String inputFName,
            final String outputFName,
            final String barcodeFName)
                    throws IOException {
        String atName, seq, plus, qual;
        final Pattern darkBasesPattern = Pattern.compile(darkBasesRegExp);
        final BufferedReader inputFastq = createBufferedReader(inputFName);
        // Each writer is closed at the end of the method, which also flushes it.
        final BufferedWriter outputFastq = new BufferedWriter(new FileWriter(outputFName), BUFFER_SIZE);
        final BufferedWriter bcWriter = new BufferedWriter(new FileWriter(barcodeFName), BUFFER_SIZE);
        // Each record is read as exactly four lines; the input ends where no name line follows.
        while (null != (atName = inputFastq.readLine())) {
            seq = inputFastq.readLine();
            plus = inputFastq.readLine();
            qual = inputFastq.readLine();
            // No sample barcode is passed, so the expected position is barcodeLength from the
            // start of the read.
            final Location loc = findDarkBasesLocation(darkBasesPattern, seq, null);
            if (0 <= loc.start) {
                outputFastq.write(atName);
                outputFastq.newLine();
                outputFastq.write(seq.substring(loc.end));
                outputFastq.newLine();
                outputFastq.write(plus);
                outputFastq.newLine();
                outputFastq.write(qual.substring(loc.end));
                outputFastq.newLine();
                // The barcode record takes the name without its leading '@' and the qualities
                // aligned with the barcode bases.
                writeBarcodeFastQ(bcWriter, atName.substring(1), seq.substring(0, loc.start), qual.substring(0, loc.start));
            }
        }
        inputFastq.close();
        outputFastq.close();
        bcWriter.close();
    }

    /**
     * Levenshtein distance between ref[start, start+length) and seq, kept in one row: costs[j]
     * holds the previous row while lastValue carries the current cell, and each finished cell is
     * written back one slot behind. Example: ACGT against ACGA gives 1, and length 0 gives
     * seq.length. ref must have at least start + length bytes.
     */
    public static int editDistance(
            final byte[] ref, final int start, final int length,
            final byte[] seq) {
        final int[] costs = new int[seq.length + 1];
        for (int i = 0; i <= length; ++i) {
           int lastValue = i;
           for (int j = 0; j <= seq.length; ++j) {
              if (i == 0) {
                 costs[j] = j;
              } else if (j > 0) {
                 int newValue = costs[j - 1];
                 if (ref[start + i - 1] != seq[j - 1]) {
                     newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                 }
                 costs[j - 1] = lastValue;
                 lastValue = newValue;
              }
           }
           if (i > 0) {
              // Stores the last cell of the row, which the j loop never writes back itself.
              costs[seq.length] = lastValue;
           }
        }
        return costs[seq.length];
     }

    static final String extraTrimLeftKeyWord = "--extra-trim-left";

    /**
     * Reads the integer after --extra-trim-left in the CL attribute of the "bc" program record.
     * Example: "x --extra-trim-left 4 --y" gives "4 --y" after trimming, then "4". A missing
     * record, attribute or option gives 0, and a non-numeric value throws NumberFormatException.
     */
    static int getNBasesSkipped(final SAMFileHeader hdr) {
        final SAMProgramRecord progParams = hdr.getProgramRecord("bc");
        if (null == progParams) {
            return 0;
        }
        final String cmdLineParams = progParams.getAttribute("CL");
        if (null == cmdLineParams) {
            return 0;
        }
        int idx = cmdLineParams.indexOf(extraTrimLeftKeyWord);
        if (0 > idx) {
            return 0;
        }
        idx += extraTrimLeftKeyWord.length();
        final String nBasesSkippedStr = cmdLineParams.substring(idx).trim();
        idx = nBasesSkippedStr.indexOf(' ');
        // the option may be the last one on the command line
        final int nBasesSkipped = Integer.parseInt(
                0 > idx ? nBasesSkippedStr : nBasesSkippedStr.substring(0, idx));
        return nBasesSkipped;
    }

    /**
     * Only adjacent records with equal reference index and alignment start are grouped, so the
     * input should be sorted by coordinate for duplicates to meet.
     */
    public static void splitFromBAMFile(
    		final String  inputFName,
    		final String  outputFName,
    		String        specifiedSampleBarcode,
    		final int     flowModelUnit,
    		final int     flowModelBaseLine)
                    throws IOException {
        final SAMFileReader inputBam = new SAMFileReader(new File(inputFName));
        final SAMFileHeader hdr = inputBam.getFileHeader();
        // A "locatit" program record in the input means this step already ran: the BAM and its
        // .bai are copied unchanged and nothing else is done.
        final SAMProgramRecord progParams = hdr.getProgramRecord("locatit");
        if (null != progParams) {
            System.out.println("WARNING LocatIt: file already processed, copying input to output.");
            inputBam.close();
            final File source = new File(inputFName);
            final File dest = new File(outputFName);
            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // probably has or should have the same name as the .bam file
            // but plus '.bai' not '.bam'
            final File source_idx = new File(inputFName + ".bai");
            final File dest_idx = new File(outputFName + ".bai");
            Files.copy(
            		source_idx.toPath(), dest_idx.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        // Marks the output header so a later run takes the copy path above.
        hdr.addProgramRecord(new SAMProgramRecord("locatit"));
        final int nBasesSkipped = getNBasesSkipped(hdr);
        final Map<String, String> sampleBarcodeSeqs = new HashMap<String, String>();
        final List<SAMReadGroupRecord> rgRecordList = hdr.getReadGroups();
        // determine the sample barcode seq(s) and the max length of them
        int maxReconstructedLength = 0;
        // A read group's key sequence is its sample barcode; when no barcode was given, the first
        // one found is used for every record.
        for (final SAMReadGroupRecord rgRecord : rgRecordList) {
            final String barcodeSeq = rgRecord.getKeySequence();
            if (null != barcodeSeq) {
                sampleBarcodeSeqs.put(rgRecord.getReadGroupId(), barcodeSeq);
                if (barcodeSeq.length() > maxReconstructedLength) {
                    maxReconstructedLength = barcodeSeq.length();
                }
                if (null == specifiedSampleBarcode) {
                    specifiedSampleBarcode = barcodeSeq;
                }
            }
        }
        if (0 >= maxReconstructedLength) {
            System.err.println(
                    "ERROR LocatIt: no sample barcode information in input BAM header. Unable to proceed.");
            System.exit(1);
        }
        if (0 < nBasesSkipped) {
            maxReconstructedLength += nBasesSkipped + barcodeOffsetWriggle;
        } else {
            maxReconstructedLength += barcodeLength + darkBases.length() + barcodeOffsetWriggle;
        }
        // Flow order comes from the first read group only and is used for all records; the exit
        // above ensures at least one read group exists.
        final byte[] flowOrder = rgRecordList.get(0).getFlowOrder().getBytes();
        final SAMFileWriterFactory fwFactory = new SAMFileWriterFactory().setCreateIndex(true);
        final SAMFileHeader.SortOrder sortOrder = hdr.getSortOrder();
        // The presorted flag is true only for coordinate-sorted input; the last argument is the
        // compression level.
        final SAMFileWriter outputBam = fwFactory.makeBAMWriter(
                hdr, SAMFileHeader.SortOrder.coordinate == sortOrder,
                new File(outputFName), 0);
        int nRecords = 0;
        //                            0 sample barcode      1 molecular barcode       2 "dark bases"
        //                            3 edit dist 1         4 first base changed
        int[] nProblems = new int[5]; // initialized to 0 for these common types of encountered problems
        // Key of the location whose records are being collected in barcodesDir and barcodesRev; a
        // change of either value flushes both lists.
        int prevRefIdx = -1, prevStart = -1;
        final ArrayList<InterpretedFlow>                   // supposed to contain barcodes containing
                barcodesDir = new ArrayList<InterpretedFlow>();   // from records aligned in the same
        final ArrayList<InterpretedFlow>                   // location
                barcodesRev = new ArrayList<InterpretedFlow>();
        final Pattern darkBasesPattern = Pattern.compile(darkBasesRegExp);
        for(final SAMRecord samRecord : inputBam) {
            final InterpretedFlow interpretedFlow = tagRecordWithMolecularBarcode(
            		specifiedSampleBarcode,  flowModelUnit,  flowModelBaseLine,
            		sampleBarcodeSeqs,  flowOrder,
            		nProblems,  darkBasesPattern,
            		samRecord);
            // A record whose flow values give no barcode is skipped and is not written to the
            // output.
            if (null == interpretedFlow) {
                continue;
            }
            final int recordIdx =
                    interpretedFlow.stop + darkBases.length();
            // fix 1st base all N bug
            final byte[] recordBeginning = interpretedFlow.getRecordBeginning();
            // recordBeginning being shorter than the read keeps bases[i + 1] in range in the
            // shifted check.
            if (null != recordBeginning && 3 <= recordBeginning.length &&
            		recordBeginning.length < samRecord.getReadLength()) {
                final byte[] bases = samRecord.getReadBases();
                boolean match = true;
                for (int i=0; i < recordBeginning.length; ++i) {
                    if (bases[i] != recordBeginning[i]) {
                    	match = false;
                    	break;
                    }
                }
                if (!match) {
                    match = true;
                    for (int i=0; i < recordBeginning.length; ++i) {
	                    if (bases[i + 1] != recordBeginning[i]) {
	                    	match = false;
	                    	break;
	                    }
                    }
                    if (match) {
                    	bases[0] = 'N';
                    	samRecord.setReadBases(bases);
                    	++nProblems[4];
                    }
                }
            }
            final boolean isDirect = !samRecord.getReadNegativeStrandFlag();
            final int refIdx = samRecord.getReferenceIndex(),
                    start = samRecord.getAlignmentStart();
            // dump the barcodes we have accumulated in the last iterations
            if (prevRefIdx != refIdx || prevStart != start) {
                if (0 < barcodesDir.size()) {
                    final ArrayList<SAMRecord> results =
                            removeDuplicates(barcodesDir, nProblems);
                    for (final SAMRecord result : results) {
                        outputBam.addAlignment(result);
                    }
                    // A location with over 100000 records also has its raw barcodes and consensus
                    // records dumped to a tab file in the temp directory, named by reference index
                    // + 1, start and strand sign.
                    final boolean debug = barcodesDir.size() > 100000;
                    if (debug) {
                        final BufferedWriter bwOut = new BufferedWriter(
                                new FileWriter(new File(System.getProperty("java.io.tmpdir"),
                                        "BC_chr" + (prevRefIdx + 1) + "_" + prevStart + "+.tab")));
                        printRawBarcodesForLocation(
                                flowOrder,
                                barcodesDir,
                                bwOut);
                        printDedupedRecords(results, bwOut);
                        bwOut.close();
                    }
                    barcodesDir.clear();
                }
                if (0 < barcodesRev.size()) {
                    final ArrayList<SAMRecord> results =
                            removeDuplicates(barcodesRev, nProblems);
                    for (final SAMRecord result : results) {
                        outputBam.addAlignment(result);
                    }
                    final boolean debug = barcodesRev.size() > 100000;
                    if (debug) {
                        final BufferedWriter bwOut = new BufferedWriter(
                                new FileWriter(new File(System.getProperty("java.io.tmpdir"),
                                        "BC_chr" + (prevRefIdx + 1) + "_" + prevStart + "-.tab")));
                        printRawBarcodesForLocation(
                                flowOrder,
                                barcodesRev,
                                bwOut);
                        printDedupedRecords(results, bwOut);
                        bwOut.close();
                    }
                    barcodesRev.clear();
                }
                // Keys move to the new location only after both lists were flushed under the old
                // keys.
                prevRefIdx = refIdx;
                prevStart = start;
            }
            // Unmapped records (negative reference index) are counted but never collected, so they
            // are not written.
            if (0 <= refIdx) {
                if (isDirect) {
                    barcodesDir.add(interpretedFlow);
                } else {
                    barcodesRev.add(interpretedFlow);
                }
            }
            ++nRecords;
        }
        // The last location has no later change of key to flush it, so it is flushed here, without
        // the debug dump.
        if (0 < barcodesDir.size()) {
            final ArrayList<SAMRecord> results =
                    removeDuplicates(barcodesDir, nProblems);
            for (final SAMRecord result : results) {
                outputBam.addAlignment(result);
            }
        }
        if (0 < barcodesRev.size()) {
            final ArrayList<SAMRecord> results =
                    removeDuplicates(barcodesRev, nProblems);
            for (final SAMRecord result : results) {
                outputBam.addAlignment(result);
            }
        }
        System.out.print(
                "N records: " + nRecords + ", sample barcode errors: " + nProblems[0] +
                ", molecular barcode errors: " + nProblems[1] + ", dark bases errors: " + nProblems[2] +
                ", # edit dist 1: " + nProblems[3] + ", # first bases changed: " + nProblems[4] + ", model params: " + flowModelUnit + ", " + flowModelBaseLine + ", date: " + new Date());
        inputBam.close();
        outputBam.close();
        // For out.bam, indexName is out.bai, the index read here, which is copied to out.bam.bai.
        final String indexName = outputFName.substring(0, outputFName.length() - 1) + "i";
        final String newIndexName = outputFName + ".bai"; 
        Files.copy(Paths.get(indexName), 
        		Paths.get(newIndexName), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Rebuilds barcode sequence from ZM flow values, finds the molecular barcode between sample
     * barcode and darkBases, tags it as XM, and counts problems in nProblems[0..2]. Returns null
     * when no sequence can be rebuilt.
     */
    private static InterpretedFlow tagRecordWithMolecularBarcode(
    		final String               specifiedSampleBarcode,
    		final int                  flowModelUnit,
    		final int                  flowModelBaseLine,
    		final Map<String, String>  sampleBarcodeSeqs,
    		final byte[]               flowOrder,
    		final int[]                nProblems, 
    		final Pattern              darkBasesPattern,
    		final SAMRecord            samRecord) {
        final short[] flowValues = (short[])samRecord.getAttribute("ZM");
        final String rg = (String)samRecord.getAttribute("RG");
        // determine the sample barcode
        final String sampleBarcode =
                null == specifiedSampleBarcode ?
                    sampleBarcodeSeqs.get(rg) : specifiedSampleBarcode;
        final InterpretedFlow interpretedFlow =
            FlowValueUtils.reconstructMolecularBarcodeFromFlow
            		(
                    flowOrder, flowValues, sampleBarcode, barcodeLength,
                    darkBases,
                    flowModelUnit, flowModelBaseLine);
        if (null == interpretedFlow) {
            return null;
        }
        final String reconstructedSeq = interpretedFlow.toString();
        // A wrong sample barcode is only counted; the record is still processed.
        if (!reconstructedSeq.startsWith(sampleBarcode)) {
            ++nProblems[0];
        }
        final Location darkBasesLoc =
        		findDarkBasesLocation(darkBasesPattern, reconstructedSeq, sampleBarcode);
        interpretedFlow.setBounds(
        		sampleBarcode.length(), darkBasesLoc.start, darkBasesLoc.end);
        // darkBases must start after the sample barcode plus 7 (15 / 2). Example: sample length 8
        // and start 18 give 18 > 15, so XM is the 10 bases at 8..18.
        final boolean foundMBC =
        		sampleBarcode.length() + darkBases.length() / 2 < darkBasesLoc.start;
        if (!foundMBC) {
            ++nProblems[1];
        }
        final String molecularBC =
                foundMBC ?
                        reconstructedSeq.substring(sampleBarcode.length(), darkBasesLoc.start) :
                        "N";
        samRecord.setAttribute("XM", molecularBC);
        // Counts only when no exact copy exists, even if the regex or chunk fallback located the
        // sequence.
        if (0 > reconstructedSeq.indexOf(darkBases)) {
            ++nProblems[2];
        }
        interpretedFlow.setRecord(samRecord);
        return interpretedFlow;
    }

    /**
     * Groups the records of one location and strand with checkBarcodes, then writes one record per
     * group. A single member keeps its own record, and a larger group gets a consensus merged with
     * the consensus of all records as a guide. XI holds the group size and rd the read names, as
     * in [r1, r2].
     */
    private static  ArrayList<SAMRecord> removeDuplicates( // and create consensuses
            final ArrayList<InterpretedFlow> barcodes,
            final int[] nProblems) throws IOException {
        final ArrayList<SAMRecord> results = new ArrayList<SAMRecord>();
        nProblems[3] += checkBarcodes(barcodes);
        final SAMRecord overallConsensus =
        		SequenceMerger.mergeByRefMatch(barcodes, null);
        for (int i = 0;i < barcodes.size(); ++i) {
            // Group ids are the index of the group's first member and members only follow it, so
            // scanning from i finds the whole group.
            if (i == barcodes.get(i).mbcGroup) {
                final ArrayList<InterpretedFlow> barcodesI = new ArrayList<InterpretedFlow>();
                for (int j = i;j < barcodes.size(); ++j) {
                    final InterpretedFlow barcodeJ = barcodes.get(j);
                    if (barcodeJ.mbcGroup == i) {
                        barcodesI.add(barcodeJ);
                    }
                }
                if (1 == barcodesI.size()) {
                    final SAMRecord result = barcodes.get(i).getRecord();
                    result.setAttribute("XI", new Integer(barcodesI.size()));
                    result.setAttribute("rd", "[" + result.getReadName() + "]");
                    results.add(result);
                } else {
                    final SAMRecord consensusI =
                    		SequenceMerger.mergeByRefMatch(barcodesI, overallConsensus);
                    consensusI.setAttribute("XI", new Integer(barcodesI.size()));
                    final ArrayList<String> readNames = new ArrayList<String>(barcodes.size() - 1);
                    for (int k=0; k < barcodesI.size(); ++k) {
                        final SAMRecord recordI = barcodesI.get(k).getRecord();
                        readNames.add(recordI.getReadName());
                    }
                    consensusI.setAttribute("rd", readNames.toString());
                    results.add(consensusI);
                }
            }
        }
        return results;
    }

    /**
     * One tab line per result: index, XI size, two empty columns, CIGAR, read length and read, so
     * the CIGAR sits in the same fifth column as in printRawBarcodesForLocation. XI must already
     * be set, as removeDuplicates does.
     */
    private static void  printDedupedRecords(
            final ArrayList<SAMRecord> results,
            final BufferedWriter bwOut) throws IOException {
        for(int i = 0; i < results.size(); ++i) {
            final SAMRecord consensusI = results.get(i);
            final StringBuffer sb = null != bwOut ? new StringBuffer() : null;
            final String readString = consensusI.getReadString();
            final int groupSize = (Integer)consensusI.getAttribute("XI");
            sb.append(i).append("\t").append(groupSize).append("\t\t");
            sb.append("\t").
                append(consensusI.getCigarString()).append("\t").
                append(readString.length()).append("\t").append(readString);
            sb.append("\n");
            bwOut.write(sb.toString());
        }
    }

    /**
     * One line per record: group, then the rebuilt barcode split at start and stop into sample
     * part, molecular barcode and rest (or whole plus two empty columns), then CIGAR, read and the
     * sequence rebuilt from all flows. Grouped entries also list every flow as base:value, marked
     * ## at start, @@ at stop and ** at the ZF flow index. A blank line ends the block.
     */
    private static void  printRawBarcodesForLocation(
            final byte[] flowOrder,
            final ArrayList<InterpretedFlow> barcodes,
            final BufferedWriter bwOut) throws IOException {
        for (int i = 0; i < barcodes.size(); ++i) {
            final InterpretedFlow bc = barcodes.get(i);
            final StringBuffer sb = new StringBuffer();
            final String bcStr = bc.toString();
            if (bc.stop > bc.start) {
                sb.append(bc.mbcGroup).append("\t").
                    append(bcStr.substring(0, bc.start)).append("\t").
                    append(bcStr.substring(bc.start, bc.stop)).append("\t").
                    append(bcStr.substring(bc.stop, bcStr.length()));
            } else {
                sb.append(bc.mbcGroup).append("\t").append(bcStr).append("\t\t");
            }
            final SAMRecord rec = bc.getRecord();
            final int flowIndexOfRead = rec.getIntegerAttribute("ZF");
            final String readString = rec.getReadString();
            final short[] flowValuesI =
                    (short[])bc.getRecord().getAttribute("ZM");
            final String reconstructedRead =
                    FlowValueUtils.reconstructSequenceFromFlow(
                            flowOrder, flowValuesI, 500);
            sb.append("\t").
                append(rec.getCigarString()).append("\t").
                append(readString.length()).append("\t").append(readString);
            sb.append("\t").
                append(reconstructedRead.length()).append("\t").append(reconstructedRead);
            if (0 <= bc.mbcGroup) {
                for (int j = 0; j < flowValuesI.length; ++j) {
                    sb.append("\t").append((char)flowOrder[j]).append(":").append(flowValuesI[j]);
                    if (j == bc.start) {
                        sb.append("##");
                    }
                    if (j == bc.stop) {
                        sb.append("@@");
                    }
                    if (j == flowIndexOfRead) {
                        sb.append("**");
                    }
                }
            }
            sb.append("\n");
            bwOut.write(sb.toString());
        }
        bwOut.write("\n");
    }

    /**
     * Greedy grouping in list order: each entry still without a group (negative mbcGroup) takes
     * its own index, and later ungrouped entries join it when their bytes are equal or isSame
     * holds. Other pairs are not grouped; a pair at edit distance 1 (over the shorter length) is
     * only counted. Example: 0 and 1 identical join group 0; 2 one base off adds 1 and later forms
     * group 2.
     */
    private static int checkBarcodes(final ArrayList<InterpretedFlow> barcodes) {
        int nEditDist1 = 0;
        final int nBarcodes = barcodes.size();
        final int dbgidx = -1;
        for(int i = 0; i < nBarcodes; ++i) {
            final InterpretedFlow barcodeI = barcodes.get(i);
            if (0 > barcodeI.mbcGroup) {
                barcodeI.mbcGroup = i;
            }
            final byte[] bc1 = barcodeI.getBytes();
            for(int j = i + 1; j < nBarcodes; ++j) {
                final InterpretedFlow barcodeJ = barcodes.get(j);
                if (j == dbgidx) {
                    int skipped = 0;
                }
                if (0 > barcodeJ.mbcGroup) {
                    final byte[] bc2 = barcodeJ.getBytes();
                    if (null == bc2) {
                        // A later entry with no bytes is marked -2, which is negative, so when the
                        // outer loop reaches it, it takes its own index as its group.
                        barcodeJ.mbcGroup = -2;
                    } else {
                        final boolean isEqual = Arrays.equals(bc1, bc2);
                        if (!isEqual) {
                            final boolean isOfConcern = ! barcodeI.isSame(barcodeJ);
                            if (isOfConcern) {
                                final int editDist = editDistance(bc1, 0,
                                        barcodeI.length() < barcodeJ.length() ?
                                        barcodeI.length() : barcodeJ.length(), bc2);
                                if (1 == editDist) {
                                	++nEditDist1;
                                }
                            } else {
                                barcodeJ.mbcGroup = barcodeI.mbcGroup;
                            }
                        } else {
                            barcodeJ.mbcGroup = barcodeI.mbcGroup;
                        }
                    }
                }
            }
        }
        return nEditDist1;
    }

}
