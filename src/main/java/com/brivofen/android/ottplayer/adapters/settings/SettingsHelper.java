/*
 * Stores language and channel choices in the app's shared preferences and exchanges the user's
 * settings with the server. Language choices are saved as raw codes under one key per
 * ELanguageSetting and read back as a Locale, which covers only a few codes. Outgoing settings are
 * built from the saved password, the UI language code, the EPG preferences and the channel
 * controller state, then sent through MHApi. Incoming settings restore the password and the UI
 * language locally.
 */
package com.brivofen.android.ottplayer.adapters.settings;

import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.controller.EPGController;
import com.brivofen.android.ottplayer.helper.PasswordHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.model.SettingsWrapper;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;
import com.brivofen.android.ottplayer.model.settings.ELanguageSetting;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;

public class SettingsHelper {
    public static final String PREFERRED_UI_LANGUAGE = "PreferredUILanguage";
    public static final String PREFERRED_AUDIO_LANGUAGE = "PreferredAUDIOLanguage";
    public static final String PREFERRED_SUBTITLES_LANGUAGE = "PreferredSubtitlesLanguage";
    public static final String SELECTED_CHANNEL = "selected_channel";

    public static final String DEFAULT_LANGUAGE = "en";
    public static final String CYRL = "Cyrl";
    public static final String RUSSIAN = "ru";
    public static final String BULGARIAN = "bg";


    private static List<DeviceSettingsChannelItem> getAdaptiveStreamingChannelItems() {
        return ChannelController.INSTANCE.getDeviceSettingsChannelList(true);
    }

    private static Long getUnlockChannelPeriod() {
        return ChannelController.INSTANCE.getUnlockChannelPeriod();
    }

    private static boolean getIsClockAlwaysOn() {
        return ChannelController.INSTANCE.getIsClockAlwaysOn();
    }

    /**
     * Saves the selected language to shared preferences.
     *
     * @param  langSetting {@link ELanguageSetting language setting}
     * @param  languageCode the language code, i.e. "en"
     */
    private static void saveLanguageToPreffs(ELanguageSetting langSetting, String languageCode) {
        // commit() writes to storage before returning rather than in the background.
        SharedPreferencesHelper.getAppPrefs().edit().putString(keyForLanguageSetting(langSetting), languageCode).commit();
    }

    /**
     * Gets the currently selected {@link Locale language}
     *
     * @param  langSetting {@link ELanguageSetting language setting}
     */
    public static Locale getSelectedLanguage(ELanguageSetting langSetting) {
        // With nothing stored, the code falls back to "en", which maps to Locale.ENGLISH; a stored
        // code outside the mapped set makes this return null.
        final String languageCode = SharedPreferencesHelper.getAppPrefs().getString(keyForLanguageSetting(langSetting), DEFAULT_LANGUAGE);
        return getLocaleForLanguageCode(languageCode);
    }

    /**
     * Get application preferences keys for the corresponding {@link ELanguageSetting language setting}.
     *
     * @param  languageSetting {@link ELanguageSetting language setting}
     * @return the key for the corresponding setting
     */
    private static String keyForLanguageSetting(ELanguageSetting languageSetting) {
        // A constant not matched below leaves the key null.
        String selectedLanguage = null;

        switch (languageSetting) {
            case AUDIO:
                selectedLanguage = PREFERRED_AUDIO_LANGUAGE;
                break;
            case SUBTITLES:
                selectedLanguage = PREFERRED_SUBTITLES_LANGUAGE;
                break;
            case USER_INTERFACE:
                selectedLanguage = PREFERRED_UI_LANGUAGE;
                break;
        }

        return selectedLanguage;
    }

    /**
     * Returns {@link Locale} for the given language code.
     *
     * @param  languageCode the language code, i.e. "en"
     * @return the language represented by the language code, i.e Locale.ENGLISH
     */
    private static Locale getLocaleForLanguageCode(String languageCode) {
        final Locale locale;

        // Matching ignores case, so a stored "BG" gives the same Bulgarian Cyrillic locale as
        // "bg".
        if (languageCode.equalsIgnoreCase(DEFAULT_LANGUAGE)) {
            locale = Locale.ENGLISH;
        } else if (languageCode.equalsIgnoreCase("de")) {
            locale = Locale.GERMAN;
        } else if (languageCode.equalsIgnoreCase(RUSSIAN)) {
            // Russian and Bulgarian locales carry the Cyrillic script tag as well as the language.
            locale = new Locale.Builder().setLanguage(RUSSIAN).setScript(CYRL).build();
        } else if (languageCode.equalsIgnoreCase(BULGARIAN)) {
            locale = new Locale.Builder().setLanguage(BULGARIAN).setScript(CYRL).build();
        } else {
            // Any other stored code yields null.
            locale = null;
        }

        return locale;
    }

    public static void setSelectedChannel(String channelId) {
        SharedPreferencesHelper.getAppPrefs().edit().putString(SELECTED_CHANNEL, channelId).commit();

    }

    public static String getSelectedChannelID() {
        // Returns null when no channel has been saved.
        return SharedPreferencesHelper.getAppPrefs().getString(SELECTED_CHANNEL, null);
    }

    private static void saveSettingsOnServer(Settings settings) {

        // Both callbacks are empty, so the outcome of this save, including any failure, is
        // discarded.
        MHApi.getInstance().saveSettings(settings, new ARestService.WrapperCallback<Void>() {
            @Override
            public void success(Void object) {

            }

            @Override
            public void failure(Call<Void> call, Throwable t) {

            }
        });
    }

    private static String getSelectedUiLanguageCode() {
        final Locale locale = getSelectedLanguage(ELanguageSetting.USER_INTERFACE);
        // When the stored code has no mapped locale, the raw stored string is sent instead. For
        // example, a stored "fr" gives null from getSelectedLanguage and so "fr" from the
        // preferences, while a stored "BG" gives a locale whose language is "bg".
        return locale != null ? locale.getLanguage() : SharedPreferencesHelper.getAppPrefs().getString(PREFERRED_UI_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public static void saveSettingsOnServer(ARestService.WrapperCallback<Void> saveSettingsCallback) {
        // The third constructor argument is always null here; the overload below gathers the same
        // seven values.
        Settings settings = new Settings(
                PasswordHelper.getSavedPassword(),
                getSelectedUiLanguageCode(),
                null,
                EPGController.getInstance().getEpgPreffs(),
                getAdaptiveStreamingChannelItems(),
                getUnlockChannelPeriod(),
                getIsClockAlwaysOn()
        );

        // Unlike the no-argument overload, this lets the caller's callback see the server's
        // success or failure.
        MHApi.getInstance().saveSettings(settings, saveSettingsCallback);
    }

    public static void saveSettingsOnServer() {
        Settings settings = new Settings(
                PasswordHelper.getSavedPassword(),
                getSelectedUiLanguageCode(),
                null,
                EPGController.getInstance().getEpgPreffs(),
                getAdaptiveStreamingChannelItems(),
                getUnlockChannelPeriod(),
                getIsClockAlwaysOn()
        );
        saveSettingsOnServer(settings);
    }

    public static void onSettingsReceived(SettingsWrapper settings) {
        // The password is passed on every call, whatever its value. The UI language is saved only
        // when the server sent one. Nothing is sent back to the server here.
        PasswordHelper.createPassword(settings.getPassword());
        if (settings.getLanguageCode() != null) saveLanguageToPreffs(ELanguageSetting.USER_INTERFACE, settings.getLanguageCode());
    }
}
