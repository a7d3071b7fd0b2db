// Stand-in for the device's media store (the host's part, absent under Robolectric): a provider for
// MediaStore.AUTHORITY that lists the picture files under external storage as they are on disk, oldest
// first as a media store adds them, and answers the scanner's "scan_file" call with the file's Uri.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	// the pictures under external storage, oldest first; a row's _id is its place in this list plus 1
	private static List<File> pictures() {
		List<File> pictures = new ArrayList<File>();
		collect(Environment.getExternalStorageDirectory(), pictures);
		Collections.sort(pictures, new Comparator<File>() {
			public int compare(File a, File b) {
				int byTime = Long.compare(a.lastModified(), b.lastModified());
				return byTime != 0 ? byTime : a.getPath().compareTo(b.getPath());
			}
		});
		return pictures;
	}

	private static void collect(File folder, List<File> pictures) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, pictures);
			} else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
				pictures.add(file);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		List<File> pictures = pictures();
		for (int i = 0; i < pictures.size(); i++) {
			File file = pictures.get(i);
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) {
				if (projection[c].equals(MediaStore.Images.Media._ID)) {
					row[c] = i + 1;
				} else if (projection[c].equals(MediaStore.Images.Media.DATA)) {
					row[c] = file.getAbsolutePath();
				} else if (projection[c].equals(MediaStore.Images.Media.DISPLAY_NAME)) {
					row[c] = file.getName();
				} else if (projection[c].equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) {
					row[c] = file.getParentFile().getName();
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	// MediaScannerConnection.scanFile ends here, through MediaStore.scanFile
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		Bundle out = new Bundle();
		int id = pictures().indexOf(new File(arg)) + 1;
		if (id > 0) {
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), id));
		}
		return out;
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
