package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;

import com.fenlerel.msdict.viewer.config.AppConfig;

public class MainActivity extends Activity {

    // The dictionary ships with the app: it is installed once the config has loaded it.
    public static boolean isDictionaryInstalled(Context context) {
        return AppConfig.getInstance(context).getDictionaryInfo() != null;
    }
}
