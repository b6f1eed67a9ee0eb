/*
 * Unit tests of the FLV and MP4 audio extractors and of three utils helpers. isMp3 and adtsFrames
 * read the output headers directly, so tests can count frames and check rate and channel fields.
 * The edit-list and 16 kHz tests patch the clips in memory by walking MP4 boxes or FLV tags, then
 * write them to the temporary folder.
 */
package com.dallalia.getvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallalia.videodownloader.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtractorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An MPEG audio Layer III frame sync, which an ADTS header (layer bits 00) is not. */
	static boolean isMp3(byte[] data) {
		// Byte 0 all ones plus the top three bits of byte 1 form the 11-bit frame sync; bits 1-2
		// of byte 1 set to 01 mark Layer III.
		return data.length > 4 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0 && (data[1] & 0x06) == 0x02;
	}

	/** Walks the ADTS frames by their lengths; -1 when the data is not a whole run of them. */
	static int adtsFrames(byte[] data) {
		int frames = 0;
		int at = 0;
		while (at + 7 <= data.length) {
			// The mask 0xF6 keeps the four sync bits of byte 1 and its two layer bits, which ADTS
			// sets to 00; the version and protection bits are ignored.
			if ((data[at] & 0xFF) != 0xFF || (data[at + 1] & 0xF6) != 0xF0)
				return -1;
			// The 13-bit frame length, header included, spans bytes 3 to 5: bytes 0x01, 0x02, 0x40
			// give 2048 + 16 + 2 = 2066.
			at += ((data[at + 3] & 0x03) << 11) | ((data[at + 4] & 0xFF) << 3) | ((data[at + 5] & 0xE0) >> 5);
			frames++;
		}
		// Leftover bytes too short for a header, or a last frame that runs past the end, give -1.
		return at == data.length ? frames : -1;
	}

	private String out(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	@Test
	public void flvAudioIsCopiedAsMp3OrWrappedAsAdts() throws IOException {
		assertEquals(0, FlvAudioExtractor.extractAudio(DownloadTest.MEDIA + "clip5.flv", out("a.mp3")));
		assertTrue(isMp3(DownloadTest.bytes(out("a.mp3"))));
		assertEquals(0, FlvAudioExtractor.extractAudio(DownloadTest.MEDIA + "clip34.flv", out("a.aac")));
		assertEquals(88, adtsFrames(DownloadTest.bytes(out("a.aac"))));
	}

	@Test
	public void flvRejectsOtherFilesAndFilesWithoutAudio() throws IOException {
		// Returns -2 for a file that is not FLV at all.
		assertEquals(-2, FlvAudioExtractor.extractAudio(DownloadTest.MEDIA + "clip18.mp4", out("b.mp3")));
		FileOutputStream videoOnly = new FileOutputStream(out("video.flv"));
		// A 9-byte FLV header flagged video-only, followed by a zero first previous-tag size and
		// no tags, gives -1.
		videoOnly.write(new byte[] { 'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0 });
		videoOnly.close();
		assertEquals(-1, FlvAudioExtractor.extractAudio(out("video.flv"), out("c.mp3")));
	}

	@Test
	public void mp4WritesEveryAudioSampleAndRejectsOtherFiles() throws IOException {
		assertEquals(0, Mp4AudioExtractor.extractAudio(DownloadTest.MEDIA + "clip18.mp4", out("d.aac")));
		assertEquals(88, adtsFrames(DownloadTest.bytes(out("d.aac"))));
		assertEquals(-1, Mp4AudioExtractor.extractAudio(DownloadTest.MEDIA + "clip5.flv", out("e.aac")));
	}

	/** The offset of the first box of the type among the boxes from..to. */
	private static int box(byte[] data, int from, int to, String type) {
		// Each box starts with a 4-byte big-endian size and a 4-byte type; the loop steps by those
		// sizes until the type matches or to is reached.
		while (from < to && !new String(data, from + 4, 4).equals(type))
			from += size(data, from);
		return from;
	}

	private static int size(byte[] data, int at) {
		return ByteBuffer.wrap(data, at, 4).getInt();
	}

	@Test
	public void mp4FindsTheAudioPastAnEditListLastInTheFileWithItsRateAndChannels() throws IOException {
		byte[] clip = DownloadTest.bytes(DownloadTest.MEDIA + "clip18.mp4");
		int moov = box(clip, 0, clip.length, "moov");
		// The first trak inside moov, past its 8-byte header, is the video track, and the next
		// sibling is the audio track.
		int video = box(clip, moov + 8, clip.length, "trak");
		int audio = box(clip, video + size(clip, video), clip.length, "trak");
		// This is the end of the audio trak's first child, the track header, where the edit list
		// is inserted.
		int tkhdEnd = audio + 8 + size(clip, audio + 8);
		// udta is found among the audio trak's siblings, and the new file stops there, so the
		// audio trak ends the file.
		int udta = box(clip, audio, clip.length, "udta");
		byte[] edts = { 0, 0, 0, 36, 'e', 'd', 't', 's', 0, 0, 0, 28, 'e', 'l', 's', 't', 0, 0, 0, 0, 0, 0, 0, 1,
				0, 0, 7, (byte) 0xD0, 0, 0, 0, 0, 0, 1, 0, 0 };
		// the audio track gets an edit list and ends the file; its sample entry says 48 kHz mono
		ByteBuffer file = ByteBuffer.allocate(udta + edts.length);
		file.put(clip, 0, tkhdEnd).put(edts).put(clip, tkhdEnd, udta - tkhdEnd);
		// moov and the audio trak each grow by the 36 inserted bytes; moov now runs to the new end
		// of the file.
		file.putInt(moov, udta + edts.length - moov).putInt(audio, size(clip, audio) + edts.length);
		int mp4a = new String(file.array(), "ISO-8859-1").indexOf("mp4a");
		// Counting from the sample entry's type field, the channel count sits 20 bytes in and the
		// integer part of the 16.16 rate sits 28 bytes in; the short cast keeps 48000's 16 bits.
		file.putShort(mp4a + 20, (short) 1).putShort(mp4a + 28, (short) 48000);
		try (FileOutputStream out = new FileOutputStream(out("last.mp4"))) {
			out.write(file.array());
		}

		assertEquals(0, Mp4AudioExtractor.extractAudio(out("last.mp4"), out("f.aac")));
		byte[] aac = DownloadTest.bytes(out("f.aac"));
		assertEquals(88, adtsFrames(aac));
		// ADTS sampling index 3 is 48 kHz and channel configuration 1 is mono, matching the
		// patched sample entry.
		assertEquals(3, (aac[2] >> 2) & 0x0F);
		assertEquals(1, ((aac[2] & 1) << 2) | ((aac[3] >> 6) & 3));
	}

	@Test
	public void flvAacAt16kHzKeepsItsAdtsHeadersWhole() throws IOException {
		byte[] clip = DownloadTest.bytes(DownloadTest.MEDIA + "clip34.flv");
		int tag = 13;
		// Tags start at offset 13, after the header and the first previous-tag size. The loop
		// stops at the audio tag (type 8) with AAC format (0xA) and packet type 0, the sequence
		// header. Each step skips 15 bytes plus the tag's 24-bit data size.
		while (!(clip[tag] == 8 && (clip[tag + 11] & 0xF0) == 0xA0 && clip[tag + 12] == 0))
			tag += 15 + (size(clip, tag) & 0xFFFFFF);
		// sampling frequency index 8 (16 kHz) in the AudioSpecificConfig
		clip[tag + 13] = (byte) ((clip[tag + 13] & 0xF8) | 4);
		// The 4-bit index follows the 5-bit object type. Its top three bits, the low bits of byte
		// 13, are set to 100, and its last bit, the top bit of byte 14, is cleared, giving 1000 =
		// 8.
		clip[tag + 14] = (byte) (clip[tag + 14] & 0x7F);
		try (FileOutputStream out = new FileOutputStream(out("16k.flv"))) {
			out.write(clip);
		}

		assertEquals(0, FlvAudioExtractor.extractAudio(out("16k.flv"), out("g.aac")));
		byte[] aac = DownloadTest.bytes(out("g.aac"));
		assertEquals(88, adtsFrames(aac));
		assertEquals(8, (aac[2] >> 2) & 0x0F);
		// A profile field of 1 is AAC LC.
		assertEquals(1, (aac[2] >> 6) & 3);
	}

	@Test
	public void parseTimeToMillis() {
		// 3:25 gives (3 * 60 + 25) * 1000 = 205000 ms; empty text, text with no colon, and
		// non-digits all give 0.
		assertEquals(205000, utils.parseTimeToMillis("3:25"));
		assertEquals(62000, utils.parseTimeToMillis(" 1:02:03 "));
		assertEquals(0, utils.parseTimeToMillis(""));
		assertEquals(0, utils.parseTimeToMillis("12"));
		assertEquals(0, utils.parseTimeToMillis("a:b"));
	}

	@Test
	public void sanitizeTitle() {
		// Surrounding spaces are trimmed, and the slash and the colon each become a space, which
		// leaves two spaces before Live.
		assertEquals("AC DC  Live", utils.sanitizeTitle(" AC/DC: Live "));
		assertEquals("Café-été", utils.sanitizeTitle("Café-été"));
		assertNull(utils.sanitizeTitle(null));
		String digits = "0123456789012345678901234567890123456789012345678901234567890123456789";
		// A 70-character title becomes its first 55 characters plus "...", 58 in all, while a
		// 58-character title is kept whole.
		assertEquals(digits.substring(0, 55) + "...", utils.sanitizeTitle(digits));
		assertEquals(digits.substring(0, 58), utils.sanitizeTitle(digits.substring(0, 58)));
	}

	@Test
	public void uniqueFileName() throws IOException {
		String dir = folder.getRoot().getPath() + "/";
		assertEquals(dir + "clip.mp4", utils.uniqueFileName(dir, "clip", ".mp4"));
		folder.newFile("clip.mp4");
		folder.newFile("clip(1).mp4");
		// With clip.mp4 and clip(1).mp4 taken, the next number in parentheses is used.
		assertEquals(dir + "clip(2).mp4", utils.uniqueFileName(dir, "clip", ".mp4"));
	}
}
