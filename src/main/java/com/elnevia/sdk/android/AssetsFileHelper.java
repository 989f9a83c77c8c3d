/*
 * Copies bundled app assets into the app's private files directory so they can be opened as
 * ordinary files, and keeps the last seen data version in the default shared preferences.
 * fileFromAsset is the entry point. A name containing "kd_tree_low_memory" first goes through the
 * version check, which deletes the cached "kd_tree" copy when the bundled version.txt differs from
 * the stored version, so the copy step that follows writes it fresh from the asset. Other names
 * are copied under their own name, and an existing copy is reused.
 */
package com.elnevia.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.core.data.io.DataFileUtils;
import com.elnevia.VersionNumber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsFileHelper {
    /**
     * filename is the asset path and externalFilename the name under getFilesDir(); bufferSize is
     * the chunk size of the copy loop.
     */
    private static File copyAssetToFile(Context context, String filename, String externalFilename, int bufferSize) throws IOException {
        File ret = new File(context.getFilesDir(), externalFilename);

        // An existing file is reused as is. The copy is written under a temporary name and takes
        // the final name only once it is complete, so a copy cut short is never reused.
        if (!ret.exists()) {
            FileSystemFromAssets assets = new FileSystemFromAssets(context);
            File part = new File(context.getFilesDir(), externalFilename + ".part");
            InputStream is = assets.open(filename);
            FileOutputStream fos = new FileOutputStream(part);

            try {
                byte[] buffer = new byte[bufferSize];
                int count = 0;
                // The loop stops at the first read that returns zero or less; at end of stream
                // read returns -1.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
            } finally {
                fos.close();
                is.close();
            }
            // If renaming fails, ret still does not exist, so the next call copies the asset again
            // over the leftover .part file.
            if (!part.renameTo(ret))
                throw new IOException("Could not rename " + part + " to " + ret);
        }
        return ret;
    }

    /**
     * A mismatch includes the first run, when nothing is stored yet. In that case, or after an
     * update, the kd_tree file is deleted and the new version is stored; a missing version.txt
     * leaves both untouched.
     */
    private static void deleteKdTreeOnVersionChange(Context context) {
        VersionNumber w3wDataVersion = null;
        try {
            InputStream is = (new FileSystemFromAssets(context)).open("version.txt");
            w3wDataVersion = DataFileUtils.readVersion(is);
        } catch (FileNotFoundException ex) {
            // Without a version file there is nothing to compare
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String versionMemory = preferences.getString("PREF_KEY_W3W_DATA_VERSION", null);
        // versionMemory is null when no version was stored yet, and equals(null) is false, so that
        // case counts as a change.
        if (!w3wDataVersion.toString().equals(versionMemory)) {
            Log.d("AssetsFileHelper", "W3W data version changed from " + versionMemory + " to " + w3wDataVersion);
            File kdTree = new File(context.getFilesDir(), "kd_tree");
            if (kdTree.exists()) {
                Log.d("AssetsFileHelper", "Deleted KD tree file for old version? " + kdTree.delete());
            }

            saveW3wDataVersion(context, w3wDataVersion.toString());
        }
    }

    public static File fileFromAsset(Context context, String filename) throws IOException {
        // This is a substring test, so a name such as "data/kd_tree_low_memory.bin" also maps to
        // the single file "kd_tree" with an 8192-byte buffer. The version check must come before
        // the copy, because the copy reuses whatever file already exists.
        if (filename.contains("kd_tree_low_memory")) {
            deleteKdTreeOnVersionChange(context);
            return AssetsFileHelper.copyAssetToFile(context, filename, "kd_tree", 8192);
        } else {
            return AssetsFileHelper.copyAssetToFile(context, filename, filename, 1024);
        }
    }

    /**
     * apply writes to disk in the background, but later reads from the same preferences see the
     * new value at once.
     */
    public static void saveW3wDataVersion(Context context, String newW3wDataVersion) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREF_KEY_W3W_DATA_VERSION", newW3wDataVersion);
        editor.apply();
    }

}
