package com.meltavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Routes media-button broadcasts to the running VideoPlayer. Without one, they are ignored.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            try{
                // The event's action is not checked, so key-down and key-up are handled the same
                // way. Any exception, including a missing key event, is swallowed.
                KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if  (VideoPlayer.instance!=null) {
                    if (KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode()) {
                        if (!VideoPlayer.instance.myVideoView.isPlaying()){
                            VideoPlayer.instance.myVideoView.start();
                        }
                    }
                    // Pause and stop both call stopPlayback. Play-pause starts playback when
                    // stopped and stops it when playing.
                    if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyEvent.getKeyCode()) {
                        if (VideoPlayer.instance.myVideoView.isPlaying()){
                            VideoPlayer.instance.myVideoView.stopPlayback();
                        }
                    }

                    if (KeyEvent.KEYCODE_MEDIA_STOP == keyEvent.getKeyCode()) {
                        if (VideoPlayer.instance.myVideoView.isPlaying()){
                            VideoPlayer.instance.myVideoView.stopPlayback();
                        }
                    }

                    if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode()) {
                        if (!VideoPlayer.instance.myVideoView.isPlaying()){
                            VideoPlayer.instance.myVideoView.start();
                        }else{
                            VideoPlayer.instance.myVideoView.stopPlayback();
                        }
                    }
                }

            }catch (Exception e){}
        }
    }
}
