/*
 * Extends the EPG programme model with catalogue fields that Gson fills from JSON: content ids,
 * change and add timestamps, an access flag, a nested list of further EPGVOD entries and an
 * "H:M:S" duration string that getDuration turns into seconds. The class is also Parcelable.
 * writeToParcel appends these fields after the base class's own data, and the Parcel constructor
 * reads them back in that same order. CREATOR rebuilds both the top-level object and every element
 * of the nested epgs list.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EPGVOD extends EPG {
    /**
     * These are the two values defined for the access field. Nothing in this class checks access
     * against them.
     */
    public static final int ACCESS_FORBIDDEN = 0;
    public static final int ACCESS_ENABLED = 1;

    @SerializedName("baseContentId")
    private String baseContentId;
    @SerializedName("contentId")
    private String contentId;
    @SerializedName("changets")
    private long changets = 0;
    @SerializedName("addts")
    private long addts = 0;
    /**
     * The field starts at 1, which equals ACCESS_ENABLED, and setAccess stores any int unchecked.
     */
    @SerializedName("access")
    private int access = 1;
    @SerializedName("id")
    private String id;
    /**
     * Kept as the raw JSON string; getDuration reparses it on every call and caches nothing.
     */
    @SerializedName("duration")
    private String duration;
    /**
     * Holds nested entries of this same type, so the Parcel constructor rebuilds them through this
     * class's own CREATOR.
     */
    @SerializedName("epgs")
    private List<EPGVOD> epgs;
    @SerializedName("validFrom")
    private long validFrom;

    public EPGVOD(Long stop, String major_category, String title, Long start, String chan_name, String chan_id, String vendorsubtitle, List<String> categories) {
        super(stop, major_category, title, start, chan_name, chan_id, vendorsubtitle, categories);
    }

    public EPGVOD(Long stop, String major_category, String title, Long start, String chan_name, String chan_id, String vendorsubtitle, List<String> categories, EpgNumeration numeration, String ageRestriction, List<String> actors, List<String> countries, String year, String originalTitle, String shortSummary, Double overallRating) {
        super(stop, major_category, title, start, chan_name, chan_id, vendorsubtitle, categories, numeration, ageRestriction, actors, countries, year, originalTitle, shortSummary, overallRating);
    }

    public String getBaseContentId() {
        return baseContentId;
    }

    public String getContentId() {
        return contentId;
    }

    public long getChangets() {
        return changets;
    }

    public void setChangets(long changets) {
        this.changets = changets;
    }

    public long getAddts() {
        return addts;
    }

    public void setAddts(long addts) {
        this.addts = addts;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public List<EPGVOD> getEpgs() {
        return epgs;
    }

    public void setEpgs(List<EPGVOD> epgs) {
        this.epgs = epgs;
    }

    public String getId() {
        return id;
    }

    /**
     * Parses "H:M:S" into total seconds, for example "1:30:15" gives 3600 + 1800 + 15 = 5415. It
     * returns 0 when the duration is null, either colon is missing or any part fails to parse.
     */
    public Long getDuration() {
        int hours = 0, mins = 0, secs = 0;
        if (duration == null) return 0L;
        int ind1 = duration.indexOf(':');
        if (ind1 == -1) return 0L;
        // The second search starts after the first colon, so a value like "1:30" with only one
        // colon returns 0 and is never read as minutes and seconds.
        int ind2 = duration.indexOf(':', ind1 + 1);
        if (ind2 == -1) return 0L;
        try {
            // all parts are taken only if every one of them parses
            int parsedHours = Integer.parseInt(duration.substring(0, ind1));
            int parsedMins = Integer.parseInt(duration.substring(ind1 + 1, ind2));
            // Everything after the second colon is taken as seconds, so "1:30:15:00" fails to
            // parse here and the whole method returns 0.
            int parsedSecs = Integer.parseInt(duration.substring(ind2 + 1));
            hours = parsedHours;
            mins = parsedMins;
            secs = parsedSecs;
        }
        catch (Exception ignored) {}
        // The long literals widen each part before multiplying, so a large hour count cannot
        // overflow int arithmetic.
        return hours * 3600L + mins * 60L + secs;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class's data must come first, because the Parcel constructor calls super(in)
        // before reading these fields. A new field has to be written and read at the same position
        // in both methods.
        super.writeToParcel(dest, flags);
        dest.writeString(this.baseContentId);
        dest.writeString(this.contentId);
        dest.writeLong(this.changets);
        dest.writeLong(this.addts);
        dest.writeInt(this.access);
        dest.writeString(this.id);
        dest.writeString(this.duration);
        dest.writeTypedList(this.epgs);
        dest.writeLong(this.validFrom);
    }

    protected EPGVOD(Parcel in) {
        super(in);
        this.baseContentId = in.readString();
        this.contentId = in.readString();
        this.changets = in.readLong();
        this.addts = in.readLong();
        this.access = in.readInt();
        this.id = in.readString();
        this.duration = in.readString();
        // This reads back the list written by writeTypedList, building each element through
        // CREATOR.
        this.epgs = in.createTypedArrayList(CREATOR);
        this.validFrom = in.readLong();
    }

    public static final Parcelable.Creator<EPGVOD> CREATOR = new Parcelable.Creator<EPGVOD>() {
        @Override
        public EPGVOD createFromParcel(Parcel source) {
            return new EPGVOD(source);
        }

        @Override
        public EPGVOD[] newArray(int size) {
            return new EPGVOD[size];
        }
    };
}
