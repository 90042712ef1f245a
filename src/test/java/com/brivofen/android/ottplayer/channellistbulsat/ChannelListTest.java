/*
 * Drives BulsatChannelListActivity under Robolectric against the backend that MenusStandIn starts,
 * with channels, categories and programmes already in ChannelController and the DB before every
 * test. Each test picks which visible channel plays by setting the index on the shared
 * ChannelController.INSTANCE. open then builds the activity and waits until the rows fragment has
 * rows. The helpers read the header strip, the row adapter and the vertical grid, and
 * chooseSelected or direct listener calls take the place of pressing OK.
 * ChannelController.INSTANCE holds its state across the whole process, so anything a test changes
 * in it, such as favourites, has to happen before open.
 */
package com.brivofen.android.ottplayer.channellistbulsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.channellistbulsat.headers.HeadersAdapter;
import com.brivofen.android.ottplayer.channellistbulsat.list.BulsatcomChannelListRowsFragment;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.VerticalGridPresenterChannelList;
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsActivity;
import com.brivofen.android.ottplayer.login.StandIn;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.ChannelItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/** Job 4: the channel list over the player (BulsatChannelListActivity) from the stand-in's channels and the DB's programmes. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    private MenusStandIn standIn;
    private BulsatChannelListActivity activity;
    private BulsatcomChannelListFragment listFragment;
    private BulsatcomChannelListRowsFragment rows;

    @Before
    public void setUp() {
        // Logs in, loads channels and categories, then fills the epg table, so every test starts
        // from the same data.
        standIn = new MenusStandIn().loginAndLoadChannels("demo", "demo123").fillEpg();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Resolves the id to its first index among the visible channels; when the id is absent, -1 is
     * passed on unchanged. With a favourite added, the favourite copy stands first, so the first
     * match for that id is the copy.
     */
    private void open(String currentChannelId) {
        List<ChannelItem> visible = ChannelController.INSTANCE.getAllVisibleChannels();
        int index = -1;
        for (int i = 0; i < visible.size(); i++) if (visible.get(i).getId().equals(currentChannelId)) { index = i; break; }
        open(index);
    }

    /** Opens the list while the channel at this index of the visible channels plays. */
    private void open(int currentIndex) {
        // Set before the activity is built, since the initial selection, header and rows are
        // checked against this index right after open.
        ChannelController.INSTANCE.setCurrentSelectedChannelIndex(currentIndex);

        activity = Robolectric.buildActivity(BulsatChannelListActivity.class).setup().get();
        listFragment = (BulsatcomChannelListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        assertNotNull(listFragment);
        // The rows fragment appears in the list fragment's child manager after setup, so it is
        // looked up again on every poll until its adapter has at least one row, for up to 10
        // seconds.
        StandIn.waitFor(() -> {
            rows = (BulsatcomChannelListRowsFragment) listFragment.getChildFragmentManager().findFragmentById(R.id.main_container);
            return rows != null && rows.getAdapter() != null && rows.getAdapter().size() > 0;
        }, 10_000);
    }

    private List<String> headerNames() {
        HorizontalGridView headers = listFragment.requireView().findViewById(R.id.headers_grid_view);
        List<String> names = new ArrayList<>();
        // Names come in the adapter's data order.
        for (ChannelCategoryWrapper c : ((HeadersAdapter) headers.getAdapter()).getData()) names.add(c.getName());
        return names;
    }

    private List<ChannelItemRow> channelRows() {
        List<ChannelItemRow> list = new ArrayList<>();
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) rows.getAdapter();
        // Every item in the rows adapter is cast to ChannelItemRow, so a row of any other type
        // throws ClassCastException.
        for (int i = 0; i < adapter.size(); i++) list.add((ChannelItemRow) adapter.get(i));
        return list;
    }

    private VerticalGridView grid() {
        return ((VerticalGridPresenterChannelList) rows.getGridPresenter()).getGridViewHolder().getGridView();
    }

    /** OK on the selected row opens its programmes beside the list (the headers dim); nothing plays yet. */
    private void chooseSelected() {
        VerticalGridView grid = grid();
        // The selected row may not have a bound view holder yet, so this waits up to 5 seconds
        // before reading it.
        StandIn.waitFor(() -> grid.findViewHolderForAdapterPosition(grid.getSelectedPosition()) != null, 5_000);
        ItemBridgeAdapter.ViewHolder vh = (ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(grid.getSelectedPosition());
        // Calls the click listener directly with the bound presenter view holder and its item; the
        // row arguments are null.
        rows.getOnItemViewClickedListener().onItemClicked(vh.getViewHolder(), vh.getItem(), null, null);
        StandIn.waitFor(() -> true, 0);
        assertEquals(android.view.View.VISIBLE, listFragment.requireView().findViewById(R.id.headers_overlay).getVisibility());
        // No started activity means the choice only opened the channel's programmes and did not
        // start playback.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void listShowsCategoriesAndChannelsFromTheDbAndChoosingOneOpensItsProgrammes() {
        open("news24");

        // the headers are the stand-in's channel categories, in the order of their ids
        assertEquals(List.of("General", "News", "Sport", "Kids", "Movies"), headerNames());
        // one row per visible channel with its programme now from the DB
        List<String> ids = new ArrayList<>();
        for (ChannelItemRow row : channelRows()) {
            ids.add(row.getChannelId());
            assertFalse(row.getEpgList().isEmpty());
        }
        List<String> expected = new ArrayList<>();
        // The expected order is that of getOriginVisibleChannels, so the rows have to match it one
        // for one, in order.
        for (ChannelItem c : ChannelController.INSTANCE.getOriginVisibleChannels()) expected.add(c.getId());
        assertEquals(expected, ids);
        assertTrue(ids.contains("news24"));

        // the channel playing is the one selected on open, under its category
        assertEquals(ids.indexOf("news24"), grid().getSelectedPosition());
        HorizontalGridView headers = listFragment.requireView().findViewById(R.id.headers_grid_view);
        assertEquals("2", ((HeadersAdapter) headers.getAdapter()).getSelectedCategory());

        chooseSelected();
    }

    @Test
    public void favouritesComeFirstAndTheListShowsOnlyThemWhenAFavouritePlays() {
        ChannelItem sport = ChannelController.INSTANCE.getChannelItemByID("sport1");
        // addFavoriteChannel takes a Kotlin function, so the Java lambda returns Unit.INSTANCE;
        // onChannelsDataChanged follows before open reads the visible channels.
        ChannelController.INSTANCE.addFavoriteChannel(sport, null, () -> Unit.INSTANCE);
        ChannelController.INSTANCE.onChannelsDataChanged();

        // the favourite copies stand first in the visible channels: index 0 plays the favourite sport1
        open(0);

        List<String> names = headerNames();
        assertEquals(activity.getString(R.string.favorite_categoty_label), names.get(0));
        // One favourites header plus the five categories the first test lists.
        assertEquals(6, names.size());
        HorizontalGridView headers = listFragment.requireView().findViewById(R.id.headers_grid_view);
        assertEquals("0", ((HeadersAdapter) headers.getAdapter()).getSelectedCategory());

        List<ChannelItemRow> favourites = channelRows();
        // With a favourite playing, only the favourites category's rows are shown: a single row,
        // sport1.
        assertEquals(1, favourites.size());
        assertEquals("sport1", favourites.get(0).getChannelId());
        assertTrue(favourites.get(0).isFavorite());

        chooseSelected();
    }

    @Test
    public void removingAFavouriteKeepsTheChannelThatPlays() {
        ChannelController c = ChannelController.INSTANCE;
        c.addFavoriteChannel(c.getChannelItemByID("sport1"), null, () -> Unit.INSTANCE);
        List<ChannelItem> visible = c.getAllVisibleChannels();
        int one = -1;
        // Starts at 1 to skip the favourite copy of sport1 at index 0 and find the regular "one";
        // if none is found, the index stays -1.
        for (int i = 1; i < visible.size(); i++) if (visible.get(i).getId().equals("one")) { one = i; break; }
        c.setCurrentSelectedChannelIndex(one);
        // Removing the favourite shifts the regular channels down by one (a "one" at index 1 would
        // move to 0), yet the current channel has to remain "one".
        c.removeChannelFromFavorites(c.getChannelItemByID("sport1"), null);
        assertEquals("one", c.getCurrentChannel().getId());
    }

    @Test
    public void downOnTheLastChannelGoesToTheFirstAndUpOnTheFirstToTheLast() {
        open("one");
        VerticalGridView grid = grid();
        int last = rows.getAdapter().size() - 1;
        assertEquals(0, grid.getSelectedPosition());

        // Up on position 0 has to wrap to the last row. The wait polls the selection for up to 5
        // seconds, as it does again when down wraps back to 0.
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        StandIn.waitFor(() -> grid.getSelectedPosition() == last, 5_000);

        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        StandIn.waitFor(() -> grid.getSelectedPosition() == 0, 5_000);
    }

    @Test
    public void aLockedChannelAsksForThePinAndAPaidOneDoesNotPlay() {
        open("night");
        VerticalGridView grid = grid();
        ItemBridgeAdapter.ViewHolder vh = (ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(grid.getSelectedPosition());
        rows.getOnItemViewClickedListener().onItemClicked(vh.getViewHolder(), vh.getItem(), null, null);
        StandIn.waitFor(() -> true, 0);
        // The PIN dialog is shown under an empty tag in the rows fragment's parent manager.
        assertTrue(rows.getParentFragmentManager().findFragmentByTag("") instanceof ChannelPasswordDialogFragment);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        int cinema = -1;
        List<ChannelItemRow> all = channelRows();
        // Keeps the last match; if "cinema" is missing, the index stays -1 and the get below
        // throws.
        for (int i = 0; i < all.size(); i++) if ("cinema".equals(all.get(i).getChannelId())) cinema = i;
        assertEquals(Integer.valueOf(0), all.get(cinema).getAccess());
        // The cinema row is passed as the item together with the night row's view holder, twice,
        // and neither click may start an activity.
        rows.getOnItemViewClickedListener().onItemClicked(vh.getViewHolder(), all.get(cinema), null, null);
        rows.getOnItemViewClickedListener().onItemClicked(vh.getViewHolder(), all.get(cinema), null, null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
