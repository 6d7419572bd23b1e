/*
 * Holds one sequencing read, or a read pair, with its barcode, built in one of three ways: from
 * library SAMRecord objects, from SAM text lines, or from FASTQ records. The fields ending in 1
 * describe the first or only read, and those ending in 2 describe its mate. A molecular barcode
 * and its quality come from SAM tags, from agt_bc=/agt_bq= marks in the FASTQ header, or from a
 * separate four-line-per-record barcode file scanned by readBarcode. Barcode records read past on
 * the way to a match go into a static cache shared by all instances and keyed by read name, so
 * later reads can find them. Reads can then be marked through tag() and written back out as FASTQ.
 */
package com.telvizo.locatit.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.samtools.SAMRecord;

/** The container class for the reads,
 * deals with tags in the query name (duprem markup)
 *
 */
public class SequencingRead {

	/**
	 * Name as written after '@' in FASTQ, or the SAM QNAME, without the leading '@'; tag() appends
	 * marks to it.
	 */
	public String name1;
	public int flag1;
	/**
	 * Bases as raw bytes; null on the empty end-of-input read.
	 */
	public byte[] seq1;
	/**
	 * Third FASTQ line as read; null makes printToFASTQ write a bare "+".
	 */
	public String plus1;
	/**
	 * From SAMRecord objects these are phred values without offset, while from SAM or FASTQ text
	 * they are the ASCII quality characters.
	 */
	public byte[] qstr1;
	/**
	 * CIGAR string, or "*" when unmapped, followed by any NM, AS, MD, SA and RG tags as
	 * tab-separated TAG:TYPE:VALUE text.
	 */
	public String cigar1;
	public int mapQ1;
	public String chrom1;
	/**
	 * Zero-based alignment start, or -1 when unplaced or the read is empty.
	 */
	public int pos1;
	/**
	 * Optional fields as "TAG:TYPE:VALUE" strings, searched by getTagValue.
	 */
	public ArrayList<String> tags1;
	
	public String name2;
	public int flag2;
	public byte[] seq2;
	public String plus2;
	public byte[] qstr2;
	public String cigar2;
	public int mapQ2;
	public String chrom2;
	public int pos2;
	public ArrayList<String> tags2;
	
	/**
	 * Barcode bases and their quality characters, shared by both mates; null until some source
	 * supplies them.
	 */
	public byte[] barcode;
	public byte[] bcQuality;
	
	/**
	 * The very list passed to the record constructor is stored here, not a copy; readBarcode takes
	 * its name from the first entry when neither name field is set.
	 */
	public ArrayList<SAMRecord> reads; // if the read was originally in SAM form, copy all the records here - for any case ^_^
	
	/**
	 * Stored by the text constructors, but none of the code here changes its use of the bytes
	 * based on it.
	 */
	public final int qualityBase; // non-0 when resulting file should have non-default(33) usual quality symbol
	public static final int defaultQualityBase = 33;
	
