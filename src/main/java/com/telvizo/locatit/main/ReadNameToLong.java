/*
 * Packs a colon-separated read name into one long and back. encode registers the first five fields
 * once as a prefix, then packs its registration number from bit 36 up, the sixth field in bits 18
 * to 35 and the seventh in the low 18 bits. decode reverses this through the name table. The
 * tables are static, so all instances share one numbering.
 */
package com.telvizo.locatit.main;

import java.util.Arrays;

public class ReadNameToLong {
	private static final int DEFAULTMAXPREFIXES = 8192;
	
	/**
	 * Lets binary search compare entries against a plain String key, since Arrays.binarySearch
	 * calls the element's compareTo with the key.
	 */
	private class Prefix implements Comparable {
		String name;
		/**
		 * Registration order, used as the slot in names and as the value packed into codes.
		 */
		int index;
		Prefix(String prefixName, int prefixIndex) {
			name = prefixName;
			index = prefixIndex;
		}
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof Prefix) {
				Prefix pfx = (Prefix) obj;
				return name.equals(pfx.name);
			} else if(obj instanceof String) {
				String text = (String) obj;
				return name.equals(text);
			}
			return false;
		}
		@Override
		public int compareTo(Object obj) {
			if(obj instanceof Prefix) {
				Prefix pfx = (Prefix) obj;
				return name.compareTo(pfx.name);
			} else if(obj instanceof String) {
				String text = (String) obj;
				return name.compareTo(text);
			}
			return 0;
		}
	}
	/**
	 * Kept sorted by name for binary search, so entries move as prefixes are inserted.
	 */
	private static Prefix[] prefixes = new Prefix[DEFAULTMAXPREFIXES];
	/**
	 * Indexed by registration number and never reordered, so decode maps a code straight to text.
	 */
	private static String[] names = new String[DEFAULTMAXPREFIXES];
	private static int nPrefixes = 0;
	private static final int PREFIX_SHIFT = 36;
	private static final int X_SHIFT = 18;
	private static final long X_MASK = 0x3FFFF;
	private static final long Y_MASK = 0x3FFFF;
	
	public ReadNameToLong() {
	}
	synchronized public int addNewPrefix(String prefix, int nameIdx) {
		if(nPrefixes == prefixes.length) {
			prefixes = Arrays.copyOf(prefixes, 2*prefixes.length);
		}
		if(nPrefixes == names.length) {
			names = Arrays.copyOf(names, 2*names.length);
		}
		// Recovers the insertion point from a failed search, e.g. -3 becomes 2; later entries
		// shift right to keep the order.
		int newIdx = -(nameIdx+1);
		for(int i = nPrefixes; i > newIdx; i--) {
			prefixes[i] = prefixes[i-1];
		}
		prefixes[newIdx] = new Prefix(prefix, nPrefixes);
		names[nPrefixes] = prefix;
		nPrefixes++;
		return newIdx;
	}
	public long encode(String name) {
		//Read Names (abbreviated) from our example sequencing run:
		//K00336:55:HMVWJBBXX:2:1101:4665:1384
		//K00336:63:HN2LWBBXX:2:1101:14935:4655
		String[] tokens = name.split(":");
		if(tokens.length < 7) {
			throw new RuntimeException("Read name \""+name+"\" is not conforming to standard name convention. Parsing failed.");
		}
		// Five fields plus four colons, e.g. "K00336:55:HMVWJBBXX:2:1101", with no trailing colon;
		// decode adds it back.
		String prefix = name.substring(0, tokens[0].length()+tokens[1].length()+tokens[2].length()+tokens[3].length()+tokens[4].length()+4);
		int nameIdx = Arrays.binarySearch(prefixes, 0, nPrefixes, prefix);
		if(0 > nameIdx) {
			nameIdx = addNewPrefix(prefix, nameIdx);
		}
		if(null == prefixes[nameIdx]) {
			return -1L;
		}
		long x = Long.parseLong(tokens[5]);
		long y = Long.parseLong(tokens[6]);
		// For index 0, x 4665 and y 1384 the code is 4665*262144+1384 = 1222903144.
		long code = ((long) prefixes[nameIdx].index) << PREFIX_SHIFT;
		code |= (x << X_SHIFT);
		code |= y;
		return code;
	}
	public String decode(long code) {
		StringBuffer sb = new StringBuffer();
		int nameIdx = (int) (code >> PREFIX_SHIFT);
		// Each coordinate is read back as 18 bits, so values up to 262143 round-trip.
		int x = (int) ((code >> X_SHIFT) & X_MASK);
		int y = (int) (code & Y_MASK);
		sb.append(names[nameIdx]);
		sb.append(':').append(x);
		sb.append(':').append(y);
		return sb.toString();
	}
	public static void main(String [] args) {
		String test1 = "K00336:55:HMVWJBBXX:2:1101:4665:1384";
		ReadNameToLong codes = new ReadNameToLong();
		long lTest1 = codes.encode(test1);
		if(0 > lTest1) {
			lTest1 = codes.encode(test1);
		}
		String name1 = codes.decode(lTest1);
		if(!test1.equals(name1)) {
			System.err.println("ERROR 1: "+test1+" != "+name1);
		}
		String test2 = "K00336:63:HN2LWBBXX:2:1101:14935:4655";
		long lTest2 = codes.encode(test2);
		String name2 = codes.decode(lTest2);
		if(!test2.equals(name2)) {
			System.err.println("ERROR 2: "+test2+" != "+name2);
		}
		String test3 = "K00336:55:HMVWJBBXX:2:1101:14665:22384";
		long lTest3 = codes.encode(test3);
		// Reads sharing the first five fields must get the same registration number.
		if((lTest1 >> PREFIX_SHIFT) != (lTest3 >> PREFIX_SHIFT)) {
			System.err.println("ERROR 3: "+test3+" should have same prefix as "+test1);
		}
		String name3 = codes.decode(lTest3);
		if(!test3.equals(name3)) {
			System.err.println("ERROR 4: "+test3+" != "+name3);
		}

		System.err.println("\nDone.");
	}
}
