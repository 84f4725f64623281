// Stand-in for Firebase Cloud Messaging's message: a data message holding the map it was made with.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        // Returns the map given to the constructor, even null, whereas Firebase builds its map and
        // never returns null.
        return data;
    }
}
