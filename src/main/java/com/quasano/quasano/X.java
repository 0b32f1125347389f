/*
 * Content provider whose only working operation is opening bundled assets by name. Delete and
 * update report zero rows, and insert, getType and the plain query return null.
 */
package com.quasano.quasano;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

public class X extends ContentProvider {
    public X() {
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    // Serves bundled assets, addressed by the last path segment of the URI
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetManager am = getContext().getAssets();
        // Only the final segment is used: a URI whose path is /a/b.png asks for asset b.png at the
        // root of the assets folder, not a/b.png.
        String name = uri.getLastPathSegment();
        // A URI without any path segments has no asset name and is rejected at once.
        if (name == null)
            throw new FileNotFoundException();
        AssetFileDescriptor afd = null;
        try {
            // openFd needs the asset stored uncompressed in the package. If an IOException occurs
            // it is printed and the asset is reported as not found.
            afd = am.openFd(name);
        } catch (IOException e) {
            e.printStackTrace();
            // The asset name becomes the exception message, so callers can tell which asset
            // failed.
            throw new FileNotFoundException(name);
        }
        return afd;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder, @Nullable CancellationSignal cancellationSignal) {
        // ContentProvider's default version forwards to the five-argument query above, so this
        // also returns null and ignores the cancellation signal.
        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }
}
