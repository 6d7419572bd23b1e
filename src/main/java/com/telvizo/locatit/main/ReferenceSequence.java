/*
 * Fetches bases from an indexed FASTA file, opening the reader on the first request. close drops
 * the reader so the next request reopens it, and both methods lock on the instance.
 */
package com.telvizo.locatit.main;

import java.io.File;
import java.io.IOException;

import net.sf.picard.reference.IndexedFastaSequenceFile;

public class ReferenceSequence {
	
	private File fasta;
	private IndexedFastaSequenceFile indexedFastaSequenceFile;

	public ReferenceSequence(File fasta) {
		this.fasta = fasta;
	}

	public synchronized void close() {
		this.indexedFastaSequenceFile = null;
	}

	public synchronized byte[] getSequence(String chrom, int start0, int end0) throws IOException {
		if (indexedFastaSequenceFile == null) {
			this.indexedFastaSequenceFile = new IndexedFastaSequenceFile(this.fasta);
		}
		// For example, start0=0 and end0=10 become one-based positions 1 to 10, which is ten
		// bases.
		return indexedFastaSequenceFile.getSubsequenceAt(chrom, start0 + 1, end0).getBases();
	}

}
