/*
 * Static holder filled once by init and read from any thread. The directory and the external flag
 * decide whether storage is available, and the kept application context lets the two preference
 * getters work without a Context of their own. Before init, both getters fall back to fixed
 * answers.
 */
package com.mivorio.dev841869.app994360;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Audio cache settings reachable without a Context. AudioCacheService calls init when it is
 * created; that picks the cache directory ("audio_cache" in the app's external files directory
 * when external storage is mounted, otherwise in its internal files directory) and keeps the
 * application context for reading the settings from the default shared preferences.
 */
public final class CacheSettings {
    /**
     * The application context, not the caller's, so keeping it does not hold on to a service or
     * screen.
     */
    private static volatile Context appContext;
    private static volatile File directory;
    private static volatile boolean external;

    private CacheSettings() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
        File dir = null;
        boolean onExternal = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalDir = context.getExternalFilesDir(null);
            // getExternalFilesDir can return null even while storage is mounted; the internal
            // directory is then used.
            if (externalDir != null) {
                dir = new File(externalDir, "audio_cache");
                onExternal = true;
            }
        }
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        // external is written before directory, and isStorageAvailable reads directory first, so a
        // reader that sees the new directory also sees its flag.
        external = onExternal;
        directory = dir;
    }

    /**
     * The cache directory, or null before AudioCacheService has been created.
     */
    static File getCacheDirectory() {
        return directory;
    }

    /**
     * False before the directory is known, or when it is on external storage that is no longer
     * mounted.
     */
    public static boolean isStorageAvailable() {
        // e.g. an internal directory is always available; an external one becomes unavailable once
        // the card is unmounted.
        return directory != null && (!external || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Keep downloaded files (preference "cache_enabled", default true).
     */
    public static boolean isCacheEnabled() {
        Context context = appContext;
        // With no context yet the answer is true, the same as the preference's default.
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cache_enabled", true);
    }

    /**
     * Download items left QUEUED again (preference "auto_download", default false).
     */
    public static boolean isAutoDownloadEnabled() {
        Context context = appContext;
        // With no context yet the answer is false, so nothing downloads on its own before init.
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_download", false);
    }
}
