/*
 * Shows the details of one search result in a dialog over this activity, then either closes or
 * hands the result to the player. onCreate reads the DownloadTask passed in the intent and
 * requests dialog 2, which makes onCreateDialog build an AlertDialog with the title, thumbnail,
 * duration, views, author and added date. Both buttons finish the activity, so it lasts only as
 * long as the dialog.
 */
package com.dallalia.getvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class infosvideos extends Activity 
{

	/**
	 * Set in onCreate before showDialog so the dialog builder can read it; it is null when the
	 * intent lacks the extra.
	 */
	private DownloadTask videoUnit;

	@Override
	protected Dialog onCreateDialog(int id)
	{
	
		Dialog dialog = null;

		// Only id 2 is handled; any other id returns null.
		switch (id)
		{
		case 2:
			
			LayoutInflater inflater = LayoutInflater.from(infosvideos.this);
			View addView = inflater.inflate(R.layout.dialoginfo, null);

			TextView txtDuration = (TextView) addView.findViewById(R.id.txtDuration);
			txtDuration.setText(getString(R.string.duration) + " " + videoUnit.getDuration());
		  
			TextView txtViews = (TextView) addView.findViewById(R.id.txtViews);
			txtViews.setText(getString(R.string.views) + " " + videoUnit.getViews());
			
			TextView txtDescription = (TextView) addView.findViewById(R.id.txtDescription);
			// The description line shows the author field.
			txtDescription.setText(getString(R.string.description) + " " + videoUnit.getAuthor());
			
			TextView txtDate = (TextView) addView.findViewById(R.id.txtDate);
			txtDate.setText(getString(R.string.added)+" "+videoUnit.getAddedDate());
			
			ImageView previewThumbs = (ImageView) addView.findViewById(R.id.previewThumbs);
	          
	        ImageLoader loader = ImageLoader.getInstance();
	        loader.display(previewThumbs, videoUnit.getThumbnailUrl(), false);
	        
			dialog = new AlertDialog.Builder(infosvideos.this)

			.setIcon(R.drawable.info)
			.setTitle(videoUnit.getTitle())
			.setView(addView)
			.setPositiveButton(getString(R.string.CloseBtn), new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						finish();
					}
				})
		
			.setNegativeButton(getString(R.string.PreviewBtn), new DialogInterface.OnClickListener()
			{

				public	final void onClick(DialogInterface dialog, int whichButton)
				{
				    // Only format 0 results, the ones the YouTube search builds, go to the player,
				    // under the same extra key this activity was started with; other formats show
				    // the MsgPreviewCompat message instead.
				    if (videoUnit.format == 0)
				    {
					    Intent largeView = new Intent(infosvideos.this, player.class);
					    largeView.putExtra("com.kastorsoft.videodownloader.VideoUint", videoUnit);
					    startActivity(largeView);
					    finish();
				    }
				    else
				    {
				        Toast user_text=Toast.makeText(infosvideos.this,getString(R.string.MsgPreviewCompat),Toast.LENGTH_LONG);
                        user_text.show();           
				        finish();  
				        
				    }
				}
			})
			.create();

			break;
		}

		return dialog;
	}


    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infoslayout);
		videoUnit =	(DownloadTask)infosvideos.this.getIntent().getSerializableExtra("com.kastorsoft.videodownloader.VideoUint");
		showDialog(2);
    }
}
