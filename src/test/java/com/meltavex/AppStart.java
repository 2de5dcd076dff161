/*
 * Launches MainActivity and VideoActivity with a launcher intent in Robolectric, waits for each to
 * finish loading from the server Stub sets up, and prints what each screen shows to standard
 * output. Stub.start has to run first, because it points the feed setting and the HTTP proxy at
 * the local server. The channel row is read once the progress layout is gone. The stream list is
 * read once it has an adapter, and each position is rendered as a fresh row. Visible separators
 * are printed as country headers, and all other rows as streams.
 */
package com.meltavex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app's two launcher screens in Robolectric against the stub of stubs/ and
 * prints what they show. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Stub.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The result of waitFor is ignored here, so if loading never settles within its rounds,
        // the row is printed in whatever state it has.
        Stub.waitFor(() -> main.findViewById(R.id.progressMainLayout).getVisibility() == View.GONE);
        System.out.println("MainActivity:");
        ViewGroup row = main.findViewById(R.id.main_channels);
        for (int i = 0; i < row.getChildCount(); i++) {
            ImageView logo = row.getChildAt(i).findViewById(R.id.radio_btn_new);
            System.out.println("  [" + drawableName(logo) + "] " + ((TextView) row.getChildAt(i).findViewById(R.id.main_name)).getText());
        }
        // A visible retry button marks a failed load, so the latest toast is printed with it.
        if (main.findViewById(R.id.btnTryAgain).getVisibility() == View.VISIBLE) {
            System.out.println("  " + ShadowToast.getTextOfLatestToast() + "\n  [Try again]");
        }

        VideoActivity streams = Robolectric.buildActivity(VideoActivity.class, launch).setup().get();
        ListView list = streams.findViewById(R.id.videoList);
        Stub.waitFor(() -> list.getAdapter() != null);
        System.out.println("VideoActivity:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter inflate a new row for every
            // position, so no row reuses another row's state.
            View rowView = list.getAdapter().getView(i, null, list);
            if (rowView.findViewById(R.id.separator).getVisibility() == View.VISIBLE) {
                System.out.println("  " + ((TextView) rowView.findViewById(R.id.countryName)).getText() + " [" + drawableName(rowView.findViewById(R.id.countryFlag)) + "]");
            } else {
                System.out.println("    " + ((TextView) rowView.findViewById(R.id.title)).getText() + ", " + ((TextView) rowView.findViewById(R.id.language)).getText() + " [" + drawableName(rowView.findViewById(R.id.nonstopicon)) + "]");
            }
        }
    }

    private static String drawableName(ImageView view) {
        if (view.getDrawable() == null) {
            return "no image";
        }
        // getCreatedFromResId gives -1 for a drawable not built from a resource. MainActivityTest
        // expects exactly that for the first logo, so that logo prints as "image from the feed",
        // while the second prints its resource entry name.
        int id = shadowOf(view.getDrawable()).getCreatedFromResId();
        return id > 0 ? view.getResources().getResourceEntryName(id) : "image from the feed";
    }
}