	// builds the read (pair) from the primary records of one template
	SequencingRead (ArrayList<SAMRecord> records) {
		// Only primary records are kept: flag 0x900 covers secondary (0x100) and supplementary
		// (0x800). For unpaired records the last primary one wins, and for paired ones flag 64
		// picks the first mate and 128 the second.
		SAMRecord record1 = null;
		SAMRecord record2 = null;
		
		for (SAMRecord r : records) {
			int tempFlag = r.getFlags();
			if (0 == (tempFlag & 1)) { // not paired
				if (0 == (tempFlag & 0x900)) { // neither secondary nor supplementary
					record1 = r;
				}
				continue;
			}
			if (0 != (tempFlag & 64) &&
					0 == (tempFlag & 0x900)) { // first in pair
				record1 = r;
			}
			if (0 != (tempFlag & 128) &&
					0 == (tempFlag & 0x900)) { // second in pair
				record2 = r;
			}
		}
		
		reads = records;
		
		if (null != record1) {
			name1 = record1.getReadName();
			flag1 = record1.getFlags();
			// Flag bit 4 marks an unmapped read, which gets "*" for both CIGAR and reference.
			boolean mapped1 = 0 == (flag1 & 4);
			seq1 = record1.getReadBases();
			plus1 = null;
			qstr1 = record1.getBaseQualities();
			cigar1 = mapped1 ? record1.getCigarString() : "*";
			chrom1 = mapped1 ? record1.getReferenceName() : "*";
			if (null != chrom1) {
				// The library start is 1-based, so a read starting at 1000 gets pos1 999.
				pos1 = record1.getAlignmentStart() - 1;
			} else {
				pos1 = -1;
			}
			mapQ1 = record1.getMappingQuality();
			List<SAMRecord.SAMTagAndValue> samTags1 = record1.getAttributes();
			tags1 = new ArrayList<String>();
			for (SAMRecord.SAMTagAndValue samTag : samTags1) {
				String tagString = samTag.tag;
				// Only integer, character and string values are kept, as i, A and Z; any other
				// value type leaves the tag out of tags1.
				if (samTag.value instanceof Integer) {
					tagString += ":i:" + samTag.value; // similar to SAM specification, could have used getIntegerAttribute(String tag)			
				} else if (samTag.value instanceof Character) {
					tagString += ":A:" + samTag.value;
				} else if (samTag.value instanceof String) {
					tagString += ":Z:" + samTag.value;
				} else
					tagString = null;				
				if (null != tagString)
					tags1.add(tagString);
				// These five tags also ride along in cigar1, so whatever prints the CIGAR prints
				// them too.
				if (samTag.tag.equals("NM")) {cigar1 += "\t" + "NM:i:" + (Integer) samTag.value;}
				if (samTag.tag.equals("AS")) {cigar1 += "\t" + "AS:i:" + (Integer) samTag.value;}
				if (samTag.tag.equals("MD")) {cigar1 += "\t" + "MD:Z:" + (String) samTag.value;}
				if (samTag.tag.equals("SA")) {cigar1 += "\t" + "SA:Z:" + (String) samTag.value;}
				if (samTag.tag.equals("RG")) {cigar1 += "\t" + "RG:Z:" + (String) samTag.value;}
				// A value of another type raises ClassCastException, which is swallowed, leaving
				// the field as it was.
				if (samTag.tag.equals(SequenceMatch.MOLECULAR_BARCODE_BASES_SAM_TAG))
					try{barcode = ((String)samTag.value).getBytes();} catch (ClassCastException e) {}
				if (samTag.tag.equals(SequenceMatch.MOLECULAR_BARCODE_QUALS_SAM_TAG))
					try{bcQuality = ((String)samTag.value).getBytes();} catch (ClassCastException e) {}
				// This tag and the plain barcode quality tag both write bcQuality, so whichever
				// comes later in the attribute list wins.
				if (samTag.tag.equals(SequenceMatch.MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG))
					try{bcQuality = ((String)samTag.value).getBytes();} catch (ClassCastException e) {}
				// The consensus qualities are stored as ASCII text; subtracting 33 matches the
				// offset-free values from getBaseQualities, so 'I' (73) becomes 40.
				if (samTag.tag.equals(SequenceMatch.RECORD_CONSENSUS_QUALS_SAM_TAG)) 
					try{
						qstr1 = ((String)samTag.value).getBytes();
						for (int i=0; i< qstr1.length; ++i) {
							qstr1[i] = (byte)(qstr1[i] - 33);//convert to phred
						}
					} catch (ClassCastException e) {}
			}
		}
		// Same steps for the mate; its barcode tags overwrite any set by the first read.
		if (null != record2) {
			name2 = record2.getReadName();
			flag2 = record2.getFlags();
			boolean mapped2 = 0 == (flag2 & 4);
			seq2 = record2.getReadBases();
			plus2 = null;
			qstr2 = record2.getBaseQualities();
			cigar2 = mapped2 ? record2.getCigarString() : "*";
			chrom2 = mapped2 ? record2.getReferenceName() : "*";
			if (null != chrom2) {
				pos2 = record2.getAlignmentStart() - 1;
			} else {
				pos2 = -1;
			}
			mapQ2 = record2.getMappingQuality();
			List<SAMRecord.SAMTagAndValue> samTags2 = record2.getAttributes();
			tags2 = new ArrayList<String>();
			for (SAMRecord.SAMTagAndValue samTag : samTags2) {
				String tagString = samTag.tag;
				if (samTag.value instanceof Integer) {
					tagString += ":i:" + samTag.value; // similar to SAM specification, could have used getIntegerAttribute(String tag)			
				} else if (samTag.value instanceof Character) {
					tagString += ":A:" + samTag.value;
				} else if (samTag.value instanceof String) {
					tagString += ":Z:" + samTag.value;
				} else
					tagString = null;				
				if (null != tagString)
					tags2.add(tagString);
				if (samTag.tag.equals("NM")) {cigar2 += "\t" + "NM:i:" + (Integer) samTag.value;}
				if (samTag.tag.equals("AS")) {cigar2 += "\t" + "AS:i:" + (Integer) samTag.value;}
				if (samTag.tag.equals("MD")) {cigar2 += "\t" + "MD:Z:" + (String) samTag.value;}
				if (samTag.tag.equals("SA")) {cigar2 += "\t" + "SA:Z:" + (String) samTag.value;}
				if (samTag.tag.equals("RG")) {cigar2 += "\t" + "RG:Z:" + (String) samTag.value;}
				if (samTag.tag.equals(SequenceMatch.MOLECULAR_BARCODE_BASES_SAM_TAG))
					try{barcode = ((String)samTag.value).getBytes();} catch (ClassCastException e) {}
				if (samTag.tag.equals(SequenceMatch.MOLECULAR_BARCODE_QUALS_SAM_TAG))
					try{bcQuality = ((String)samTag.value).getBytes();} catch (ClassCastException e) {}
				if (samTag.tag.equals(SequenceMatch.MOLECULAR_BARCODE_CONSENSUS_QUALS_SAM_TAG))
					try{bcQuality = ((String)samTag.value).getBytes();} catch (ClassCastException e) {}
				if (samTag.tag.equals(SequenceMatch.RECORD_CONSENSUS_QUALS_SAM_TAG)) 
					try{
						qstr2 = ((String)samTag.value).getBytes();
						for (int i=0; i< qstr2.length; ++i) {
							qstr2[i] = (byte)(qstr2[i] - 33);//convert to phred
						}
					} catch (ClassCastException e) {}
			}
		}

		qualityBase = 0;
	}
	
