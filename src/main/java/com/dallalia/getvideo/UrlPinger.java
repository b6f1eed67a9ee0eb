package com.dallalia.getvideo;

import android.os.AsyncTask;

import java.net.URL;
import java.net.URLConnection;

/**
 * Sends a GET to the given URL in the background and ignores the response.
 */
public final class UrlPinger extends AsyncTask<Object, Object, Object>
{
    
    private String url;
    
    @Override
    protected final Object doInBackground(Object... params)
    {  
        return ping();
    }
    
    public final void setUrl(String url)
    {
        this.url = url;
    }
    
    private Void ping()
    {
        try
        {
            URL urlConn = new URL(url); 
            URLConnection connection = urlConn.openConnection(); 
            connection.setDefaultUseCaches(false);
            // Connecting and waiting for the answer each give up after 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The stream is opened only to make the request happen. It is closed unread.
            connection.getInputStream().close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return null;
    } 
}
