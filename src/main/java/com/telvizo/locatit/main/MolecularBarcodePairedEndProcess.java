/*
 * Tags paired-end reads with molecular barcodes and amplicon matches. It reads FASTQ or SAM/BAM
 * input in chunks of 4000 reads, and either records the matches in the design for SAM/BAM/FASTQ
 * output or annotates the read headers for rewritten FASTQ files. locate runs a three-stage
 * pipeline on one thread pool: a SequencingReader task fills the next chunk, ProcessWorker tasks
 * match the current chunk in interleaved slices, and a SequencingWriter writes the previous chunk.
 * Reader tasks and createSequencingReadsFromSAMRecs share the br3 barcode stream and the
 * barcodesNames queue of further barcode files, and SAM records wait in a name-keyed cache until
 * their group is complete. Only one reader and one writer are pending at a time, so access to the
 * input streams stays sequential. Intermediate BAM files are written along the way, their base
 * name and count go to the final toBAMFile call, and caughtError records why a run stopped.
 */
package com.telvizo.locatit.main;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import com.telvizo.locatit.main.SequencingRead.ReadsParityType;
import com.telvizo.locatit.main.SequencingRead.SeqReadsFormatType;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileReader.ValidationStringency;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

/** Processes paired-end reads with molecular barcodes.
 * 
 *
 */
public class MolecularBarcodePairedEndProcess 
{
	/**
	 * Intervals are counted in reads and checked against a total that grows by whole 4000-read
	 * chunks, so a dot appears every 6 full chunks. printInfoInterval is 2,400,000 reads.
	 * saveDataInterval, the default for saveTempFileNum, is 9,600,000 reads, that is 2400 chunks.
	 */
	final static int printDotInterval = 24000;
	final static int printInfoInterval = 100*printDotInterval;
	final static int saveDataInterval = 400*printDotInterval;		
	/**
	 * Reads per chunk; a chunk holding fewer reads than this is how locate learns the input is
	 * exhausted.
	 */
	final static int NREADS_CHUNK = 4000;
	final static int BUFFER_SIZE = 256*1024;
	/**
	 * Multiplies the pool's thread count to give the number of ProcessWorker slices per chunk, so
	 * each chunk is split into more slices than there are threads.
	 */
	final static int NUM_TASKS_PER_PROCESSOR = 2;
	
	final boolean doMerge;
	final boolean saveAmplicons;
	final boolean useAlignementInfo;
	final boolean markAndOutputDuplicates;
	final boolean doMyOwnCleaning;
	final SeqReadsFormatType  inputFormat;
	final ReadsParityType endType;
	final SeqReadsFormatType outputFormat;
	final int minimumReadsPerBc;
	final byte minimumBarcodeBaseQuality;
	final byte minimumReadBaseQuality;
	final boolean updateQualities;	
	final int qualityBase;
	/**
	 * Zero or less means all available processors; locate adds 3 to either value.
	 */
	final int nProcessorsToUse;
	final boolean cacheBarcodes;	
	final boolean removeR1R2CommonBases;
	/**
	 * When set, locate refuses input whose SAM header already carries a 'locatit' program record
	 * and exits with status 30.
	 */
	boolean runOnlyOnce = true;

	/**
	 * Queue of barcode files still to open; locate takes the first one, and updateBr3 removes the
	 * next each time br3 runs dry.
	 */
	ArrayList<String> barcodesNames = null;
	/**
	 * Current barcode reader, used by reader tasks and createSequencingReadsFromSAMRecs and
	 * replaced in place by updateBr3.
	 */
	BufferedReader br3 = null;
	ReferenceSequence refSeq = null;
	
	/**
	 * Stays 0 on success. locate sets 10 when a reader task returned no chunk, 11 on an I/O,
	 * interruption or task failure, and 12 when saving fails; a nonzero value skips the final
	 * SAM/BAM save.
	 */
	int caughtError = 0;
	/**
	 * Encoded barcodes handed to the final toBAMFile call; being static, the list is shared by
	 * every instance.
	 */
	protected final static ArrayList<Integer> badBarcodes = new ArrayList<Integer>();		
	
	/**
	 * Synchronized on the class so that concurrent calls do not interleave adds to the plain
	 * static ArrayList.
	 */
	static synchronized void addBadBarcode( byte[] barcode )
	{
		int ibc = Base4Utils.base8EncodeBarcode( barcode );
		MolecularBarcodePairedEndProcess.badBarcodes.add( ibc );
	}
	
	/** returns the lowest base quality of the record, or -1 if pb reading. */
	final static int lowestBaseQuality( final SAMRecord record )
	{
		if( null == record ) return -1;
		byte[] qual = record.getBaseQualities();
		if( null == qual ) return -1;
		if( 1 == qual.length ) return qual[0];
		// Starting at Byte.MAX_VALUE means an empty quality array returns 127, not -1; for
		// qualities {30, 12, 25} the loop ends at 12.
		byte minQuality = Byte.MAX_VALUE;
		for( byte q : qual )
			if( q < minQuality )
				minQuality = q;
		return minQuality;
	}
	
