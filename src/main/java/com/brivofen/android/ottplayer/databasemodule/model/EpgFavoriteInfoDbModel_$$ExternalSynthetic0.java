/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.brivofen.android.ottplayer.databasemodule.model;

public class EpgFavoriteInfoDbModel_$$ExternalSynthetic0 {
}