	/**
	 * Returns the text after the prefix in the first tag that starts with it, so prefix "NM:i:" on
	 * "NM:i:3" yields "3"; null when tags is null or nothing matches.
	 */
	public String getTagValue(ArrayList<String> tags, String prefix) {
		if (null == tags)
			return null;
		for (String tag : tags) {
			if (tag.startsWith(prefix))
				return tag.substring(prefix.length());
		}
		return null;
	}
	
	/**
	 * Appends "tag=value" to both names. A plus line gets it only when it holds more than the bare
	 * "+", that is when it repeats the name.
	 */
	public void tag(String tag, String value) {
		String mark = tag + "=" + value;
		name1 += mark;
		if (null != plus1 && 1 < plus1.length()) {
			plus1 += mark;
		}
		name2 += mark;
		if (null != plus2 && 1 < plus2.length()) {
			plus2 += mark;
		}
	}
	
	/**
	 * Header lines (starting with '@'), secondary and supplementary alignments are skipped in a
	 * loop, as the record constructor skips them. At end of input the method returns an array of
	 * ten nulls, which callers detect through a null tokens[0].
	 */
	String[] parseAndSkipSecondaryAlignemnts(BufferedReader br) throws IOException {	
		for (;;) {
			String line = br.readLine();
			if (null == line) 
				return new String[10];
			if ('@' == line.charAt(0)) {
				continue;
			}
			
			// Every optional tag after the eleventh field is a token of its own.
			String[] tokens = line.split("\t");
			// Field 1 is FLAG, the same bits the record constructor tests.
			int tempFlag = Integer.parseInt(tokens[1]);
			
			if (0 != (tempFlag & 0x900)) { // secondary or supplementary alignment
				continue;
			}
			return tokens;
		}
	}
	
