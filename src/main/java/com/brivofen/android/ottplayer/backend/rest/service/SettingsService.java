/*
 * Reads and writes user settings through the given IApi: general settings, the channel PIN,
 * default settings lists, the default subs, audio and video lists, and the password. Most methods
 * relay success or failure unchanged to a caller's callback. getSavedSettings also records the
 * server time and wraps the result, while saveUserPin and saveDefaultSettingsLists take no
 * callback and leave both outcomes unhandled.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.rest.model.SettingsResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.model.SettingsWrapper;

import retrofit2.Call;

public class SettingsService extends ARestService {

    /**
     * The caller's callback gets a Void result on success, which Retrofit delivers as null, or the
     * failed call and its error.
     */
    public void saveSettings(Settings settings, IApi iApiService, final WrapperCallback<Void> saveSettingsCallback) {
        Call<Void> call = iApiService.saveSettings(settings);
        call.enqueue(new ProxyCallback<Void>(new WrapperCallback<Void>() {
            @Override
            public void success(Void result) {
                saveSettingsCallback.success(result);
            }

            @Override
            public void failure(Call<Void> call, Throwable t) {
                saveSettingsCallback.failure(call, t);
            }
        }));
    }

    public void getSavedSettings(final WrapperCallback<SettingsWrapper> callback, IApi iApiService) {
        Call<SettingsResponse> savedSettingsCall = iApiService.getSavedSettings();
        savedSettingsCall.enqueue(new ProxyCallback<SettingsResponse>(new WrapperCallback<SettingsResponse>() {
            @Override
            public void success(SettingsResponse result) {
                // The server time is recorded before the caller's callback runs, so the helper
                // already holds it when callback code executes. result.getSettings() must be
                // non-null here or this line throws.
                ServerTimeHelper.onServerTimeReceived(result.getSettings().getServerTime());
                // The raw Settings are wrapped in a SettingsWrapper, so callers receive that type
                // instead of SettingsResponse.
                callback.success(new SettingsWrapper(result.getSettings()));
            }

            // Failure is passed on to the caller.
            @Override
            public void failure(Call<SettingsResponse> call, Throwable t) {
                // The unchecked cast through Call<?> is required because Java rejects a direct
                // cast between Call types with different type arguments. The object is still the
                // SettingsResponse call.
                callback.failure((Call<SettingsWrapper>) (Call<?>) call, t);
            }
        }));
    }

    /**
     * Reads the channel PIN settings and passes the ChannelDefaultPinWrapper to the callback
     * untouched.
     */
    public void getUserPin(final WrapperCallback<ChannelDefaultPinWrapper> callback, IApi iApiService) {
        Call<ChannelDefaultPinWrapper> userPin = iApiService.getChannelSettingsPin();
        userPin.enqueue(new ProxyCallback<ChannelDefaultPinWrapper>(new WrapperCallback<ChannelDefaultPinWrapper>() {

            @Override
            public void success(ChannelDefaultPinWrapper result) {
                callback.success(result);
            }

            @Override
            public void failure(Call<ChannelDefaultPinWrapper> call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    /**
     * Fire-and-forget save: there is no callback parameter, both handlers are empty, and the
     * method returns before the request completes, so callers cannot learn whether the PIN was
     * stored.
     */
    public void saveUserPin(GlobalChannelSettings settings, IApi iApiService ) {
        Call<Void> call = iApiService.savePinSettings(settings);
        call.enqueue(new ProxyCallback<Void>(new WrapperCallback<Void>() {
            @Override
            public void success(Void result) {
            }

            @Override
            public void failure(Call<Void> call, Throwable t) {
            }
        }));
    }

    public void getGlobalDefaultSettingsList(final WrapperCallback<DefaultSettingsResponse> callback, IApi iApiService) {
        // The API is always asked with argument 0 here, and the result goes to the callback
        // unchanged.
        Call<DefaultSettingsResponse> defaultSettingCall = iApiService.getDefaultSettingsLists(0);
        defaultSettingCall.enqueue(new ProxyCallback<DefaultSettingsResponse>(new WrapperCallback<DefaultSettingsResponse>() {
            @Override
            public void success(DefaultSettingsResponse result) {
                callback.success(result);
            }

            @Override
            public void failure(Call<DefaultSettingsResponse> call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    /**
     * Like saveUserPin, the save is enqueued with no way to report success or failure back to the
     * caller.
     */
    public void saveDefaultSettingsLists(DefaultSettings defaultSettings, IApi iApiService) {
        Call<Void> call = iApiService.saveDefaultSettingsLists(defaultSettings);
        call.enqueue(new ProxyCallback<Void>(new WrapperCallback<Void>() {
            @Override
            public void success(Void result) {

            }

            @Override
            public void failure(Call<Void> call, Throwable t) {

            }
        }));
    }

    /**
     * getDefaultSubsList, getDefaultAudioList and getDefaultVideoList share one shape: each
     * returns a GlobalSettingsListResponse from its own IApi method and relays it unchanged.
     */
    public void getDefaultSubsList(final WrapperCallback<GlobalSettingsListResponse> callback, IApi iApiService) {
        Call<GlobalSettingsListResponse> defaultSettingCall = iApiService.getDefaultSubsList();
        defaultSettingCall.enqueue(new ProxyCallback<GlobalSettingsListResponse>(new WrapperCallback<GlobalSettingsListResponse>() {
            @Override
            public void success(GlobalSettingsListResponse result) {
                callback.success(result);
            }

            @Override
            public void failure(Call<GlobalSettingsListResponse> call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    /**
     * Same relay as getDefaultSubsList, reading the audio list from its own endpoint method
     * instead.
     */
    public void getDefaultAudioList(final WrapperCallback<GlobalSettingsListResponse> callback, IApi iApiService) {
        Call<GlobalSettingsListResponse> defaultSettingCall = iApiService.getDefaultAudioList();
        defaultSettingCall.enqueue(new ProxyCallback<GlobalSettingsListResponse>(new WrapperCallback<GlobalSettingsListResponse>() {
            @Override
            public void success(GlobalSettingsListResponse result) {
                callback.success(result);
            }

            @Override
            public void failure(Call<GlobalSettingsListResponse> call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    public void getDefaultVideoList(final WrapperCallback<GlobalSettingsListResponse> callback, IApi iApiService) {
        Call<GlobalSettingsListResponse> defaultSettingCall = iApiService.getDefaultVideoList();
        defaultSettingCall.enqueue(new ProxyCallback<GlobalSettingsListResponse>(new WrapperCallback<GlobalSettingsListResponse>() {
            @Override
            public void success(GlobalSettingsListResponse result) {
                callback.success(result);
            }

            @Override
            public void failure(Call<GlobalSettingsListResponse> call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    /**
     * The caller builds the ChangeUserPasswordRequest; this method only sends it and relays the
     * Void outcome, which Retrofit delivers as null on success.
     */
    public void changeUserPassword(final WrapperCallback<Void> callback, ChangeUserPasswordRequest changeUserPasswordRequest, IApi iApiService) {
        Call<Void> changeUserPasswordCall = iApiService.changeUserPassword(changeUserPasswordRequest);
        changeUserPasswordCall.enqueue(new ProxyCallback<Void>(new WrapperCallback<Void>() {
            @Override
            public void success(Void result) {
                callback.success(result);
            }

            @Override
            public void failure(Call<Void> call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

}
