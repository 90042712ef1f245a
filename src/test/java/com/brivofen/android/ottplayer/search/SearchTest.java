/*
 * Robolectric tests of the search screen, started for a result the way the launcher starts it.
 * Each test types into the leanback search editor and waits for the results adapter to fill. It
 * then compares the shown EPG items with the backend's own answer to the same search request,
 * fetched through session.get. The expected list keeps only programmes that have started, on known
 * channels that are neither locked nor live-only. A click on a result goes through the fragment's
 * private click listener, read by reflection. It must send the pending result to LauncherActivity
 * with the chosen EPG and finish the screen.
 */
package com.brivofen.android.ottplayer.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.EditText;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.epggrid.Session;
import com.brivofen.android.ottplayer.leanback.launcher.LauncherActivity;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.search.bbox.SearchActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Job 9: the search screen that the launcher opens for a result; a typed query asks the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SearchTest {
    private Session session;
    private ActivityController<SearchActivity> controller;
    private SearchActivity screen;

    @Before
    public void setUp() {
        session = new Session("demo", "demo123");
        // as LauncherActivity.startSearchActivity starts it
        PendingIntent result = PendingIntent.getActivity(Session.app(), 456,
                new Intent(Session.app(), LauncherActivity.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        Intent intent = new Intent(Session.app(), SearchActivity.class)
                .putExtra("result_search", true)
                .putExtra("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT", result);
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        screen = controller.get();
        // type() needs the fragment's view to find the editor, so setUp waits for it.
        Session.waitFor(() -> screen.getFragment().getView() != null, 5_000);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        session.stop();
    }

    private void type(String text) {
        EditText editor = screen.getFragment().requireView().findViewById(R.id.lb_search_text_editor);
        editor.setText(text);
    }

    private ObjectAdapter results() {
        return screen.getFragment().getResultsAdapter();
    }

    /** What the stand-in answers to search?query=, as (channel, start, title). */
    private List<String> standInAnswer(String query) {
        // The query is URL-encoded as UTF-8. Each entry of the "data" array is turned into the
        // same "chan@start title" form that shown() produces, so the two lists compare directly.
        String json = session.get("search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
        List<String> out = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("data")) {
            out.add(e.getAsJsonObject().get("chan_id").getAsString() + "@" + e.getAsJsonObject().get("start").getAsLong()
                    + " " + e.getAsJsonObject().get("title").getAsString());
        }
        return out;
    }

    private static List<String> shown(ObjectAdapter row) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.size(); i++) {
            // Each item of a results row is an EPG.
            EPG e = (EPG) row.get(i);
            out.add(e.getChan_id() + "@" + e.getStart() + " " + e.getTitle());
        }
        return out;
    }

    @Test
    public void aQueryShowsTheStandInsMatchingProgrammesThatHaveStarted() {
        String title = Session.at("one", Session.now()).getTitle();
        // At most six letters of the title now on air. "Morning news" gives "Mornin"; a
        // four-letter title is used whole.
        String query = title.substring(0, Math.min(6, title.length()));
        type(query);
        // Once answered, the adapter holds a single ListRow whose own adapter holds the
        // programmes.
        Session.waitFor(() -> results().size() == 1, 10_000);

        ListRow row = (ListRow) results().get(0);
        assertEquals(screen.getString(R.string.results), row.getHeaderItem().getName());
        List<String> expected = new ArrayList<>();
        long now = Session.now();
        int notStarted = 0;
        for (String p : standInAnswer(query)) {
            // "news24@5400 Late show" splits into channel "news24" and start 5400, read between
            // the '@' and the first space.
            String channelId = p.substring(0, p.indexOf('@'));
            long start = Long.parseLong(p.substring(p.indexOf('@') + 1, p.indexOf(' ')));
            ChannelItem channel = ChannelController.INSTANCE.getChannelById(channelId);
            if (start > now) { notStarted++; continue; }
            // Boolean.TRUE.equals treats a null flag as false. A channel the controller does not
            // know is left out too.
            if (channel == null || Boolean.TRUE.equals(channel.isLocked()) || Boolean.TRUE.equals(channel.isLiveOnly())) continue;
            expected.add(p);
        }
        // Makes sure the answer includes programmes still to come, so the start-time filter is
        // really exercised.
        assertTrue("the stand-in also answers programmes still to come", notStarted > 0);
        assertTrue(expected.size() > 0);
        assertEquals(expected, shown(row.getAdapter()));

        // choosing a result hands it back to the caller through the pending result
        EPG chosen = (EPG) row.getAdapter().get(0);
        // The view holders are passed as null; only the item and its row are given.
        clickListener().onItemClicked(null, chosen, null, row);
        // Sending the pending result starts the activity through the application, so the intent is
        // read from the application's shadow.
        Intent back = shadowOf(Session.app()).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        EPG returned = back.getParcelableExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG");
        assertEquals(chosen.getChan_id(), returned.getChan_id());
        assertEquals(chosen.getStart(), returned.getStart());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aQueryShorterThanThreeLettersAsksNothing() {
        type("ne");
        for (int i = 0; i < 30; i++) Session.waitFor(() -> true, 100);
        // No row at all, unlike a query without matches, which still gets an empty row.
        assertEquals(0, results().size());
    }

    @Test
    public void aQueryWithoutMatchesShowsAnEmptyResultsRow() {
        type("qqxqqzz");
        Session.waitFor(() -> results().size() == 1, 10_000);
        assertEquals(0, ((ListRow) results().get(0)).getAdapter().size());
        // Checks that the backend really has nothing for this query, so an empty row is the right
        // answer.
        assertTrue(standInAnswer("qqxqqzz").isEmpty());
    }

    private OnItemViewClickedListener clickListener() {
        try {
            // The listener sits in a private field of SearchSupportFragment. If the library
            // renames it, the test fails with an AssertionError.
            Field f = SearchSupportFragment.class.getDeclaredField("mOnItemViewClickedListener");
            f.setAccessible(true);
            return (OnItemViewClickedListener) f.get(screen.getFragment());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