	/**
	 * Reads one primary SAM line from br1, and for PE the next primary line from the same reader
	 * as the mate; br2, when given, is the barcode file. At end of input every field is set to the
	 * empty state, with flags and positions -1, which callers can test.
	 */
	SequencingRead(BufferedReader br1, BufferedReader br2, ReadsParityType type, int _qualityBase) throws IOException {
		String[] tokens = parseAndSkipSecondaryAlignemnts(br1);
		if (null == tokens[0]) {
			name1 = null;
			flag1 = -1;
			seq1 = null;
			plus1 = null;
			qstr1 = null;
			cigar1 = null;
			chrom1 = null;
			pos1 = -1;
			
			name2 = null;
			flag2 = -1;
			seq2 = null;
			plus2 = null;
			qstr2 = null;
			cigar2 = null;
			chrom2 = null;
			pos2 = -1;
			
			tags1 = null;
			tags2 = null;
			
			qualityBase = 0; // 0 here means no modification needed
			
			return;
		}
		name1 = new String(tokens[0]);
		flag1 = Integer.parseInt(tokens[1]);
		// A PE run needs flag bit 1 set on each read; a single-end record stops processing with an
		// exception.
		if (ReadsParityType.PE == type && 0 == (flag1 & 0x01)) // check if indicated to be paired but flags tell it's not
			throw new RuntimeException("ERROR: read " + name1 + " should be paired but flag is " + flag1);
		boolean mapped1 = 0 == (flag1 & 4);
		// Columns 9 and 10 are SEQ and QUAL, kept as ASCII bytes.
		seq1 = tokens[9].getBytes();
		plus1 = null;
		qstr1 = tokens[10].getBytes();
		cigar1 = mapped1 ? tokens[5] : "*" ;
		chrom1 = mapped1 ? tokens[2] : "*";
		// A position is taken only for reference names starting with "chr"; "*" and any other name
		// give -1. For example "chr2" with POS 501 gives pos1 500.
		if (null != chrom1 && chrom1.startsWith("chr")) { // at least not RN*
			pos1 = Integer.parseInt(tokens[3]) - 1;
		} else {
			pos1 = -1;
		}
		mapQ1 = Integer.parseInt(tokens[4]);
		tags1 = new ArrayList<String>();
		// Columns from 11 on are the optional tags.
		for (int i = 11; i < tokens.length; ++i) {
			tags1.add(tokens[i]);
			if (tokens[i].startsWith("NM:i:")) cigar1 += "\t" + tokens[i];
			if (tokens[i].startsWith("AS:i:")) cigar1 += "\t" + tokens[i];
			if (tokens[i].startsWith("MD:Z:")) cigar1 += "\t" + tokens[i];
			if (tokens[i].startsWith("SA:Z:")) cigar1 += "\t" + tokens[i];
			if (tokens[i].startsWith("RG:Z:")) cigar1 += "\t" + tokens[i];
		}
		
		if (ReadsParityType.PE == type) {
			tokens = parseAndSkipSecondaryAlignemnts(br1);
			name2 = new String(tokens[0]);
			flag2 = Integer.parseInt(tokens[1]);
			if (0 == (flag2 & 0x01)) // check if indicated to be paired but flags tell it's not
				throw new RuntimeException("ERROR: read " + name2 + " should be paired but flag is " + flag2);
			boolean mapped2 = 0 == (flag2 & 4);
			seq2 = tokens[9].getBytes();
			plus2 = null;
			qstr2 = tokens[10].getBytes();
			cigar2 = mapped2 ? tokens[5] : "*";
			chrom2 = mapped2 ? tokens[2] : "*";
			if (null != chrom2 && chrom2.startsWith("chr")) {
				pos2 = Integer.parseInt(tokens[3]) - 1;
			} else {
				pos2 = -1;
			}	

			tags2 = new ArrayList<String>();
			mapQ2 = Integer.parseInt(tokens[4]);
			for (int i = 11; i < tokens.length; ++i) {
				tags2.add(tokens[i]);
				if (tokens[i].startsWith("NM:i:")) cigar2 += "\t" + tokens[i];
				if (tokens[i].startsWith("AS:i:")) cigar2 += "\t" + tokens[i];
				if (tokens[i].startsWith("MD:Z:")) cigar2 += "\t" + tokens[i];
				if (tokens[i].startsWith("SA:Z:")) cigar2 += "\t" + tokens[i];
				if (tokens[i].startsWith("RG:Z:")) cigar2 += "\t" + tokens[i];
			}
			
			// Both mates must sit on consecutive primary lines with the same name, otherwise the
			// input order is rejected.
			if (!name1.equals(name2)) {
				throw new RuntimeException("SAM file out of order at " + name1 + " " + chrom1 + ":" + pos1);
			}
		}
		// The barcode file must supply a record with this read's name, either from the cache or
		// further on in the file.
		if (null != br2) {
			boolean gotIt = readBarcode(br2);
			if (!gotIt)
				throw new RuntimeException("ERROR: Molecular barcode file does not match sequence reads (wrong file or shortened file): could not find " + name1 );
		}

		qualityBase = _qualityBase;

	}
	
