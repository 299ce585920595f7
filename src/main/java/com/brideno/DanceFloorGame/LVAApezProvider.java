/*
 * Maps a content URI to a readable file: the URI path names a zip entry, which getEntryFile
 * extracts from the expansion zip into the cache folder, and both open methods hand that file out
 * read-only. The zip's name is built from the installed version code, so a new version reads a new
 * zip and fills a new cache subfolder. Subclasses supply only the authority.
 */
package com.brideno.DanceFloorGame;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves content://<authority>/<name> as the bytes of entry <name> in the app's expansion zip,
 * main.<versionCode>.<package>.obb in the app's OBB folder. An entry is copied once into the cache
 * folder, so that the player gets a file it can seek in.
 */
public abstract class LVAApezProvider extends ContentProvider {

	/**
	 * The authority the subclass is registered under; nothing in this class calls it.
	 */
	public abstract String getAuthority();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The requested mode is ignored, so callers always get a read-only descriptor.
		return ParcelFileDescriptor.open(getEntryFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		File entryFile = getEntryFile(uri);
		// Starts at offset 0 and spans the extracted file's full length, so the descriptor covers
		// the whole entry.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(entryFile, ParcelFileDescriptor.MODE_READ_ONLY), 0, entryFile.length());
	}

	File getExpansionFile() throws FileNotFoundException {
		Context context = getContext();
		try {
			// Any failure here, such as the package lookup failing, becomes FileNotFoundException,
			// the only checked exception the open methods may throw.
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			return new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
		} catch (Exception e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	File getEntryFile(Uri uri) throws FileNotFoundException {
		String entryName = uri.getPath().substring(1);
		File expansionFile = getExpansionFile();
		Log.d("BRIDENO", "LVAApezProvider - " + entryName + " from " + expansionFile);

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(expansionFile);
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry == null) {
				throw new FileNotFoundException("No entry " + entryName + " in " + expansionFile);
			}

			// The zip's own name becomes a cache folder, e.g. cache/main.12.pkg.obb/clips/a.mp4,
			// so entries of different versions never share a path.
			File entryFile = new File(getContext().getCacheDir(), expansionFile.getName() + "/" + entryName);
			// Extracts only when no copy exists or its length differs from the entry's
			// uncompressed size, e.g. a partial copy left by an interrupted write.
			if (!entryFile.exists() || entryFile.length() != entry.getSize()) {
				entryFile.getParentFile().mkdirs();
				InputStream input = zipFile.getInputStream(entry);
				OutputStream output = new FileOutputStream(entryFile);
				byte[] data = new byte[8192];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.close();
				input.close();
			}
			return entryFile;
		} catch (FileNotFoundException e) {
			// Rethrown unchanged so the missing-entry message is not wrapped by the IOException
			// branch below.
			throw e;
		} catch (IOException e) {
			// Other I/O errors are turned into FileNotFoundException to fit the open methods'
			// signature.
			throw new FileNotFoundException(e.toString());
		} finally {
			try {
				if (zipFile != null) {
					// The zip is closed on every path; the extracted file stays in the cache for
					// the next request.
					zipFile.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only file access is served; this and the other table operations return null or 0.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
