/*
 * Subtype of Category with only a no-argument constructor that calls the base one.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

public class VodCategory extends Category {
    public VodCategory() {
        super();
    }
}