	/** Default constructor, creates an empty read
	 */
	SequencingRead() {
		// The null fields with -1 flags and positions are the same empty state the SAM constructor
		// uses at end of input.
		name1 = null;
		flag1 = -1;
		seq1 = null;
		plus1 = null;
		qstr1 = null;
		cigar1 = null;
		chrom1 = null;
		pos1 = -1;
		
		name2 = null;
		flag2 = -1;
		seq2 = null;
		plus2 = null;
		qstr2 = null;
		cigar2 = null;
		chrom2 = null;
		pos2 = -1;
		
		tags1 = null;
		tags2 = null;
		
		qualityBase = 0; // 0 here means no modification needed
	}

	
	/**
	 * Reads one four-line FASTQ record from br1 and, if br2 is given, the mate record from br2.
	 * br3 is a barcode file that is consulted only when the header has no agt_bc= mark. When input
	 * runs out, name1 is null and the barcode lookup is skipped.
	 */
	SequencingRead(BufferedReader br1, BufferedReader br2, BufferedReader br3, int _qualityBase) throws IOException {
		String line;
		line = br1.readLine();
		// Barcode and quality come from the header before it is cut down to the name.
		barcode = getBarcodeSeq(line);
		bcQuality = getBarcodeQual(line);//toDo: get this quality base in general SE case 
		name1 = null == line ? null : getFastQName(line);
		flag1 = -1;
		seq1 = null == (line = br1.readLine()) ? null : line.getBytes();
		plus1 = br1.readLine();
		qstr1 = null == (line = br1.readLine()) ? null : line.getBytes();
		cigar1 = null;
		chrom1 = null;
		pos1 = -1;
		tags1 = new ArrayList<String>();
		
		if (null != br2) {
			name2 = null == (line = br2.readLine()) ? null : getFastQName(line);
			if (null != name2 && name2.equals(name1)) // share the same string instance
				name2 = name1;
			seq2 = null == (line = br2.readLine()) ? null : line.getBytes();
			plus2 = br2.readLine();
			qstr2 = null == (line = br2.readLine()) ? null : line.getBytes();
		} else {
			name2 = null;
			seq2 = null;
			plus2 = null;
			qstr2 = null;
		}
		
		// The end-of-input read has no name and no barcode to look for.
		if (null == barcode && null != br3 && null != name1) {
			boolean gotIt = readBarcode(br3);
			if (!gotIt)
				throw new RuntimeException("ERROR: Molecular barcode file does not match sequence reads (wrong file or shortened file): could not find " + name1 );
		}
		
		cigar2 = null;
		chrom2 = null;
		pos2 = -1;
		flag2 = -1;		
		tags2 = new ArrayList<String>();	
		
		qualityBase = _qualityBase;

	}
	
