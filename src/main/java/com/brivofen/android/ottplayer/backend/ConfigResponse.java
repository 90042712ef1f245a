/*
 * Holds the app configuration reply that Gson parses. The reply has an integer status and a nested
 * Data object with the API version, login domain, base URL, server time and a PIN string. Gson
 * fills the annotated fields directly, and the classes expose only getters, so callers read these
 * values but cannot change them.
 */
package com.brivofen.android.ottplayer.backend;

import com.google.gson.annotations.SerializedName;

public class ConfigResponse {

    public static final String DEV_PIN_DEFAULT = "820105";


    /**
     * Static nested class, so Gson builds it through its no-arg constructor and field
     * initializers such as devPIN run.
     */
    public static class Data {

        @SerializedName("apiVersion")
        String apiVersion;

        @SerializedName("hockeyAppId")
        String hockeyAppId;

        @SerializedName("loginDomain")
        String loginDomain;

        @SerializedName("baseUrl")
        String baseUrl;


        /**
         * A primitive long, so a reply without server_time leaves 0 here rather than null.
         */
        @SerializedName("server_time")
        long serverTime;

        /**
         * A reply that has no devPIN key keeps DEV_PIN_DEFAULT.
         */
        @SerializedName("devPIN")
        String devPIN = DEV_PIN_DEFAULT;


        public String getApiVersion() {

            return apiVersion;
        }

        public String getHockeyAppId() {

            return hockeyAppId;
        }

        public String getLoginDomain() {

            return loginDomain;
        }

        public String getBaseUrl() {

            return baseUrl;
        }

        public long getServerTime() {

            return serverTime;
        }

        public String getDevPIN() {
            return devPIN;
        }

    }

    /**
     * Stays null when the reply has no data key, so getData callers must check for null before
     * reading it.
     */
    @SerializedName("data")
    private Data data;

    @SerializedName("status")
    private int status;

    public Data getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }


}
