/*
 * Runs a video search across up to four sites on a background thread and turns each site's HTML
 * result page into DownloadTask items appended to one shared list. search starts the thread, which
 * calls the enabled provider methods in a fixed order: YouTube, Dailymotion, Google, Metacafe.
 * Each provider downloads a page, cuts it into per-result blocks with one of the block helpers,
 * and pulls fields out of each block by text markers. The provider loops and the helpers share the
 * nextIndex cursor, so only one block scan runs at a time. Other threads follow progress through
 * the volatile stopped, finished and complete flags.
 */
package com.dallalia.getvideo;

import com.dallalia.videodownloader.utils;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class SearchService
{
	/**
	 * Values put in stage while each provider runs; the numbering does not follow the order in
	 * which search calls the providers.
	 */
	public final int stageYoutube = 1;
	public final int stageGoogle = 2;
	public final int stageDailymotion = 3;
	public final int stageMetacafe = 4;
	
	/**
	 * Each flag enables one provider; a disabled provider is skipped without touching stage.
	 */
	public boolean useYoutube;
	public boolean useGoogle;
	public boolean useDailymotion;
	public boolean useMetacafe;
	
	/**
	 * Written by the worker thread together with complete once the provider sequence ends;
	 * volatile so a polling thread sees the change without locking.
	 */
	volatile boolean finished = false;
	String query = "";
	
	/**
	 * Cleared by search and checked before each provider starts; setting it from another thread
	 * skips later providers but does not interrupt a page scan already running.
	 */
	volatile boolean stopped = false;
	int stage = 0;
	/**
	 * Scan cursor shared between each provider loop and the block helpers: a helper moves it past
	 * the block it returns, or to the end of the content when none is left, which ends the loop.
	 */
	int nextIndex = 0;
	/**
	 * Only search changes this, and only to false, once a page above 1 is requested.
	 */
	public boolean firstPage = true;
	/**
	 * Never cleared in this class, so results from later pages and from every provider pile up in
	 * one list.
	 */
	private ArrayList<DownloadTask> results = new ArrayList<DownloadTask>();
	private int page = 1;
	public volatile boolean complete = false;
    
    public final ArrayList<DownloadTask> getResults()
    {
       // Returns the live list, which the worker thread may still be appending to.
       return results;
    }

	public final void search(int page)
	{
	   if (page > 1 ) firstPage = false;
	   
	   // Page number used in every provider URL during this run.
	   this.page = page;
	   // State is reset before the thread starts, so a caller polling finished or complete right
	   // after this call sees this run, and a stop it requests is kept.
	   stage = 0;
	   stopped = false;
	   finished = false;
	   complete = false;
       // Each call starts a new thread; nothing here waits for or stops an earlier one.
       new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    // Providers run one after another on this thread, and stopped is re-read
                    // before each, so a stop requested mid-run skips the rest.
                    if (!stopped & useYoutube) searchYoutube(query);
                    if (!stopped & useDailymotion) searchDailymotion(query);
                    if (!stopped & useGoogle) searchGoogle(query);
                    if (!stopped & useMetacafe) searchMetacafe(query);
                    
                    // Reached even after a stop, since each provider catches its own exceptions;
                    // only an exception escaping them would leave both flags false.
                    finished = true;
                    complete = true;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start(); 
        
	}

	public final void searchYoutube(String query)
	{
		try
		{
			if (stopped) return;

			stage = stageYoutube;
			// Spaces in the query become plus signs: page 2 of "cat videos" requests
			// search_query=cat+videos&page=2.
			String url = "http://www.youtube.com/results?search_query=".concat(utils.encodeSpacesAsPlus(query)) + "&page="+Integer.toString(page);
			String content = download(url);
			String block;
			// Narrows the page to the result list so block markers elsewhere on the page are not
			// matched.
			content = utils.substringBetween(content, "id=\"search-results", "</ol>");
			
			int resultCount = 0;

			nextIndex = 0;
			block = nextYoutubeBlock(content, nextIndex);
			// When the narrowed page yields no block, the page is fetched again with HttpClient
			// and the whole, unnarrowed response is scanned.
			if(block.length() == 0)
			{
				content = fetchHttp(url);
				nextIndex = 0;
				block = nextYoutubeBlock(content, nextIndex);
				
			}
			while (block.length() > 0)
			{
				// Counted before parsing, so an item dropped by a parse exception still counts and
				// keeps the error dump from being written.
				resultCount++;
				
				try
				{
					
					DownloadTask item = new DownloadTask();
					item.setPageUrl("http://www.youtube.com" + utils.substringBetween(block, "href=\"", "\""));
					item.setThumbnailUrl("http:" + utils.substringBetween(block, "src=\"", "\""));

					if (utils.contains(item.getThumbnailUrl(), "pixel-vfl3z5WfW.gif"))
					{
						item.setThumbnailUrl("http:" + utils.substringBetween(block, "thumb=\"", "\""));
					}

					item.setTitle(utils.substringBetween(utils.substringBetween(block, "yt-uix-tile-link", "</a>"), "title=\"", "\""));
					item.setTitle(utils.removeEscapes(item.getTitle()));
					item.setTitle(utils.removeEscapes(item.getTitle()));

					item.setAuthor(utils.substringBetween(utils.substringBetween(block, "yt-lockup2-description", "p>"), "dir=\"ltr\">", "<"));
					item.setAuthor(utils.removeEscapes(item.getAuthor()));

					item.setViews(utils.substringBetween(block, "data-context-item-views=\"", "\"").trim());
					item.setDuration(utils.substringBetween(block, "video-time\">", "</"));
					
					String metadata = utils.substringBetween(block, "metadata-separator", "metadata-separator");
					metadata = utils.substringBetween(metadata, "</span>", "<span");
					// Control characters become NUL, which trim also strips: a metadata text of
					// newline, spaces, "2 years ago", newline ends as "2 years ago"; control
					// characters inside the text stay as NUL.
					for(int i=1;i<=31;i++) metadata = metadata.replace((char)i,(char)0);
					item.setAddedDate(metadata.trim());
					// Selection is the item's 1-based position in the combined list: with 20
					// results already held, this item gets 21.
					item.setSelection(results.size() + 1);
					// format records the source: 0 here, 1 for Google, 2 for Dailymotion, 3 for
					// Metacafe.
					item.format = 0;
					results.add(item);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				block = nextYoutubeBlock(content, nextIndex);
			}
			
			// An empty scan saves the URL, a blank line and the scanned content to youtube.err,
			// replacing any earlier file of that name.
			if(resultCount == 0)
			{
				try
				{
					FileWriter fstream = new FileWriter(VideoDownloader.basePath + VideoDownloader.configDir+"youtube.err");
					fstream.write(url + "\r\n\r\n");
					fstream.write(content);
					fstream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public final void searchGoogle(String query)
	{
		try
		{
			if (stopped) return;

			stage = stageGoogle;

			// The start parameter gets the offset of the first result: page 1 gives 0 and page 3 gives 20.
			String url = "http://www.google.com/search?q=".concat(utils.encodeSpacesAsPlus(query)) + "+site%3Agoogle.com&tbm=vid&tbo=p&source=vgc&start="+Integer.toString((page-1)*10);
			String content = download(url);

			String block;

			nextIndex = 0;
			block = nextGoogleBlock(content, nextIndex);
			while (block.length() > 0)
			{
				try
				{
					
					DownloadTask item = new DownloadTask();
					item.setPageUrl(utils.substringBetween(block, "<h3 class=\"r\"><a href=\"", "\""));
					item.setThumbnailUrl(utils.removeEscapes(utils.substringBetween(block, "<img src=\"","\"")));
					item.setTitle(utils.removeEscapes(utils.removeEscapes(utils.substringBetween(block, "title=\"","\""))));
					
					// The title falls back twice: first to the link text after the rwt call inside
					// the heading, then to the text from the first em tag up to the closing
					// anchor.
					if("".equals(item.getTitle().trim()))
					{
						item.setTitle(utils.removeEscapes(utils.removeEscapes(utils.substringBetween(utils.substringBetween(block, "return rwt(", "</h3>"), ">", "</a>"))));
						if("".equals(item.getTitle().trim()))
						{
						    item.setTitle(utils.removeEscapes(utils.removeEscapes(utils.substringBetween(block, "<em>", "</a>"))));
						}
					}
						
					
					item.setAuthor(utils.substringBetween(utils.substringBetween(block, "nobr>", "</div>"),"<br>","<br"));
					item.setAuthor(utils.removeEscapes(item.getAuthor()));

					//Duration
					item.setDuration(utils.substringBetween(block, "</span> - <span class=nobr>", "</span> "));
					
					//Views count
					item.setViews("n/a");
					
					//Added
					utils.substringBetween(block, "nobr>", "span");
					item.setAddedDate(utils.substringBetween(block, "nobr>", "</span"));
					item.setSelection(results.size() + 1);
					item.format = 1;
					results.add(item);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				block = nextGoogleBlock(content, nextIndex);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void searchDailymotion(String query)
	{
		try
		{
			if (stopped) return;

			stage = stageDailymotion;
			// The page goes in the path: page 2 of "cat" requests /relevance/search/cat/2.
			String url = "http://www.dailymotion.com/en/relevance/search/".concat(utils.encodeSpacesAsPlus(query)) +"/"+Integer.toString(page);
			String content = download(url);
			String block;

			nextIndex = 0;
			// Start and end markers are the same literal, so each block runs up to the next item's
			// marker, and the last one to the end of the page.
			block = nextBlock(content, nextIndex, "dmpi_video_item dmpi_video_listitem", "dmpi_video_item dmpi_video_listitem");
			while (block.length() > 0)
			{
				try
				{
					
					DownloadTask item = new DownloadTask();
					item.setPageUrl("http://www.dailymotion.com" + utils.substringBetween(block, "href=\"", "\""));
					item.setThumbnailUrl(utils.substringBetween(block, "data-src=\"", "\""));

					item.setTitle(utils.substringBetween(utils.substringBetween(block, "dmpi_video_title","/a>"), "\" >", "<"));
					item.setTitle(utils.removeEscapes(item.getTitle()));
					item.setTitle(utils.removeEscapes(item.getTitle()));

					item.setAuthor(utils.substringBetween(block, "description foreground\"><div>", "</div>"));
					item.setAuthor(utils.removeEscapes(item.getAuthor()));

					item.setDuration(utils.substringBetween(block, "class=\"duration\">", "<"));
					item.setViews(utils.substringBetween(block, "video_views_value\">", "<"));
										
					item.setAddedDate(utils.substringBetween(block, "dmco_date\">", "<"));
					item.setSelection(results.size() + 1);
					item.format = 2;
					results.add(item);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				block = nextBlock(content, nextIndex, "dmpi_video_item dmpi_video_listitem", "dmpi_video_item dmpi_video_listitem");
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void searchMetacafe(String query)
	{
		try
		{
			if (stopped) return;
			int resultCount = 0;

			stage = stageMetacafe;
			// Page 2 of "cat" requests /topics/cat/page-2/.
			String url = "http://www.metacafe.com/topics/".concat(utils.encodeSpacesAsPlus(query)) +"/page-"+Integer.toString(page)+"/";
			String content = download(url);
			
			String block;

			nextIndex = 0;

			// Each block runs from a list item whose id starts with i1_ up to the next closing li
			// tag, both markers excluded.
			block = nextBlock(content, nextIndex, "<li id=\"i1_", "</li>");
			while (block.length() > 0)
			{
				resultCount++;

				try
				{
					DownloadTask item = new DownloadTask();
					item.setPageUrl("http://www.metacafe.com" + utils.substringBetween(block, "href=\"", "\""));
					item.setThumbnailUrl(utils.substringBetween(block, "<img src=\"", "\""));
					item.setTitle(utils.substringBetween(block, "title=\"", "\""));
					item.setTitle(utils.removeEscapes(utils.removeEscapes(item.getTitle())));
					item.setAuthor(utils.removeEscapes(utils.substringBetween(block, "<p class=\"ItemInfo\">", "</p>")));
					item.setDuration(utils.substringBetween(block, "<span>", "</span>").trim());
					// The text before "Views" is trimmed and the word put back: "1,234 " becomes
					// "1,234 Views".
					item.setViews(utils.substringBetween(block, "<p class=\"ItemStats\">", "Views").trim()+" "+"Views");
					item.setAddedDate(utils.substringBetween(block, "Added ", "By"));
					item.setSelection(results.size() + 1);
					item.format = 3;
					results.add(item);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				block = nextBlock(content, nextIndex, "<li id=\"i1_", "</li>");
			}
			
			// Same error dump as the YouTube search, written to metacafe.err.
			if(resultCount == 0)
			{
				try
				{
					FileWriter fstream = new FileWriter(VideoDownloader.basePath + VideoDownloader.configDir+"metacafe.err");
					fstream.write(url + "\r\n\r\n");
					fstream.write(content);
					fstream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when getSourceFromURL throws IOException, after printing the trace.
	 */
	private static String download(String url)
	{
		String result = null;
		try
		{
			result = utils.getSourceFromURL(url);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Used only as the YouTube fallback; any failure before the body stream is obtained returns
	 * the text "Can't connect to host", which holds no block marker and so yields zero results and
	 * an error dump.
	 */
	private static String fetchHttp(String url) throws IOException
	{

		InputStream in;
		try
		{
			HttpClient client = new DefaultHttpClient();

			client.getConnectionManager().closeExpiredConnections();

			HttpGet request = new HttpGet(url);
			
			in = client.execute(request).getEntity().getContent();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			
			return "Can't connect to host";
		}

		return readStream(in);

	}

	/**
	 * Decodes as UTF-8 line by line and appends a newline after each line, so CRLF endings become
	 * LF and any non-empty result ends in a newline; a null stream gives an empty string.
	 */
	private static String readStream(InputStream in) throws IOException
	{
		
		StringBuilder sb = new StringBuilder();
		String content;
		if(in != null)
		{
			try
			{
				BufferedReader r = new BufferedReader(new InputStreamReader(in,"UTF-8"));
			
				String line;
			
				while ((line = r.readLine()) != null)
				{
					sb.append(line).append("\n");
				}
			}
			finally
			{
				// Closes the stream even when reading fails; the exception still reaches the
				// caller.
				in.close();
			}	
			
			content = sb.toString();
		}
		else
		{
		    content = "";
		}
		
		return content;
	}

	/**
	 * Each block starts a fixed 28 characters past the end of the marker and ends at the next
	 * marker, or for the last item at the end of the content.
	 */
	private String nextYoutubeBlock(String content, int afterIndex)
	{
		String find = "yt-lockup2-video";
		// When the marker is missing, markerIndex is -1, but found stays false, so the computed
		// blockStart is never used.
		int markerIndex = content.indexOf(find, afterIndex);
		boolean hasStart = markerIndex >= 0;
		// the block starts 28 characters past the end of the marker
		int blockStart = markerIndex + find.length() + 28;
		
		int blockEnd = content.indexOf(find, blockStart);
		// the last item has no marker after it and runs to the end
		if (blockEnd < 0) blockEnd = content.length();
		boolean hasEnd = blockEnd >= blockStart;

		boolean found = hasStart & hasEnd;
		if (found)
		{
			// The next scan starts at the following marker, which then begins the next block.
			nextIndex = blockEnd;
			return content.substring(blockStart, blockEnd);
		}

		nextIndex = content.length();
		return "";
	}
	
	private String nextGoogleBlock(String content, int afterIndex)
	{

		String find = "<li class=\"g videobox\" style=\"position:relative\">";
		int markerIndex = content.indexOf(find, afterIndex);
		boolean hasStart = markerIndex >= 0;
		int blockStart = markerIndex + find.length();

		// A block runs from just past the list-item marker up to the first closing table tag,
		// which is excluded.
		int blockEnd = content.indexOf("</table>", blockStart);
		boolean hasEnd = blockEnd >= 0;

		boolean found = hasStart & hasEnd;
		if (found)
		{
			// 8 is the length of the closing table tag, so the next search starts just past it.
			nextIndex = blockEnd + 8;
			return content.substring(blockStart, blockEnd);
		}

		nextIndex = content.length();
		return "";
	}

	private String nextBlock(String content, int afterIndex, final String find, final String find2)
	{

		int markerIndex = content.indexOf(find, afterIndex);
		boolean hasStart = markerIndex >= 0;
		int blockStart = markerIndex + find.length();

		int blockEnd = content.indexOf(find2, blockStart);
		// when start and end markers are the same, the last block runs to the end
		if (blockEnd < 0 && find == find2) blockEnd = content.length();
		boolean hasEnd = blockEnd >= 0;

		boolean found = hasStart & hasEnd;
		if (found)
		{
			// when start and end markers are the same, the end marker begins the next block
			if (find == find2)
			{
				nextIndex = blockEnd;
			}
			else
			{		
				// For Metacafe's closing li tag, 5 characters long, the scan resumes right after
				// the tag.
				nextIndex = blockEnd + find2.length();
			}
			
			return content.substring(blockStart, blockEnd);
		}

		// With no block left, the cursor moves to the end and the empty string stops the caller's
		// loop.
		nextIndex = content.length();
		return "";
	}

}
