/*
 * Singleton facade over the backend REST API. init builds one Retrofit instance and a set of
 * service objects, and each public method hands its arguments, the callback and the shared IApi to
 * one service. getInstance throws until init has run; forceInit replaces the instance. The static
 * OkHttp client adds a bearer token from AuthenticationManager to each request and keeps cookies
 * in persistent storage. registerActivity gives the same Activity to every service so their
 * ProxyCallbacks can show error dialogs. cancelAllRequests is what ARestService's silent login
 * uses to stop in-flight calls.
 */
package com.brivofen.android.ottplayer.backend.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD;
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODResponse;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.rest.model.SubcategoriesManyRequest;
import com.brivofen.android.ottplayer.backend.rest.model.SubcategoriesResponse;
import com.brivofen.android.ottplayer.backend.rest.model.VodCategoryResponse;
import com.brivofen.android.ottplayer.backend.rest.service.CategoriesService;
import com.brivofen.android.ottplayer.backend.rest.service.ChannelsService;
import com.brivofen.android.ottplayer.backend.rest.service.EPGService;
import com.brivofen.android.ottplayer.backend.rest.service.FilteredResultsService;
import com.brivofen.android.ottplayer.backend.rest.service.LoginService;
import com.brivofen.android.ottplayer.backend.rest.service.SettingsService;
import com.brivofen.android.ottplayer.backend.service.ARestService.WrapperCallback;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.EPGItem;
import com.brivofen.android.ottplayer.model.SettingsWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MHApi {

    /**
     * Used only by registerActivity and unregisterActivity to reach every service.
     */
    private List<ARestService> allServices;

    /**
     * Retrofit implementation of the endpoint interface, passed to every service call.
     */
    private IApi iApi;

    private LoginService loginService;
    private EPGService epgService;
    private ChannelsService channelsService;
    private SettingsService settingsService;
    /**
     * Static so cancelAllRequests reaches the client; each MHApi construction replaces it.
     */
    private static OkHttpClient okHttpClient;

    private CategoriesService categoriesService;
    private FilteredResultsService filteredResultsService;

    private static final String BEARER = "Bearer";
    private static final String AUTHORIZATION = "Authorization";

    /**
     * Set by init and read by getInstance and isInitialized.
     */
    private static MHApi mApi = null;
    /**
     * Static and overwritten by each construction; getBaseUrl returns the URL of the latest
     * instance.
     */
    private static String baseUrl;
    /**
     * Last Activity given to registerActivity, or null after unregisterActivity.
     */
    private Activity mContext;

    /**
     * @param baseUrl              Host URL.
     */
    public static void init(String baseUrl) {
       // Keeps any existing instance, so a later call with another URL has no effect.
       init(baseUrl, false);
    }

    /**
     * With forceInit true, a new client, IApi and set of services are built. The new instance
     * starts with no registered Activity, so registerActivity must be called again.
     */
    public static void init(String baseUrl, boolean forceInit) {
        if (mApi == null || forceInit) {
            mApi = new MHApi(baseUrl);
        }
    }

    public static MHApi getInstance() {
        if (mApi == null) {
            // Guards against use before init, because the services and IApi exist only after
            // construction.
            throw new IllegalStateException("Must call init() first!");
        }
        return mApi;
    }

    public static boolean isInitialized() {
        return (mApi != null);
    }

    private MHApi(String baseUrl) {
        // A null or empty baseUrl falls back to getServiceUrl. Retrofit requires the base URL to
        // end with a slash.
        MHApi.baseUrl = TextUtils.isEmpty(baseUrl) ? getServiceUrl() :  baseUrl;
        // The client is built first because Retrofit is given it below, so every service call goes
        // through its interceptors.
        okHttpClient =  getHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())

                .baseUrl(MHApi.baseUrl)
                .client(okHttpClient)
                .build();

        iApi = retrofit.create(IApi.class);
        // Runs after iApi is created; the services receive iApi per call rather than holding it.
        initAllServices();
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Initialize all services we have on launching application
     */
    private void initAllServices() {
        epgService = new EPGService();
        loginService = new LoginService();
        channelsService = new ChannelsService();
        settingsService = new SettingsService();
        categoriesService = new CategoriesService();
        filteredResultsService = new FilteredResultsService();

        // The list holds the six services created above, so registration reaches each of them.
        this.allServices = new ArrayList<>();
        this.allServices.add(epgService);
        this.allServices.add(loginService);
        this.allServices.add(channelsService);
        this.allServices.add(settingsService);
        this.allServices.add(categoriesService);
        this.allServices.add(filteredResultsService);
    }

    /**
     * Checks for a valid token; the result is delivered to the callback.
     *
     * @param callback callback
     * @param showErrorDialog whether an error dialog is shown on failure
     */
    public void checkForValidToken(final WrapperCallback<Void> callback, boolean useDefaultErrorHandling, boolean showErrorDialog) {
        // Both flags go through to the service, which decides whether ProxyCallback uses default
        // handling and the retry dialog.
        this.loginService.checkForValidToken(callback, iApi, useDefaultErrorHandling, showErrorDialog);
    }

    /**
     * Retrieves EPG from server
     *
     * @param callback - callback that listens for the result when reading epg is done
     */
    public void getEpg(final String channelName, final WrapperCallback<List<EPGItem>> callback) {
        this.epgService.getEPG(channelName, callback, this.iApi);
    }

    public void getDayEpgs(List<String> channelKeys, int dayRequested, final WrapperCallback<EPGResponseNew> callback,
                           boolean useDefaultErrorHandling) {
        // The flag is forwarded so the caller chooses whether server errors go through
        // ARestService's default handling.
        this.epgService.getDayEpgs(channelKeys, dayRequested, callback, this.iApi, useDefaultErrorHandling);
    }

    /**
     * Requests the programme changes since the last update.
     */
    public void getEpgChanges(long lastUpdatetimeInHours, boolean useDefaultErrorHandling, WrapperCallback<EPGResponseNew> callback) {
        this.epgService.getEpgChanges(lastUpdatetimeInHours, callback, this.iApi, useDefaultErrorHandling);
    }

    public void getEpgByEventId(String eventId, final WrapperCallback<EPGResponseNew> callback) {
        // With no login data nothing is sent and the callback is never invoked. The token is
        // passed explicitly, in addition to the header HeaderInterceptor adds.
        if (AuthenticationManager.getInstance().getLoginData() != null) {
            String requestToken = AuthenticationManager.getInstance().getLoginData().getAccessToken();
            this.epgService.getEpgByEventIdField(eventId, requestToken, this.iApi, callback);
        }
    }

    /**
     * Also called by ARestService's silent login with default handling off.
     */
    public void login(WrapperCallback<LoginResponse> callback, String user, String pass, boolean shouldUseDefaultErrorHandling) {
        this.loginService.login(user, pass, shouldUseDefaultErrorHandling, callback, this.iApi);
    }

    /**
     * Logout from account, invalidates token
     */
    public void logout(WrapperCallback<Void> callback) {
        this.loginService.logout(callback, this.iApi);
    }

    /**
     * Gets all available channels
     */
    public void getAvailableChannels(final WrapperCallback<ChannelsResponse> wrapperCallback, boolean useDefaultErrorHandling) {
        this.channelsService.getAvailableChannels(wrapperCallback, this.iApi, useDefaultErrorHandling);
    }

    public void getAvailableChannels(final WrapperCallback<ChannelsResponse> wrapperCallback) {
        // This overload uses default error handling.
        getAvailableChannels(wrapperCallback, true);
    }

    /**
     * Gets channel categories
     */
    public void getChannelCategories(final WrapperCallback<Map<String, ChannelCategoryWrapper>> wrapperCallback) {
        this.channelsService.getChannelCategories(wrapperCallback, this.iApi);
    }

    /**
     * Saves settings to the server
     *
     * @param settings             settings we want to save
     * @param saveSettingsCallback callback that listens for saving settings ending with success or failure message
     */
    public void saveSettings(Settings settings, WrapperCallback<Void> saveSettingsCallback) {
        this.settingsService.saveSettings(settings, this.iApi, saveSettingsCallback);
    }

    /**
     * Perform GET to server for settings saved on the server
     *
     * @param settingsCallback callback that listens for getting settings ending with success or failure message
     */
    public void getSettings(WrapperCallback<SettingsWrapper> settingsCallback) {
        this.settingsService.getSavedSettings(settingsCallback, this.iApi);
    }

    /**
     * Perform GET to server for pin saved on the server
     *
     * @param channelSettingsCallback callback that listens for getting settings ending with success or failure message
     */
    public void getUserPin(WrapperCallback<ChannelDefaultPinWrapper> channelSettingsCallback) {
        this.settingsService.getUserPin(channelSettingsCallback, this.iApi);
    }

    /**
     * Saves PIN settings to the server
     *
     * @param pinSettings             PIN settings we want to save
     */
    public void saveUserPin(GlobalChannelSettings pinSettings) {
        // Takes no callback, so the caller learns nothing of the outcome; saveGlobalSettings
        // behaves the same way.
        this.settingsService.saveUserPin(pinSettings, this.iApi);
    }

    // Default settings
    public void getGlobalSettings(WrapperCallback<DefaultSettingsResponse> globalSettingsCallback) {
        this.settingsService.getGlobalDefaultSettingsList(globalSettingsCallback, this.iApi);
    }

    public void saveGlobalSettings(DefaultSettings settings) {
        this.settingsService.saveDefaultSettingsLists(settings, this.iApi);
    }

    public void getDefaultSubsList(WrapperCallback<GlobalSettingsListResponse> globalSettingsCallback) {
        this.settingsService.getDefaultSubsList(globalSettingsCallback, this.iApi);
    }

    public void getDefaultVideoList(WrapperCallback<GlobalSettingsListResponse> globalSettingsCallback) {
        this.settingsService.getDefaultVideoList(globalSettingsCallback, this.iApi);
    }

    public void getDefaultAudioList(WrapperCallback<GlobalSettingsListResponse> globalSettingsCallback) {
        this.settingsService.getDefaultAudioList(globalSettingsCallback, this.iApi);
    }


    // Change user password
    public void changeUserPassword(WrapperCallback<Void> changePassCallback,
                                   ChangeUserPasswordRequest changeUserPasswordRequest) {
        this.settingsService.changeUserPassword(changePassCallback, changeUserPasswordRequest, this.iApi);
    }

    public void getCategories(final WrapperCallback<CategoryResponse> wrapperCallback) {
        this.categoriesService.getCategories(wrapperCallback, this.iApi);
    }

    public Call<EPGResponseNew> getFilteredResults(String category, String subcategory, final WrapperCallback<EPGResponseNew> wrapperCallback) {
        // Returns the service's Call, so the caller can keep it, for example to cancel it.
        return this.filteredResultsService.getFilteredResult(category, subcategory, wrapperCallback, this.iApi);
    }

    public void getMostWatchedShows(final WrapperCallback<EPGResponseNew> wrapperCallback, boolean useDefaultErrorHandling) {
        this.filteredResultsService.getFilteredResultForMostWatched(wrapperCallback, this.iApi, useDefaultErrorHandling);
    }

    public void getVodMostWatchedShows(final WrapperCallback<EPGVODResponse<EPGVOD>> wrapperCallback, boolean useDefaultErrorHandling) {
        this.filteredResultsService.getFilteredResultForMostWatchedVod(wrapperCallback, this.iApi, useDefaultErrorHandling);
    }

    public void getMyShows(final WrapperCallback<EPGResponseNew> wrapperCallback) {
        this.filteredResultsService.getMyShows(wrapperCallback, this.iApi);
    }

    public EPGService.CancelSearchListener search(String searchPatern, WrapperCallback<EPGResponseNew> callback) {
       return this.epgService.search(searchPatern, callback, this.iApi);
    }

    public void getVodMostRecentlyAdded(final WrapperCallback<EPGVODResponse<EPGVOD>> wrapperCallback, boolean useDefaultErrorHandling) {
        this.filteredResultsService.getFilteredResultForMostWatchedVod(wrapperCallback, this.iApi, useDefaultErrorHandling);
    }

    public void getVodCategories(WrapperCallback<VodCategoryResponse> wrapperCallback) {
        this.epgService.getVodCategories(wrapperCallback, this.iApi);
    }

    public void getVodCategory(String id, final WrapperCallback<VodCategoryResponse> wrapperCallback) {
        this.epgService.getVodCategory(id, wrapperCallback, this.iApi);
    }

    public void getVodByBaseContentId(String category, WrapperCallback<EPGVODListResponse> wrapperCallback) {
        this.epgService.getVodByBaseContentId(category, wrapperCallback, this.iApi);
    }

    public void getVodSubcategory(String category, String subcategory, WrapperCallback<EPGVODListResponse> wrapperCallback) {
        this.epgService.getVodSubcategory(category, subcategory, wrapperCallback, this.iApi);
    }

    public void getVodSubcategories(String category, WrapperCallback<SubcategoriesResponse> wrapperCallback) {
        this.epgService.getVodSubcategories(category, wrapperCallback, this.iApi);
    }

    public void getVodSubcategoriesMany(SubcategoriesManyRequest request, WrapperCallback<EPGVODResponse<EPGVOD>> wrapperCallback) {
        this.epgService.getVodSubcategoriesMany(request, wrapperCallback, this.iApi);
    }

    /**
     * Creates a new HTTP client.
     *
     * @return An HTTP Client with all default interceptors we appended.
     */
    private OkHttpClient getHttpClient() {
        // Cookies are cached in memory by SetCookieCache and persisted to SharedPreferences
        // through the application context.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
                                                    new SharedPrefsCookiePersistor(BaseApplication.getAppContext()));
        // HeaderInterceptor is added first, so the Authorization header is in place before the
        // cookie interceptors run; both timeouts are 60 seconds.
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
                .readTimeout(60L, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .connectTimeout(60L, TimeUnit.SECONDS)
                .cookieJar(cookieJar);

        // This first client exists so the cookie interceptors can read its cookie jar. newBuilder
        // keeps the jar, dispatcher and settings, and appends the two interceptors after
        // HeaderInterceptor.
        OkHttpClient client = builder.build(); // set temporary understandable variable for OkHttpClient

        return client.newBuilder() // create new builder using already created with common settings OkHttpClient
                .addInterceptor(new LoadPersistentCookieInterceptor(client))
                .addInterceptor(new SavePersistentCookieInterceptor(client))
                .build();
    }

    /**
     * Iterate through all services and set Activity reference (every service register with the same object)
     *
     * @param activity Activity reference we use in our services
     */
    public void registerActivity(Activity activity) {
        // A null Activity is ignored and leaves the previous registration in place.
        if (activity != null) {
            this.mContext = activity;
            for (ARestService service : this.allServices) {
                service.registerContext(this.mContext);
            }
        }
    }

    /**
     * Unset Activity and context variables we have (activity and context)
     */
    public void unregisterActivity() {
        // After this call ProxyCallbacks cannot show dialogs, so showErrorDialog does nothing
        // until another Activity is registered.
        this.mContext = null;
        for (ARestService service : this.allServices) {
            service.unregisterContext();
        }
    }

    /**
     * Retrieves Activity reference
     *
     * @return Activity reference we have
     */
    public Context getActivity() {
        // Returned as a Context, but it is the registered Activity, or null.
        return this.mContext;
    }

    /**
     * Cancel all current requests
     */
    public void cancelAllRequests() {
        // cancelAll cancels both queued and running calls. Their callbacks get onFailure with
        // isCanceled true, which ProxyCallback uses to queue them during silent login.
        if (okHttpClient != null) {
            okHttpClient.dispatcher().cancelAll();
        }
    }

    /**
     * Internal class that implements HTTP client interceptor - in {@link #intercept(Chain)}
     * we add authorization header (containing received from server handshake token this application received)
     * to EVERY request executed with this http client
     */
    private class HeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Checking if we have received login data from server (it's hasn't been empty) add this success so we can set authorization header
            Request request = chain.request();
            // Without login data, for example before sign-in, the request proceeds unchanged. With
            // a token abc, the header becomes "Authorization: Bearer abc".
            if (AuthenticationManager.getInstance().getLoginData() != null) {
                String requestToken = AuthenticationManager.getInstance().getLoginData().getAccessToken();
                Request newRequest = request
                        .newBuilder()
                        .addHeader(AUTHORIZATION, String.format("%s %s", BEARER, requestToken))
                        .build();
                return chain.proceed(newRequest);
            }

            return chain.proceed(request);
        }
    }

    /**
     * Default URL used when no base URL is given.
     *
     * @return Host URL.
     */
    private String getServiceUrl() {
        // Default host used when init receives a null or empty URL.
        return "https://play.ott-service.example/v1/";
    }
}
