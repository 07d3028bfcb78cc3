package com.telnevia.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file the app can't open itself through the media store, which owns shared storage.
 */
public class MediaFile {
	private final ContentResolver contentResolver;
	private final File file;

	public MediaFile(ContentResolver contentResolver, File file) {
		this.contentResolver = contentResolver;
		this.file = file;
	}

	/** Adds a media store entry for the file's path and opens it for writing from the start. */
	public OutputStream write() throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		Uri uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
		if (uri == null) {
			throw new IOException("no media store entry for " + file);
		}
		return contentResolver.openOutputStream(uri);
	}
}
