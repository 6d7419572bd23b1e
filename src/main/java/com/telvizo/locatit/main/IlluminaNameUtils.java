package com.telvizo.locatit.main;

//
//  HiSeq Run Naming Guide
//
//  - Instrument ID = K00336
//  - Run number = run number on instrument, 1 to n
//  - Flow cell ID = the flow cell barcode
//  - Lane # = lane number, 1 - 2
//  - Tile # = tile number, 1101 - 1116,  1201 - 1216, 2101 - 2116, 2201 - 2216
//  - X # = x coordinate of the cluster within the tile
//  - Y # = y coordinate of the cluster within the tile
//
//  Sample Run Names
//    K00336:36:HJ3YGBBXX:4:1101:9372:2847
//    K00336:36:HJ3YGBBXX:4:1101:9380:2847
//    K00336:36:HJ3YGBBXX:4:1101:9393:2847
//    K00336:36:HJ3YGBBXX:4:1101:9406:2847
//    K00336:36:HJ3YGBBXX:4:1101:9413:2847
//    K00336:36:HJ3YGBBXX:4:1101:9425:2847
//    K00336:36:HJ3YGBBXX:4:1101:9442:2847
//    K00336:36:HJ3YGBBXX:4:1101:9453:2847
//
public class IlluminaNameUtils {
	// @return tokens of pieces from the name read name (tokens are separated by ':')
	static String [] parseReadName(String readName){
		String [] parts = readName.split( ":");
		// At least four fields are required. Only the last four (lane, tile, x, y) are used, so
		// extra colons earlier in the name do no harm.
		if (parts.length < 4) throw new RuntimeException("Read name \"" + readName + "\" does not follow expected syntax (for ex. K00336:36:HJ3YGBBXX:4:2204:16163:22432)");
		return parts;
	}
	static String getTileId(String [] parts){
		int n = parts.length;
		// Tile id is tile then lane; "...:4:1101:9372:2847" gives "1101_4".
		return parts[n - 3] + "_" + parts[n - 4]; 
	}
	// @return The pixel distance between two read names, or -1 if they are not on the same lane and tile
	static int pixelDistance( String [] parts1, String [] parts2){
		int n1 = parts1.length, n2 = parts2.length;
		// Returns -1 when either the tile or the lane differs.
		if (!parts1[n1-3].equals(parts2[n2-3]) || !parts1[n1-4].equals(parts2[n2-4])) return -1; // not the same tile !
		// A non-numeric x or y throws NumberFormatException.
		double dx = Integer.parseInt(parts1[n1-2]) - Integer.parseInt(parts2[n2-2]), 
				dy = Integer.parseInt(parts1[n1-1]) - Integer.parseInt(parts2[n2-1]);
		// Euclidean distance rounded to the nearest pixel; x 9414 against 9435 with the same y
		// gives 21.
		return (int)(0.5 + Math.sqrt(dx * dx + dy * dy));
				
	}
	static int pixelDistance(String readName1, String readName2){
		String[] parts1 = parseReadName(readName1), parts2 = parseReadName(readName2);
		return pixelDistance(parts1, parts2);
		
	}
	// validation
	public static void main(String []args) throws Exception {
		int d;
		d = pixelDistance("K00336:36:HJ3YGBBXX:4:2211:9414:5042", "K00336:36:HJ3YGBBXX:4:2211:9435:5042"); 
		if (21 != d) throw new Exception("IlluminaNameUtils validation error: 21 != " + d);
		d = pixelDistance("K00336:36:HJ3YGBBXX:4:1120:14641:10721", "K00336:36:HJ3YGBBXX:4:1120:14641:10757");
		if (36 != d) throw new Exception("IlluminaNameUtils validation error: 36 != " + d);
		System.out.println("IlluminaNameUtils: no errors");
	}
}
