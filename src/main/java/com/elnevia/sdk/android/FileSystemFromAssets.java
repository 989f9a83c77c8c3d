/*
 * Implements FileSystem on top of the app's AssetManager. Listing and streaming read straight from
 * the assets. Random-access opening goes through AssetsFileHelper, which first copies the asset
 * into the files directory, because RandomAccessFile needs a real file. IOExceptions from opening
 * are rethrown as FileNotFoundException with the same message.
 */
package com.elnevia.sdk.android;

import android.content.Context;
import android.content.res.AssetManager;

import com.elnevia.apiinstance.FileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileSystemFromAssets implements FileSystem {
    private AssetManager assetManager;
    private Context context;

    public FileSystemFromAssets(Context context) {
        assetManager = context.getAssets();
        this.context = context;
    }

    @Override
    public String[] list(String path) {
        // Stays null when listing fails, and null is then returned to the caller.
        String files[] = null;
        try {
            // Leading and trailing slashes are removed, so "a/b/" is listed as "a/b".
            path = path.replaceAll("^/+|/+$", "");
            files = assetManager.list(path);
        } catch (IOException e) {
            // ignored, null is returned
        }
        return files;
    }

    @Override
    public InputStream open(String filename) throws FileNotFoundException {
        InputStream is = null;
        try {
            is = assetManager.open(filename);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return is;
    }

    @Override
    public RandomAccessFile openAsRandomAccessFile(String filename) throws FileNotFoundException {
        return openAsRandomAccessFile(filename, "r");
    }

    /**
     * The RandomAccessFile is opened on the copy in the files directory, not on the asset. Since
     * an existing copy is reused, writes made in "rw" mode persist for later opens.
     */
    public RandomAccessFile openAsRandomAccessFile(String filename, String mode) throws FileNotFoundException {
        try {
            File file = AssetsFileHelper.fileFromAsset(context, filename);
            return new RandomAccessFile(file, mode);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
