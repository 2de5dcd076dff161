/*
 * Receives media-button broadcasts and applies play, pause, stop and play-pause to the video view
 * of the player activity's static instance. It acts only while that instance is set, and checks
 * isPlaying to decide whether to start, pause or stop.
 */
package com.meltavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            try{
                // Only key-down acts, so one press acts once. Any exception, including a missing
                // key event, is swallowed.
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A null instance means no player is open, and the key is dropped.
                if  (VideoPlayer.instance!=null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode()) {
                        if (!VideoPlayer.instance.myVideoView.isPlaying()){
                            VideoPlayer.instance.myVideoView.start();
                        }
                    }
                    // Pause pauses and stop calls stopPlayback. Play-pause starts playback when
                    // paused or stopped and pauses it when playing.
                    if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyEvent.getKeyCode()) {
                        if (VideoPlayer.instance.myVideoView.isPlaying()){
                            VideoPlayer.instance.myVideoView.pause();
                        }
                    }

                    // Stop, like pause, acts only while playing, so stopping a paused video does
                    // nothing.
                    if (KeyEvent.KEYCODE_MEDIA_STOP == keyEvent.getKeyCode()) {
                        if (VideoPlayer.instance.myVideoView.isPlaying()){
                            VideoPlayer.instance.myVideoView.stopPlayback();
                        }
                    }

                    if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode()) {
                        if (!VideoPlayer.instance.myVideoView.isPlaying()){
                            VideoPlayer.instance.myVideoView.start();
                        }else{
                            VideoPlayer.instance.myVideoView.pause();
                        }
                    }
                }

            }catch (Exception e){}
        }
    }
}
