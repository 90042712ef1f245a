/*
 * Same behaviour as SearchActivity, under a separate activity class.
 */
package com.brivofen.android.ottplayer.search.bbox

class TranslucentSearchActivity : SearchActivity()
