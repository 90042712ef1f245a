package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.utils.SettingsConstants;

public class EPGItem {
    public EPG epg;

    public EPGItem(EPG epg) {
        this.epg = epg;

    }

    public String getId() {
        return epg.getChan_id();
    }

    public Long getStart() {
        return epg.getStart();
    }

    public Long getStop() {
        return epg.getStop();
    }

    /**
     * Start and stop are held in seconds; 1,700,000,000 s becomes 1,700,000,000,000 ms. A null
     * start throws on unboxing.
     */
    public Long getStartInMillis() {
        return getStart() * SettingsConstants.MS_MULTIPLIER;
    }

    public Long getStopInMillis() {
        return getStop() * SettingsConstants.MS_MULTIPLIER;
    }

    public String getSubTitle() {
        return epg.getVendorsubtitle();
    }

    public String getTitle() {
        return epg.getTitle();
    }

    public String getEpgDisplayName() {
        return epg.getChan_name();
    }

    public String getMajorCategory() {
        return epg.getMajor_category();
    }

    public boolean isCurrent() {
        return epg.isCurrent();
    }

    /**
     * Items match on title, start and stop only; channel id is ignored. A non-EPGItem argument
     * throws ClassCastException, and a null title or start throws NullPointerException. hashCode
     * is not overridden, so hashed collections will not treat equal items as one.
     */
    public boolean equals(Object obj) {
        EPGItem y = (EPGItem) obj;
        boolean isTitleEqual = this.getTitle().equals(y.getTitle());
        boolean isStartEqual = this.getStart().equals(y.getStart());
        boolean isStopEqual = this.getStop().equals(y.getStop());
        return isTitleEqual && isStartEqual && isStopEqual;
    }
}
