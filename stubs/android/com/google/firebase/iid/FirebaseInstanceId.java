// Stand-in for Firebase instance ids (a push service whose tokens come from Google's servers, which
// a run here can't reach): getInstance() is the instance and getToken() this install's push token,
// made once and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * This is never null here, but the real call may return null.
     */
    public String getToken() {
        return token;
    }
}