	MolecularBarcodePairedEndProcess( boolean saveResults_, boolean useAlignementInfo_,
			SeqReadsFormatType inputFormat_, ReadsParityType endType_,
			SeqReadsFormatType outputFormat_, int minimumReadsPerBc_,
			byte minimumBarcodeBaseQuality_, byte minimumReadBaseQuality_,
			boolean doMerge_, int qualityBase_, int nProcessorsToUse_, 
			boolean markAndOutputDuplicates_, boolean updateQualities_,
			boolean doMyOwnCleaning_, boolean useBcCache, boolean removeR1R2CommonBases_,
			boolean runOnlyOnce_ )
	{
		saveAmplicons = saveResults_;
		useAlignementInfo = useAlignementInfo_;
		inputFormat = inputFormat_;
		endType = endType_;
		outputFormat = outputFormat_;
		minimumReadsPerBc = minimumReadsPerBc_;
		minimumBarcodeBaseQuality = minimumBarcodeBaseQuality_;
		minimumReadBaseQuality = minimumReadBaseQuality_;
		doMerge = doMerge_;
		qualityBase = qualityBase_;
		nProcessorsToUse = nProcessorsToUse_;
		markAndOutputDuplicates = markAndOutputDuplicates_;
		updateQualities = updateQualities_;
		doMyOwnCleaning = doMyOwnCleaning_;
		cacheBarcodes = useBcCache;
		removeR1R2CommonBases = removeR1R2CommonBases_;
		runOnlyOnce = runOnlyOnce_;
		// The cache is initialised at construction, before locate starts any reader task.
		if( useBcCache )
			SequencingRead.initBcCache();				
	}
	
	/**
	 * Returns free, total and maximum heap bytes in that order; locate compares total minus free
	 * with 80% of the maximum to force an intermediate save.
	 */
	public static long[] getMemoryUsage()
	{
		Runtime runtime = Runtime.getRuntime();
		long mem[] = new long[3];
		mem[0] = runtime.freeMemory();
		mem[1] = runtime.totalMemory();
		mem[2] = runtime.maxMemory();
		return mem;
	}

	public static void printMemoryUsage( long mem[] )
	{
		// Used memory is total minus free; all values are shown in whole mebibytes, rounded down
		// by integer division.
		long mega = 1024*1024;				
		System.err.print( " Used Memory:" + ((mem[1]-mem[0]) / mega)+"MB" + " Total Memory:" + mem[1] / mega +"MB" + " Maximum Memory:" + mem[2] / mega );
	}

	BufferedReader createBufferedReader( String fileName ) throws FileNotFoundException, IOException 
	{
		BufferedReader reader = null;
		// A null name yields a null reader, which callers treat as no file, for instance when no
		// barcode files were given.
		if( null == fileName ) return null;
		File file = new File( fileName );
		// The decompression is chosen from the lowercased extension alone: .gz goes through
		// GZIPInputStream, .zip reads only one archive entry, and anything else is read as plain
		// text.
		if( fileName.toLowerCase().endsWith(".gz") ) 
		{								
			reader = new BufferedReader( new InputStreamReader( new GZIPInputStream( new BufferedInputStream( new FileInputStream(file), BUFFER_SIZE ) ) ) );		
		} 
		else 
		{
			if( fileName.toLowerCase().endsWith(".zip") ) 
			{									
				ZipInputStream zipStream = new ZipInputStream( new BufferedInputStream( new FileInputStream( file ), BUFFER_SIZE ) );
				// position the stream on the first entry of the archive
				zipStream.getNextEntry();
				reader  = new BufferedReader( new InputStreamReader( zipStream ) );					
			}
			else
			{
				reader = new BufferedReader(new InputStreamReader( new BufferedInputStream(new FileInputStream(file),BUFFER_SIZE) ) );
			}
		}					
		if( LocatIt.debugLocatIt ) System.err.println( "\nOpening index2 file " + fileName );
		return reader;
	}
	
