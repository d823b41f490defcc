/*
 * Builds an osmdroid tile provider chain that starts with one local tile database, opened either
 * as an MBTiles file or through SqlLiteTileArchive. After it come osmdroid's filesystem cache,
 * file archive and network download providers. The three shorter constructors fill in the default
 * tile source and a SimpleRegisterReceiver, then delegate to the full one. The opened database is
 * kept in a field so closeSources can release it, and detach calls closeSources after the
 * superclass has torn down the chain.
 */
package nl.solleria.jimbo.osmdroid.tileprovider;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import nl.solleria.jimbo.osmdroid.tileprovider.modules.MapTileSqlLiteProvider;
import nl.solleria.jimbo.osmdroid.tileprovider.modules.SqlLiteTileArchive;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapArchiveTileProviderBasic extends MapTileProviderArray implements IMapTileProviderCallback {

    /**
     * The constructor sets only one of these two fields, chosen by isMbTiles, and the other stays
     * null; closeSources relies on that.
     */
    private MBTilesFileArchive mbTilesArchive;
    private SqlLiteTileArchive sqlLiteArchive;

    public MapArchiveTileProviderBasic(final Context pContext, final String tilesPath) {
        this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE, tilesPath, false);
    }

    public MapArchiveTileProviderBasic(final Context pContext, final String tilesPath, final boolean isMbTiles) {
        this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE, tilesPath, isMbTiles);
    }

    public MapArchiveTileProviderBasic(final Context pContext, final ITileSource pTileSource, final String tilesPath, final boolean isMbTiles) {
        this(pContext, new SimpleRegisterReceiver(pContext), pTileSource, tilesPath, isMbTiles);
    }

    public MapArchiveTileProviderBasic(final Context pContext, final IRegisterReceiver pRegisterReceiver,
                                       final ITileSource pTileSource, final String tilesPath, final boolean isMbTiles) {
        super(pTileSource, pRegisterReceiver);


        // If the database cannot be opened, the error is only logged and the chain is built
        // without it, so tiles then come only from the cache, the archives or the network.
        try {
            final IArchiveFile[] archives = new IArchiveFile[1];
            if (isMbTiles) {
                mbTilesArchive = MBTilesFileArchive.getDatabaseFileArchive(new File(tilesPath));
                archives[0] = mbTilesArchive;
            } else {
                sqlLiteArchive = SqlLiteTileArchive.getDatabaseFileArchive(new File(tilesPath));
                archives[0] = sqlLiteArchive;
            }

            final MapTileSqlLiteProvider archiveProvider = new MapTileSqlLiteProvider(pRegisterReceiver, pTileSource, archives);
            // The database is added before the other providers, so it is consulted ahead of them
            // for each tile.
            mTileProviderList.add(archiveProvider);
        } catch (final Exception ex) {
            Log.e("MapArchiveTileProvider", "Error adding archive to tile provider list", ex);
        }




        // The downloader gets this writer, so downloaded tiles are saved to the cache that the
        // filesystem provider reads.
        final TileWriter tileWriter = new TileWriter();

        // local
        final MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, pTileSource);
        mTileProviderList.add(fileSystemProvider);

        // archive
        final MapTileFileArchiveProvider archiveProvider = new MapTileFileArchiveProvider(pRegisterReceiver, pTileSource);
        mTileProviderList.add(archiveProvider);

        // download
        final MapTileDownloader downloaderProvider = new MapTileDownloader(pTileSource, tileWriter, new NetworkAvailabliltyCheck(pContext));
        mTileProviderList.add(downloaderProvider);
    }


    /**
     * Closes whichever archive the constructor opened. The null checks cover the unused archive
     * type and a failed open.
     */
    public void closeSources() {
        if (sqlLiteArchive != null) {
            sqlLiteArchive.close();
        }
        if (mbTilesArchive != null) {
            mbTilesArchive.close();
        }
    }

    @Override
    public void detach() {
        super.detach();
        closeSources();
    }

}
