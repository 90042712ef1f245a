/*
 * Declares the backend REST calls as a Retrofit interface, and Retrofit generates the
 * implementation. Each method maps an HTTP verb and a relative path, which resolve against the
 * base URL of the Retrofit instance that builds it. A Call sends nothing until execute or enqueue
 * is called, and each Call instance can run only once. Methods typed Call<Void> ignore the
 * response body, so the caller judges success only from the HTTP status. Request bodies go through
 * whichever converter the Retrofit instance has.
 */
package com.brivofen.android.ottplayer.backend.rest.api;

import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategoriesResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsPostModel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD;
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODResponse;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.LoginRequest;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ManyRequest;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.rest.model.SettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.SubcategoriesManyRequest;
import com.brivofen.android.ottplayer.backend.rest.model.SubcategoriesResponse;
import com.brivofen.android.ottplayer.backend.rest.model.VersionInfo;
import com.brivofen.android.ottplayer.backend.rest.model.VodCategoryResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IApi {

    @GET("channels")
    Call<ChannelsResponse> getAvailableChannels();


    @POST("users/logout")
    Call<Void> logout();

    /**
     * Takes no token argument, so this method adds nothing to the request; the result depends only
     * on the status code the server returns.
     */
    @GET("users/check")
    Call<Void>  checkForValidToken();

    @POST("users/login")
    Call<LoginResponse> login(@Body LoginRequest request);


    /**
     * The last sync value is sent as the query parameter when, for example
     * epgs/changes?when=<value>.
     */
    @GET("epgs/changes")
    Call<EPGResponseNew> getEpgUpdates(@Query("when") long lastSyncTime);

    @GET("users/me/device_settings")
    Call<SettingsResponse> getSavedSettings();

    @POST("users/me/device_settings")
    Call<Void> saveSettings(@Body Settings settings);


    @GET("channels/categories")
    Call<ChannelCategoriesResponse> getChannelCategories();

    @GET("epgs/categories")
    Call<CategoryResponse> getCategories();

    @GET("epgs/categories/{category}/subcategories/{subcategory}")
    Call<EPGResponseNew> getFilteredResults(@Path("category") String category,
                                            @Path("subcategory") String subcategory);

    @GET("metrics/top")
    Call<EPGResponseNew> getFilteredResultForMostWatched();

    @GET("metrics/top")
    Call<EPGVODResponse<EPGVOD>> getFilteredResultForMostWatched(@Query("vod") String vod);

    @GET("users/me/lastContent")
    Call<EPGResponseNew> getFilteredResultForMyShows();

    @GET("users/me/channelSettings")
    Call<ChannelDefaultPinWrapper> getChannelSettingsPin();

    @POST("users/me/channelSettings")
    Call<Void> savePinSettings(@Body GlobalChannelSettings settings);

    //get default lang list
    @GET("config/audiolangs")
    Call<GlobalSettingsListResponse> getDefaultAudioList();

    @GET("config/sublangs")
    Call<GlobalSettingsListResponse> getDefaultSubsList();

    @GET("config/resolutions")
    Call<GlobalSettingsListResponse> getDefaultVideoList();

    /**
     * The billing int is always sent as a query parameter, and it changes only the request, not
     * the response type.
     */
    @GET("users/me")
    Call<DefaultSettingsResponse> getDefaultSettingsLists(@Query("billing") int billing);

    @POST("users/me")
    Call<Void> saveDefaultSettingsLists(@Body DefaultSettings settings);


    @GET("epgs/vod/categories")
    Call<VodCategoryResponse> getVodCategories();

    @GET("epgs/vod/categories/{id}")
    Call<VodCategoryResponse> getVodCategory(@Path("id") String id);

    /**
     * Sends the ids in one POST body instead of fetching each category separately with
     * getVodCategory.
     */
    @POST("epgs/vod/categories/many")
    Call<CategoryResponse> getVodCategoriesMany(@Body ManyRequest categoryIds);

    @GET("epgs/vod/categories/{id}/subcategories")
    Call<SubcategoriesResponse> getVodSubcategories(@Path("id") String id);

    @GET("epgs/vod/categories/{id}/subcategories/{subcatid}")
    Call<EPGVODListResponse> getVodSubcategory(@Path("id") String id,
                                               @Path("subcatid") String subCatId);

    /**
     * Bulk counterpart of getVodSubcategory: a single POST body carries every subcategory id
     * wanted.
     */
    @POST("epgs/vod/subcategories/many")
    Call<EPGVODResponse<EPGVOD>> getVodSubcategoriesMany(@Body SubcategoriesManyRequest subcategoryIds);

    @GET("epgs/vod/byField/baseContentId")
    Call<EPGVODListResponse> getVodByBaseContentId(@Query("term") String baseContentId);


    /**
     * The Java parameter is named now but is sent as the query key all, rendered as true or false.
     */
    @GET("epgs/{id}")
    Call<EPGResponseNew> getEPG(@Path("id") String channelId, @Query("all") boolean now);

    /**
     * Unlike the other methods here, this one puts the access token into the query string itself,
     * so the caller must supply it.
     */
    @GET("epgs/byField/eventid")
    Call<EPGResponseNew> getEpgByEventIdField(@Query("term") String value, @Query("access_token") String token);


    @POST("epgs/day")
    Call<EPGResponseNew> getDayEpg(@Body ChannelsPostModel channels);

    /**
     * The same relative path as UpdateApi.getLatestVersion, so which server answers depends on the
     * base URL of the Retrofit instance in use.
     */
    @GET("latest.json")
    Call<VersionInfo> getLatestVersion();


    @GET("search")
    Call<EPGResponseNew> search(@Query("query") String query);

    @POST("users/me/changepassword")
    Call<Void> changeUserPassword(@Body ChangeUserPasswordRequest request);

}
