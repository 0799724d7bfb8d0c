/*
 * Static file and storage helpers: reading assets, files and streams into memory, writing bytes to
 * a path, checking free space, choosing app storage and cache folders, and deleting folders
 * recursively. Most methods log failures through the app's logger and report them as an empty or
 * null result. The storage path methods share one availability check, which the app-updates
 * cleanup reuses on an RxJava IO thread.
 */
package com.quaravex.mmplaylistapp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.MainApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class IoUtils
{
    public static String readAssetFileContents(
            Context context,
            String filePath
    ) throws IOException
    {
        IAndroidLogger logger = MainApplication.getMainApplication().getSettingsManager().getLogger();
        BufferedReader reader = null;

        try
        {
            // Any failure in opening or reading, including unchecked ones, is rethrown as an
            // IOException that carries the asset path and the cause.
            InputStream stream = context.getAssets().open(filePath, AssetManager.ACCESS_BUFFER);
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder contents = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Each line gets "\n", so the result always ends with a newline when the asset has
                // at least one line, whatever separators the asset used.
                contents.append(line).append("\n");
            }
            return contents.toString();
        }
        catch (Throwable e)
        {
            throw new IOException(String.format("Failed to open asset '%1$s'. Reason: %2$s.", filePath, e.getMessage()), e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    // A failed close is only logged, so it never replaces the returned contents or
                    // the exception being thrown.
                    reader.close();
                }
                catch (IOException e)
                {
                    logger.error(String.format("Failed to close reader for asset '%1$s'. Reason: %2$s.", filePath, e.getMessage()));
                }
            }
        }
    }

    public static byte[] readFile(
            IAndroidLogger logger,
            String fileName
    ) throws IOException
    {
        return readFile(logger, new File(fileName));
    }

    public static byte[] readFile(
            IAndroidLogger logger,
            File file
    ) throws IOException
    {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try
        {
            // Get and check length
            long longlength = f.length();
            // The int cast loses the value for files of 2 GB or more. For example, 3 GB cast to
            // int is negative, so the comparison catches it.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        }
        catch (Exception e)
        {
            String logString = "exception e = " + e.toString() + " reading file = " + file.toString();
            logger.error("GeneralHelper", logString);
            // Every failure, including the size check above, leaves as an IOException whose
            // message names the exception and the file.
            throw new IOException(logString);
        }
        finally
        {
            f.close();
        }
    }

    /* Writes the given data to the given path; returns the file's absolute path, or "" on failure.*/
    public static String writeFile(
            String fileName,
            byte[] fileData
    )
    {
        IAndroidLogger logger = MainApplication.getMainApplication().getSettingsManager().getLogger();
        File file = new File(fileName);

        try
        {
            // The stream is closed inside the try. Any exception is logged and turned into the
            // empty-string result.
            BufferedOutputStream buff_writer = new BufferedOutputStream(new FileOutputStream(file));
            buff_writer.write(fileData);
            buff_writer.flush();
            buff_writer.close();
        }
        catch (Exception e)
        {
            logger.error("GeneralHelper", "exception writing file = " + fileName);
            return "";
        }
        // Returns a plain filesystem path string, e.g. "/a/b".
        return file.getAbsolutePath();
    }

    /**
     * Uses an 8192-char buffer.
     */
    public static String slurp(
            final InputStream is
    ) {
        return slurp(is, 8192);
    }

    /**
     * Decodes the stream as UTF-8 in chunks of bufferSize chars, which must be positive. Read
     * errors are logged and whatever was read so far is returned, so a failure can yield partial
     * or empty text.
     */
    public static String slurp(
            final InputStream is,
            final int bufferSize
    )
    {
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        IAndroidLogger logger = MainApplication.getMainApplication().getSettingsManager().getLogger();

        try
        {
            final Reader in = new InputStreamReader(is, "UTF-8");
            try
            {
                for (; ; )
                {
                    int rsz = in.read(buffer, 0, buffer.length);
                    // read returns -1 only at end of stream, which ends the loop.
                    if (rsz < 0)
                        break;
                    out.append(buffer, 0, rsz);
                }
            }
            finally
            {
                // Closing the reader also closes the caller's stream.
                in.close();
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            logger.error("GeneralHelper", "exception slurping stream UnsupportedEncodingException = " + ex.getMessage());
        }
        catch (IOException ex)
        {
            logger.error("GeneralHelper", "exception slurping stream IOException = "  + ex.getMessage());
        }
        return out.toString();
    }

    /**
     * Returns the same directory when its available bytes are strictly greater than the
     * requirement, and null when they are not or when measuring throws, for example on a path
     * StatFs cannot read.
     */
    public static File checkEnoughFreeSpaceInTargetDir(
            IAndroidLogger logger,
            File dirToCheck,
            int requiredFreeSpaceInBytes
    )
    {
        File result = dirToCheck;
        try
        {
            long totalSpace = calculateSpace(dirToCheck);
            if (totalSpace > requiredFreeSpaceInBytes)
            {
                logger.verbose("SongFileHelper checkEnoughFreeSpaceInCacheDir OK in fileToCheck = " + dirToCheck.toString());
            }
            else
            {
                logger.warning("SongFileHelper checkEnoughFreeSpaceInCacheDir NO SPACE in fileToCheck = " + dirToCheck.toString());
                result = null;
            }
        }
        catch (Exception e)
        {
            logger.warning("SongFileHelper checkEnoughFreeSpaceInCacheDir Exception e = " + e.toString());
            result = null;
        }
        return result;
    }

    private static long calculateSpace(
            File file
    ) {
        StatFs stat = new StatFs(file.getPath());
        long result;
        // Below API 18 only the int getters exist, so the older path is used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) // API level
            result = calculateSpaceUnderApi18JellyBeanMR2(stat);
        else
            result = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        return result;
    }

    @SuppressWarnings("deprecation")
    private static long calculateSpaceUnderApi18JellyBeanMR2(
            StatFs statFs
    ) {
        // The cast comes before the multiply so the product is computed in long. A 4096-byte block
        // size with 1,000,000 blocks gives 4,096,000,000, which is past the int range.
        return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
    }

    /**
     * Returns the last path segment with any query part removed. Tracing "C:\music\a.mp3?x=1":
     * slashes become "C:/music/a.mp3?x=1", end is 14 at the '?', the last '/' before it is at 8,
     * so the result is "a.mp3".
     */
    public static String extractFileName(
            String fileNameWithPath
    ) {
        if (fileNameWithPath == null) return null;
        String externalFileName = fileNameWithPath.replace('\\', '/');
        // The '?' index is taken on the original string, but replace keeps the length, so the
        // index is valid in both strings.
        int end = fileNameWithPath.contains("?") ? fileNameWithPath.lastIndexOf("?") : externalFileName.length();
        // lastIndexOf with a start index searches backward from end, so slashes inside the query
        // part are ignored.
        int index = externalFileName.lastIndexOf("/", end); // should be forward slashes from client side
        int start = index == -1 ? 0 : index + 1;
        return externalFileName.substring(start, end);
    }

    public static boolean ensureDirectoryExists(
            IAndroidLogger logger,
            File dir
    ) {
        // The mkdirs result is not used. Success is judged by isDirectory afterwards, so a
        // directory that already exists reports true.
        dir.mkdirs();

        boolean exist = dir.isDirectory();

        if (!exist)
            logger.debug(String.format(Locale.US, "Failed to ensure that directory %1$s exists.", dir.getAbsolutePath()));

        return exist;
    }

    public static File getApplicationStoragePath(
            Context context,
            boolean allowPrimaryRemovableStorage
    ) {
        String storagePath;
        boolean externalStorageAvailable = isExternalStorageAvailableForUsage(allowPrimaryRemovableStorage);
        File externalFilesDir = context.getExternalFilesDir(null);

        // The external files folder is used only when storage passes the availability check and
        // Android returns a folder. Otherwise internal storage is used.
        if (externalStorageAvailable && externalFilesDir != null)
            storagePath = externalFilesDir.getPath();
        else
            storagePath = context.getFilesDir().getPath();

        return new File(storagePath);
    }

    public static File getApplicationCacheStoragePath(
            Context context,
            boolean allowPrimaryRemovableStorage
    ) {
        String storagePath;

        // Same rule as the storage path, applied to cache folders.
        if (isExternalStorageAvailableForUsage(allowPrimaryRemovableStorage) && context.getExternalCacheDir() != null)
            storagePath = context.getExternalCacheDir().getPath();
        else
            storagePath = context.getCacheDir().getPath();

        return new File(storagePath);
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean isExternalStorageAvailableForUsage(final boolean allowPrimaryRemovableStorage)
    {
        // When allowed, external storage that is not removable counts as usable even if it is not
        // mounted. Otherwise it must be mounted.
        return allowPrimaryRemovableStorage ?
                isExternalStorageWritable() || !Environment.isExternalStorageRemovable() :
                isExternalStorageWritable();
    }

    public static Observable<Void> removeAppUpdatesDirectory(
            final IAndroidLogger logger,
            final Context context
    ) {
        // The observable does nothing until subscribed. Each subscription runs the deletion on the
        // RxJava IO scheduler, emits one null and completes, or reports the exception through
        // onError.
        return Observable
                .create(
                        new Observable.OnSubscribe<Void>() {
                            @Override
                            public void call(Subscriber<? super Void> subscriber)
                            {
                                try
                                {
                                    File appFileDir = getApplicationStoragePath(context, false);
                                    // The "app_updates" folder is always looked up under the
                                    // storage chosen with removable storage not allowed.
                                    File appUpdateDir = new File(appFileDir, "app_updates");
                                    if (appUpdateDir.exists())
                                        removeFileOrDirectory(logger, appUpdateDir);
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                }
                                catch (Exception ex)
                                {
                                    subscriber.onError(ex);
                                }
                            }
                        }
                )
                .subscribeOn(Schedulers.io());
    }

    /**
     * Deletes depth first because a directory can only be deleted once it is empty. Failures are
     * logged, not thrown, and the walk goes on with the next entry.
     */
    public static void removeFileOrDirectory(
            IAndroidLogger logger,
            File fileOrDir
    ) {
        if (fileOrDir.isDirectory())
            for (String name : fileOrDir.list())
                removeFileOrDirectory(logger, new File(fileOrDir, name));

        if (!fileOrDir.delete())
            logger.error("Failed to remove file " + fileOrDir.getAbsolutePath());
    }
}
