/*
 * Wraps an EPG programme record and exposes its channel, timing, title and category fields through
 * plain getters. It also converts the start and stop times to milliseconds on request. Equality
 * and hashing use title, start and stop, so items can be deduplicated in hash-based collections.
 */
package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.utils.SettingsConstants;

import java.util.Objects;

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
     * Multiplies the stored value by SettingsConstants.MS_MULTIPLIER (1000), so a start of 90
     * becomes 90000. The Long is unboxed for the multiplication, so getStart must not be null.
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
     * Items match on title, start and stop only; channel id is ignored. A non-EPGItem argument is
     * never equal. hashCode uses the same fields.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof EPGItem)) return false;
        EPGItem other = (EPGItem) obj;
        boolean isTitleEqual = Objects.equals(this.getTitle(), other.getTitle());
        boolean isStartEqual = Objects.equals(this.getStart(), other.getStart());
        boolean isStopEqual = Objects.equals(this.getStop(), other.getStop());
        return isTitleEqual && isStartEqual && isStopEqual;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTitle(), getStart(), getStop());
    }
}
