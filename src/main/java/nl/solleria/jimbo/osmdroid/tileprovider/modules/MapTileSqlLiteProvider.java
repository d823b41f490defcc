/*
 * Serves map tiles to osmdroid from a list of IArchiveFile databases without using the network.
 * osmdroid runs TileLoader instances on this module's worker threads. Each load checks for a tile
 * source and external storage, asks getInputStream for the first archive that holds the tile, and
 * decodes the bytes with the current tile source. Only the constructor fills the archive list,
 * while setTileSource can swap the tile source, which each load reads afresh.
 */
package nl.solleria.jimbo.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

public class MapTileSqlLiteProvider extends MapTileFileStorageProviderBase {


    private static final String TAG = "jimbo.tiles";
    private final static boolean DEBUGMODE = true;

    // ===========================================================
    // Fields
    // ===========================================================

    private final ArrayList<IArchiveFile> mArchiveFiles = new ArrayList<IArchiveFile>();
    protected ITileSource mTileSource;

    // ===========================================================
    // Constructors
    // ===========================================================

    public MapTileSqlLiteProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource,
                                  final IArchiveFile[] pArchives) {
        // The base class takes these as its worker thread pool size (64) and its pending request
        // queue size (60).
        super(pRegisterReceiver, 64, 60);
        this.mTileSource = pTileSource;
        // add the provided archives to the list, in reverse order
        if (pArchives != null) {
            // The last archive passed is searched first; for example, archives {a, b} are tried as
            // b, then a.
            for (int i = pArchives.length - 1; i >= 0; i--) {
                mArchiveFiles.add(pArchives[i]);
            }
        }

    }

    public MapTileSqlLiteProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource) {
        this(pRegisterReceiver, pTileSource, null);
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    @Override
    protected String getName() {
        return "File Archive Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "filearchive";
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader();
    }

    @Override
    public int getMinimumZoomLevel() {
        // Without a tile source this returns 23 and getMaximumZoomLevel returns 0, so no zoom
        // level falls in the range.
        return mTileSource != null ? mTileSource.getMinimumZoomLevel() : 23;
    }

    @Override
    public int getMaximumZoomLevel() {
        return mTileSource != null ? mTileSource.getMaximumZoomLevel() : 0;
    }

    @Override
    public void setTileSource(final ITileSource pTileSource) {
        mTileSource = pTileSource;
    }

    /**
     * Synchronized, so concurrent loader threads query the archives one at a time. Returns the
     * stream of the first archive that has the tile, or null if none does.
     */
    private synchronized InputStream getInputStream(final MapTile pTile) {
        for (final IArchiveFile file : mArchiveFiles) {

            final InputStream in = file.getInputStream(mTileSource, pTile);
            if (DEBUGMODE) {
                if (in != null) Log.d(TAG, "Found tile " + pTile + " in " + file);
            }
            if (in != null) {
                return in;
            }
        }

        return null;
    }


    private class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        public Drawable loadTile(final MapTileRequestState pState) {

            // With no tile source the bytes could not be decoded, so the load gives up before
            // touching the archives.
            if (mTileSource == null) {
                return null;
            }

            final MapTile pTile = pState.getMapTile();
            if (!isSdCardAvailable()) {

                // If external storage is unavailable, the archives won't work
                if (DEBUGMODE) {
                    Log.d(TAG,"No sdcard - do nothing for tile: " + pTile);
                }
                return null;
            }

            InputStream inputStream = null;
            try {
                inputStream = getInputStream(pTile);


                if (inputStream != null) {

                    if (DEBUGMODE) {
                        Log.d(TAG, "Use tile from archive: " + pTile);
                    }
                    // The tile source turns the raw image bytes into a Drawable, and the finally
                    // block closes the stream after decoding.
                    final Drawable drawable = mTileSource.getDrawable(inputStream);
                    return drawable;
                } else {
                    // Don't log failed lookups as an error
                    return null;
                }

            } catch (final Throwable e) {
                // Any failure, including a decode error, is logged, and the method falls through
                // to return null, the same result as a missing tile.
                Log.e(TAG, "Error loading tile", e);
            } finally {
                if (inputStream != null) {
                    StreamUtils.closeStream(inputStream);
                }
            }

            return null;
        }
    }

}
