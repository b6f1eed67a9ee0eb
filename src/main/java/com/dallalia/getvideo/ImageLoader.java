package com.dallalia.getvideo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads images from their URLs on a worker thread and shows them in image views.
 */
public final class ImageLoader
{
	private static final ImageLoader instance = new ImageLoader();

	public static ImageLoader getInstance()
	{
		return instance;
	}

	/**
	 * Fetches the image at url and sets it on view from the UI thread; the view keeps what it
	 * shows when the fetch fails. Images are never cached, so useCache is not read.
	 */
	public void display(final ImageView view, final String url, boolean useCache)
	{
		// The handler is bound to the main looper, so the bitmap is always set on the UI thread,
		// whichever thread called display.
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// decodeStream returns null for data it cannot decode; nothing is posted then,
					// so the view keeps its current image.
					if (bitmap == null)
						return;
					uiHandler.post(new Runnable()
					{
						public void run()
						{
							view.setImageBitmap(bitmap);
						}
					});
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
}
