/*
 * Reads map tile images from a read-only SQLite database whose tiles table holds an image blob
 * keyed by col, row and zoom. getDatabaseFileArchive opens the file and wraps the handle.
 * getInputStream runs one query per tile and copies the blob into memory, and close releases the
 * handle.
 */
package nl.solleria.jimbo.osmdroid.tileprovider.modules;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Set;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class SqlLiteTileArchive implements IArchiveFile {

	private static final String TAG = "sqliteTileArchive";
	public static final String TABLE_TILES = "tiles";


	public static final String COL_TILES_TILE_DATA    = "image";

	private SQLiteDatabase mDatabase;

	@Override
	public void init(File aFile) throws Exception {
		// Opens the file with the same read-only, no-localized-collator flags as
		// getDatabaseFileArchive.
		mDatabase=SQLiteDatabase.openDatabase(aFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	@Override
	public Set<String> getTileSources() {
		// Returns null rather than a set of names, and getInputStream ignores the tile source it
		// is given.
		return null;
	}

	private SqlLiteTileArchive(final SQLiteDatabase base) {
		mDatabase=base;
	}

	/**
	 * Throws SQLiteException if the file cannot be opened. Because the constructor is private,
	 * callers create instances through this method.
	 */
	public static SqlLiteTileArchive getDatabaseFileArchive(final File pFile) throws SQLiteException {
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(pFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		return new SqlLiteTileArchive(db);
	}

	/**
	 * Returns an InputStream for the tile, or null if not found
	 */
	@Override
	public InputStream getInputStream(final ITileSource pTileSource, final MapTile pTile) {
		try {
			InputStream ret=null;

			//TODO add in filter for source
			final String[] tile = new String[] { COL_TILES_TILE_DATA };
			// The tile's x, y and zoom fill the col, row and zoom placeholders in that order; tile
			// x=5, y=7, zoom 3 gives the arguments "5", "7", "3".
			final String[] xyz = new String[] {Integer.toString(pTile.getX()), Integer.toString(pTile.getY()),Integer.toString(pTile.getZoomLevel())};
			final Cursor cur = mDatabase.query(TABLE_TILES, tile, "col=? and row=? and zoom=?", xyz, null, null, null);
			try {
				// If several rows match, only the first is used.
				if (cur.getCount()!=0) {
					cur.moveToFirst();
					ret=new ByteArrayInputStream(cur.getBlob(0));
				}
			} finally {
				cur.close();
			}

			if (ret!=null)
				return ret;
		} catch (final Throwable e) {

			// Query errors are logged as warnings and reported as a missing tile by returning
			// null.
			Log.w(TAG, "Error getting db stream: " + pTile, e);
		}
		return null;
	}

	@Override
	public String toString() {
		return "DatabaseFileArchive [mDatabase=" + mDatabase.getPath() + "]";
	}


	@Override
	public void close() {
		if (mDatabase!=null) mDatabase.close();
	}
}
