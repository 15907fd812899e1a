// Replacement for Firebase Remote Config, which this build cannot reach: the defaults come from the
// app's XML resource, and fetch() reads the published values from the local properties file that
// the system property "remoteconfig.file" names; without one the fetch fails, as offline.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class FirebaseRemoteConfig {
    public static final String FILE_PROPERTY = "remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    // Reads a defaults map: <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>.
    public void setDefaults(int resourceId) {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    defaults.put(key, parser.nextText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable defaults " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch() {
        return Tasks.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String path = System.getProperty(FILE_PROPERTY);
                if (path == null) {
                    throw new IOException("Offline: " + FILE_PROPERTY + " names no file");
                }
                Properties published = new Properties();
                Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
                try {
                    published.load(reader);
                } finally {
                    reader.close();
                }
                Map<String, String> values = new HashMap<>();
                for (String name : published.stringPropertyNames()) {
                    values.put(name, published.getProperty(name));
                }
                fetched = values;
                return null;
            }
        });
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        String value = getString(key).trim();
        // Text that is not a whole number throws NumberFormatException here, whereas Firebase logs
        // it and falls back to the default and then 0.
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public boolean getBoolean(String key) {
        // Only "true" in any case counts as true here, whereas Firebase also takes values such as
        // "1", "yes" and "on" and falls back to the default for a value it cannot read.
        return Boolean.parseBoolean(getString(key).trim());
    }
}
