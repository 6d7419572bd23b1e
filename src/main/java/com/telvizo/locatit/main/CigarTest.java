package com.telvizo.locatit.main;

public class CigarTest {
	public static void main(String argv[]){
		final int refStart = 0;
		String ref, test;
		// Without both a reference (argv[0]) and a test (argv[1]) a built-in pair is used.
		if (2 > argv.length){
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
