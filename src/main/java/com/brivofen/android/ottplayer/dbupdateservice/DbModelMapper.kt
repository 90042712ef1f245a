/*
 * Declares an empty class with no members or behaviour at all.
 */
package com.brivofen.android.ottplayer.dbupdateservice

class DbModelMapper
