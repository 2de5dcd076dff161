/*
 * Plays a stream full screen from the "url" and "name" extras. onCreate stores the URL, builds the
 * audio focus listener and calls startPlayback, which attaches a MediaController and starts the
 * video only when focus is granted. onPause may pause playback and set isRestorePlay, which
 * onResume consumes. onError retries once with the alternate URL from
 * MainActivity.currentChannelItem, otherwise shows a dialog whose OK finishes the activity.
 * onDestroy releases focus and the media button receiver.
 */
package com.meltavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends Activity implements MediaPlayer.OnErrorListener, DialogInterface.OnClickListener
{	
	public VideoView myVideoView;
	/**
	 * Set to 1 by the first error whether or not an alternate URL exists, so every later error
	 * goes straight to the dialog.
	 */
	int tryCount = 0;
	int lastOrientation = 0;
	
    
	/**
	 * Set in onCreate and cleared in onDestroy; being static, it points to the most recently
	 * created player.
	 */
	public static VideoPlayer instance = null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must precede setContentView; requesting a window feature after content is added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		instance = this;
		Log.d("STREAM_VIDEO", "VideoPlayer:onCreate");
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_player);
		
		Bundle extras = getIntent().getExtras();  
		// Kept in a field so onError can swap in the alternate URL before calling startPlayback
		// again.
		urlToPlay = extras.getString("url");
		
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		
		// The same component is registered on focus grant and unregistered on permanent focus loss
		// and in onDestroy.
		mRemoteControlResponder = new ComponentName(getPackageName(),RemoteControlReceiver.class.getName());

		
        //Get permission to play the audio
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() 
        {
            public void onAudioFocusChange(int focusChange) 
            {
            	Log.d("STREAM_VIDEO", "onAudioFocusChange:" + focusChange);
            	
            	try
            	{
	            	// Transient loss and ducking both pause playback; regaining focus calls start
	            	// again.
	            	if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) 
	                { 
	            		if (myVideoView != null)
	            			myVideoView.pause();
	                } 
	                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) 
	                {
	                	// resume playback 
	                	if (myVideoView != null)
	                		myVideoView.start();
	                } 
	                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) 
	                {
	                	// Permanent loss pauses playback and gives up focus and the media buttons
	                	// until the player is created again.
	                	if (myVideoView != null)
	                		myVideoView.pause();
	                	am.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
	                	am.abandonAudioFocus(afChangeListener);
	                }
	                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
	                {
	                	if (myVideoView != null)
	                		myVideoView.pause();
	                }
            	}
            	catch (Exception e) {
            		Log.d("STREAM_VIDEO", "onAudioFocusChange ex=" + e);e.printStackTrace();}
            }
        };
        
		startPlayback();
		
	}
	
	public void startPlayback() 
	{
		try
		{
			Log.d("STREAM_VIDEO", "startPlayback");
			// The title is set again on every call, including the retry from onError.
			Bundle extras = getIntent().getExtras();  
			Log.d("STREAM_VIDEO", "url=" + urlToPlay);
			
			this.setTitle(extras.getString("name"));
			
			myVideoView = findViewById(R.id.videoView1);
			MediaController ctlr = new MediaController(this);
			
			ctlr.setAnchorView(myVideoView);
			myVideoView.setMediaController(ctlr);
			myVideoView.setVideoURI(Uri.parse(urlToPlay));
			myVideoView.requestFocus();
			
			myVideoView.setOnErrorListener(this);

			// If focus is refused, the video is prepared but not started and no media button
			// receiver is registered.
			int result = am.requestAudioFocus(afChangeListener,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			Log.d("STREAM_VIDEO", "result=" + result);
		    
		    // if we got focus, lets start to do something
		    if ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) 
            {
		    	am.registerMediaButtonEventReceiver(mRemoteControlResponder);
		    	
		    	Log.d("STREAM_VIDEO", "Start playback.");
		    	myVideoView.start();
		    }
		}
		catch (Exception e) 
		{
			Log.d("STREAM_VIDEO", "startPlayback ex=" + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Set when onPause or onVisibleBehindCanceled pauses a playing video; onResume clears it and
	 * resumes once.
	 */
	boolean isRestorePlay = false;
	@Override
	public void onResume() 
	{
		super.onResume();
		
		Log.d("STREAM_VIDEO", "onResume:" + isRestorePlay);
		
		try
		{
			if (isRestorePlay == false)
				return;
			
			isRestorePlay = false;
			am.registerMediaButtonEventReceiver(mRemoteControlResponder);
	    	if (myVideoView != null)
	    		myVideoView.resume();
		}
		catch (Exception e) 
		{
			Log.d("STREAM_VIDEO", "onResume ex=" + e);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		Log.d("STREAM_VIDEO", "onPause");
		
		// Cleared on every pause, so an error after a pause finds no alternate URL in onError.
		MainActivity.currentChannelItem = null;
		
		try
		{
			if (myVideoView.isPlaying())
	    	{
				// When the system refuses to keep the video playing behind other activities,
				// playback is paused and marked for onResume; the log below runs in both cases.
				if (requestVisibleBehind(true) == false)
				{
					Log.d("STREAM_VIDEO", "requestVisibleBehind false 1");
					
					isRestorePlay = true;
					myVideoView.pause();
				}
				Log.d("STREAM_VIDEO", "requestVisibleBehind true???");
	    	}
			else
				requestVisibleBehind(false);
		}
		catch (Exception e) 
		{
			Log.d("STREAM_VIDEO", "onPause ex=" + e);
			
			e.printStackTrace();
		}
	}

    @Override
    public void onVisibleBehindCanceled() 
    {
    	// The system has withdrawn visible-behind playback, so the video is paused and marked for
    	// resumption.
    	isRestorePlay = true;
    	myVideoView.pause();
        super.onVisibleBehindCanceled();
    }
	
	String urlToPlay;
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

	}
	private ComponentName mRemoteControlResponder;
	@Override
	public void onDestroy()
 	{
		super.onDestroy();
		// Releases the media button receiver and audio focus that startPlayback acquired.
		am.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
		am.abandonAudioFocus(afChangeListener);
		instance = null;
	} 
	
	AudioManager.OnAudioFocusChangeListener afChangeListener;
	AudioManager am;
	MediaPlayer mediaPlayer;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_video_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
	    	case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("STREAM_VIDEO", "onError:" + what + ";" + extra + ";;" + mp + ";tryCount =" + tryCount);
		
		// Example: on the first error with an empty AltUrl, tryCount becomes 1 and the dialog is
		// shown; a non-empty AltUrl restarts playback with it instead.
		if (tryCount == 0)
		{
			tryCount++;
			
			if (MainActivity.currentChannelItem != null && MainActivity.currentChannelItem.AltUrl.length() > 0)
			{
				urlToPlay = MainActivity.currentChannelItem.AltUrl;
				startPlayback();
				
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
			
		}

		runOnUiThread(new Runnable() 
        {
        	public void run() 
        	{
        		AlertDialog.Builder alertControl = new AlertDialog.Builder(VideoPlayer.this); 
	            alertControl.setMessage("We are sorry, at this moment, the live stream audio from this station is not available.  Possible causes are: Power failure, Internet Outage or any other issues where live transmission is taking place. Please, try again in a few minutes or later.");
				 alertControl.setTitle("Warning");
				 alertControl.setPositiveButton("OK", VideoPlayer.this);
				 // Not cancelable, so only OK can close it, and that goes through onClick, which
				 // finishes the activity.
				 alertControl.setCancelable(false);
				 alertControl.create().show();
        	}
        });
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Only the error dialog uses this listener, so any button press ends the player.
		finish();
	}
}
