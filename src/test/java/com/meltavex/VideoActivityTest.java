/*
 * Exercises VideoActivity in Robolectric. It covers loading a plist catalog into a list grouped
 * under country headers and what a tap on a stream does: playing its 240p variant, falling back to
 * the plain URL, warning when off air, or opening a URL with no path as a view. It also covers the
 * counting call, slow or empty status answers, the offline exit and centring a selected row.
 * launch builds the screen and waits for the list's adapter. serveCatalog writes a one-country
 * plist and moves the proxy to a new StubServer on it, so the screen's fixed host reaches that
 * file. setUp's Stub.start moves the proxy back to the shared server before every test.
 */
package com.meltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Set by launch; tests reach rows through the list's adapter.
     */
    VideoActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    private void launch() throws Exception {
        activity = Robolectric.buildActivity(VideoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        list = activity.findViewById(R.id.videoList);
        assertTrue(Stub.waitFor(() -> list.getAdapter() != null));
    }

    private View row(int position) {
        // A null recycled view makes the adapter build a new row, so each call reflects only that
        // position's data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int image(View row, int id) {
        // Gives the resource id the image was built from, or -1 when it did not come from a
        // resource.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Intent tap(int position) throws Exception {
        // The rendered row is passed as the clicked view, with the position used as both position
        // and id. The helper then waits for the activity the tap starts, and gets null if none
        // starts within the wait.
        list.performItemClick(row(position), position, position);
        return Stub.nextStarted(activity);
    }

    /** The spinner is an AlertDialog too, so this waits for the latest one to be the warning. */
    private static boolean warned() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The title is compared with the literal on the left, so a dialog without a title fails
        // the check without throwing.
        return latest != null && "Warning".equals(shadowOf(latest).getTitle().toString());
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Only the first line of the reply is read; the counter answers with the number on it.
            return new Scanner(in).nextLine();
        }
    }

    /**
     * Builds one stream entry with language L, the 24/7 key set to true, and keys in the order
     * Name, Language, 24/7, URL.
     */
    private static String stream(String name, String url) {
        return "<dict><key>Name</key><string>" + name + "</string><key>Language</key><string>L</string>"
                + "<key>24/7</key><true/><key>URL</key><string>" + url + "</string></dict>";
    }

    /** Launches the screen on a catalog of one "Malta" entry holding these streams, served by a stub of its own. */
    private void serveCatalog(String streams) throws Exception {
        Path data = Files.createTempDirectory("catalog");
        Files.createDirectories(data.resolve("apps"));
        Files.write(data.resolve("apps/androidsn.plist"), ("<plist version='1.0'><dict><key>Churches</key><array><dict>"
                + "<key>Title</key><string>Malta</string><key>Streams</key><array>" + streams
                + "</array></dict></array></dict></plist>").getBytes());
        // The server binds any free port (0), and only the proxy port moves. Requests for the
        // catalog's usual host therefore reach this temporary directory.
        System.setProperty("http.proxyPort", String.valueOf(new StubServer(data, 0).port()));
        launch();
    }

    @Test
    public void listsTheCatalogUnderCountryHeaders() throws Exception {
        // Built directly rather than through launch, so the ProgressDialog shown during loading
        // can be checked before the wait also requires it to close.
        activity = Robolectric.buildActivity(VideoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        list = activity.findViewById(R.id.videoList);
        assertTrue(Stub.waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing()));

        ListAdapter adapter = list.getAdapter();
        // Six rows: an Italy header, two streams, a Spain header, St John and Radio Roma. That
        // makes two headers, since the second Italy entry joins the first group.
        assertEquals(6, adapter.getCount());
        assertEquals("Italy", text(row(0), R.id.countryName));
        assertEquals(R.drawable.italy, image(row(0), R.id.countryFlag));
        assertEquals(View.GONE, row(0).findViewById(R.id.regRow).getVisibility());
        // Header rows hide the stream row and are disabled, so taps on them do nothing.
        assertFalse(adapter.isEnabled(0));
        assertEquals("St Mark", text(row(1), R.id.title));
        assertEquals("Italian", text(row(1), R.id.language));
        // Rows 1 and 2 carry different nonstop icons, video2 and video1.
        assertEquals(R.drawable.video2, image(row(1), R.id.nonstopicon));
        assertEquals(View.GONE, row(1).findViewById(R.id.separator).getVisibility());
        assertTrue(adapter.isEnabled(1));
        assertEquals(R.drawable.video1, image(row(2), R.id.nonstopicon));
        assertEquals("Spain", text(row(3), R.id.countryName));
        assertEquals("St John", text(row(4), R.id.title));
        // The second "Italy" entry adds its stream without a header of its own.
        assertEquals("Radio Roma", text(row(5), R.id.title));
    }

    @Test
    public void aStreamOnAirPlaysItsBest240pUrlAndIsCounted() throws Exception {
        launch();
        String counter = "http://chat.streams.example/dchat/chatfiles/counting.php?broadcast=stmark";
        // The counter is read through the same proxy the app uses. The value after the tap is two
        // above the value before it.
        int count = Integer.parseInt(get(counter));
        Intent play = tap(1);
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        // The played URL is the stream URL with _240p appended to its last segment, so live
        // becomes live_240p. The name extra carries the stream title.
        assertEquals("http://streams.example/stmark/live_240p", play.getStringExtra("url"));
        assertEquals("St Mark", play.getStringExtra("name"));
        assertEquals(count + 2, Integer.parseInt(get(counter)));
    }

    @Test
    public void aStreamOffAirWarnsAndAUrlWithoutAPathOpensAsAView() throws Exception {
        launch();
        // St John is off air, so the tap starts nothing and brings up the Warning dialog instead.
        list.performItemClick(row(4), 4, 4);
        assertTrue(Stub.waitFor(VideoActivityTest::warned));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        assertTrue(warning.isShowing());

        Intent view = tap(5);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://streams.example", view.getDataString());
    }

    @Test
    public void aSlowProbeLetsTheScreenGoAndAnEmptyOrFailedStatusEndsTheSpinner() throws Exception {
        launch();
        CountDownLatch answer = new CountDownLatch(1);
        // A server on loopback that holds every request for up to 10 seconds, until the latch is
        // released, then answers 200 with no body (-1 length).
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // From here on, every request the app sends through the proxy reaches this slow, empty
        // server.
        System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
        long start = System.currentTimeMillis();
        list.performItemClick(row(1), 1, 1);
        // The 240p probe runs on the screen's thread: it gives up long before the server answers.
        assertTrue(System.currentTimeMillis() - start < 9000);
        // The spinner is taken right after the click, while the status request is still held.
        Dialog spinner = ShadowDialog.getLatestDialog();
        answer.countDown();
        // Once released, the empty answer brings up the warning, and the spinner it opened is
        // closed.
        assertTrue(Stub.waitFor(VideoActivityTest::warned));
        assertFalse(spinner.isShowing());

        // With the server stopped, the next status request fails outright, and the spinner must
        // still close.
        empty.stop(0);
        list.performItemClick(row(1), 1, 1);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(Stub.waitFor(() -> !failed.isShowing()));
    }

    @Test
    public void offlineItLeavesForTheChannels() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection. The screen toasts and finishes while it
        // is being created, before any list loads.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        assertEquals("Make sure you are connected to the Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Robolectric records no activity for navigateUpTo: the up target is the manifest's parent.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(activity));
    }

    @Test
    public void selectingARowMovesItToTheMiddle() throws Exception {
        StringBuilder streams = new StringBuilder();
        // Thirty streams make the list longer than the screen, so row 20 needs scrolling to reach.
        for (int i = 0; i < 30; i++) {
            streams.append(stream("S" + i, "http://s.example/" + i));
        }
        serveCatalog(streams.toString());
        list.setSelection(20);
        // Row 20's child index is 20 minus the first visible position, and its top must come to
        // exactly half the list's height.
        assertTrue(Stub.waitFor(() -> list.getChildAt(20 - list.getFirstVisiblePosition()).getTop() == list.getHeight() / 2));
    }

    @Test
    public void aBrokenStreamEndsTheCatalogAndAMissing240pPlaysThePlainUrl() throws Exception {
        launch();
        // St Peter has no 240p variant, so the plain live URL is played.
        Intent play = tap(2);
        assertEquals("http://streams.example/stpeter/live", play.getStringExtra("url"));

        // B lacks the 24/7 key, so parsing stops at B. Only the Malta header and A remain, and C
        // is dropped too.
        serveCatalog(stream("A", "http://s.example/a")
                + "<dict><key>Name</key><string>B</string><key>Language</key><string>L</string><key>URL</key><string>http://s.example/b</string></dict>"
                + stream("C", "http://s.example/c"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Malta", text(row(0), R.id.countryName));
        assertEquals("A", text(row(1), R.id.title));
    }
}
