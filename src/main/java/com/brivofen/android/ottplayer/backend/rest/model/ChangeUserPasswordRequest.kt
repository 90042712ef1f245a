/*
 * Gson request body for a password change, sent with the JSON keys oldpass, password and
 * repeatPassword; any of the three may be null.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChangeUserPasswordRequest(@field:SerializedName("oldpass") val oldPassword: String?,
								@field:SerializedName("password") val newPass: String?,
								@field:SerializedName("repeatPassword") val repratPass: String?)
