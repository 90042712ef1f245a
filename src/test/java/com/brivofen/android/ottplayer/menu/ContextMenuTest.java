/*
 * Opens ContextMenuActivity with an EPG extra and checks its action rows and what they do. Session
 * provides the logged-in server, the EPG lookups and the reminders. open() keeps each controller,
 * so tearDown can pause, stop and destroy them before stopping the session. Rows are found by
 * walking the window's views and clicked by their title text. Server effects are checked by
 * reading users/me/device_settings back through Session.get while polling with Session.waitFor.
 */
package com.brivofen.android.ottplayer.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.epggrid.Session;
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Job 12: the context menu that a long press opens on a programme, and what its actions do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ContextMenuTest {
    private Session session;
    /**
     * Every menu opened in a test, so tearDown can close them all, even when a test opens several.
     */
    private final List<ActivityController<ContextMenuActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test gets its own Session, started with the credentials given here and stopped in
        // tearDown.
        session = new Session("demo", "demo123");
    }

    @After
    public void tearDown() {
        // Controllers are taken down before session.stop(), in that order.
        for (ActivityController<ContextMenuActivity> c : opened) c.pause().stop().destroy();
        session.stop();
    }

    private ContextMenuActivity open(EPG epg) {
        // The EPG goes in under this full extra key, the same key the result intent uses in the
        // play test.
        Intent intent = new Intent(Session.app(), ContextMenuActivity.class)
                .putExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG", epg);
        ActivityController<ContextMenuActivity> c = Robolectric.buildActivity(ContextMenuActivity.class, intent).setup();
        opened.add(c);
        // The menu fills asynchronously; open() returns only once at least one row is on screen,
        // or fails after 5 s.
        Session.waitFor(() -> rows(c.get()).size() > 0, 5_000);
        return c.get();
    }

    /** The menu's rows on screen, by their titles. */
    private static List<View> rows(Activity activity) {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // A row is a view with id container that has an icon inside; findViewById also matches v
        // itself.
        if (v.getId() == R.id.container && v.findViewById(R.id.icon) != null) out.add(v);
        // Depth-first in child order, so the rows come out in the order the view tree holds them,
        // which the title lists below depend on.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static List<String> titles(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View row : rows(activity)) out.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        return out;
    }

    private static View row(Activity activity, int title) {
        for (View row : rows(activity)) {
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(activity.getString(title))) return row;
        }
        // The error lists the titles that are on screen, to show what the menu offered instead.
        throw new AssertionError("no row " + activity.getString(title) + " in " + titles(activity));
    }

    /** favoritePosition of the channel in the device settings that the stand-in holds. */
    private int savedFavoritePosition(String channelId) {
        // Reads data.DeviceSettingsItemList from the server and finds the entry whose
        // channelInfo.id matches, then returns its channelSettings.favoritePosition.
        JsonObject data = JsonParser.parseString(session.get("users/me/device_settings")).getAsJsonObject().getAsJsonObject("data");
        // Integer.MIN_VALUE stands for no list or no entry. It differs from -1, so a missing entry
        // cannot pass the wait for a removed favourite.
        if (!data.has("DeviceSettingsItemList")) return Integer.MIN_VALUE;
        for (JsonElement e : data.getAsJsonArray("DeviceSettingsItemList")) {
            JsonObject item = e.getAsJsonObject();
            if (channelId.equals(item.getAsJsonObject("channelInfo").get("id").getAsString())) {
                return item.getAsJsonObject("channelSettings").get("favoritePosition").getAsInt();
            }
        }
        return Integer.MIN_VALUE;
    }

    @Test
    public void favouriteChannelActionIsSavedOnTheServerAndReadBack() {
        EPG current = Session.at("news24", Session.now());
        ContextMenuActivity menu = open(current);
        // Play is the first action for a programme on air now.
        assertEquals(menu.getString(R.string.context_menu_play_pref_title), titles(menu).get(0));

        row(menu, R.string.context_menu_favorite_pref_title).performClick();
        // Adding the favourite makes the server report favoritePosition 1 for news24.
        Session.waitFor(() -> savedFavoritePosition("news24") == 1, 10_000);
        // the entry now offers the opposite
        Session.waitFor(() -> titles(menu).contains(menu.getString(R.string.context_menu_remove_favorite_pref_title)), 2_000);

        // a new menu on the same channel reads the state back
        ContextMenuActivity again = open(Session.at("news24", Session.now()));
        assertTrue(titles(again).contains(again.getString(R.string.context_menu_remove_favorite_pref_title)));
        row(again, R.string.context_menu_remove_favorite_pref_title).performClick();
        // Removing it brings favoritePosition back to -1, a value still held in the server's
        // entry.
        Session.waitFor(() -> savedFavoritePosition("news24") == -1, 10_000);
    }

    @Test
    public void actionsFollowWhetherTheProgrammeIsPastCurrentOrFuture() {
        // now is read once, so the three programmes are found from the same instant.
        long now = Session.now();
        EPG current = Session.at("one", now);
        // Looked up just before the current programme's start, and at the moment it stops, to get
        // its neighbours before and after.
        EPG past = Session.at("one", current.getStart() - 1);
        EPG future = Session.at("one", current.getStop());

        List<String> played = List.of(
                Session.app().getString(R.string.context_menu_play_pref_title),
                Session.app().getString(R.string.context_menu_favorite_epg_pref_title),
                Session.app().getString(R.string.context_menu_search_pref_title),
                Session.app().getString(R.string.context_menu_favorite_pref_title));
        // Past and current programmes offer the same four actions, starting with play.
        assertEquals(played, titles(open(past)));
        assertEquals(played, titles(open(current)));
        // A future programme offers the reminder action in place of play; the other three stay the
        // same.
        assertEquals(List.of(
                Session.app().getString(R.string.context_menu_remainder_pref_title),
                Session.app().getString(R.string.context_menu_favorite_epg_pref_title),
                Session.app().getString(R.string.context_menu_search_pref_title),
                Session.app().getString(R.string.context_menu_favorite_pref_title)), titles(open(future)));
    }

    @Test
    public void playAndSearchReturnTheirResultToTheCaller() {
        EPG past = Session.at("one", Session.at("one", Session.now()).getStart() - 1);
        ContextMenuActivity menu = open(past);
        row(menu, R.string.context_menu_play_pref_title).performClick();
        ShadowActivity shadow = shadowOf(menu);
        // Play finishes the menu with RESULT_OK and an action of "play".
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("play", shadow.getResultIntent().getStringExtra("action"));
        EPG epg = shadow.getResultIntent().getParcelableExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG");
        // The returned EPG is checked by start time against the programme the menu was opened
        // with.
        assertEquals(past.getStart(), epg.getStart());

        ContextMenuActivity second = open(past);
        row(second, R.string.context_menu_search_pref_title).performClick();
        // Search returns "search" and the programme's title under epgTitle.
        assertEquals("search", shadowOf(second).getResultIntent().getStringExtra("action"));
        assertEquals(past.getTitle(), shadowOf(second).getResultIntent().getStringExtra("epgTitle"));
    }

    @Test
    public void reminderActionOnAFutureProgrammeStoresAndClearsIt() {
        // Reminders are cleared before the test, and again at the end, so entries from other runs
        // don't match or linger.
        Session.clearReminders();
        EPG future = Session.at("one", Session.at("one", Session.now()).getStop());
        ContextMenuActivity menu = open(future);
        row(menu, R.string.context_menu_remainder_pref_title).performClick();
        // The new reminder is recognised by its epgStartTime being equal to the future programme's
        // start.
        Session.waitFor(() -> Session.reminders("one").stream().anyMatch(r -> r.getEpgStartTime() == future.getStart()), 5_000);
        Session.waitFor(() -> titles(menu).contains(menu.getString(R.string.context_menu_remove_remainder_pref_title)), 2_000);

        row(menu, R.string.context_menu_remove_remainder_pref_title).performClick();
        // Removing the reminder must leave channel one with no reminders at all.
        Session.waitFor(() -> Session.reminders("one").isEmpty(), 5_000);
        Session.clearReminders();
    }
}
