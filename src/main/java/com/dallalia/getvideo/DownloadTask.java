/*
 * Holds the metadata and progress of one media download and runs the transfer on its own
 * background thread. A start method resets the progress fields, and its worker resolves a direct
 * media link from pageUrl, then streams it in 1024-byte chunks into a file under saveDir. Progress
 * is published through the volatile state and statusText fields, which other threads read while
 * the worker runs. The resume methods reopen filePath and ask the server only for the bytes after
 * bytesDone. Audio paths pass the downloaded file through an FLV or MP4 audio extractor, delete it
 * and keep the extracted file; files that arrive within 2048 bytes of their expected size are
 * registered with the Android media store.
 */
package com.dallalia.getvideo;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import com.dallalia.videodownloader.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class DownloadTask implements Serializable {
	/**
	 * Codes stored in state: a task goes from IDLE to RUNNING, and its worker ends it in COMPLETE,
	 * FAILED or CANCELLED.
	 */
	public static int											STATE_IDLE					= 0;
	public static int											STATE_RUNNING				= 1;
	public static int											STATE_COMPLETE				= 2;
	public static int											STATE_FAILED				= 3;
	public static int											STATE_CANCELLED				= 4;
	private String												views;
	public String												mediaUrl					= "";
	private String												pageUrl;
	private int													selection					= 0;
	private String												addedDate;
	private String												title;
	private String												author;
	private String												thumbnailUrl;
	private String												duration;
	/**
	 * Volatile so the worker thread sees cancel() from another thread; the download loops test it
	 * before every chunk read.
	 */
	private volatile boolean									cancelled;
	/**
	 * Count of bytes written so far; the resume methods use it both as the Range start and as the
	 * file offset to seek to.
	 */
	private int													bytesDone					= 0;
	public boolean												hasLink						= false;
	/**
	 * Expected size from the response's content length; clamped to 1 when the server reports none,
	 * so the percentage math never divides by zero.
	 */
	public int													totalSize					= 0;
	public String												filePath;
	/**
	 * Written only by worker threads and read by others, hence volatile; holds either a progress
	 * line or a final message.
	 */
	public volatile String										statusText					= "0%";
	private String												saveDir						= "";
	public volatile int											state						= STATE_IDLE;
	/**
	 * Selects the link source: resolveAudioLink uses a separate lookup when it is 0, and the audio
	 * methods force AAC for 2 and MP3 for 3.
	 */
	public int													format;
	public boolean												started						= false;
	public boolean												audioMode					= false;
	String														audioFormat;
	/**
	 * True only while a link lookup is in progress.
	 */
	public boolean												busy						= false;

	public DownloadTask() {
		cancelled = false;
		filePath = "";
	}

	/**
	 * Only raises the flag; a read that is already blocked finishes or times out before the loop
	 * sees it.
	 */
	public final void cancel() {
		cancelled = true;
	}

	/**
	 * Clears mediaUrl and formatId first, so nothing from an earlier lookup remains if the lookup
	 * returns nothing new.
	 */
	public final void resolveVideoLink() {
		busy = true;
		mediaUrl = "";
		formatId = 0;
		mediaUrl = utils.getVideoLinkFromPage(pageUrl);
		busy = false;
	}

	public final void resolveAudioLink() {
		busy = true;
		// format 0 uses the YouTube lookup. hasLink is set only on that path. If that lookup
		// throws an IOException, mediaUrl is left empty.
		if (format == 0) {
			try {
				mediaUrl = utils.getVideoLinkFromYoutubeID(pageUrl);
				if (mediaUrl.length() == 0) {
					hasLink = false;
				}
				else {
					hasLink = true;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				mediaUrl = "";
			}
		}
		else {
			mediaUrl = utils.getVideoLinkFromPage(pageUrl);
		}
		busy = false;
	}

	public final void setSelection(final int sel) {
		selection = sel;
	}

	public final String getAddedDate() {
		return this.addedDate;
	}

	public final void setAddedDate(final String addedDate) {
		this.addedDate = addedDate;
	}

	public final String getPageUrl() {
		return this.pageUrl;
	}

	public final void setPageUrl(final String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setTitle(final String title) {
		this.title = title;
	}

	public final String getDuration() {
		return this.duration;
	}

	public final void setDuration(final String duration) {
		// A null argument throws on trim(); a blank one such as "  " is stored as "Unknown".
		if (duration.trim().equals("")) {
			this.duration = "Unknown";
		}
		else {
			this.duration = duration;
		}
	}

	public final String getAuthor() {
		return this.author;
	}

	public final void setAuthor(final String author) {
		this.author = author;
	}

	public final String getThumbnailUrl() {
		return this.thumbnailUrl;
	}

	public final void setThumbnailUrl(final String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public final String getViews() {
		return this.views;
	}

	public final void setViews(final String views) {
		this.views = views;
	}
	public int retryCount = 0;

	/**
	 * Reads the stream as UTF-8 line by line and appends "\n" after each line, so "a\r\nb" becomes
	 * "a\nb\n". A null stream yields "", and the finally block closes the stream even when a read
	 * fails.
	 */
	private static String readStream(InputStream is) throws IOException {
		String result = "";
		if (is != null) {
			final StringBuilder total = new StringBuilder();
			try {
				final BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line).append("\n");
				}
			}
			finally {
				is.close();
			}
			result = total.toString();
		}
		return result;
	}

	/**
	 * Resume unfinished download
	 **/

	public String	tempPath	= "/sdcard/GetVideo/temp.mp4";

	/**
	 * Continues a partial download on a new thread: it resolves the link again, requests from
	 * bytesDone onward and writes into the existing filePath at that offset. totalSize is not
	 * re-read from this response, so it keeps the value from the earlier start.
	 */
	public final void resumeDownload() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Each task runs on a freshly created thread, so prepare() is called only once
					// on that thread.
					Looper.prepare();
					statusText = "Resuming file...";

					state = STATE_RUNNING;

					resolveVideoLink();

					// Download the rest of the media into the file
					state = STATE_RUNNING;
					URL url = new URL(mediaUrl);
					URLConnection ucon = url.openConnection();
					// Asks the server for bytes from bytesDone to the end. If the server ignores
					// Range and sends the whole body, the file is written again from the start.
					ucon.setRequestProperty("Range", "bytes=" + bytesDone + "-");
					ucon.connect();
					InputStream is = ucon.getInputStream();
					if (ucon instanceof HttpURLConnection && ((HttpURLConnection) ucon).getResponseCode() == HttpURLConnection.HTTP_OK) {
						bytesDone = 0;
					}
					if (is == null) {
						throw new RuntimeException("stream is null");
					}
					// "rw" opens the existing file without truncating it, and the seek places new
					// bytes right after those already saved.
					RandomAccessFile file = new RandomAccessFile(filePath, "rw");
					file.seek(bytesDone);
					int len;
					byte[] data = new byte[1024];
					DecimalFormat df = new DecimalFormat("#.##");
					while (!cancelled) {
						len = is.read(data);
						if (len > 0) {
							file.write(data, 0, len);
							bytesDone += len;
							// With bytesDone 5242880 and totalSize 10485760, p is 50.0 and the
							// text reads "50% (5 / 10 MB)"; the "#.##" pattern drops trailing
							// zeros.
							float p = (float) bytesDone / totalSize * 100.0f;
							statusText = Integer.toString(Math.round(p)) + "% ("
									+ df.format(bytesDone / 1024f / 1024f) + " / "
									+ df.format(totalSize / 1024f / 1024f) + " MB)";
						}
						else {
							// With a 1024-byte buffer, read returns at least 1 or -1, so this
							// branch means the stream has ended.
							is.close();
							file.close();
							// Allows a 2048-byte shortfall: totalSize 1000000 with bytesDone
							// 998000 gives 1000048, which counts as complete. When totalSize was
							// clamped to 1, any finished stream counts.
							if (bytesDone + 2048 >= totalSize) {
								// add to the media store
								ContentValues initialValues = new ContentValues(5);

								initialValues.put(MediaStore.Video.Media.DISPLAY_NAME, title);
								initialValues.put(MediaStore.Video.Media.TITLE, title);
								initialValues.put(MediaStore.Video.Media.DURATION,
										utils.parseTimeToMillis(duration));
								initialValues.put(MediaStore.Video.Media.DATA, filePath);
								initialValues.put(MediaStore.Video.Media.SIZE, totalSize);
								initialValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
								initialValues.put(MediaStore.Video.VideoColumns.RESOLUTION,
										"480x320");
								// Registers the finished file so media apps can list it, using the
								// application context kept in VideoDownloader.
								VideoDownloader.appContext.getContentResolver().insert(
										MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
										initialValues);

								state = STATE_COMPLETE;
								statusText = "Video Complete";
							}
							else {
								statusText = "Uncomplete (Check connection)";
								state = STATE_FAILED;
							}
							return;
						}
					}

					// Reached only when cancel() ended the loop; the partial file is deleted, so a
					// cancelled transfer cannot be resumed afterwards.
					state = STATE_CANCELLED;
					statusText = "Cancelled";
					is.close();
					file.close();
					utils.deleteIfExists(filePath);
				}
				catch (IOException e) {
					state = STATE_FAILED;
					statusText = "Error !";
				}
			}
		}).start();
	}

	/**
	 * Checked in the AAC branches: when it is 34 the FLV extractor is used, otherwise the MP4
	 * extractor; resolveVideoLink resets it to 0.
	 */
	int	formatId;

	/**
	 * Resume unfinished download
	 **/

	public final void resumeAndConvert() {
		// Same transfer as resumeDownload, but the finished file is converted to audio afterwards
		// instead of registered as video.
		new Thread(new Runnable() {
			public void run() {
				try {
					Looper.prepare();
					// Format 2 or 3 overrides any audioFormat set earlier; for other values the
					// previous audioFormat decides which link lookup runs.
					if (format == 2) {
						audioFormat = "AAC";
					}
					if (format == 3) {
						audioFormat = "MP3";
					}
					statusText = "Resuming file...";

					state = STATE_RUNNING;

					if (audioFormat == "MP3") {
						resolveAudioLink();
					}
					else if (audioFormat == "AAC") {
						resolveVideoLink();
					}

					// Download the rest of the media into the file
					state = STATE_RUNNING;
					URL url = new URL(mediaUrl);
					URLConnection ucon = url.openConnection();
					ucon.setRequestProperty("Range", "bytes=" + bytesDone + "-");
					ucon.connect();
					InputStream is = ucon.getInputStream();
					if (ucon instanceof HttpURLConnection && ((HttpURLConnection) ucon).getResponseCode() == HttpURLConnection.HTTP_OK) {
						bytesDone = 0;
					}
					if (is == null) {
						throw new RuntimeException("stream is null");
					}
					RandomAccessFile file = new RandomAccessFile(filePath, "rw");
					file.seek(bytesDone);
					int len;
					byte[] data = new byte[1024];
					DecimalFormat df = new DecimalFormat("#.##");
					while (!cancelled) {
						len = is.read(data);
						if (len > 0) {
							file.write(data, 0, len);
							bytesDone += len;
							float p = (float) bytesDone / totalSize * 100.0f;
							statusText = Integer.toString(Math.round(p)) + "% ("
									+ df.format(bytesDone / 1024f / 1024f) + " / "
									+ df.format(totalSize / 1024f / 1024f) + " MB)";
						}
						else {
							is.close();
							file.close();
							if (bytesDone + 2048 >= totalSize) {
								statusText = "Converting...";
								// This local shadows the format field; from here on, format is the
								// output extension, "mp3" or "aac".
								String format = "";
								String f;
								String q;
								int result;
								if (audioFormat == "MP3") {
									format = "mp3";
									q = utils.uniqueFileName(saveDir, title, "." + format);
									// MP3 always goes through the FLV extractor, and AAC chooses
									// its extractor by formatId; an extractor result of 0 means
									// success.
									result = FlvAudioExtractor.extractAudio(filePath, q);
								}
								else {
									format = "aac";
									if (formatId == 34) {
										q = utils.uniqueFileName(saveDir, title, "." + format);
										result = FlvAudioExtractor.extractAudio(filePath, q);
									}
									else {
										q = utils.uniqueFileName(saveDir, title, "." + format);
										result = Mp4AudioExtractor.extractAudio(filePath, q);
									}
								}
								// The downloaded source is deleted whatever the extraction result,
								// and filePath then names the extracted output.
								utils.deleteIfExists(filePath);
								filePath = q;
								if (result == 0) {
									f = " Complete";
									state = STATE_COMPLETE;
								}
								else {
									f = " Failed (Unknown format)";
									state = STATE_FAILED;
								}
								// add to the media store
								ContentValues initialValues = new ContentValues(14);

								initialValues.put(MediaStore.Audio.Media.DISPLAY_NAME, title);
								initialValues.put(MediaStore.Audio.Media.TITLE, title);
								initialValues.put(MediaStore.Audio.Media.DATA, filePath);
								// Size is taken from the extracted file on disk, not from
								// totalSize, which still holds the download size.
								initialValues.put(MediaStore.Audio.Media.SIZE, new File(filePath).length());
								initialValues.put(MediaStore.Audio.Media.IS_MUSIC, true);
								initialValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
								initialValues.put(MediaStore.Audio.Media.IS_ALARM, false);
								initialValues.put(MediaStore.Audio.Media.YEAR, "2011");
								initialValues.put(MediaStore.Audio.Media.ALBUM, "<unknown>");
								initialValues.put(MediaStore.Audio.Media.ARTIST, "<unknown>");
								initialValues.put(MediaStore.Audio.Media.COMPOSER, "<unknown>");
								initialValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
								initialValues.put(MediaStore.Audio.Media.DURATION,
										utils.parseTimeToMillis(duration));

								if (audioFormat == "MP3") {
									initialValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
								}
								else {
									initialValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/aac");
								}

								VideoDownloader.appContext.getContentResolver().insert(
										MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, initialValues);
								// Produces text such as "mp3 Complete" or "aac Failed (Unknown
								// format)".
								statusText = format + f;
							}
							else {
								statusText = "Uncomplete (Check connection)";
								state = STATE_FAILED;
							}
							return;
						}
					}

					state = STATE_CANCELLED;
					statusText = "Cancelled";
					is.close();
					file.close();
					utils.deleteIfExists(filePath);
				}
				catch (IOException e) {
					state = STATE_FAILED;
					statusText = "Error !";
				}
			}
		}).start();
	}

	public boolean	ready	= false;

	/**
	 * Fetches a page body with the Apache HTTP client. Any failure in the request returns the
	 * literal "Can't connect to host", which callers then treat as the page text.
	 */
	private static String fetchHtml(String url) throws IOException {
		InputStream is;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getConnectionManager().closeExpiredConnections();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();

		}
		catch (Exception e) {
			e.printStackTrace();
			return "Can't connect to host";
		}
		// Reading the body can still throw IOException, which is passed on to the caller.
		return readStream(is);
	}

	public int	index			= 0;

	public final void startVideoDownload(final String path) {
		// Ignores the call while a download is running; state is set before the thread starts, so
		// a second immediate call also returns.
		if (state != DownloadTask.STATE_RUNNING) {
			state = STATE_RUNNING;
			// The scheme is rewritten and the URL trimmed before it is used for the lookup and as
			// the placeholder title.
			pageUrl = pageUrl.replace("https://", "http://");
			pageUrl = pageUrl.trim();
			title = pageUrl;
			duration = "";
			saveDir = path;
			cancelled = false;
			bytesDone = 0;
			statusText = "";
			audioMode = false;
			new Thread(new Runnable() {
				public void run() {
					statusText = "Fetching...";
					Looper.prepare();
					resolveVideoLink();
					// Checked after the lookup, so a cancel() during resolution ends the task
					// before any connection to the media link is made.
					if (cancelled) {
						state = STATE_CANCELLED;
						statusText = "Cancelled";
					}
					else if (URLUtil.isNetworkUrl(mediaUrl) == false) {
						state = STATE_FAILED;
						statusText = " Unrecognized website";
					}
					else {
						try {
							// The page source comes from utils first; fetchHtml is used only when
							// that result is empty.
							String m = utils.getSourceFromURL(pageUrl);
							if (m.length() == 0) {
								m = fetchHtml(pageUrl);
							}
							// The title is cut out of the page's title tag, unescaped and
							// sanitized for use as a file name; if it ends up empty, "Video" is
							// used.
							title = utils.substringBetween(m, "<title>", "</title>");
							title = utils.removeEscapes(title);
							title = utils.sanitizeTitle(title);
							if (title.length() == 0) {
								title = "Video";
							}
							// Download the media into the target file

							URL url = new URL(mediaUrl);
							URLConnection ucon = url.openConnection();
							// Connecting and each read give up after 10 seconds.
							ucon.setConnectTimeout(10000);
							ucon.setReadTimeout(10000);
							ucon.connect();
							InputStream is = ucon.getInputStream();
							if (is == null) {
								throw new RuntimeException("stream is null");
							}
							// getContentLength returns -1 when the length is unknown; after
							// clamping to 1, one downloaded MB would show as 104857600%.
							totalSize = ucon.getContentLength();
							if (totalSize <= 0) {
								totalSize = 1;
							}
							// Asks utils for a name not already taken in saveDir, so repeated
							// titles do not overwrite earlier files.
							filePath = utils.uniqueFileName(saveDir, title, ".mp4");
							int len;
							byte[] data = new byte[1024];
							DecimalFormat df = new DecimalFormat("#.##");
							BufferedOutputStream out = new BufferedOutputStream(
									new FileOutputStream(filePath));
							while (!cancelled) {
								len = is.read(data);
								if (len > 0) {
									out.write(data, 0, len);
									bytesDone += len;
									float p = (float) bytesDone / totalSize * 100.0f;
									statusText = Integer
											.toString(Math.round(p))
											+ "% ("
											+ df.format(bytesDone / 1024f / 1024f) + " / "
											+ df.format(totalSize / 1024f / 1024f) + " MB)";
								}
								else {
									is.close();
									out.flush();
									out.close();
									if (bytesDone + 2048 >= totalSize) {
										// add to the media store
										ContentValues initialValues = new ContentValues(5);

										initialValues.put(MediaStore.Video.Media.DISPLAY_NAME,
												title);
										initialValues.put(MediaStore.Video.Media.TITLE, title);
										initialValues.put(MediaStore.Video.Media.DURATION,
												utils.parseTimeToMillis(duration));
										initialValues.put(MediaStore.Video.Media.DATA, filePath);
										initialValues
												.put(MediaStore.Video.Media.SIZE, totalSize);
										initialValues
												.put(MediaStore.Video.Media.MIME_TYPE,
														"video/mp4");
										initialValues
												.put(MediaStore.Video.VideoColumns.RESOLUTION,
														"480x320");
										VideoDownloader.appContext.getContentResolver()
												.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
														initialValues);

										state = STATE_COMPLETE;
										statusText = " Video Complete";
									}
									else {
										statusText = " Uncomplete (Check connection)";
										state = STATE_FAILED;
									}
									return;
								}
							}
							state = STATE_CANCELLED;
							statusText = "Cancelled";
							is.close();
							out.close();
							utils.deleteIfExists(filePath);
						}
						catch (IOException e) {
							state = STATE_FAILED;
							statusText = " Error !";
						}
					}
				}
			}).start();
		}
	}

	/**
	 * The format parameter shadows the field, which is why the field is reached as
	 * DownloadTask.this.format. Unlike startVideoDownload, the title is not reset here, so the
	 * output name uses whatever title was set before.
	 */
	public final void startAudioDownload(final String path, final String format) {
		if (state != DownloadTask.STATE_RUNNING) {
			state = STATE_RUNNING;
			saveDir = path;
			cancelled = false;
			bytesDone = 0;
			statusText = "";
			audioMode = true;
			audioFormat = format;
			new Thread(new Runnable() {
				public void run() {
					statusText = "Fetching...";
					String ext = "";
					String fmt = "";
					Looper.prepare();
					if (DownloadTask.this.format == 2) {
						audioFormat = "AAC";
					}
					if (DownloadTask.this.format == 3) {
						audioFormat = "MP3";
					}
					// MP3 downloads the lookup result as .flv and AAC downloads the video link as
					// .mp4. For any other audioFormat no lookup runs and ext stays empty.
					if (audioFormat == "MP3") {
						resolveAudioLink();
						ext = ".flv";
						fmt = "mp3";
					}
					else if (audioFormat == "AAC") {
						resolveVideoLink();
						ext = ".mp4";
						fmt = "aac";
					}
					if (cancelled) {
						state = STATE_CANCELLED;
						statusText = "Cancelled";
					}
					else {
						if (URLUtil.isNetworkUrl(mediaUrl) == true) {
							try {
								state = STATE_RUNNING;

								// Download the media into the target file
								URL url = new URL(mediaUrl);
								URLConnection ucon = url.openConnection();
								ucon.setConnectTimeout(10000);
								ucon.setReadTimeout(10000);
								ucon.connect();
								InputStream is = ucon.getInputStream();
								if (is == null) {
									throw new RuntimeException("stream is null");
								}

								totalSize = ucon.getContentLength();
								if (totalSize <= 0) {
									totalSize = 1;
								}
								// The temporary download and the extracted file get separate
								// unique names from the same title, so the extracted file does not
								// overwrite the download.
								filePath = utils
										.uniqueFileName(saveDir, title, ext);
								int len;
								byte[] data = new byte[1024];
								DecimalFormat df = new DecimalFormat("#.##");
								BufferedOutputStream out = new BufferedOutputStream(
										new FileOutputStream(filePath));
								while (!cancelled) {
									len = is.read(data);
									if (len > 0) {
										out.write(data, 0, len);
										bytesDone += len;
										float p = (float) bytesDone / totalSize * 100.0f;
										statusText = Integer.toString(Math
												.round(p))
												+ "% ("
												+ df.format(bytesDone / 1024f / 1024f)
												+ " / "
												+ df
														.format(totalSize / 1024f / 1024f)
												+ " MB)";
									}
									else {
										is.close();
										out.close();
										if (bytesDone + 2048 >= totalSize) {
											statusText = "Converting...";
											String f = "";
											String q;
											int result;
											if (audioFormat == "MP3") {
												q = utils.uniqueFileName(saveDir, title, "."
														+ fmt);
												result = FlvAudioExtractor.extractAudio(filePath, q);
											}
											else {
												if (formatId == 34) {
													q = utils.uniqueFileName(saveDir, title, "."
															+ fmt);
													result = FlvAudioExtractor.extractAudio(
															filePath, q);
												}
												else {
													q = utils.uniqueFileName(saveDir, title, "."
															+ fmt);
													result = Mp4AudioExtractor.extractAudio(
															filePath, q);
												}
											}
											utils.deleteIfExists(filePath);
											filePath = q;
											if (result == 0) {
												f = " Complete";
												state = STATE_COMPLETE;
											}
											else {
												f = " Failed (Unknown format)";
												state = STATE_FAILED;
											}
											BufferedInputStream fis = new BufferedInputStream(
													new FileInputStream(filePath));
											// Replaces the download size with the size reported
											// for the extracted file, which is then stored in the
											// SIZE column.
											totalSize = fis.available();
											fis.close();
											// add to the media store
											ContentValues initialValues = new ContentValues(14);

											initialValues.put(MediaStore.Audio.Media.DISPLAY_NAME, title);
											initialValues.put(MediaStore.Audio.Media.TITLE, title);
											initialValues.put(MediaStore.Audio.Media.DATA, filePath);
											initialValues.put(MediaStore.Audio.Media.SIZE, totalSize);
											initialValues.put(MediaStore.Audio.Media.IS_MUSIC, true);
											initialValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
											initialValues.put(MediaStore.Audio.Media.IS_ALARM, false);
											initialValues.put(MediaStore.Audio.Media.YEAR, "2011");
											initialValues.put(MediaStore.Audio.Media.ALBUM, "<unknown>");
											initialValues.put(MediaStore.Audio.Media.ARTIST, "<unknown>");
											initialValues.put(MediaStore.Audio.Media.COMPOSER, "<unknown>");
											initialValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
											initialValues.put(MediaStore.Audio.Media.DURATION,
													utils.parseTimeToMillis(duration));

											if (audioFormat == "MP3") {
												initialValues
														.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
											}
											else {
												initialValues
														.put(MediaStore.Audio.Media.MIME_TYPE, "audio/aac");
											}

											VideoDownloader.appContext
													.getContentResolver()
													.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
															initialValues);
											// Yields "mp3 Complete", "aac Complete" or the
											// matching failure text.
											statusText = fmt + f;
										}
										else {
											statusText = "Uncomplete (Check connection)";
											state = STATE_FAILED;
										}
										return;
									}
								}
								state = STATE_CANCELLED;
								statusText = "Cancelled";
								is.close();
								out.close();
								utils.deleteIfExists(filePath);
							}
							catch (IOException e) {
								state = STATE_FAILED;
								statusText = "Error !";
							}
						}
						else {
							// Reached when the resolved link is empty or not an HTTP(S) URL.
							state = STATE_FAILED;
							statusText = " Unrecognized website";
						}
					}
				}
			}).start();
		}
	}
}
