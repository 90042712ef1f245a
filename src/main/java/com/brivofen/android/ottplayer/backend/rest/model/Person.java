/*
 * Parcelable value object pairing a person's function with a name, filled by Gson or built
 * directly. Two instances are equal when both strings match, and hashCode uses the same pair.
 * Parcelling writes function then name, and the protected constructor reads them back in that
 * order through CREATOR.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Person implements Parcelable {

    /**
     * Function value named for directors. Nothing in this class compares against it.
     */
    public static String DIRECTOR = "director";

    @SerializedName("function")
    private String function;
    @SerializedName("name")
    private String name;

    /**
     * The no-argument constructor lets Gson create instances and fill both fields from JSON.
     */
    public Person () {}

    public Person(String function, String name) {
        this.function = function;
        this.name = name;
    }

    public String getFunction() {
        return function;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Person person = (Person) o;
        // Compares fields with Objects.equals, so a Person with a null function or name
        // is compared without throwing. hashCode stays consistent because Objects.hash
        // accepts nulls.
        return Objects.equals(function, person.function) &&
                Objects.equals(name, person.name);
    }

    @Override
    public int hashCode() {
        // It hashes the same two fields equals compares, so equal persons give equal hash codes.
        return Objects.hash(function, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor below: function first, then name.
        dest.writeString(this.function);
        dest.writeString(this.name);
    }

    protected Person(Parcel in) {
        this.function = in.readString();
        this.name = in.readString();
    }

    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
}
