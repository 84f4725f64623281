// Stand-in for Firebase's instance id, whose tokens come from Google's servers: issues a random
// token for each sender and scope, and the same one again on the next call.
package com.google.firebase.iid;

import java.util.HashMap;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final HashMap<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken(String senderId, String scope) {
        String key = senderId + "/" + scope;
        if (!tokens.containsKey(key)) {
            tokens.put(key, UUID.randomUUID().toString());
        }
        return tokens.get(key);
    }
}
