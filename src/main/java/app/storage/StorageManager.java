/*
 * Lazily created shared helper that resolves storage folders; it keeps no state of its own and
 * takes the path from BaseConfig.
 */
package app.storage;

import android.content.Context;

import base.BaseConfig;

/**
 * Where the application keeps the files it writes for the server.
 */
public class StorageManager {

    private static StorageManager instance;

    public static StorageManager getInstance() {
        // Created on the first call, without locking.
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    /**
     * The folder of the device information files: the application's storage folder, as for
     * FtpHelper.createInfoFile.
     */
    public String getInfoDir(Context context) {
        return BaseConfig.getInstance().getStoragePath(context);
    }
}
