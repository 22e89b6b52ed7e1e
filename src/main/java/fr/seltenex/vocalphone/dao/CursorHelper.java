package fr.seltenex.vocalphone.dao;

import android.database.Cursor;

/**
 * Reads a cursor column, giving null for a NULL column.
 */
public final class CursorHelper {

    public static Integer getInt(Cursor c, int index) {
        return c.isNull(index) ? null : c.getInt(index);
    }

    public static String getString(Cursor c, int index) {
        return c.isNull(index) ? null : c.getString(index);
    }

    public static Double getDouble(Cursor c, int index) {
        return c.isNull(index) ? null : c.getDouble(index);
    }
}
