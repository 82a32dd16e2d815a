/*
 * Downloads files to a folder on external storage and reads them back as Bitmaps or Files.
 * getSaveFolder resolves the folder, usually the cached defaultdir, and every public method goes
 * through it and returns null when it fails. downloadAndSave first tries a local decode as a cache
 * check, and downloads only on a miss. Every public method catches its own exceptions and returns
 * null instead of throwing.
 */
package com.altelix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.altelix.android.AltelixMain;
import com.altelix.android.altelix.debug.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class ExternalImageLoader
{
    private static final String DEFAULT_FOLDER = "altelix_data";
    /**
     * Null when no context existed or external storage was not mounted at construction.
     */
    private final File defaultdir;

    public ExternalImageLoader()
    {
        // Runs while defaultdir is still null, so the folder is resolved from storage instead of
        // the cache.
        this.defaultdir = getSaveFolder(null);

        if(this.defaultdir == null)
        {
            Debug.LogError("ExternalImageLoader - Constructor - Failed to set the default directory. Functionality may not work.");
        }
    }

    /**
     * With a null path, returns the cached folder if there is one; otherwise it creates the folder
     * under external storage, and falls back to the app's internal files directory if the folder
     * still isn't a directory.
     */
    private final File getSaveFolder(String path)
    {
        Context aContext = AltelixMain.getContext();
        if(aContext == null)
        {
            return null;
        }

        if(path == null)
        {
            if(this.defaultdir != null)
            {
                return this.defaultdir;
            }
        }

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // For example, a null path gives <external storage>/altelix_data.
            File savePath = new File(Environment.getExternalStorageDirectory(), path == null ? DEFAULT_FOLDER : path);

            if (!savePath.isDirectory())
            {
                savePath.mkdir();
            }

            if (!savePath.isDirectory())
            {
                savePath = aContext.getFilesDir();
            }

            return savePath;
        }

        return null;
    }

    private final void saveFromURL(String remote, String save_as) throws Exception
    {
        File savePath = getSaveFolder(null);

        if(savePath == null)
        {
            Debug.LogError("ExternalImageLoader::loadFromURL::Unable to create save path for images. Cannot Proceed.");
            return;
        }

        URL url = new URL(remote);
        url.openConnection();

        File aFile = new File(savePath, save_as);
        // Copies the stream into save_as in 1024-byte chunks, overwriting any existing file; both
        // streams are closed even on failure.
        try (InputStream input = new BufferedInputStream(url.openStream(), 1024);
             OutputStream output = new FileOutputStream(aFile))
        {
            byte[] data = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
            }
        }
    }

    public File downloadAndSave(String remote, String save_as)
    {
        try
        {
            // A file counts as cached only if BitmapFactory can decode it, so a corrupt or
            // non-image file is downloaded again.
            Bitmap bMap = this.tryLoadFromLocal(save_as);
            File savePath = getSaveFolder(null);

            if(bMap != null)
            {
                Debug.Log("ExternalImageLoader::downloadAndSave::Loading Local Image from Cache. Image = " + save_as);
                return new File(savePath, save_as);
            }

            // Only spaces are encoded; for example "a b.png" in the URL becomes "a%20b.png".
            this.saveFromURL(remote.replaceAll(" ", "%20"), save_as);

            // saveFromURL returns without an error when the folder is null, so this check is what
            // turns that case into a null result.
            if(savePath == null)
            {
                Debug.LogError("ExternalImageLoader::downloadAndSave::Save Path cannot be NULL. Returning NULL. Image = " + save_as);
                return null;
            }

            Debug.Log("ExternalImageLoader::downloadAndSave::Loading Remote Image. Image = " + save_as);
            return new File(savePath, save_as);
        }
        catch (Exception ex)
        {
            Debug.LogError("ExternalImageLoader::downloadAndSave::Exception::" + ex.toString());
            return null;
        }
    }

    /**
     * Returns null without logging when the folder, the file or the decode fails.
     */
    public Bitmap tryLoadFromLocal(String filename)
    {
        try
        {
            File f = getSaveFolder(null);

            if(f == null)
            {
                return null;
            }

            f = new File(f, filename);
            try (FileInputStream stream = new FileInputStream(f))
            {
                return BitmapFactory.decodeStream(stream, null, new BitmapFactory.Options());
            }
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Checks only that the file exists and does not decode it, so this is cheaper than
     * tryLoadFromLocal.
     */
    public File getLocalPath(String filename)
    {
        try
        {
            File f = getSaveFolder(null);
            if (f == null)
            {
                return null;
            }

            f = new File(f, filename);
            return f.exists() ? f : null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Works the same way as tryLoadFromLocal, but logs failures.
     */
    public Bitmap loadFromLocal(String filename)
    {
        try
        {
            File f = getSaveFolder(null);
            if(f == null)
            {
                Debug.LogError("ExternalImageLoader::loadFromLocal::Load Path cannot be NULL. Returning NULL");
                return null;
            }
            f = new File(f, filename);

            try (FileInputStream stream = new FileInputStream(f))
            {
                return BitmapFactory.decodeStream(stream, null, new BitmapFactory.Options());
            }
        }
        catch (Exception ex)
        {
            Debug.LogError("ExternalImageLoader::loadFromLocal::Exception::" + ex.toString());
            return null;
        }
    }
}
