/*
 * Opens the app's SQLite database through ORMLite and creates a table for each model class in a
 * static registry. Classes must be registered before the database is first created or upgraded,
 * since both callbacks walk only the classes registered at that moment. Any version change drops
 * and recreates every registered table, discarding its rows.
 */
package com.norrarix.bike.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DbHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Used as the database file name, which the one-argument constructor opens at version 1.
     */
    private static final String TABLE_NAME = "defaultdb.sqlite";

    private static final Map<String, Class<?>> tableClasses = new HashMap<>();

    public static Map<String, Class<?>> getTableClasses() {
        return tableClasses;
    }

    public DbHelper(Context context) {
        super(context, TABLE_NAME, null, 1);
    }

    public DbHelper(Context context, String dbName, int dbVersion) {
        super(context, dbName, null, dbVersion);
    }

    @SuppressLint("DefaultLocale")
    public static void register(Class<?> clazz) {
        // A class already present under any key is skipped. Two classes whose simple names match
        // ignoring case share one key, and the later one replaces the earlier.
        if (!tableClasses.values().contains(clazz)) {
            tableClasses.put(clazz.getSimpleName().toLowerCase(Locale.ENGLISH), clazz);
        }
    }

    public static DbHelper setupDb(Context context) {
        return new DbHelper(context);
    }

    public static DbHelper setupDb(Context context, String dbName, int dbVersion) {
        return new DbHelper(context, dbName, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // One failing table ends the loop, so later classes get no table; the exception is only
        // printed.
        try {
            for (Class<?> tc : tableClasses.values()) {
                TableUtils.createTableIfNotExists(connectionSource, tc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlDbtabase, ConnectionSource connectionSource, int oldDbVersion, int newDbVersion) {
        try {
            for (Class<?> tc : tableClasses.values()) {
                TableUtils.dropTable(connectionSource, tc, true);
            }
            onCreate(sqlDbtabase, connectionSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
