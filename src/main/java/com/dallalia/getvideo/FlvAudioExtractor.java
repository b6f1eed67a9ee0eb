package com.dallalia.getvideo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class FlvAudioExtractor
{
	private static boolean hasVideo;
	private static boolean hasAudio;
	private static int aacProfile;
	private static int aacSamplingIndex;
	private static int aacChannelConfig;

	private static int videoFlagBit = 1 << 0;
	private static int audioFlagBit = 1 << 2;
	private static int flvHeaderSize = 18;
	private static int audioTagType = 8;
	private static int videoTagType = 9;

	static String outputExtension = "";

	public static int extractAudio(String url, String fname)
	{
		int rCode = 0;
		File fD = new File(fname);
		try (FileInputStream fileStream = new FileInputStream(url);
		    FileOutputStream fOut  = new FileOutputStream(fD))
		{
			BufferedInputStream bufStream = new BufferedInputStream(fileStream, 1024 * 4);
			DataInputStream dataInput = new DataInputStream(bufStream);

			DataOutputStream dataout = new DataOutputStream(fOut);

			// read flv file header
			int flv = dataInput.readInt();
			if (flv != 0x464c5601)
			{
				rCode = -2;
			}
			else
			// is a flv file
			{
				// read the video info
				byte videoAndAudioInfo = dataInput.readByte();

				hasVideo = false;
				hasAudio = false;
				// check to see if has video
				if ((videoFlagBit & videoAndAudioInfo) > 0)
				{
					hasVideo = true;
				}
				// check to see if has audio
				if ((videoAndAudioInfo & audioFlagBit) > 0)
				{
					hasAudio = true;
				}

				if (hasAudio)
				{
					// skip the header data offset and the first previous tag size
					dataInput.readInt();
					dataInput.readInt();

					while (dataInput.available() > 0)
					{
						// read 1 byte, parse tag type
						int tagType = dataInput.readByte();
						int tagDataSize = readUInt24(dataInput);
						// timestamp
						dataInput.readInt();

						// stream ID
						readUInt24(dataInput);

						if (tagDataSize > 0)
						{
							// get audio object type

							int audioDataFirstByte = dataInput.readByte();
							byte[] dataHol = new byte[tagDataSize - 1];
							// a truncated last tag ends the audio
							if (dataInput.read(dataHol, 0, tagDataSize - 1) < tagDataSize - 1)
								break;

							if (tagType == audioTagType)
							{
								int soundFormat = (audioDataFirstByte & 255) >> 4;
								switch (soundFormat)
								{
								case 10:// aac
									outputExtension = "";
									break;

								case 2:// mp3
									outputExtension = "mp3";
									break;
								case 14:// mp3
									outputExtension = "mp3";
									break;
								case 0:// pcm, platform endian
									outputExtension = "wav";
									break;

								case 3:// pcm, little endian
									outputExtension = "wav";
									break;

								}

								if (outputExtension == "")
								{
									// for AAC, dataHol[0] is the packet type and
									// bytes 1 and 2 of a sequence header hold
									// the AudioSpecificConfig
									if (dataHol.length > 0)
									{
										if (dataHol[0] == 0)
										{
											if (dataHol.length >= 3)
											{
												long dataHol0 = dataHol[1] & 255;
												long dataHol1 = dataHol[2] & 255;
												long asc = dataHol0 << 8
														| dataHol1;
												asc = asc << 48;
												aacProfile = (int) (asc >> 59) - 1;
												asc = asc << 5;
												aacSamplingIndex = (int) (asc >> 60);
												asc = asc << 4;
												aacChannelConfig = (int) (asc >> 60);
											}
										}
										else
										{
											int payloadLength = dataHol.length - 1;

											long data = 0;

											data = appendBits(data, 12, 0xFFF);
											data = appendBits(data, 1, 0); // id
											data = appendBits(data, 2, 0); // layer
											data = appendBits(data, 1, 1); // protection_absent
											data = appendBits(data, 2, aacProfile); // profile_objecttype
											data = appendBits(data, 4, aacSamplingIndex); // sample_frequency_index
											data = appendBits(data, 1, 0); // private_bit
											data = appendBits(data, 3, aacChannelConfig); // channel_configuration
											data = appendBits(data, 1, 0); // original_copy
											data = appendBits(data, 1, 0); // home

											data = appendBits(data, 1, 0); // copyright_identification_bit
											data = appendBits(data, 1, 0); // copyright_identification_start
											data = appendBits(data, 13, payloadLength + 7);
											data = appendBits(data, 11, 0x7FF); // buffer_fullness
											data = appendBits(data, 2, 0); // num_raw_data_blocks
											try
											{
												// the 7 header bytes are the low 56 bits of data
												byte[] header = ByteBuffer.allocate(8).putLong(data).array();
												dataout.write(header, 1, 7);
												dataout.write(dataHol, 1,
														payloadLength);
											}
											catch (IOException e)
											{
												e.printStackTrace();
												throw e;
											}
										}
									}
								}
								else
								{
									dataout.write(dataHol, 0, dataHol.length);

								}
							}


						}
						else
						{
							break;
						}
						try
						{
							// previous tag size
							dataInput.readInt();
						}
						catch (Exception e)
						{
							break;
						}
					}

					dataout.close();
					fOut.close();
				}
				else
				{
					rCode = -1;
				}

			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			rCode = -1;
		}
		return rCode;

	}

	private static long appendBits(long bitStr, int len, int value)
	{
		bitStr = (-1L >>> 64 - len) & value | bitStr << len;
		return bitStr;
	}

	private static int readUInt24(DataInputStream dataInput)
	{
		byte b0r[] = new byte[3];
		try
		{
			dataInput.read(b0r, 0, 3);
		}
		catch (IOException e)
		{
			// a failed read leaves the remaining bytes zero
		}

		int value = 0;
		for (int i = 0; i < b0r.length; i++)
		{
			value = (value << 8) + (b0r[i] & 0xFF);
		}
		return value;
	}
}
