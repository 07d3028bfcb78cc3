package com.telnevia.utils;

import android.content.ContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MediaFile {
	public MediaFile(ContentResolver contentResolver, File file) {}
	public OutputStream write() throws IOException { throw new IOException("skeleton"); }
}
