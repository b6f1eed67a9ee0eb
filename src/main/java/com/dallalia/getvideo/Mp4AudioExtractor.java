/*
 * Extracts the AAC audio track of an MP4 file into a raw stream of ADTS frames. extractAudio
 * clears the static fields, then writeAudioSamples runs three passes that each reopen the input
 * from its start: scanTopLevelBoxes locates the moov box, findAudioTrack picks the first trak
 * whose handler type is sound and reads its channel count and sample rate, and readSampleTables
 * fills the chunk and sample lists from that track. The passes must run in this order, because
 * each one seeks by offsets that the previous one stored in the static fields. A last pass walks
 * the chunks and writes every sample behind a 7-byte ADTS header.
 */
package com.dallalia.getvideo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public final class Mp4AudioExtractor
{

	// box types as big-endian four-character codes

	private static int boxFree = 1718773093;

	private static int boxJunk = 1786080875;

	private static int boxMdat = 1835295092;

	private static int boxMoov = 1836019574;

	private static int boxPnot = 1886285684;

	private static int boxSkip = 1936419184;

	private static int boxWide = 2003395685;

	private static int boxPict = 1885954932;

	private static int boxFtyp = 1718909296;

	private static int boxCmov = 1668116342;

	private static int boxStco = 1937007471;

	private static int boxStsz = 1937011578;

	private static int boxCo64 = 1129264692;

	private static int boxTrak = 1953653099;

	private static int boxMdia = 1835297121;

	private static int boxMinf = 1835626086;

	private static int boxStbl = 1937007212;

	private static int boxStsc = 1937011555;


	/**
	 * Each box begins with a 32-bit size, which counts these 8 bytes, and then a 32-bit type;
	 * every scan below reads sizes in this form.
	 */
	private static int boxHeaderSize = 8;

	static boolean hasMoov = false;

	static int mdatOffset = 0;

	static int mdatSize = 0;

	/**
	 * Absolute file offset of the moov box's first byte; findAudioTrack skips to it and then walks
	 * moovSize bytes from there.
	 */
	static int moovOffset = 0;

	static int moovSize = 0;

	/**
	 * Absolute file offset of the chosen trak box's first byte, header included, and below it the
	 * trak's full size; readSampleTables seeks by both.
	 */
	static int audioTrackOffset = 0;

	static int audioTrackSize = 0;

	static int sampleCount = 0;

	static int unusedCounter = 0;

	/**
	 * Default channel configuration, kept when the track has no mp4a entry long enough to read.
	 */
	static int audioChannels = 2;

	/**
	 * Default ADTS frequency index; index 4 is 44100 in the rate list that findAudioTrack uses.
	 */
	static int audioFrequencyIndex = 4;

	/**
	 * One size per sample, in the order of the stsz table.
	 */
	static ArrayList<Integer> sampleSizes = new ArrayList<Integer>();

	/**
	 * Absolute file offset of each chunk, in the order of the stco table.
	 */
	static ArrayList<Integer> chunkOffsets = new ArrayList<Integer>();

	/**
	 * Parallel lists from the stsc box: a 1-based chunk number and the samples per chunk from that
	 * chunk onward.
	 */
	static ArrayList<Integer> firstChunks = new ArrayList<Integer>();

    static ArrayList<Integer> samplesPerChunk = new ArrayList<Integer>();

    /**
     * Every shared field is reset first, because the passes store their results in static fields
     * and would otherwise add to lists and offsets left by an earlier call. Returns 0 when audio
     * was written and -1 otherwise.
     */
    public static int extractAudio(String inputFile, String outputFile) 
	{
		hasMoov = false;

		mdatOffset = 0;

		mdatSize = 0;

		moovOffset = 0;

		moovSize = 0;

		audioTrackOffset = 0;

		audioTrackSize = 0;

		sampleCount = 0;

		unusedCounter = 0;

		audioChannels = 2;

		audioFrequencyIndex = 4;

		sampleSizes.clear();

		chunkOffsets.clear();

		firstChunks.clear();
 
		samplesPerChunk.clear();

		return writeAudioSamples(inputFile, outputFile);
		
	}
	
	/**
	 * Reads each top-level 8-byte header and skips the body, with scannedPos holding the absolute
	 * offset. A type outside the listed set ends the scan with false. The result is true once ftyp
	 * or moov was seen, so a file with ftyp but no moov passes here and then fails in
	 * findAudioTrack, whose loop runs zero times with moovSize 0.
	 */
	private static boolean scanTopLevelBoxes(String url) 
	{
		try {

			FileInputStream fileStream = new FileInputStream(url);

			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					fileStream, 1024*4);

			DataInputStream dataInput = new DataInputStream(
					bufferedInputStream);

			int boxSize = 0;

			int boxType = 0;

			int scannedPos = 0;

			boolean scanFinished = false;

			while (dataInput.available() > 0) 
			{

				boxSize = dataInput.readInt();

				boxType = dataInput.readInt();

				scannedPos += boxHeaderSize;

				if (!(boxType == boxFree || boxType == boxJunk
						|| boxType == boxMdat || boxType == boxMoov
						|| boxType == boxPnot || boxType == boxSkip
						|| boxType == boxWide || boxType == boxPict
						|| boxType == boxStsz || boxType == boxStco
						|| boxType == boxFtyp)) 
				{

					dataInput.close();

					return false;

				}

				if (boxType == boxFtyp) 
				{

					scanFinished = true;

				}

				if (boxType == boxMdat) 
				{

					// scannedPos already counts this header, so subtracting it gives the box's
					// first byte; a header that ends at 40 means the box starts at 32.
					mdatOffset = scannedPos - boxHeaderSize;

					mdatSize = boxSize;

				}

				if (boxType == boxMoov) 
				{

					moovOffset = scannedPos - boxHeaderSize;

					moovSize = boxSize;

					hasMoov = true;

					scanFinished = true;

				}

				// Moves past the body, so scannedPos points at the next box header again.
				scannedPos += boxSize - boxHeaderSize;

				dataInput.skipBytes(boxSize - boxHeaderSize);

			}
			
			dataInput.close();

			return scanFinished;

		} catch (IOException e) {

			e.printStackTrace();

		}

		return false;

	}
	

	/**
	 * Looks through the children of moov for the first sound track. scannedPos is relative to the
	 * start of moov, begins after moov's own header and grows by each child's full size.
	 */
	private static boolean findAudioTrack(String url) 
	{

		try {

			FileInputStream fileStream = new FileInputStream(url);

			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					fileStream, 1024*4);

			DataInputStream dataInput = new DataInputStream(
					bufferedInputStream);

			long fileLength = new File(url).length();

			int boxSize = 0;

			int boxType = 0;

			dataInput.skipBytes(moovOffset);

			int scannedPos = boxHeaderSize;

			dataInput.skipBytes(boxHeaderSize);

			while (scannedPos < moovSize) 
			{

				boxSize = dataInput.readInt();

				boxType = dataInput.readInt();


				if (boxType == boxTrak) 
				{
					// Rejects sizes that would give a negative array, or one larger than the whole
					// file, before the trak body is allocated.
					if (boxSize < boxHeaderSize || boxSize - boxHeaderSize > fileLength)
					{
						dataInput.close();

						return false;
					}

					byte[] chunkBytes = new byte[boxSize - boxHeaderSize];

					dataInput.read(chunkBytes, 0, boxSize - boxHeaderSize);

					// the track's handler type, 12 bytes after the "hdlr" box type, is "soun"
					String trak = new String(chunkBytes, "ISO-8859-1");
					int hdlr = trak.indexOf("hdlr");
					boolean isMusic = hdlr >= 0 && trak.startsWith("soun", hdlr + 12);

					if (isMusic) 
					{

						// moovOffset plus the relative position gives the absolute start of this
						// trak box, header included, which is where readSampleTables seeks.
						audioTrackOffset = moovOffset + scannedPos;

						audioTrackSize = boxSize;

						// channel count and sample rate (as an ADTS frequency index) of the "mp4a"
						// sample entry
						int mp4a = trak.indexOf("mp4a");
						if (mp4a >= 0 && chunkBytes.length > mp4a + 29)
						{
							// In the mp4a sample entry, 6 reserved bytes, the data reference index
							// and 8 more reserved bytes come first, so the 16-bit channel count
							// ends 21 bytes after the type's first letter; only its low byte is
							// taken.
							audioChannels = chunkBytes[mp4a + 21];

							// Bytes 28 and 29 after the type are the integer part of the 16.16
							// sample rate, and its position in this list is the ADTS frequency
							// index: 48000 gives 3, and a rate that is not listed gives -1.
							audioFrequencyIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
									.indexOf((chunkBytes[mp4a + 28] & 255) << 8 | chunkBytes[mp4a + 29] & 255);
						}

						dataInput.close();

						return true;

					}

				} else 
				{

					dataInput.skipBytes(boxSize - boxHeaderSize);

				}

				scannedPos += boxSize;

			}

			dataInput.close();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return false;

	}

	/**
	 * Walks the audio trak with scannedPos relative to its start. For mdia, minf and stbl only the
	 * header is consumed, so the next pass of the loop reads their first child; stsc, stco and
	 * stsz are parsed, and every other box is skipped by its size. Returns true only when both
	 * stco and stsz were read; an EOF or any other exception gives false.
	 */
	private static boolean readSampleTables(String url) 
	{

		try {

			FileInputStream fileStream = new FileInputStream(url);

			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					fileStream, 1024*4);

			DataInputStream dataInput = new DataInputStream(
					bufferedInputStream);

			dataInput.skipBytes(audioTrackOffset + boxHeaderSize);

			int boxSize = 0;

			int boxType = 0;

			int scannedPos = boxHeaderSize;

			boolean hasSampleSizes = false;

			boolean hasChunkOffsets = false;

			while (scannedPos < audioTrackSize) 
			{

				boxSize = dataInput.readInt();

				boxType = dataInput.readInt();
				
				if (boxType == boxMdia) 
				{

					scannedPos += boxHeaderSize;	
					
					continue;

				}
				else if (boxType == boxMinf)
				{

					scannedPos += boxHeaderSize;	

					continue;					
					
				}
				else if (boxType == boxStbl) 
				{

					scannedPos += boxHeaderSize;	

					continue;
					
				}
				else if (boxType == boxStsc) 
				{

					scannedPos += boxHeaderSize;

					dataInput.readInt();

					int entryCount = dataInput.readInt();

					scannedPos += boxHeaderSize;

					// Each stsc entry is 12 bytes: the first chunk, the samples per chunk and a
					// sample description index, which is read and dropped.
					for (int i = 0; i < entryCount; i++) 
					{

						firstChunks.add(dataInput.readInt());

                        samplesPerChunk.add(dataInput.readInt());

						dataInput.readInt();

						scannedPos += 12;

					}

					continue;
			
				} 
				else if (boxType == boxStco)
				{

					scannedPos += boxHeaderSize;

					dataInput.readInt();

					dataInput.readInt();

					scannedPos += boxHeaderSize;

					// The number of offsets comes from the box size, not from the entry count
					// field: a 28-byte box leaves 28 - 16 = 12 bytes, so three offsets are read.
					for (int i = boxHeaderSize * 2; i < boxSize; i += 4) 
					{

						int offset = dataInput.readInt();

						chunkOffsets.add(offset);

						scannedPos += 4;

					}

					hasChunkOffsets = true;

					continue;
				} 
				else if (boxType == boxStsz)
				{

					scannedPos += boxHeaderSize;

					// Skips version and flags, then the default sample size; the per-sample table
					// after the count is read entry by entry.
					dataInput.readInt();

					dataInput.readInt();

					scannedPos += boxHeaderSize;

					sampleCount = dataInput.readInt();

					scannedPos += 4;

					for (int i = 0; i < sampleCount; i++) 
					{

						int size = dataInput.readInt();

						sampleSizes.add(size);

						scannedPos += 4;

					}

					hasSampleSizes = true;

					continue;

				}

				scannedPos += boxSize;

				dataInput.skipBytes(boxSize - boxHeaderSize);

			}

			dataInput.close();

			if (hasChunkOffsets & hasSampleSizes)
			{
				return true;
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
		return false;

	}

	/**
	 * Copies the track out only when all three scans succeed, and returns 0. A failed scan, a bad
	 * sample size or any exception returns -1, and the output file then keeps whatever frames were
	 * already written.
	 */
	private static int writeAudioSamples(String input, String output) 
	{
		if (scanTopLevelBoxes(input) && findAudioTrack(input)) 
		{
			boolean isReadSampleTables = readSampleTables(input);

			FileOutputStream fOut = null;

			FileInputStream fileStream = null;
			
			try {
				
				if (isReadSampleTables) 
				{

					File fD = new File(output);

			        fOut  = new FileOutputStream(fD);

					DataOutputStream dataout = new DataOutputStream(fOut);

					fileStream = new FileInputStream(input);

					BufferedInputStream bufferedInputStream = new BufferedInputStream(
							fileStream, 1024*4);

					DataInputStream dataInput = new DataInputStream(
							bufferedInputStream);

					long fileLength = new File(input).length();

					// The stream starts at byte 0, so skipping the first chunk offset lands on the
					// first sample; after this the stream only moves forward.
					dataInput.skipBytes(chunkOffsets.get(0));

					int sampleIndex = 0;
					
					// samplesOfChunk carries over from one chunk to the next, because stsc only
					// lists the chunks where the count changes: entries (1, 10) and (5, 8) give 10
					// samples to chunks 1 to 4 and 8 from chunk 5 on. An empty stco or stsc table
					// throws here and ends in -1.
					int samplesOfChunk = samplesPerChunk.get(0);

					for (int i = 0; i < chunkOffsets.size(); i++) 
					{

						int chunkOff = chunkOffsets.get(i);

						for (int k = 0; k < firstChunks.size(); k++) 
						{
							int firstChunk = firstChunks.get(k);

							// stsc chunk numbers start at 1, while i starts at 0.
							if (firstChunk == i + 1) 
							{
								samplesOfChunk = samplesPerChunk.get(k);

								break;
							}
						}
						
						for (int j = 0; j < samplesOfChunk; j++) 
						{
							int sampleSize = sampleSizes.get(sampleIndex);

							// Stops a negative or impossible size before the allocation below; the
							// IOException ends the extraction with -1.
							if (sampleSize < 0 || sampleSize > fileLength)
							{
								throw new IOException("Invalid sample size: " + sampleSize);
							}

							byte[] chunkBytes = new byte[sampleSize];

							dataInput.read(chunkBytes, 0, sampleSize);

                            if(chunkBytes.length > 0)
                            {
                                int length = chunkBytes.length;

                                int profile = 1; // AAC LC
                                int freqIdx = audioFrequencyIndex;
                                int chanCfg = audioChannels;

                                // fill in ADTS data
                                long aacBox = 0;

                                aacBox = appendBits(aacBox, 12, 0xFFF);
                                aacBox = appendBits(aacBox, 1, 0); // id
                                aacBox = appendBits(aacBox, 2, 0); // layer
                                aacBox = appendBits(aacBox, 1, 1); // protection_absent
                                aacBox = appendBits(aacBox, 2, profile); // profile_objecttype
                                aacBox = appendBits(aacBox, 4, freqIdx); // sample_frequency_index
                                aacBox = appendBits(aacBox, 1, 0); // private_bit
                                aacBox = appendBits(aacBox, 3, chanCfg); // channel_configuration
                                aacBox = appendBits(aacBox, 1, 0); // original_copy
                                aacBox = appendBits(aacBox, 1, 0); // home

                                aacBox = appendBits(aacBox, 1, 0); // copyright_identification_bit
                                aacBox = appendBits(aacBox, 1, 0); // copyright_identification_start
                                // frame_length also counts the 7 header bytes, so a 371-byte
                                // sample gives 378; the field is 13 bits wide.
                                aacBox = appendBits(aacBox, 13, length + 7);
                                aacBox = appendBits(aacBox, 11, 0x7FF); // buffer_fullness
                                aacBox = appendBits(aacBox, 2, 0); // num_raw_data_blocks

                                try
                                {
                                    // the 7 header bytes are the low 56 bits of aacBox
                                    byte[] data = ByteBuffer.allocate(8).putLong(aacBox).array();

                                    dataout.write(data, 1, 7);

                                    dataout.write(chunkBytes, 0, chunkBytes.length);

                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                    throw e;
                                }
                            }

							// chunkOff becomes the offset just past the samples read so far in
							// this chunk.
							chunkOff += sampleSizes.get(sampleIndex);

							sampleIndex++;

						}

						if (i < chunkOffsets.size() - 1) 
						{
							// Skips whatever lies between the end of this chunk and the next one,
							// such as samples of other tracks: a chunk at 1000 with samples of 300
							// and 200 bytes ends at 1500, so reaching a chunk at 1800 skips 300
							// bytes.
							int len = chunkOffsets.get(i + 1) - chunkOff;

							dataInput.skipBytes(len);

						}

					}
					
					return 0; 
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			} finally
			{
				// both files are closed on every path
				try
				{
					if (fOut != null) fOut.close();
				} catch (IOException e) {}
				try
				{
					if (fileStream != null) fileStream.close();
				} catch (IOException e) {}
			}
		}
		
		// Reached when a scan failed, the sample tables were incomplete or an exception was
		// caught.
		return -1;
	}
	
	/**
	 * Shifts bitStr left by len and ORs in the low len bits of value, masked by -1L >>> (64 -
	 * len): len 4 gives the mask 0xF, so a value of -1 is stored as 15. The ADTS fields built with
	 * it add up to 56 bits.
	 */
	private static long appendBits(long bitStr, int len, int value) 
	{

		bitStr = (-1L >>> 64 - len) & value | bitStr << len;

		return bitStr;

	}

}