		/**
		 * Looks first in the shared cache, then scans br3 in four-line records, caching every
		 * non-matching one. On a match the fields barcode and bcQuality hold that record, and the
		 * method returns true.
		 */
		boolean readBarcode (BufferedReader br3) throws IOException {
			String line;
			String commonName = null != name1? name1 : name2;
			if (null == commonName) { // single read which was copied from the SAM record
				if (null == reads || reads.isEmpty()) 
					throw new RuntimeException("Trying to read barcode for empty read pair.");
				commonName = reads.get(0).getReadName();
			}

			if (null != bcCache) {
				byte[] bcAndQuals = getFromBcCache(commonName);
				if (null != bcAndQuals) {
					// A cache entry holds the barcode followed by its quality, so a 16-byte entry
					// splits into 8 barcode bytes and 8 quality bytes.
					int length = bcAndQuals.length / 2;
					barcode = new byte[length];
					bcQuality = new byte[length];
					for (int i = 0; i < length; ++i) barcode[i] = bcAndQuals[i];
					for (int i = 0; i < length; ++i) bcQuality[i] = bcAndQuals[i + length];
					return true;
				}
			}
			
			// cache failed
		    while (null != (line = br3.readLine())) {
				String bcName = null;
		    	int idx = line.indexOf(' '); 
				if (-1 == idx)
					idx = line.length();
				// Like getFastQName: "@r7 1:N" yields "r7".
				bcName = null == line ? null : line.substring(1, idx); // cut initial @ out
				line = br3.readLine();
				barcode = null == line ? null : line.getBytes();
				// Skips the plus line of the barcode record.
				br3.readLine();
				line = br3.readLine();
				bcQuality = null == line ? null : line.getBytes();
				if (null != bcName && commonName.equals(bcName)) {
					return true;
				}
				// Without an initialized cache, records passed over here are dropped and cannot be
				// found for later reads.
				if (null != bcCache) 
					addToBcCache(bcName, barcode, bcQuality);
				
			}
		    return (commonName == null);
		}
	
	String getFastQName(String line) {
		if (null == line)
			return null;
		int idx = line.indexOf(' '); 
		if (-1 == idx)
			idx = line.length();
		return new String(line.substring(1, idx)); // cut initial @ out
		
	}
	
	byte[] getBarcodeSeq (String line) {
		if (null == line)
			return null;
		int idx = line.indexOf("agt_bc=");
		if (0 > idx)
			return null;
		
		// The value ends at the next white space.
		return line.substring(idx + "agt_bc=".length()).split("\\s")[0].getBytes();
	}
	
	/**
	 * Same scan for the "agt_bq=" quality, giving "IIII" in that example.
	 */
	byte[] getBarcodeQual (String line) {
		if (null == line)
			return null;
		
		int idx = line.indexOf("agt_bq=");
		if (0 > idx)
			return null;

		
		return line.substring(idx + "agt_bq=".length()).split("\\s")[0].getBytes();
	}
	
	public enum ReadsParityType {
		PE,
		SE
	}
	
