/*
 * Groups static helpers for text parsing, file naming and file handling, plus three native methods
 * for looking up pages and video links. The static initializer loads the native library the first
 * time the class is used, so calling even the pure-Java helpers loads it, and a missing library
 * raises UnsatisfiedLinkError.
 */
package com.dallalia.videodownloader;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

public class utils extends Activity
{
	static 
	{
		System.loadLibrary("videoDownloaderLib");
	}
	
	public native static String getVideoLinkFromYoutube(String parameters, int format);	
	public native static String getVideoLinkFromPage(String url);
	public native static String getSourceFromPage(String url);
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    public static String encodeSpacesAsPlus(String string)
    {
    	// Only spaces change; no other character is escaped.
    	return string.replace(" ", "+");
    }
    
    /**
     * Reads "minutes:seconds" into milliseconds; for example, "3:25" gives (25 + 180) × 1000 =
     * 205000. Empty text, text without a colon or a number that does not parse gives 0, and fields
     * after the second are ignored, so "1:02:03" gives 62000.
     */
    public static long parseTimeToMillis(String textTime)
    {
    	long time = 0;
    	try {
	    	textTime = textTime.trim();
	    	if(textTime.length() == 0)
	    		return 0;
	    	
	    	// split the time using the separator between minute and second
	        String[] split = textTime.split(":");
	        
	        if(split.length < 2)
	        	return 0;
	        
	        // convert to milliseconds
	        long minutes = Long.parseLong(split[0]) * 60;
	        time = (Long.parseLong(split[1]) + minutes) * 1000;
    	} catch (Exception e) {}

        return time;
    }
    
    /**
     * Example: text "a<x>b</x>" with tags "<x>" and "</x>" gives "b"; the end tag is searched for
     * only after the start tag.
     */
    public static String substringBetween(String text, String startTag, String endTag)
    {
        String substring = "";

        // Index of start tag
        int indexStartTag = 0;
        indexStartTag = text.indexOf(startTag, indexStartTag);
        // A missing start or end tag gives an empty result.
        if (indexStartTag >= 0)
        {
            indexStartTag = indexStartTag + startTag.length();

            // Index of end tag
            int indexEndTag = 0;
            indexEndTag = text.indexOf(endTag, indexStartTag);
            if (indexEndTag > 0)
            {
                // Substring containing the text between start and end tag
                substring = text.substring(indexStartTag, indexEndTag);
            }
        }

        return substring;
    }

    /**
     * Same as an indexOf test, so an empty aString always gives true.
     */
    public static boolean contains(String text, String aString)
    {
        boolean contains = false;

        // Index of the searched string
        int indexString = 0;
        indexString = text.indexOf(aString, indexString);
        if (indexString >= 0)
        {
            contains = true;
        }

        return contains;
    }
        
    public static String getSourceFromURL(String url) throws IOException 
    {
        return getSourceFromPage(url);
    }
    
    public static String getVideoLinkFromYoutubeID(String string) throws IOException 
    {
        // Passes the fixed format 5 to the native lookup.
        return getVideoLinkFromYoutube(string, 5);
    }
    
    /**
     * Returns 1 if the path already exists, even as a plain file, 0 if it was created, and -1 if
     * mkdirs fails.
     */
    public static int ensureDirectory(String directoryPath) {
		File directory = new File (directoryPath);
		if(!directory.exists()) {
			if (!directory.mkdirs()) {
				return -1;
			}
		} else
			return 1;
		return 0;
	}

    /**
     * mediaPath is joined as is, so it needs a trailing separator; if "v.mp4" exists, "v(1).mp4"
     * is tried next, then "v(2).mp4", and so on until a free name is found.
     */
    public static String uniqueFileName(String mediaPath, String filename, String extension) {
        String fullFilename = mediaPath + filename + extension;

        boolean exists = (new File(fullFilename)).exists();
        int copy = 1;
        while (exists) {
        	fullFilename = mediaPath + filename + "(" + copy + ")" + extension;
            copy += 1;

            exists = (new File(fullFilename)).exists();
        }
        return fullFilename;
    }
    
    /**
     * A null title makes replaceAll throw, and the catch returns the title unchanged.
     */
    public static String sanitizeTitle(String title) {
    	String sanTitle;
    	
    	try {
            sanTitle = title.replaceAll("[^a-zA-Z0-9 éèàçù-]", " ");
    	} catch (Exception e) {
    		return title;
    	}
    	
    	try {
	        sanTitle = sanTitle.trim();
	        // Titles over 58 characters are cut to 55 and given "...", so the result is 58 long.
	        if (sanTitle.length() > 58) {
	        	sanTitle = sanTitle.substring(0, 55);
	        	sanTitle = sanTitle.concat("...");
	        }
    	} catch (Exception e) {}
        return sanTitle;
    }
    
    public static void deleteIfExists(String file) {
    	File tempFile = new File(file);
		if (tempFile.exists()) {
			// The result of delete is ignored, so a failed delete goes unreported.
			tempFile.delete();
		}
    }

    /**
     * &amp; is decoded before &quot;, so "&amp;quot;" ends up as a double quote.
     */
    public static String removeEscapes(String text) {
    	String retval;
    	
		retval = text.replaceAll("<b>", "");
		retval = retval.replaceAll("</b>", "");
		retval = retval.replaceAll("&amp;", "&");
		retval = retval.replaceAll("&quot;", "\"");
		retval = retval.replaceAll("<em>", "");
		retval = retval.replaceAll("</em>", "");
		retval = retval.replaceAll("</em>", "");
		retval = retval.replaceAll("</em>", "");
		// CR and LF become char 0; trim removes such characters only at the ends, so inner ones
		// stay in the text.
		retval = retval.replace('\r', (char)0);
		retval = retval.replace('\n', (char)0);
		retval = retval.trim();
		
		return retval;
    }
}
