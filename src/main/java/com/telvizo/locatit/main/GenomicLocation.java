/*
 * Holds an immutable genomic position or span, optionally with a second chromosome and strand, and
 * gives it value equality so it can serve as a hash key.
 */
package com.telvizo.locatit.main;

public class GenomicLocation {
	public final String chrName;
	public final int start;
	public final char strand;
	public final String chr2Name;
	public final int stop;
	public final char strand2;
	GenomicLocation(String chrName_, int start_, int stop_, char strand_){
		chrName = chrName_; start = start_; strand = strand_; 
		this.chr2Name = null; stop = stop_; strand2 = strand_;
	}
	GenomicLocation(String chrName_, int start_, char strand_, String chr2Name_, int stop_, char strand2_){
		chrName = chrName_; start = start_; strand = strand_; 
		// The second chromosome is kept only when it differs from the first; otherwise it is null,
		// so a same-chromosome pair equals the plain four-argument form.
		this.chr2Name = (null != chr2Name_ && chrName != chr2Name_ && !chrName.equals(chr2Name_))? chr2Name_: null;
		stop = stop_; strand2 = strand2_;
	}
	public int hashCode(){
		// Uses only start and stop, which equals also compares, so equal locations share a hash.
		return (start << 4) ^ (stop); 
	}
	public boolean equals(Object obj){
		if (obj instanceof GenomicLocation){
			GenomicLocation loc = (GenomicLocation) obj;
			if (start != loc.start) return false;
			if (strand != loc.strand) return false;
			if (stop != loc.stop)  return false;
			if (strand2 != loc.strand2) return false;
			if (null != chr2Name){
				if (!chr2Name.equals(loc.chr2Name)) return false;
			} else {
				if (null != loc.chr2Name) return false;
			}
			return chrName.equals(loc.chrName);
		}
		return false;
	}
}
