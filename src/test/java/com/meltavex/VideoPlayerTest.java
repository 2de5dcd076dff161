/*
 * Exercises VideoPlayer in Robolectric. It covers starting the URL extra once audio focus is
 * granted, switching to the channel's alternate URL on a first error, and showing a non-cancelable
 * Warning on a second error or when no alternate exists. It also covers focus changes, the pause,
 * resume and destroy lifecycle, the menu and up navigation, and media-button broadcasts. open
 * builds a new player through setup for each use. The VideoView is inspected through
 * ShadowVideoView and focus calls through ShadowAudioManager. setUp clears the static
 * currentChannelItem, because the player reads the alternate URL from it and clears it on pause.
 */
package com.meltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Kept so tests can drive later lifecycle steps such as pause, stop and destroy on the same
     * player.
     */
    ActivityController<VideoPlayer> controller;
    VideoPlayer player;
    ShadowAudioManager audio;

    @Before
    public void setUp() {
        MainActivity.currentChannelItem = null;
        // The audio manager's shadow records every focus request and abandon, and the tests read
        // the latest one.
        audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    private VideoPlayer open(String url) {
        // The name extra is always St Mark; tests vary only the URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("url", url).putExtra("name", "St Mark");
        controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        player = controller.get();
        return player;
    }

    private ShadowVideoView video() {
        return shadowOf(player.myVideoView);
    }

    private void error() {
        // Calls the registered error listener directly, with a null MediaPlayer and codes 1 and 0.
        // The idle then runs anything the handler posted, such as the dialog.
        video().getOnErrorListener().onError(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One press: the system sends the key-down and then the key-up. */
    private void mediaButton(int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Each event goes out as an application-wide broadcast, so it reaches whatever player
            // registered a receiver.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playsTheUrlOnceAudioFocusIsGranted() {
        open("http://streams.example/stmark/live");
        // The static instance points at the running player; destroy clears it.
        assertSame(player, VideoPlayer.instance);
        assertEquals("http://streams.example/stmark/live", video().getVideoURIString());
        // Focus is requested for the music stream with full gain, and the view starts only after
        // the request is granted.
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());

        // When the next request fails, the URI is still set but playback never starts.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        open("http://streams.example/stpeter/live");
        assertEquals("http://streams.example/stpeter/live", video().getVideoURIString());
        assertFalse(player.myVideoView.isPlaying());
    }

    @Test
    public void aFirstErrorPlaysTheAlternateUrlAndASecondShowsTheWarning() {
        // VideoChannelItem is an inner class, so it needs a MainActivity instance. Its fifth
        // argument is the alternate URL, as the assertions below show.
        MainActivity.currentChannelItem = new MainActivity().new VideoChannelItem("1", "St Mark", "", "u", "http://streams.example/stmark/backup", "a", "");
        open("http://streams.example/stmark/live");
        error();
        assertEquals("http://streams.example/stmark/backup", video().getVideoURIString());
        // The first error shows no dialog; it only switches the URI to the backup.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        error();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        // Not cancelable, so only the button closes it, and the positive button finishes the
        // player.
        assertFalse(shadowOf(warning).isCancelable());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void anErrorWithoutAnAlternateUrlOrAChannelShowsTheWarningAtOnce() {
        // An empty alternate URL gives the warning on the first error and leaves the URI
        // unchanged.
        MainActivity.currentChannelItem = new MainActivity().new VideoChannelItem("2", "St John", "", "u", "", "a", "");
        open("http://streams.example/stjohn/live");
        error();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("http://streams.example/stjohn/live", video().getVideoURIString());

        ShadowAlertDialog.reset();
        // With no channel set at all, the first error also warns.
        MainActivity.currentChannelItem = null;
        open("http://streams.example/stpeter/live");
        error();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void audioFocusChangesPauseStartAndGiveUpPlayback() {
        open("http://streams.example/stmark/live");
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // Transient loss and ducking both pause, and gain starts again. Full loss abandons focus
        // with the same listener that was registered.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void pauseResumeAndDestroy() {
        MainActivity.currentChannelItem = new MainActivity().new VideoChannelItem("1", "St Mark", "", "u", "", "a", "");
        open("http://streams.example/stmark/live");
        // Pausing pauses the view and also clears the static currentChannelItem; resuming resumes
        // it.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        assertNull(MainActivity.currentChannelItem);
        controller.resume();
        assertEquals(ShadowVideoView.RESUME, video().getCurrentVideoState());

        // Being cancelled as the visible-behind activity pauses playback.
        player.onVisibleBehindCanceled();
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());

        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // Destroy abandons focus with the registered listener and clears the static instance.
        controller.pause().stop().destroy();
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
        assertNull(VideoPlayer.instance);
    }

    @Test
    public void theMenuInflatesAndHomeGoesUpToTheChannels() {
        open("http://streams.example/stmark/live");
        assertTrue(player.onCreateOptionsMenu(new RoboMenu(player)));
        // Robolectric records no activity for navigateUpTo: the up target is the manifest's parent.
        assertTrue(shadowOf(player).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(player));
    }

    @Test
    public void mediaButtonsReachTheRunningPlayer() {
        open("http://streams.example/stmark/live");
        // PLAY_PAUSE toggles: after STOP it starts playback, and pressed again it pauses.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());

        // After destroy, a PLAY press does not start the destroyed player's view.
        controller.pause().stop().destroy();
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertNotEquals(ShadowVideoView.START, video().getCurrentVideoState());
    }
}
