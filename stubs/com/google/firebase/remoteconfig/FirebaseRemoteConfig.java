// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (the SDK is not served here): there is no
// server and no fetch, so the values are the in-app defaults parsed from an XML resource
// (<defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private volatile FirebaseRemoteConfigSettings settings;
    private volatile Map<String, String> values = Collections.emptyMap();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are kept, but nothing in this stub reads them, whereas Firebase uses them
        // to time its fetches.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = "";
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = "";
                } else if (event == XmlPullParser.TEXT && tag.equals("key")) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && tag.equals("value") && key != null) {
                    parsed.put(key, parser.getText());
                    key = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        // The defaults are in place, and the Task complete, before this returns, unlike Firebase,
        // which writes them on a background executor and completes later.
        values = parsed;
        return Tasks.forResult(null);
    }

    public double getDouble(String key) {
        String value = values.get(key);
        if (value != null) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                // Not a number: 0.0, as for an absent key.
            }
        }
        return 0.0;
    }
}
