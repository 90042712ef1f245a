/*
 * A single-call Retrofit interface that fetches latest.json as VersionInfo, relative to its
 * Retrofit instance's base URL.
 */
package com.brivofen.android.ottplayer.backend.rest.api;

import com.brivofen.android.ottplayer.backend.rest.model.VersionInfo;

import retrofit2.Call;
import retrofit2.http.GET;

public interface UpdateApi {

    @GET("latest.json")
    Call<VersionInfo> getLatestVersion();
}