	/**
	 * Moves to the next barcode file only when br3 exists, has no data ready and names remain; the
	 * name is consumed from the queue, and an I/O error is only printed.
	 */
	private void updateBr3() 
	{
		try 
		{
			if( null != br3 )
				if( !br3.ready() )
					if( !this.barcodesNames.isEmpty() )
					{
						br3.close();
						br3 = createBufferedReader( this.barcodesNames.remove(0) );
					}
		}
		catch( IOException e ) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds one read set from SAM records and attaches the next barcode line to it. On failure
	 * the exception propagates to SequencingReader.call, which turns it into a null chunk.
	 */
	public SequencingRead createSequencingReadsFromSAMRecs( ArrayList<SAMRecord> records ) throws IOException
	{
		SequencingRead seqs = new SequencingRead( records );
		if( null != this.br3 )
		{
			boolean gotIt = false;
			// readBarcode is retried on each following barcode file until it succeeds or the queue
			// is empty.
			while( false==gotIt )
			{
				gotIt = seqs.readBarcode( br3 );
				if( gotIt ) break;
				if( barcodesNames.isEmpty() ) break;
				updateBr3();
			}
			if( !gotIt )
			{
				// not found and list empty
				String commonName = (null != seqs.name1) ? seqs.name1 : seqs.name2;
				// The exception names the read, taken from name1 or else name2, so the mismatch
				// can be traced in the input.
				if( null != commonName ) throw new RuntimeException( "ERROR: Molecular barcode file does not match sequence reads (wrong file or shortened file): could not find " + commonName );
				else if( null == seqs.reads ) { }
				else if( 0 == seqs.reads.size() ) { }
				else commonName = seqs.reads.get(0).getReadName();
			}
		}				
		// Without duplicate marking the SAM records are released; with it, every record gets the
		// barcode bases and qualities as SAM tags, so they stay with the records on output.
		if( !markAndOutputDuplicates )
			seqs.reads = null;
		else
		{
			if( null != seqs.barcode )
			{
				String bc = new String(seqs.barcode);
				for( SAMRecord record: seqs.reads )
					record.setAttribute( SequenceMatch.MOLECULAR_BARCODE_BASES_SAM_TAG,  bc );
			}
			if( null != seqs.bcQuality )
			{
				String bq = new String(seqs.bcQuality);
				for( SAMRecord record: seqs.reads )
					record.setAttribute( SequenceMatch.MOLECULAR_BARCODE_QUALS_SAM_TAG, bq );
			}
		}
		return seqs;
	}
	
	/**
	 * Fixed-size holder for one chunk; nReads counts filled slots, and the slot at index nReads
	 * may hold an empty end-mark read.
	 */
	class SequencingReadsArray
	{
		int nReads = 0;
		final SequencingRead seqs[];
		SequencingReadsArray() { seqs = new SequencingRead[NREADS_CHUNK]; }
	    SequencingReadsArray(int nElem) { seqs = new SequencingRead[nElem]; }		
	}
	
	/**
	 * Fills one chunk from the shared input. It reads barcodes through the enclosing instance's
	 * br3 field, so it follows file switches made by updateBr3. Only one instance runs at a time,
	 * because locate submits the next one only after collecting this one's result.
	 */
	class SequencingReader implements Callable<SequencingReadsArray>
	{
		final SAMRecordIterator samIter;
		final BufferedReader br1;
		final BufferedReader br2;
		final SeqReadsFormatType inputType;
		final ReadsParityType endType;
		final Map<String,ArrayList<SAMRecord>> cache;
		final boolean fastQOrderGuaranteed;
		
		SequencingReader( SAMRecordIterator _samIter, BufferedReader _br1, BufferedReader _br2, BufferedReader _br3, 
				SeqReadsFormatType _inputType, ReadsParityType _endType, boolean _fastQOrderGuaranteed,
				Map<String,ArrayList<SAMRecord>> _cache ) 
		{ 
			samIter = _samIter;
			br1 = _br1;
			br2 = _br2;
			inputType = _inputType;
			endType = _endType;
			cache = _cache;
			fastQOrderGuaranteed = _fastQOrderGuaranteed;
		}
		
		/**
		 * On a RuntimeException, such as a barcode mismatch, the message is printed and null is
		 * returned; locate treats null as error 10.
		 */
		public SequencingReadsArray call() throws Exception
		{
			SequencingReadsArray result = new SequencingReadsArray();
			try
			{
				switch( inputType )
				{
				case FastQ:
					// The loop stops at the first read without name1 and leaves that read at index
					// nReads, so only a full chunk means more input may remain.
					for( result.nReads = 0;  result.nReads < NREADS_CHUNK;  result.nReads++ )
					{
						result.seqs[result.nReads] = new SequencingRead( br1, br2, MolecularBarcodePairedEndProcess.this.br3, MolecularBarcodePairedEndProcess.this.qualityBase );
						if( null == result.seqs[result.nReads].name1 ) break;		
					}
					break;
				case SAM:
				case BAM:
					if( null == this.samIter )
					{
						for( result.nReads = 0;  result.nReads < NREADS_CHUNK;  result.nReads++ )
						{
							result.seqs[result.nReads] = new SequencingRead( br1, MolecularBarcodePairedEndProcess.this.br3, endType, MolecularBarcodePairedEndProcess.this.qualityBase );
							if( null == result.seqs[result.nReads].name1 ) break;
						}
					}
					else
					{
						for( result.nReads = 0;  result.nReads < NREADS_CHUNK;  result.nReads++ )
						{
							// orderGuaranteed is !cacheBarcodes as passed by locate, and it
							// enables early eviction of incomplete groups.
							ArrayList<SAMRecord> records = getCompleteSetOfRecords( fastQOrderGuaranteed );
							if( null == records ) 
							{ 
								// End of the SAM stream: an empty read marks it, and nReads does
								// not count it.
								result.seqs[result.nReads] = new SequencingRead(); 
								break; 
							}		
							result.seqs[result.nReads] = MolecularBarcodePairedEndProcess.this.createSequencingReadsFromSAMRecs( records );
						}										
					}
					break;
				default:
					break;
				}
				return result;
			} catch (RuntimeException ex ) 
			{
				System.err.println( ex.getMessage() );
				return null;
			}
		}
		
		/**
		 * Returns the next group of same-named records that SequenceMatch.verifyCompleteness
		 * accepts, or null once the iterator is exhausted. For a pair, the first mate is cached,
		 * and the second completes the group, removes it and returns it. Groups that never
		 * complete stay cached for processRestOfCache.
		 */
		public ArrayList<SAMRecord> getCompleteSetOfRecords( boolean orderGuaranteed ) 
		{
			ArrayList<SAMRecord> records = null;
			while( null == records ) 
			{
				SAMRecord record = samIter.hasNext() ? samIter.next() : null;
				if( null == record ) 
					break;
				String recordName = record.getReadName();
				ArrayList<SAMRecord> newRecords = cache.get(recordName);
				if( null == newRecords )
				{
					newRecords = new ArrayList<SAMRecord>();
					newRecords.add( record );
					if( !SequenceMatch.verifyCompleteness(newRecords) ) 
					{
						// With order guaranteed, the group the HashMap iterator yields first is
						// removed and returned incomplete; the new record is still cached, and
						// continue then ends the loop because records is no longer null.
						if( orderGuaranteed && 0!=cache.size() )
						{
							// we remove the first element
							records = cache.values().iterator().next();
							cache.remove( records.get(0).getReadName() );
						}
						cache.put( recordName, newRecords );
						continue;
					}
					records = newRecords;
				}
				else
				{
					records = newRecords;
					records.add( record );
					if( !SequenceMatch.verifyCompleteness(records) )
					{
						// still incomplete, the records stay in the cache
						records = null;
						continue;
					}
					// The two-argument remove deletes the entry only while it still maps to this
					// list.
					cache.remove( recordName, records );
				}
				break;
			}
			return records;
		}									
	}
	
	/**
	 * Writes one chunk to the two FASTQ writers and clears each written slot so its read can be
	 * collected; slots already nulled by ProcessWorker after recordMatch are skipped.
	 */
	class SequencingWriter implements Callable<Boolean>
	{
		SequencingReadsArray readChunk;
		BufferedWriter bw1;	
		BufferedWriter bw2;
		
		SequencingWriter( SequencingReadsArray _readChunk, BufferedWriter _bw1, BufferedWriter _bw2 ) 
		{ 
			readChunk = _readChunk;
			bw1 = _bw1;
			bw2 = _bw2;
		}
		
		public Boolean call() throws Exception
		{ 
			if( null != bw1 )
			{
				for( int iRead=0; iRead< readChunk.nReads; iRead++ )
					if( null != readChunk.seqs[iRead] )
					{
						readChunk.seqs[iRead].printToFASTQ( bw1, bw2, null);
						readChunk.seqs[iRead] = null;
					}
			}
			return Boolean.TRUE;
		}
	}

	/**
	 * Matches one interleaved slice of a chunk. With offset 3 and step 22 it handles reads 3, 25,
	 * 47 and so on below stop, so slices never overlap and each worker writes only its own
	 * indices.
	 */
	class ProcessWorker implements Callable<ProgressStats>
	{
		final HaloDesign design;
		final SequencingRead seqs[];
		final int start = 0;
		final int stop;
		final int offset;
		final int step;
		
		ProcessWorker( HaloDesign _design, SequencingRead _seqs[], int _stop, int _offset, int _step )
		{
			design = _design;
			seqs = _seqs;
			stop = _stop;
			offset = _offset;
			step = _step;
		}

		public ProgressStats call() throws Exception
		{
			ProgressStats current = new ProgressStats();
			current.init();
			for(int iRead=(start+offset); iRead<stop; iRead+=step)			
			{					
				SequenceMatch match = design.getMatch( seqs[iRead], endType );
				// A read with no left amplicon is counted as not found and given the store's
				// default amplicon, so the rest of the loop can read ampL.
				if( null == match.ampL ) 
				{
					current.nNotFound++;
					match.ampL = design.ampliconStore.getdefaultAmplicon();
				}

				// Either the match is recorded in the design and the read freed, or the read is
				// kept and its headers are annotated for the FASTQ writer.
				if( saveAmplicons ) 
				{
					design.recordMatch(match);
					seqs[iRead] = null; // this is a lot of memory saved
				} 
				else
				{
					String leftName = (null != match.ampL) ? match.ampL.name : "*";					
					// Tags are appended only when absent: an amplicon named NA adds no agt_amp,
					// and an agt_bc or agt_bq already in the input header is not repeated.
					if( !leftName.equals("NA") )
						seqs[iRead].name1 += " agt_amp=" + leftName;
					if( null!=seqs[iRead].barcode )
						if( 0 > seqs[iRead].name1.indexOf("agt_bc") )
							seqs[iRead].name1 += " agt_bc=" + new String(seqs[iRead].barcode);
					if( null!=seqs[iRead].bcQuality )
						if( 0 > seqs[iRead].name1.indexOf("agt_bq") )
							seqs[iRead].name1 += " agt_bq=" + new String(seqs[iRead].bcQuality);
					// The separator line is annotated only when it holds more than the bare plus
					// sign.
					if( (null!=seqs[iRead].plus1) && (1<seqs[iRead].plus1.length()) )
					{
						seqs[iRead].plus1 += " agt_amp=" + leftName;
						if( null!=seqs[iRead].barcode )
							if( 0 > seqs[iRead].plus1.indexOf("agt_bc") )
								seqs[iRead].plus1 += " agt_bc=" + new String(seqs[iRead].barcode);
					}
					// Read 2 falls back to read 1's amplicon name when no right amplicon was
					// matched.
					String rightName = (null != match.ampR) ? match.ampR.name : leftName;
					if( !rightName.equals("NA") )
						seqs[iRead].name2 += " agt_amp=" + rightName;
					if( null!=seqs[iRead].barcode )
						if( 0 > seqs[iRead].name2.indexOf("agt_bc") )
							seqs[iRead].name2 += " agt_bc=" + new String(seqs[iRead].barcode);
					if( null!=seqs[iRead].bcQuality )
						if( 0 > seqs[iRead].name2.indexOf("agt_bq") )
							seqs[iRead].name2 += " agt_bq=" + new String(seqs[iRead].bcQuality);
					if( (null!=seqs[iRead].plus2) && (1<seqs[iRead].plus2.length()) )
					{
						seqs[iRead].plus2 += " agt_amp=" + rightName;
						if( null!=seqs[iRead].barcode )
							if( 0 > seqs[iRead].plus2.indexOf("agt_bc") )
								seqs[iRead].plus2 += " agt_bc=" + new String(seqs[iRead].barcode);
					}
				}								
				// A negative resultClass counts as a mismatch; otherwise the per-class count, the
				// extremes of iFirstDiff and ndiffs, and the running sum of ndiffs in averageMatch
				// are updated.
				if( 0 <= match.resultClass )
				{
					if( current.lowestMisMatch[match.resultClass] > match.iFirstDiff ) current.lowestMisMatch[match.resultClass] = match.iFirstDiff;
					if( current.highestMisMatch[match.resultClass] < match.iFirstDiff ) current.highestMisMatch[match.resultClass] = match.iFirstDiff;
					current.nMatches[match.resultClass]++;
					if( current.minNMatches[match.resultClass] > match.ndiffs ) current.minNMatches[match.resultClass] = match.ndiffs;
					if( current.maxNMatches[match.resultClass] < match.ndiffs ) current.maxNMatches[match.resultClass] = match.ndiffs;
					current.averageMatch[match.resultClass] += match.ndiffs; 
				}
				else current.nMismatches++;
			}
			return current;
		}						
	}
	
	/**
	 * Turns every group left in the cache, complete or not, into a read set. One extra slot holds
	 * the empty end mark, so 5 cached names give 6 slots and nReads 5. Returns null when there is
	 * no cache, as with FASTQ input.
	 */
	SequencingReadsArray processRestOfCache( Map<String,ArrayList<SAMRecord>> cache ) throws IOException
	{
		if( null == cache ) return null;
		SequencingReadsArray result = new SequencingReadsArray(cache.size()+1);
		for( ArrayList<SAMRecord> records : cache.values() )
		{
			result.seqs[result.nReads++] = createSequencingReadsFromSAMRecs( records );
		}
		result.seqs[result.nReads] = new SequencingRead();  // end mark
		return result;		
	}
	
	/** Scans input files, finds the matches and records them. 
	 * @param design Design of the amplicons. 
	 * @param reads1Name File name with first reads (may be empty).
	 * @param reads2Name File name with second reads.
	 * @param barcodesNames_ File names with barcodes (optional).
	 * @param rootFileName Output files will be saved using this name as base.
	 * @param tempDirName Name of the directory to put temporary files.
	 * @param propsFName Name of the properties file.
	 * @param saveTempFileNum Number of reads to process before saving an intermediate BAM file.
	 */
	public void locate( HaloDesign design, String cmdLine, String reads1Name, String reads2Name, ArrayList<String> barcodesNames_, String rootFileName, 
			String tempDirName, String propsFName, int saveTempFileNum, boolean noChimeric )
	{		
		// A non-positive save interval falls back to saveDataInterval, and a temp directory that
		// cannot be created falls back to the output root.
		if( 0 >= saveTempFileNum ) saveTempFileNum = saveDataInterval;
		if( null == tempDirName )
			tempDirName = rootFileName;
		else
		{
			File tempDir = new File( tempDirName );
			if( !tempDir.mkdirs() )
				if( !tempDir.exists() )					
				{
					System.err.println( "Directory " + tempDirName + " does not exist and cannot be created." );
					tempDirName = rootFileName;
				}
		}
		// For example, nProcessorsToUse 0 on an 8-processor machine gives 11 pool threads and 22
		// worker slices per chunk.
		int nThreads = ((0<nProcessorsToUse)?(nProcessorsToUse):(Runtime.getRuntime().availableProcessors()))+3;
		int nProcessingThreads = nThreads*NUM_TASKS_PER_PROCESSOR;
		ExecutorService executor = Executors.newFixedThreadPool( nThreads );
		/**
		 * We generate an "idiosyncratic" string to make sure temporary files won't overlap.
		 */
		String myName = System.getProperty( "COMPUTERNAME" );
		if( null == myName ) myName = System.getProperty( "HOSTNAME" );
		if( null == myName )
		{
		    try {
			    myName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
		}
		if( null == myName ) myName = "SureCall";
		String tempString = "_" + myName + "_" + UUID.randomUUID().toString();			
		BufferedWriter bw1 = null;
		BufferedWriter bw2 = null;
		int nLines = 0;
		int nLinesSinceSave = 0;
		int intermediateBAMIndex = 0;		
		// Set only for SAM/BAM input; it holds incomplete record groups between reader tasks, and
		// processRestOfCache drains it once at the end.
		Map<String,ArrayList<SAMRecord>> cache = null; 
		SAMFileReader inputBam = null;
		SAMRecordIterator samIter = null;
		BufferedReader br1 = null;
		BufferedReader br2 = null;
		this.barcodesNames = barcodesNames_;
		long mem[] = null;
		ProgressStats progress = new ProgressStats();
		ProgressStats current = new ProgressStats();
		progress.init();
		current.init();
		try 
		{
			if( (SeqReadsFormatType.SAM == inputFormat) || (SeqReadsFormatType.BAM == inputFormat) )
			{
				inputBam = new SAMFileReader( new File(reads1Name) );
				inputBam.setValidationStringency( ValidationStringency.SILENT );
				SAMFileHeader hdr = inputBam.getFileHeader(); 
				if( this.runOnlyOnce && ( null != hdr.getProgramRecord( "locatit" ) ) )
				{
					System.err.println( "ERROR: the input file: "+reads1Name+" has already been processed, 'locatit' tag present in BAM header." );
					System.exit( 30 );
				}				
				samIter = inputBam.iterator();				
				cache = new HashMap<String,ArrayList<SAMRecord>>();
			} 
			else
			{
				br1 = createBufferedReader( reads1Name );		
				br2 = createBufferedReader( reads2Name );		
			}
			// The first barcode file is taken off the queue here; the rest stay in barcodesNames
			// for updateBr3.
			br3 = (null != barcodesNames) ? createBufferedReader( barcodesNames.remove(0) ) : null;
			if( SeqReadsFormatType.FastQ == this.outputFormat )
			{
				if( null != rootFileName )
				{
					String outputFName = rootFileName;
					// With rootFileName out, this gives out-unmatched-1.fastq and
					// out-unmatched-2.fastq when amplicons are saved, and out-reads-1.fastq and
					// out-reads-2.fastq otherwise.
					outputFName += saveAmplicons ? "-unmatched" : "-reads";
					bw1 = new BufferedWriter(  new FileWriter( outputFName+"-1.fastq" ), BUFFER_SIZE );
					bw2 = new BufferedWriter(  new FileWriter( outputFName+"-2.fastq" ), BUFFER_SIZE );					
				} 
				else 
				{
					String fastQOut1name = null;
					// Without a root name, the outputs sit beside the inputs: sample.fastq.gz
					// becomes sample_BC.fastq by cutting the 9-character extension, and sample.fq
					// becomes sample_BC.fastq by cutting from the last dot.
					if( reads1Name.endsWith(".fastq.gz") )
					    fastQOut1name = reads1Name.substring( 0, reads1Name.length()-9 ) + "_BC.fastq";
					else fastQOut1name = reads1Name.substring( 0, reads1Name.lastIndexOf('.') ) + "_BC.fastq";
					String fastQOut2name = null;
					if( reads2Name.endsWith(".fastq.gz") )
					    fastQOut2name = reads2Name.substring( 0, reads2Name.length()-9 ) + "_BC.fastq";
					else fastQOut2name = reads2Name.substring( 0, reads2Name.lastIndexOf('.') ) + "_BC.fastq";
					bw1 = new BufferedWriter(  new FileWriter( fastQOut1name ), BUFFER_SIZE );
					bw2 = new BufferedWriter(  new FileWriter( fastQOut2name ), BUFFER_SIZE );					
				}				
			}
			
			// The first reader starts before the loop, so reading stays one chunk ahead of
			// processing.
			Future<SequencingReadsArray> readChunkFuture = executor.submit( new SequencingReader( samIter, br1, br2, br3, inputFormat, endType, !cacheBarcodes, cache ) );					
			
			Future<Boolean> writeChunkFuture = null;
			SequencingReadsArray readChunk;
			boolean readFromCache = false;
			
			/**
			 * Here we have 3 processing fronts:
			 * 1) reading new input data
			 * 2) processing current data
			 * 3) writing previous data 
			 */
			for(;;)
			{		
				boolean done = false;
				// Normally the chunk comes from the pending reader. After the last short chunk,
				// the leftover cache groups form one final chunk, and done ends the loop once it
				// is processed.
				if( !readFromCache )
				{
					/**
					 *  Launch reading other reads in parallel.
					 *  Only for cacheBarcodes = false, we can trust that the order in the input file will
					 *  be kept.  Otherwise, we may launch reading process asynchronously before the cache is
					 *  filled.
					 */
					readChunk = readChunkFuture.get();
				} else {
					readChunk = processRestOfCache( cache );
					cache = null;
					done = true;
				}
				
				if( null == readChunk )
				{
					caughtError = 10;
					break;
				}
				else			
					if( (!readFromCache) && (NREADS_CHUNK == readChunk.nReads) )
					{
						readChunkFuture = executor.submit( new SequencingReader( samIter, br1, br2, br3, inputFormat, endType, !cacheBarcodes, cache ) );					
					}

				/**
				 *  This is the real stuff. We process all the amplicons available.
				 */
				List<ProcessWorker> tasks = new ArrayList<ProcessWorker>();
				// All slices must finish before the chunk is written, because the workers modify
				// the reads the writer prints.
				for( int iProc=0; iProc< nProcessingThreads; iProc++ )
					tasks.add( new ProcessWorker( design, readChunk.seqs, readChunk.nReads, iProc, nProcessingThreads ) );       
				List<Future<ProgressStats>> results = executor.invokeAll( tasks );       
				for( Future<ProgressStats> result : results )
				{
					ProgressStats progressStats = result.get();
					current.accumulate( progressStats );
				}
				
							
				// finish previous print operation (if not the first time)
				// we don't want to save more than one chunk at a time!
				// otherwise, we may run out of memory
				if( null != writeChunkFuture ) 
					writeChunkFuture.get();
				
				if( null != bw1 )
				{
					/**
					 * Here we just write to disk in a new thread. Overlap with 
					 * main thread.
					 */
					writeChunkFuture = executor.submit( new SequencingWriter( readChunk, bw1, bw2) );
				}

				// nLines counts reads and advances by whole chunks, so the modulo tests below can
				// fire only on multiples of 4000.
				nLines += readChunk.nReads;
				nLinesSinceSave += readChunk.nReads;
				mem = getMemoryUsage();
				if( LocatIt.debugLocatIt&&(0==nLines%printDotInterval ) ) System.err.print(".");														
				// In debug mode the stats are printed and folded into progress every 2,400,000
				// reads and at the short last chunk; current is reset only here.
				if( LocatIt.debugLocatIt&&( (0==nLines%printInfoInterval) || (NREADS_CHUNK > readChunk.nReads) ) ) 
				{		
					current.printStatus(nLines);
					printMemoryUsage(mem);
					progress.accumulate(current);
					current.init();
				}
				if( done ) break;
				// A short chunk ends the loop unless cached groups remain, in which case one more
				// pass reads from the cache.
				if( NREADS_CHUNK > readChunk.nReads )
				{
					if( null != cache && 0 != cache.size() )
					{
						readFromCache = true;
					} else
						break;
				}
				// An intermediate BAM is written when nLinesSinceSave is a multiple of
				// saveTempFileNum or used heap exceeds 80% of the maximum; for instance,
				// saveTempFileNum 10000 first fires at 20000 reads, the first common multiple with
				// 4000.
				if( (0 == (nLinesSinceSave % saveTempFileNum)) || ( (mem[1]-mem[0])> 0.8*mem[2]) )
					try
					{
						System.err.println();
						printMemoryUsage(mem);
						// The index is incremented first, so files are numbered from 1 to
						// intermediateBAMIndex, the range the cleanup loop deletes.
						String tempName = design.tempIBamFileName( tempDirName + tempString, ++intermediateBAMIndex );
						System.err.print( "\nSaving " + tempName );
						int nAmps = design.toBAMFile( refSeq, tempName, cmdLine, null, null, -1, -1, (byte)0, (byte)-1, null, false, markAndOutputDuplicates, false, removeR1R2CommonBases, (SeqReadsFormatType.FastQ!=inputFormat) ? reads1Name : null );		
						System.err.print( ", " + nAmps + " amplicons written to file." );
						nLinesSinceSave = 0;
					} catch (IOException e) 
					{
						// The saved reads are gone from the design, so the run stops with error 12.
						e.printStackTrace();
						caughtError = 12;
						break;
					}
			}
			// The last write is awaited before the writers are closed.
			if( null != writeChunkFuture ) writeChunkFuture.get();
			if( null != samIter ) samIter.close();
			if( null != inputBam ) inputBam.close();
			if( null != br1 ) br1.close();
			if( null != br2 ) br2.close();
			if( null != br3 ) br3.close();
			if( null != bw1 ) bw1.close();
			if( null != bw2 ) bw2.close();
		}
		catch( IOException | InterruptedException | ExecutionException e) 
		{
			e.printStackTrace();
			caughtError = 11;
		}
		System.out.print("\n");
		try 
		{
			// Waits up to five minutes for queued tasks after shutdown.
			executor.shutdown();
			executor.awaitTermination(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		if( LocatIt.debugLocatIt ) progress.printStatus( nLines );

		if( saveAmplicons )
			try 
			{
				switch( this.outputFormat )
				{
				// FASTQ output uses index -1, so the files are named like root--1-R1.fastq and
				// root--1-R2.fastq.
				case FastQ: saveMatchesFastQ( design, -1, rootFileName );					
					break;
				case SAM:
				case BAM:
					// The final SAM/BAM is written only after an error-free run; it receives the
					// temp base name, the count of intermediate files, the bad barcode list and
					// the filtering thresholds.
					if( 0 == this.caughtError )
					{
						String finalName = rootFileName + ( (SeqReadsFormatType.SAM == this.outputFormat) ? ".sam" : ".bam" );
						if( null == propsFName ) propsFName = rootFileName + ".properties";
						System.out.print( "\nSaving " + finalName );
						if( null == barcodesNames ) propsFName = null; // if no barcode file, we don't look at properties file etc
						int nAmps = design.toBAMFile( refSeq, finalName, cmdLine, tempDirName + tempString, propsFName, intermediateBAMIndex, minimumReadsPerBc, minimumBarcodeBaseQuality, minimumReadBaseQuality, badBarcodes, noChimeric, markAndOutputDuplicates, doMerge, removeR1R2CommonBases, (SeqReadsFormatType.FastQ!=this.inputFormat) ? reads1Name : null  );		
						System.out.print( ", " + nAmps + " amplicons written to file." );						
					}
					// Intermediate files are deleted whether or not the final save ran.
					if( doMyOwnCleaning )
						for( int iFile=0; iFile< intermediateBAMIndex; iFile++ )
						{
							File iBamFile = new File( design.tempIBamFileName( tempDirName + tempString, iFile+1 ) );
							iBamFile.delete();
						}
					break;
				default:
					break;
				}			
			} catch (IOException e) 
			{
				e.printStackTrace();
				caughtError = 12;
			}
		printMemoryUsage(getMemoryUsage());
		design.closeDbgLogs();
	}
	
	/**
	 * For example, (out, 2, 1) gives out-2-R1.fastq.
	 */
	String generateTempFileNameFastQ( String rootFileName, int idx, int readNo )
	{
		return rootFileName + "-" + idx + "-R" + readNo + ".fastq";
	}
	
	/**
	 * Writes every match in design.table1 to two FASTQ files named by generateTempFileNameFastQ
	 * and prints the amplicon count returned.
	 */
	public void saveMatchesFastQ( HaloDesign design, int index, String rootFileName ) throws IOException
	{
		BufferedWriter bw1 = new BufferedWriter(  new FileWriter( generateTempFileNameFastQ( rootFileName, index, 1 ) ), BUFFER_SIZE );
		BufferedWriter bw2 = new BufferedWriter(  new FileWriter( generateTempFileNameFastQ( rootFileName, index, 2 ) ), BUFFER_SIZE );
		int nAmps = design.toFastqFiles( design.table1, bw1, bw2, this.doMerge, qualityBase );		
		System.out.print( "\n" + nAmps + " amplicons matched.\n" );
		bw1.close();
		bw2.close();
	}
	
	/**
	 * A non-positive index gives rootFileName plus suffix; otherwise (out, 3, .bam) gives
	 * out-3.bam.
	 */
	String generateTempFileNameSAM( String rootFileName, int idx, String suffix )
	{
		if( 0>= idx ) return rootFileName + suffix;
		return rootFileName + "-" + idx + suffix;
	}
}
