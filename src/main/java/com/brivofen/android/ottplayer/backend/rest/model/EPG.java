/*
 * Represents one programme-guide entry, which Gson parses from JSON and Android passes between
 * components as a Parcelable. Gson fills the annotated fields. The two public constructors build
 * entries in code, and the Parcel constructor and writeToParcel must handle the same fields in the
 * same order. Several getters add logic: a null start or stop becomes 0, photo URLs are looked up
 * by type, minor categories are trimmed, and isCurrent compares the time window with
 * ServerTimeHelper's current time. equals and hashCode look only at title, start and stop, so
 * entries that differ in other fields still match in sets and maps.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EPG implements Parcelable {
    /**
     * Boxed so that a missing value can be told apart from zero; getStop and getStart turn null
     * into 0.
     */
    @SerializedName("stop")
    private Long stop;

    @SerializedName("major_category")
    private String major_category;

    @SerializedName("title")
    private String title;

    @SerializedName("shorttext")
    private String shortText;

    @SerializedName("start")
    private Long start;

    @SerializedName("chan_name")
    private String chan_name;

    @SerializedName("audioLangs")
    private String audioLanguages;

    @SerializedName("subtitlesLangs")
    private String subtitlesLanguages;

    @SerializedName("chan_id")
    private String chan_id;

    @SerializedName("vendorsubtitle")
    private String vendorsubtitle;

    @SerializedName("numeration")
    private EpgNumeration numeration;

    @SerializedName("categories")
    private List<String> categories;

    @SerializedName("valid")
    private long valid;

    /**
     * Both the initializer and the short constructor set -1, so entries built in code start with
     * -1 until setMajorId is called.
     */
    @SerializedName("majorId")
    private long majorId = -1;

    @SerializedName("rating")
    private Rating rating;


    @SerializedName("agerating")
    private String ageRestriction;

    @SerializedName("actors")
    private List<String> actors;

    @SerializedName("country")
    private List<String> countries;

    @SerializedName("year")
    private String year;

    @SerializedName("originaltitle")
    private String originalTitle;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("fulltext")
    private String fullText;

    @SerializedName("photos")
    private List<Photo> photos;

    @SerializedName("minor_categories")
    private List<String> minorCategories;


    @SerializedName("persons")
    private List<Person> persons;

    private boolean isGenerated;
    private boolean hasReminder;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; subtitle, for example,
     * comes third, right after title, on both sides. A field added on only one side, or at a
     * different position, shifts every later read so that values land in the wrong fields.
     */
    protected EPG(Parcel in) {
        stop = (Long) in.readValue(Long.class.getClassLoader());
        major_category = in.readString();
        title = in.readString();
        subtitle = in.readString();
        audioLanguages = in.readString();
        subtitlesLanguages = in.readString();
        shortText = in.readString();
        fullText = in.readString();
        start = (Long) in.readValue(Long.class.getClassLoader());
        chan_name = in.readString();
        chan_id = in.readString();
        vendorsubtitle = in.readString();
        numeration = in.readParcelable(EpgNumeration.class.getClassLoader());
        categories = in.createStringArrayList();
        valid = in.readLong();
        majorId = in.readLong();
        rating = in.readParcelable(Rating.class.getClassLoader());
        ageRestriction = in.readString();
        actors = in.createStringArrayList();
        countries = in.createStringArrayList();
        year = in.readString();
        originalTitle = in.readString();

        // readList appends to an existing list, so it is created first. A null list written by
        // writeList therefore comes back as an empty list, while the createStringArrayList fields
        // keep null.
        photos = new ArrayList<>();
        in.readList(photos, Photo.class.getClassLoader());

        minorCategories = in.createStringArrayList();

        persons = new ArrayList<>();
        in.readList(persons, Person.class.getClassLoader());

        // Each boolean travels as one byte: 1 for true, 0 for false.
        isGenerated = in.readByte() != 0;
        hasReminder = in.readByte() != 0;
    }


    /**
     * Builds an entry in code with only the basic fields; photos, persons, texts and rating stay
     * null, and majorId is -1.
     */
    public EPG(Long stop, String major_category, String title, Long start, String chan_name, String chan_id, String vendorsubtitle, List<String> categories) {
        this.stop = stop;
        this.major_category = major_category;
        this.title = title;
        this.start = start;
        this.chan_name = chan_name;
        this.chan_id = chan_id;
        this.vendorsubtitle = vendorsubtitle;
        this.categories = categories;
        this.majorId = -1;

    }

    public EPG(Long stop, String major_category, String title, Long start, String chan_name, String chan_id, String vendorsubtitle, List<String> categories, EpgNumeration numeration, String ageRestriction, List<String> actors, List<String> countries, String year, String originalTitle, String subtitle, Double overall) {
        this(stop, major_category, title, start, chan_name, chan_id, vendorsubtitle, categories);
        this.numeration = numeration;
        this.ageRestriction = ageRestriction;
        this.actors = actors;
        this.countries = countries;
        this.year = year;
        this.originalTitle = originalTitle;
        this.subtitle = subtitle;
        // The single overall value fills the first two Rating arguments and the other four are
        // null.
        this.rating = new Rating(overall, overall, null, null, null, null);
    }


    public boolean isHasReminder() {
        return hasReminder;
    }

    /** The same flag under the name the Kotlin callers read and set as a property. */
    public boolean getHasReminder() {
        return hasReminder;
    }

    public void setHasReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }


    /**
     * A missing stop reads as 0, so for such an entry isCurrent is always false.
     */
    public Long getStop() {
        return this.stop == null ? 0 : stop;
    }

    public String getShortText() {
        return shortText;
    }

    public void setStop(Long stop) {
        this.stop = stop;
    }

    public String getMajor_category() {
        return major_category;
    }

    /**
     * Returns subtitle, not shortText; getShortText is the accessor for shortText.
     */
    public String getShortSummary() {
        return subtitle;
    }

    public EpgNumeration getNumeration() {
        return numeration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * A missing start reads as 0.
     */
    public Long getStart() {
        return this.start == null ? 0 : start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public String getChan_name() {
        return chan_name;
    }

    public void setChan_name(String chan_name) {
        this.chan_name = chan_name;
    }

    public String getChan_id() {
        return chan_id;
    }

    public void setChan_id(String chan_id) {
        this.chan_id = chan_id;
    }

    public String getVendorsubtitle() {
        return vendorsubtitle;
    }

    public void setVendorsubtitle(String vendorsubtitle) {
        this.vendorsubtitle = vendorsubtitle;
    }


    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public long getValid() {
        return valid;
    }

    public void setValid(long valid) {
        this.valid = valid;
    }

    public long getMajorId() {
        return majorId;
    }

    public String getYear() {
        return year;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public List<String> getCountry() {
        return countries;
    }

    public List<String> getActors() {
        return actors;
    }

    public String getAgeRestriction() {
        return ageRestriction;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Scans photos in order and returns the URL of the first one whose type is "wallpaper". A null
     * list or no match gives null, and a photo with a null type never matches because equals is
     * called on the literal.
     */
    public String getWallpaper() {
        if (photos == null) return null;
        for (Photo photo : photos) {
            if ("wallpaper".equals(photo.getType())) {
                return photo.getUrl();
            }
        }
        return null;
    }


    /**
     * Same scan as getWallpaper, for the type "cover".
     */
    public String getCover() {
        if (photos == null) return null;
        for (Photo photo : photos) {
            if ("cover".equals(photo.getType())) {
                return photo.getUrl();
            }
        }
        return null;
    }

    /**
     * Same scan, for the type "poster".
     */
    public String getPoster() {
        if (photos == null) return null;
        for (Photo photo : photos) {
            if ("poster".equals(photo.getType())) {
                return photo.getUrl();
            }
        }
        return null;
    }

    /**
     * Same scan, for the type "thumbnail".
     */
    public String getThumbnail() {
        if (photos == null) return null;
        for (Photo photo : photos) {
            if ("thumbnail".equals(photo.getType())) {
                return photo.getUrl();
            }
        }
        return null;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public void setPersons(List<Person> persons) {
        this.persons = persons;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    /**
     * Lists of up to two items are returned whole, but lists of three or more are cut to just
     * their first item; for example, [a, b, c] returns [a]. The sublist is a view backed by the
     * stored list.
     */
    public List<String> getMinorCategories() {
        if (minorCategories == null || minorCategories.size() <= 2) {
            return minorCategories;
        } else {
            return minorCategories.subList(0, 1);
        }
    }

    public void setMajorId(long majorId) {
        this.majorId = majorId;
    }

    /**
     * The window is strict at both ends, and the current time must be in the same unit as start
     * and stop. With start 100 and stop 200, a current time of 150 gives true, while 100 or 200
     * give false.
     */
    public boolean isCurrent() {
        Long start = this.getStart();
        Long stop = this.getStop();
        long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();
        return currentTimeInSecconds > start && currentTimeInSecconds < stop;
    }


    public boolean isGenerated() {
        return isGenerated;
    }

    public void setGenerated(boolean generated) {
        isGenerated = generated;
    }

    /**
     * It compares only title, start and stop. Non-EPG input is never equal. hashCode uses the
     * same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EPG)) return false;
        EPG other = (EPG) o;
        boolean isSameName = Objects.equals(this.title, other.title);
        boolean isSameStart = Objects.equals(this.start, other.start);
        boolean isSameStop = Objects.equals(this.stop, other.stop);
        return isSameName && isSameStart && isSameStop;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal entries hash the same.
        return Objects.hash(title, start, stop);
    }

    public Rating getRating() {

        return rating;
    }

    public String getAudioLanguages() {
        return audioLanguages;
    }

    public void setAudioLanguages(String audioLanguages) {
        this.audioLanguages = audioLanguages;
    }

    public String getSubtitlesLanguages() {
        return subtitlesLanguages;
    }

    public void setSubtitlesLanguages(String subtitlesLanguages) {
        this.subtitlesLanguages = subtitlesLanguages;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue handles a null Long, which readValue in the Parcel constructor reads back as
        // null.
        dest.writeValue(stop);
        dest.writeString(major_category);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(audioLanguages);
        dest.writeString(subtitlesLanguages);
        dest.writeString(shortText);
        dest.writeString(fullText);
        dest.writeValue(start);
        dest.writeString(chan_name);
        dest.writeString(chan_id);
        dest.writeString(vendorsubtitle);
        // writeParcelable accepts null, and readParcelable then returns null for numeration or
        // rating.
        dest.writeParcelable(numeration, flags);
        dest.writeStringList(categories);
        dest.writeLong(valid);
        dest.writeLong(majorId);
        dest.writeParcelable(rating, flags);
        dest.writeString(ageRestriction);
        dest.writeStringList(actors);
        dest.writeStringList(countries);
        dest.writeString(year);
        dest.writeString(originalTitle);

        // writeList writes each element through Parcel.writeValue, so Photo and Person must be
        // types that writeValue supports.
        dest.writeList(photos);
        dest.writeStringList(minorCategories);
        dest.writeList(persons);

        dest.writeByte((byte) (isGenerated ? 1 : 0));
        dest.writeByte((byte) (hasReminder ? 1 : 0));
    }

    /**
     * Android calls CREATOR to rebuild entries from a parcel; it delegates to the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<EPG> CREATOR = new Parcelable.Creator<EPG>() {
        public EPG createFromParcel(Parcel in) {
            return new EPG(in);
        }

        public EPG[] newArray(int size) {
            return new EPG[size];
        }
    };
}
