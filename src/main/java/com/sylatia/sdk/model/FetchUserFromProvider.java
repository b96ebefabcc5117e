package com.sylatia.sdk.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the signed-in user from the master app's content provider.
 */
public class FetchUserFromProvider {

    public static final Uri USER_URI = Uri.parse("content://com.multiscription.app.provider/user");

    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_FAMILY_ID = "familyId";
    public static final String COLUMN_ACCESS = "access";

    /**
     * Returns null when the master app, or a user signed in to it, is absent. access is read as
     * an int column, 1 for true.
     */
    public static User getUser(Context context) {
        Cursor cursor = context.getContentResolver().query(USER_URI, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User();
            user.userId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_ID));
            user.familyId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FAMILY_ID));
            user.access = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCESS)) == 1;
            return user;
        } finally {
            cursor.close();
        }
    }
}
