/*
 * Exercises IDBManager with the backend's real data. Each test logs in through Api, fetches
 * programmes or channels from MHApi, maps them with DbModelMapperKt and stores them, then reads
 * them back through the queries the screens use. Every DBManager query answers through a callback,
 * so read wraps each query in an AtomicReference and polls until a value arrives.
 */
package com.brivofen.android.ottplayer.databasemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.login.Api;
import com.brivofen.android.ottplayer.login.StandIn;
import com.brivofen.android.ottplayer.model.ChannelItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kotlin.Unit;

/** DBManager keeps what the stand-in sends, mapped by DbModelMapper, and gives it back by the screens' queries. */
@RunWith(RobolectricTestRunner.class)
public class DbLayerTest {
    private StandIn standIn;
    private IDBManager db;

    @Before
    public void setUp() {
        standIn = new StandIn();
        Api.login(standIn.server.apiBaseUrl(), "demo", "demo123");
        // The manager is the Companion instance for the Robolectric application.
        db = DBManager.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Waits up to 10 seconds for a non-null answer, so a query that answers null looks the same as
     * one that never answers.
     */
    private static <T> T read(Consumer<Consumer<T>> query) {
        AtomicReference<T> r = new AtomicReference<>();
        query.accept(r::set);
        StandIn.waitFor(() -> r.get() != null, 10_000);
        return r.get();
    }

    private List<EPG> programmes() {
        return Api.<EPGResponseNew>call(cb -> MHApi.getInstance().getEpgChanges(0, false, cb)).result.getEpgs();
    }

    @Test
    public void programmesFromBackendAreReadBackNowNextAndPerChannel() {
        List<EPG> epgs = programmes();
        AtomicReference<Boolean> stored = new AtomicReference<>();
        // Storing reports success through its callback; the wait allows up to 90 seconds for the
        // whole programme list.
        db.updateEPGs(DbModelMapperKt.mapEpgModel(epgs), ok -> { stored.set(ok); return Unit.INSTANCE; });
        StandIn.waitFor(() -> stored.get() != null, 90_000);
        assertTrue(stored.get());

        long now = ServerTimeHelper.getCurrentTimeInSecconds();
        Map<String, List<EpgDbModel>> nowNext = read(cb -> db.getNowNextEpg(now, m -> { cb.accept(new java.util.HashMap<>(m)); return Unit.INSTANCE; }));
        assertFalse(nowNext.isEmpty());
        for (List<EpgDbModel> list : nowNext.values()) {
            // The stop is exclusive: for example, a programme from now - 600 to now + 1200 can
            // come first, while one ending exactly at now cannot.
            assertTrue(list.size() <= 2);
            assertTrue(list.get(0).getStart() <= now && now < list.get(0).getStop());
        }

        String channel = nowNext.keySet().iterator().next();
        List<EpgDbModel> desc = read(cb -> db.getSortedEpgsDesc(channel, now, l -> { cb.accept(l); return Unit.INSTANCE; }));
        // Starts have to fall strictly, so two entries with the same start also fail.
        for (int i = 1; i < desc.size(); i++) assertTrue(desc.get(i - 1).getStart() > desc.get(i).getStart());
        // stored rows map back to the backend's programmes
        EPG back = DbModelMapperKt.mapEpgDbModel(desc.get(0));
        // Matches by channel and start time; get throws if nothing that was sent matches the
        // stored row.
        EPG sent = epgs.stream().filter(e -> channel.equals(e.getChan_id()) && e.getStart().equals(back.getStart())).findFirst().get();
        assertEquals(sent.getTitle(), back.getTitle());
        assertEquals(sent.getStop(), back.getStop());
    }

    @Test
    public void channelsFromBackendAreStoredAndFound() {
        Map<String, Channel> channels = Api.<ChannelsResponse>call(cb -> MHApi.getInstance().getAvailableChannels(cb, false)).result.getData();
        List<ChannelItem> items = new ArrayList<>();
        int n = 1;
        // Positions are numbered from 1 in the map's iteration order.
        for (Channel c : channels.values()) items.add(new ChannelItem(c, n++));
        // updateChannels takes no callback, and the read below polls until the channel row is
        // found.
        db.updateChannels(DbModelMapperKt.mapChannelModel(items));

        Channel night = channels.get("night");
        ChannelDbModel row = read(cb -> db.getChannel("night", c -> { cb.accept(c); return Unit.INSTANCE; }));
        assertEquals(night.getName(), row.getName());
        // night comes back locked from the backend data.
        assertTrue(row.getLocked());
    }

    @Test
    public void remindersAreKeptFoundAndDeleted() {
        long now = ServerTimeHelper.getCurrentTimeInSecconds();
        db.insertReminder(new ReminderModel(0, "news", now + 600, now + 900, now + 2700, "Later"));
        // Every time is an offset from now, so the expectations hold whatever the clock reads.
        db.insertReminder(new ReminderModel(0, "news", now + 120, now + 300, now + 1800, "Soon"));
        db.insertReminder(new ReminderModel(0, "sport", now - 3600, now - 3300, now - 60, "Over"));

        List<ReminderModel> closest = read(cb -> db.getClosestReminder(now, l -> { cb.accept(l); return Unit.INSTANCE; }));
        // "Soon" comes first and "Over", whose times all lie before now, is left out, so two
        // reminders remain.
        assertEquals("Soon", closest.get(0).getTitle());
        assertEquals(2, closest.size());

        // The second time value of "Soon" is now + 300, so this deletes it; deleteExpiredReminders
        // then empties "sport".
        db.deleteReminder("news", now + 300);
        db.deleteExpiredReminders(now);
        List<ReminderModel> news = read(cb -> db.getRemindersByChannel("news", l -> { cb.accept(l); return Unit.INSTANCE; }));
        assertEquals(1, news.size());
        assertEquals("Later", news.get(0).getTitle());
        List<ReminderModel> sport = read(cb -> db.getRemindersByChannel("sport", l -> { cb.accept(l); return Unit.INSTANCE; }));
        assertTrue(sport.isEmpty());
    }
}
