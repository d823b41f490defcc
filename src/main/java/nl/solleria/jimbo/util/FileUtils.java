package nl.solleria.jimbo.util;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helper functions for dealing with Files and the Android file system. This class is useful because it supports file:/// URLs for Android assets, and other useful things.
 *
 */
public class FileUtils {

    /**
     * Logging tag.
     */
    private static final String TAG = "FileUtils";

    /**
     * URL prefix used to refer to Android assets.
     */
    public static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Alternative asset prefixes accepted by isAssetsUrl and openFromAssets alongside the file URL
     * form.
     */
    public static final String ASSET_PREFIX2 = "asset://";

    public static final String ASSET_PREFIX3 = "assets://";

    public static final String[] ASSET_PREFIXES = {ASSET_PREFIX, ASSET_PREFIX2, ASSET_PREFIX3};

    /**
     * The buffer size to use for reading.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Extracts the contents of an archive to the given directory.
     *
     * @param archive The zip file to extract.
     * @param destination The directory into which to extract files.
     * @throws IOException if something goes wrong.
     */
    public static void unzip(File archive, File destination) throws IOException {
        Log.d(TAG, "Unzipping '" + archive + "' to '" + destination + "'.");
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));

        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            // Comparing canonical paths stops entries such as "../x" from writing outside the
            // destination; the separator check stops a sibling folder like "dest2" from matching
            // "dest".
            String destinationPath = destination.getCanonicalPath();
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File destinationFile = new File(destination, zipEntry.getName());
                // Refuse entries that would end up outside the destination directory
                String destinationFilePath = destinationFile.getCanonicalPath();
                if (!destinationFilePath.equals(destinationPath)
                        && !destinationFilePath.startsWith(destinationPath + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
                }
                File destinationFileDirectory = zipEntry.isDirectory() ? destinationFile : destinationFile.getParentFile();
                // Parent directories are created on demand because archives do not always list
                // directory entries before the files in them.
                if (!destinationFileDirectory.isDirectory() && !destinationFileDirectory.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: "
                            + destinationFileDirectory.getAbsolutePath());
                }
                if (!zipEntry.isDirectory()) {
                    FileOutputStream outputStream = new FileOutputStream(destinationFile);
                    try {
                        int count;
                        // read on the zip stream returns -1 at the end of the current entry, so
                        // this copies exactly one entry per pass.
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }
                    } finally {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } finally {
            try {
                zipInputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes the given file. If the given file is a directory it recursively deletes all files in that directory and then the directory itself.
     *
     * @param fileOrDirectory The file or directory to delete.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null if the directory cannot be read, which throws here. Delete
            // failures are not reported.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        Log.v(TAG, "Deleting '" + fileOrDirectory + "'.");
        fileOrDirectory.delete();
    }

    /**
     * Copies an input stream to a file.
     *
     * @param in The InputStream.
     * @param directory The directory to copy to.
     * @param fileName The name of the file to copy to.
     * @param overwrite Whether or not to overwrite existing files.
     * @throws IOException if something goes wrong.
     */
    public static File copyFile(InputStream in, File directory, String fileName, boolean overwrite) throws IOException {
        Log.v(TAG, "Copying file '" + fileName + "' from '" + in + "' to '" + directory + "'.");

        // Fails only when the directory is missing and cannot be created; an existing plain file
        // with that name passes this check.
        if (!(directory.exists() || directory.mkdirs())) {
            throw new FileNotFoundException("Failed to ensure directory: '" + directory.getAbsolutePath() + "'.");
        }

        File file = new File(directory, fileName);

        if (file.exists()) {
            if (!overwrite) {
                Log.v(TAG, "'" + file + "' exists; skipping");
                // The existing file is returned without reading the stream, which is closed here too.
                in.close();
                return file;
            }
            Log.v(TAG, "'" + file + "' exists; overwriting.");
            if (!file.delete()) {
                throw new IOException("Failed to delete '" + file + "'.");
            }
        }

        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file;
        } finally {
            try {
                // The input stream is closed here in all cases, so callers must not reuse it. A
                // failure closing it skips closing the output.
                in.close();
                out.flush();
                out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copy a File to another file or directory
     *
     * @param file      The File
     * @param directory The directory
     * @param overwrite Whether or not to overwrite existing files.
     * @return The file
     * @throws IOException if something goes wrong.
     */
    public static File copyFile(File file, File directory, boolean overwrite) throws IOException {
        return FileUtils.copyFile(new FileInputStream(file), directory, file.getName(), overwrite);
    }
    
    /**
     * Returns if the url given points to a file in the assets directory.
     * @param url The URL to check
     * @return Whether the URL starts with one of the asset prefixes
     */
    public static boolean isAssetsUrl(String url) {
	boolean isAsset = false;
	for (String prefix : ASSET_PREFIXES) {
		if ( url.startsWith(prefix)) {
			isAsset = true;
			break; 
		}
	}
	return isAsset; 
    }
    
    /**
	 * Open a file from the assets. This is a helper function to process the file URL and
	 * read the Java InputStream. 
	 * 
	 * @param assets The AssetManager
	 * @param assetUrl The URL to read
	 * @return the inputstream of the asset 
	 */
	public static InputStream openFromAssets(AssetManager assets, String assetUrl) throws IOException {
		for (String prefix : ASSET_PREFIXES) {
			if ( assetUrl.startsWith(prefix)) {
				// Removes every occurrence of the prefix, not only the leading one, leaving a path
				// relative to the assets folder.
				assetUrl = assetUrl.replace(prefix,"");
			}
		}
		return assets.open(assetUrl);
	}

    /**
     * Copies an asset file to the given target directory.
     * 
     * @param url The url of the asset
     * @param assets The AssetManager
     * @param targetDirectory The target directory to copy to.
     * @param overwrite Whether or not to overwrite existing files.
     * @throws IOException if something goes wrong.
     */
    public static File copyAsset(String url, AssetManager assets, File targetDirectory, boolean overwrite) throws IOException {
        // The target file is named after the last path segment of the url, so assets in different
        // folders with the same name overwrite or skip each other.
        String filename = Uri.parse(url).getLastPathSegment();
        return copyFile(openFromAssets(assets,url), targetDirectory, filename, overwrite);
    }

    /**
     * Move a single file from the source to the given destination.
     *
     * @param source The file to move.
     * @param destination The destination file to move to, which may be a directory.
     * @param overwrite Whether or not to overwrite existing files.
     * @throws IOException If something goes wrong.
     */
    public static void moveFile(File source, File destination, boolean overwrite) throws IOException {
        Log.v(TAG, "Moving '" + source + "' to '" + destination + "'.");

        if (destination.isDirectory()) {
            File newDestination = new File(destination, source.getName());
            Log.v(TAG, "'" + destination + "' is a directory, adjusting to '" + newDestination + "'.");
            destination = newDestination;
        }

        if (destination.exists()) {
            if (!overwrite) {
                Log.v(TAG, "'" + destination + "' exists; skipping.");
                return;
            }
            Log.v(TAG, "'" + destination + "' exists; overwriting");
            if (!destination.delete()) {
                throw new IOException("Failed to delete '" + destination + "'.");
            }
        }

        // Creates the parent folders of the destination before renaming; renameTo fails across
        // file systems, which is reported as an IOException.
        new File(destination.getParent()).mkdirs();

        if (!source.renameTo(destination)) {
            throw new IOException("Failed to move '" + source + "' to '" + destination + "'.");
        }
    }

    /**
     * Copy the contents of one file to another. If the file is a directory the directory including its contents is copied.
     *
     * @param source The path to the file or directory to copy.
     * @param destination The destination file to copy to.
     * @param overwrite Whether or not to overwrite existing files.
     * @throws IOException If something goes wrong.
     */
    public static void copyFiles(File source, File destination, boolean overwrite) throws IOException {
        if (source.isDirectory()) {
            for (File child : source.listFiles()) {
                // The destination mirrors the source tree; a single file is copied to the
                // destination path itself.
                copyFiles(child, new File(destination, child.getName()), overwrite);
            }
        } else {
            copyFile(new FileInputStream(source), destination.getParentFile(), destination.getName(), overwrite);
        }
    }

    /**
     * Move the contents of one file to another. If the file is a directory the directory including its contents is moved.
     *
     * @param source The path to the file or directory to move.
     * @param destination The destination file to move to.
     * @param overwrite Whether or not to overwrite existing files.
     * @throws IOException If something goes wrong.
     */
    public static void moveFiles(File source, File destination, boolean overwrite) throws IOException {
        if (source.isDirectory()) {
            for (File child : source.listFiles()) {
                moveFiles(child, new File(destination, child.getName()), overwrite);
            }
        } else {
            moveFile(source, destination, overwrite);
        }
    }
}
