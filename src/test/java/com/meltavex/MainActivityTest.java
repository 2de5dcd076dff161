/*
 * Exercises MainActivity in Robolectric against the feed served through Stub. It covers the
 * channel row, a failed load and its retry, the channel popup and its two play buttons,
 * remote-control keys, the toolbar menu, and the feed parser. Each test calls launch, which builds
 * the activity and waits until the progress layout hides. setUp runs Stub.start again before every
 * test, which restores the static XML_URL that some tests rewrite. It also clears the static
 * currentChannelItem, so a channel picked in one test cannot leak into the next.
 */
package com.meltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh activity is set by launch in each test; the helpers below all read it.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        // currentChannelItem is static and lives as long as the JVM, so without this a pick from
        // an earlier test would still be set.
        MainActivity.currentChannelItem = null;
    }

    private void launch() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Fails the test when the screen does not settle within Stub.waitFor's 1000 rounds of
        // about 10 ms each.
        assertTrue(Stub.waitFor(() -> main.findViewById(R.id.progressMainLayout).getVisibility() == View.GONE));
    }

    private ImageButton button(int i) {
        // Indexes the activity's logo buttons in row order, so 0 is the first channel of the feed.
        return main.buttons.get(i);
    }

    private static void touch(View view) {
        // Only an ACTION_DOWN at (1,1) is sent, with no ACTION_UP. That is enough for the popup
        // dismissal and the touch focus the tests check.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static boolean bold(TextView label) {
        // A null typeface counts as not bold, and so does any style other than exactly BOLD, such
        // as BOLD_ITALIC.
        return label.getTypeface() != null && label.getTypeface().getStyle() == Typeface.BOLD;
    }

    private void key(int keyCode) {
        // Robolectric's getCurrentFocus answers what a test sets, so set it to the window's focus as Android would.
        shadowOf(main).setCurrentFocus(main.getWindow().getDecorView().findFocus());
        // Only the key-down is dispatched, so the reaction under test happens on ACTION_DOWN.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private PopupWindow popup() {
        // Returns the latest popup created anywhere in the application. When a click shows no new
        // popup, this returns the same object, which is what assertSame relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void loadsTheChannelRowFromTheFeed() throws Exception {
        launch();
        ViewGroup row = main.findViewById(R.id.main_channels);
        // The served feed holds two channels. The first logo was not built from a resource (-1),
        // while the second is the gntvlogo drawable.
        assertEquals(2, row.getChildCount());
        assertEquals("St Mark", ((TextView) row.getChildAt(0).findViewById(R.id.main_name)).getText().toString());
        assertEquals("St John", ((TextView) row.getChildAt(1).findViewById(R.id.main_name)).getText().toString());
        assertEquals(-1, shadowOf(button(0).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.gntvlogo, shadowOf(button(1).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.progressMain).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressMainText).getVisibility());
        // The first button takes focus after loading, so the remote keys work without a touch.
        assertTrue(button(0).isFocused());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndRetryLoadsAgain() throws Exception {
        String feed = MainActivity.XML_URL;
        // Swapping the file name points the load at a path the server does not hold, which makes
        // it fail. setUp restores the URL for the next test.
        MainActivity.XML_URL = feed.replace("channels.xml", "none.xml");
        launch();
        assertEquals("Error appear during loading channel list. Please try again later.", ShadowToast.getTextOfLatestToast());
        View retry = main.findViewById(R.id.btnTryAgain);
        assertEquals(View.VISIBLE, retry.getVisibility());

        MainActivity.XML_URL = feed;
        // The retry button hides as soon as it is clicked. The new load then uses the restored URL
        // and fills the row with two channels.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(Stub.waitFor(() -> ((ViewGroup) main.findViewById(R.id.main_channels)).getChildCount() == 2));
    }

    @Test
    public void pickingAChannelOpensOnePopupUntilItIsTouched() throws Exception {
        launch();
        button(0).performClick();
        assertEquals("St Mark", MainActivity.currentChannelItem.Name);
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());

        // A second pick while the popup shows changes neither the current channel nor the popup.
        button(1).performClick();
        assertEquals("St Mark", MainActivity.currentChannelItem.Name);
        assertSame(popup, popup());

        // Only after a touch on the popup's content dismisses it does a new pick take effect, here
        // switching to St John with a new popup shown.
        touch(popup.getContentView());
        assertFalse(popup.isShowing());
        button(1).performClick();
        assertEquals("St John", MainActivity.currentChannelItem.Name);
        assertTrue(popup().isShowing());
    }

    @Test
    public void popupButtonsPlayTheVideoOrTheAudio() throws Exception {
        launch();
        button(0).performClick();
        popup().getContentView().findViewById(R.id.popupButton1).performClick();
        // The first popup button starts VideoPlayer with the channel's video URL and an empty
        // name. The second button sends the audio URL.
        Intent video = Stub.nextStarted(main);
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals("http://streams.example/stmark/live", video.getStringExtra("url"));
        assertEquals("", video.getStringExtra("name"));

        button(0).performClick();
        popup().getContentView().findViewById(R.id.popupButton2).performClick();
        assertEquals("http://streams.example/stmark/audio", Stub.nextStarted(main).getStringExtra("url"));
    }

    @Test
    public void theRemoteMovesFocusClicksAndGoesBack() throws Exception {
        launch();
        // Right moves focus to the second button, and the bold label follows the focus. With two
        // channels, Up and Down also move between the same two buttons.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(button(1).isFocused());
        assertTrue(bold(main.texts.get(1)));
        assertFalse(bold(main.texts.get(0)));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(button(0).isFocused());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(button(1).isFocused());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(button(0).isFocused());

        // A touch gives the button focus. BUTTON_A then acts on the focused button and picks St
        // John.
        touch(button(1));
        assertTrue(button(1).isFocused());
        key(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("St John", MainActivity.currentChannelItem.Name);

        // Back finishes the activity rather than leaving it open.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theMenuOpensDemandShareAndDonate() throws Exception {
        launch();
        Toolbar toolbar = main.findViewById(R.id.my_toolbar);
        assertEquals(3, toolbar.getMenu().size());
        String[] titles = {"On demand", "Share", "Donate"};
        for (int i = 0; i < 3; i++) {
            MenuItem item = toolbar.getMenu().getItem(i);
            // Each title is four spaces plus the label, and the first character carries exactly
            // one ImageSpan for the item's icon.
            assertEquals("    " + titles[i], item.getTitle().toString());
            assertEquals(1, ((Spanned) item.getTitle()).getSpans(0, 1, ImageSpan.class).length);
        }

        toolbar.getMenu().performIdentifierAction(R.id.menuDemand, 0);
        Intent demand = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, demand.getAction());
        assertEquals("https://www.youtube.com/BrightHourChannel", demand.getDataString());

        toolbar.getMenu().performIdentifierAction(R.id.menuShare, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Bright Hour Channel", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://brighthour.example/live"));

        toolbar.getMenu().performIdentifierAction(R.id.menuDonate, 0);
        assertEquals("https://www.brighthour.example/az-donateonline", shadowOf(main).getNextStartedActivity().getDataString());

        // With no app to open the link, nothing opens and the app goes on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves. Reaching the assertion therefore shows the menu handler absorbed the
        // exception.
        toolbar.getMenu().performIdentifierAction(R.id.menuDemand, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aChannelMissingARequiredAttributeEndsTheListAndAnUnreadableLogoIsNone() throws Exception {
        launch();
        File feed = File.createTempFile("feed", ".xml");
        // Channel B has no audiourl, so parsing stops there and keeps only A. C is dropped even
        // though it is complete. The img value "i" does not decode, which leaves BitmapData null,
        // and with no alternate attribute AltUrl is empty.
        Files.write(feed.toPath(), ("<channels>"
                + "<channel id='1' name='A' img='i' url='u' audiourl='a'/>"
                + "<channel id='2' name='B' img='i' url='u'/>"
                + "<channel id='3' name='C' img='i' url='u' audiourl='a'/>"
                + "</channels>").getBytes());
        MainActivity.XML_URL = feed.toURI().toString();
        // getVideoChannels is called directly and synchronously, reading the temporary file
        // through its file: URI.
        ArrayList<MainActivity.VideoChannelItem> channels = main.getVideoChannels();
        assertEquals(1, channels.size());
        assertEquals("A", channels.get(0).Name);
        assertEquals("", channels.get(0).AltUrl);
        assertNull(channels.get(0).BitmapData);
    }
}
