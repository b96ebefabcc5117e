package com.sylatia.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.sylatia.sdk.model.FetchUserFromProvider;

import org.robolectric.Robolectric;

/**
 * STAND-IN for the master app's user provider, a billing service that can't be had here. It
 * answers unpaid: no signed-in user, until a test's own call to setUser gives one. Nothing else
 * sets a user; the example never does.
 */
public class MasterAppUserProvider extends ContentProvider {

    private Object[] mUser;

    /**
     * Registers a new provider, with no user, under the master app's authority.
     */
    public static MasterAppUserProvider install() {
        return Robolectric.setupContentProvider(MasterAppUserProvider.class,
                FetchUserFromProvider.USER_URI.getAuthority());
    }

    public void setUser(String userId, String familyId, boolean access) {
        mUser = new Object[]{userId, familyId, access ? 1 : 0};
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{FetchUserFromProvider.COLUMN_USER_ID,
                FetchUserFromProvider.COLUMN_FAMILY_ID, FetchUserFromProvider.COLUMN_ACCESS});
        if (mUser != null && FetchUserFromProvider.USER_URI.equals(uri)) {
            cursor.addRow(mUser);
        }
        return cursor;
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
