package com.telvizo.locatit.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

public class AlignedRead {

	public String name;
	public AlignedRead next;

	public int flag;
	public int mapQ;
	public byte[] seq;
	public byte[] qual;
	public byte[] barcode;

	public String chrom;
	public int pos;
	public int score;
	public String cigar;
	public ArrayList<String> tags;

	AlignedRead(String name_)
	{
		name  = name_;
		flag  = 0;
		seq   = null;
		qual  = null;
		barcode = null;
		chrom = null;
		cigar = null;
		pos   = -1;
		score = 0;
	}

	AlignedRead(byte[] seq_)
	{
		name = null;
		flag = 0;
		seq = seq_;
		qual = null;
		barcode = null;
		chrom = null;
		cigar = null;
		pos = -1;
		score = 0;
	}

	AlignedRead(String name_, String chrom_, int pos_, int flag_, byte[] seq_, byte[] qstr_, byte[] barcode_, String cigar_, int score_) {
		name = name_;
		flag = flag_;
		chrom = chrom_;
		pos = pos_;
		seq = seq_;
		qual = qstr_;
		barcode = barcode_;
		cigar = cigar_;
		score = score_;
	}

	/**
	 * Reads the next SAM body line and splits it into at most 12 fields, so the optional tags stay
	 * joined in the last field. Header lines starting with '@' and secondary alignments (flag bit
	 * 0x100) are skipped in a loop, however many there are.
	 */
	String [] parseAndSkipSecondaryAlignemnts(BufferedReader br) throws IOException
	{
		for(;;) {
			String line = br.readLine();
			// At end of input this returns an array of 10 nulls rather than null, so callers must
			// test a field for null.
			if(null==line)
				return new String[10];

			if('@'==line.charAt(0))
				continue;
				
			// The limit of 12 keeps tab characters inside the tag field from producing extra tokens.
			String [] tokens = line.split("\t",12);
			int tempFlag = Integer.parseInt(tokens[1]);
			if(0 != (0x100 & tempFlag))
				continue;

			return tokens;
		}
	}
}
