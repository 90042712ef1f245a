// Stand-in for Firebase Crashlytics (firebase-crashlytics): the served library works only with an
// initialised FirebaseApp and sends its reports to Google's servers, neither of which is had here.
// This one keeps the user id and the recorded exceptions in memory; nothing is sent anywhere.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;
    private final List<Throwable> recorded = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void recordException(Throwable throwable) {
        // A null throwable is added here, while the library ignores it and logs a warning.
        recorded.add(throwable);
    }
}
