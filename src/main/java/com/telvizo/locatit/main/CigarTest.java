package com.telvizo.locatit.main;

public class CigarTest {
	public static void main(String argv[]){
		final int refStart = 0;
		String ref, test;
		// With no arguments a built-in reference and test pair is used; otherwise both argv[0] and
		// argv[1] must be given.
		if (0 == argv.length){
			ref =  "TGCCCTTGCTAGAGAGGTATTGCAATCACTTGGAGAAGAATAAGCACTCTGGCCTTTTGAGTTTTCAGCATTTTTTGTTGTTGTTGTTGATTCTTTCTCATCTTTCTGAGTTTATCTAGCTTTGATCTTTGAGGCTCCTGACCTTTGAG";
			test = "TGCCCGCTAGAGAGGTATAGCAATCACTTGGAGAAGAATAAGCACTCTGGCCTCACTTTGAGTTTTCAGCATTTTTTGTTGTTGTTGTTGATTCTTTCTTTCTGAGTTTATCTAGCTTTGATCTTTGAGGCTCCTGACCTTTGAG";
		} else {
			ref = argv[0];
			test = argv[1];
		}
		CigarData cigar = CigarData.createCigar(ref.getBytes(), refStart, test.getBytes());
		
		System.out.println("ref:  " + ref + "\ntest: " + test + "\ncigar: " + cigar.toString());
		// now use the cigar to derive ref from test and the cigar
		byte[] refBytes = CigarData.refFromReadAndCigar(cigar, test.getBytes());
		String ref2 = new String(refBytes);
		
		System.out.println(ref + "\n" + ref2);
		System.out.println("cigar: " + cigar.toString());
	}
}
