// Stand-in for Firebase instance ids (a push service, not served by any registry): a() is the
// instance and d() this install's push token, made once and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId a() {
        return instance;
    }

    public String d() {
        return token;
    }
}