	/**
	 * 'P' maps to PE and 'S' to SE; any other symbol throws.
	 */
	public static final ReadsParityType ReadsParityTypeFromChar(char formatSymbol) {
		ReadsParityType eType;
        switch(formatSymbol){
            case 'P': 
                eType = ReadsParityType.PE;
                break;
            case 'S': 
                eType = ReadsParityType.SE;
                break;
            default:
                throw new IllegalArgumentException("Wrong symbol for data type: '"+ formatSymbol + "' symbol should be F, S or B.");
        }
        return eType;
	}
	
	/**
	 * Writes the first read to bw1 and, when bw2 is given, the mate to bw2. The optional property
	 * text goes right after each name, and quality bytes are written exactly as stored.
	 */
	void printToFASTQ(BufferedWriter bw1, BufferedWriter bw2, String property) throws IOException {
		// to avoid interleaving in output
        synchronized (bw1) {
            bw1.write("@");
            bw1.write(name1);
            if (null != property) {
            	bw1.write(property);
            }
            bw1.write('\n');
            bw1.write(new String(seq1));
            bw1.write('\n');
            bw1.write(null != plus1 ? plus1 : "+");
            bw1.write('\n');
            bw1.write(new String(qstr1));
            bw1.write('\n');

            if (null != bw2) {
		        bw2.write("@");
		        bw2.write(name2);
		        if (null != property) {
		        	bw2.write(property);
		        }
		        bw2.write('\n');
		        bw2.write(new String(seq2));
		        bw2.write('\n');
		        bw2.write(null != plus2? plus2 : "+");
		        bw2.write('\n');
		        bw2.write(new String(qstr2));
		        bw2.write('\n');
            }
        }
	}
	
	public enum SeqReadsFormatType {
		FastQ,
		SAM,
		BAM
	}
	
	/**
	 * 'F' maps to FastQ, 'S' to SAM and 'B' to BAM; any other symbol throws.
	 */
	public static final SeqReadsFormatType SeqReadsFormatTypeFromChar(char formatSymbol) {
		SeqReadsFormatType fType;
        switch(formatSymbol){
            case 'F': 
                fType = SeqReadsFormatType.FastQ;
                break;
            case 'S': 
                fType = SeqReadsFormatType.SAM;
                break;
            case 'B': 
                fType = SeqReadsFormatType.BAM;
                break;
            default:
                throw new IllegalArgumentException("Wrong symbol for data type: '"+ formatSymbol + "' symbol should be F, S or B.");
        }
        return fType;
	}
	
	/* barcodes read ahead of their reads, keyed by read name; each entry is removed once it is used */
	public static HashMap<String, byte[]> bcCache = null;
	/**
	 * Must run before reads are built for readBarcode to use the cache at all, since it checks for
	 * null before each lookup or store.
	 */
	public static void initBcCache () {
		bcCache = new HashMap<String, byte[]>();
	}
	
	/** adds barcode and its quality into a map with read name as a key
	 * @param name
	 * @param barcode
	 * @param bcQuality
	 */
	private synchronized void addToBcCache (String name, byte[] barcode, byte[] bcQuality) {
		// Packs the barcode followed by its quality into one array twice the barcode length, the
		// layout readBarcode splits in half.
		byte[] bcAndQuals = new byte[2*barcode.length];
		for (int  i = 0; i< barcode.length; ++i)
			bcAndQuals[i] = barcode[i];
		for (int  i = 0; i< bcQuality.length; ++i)
			bcAndQuals[i + barcode.length] = bcQuality[i];
		
		// Creates the map if needed, though readBarcode calls this only when the map already
		// exists.
		if (null == bcCache) {
			bcCache = new HashMap<String, byte[]>();
		}
		
		bcCache.put(name, bcAndQuals);
	}
	
	private synchronized byte[] getFromBcCache (String commonName) {
		// Removing the entry means each cached barcode serves exactly one lookup.
		return bcCache.remove(commonName);
	}

}
