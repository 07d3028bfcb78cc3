package com.telnevia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the system media store (authority "media"), which Robolectric does not provide:
 * it keeps one row per inserted path (MediaColumns.DATA) and opens that path, creating its folders,
 * for the row's uri. Register it with Robolectric.buildContentProvider(FakeMediaStore.class).create("media").
 */
public class FakeMediaStore extends ContentProvider {
	public final Map<Long, String> paths = new HashMap<Long, String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = paths.size() + 1;
		paths.put(id, values.getAsString(MediaStore.MediaColumns.DATA));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = paths.get(ContentUris.parseId(uri));
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
