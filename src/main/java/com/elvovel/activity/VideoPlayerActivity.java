/*
 * Plays the video whose URL comes in the "url" extra in a VideoView with an anchored
 * MediaController, starting playback as soon as the activity is created.
 */
package com.elvovel.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elvovel.roaddealer.R;

public class VideoPlayerActivity extends BaseActivity {
	VideoView videoView;
	private String videoUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_video_player);
		
		videoView = (VideoView)findViewById(R.id.video_view);
		
		videoUrl = getIntent().getStringExtra("url"); 
		// Without a URL, the view stays empty and nothing plays.
		if(videoUrl != null){
			MediaController ctlr = new MediaController(this);
			ctlr.setAnchorView(videoView);
			videoView.setMediaController(ctlr);
			videoView.setVideoURI(Uri.parse(videoUrl));
			videoView.start();
		}
		
	}
	
}
