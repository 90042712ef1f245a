/*
 * Process-wide singleton holding EPG state: the selected program, a start-sorted program list, and
 * a catch-up list used for next/previous navigation. Favorites are kept in two forms: epgPreffs
 * holds keys (channel id, start, stop, timestamp), and favoriteEpgData holds the matching EPG
 * objects as LiveData. Toggling a favorite updates both forms and then saves settings on the
 * server. Reloading from the database turns the keys into DB models, queries DBManager with the
 * current server time in seconds, and publishes the mapped result. LiveData.setValue must be
 * called on the main thread, so the methods that publish must be too.
 */
package com.brivofen.android.ottplayer.controller;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.IDBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgFavoriteInfoDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.model.EPGItem;
import com.brivofen.android.ottplayer.model.EpgFavoriteInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EPGController {
    private static EPGController instance;
    private EPG epg;
    /**
     * Null until setEpgs is first called.
     */
    private List<EPGItem> epgs;
    private ArrayList<EPGItem> catchUpList = new ArrayList<>();
    private ArrayList<EPGItem> upcommingList = new ArrayList<>();
    private List<EpgFavoriteInfo> epgPreffs = new ArrayList<>();
    /**
     * EPG objects matching epgPreffs, with the newest added favorite at index 0.
     */
    private MutableLiveData<List<EPG>> favoriteEpgData = new MutableLiveData<>();

    private EPGController() {
    }

    public static EPGController getInstance() {
        if (instance == null) {
            instance = new EPGController();
        }

        return instance;
    }

    public EPG getEpg() {
        return epg;
    }

    public void setEpg(EPG epg) {
        this.epg = epg;
    }

    public List<EPGItem> getEpgs() {
        return epgs;
    }

    public void setEpgs(List<EPGItem> epgs) {
        // A new list is built on each call, so later changes to the caller's list do not reach
        // this one; a null argument gives an empty list.
        this.epgs = new ArrayList<>();
        if (epgs != null) {
            this.epgs.clear();
            this.epgs.addAll(epgs);
            // Sorted by start in ascending order; Collections.sort is stable, so items with equal
            // starts keep their input order.
            Collections.sort(this.epgs, new Comparator<EPGItem>() {
                @Override
                public int compare(EPGItem object1, EPGItem object2) {
                    return object1.getStart().compareTo(object2.getStart());
                }
            });
        } else {
            this.epgs.clear();
        }
    }

    public ArrayList<EPGItem> getUpcommingList() {
        return upcommingList;
    }

    public ArrayList<EPGItem> getCatchUpList() {
        return catchUpList;
    }

    /**
     * Refills the existing list, so references already returned by getCatchUpList see the new
     * content.
     */
    public void setCatchUpList(List<EPGItem> catchUpList) {
        this.catchUpList.clear();
        this.catchUpList.addAll(catchUpList);
    }

    /**
     * Returns the index of the first item whose isCurrent is true, and 0 when the list is empty or
     * no item is current; e.g. [past, current, future] gives 1.
     */
    public static int getCurrentEpgPosition(List<EPGItem> epgs) {
        int position = 0;
        if (epgs.size() > 0) {
            for (EPGItem item : epgs) {
                if (item.isCurrent())
                    return epgs.indexOf(item);

            }
        }

        return position;
    }


    /**
     * Matches on the start and stop of each item's epg, not the channel. The loop ends one item
     * early because the last item has no successor, so it returns null both for the last item and
     * for no match.
     */
    public EPGItem getNextEPG(EPG mEpg) {
        for (int i = 0; i < catchUpList.size() - 1; i++) {
            if (catchUpList.get(i).epg.getStart().equals(mEpg.getStart()) && catchUpList.get(i).epg.getStop().equals(mEpg.getStop())) {
                return catchUpList.get(i + 1);
            }
        }

        return null;
    }

    /**
     * Mirror of getNextEPG: starting at 1 means the first item has no predecessor and gives null.
     */
    public EPGItem getPreviousEPG(EPG mEpg) {
        for (int i = 1; i < catchUpList.size(); i++) {
            if (catchUpList.get(i).epg.getStart().equals(mEpg.getStart()) && catchUpList.get(i).epg.getStop().equals(mEpg.getStop())) {
                return catchUpList.get(i - 1);
            }
        }

        return null;
    }

    public List<EpgFavoriteInfo> getEpgPreffs() {
        return epgPreffs;
    }

    public void setEpgPreffs(Context appContext, List<EpgFavoriteInfo> epgPreffs) {
        // Keeps the caller's list itself rather than a copy, then rebuilds favoriteEpgData from
        // the database.
        this.epgPreffs = epgPreffs == null ? new ArrayList<>() : epgPreffs;
        updateFavoriteEpgListFromDb(appContext);
    }

    public LiveData<List<EPG>> getFavoriteEpgData() {
        return favoriteEpgData;
    }

    public void resetEpgPreffs() {
        epgPreffs.clear();
        // Publishes an empty list at once, then saves the cleared settings on the server.
        this.favoriteEpgData.setValue(new ArrayList<>());
        updateFavoriteEpgListOnServer();
    }

    public void updateFavoriteEpgList(Context mContext) {
        updateFavoriteEpgListFromDb(mContext);
    }

    /**
     * @param epg EPG object to be updated.
     * @return boolean that indicates if the epg was added to the favorites, or false if it was removed from them.
     */
    public boolean updateEpgFavoriteState(EPG epg) {
        List<EPG> epgs = this.favoriteEpgData.getValue();
        // The current LiveData list is changed in place and then set again so that observers are
        // notified.
        List<EPG> data = epgs == null ? new ArrayList<>() : epgs;
        // Whether a key already exists for this channel, start and stop decides between removing
        // and adding.
        EpgFavoriteInfo info = findInfo(epg.getChan_id(), epg.getStart(), epg.getStop());
        boolean addedToFavorites;

        if (info != null) {
            // remove favorite
            epgPreffs.remove(info);
            // If no matching EPG is in the favorites data, only the key is removed.
            data.remove(findEpgFromFavorites(epg.getChan_id(), epg.getStart(), epg.getStop()));
            addedToFavorites = false;
        } else {
            // add favorite
            long time = ServerTimeHelper.getCurrentTime();
            info = new EpgFavoriteInfo(epg.getChan_id(), epg.getStart(), epg.getStop(), time);
            epgPreffs.add(info);
            data.add(0, epg);
            addedToFavorites = true;
        }

        this.favoriteEpgData.setValue(data);

        // Every toggle triggers a server save of the settings.
        updateFavoriteEpgListOnServer();

        return addedToFavorites;
    }

    private EPG findEpgFromFavorites(String channelId, long start, long stop) {
        EPG result = null;
        List<EPG> epgList = this.favoriteEpgData.getValue();

        if (epgList != null && !epgList.isEmpty()) {
            for (EPG epg : epgList) {
                // A favorite with a null channel id never matches, and a null channelId argument
                // never matches either.
                boolean channelIdMathces = epg.getChan_id() != null && epg.getChan_id().equals(channelId);
                boolean startEquals = epg.getStart() == start;
                boolean endEquals = epg.getStop() == stop;

                if (channelIdMathces && startEquals && endEquals) {
                    result = epg;
                    break;
                }
            }
        }

        return result;
    }

    private EpgFavoriteInfo findInfo(String channelId, long start, long stop) {
        EpgFavoriteInfo result = null;

        for (EpgFavoriteInfo info : epgPreffs) {
            // Both ids are null-checked, so a null channel id on either side means no match.
            boolean channelIdEquals = info.getChannelId() != null && channelId != null && info.getChannelId().equals(channelId);
            boolean startEquals = info.getStart() == start;
            boolean endEquals = info.getStop() == stop;

            if (channelIdEquals && startEquals && endEquals) {
                result = info;
                break;
            }
        }

        return result;
    }

    private void updateFavoriteEpgListOnServer() {
        SettingsHelper.saveSettingsOnServer();
    }

    public void updateFavoriteEpgListFromDb(Context mContext) {
        getFavoriteEpgList(mContext, (epgList) -> {
            favoriteEpgData.setValue(epgList);
            return Unit.INSTANCE;
        });
    }

    /**
     * Builds one DB model per key in epgPreffs order, queries the favorite assets with the current
     * server time in seconds, and passes the result, mapped to EPG objects, to callback.
     */
    private void getFavoriteEpgList(Context mContext, Function1<List<EPG>, Unit> callback) {
        List<EpgFavoriteInfoDbModel> favoriteInfoList = new ArrayList<>();

        long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();

        for (EpgFavoriteInfo info : epgPreffs) {
            EpgFavoriteInfoDbModel favoriteInfoDbModel = new EpgFavoriteInfoDbModel(info.getChannelId(), info.getStart(), info.getStop(), info.getTimestamp());
            favoriteInfoList.add(favoriteInfoDbModel);
        }

        ((IDBManager) DBManager.Companion.getInstance(mContext)).getFavoriteAssets(favoriteInfoList, currentTimeInSecconds, (it) -> {
            callback.invoke(DbModelMapperKt.mapEpgDbModel(it));
            return Unit.INSTANCE;
        });
    }
}
