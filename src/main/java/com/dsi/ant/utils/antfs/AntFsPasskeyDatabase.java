/*
 * Stores one passkey per ANT-FS client in an SQLite table, where a client is identified by its
 * manufacturer id, device type, device number and serial number. open() must come before
 * insertOrUpdatePasskey, getPasskey or invalidatePasskey, since all three use mDatabase, and
 * close() sets it back to null. Lookups and deletes share one four-column selection whose
 * arguments clientSelectionArgs builds. A UNIQUE constraint on those four columns limits each
 * client to a single row.
 */
package com.dsi.ant.utils.antfs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the passkeys of paired ANT-FS clients in an SQLite database among the app's data, one
 * row per client.
 */
public class AntFsPasskeyDatabase implements IAntFsPasskeyDatabase
{
    private static final String DATABASE_NAME = "antfs_passkeys.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "passkeys";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PASSKEY = "passkey";
    private static final String COLUMN_MANUFACTURER_ID = "manufacturer_id";
    private static final String COLUMN_DEVICE_TYPE = "device_type";
    private static final String COLUMN_DEVICE_NUMBER = "device_number";
    private static final String COLUMN_SERIAL_NUMBER = "serial_number";

    /**
     * Four placeholders that clientSelectionArgs fills in this same order; changing the order in
     * one place and not the other would match the wrong columns.
     */
    private static final String CLIENT_SELECTION = COLUMN_MANUFACTURER_ID + " = ? AND "
            + COLUMN_DEVICE_TYPE + " = ? AND " + COLUMN_DEVICE_NUMBER + " = ? AND "
            + COLUMN_SERIAL_NUMBER + " = ?";

    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public AntFsPasskeyDatabase(Context context)
    {
        // SQLiteOpenHelper creates the file on the first getWritableDatabase and runs onCreate
        // only if the file does not exist yet.
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // The UNIQUE constraint is what makes CONFLICT_REPLACE in insertOrUpdatePasskey
                // replace a client's row; without it rows would pile up and getPasskey would
                // return only the first.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_PASSKEY + " BLOB NOT NULL, "
                        + COLUMN_MANUFACTURER_ID + " INTEGER NOT NULL, "
                        + COLUMN_DEVICE_TYPE + " INTEGER NOT NULL, "
                        + COLUMN_DEVICE_NUMBER + " INTEGER NOT NULL, "
                        + COLUMN_SERIAL_NUMBER + " INTEGER NOT NULL, "
                        + "UNIQUE (" + COLUMN_MANUFACTURER_ID + ", " + COLUMN_DEVICE_TYPE + ", "
                        + COLUMN_DEVICE_NUMBER + ", " + COLUMN_SERIAL_NUMBER + "))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
    }

    @Override
    public void open()
    {
        // Opening may create the table on first use, and the later calls depend on this having
        // run.
        mDatabase = mHelper.getWritableDatabase();
    }

    @Override
    public void close()
    {
        // Closing the helper closes the database it opened, so open() must run again before
        // further use.
        mHelper.close();
        mDatabase = null;
    }

    @Override
    public void insertOrUpdatePasskey(PasskeyInfo passkeyInfo)
    {
        // SQLite's REPLACE deletes the old row and inserts a new one, so a client's row gets a new
        // _id each time its passkey is saved.
        ContentValues values = new ContentValues();
        values.put(COLUMN_PASSKEY, passkeyInfo.antFsPasskey);
        values.put(COLUMN_MANUFACTURER_ID, passkeyInfo.antFsManufacturerId);
        values.put(COLUMN_DEVICE_TYPE, passkeyInfo.antFsDeviceType);
        values.put(COLUMN_DEVICE_NUMBER, passkeyInfo.antDeviceNumber);
        values.put(COLUMN_SERIAL_NUMBER, passkeyInfo.antFsSerialNumber);
        // The client's earlier row, if any, is replaced.
        mDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public PasskeyInfo getPasskey(int antFsManufacturerId, int antFsDeviceType, int antDeviceNumber,
                                  long antFsSerialNumber)
    {
        // Only the id and the passkey are read, at indexes 0 and 1; the identity fields of the
        // result come from the arguments, which the row matched.
        Cursor cursor = mDatabase.query(TABLE, new String[] {COLUMN_ID, COLUMN_PASSKEY},
                CLIENT_SELECTION,
                clientSelectionArgs(antFsManufacturerId, antFsDeviceType, antDeviceNumber, antFsSerialNumber),
                null, null, null);
        try
        {
            // With the UNIQUE constraint, at most one row can match, so an empty cursor means the
            // client has no stored passkey.
            if (!cursor.moveToFirst())
            {
                return null;
            }
            return new PasskeyInfo(cursor.getLong(0), cursor.getBlob(1), antFsManufacturerId,
                    antFsDeviceType, antDeviceNumber, antFsSerialNumber);
        }
        finally
        {
            // Runs on the null return as well, so no path leaves the cursor open.
            cursor.close();
        }
    }

    @Override
    public void invalidatePasskey(PasskeyInfo passkeyInfo)
    {
        // Matches on the four identity fields only, so the client's row is deleted even if it was
        // replaced since passkeyInfo was read.
        mDatabase.delete(TABLE, CLIENT_SELECTION,
                clientSelectionArgs(passkeyInfo.antFsManufacturerId, passkeyInfo.antFsDeviceType,
                        passkeyInfo.antDeviceNumber, passkeyInfo.antFsSerialNumber));
    }

    private static String[] clientSelectionArgs(int antFsManufacturerId, int antFsDeviceType,
                                                int antDeviceNumber, long antFsSerialNumber)
    {
        // The serial number is formatted as a long so values above the int range keep their
        // digits; SQLite converts these text arguments to numbers when comparing them with the
        // INTEGER columns.
        return new String[] {Integer.toString(antFsManufacturerId), Integer.toString(antFsDeviceType),
                Integer.toString(antDeviceNumber), Long.toString(antFsSerialNumber)};
    }
}
