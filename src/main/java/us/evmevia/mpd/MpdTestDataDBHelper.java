/*
 * Keeps measured tests in a local SQLite database with two tables: one header row per test in
 * mpd_tests and any number of reading rows in mpd_readings, linked to the header by its priKey.
 * Callers name a test by device ID, timestamp and name (TestID), so each lookup, update and delete
 * first matches those three columns and only then uses the key to reach the readings. addTest
 * validates the header and checks for an existing copy, may block the caller on a UI-thread dialog
 * asking whether to overwrite, and then inserts the header and readings in one transaction. Each
 * database method opens its own handle and closes it before returning.
 */
package us.evmevia.mpd;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

public class MpdTestDataDBHelper extends SQLiteOpenHelper {

    /**
     * Activity that supplies the sort settings read by getOrderByClause and hosts the overwrite
     * dialog; the database itself is opened on the application context.
     */
    private MainActivity mRoot;

    public MpdTestDataDBHelper(MainActivity activity) {
        // SQLiteOpenHelper creates or upgrades the file lazily, on the first getReadableDatabase
        // or getWritableDatabase call, not here.
        super(MainActivity.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mRoot = activity;
    }
    
    //
    // DATABASE CONSTANTS
    //

    public static final String TAG = MpdTestDataDBHelper.class.getName();

    public static final String DATABASE_NAME = "MpdTestData.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on a database stored under a lower
     * version, which drops both tables and with them every stored test.
     */
    private static final int DATABASE_VERSION = 8;

    public static final String MPD_TESTS_TABLE_NAME = "mpd_tests";
    /**
     * Declared INTEGER PRIMARY KEY, so it is SQLite's rowid and is the value insertOrThrow returns
     * in addTest.
     */
    public static final String MPD_TESTS_COLUMN_PRI_KEY = "priKey";
    public static final String MPD_TESTS_COLUMN_MPD_ID = "mpdId";
    public static final String MPD_TESTS_COLUMN_IS_UPLOADED = "isUploaded";
    public static final String MPD_TESTS_COLUMN_FW_VERSION = "mpdFWVersion";
    public static final String MPD_TESTS_COLUMN_HW_VERSION = "mpdHWVersion";
    public static final String MPD_TESTS_COLUMN_APP_VERSION_CODE = "appVersion";
    public static final String MPD_TESTS_COLUMN_APP_VERSION_NAME = "appVersionName";
    public static final String MPD_TESTS_COLUMN_TEST_ID = "id";
    /**
     * Stored as INTEGER and read back with getInt, so a timestamp must fit in an int to survive a
     * round trip.
     */
    public static final String MPD_TESTS_COLUMN_TIMESTAMP = "performedDate";
    public static final String MPD_TESTS_COLUMN_TEST_NAME = "name";
    public static final String MPD_TESTS_COLUMN_LATITUDE = "latitude";
    public static final String MPD_TESTS_COLUMN_LONGITUDE = "longitude";
    public static final String MPD_TESTS_COLUMN_CYLINDER_TYPE = "cylinderType";
    public static final String MPD_TESTS_COLUMN_INITIAL_MOISTURE = "moistureInitial";
    public static final String MPD_TESTS_COLUMN_FINAL_MOISTURE = "moistureFinal";
    public static final String MPD_TESTS_COLUMN_TOTAL_TEST_TIME = "totalTestTime";
    public static final String MPD_TESTS_COLUMN_READINGS = "readings";
    public static final String MPD_TESTS_COLUMN_NUM_DATA_POINTS = "numDataPoints";

    public static final String MPD_READINGS_TABLE_NAME = "mpd_readings";
    /**
     * Holds the priKey of the owning mpd_tests row; this is the only link between the two tables.
     */
    public static final String MPD_READINGS_COLUMN_TEST_REFERENCE = "testTablePriKeyReference";
    public static final String MPD_READINGS_COLUMN_ELAPSED_TIME = "elapsedTime";
    public static final String MPD_READINGS_COLUMN_TEMPERATURE = "temperature";
    public static final String MPD_READINGS_COLUMN_ATM_PRESSURE = "atmosphericPressure";
    public static final String MPD_READINGS_COLUMN_WATER_PRESSURE = "waterPressure";


    //
    // MODEL OBJECTS
    //

    public class TestData {
        public ContentValues testHeader;        //list of values that go into each column of a single database row
        public ContentValues[] testReadings;    // array of rows for the readings table
    }

    /**
     * Identity of one stored test; the three fields together must match a header row exactly for
     * getFile, markFilesAsUploaded, deleteFiles and the presence checks to find it.
     */
    public class TestID {
        public int mpdId;
        public String testName;
        public int timestamp;

        /**
         * Takes a TestID rather than Object, so it overloads Object.equals; calls through an
         * Object reference, and hash-based collections, still compare by identity.
         */
        public boolean equals(TestID testID) {
            return (mpdId == testID.mpdId) &&
                    (timestamp == testID.timestamp) &&
                    testName.equals(testID.testName);
        }
    }

    /**
     * Outcome of addTest; mTestID is null exactly when the code is INVALID_PARAMETERS, since it
     * holds whatever testIDFromTestHeader returned.
     */
    public class DatabaseOperationResult {
        public TestID mTestID;
        public DatabaseOperationResultCode mResultCode;
    }

    public enum DatabaseOperationResultCode {
        SUCCESS,
        INVALID_PARAMETERS,
        TEST_ALREADY_PRESENT,
        SQL_ERROR
    }


    //
    // DATABASE METHODS
    //

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");

        // Both CREATE TABLE statements commit together, so a failure cannot leave only one of the
        // tables behind.
        db.beginTransaction();

        //define table to store mpd_test information. Each file will store one row

        StringBuilder mpdTestsTableSqlStringBuilder = new StringBuilder(448);

            mpdTestsTableSqlStringBuilder.append("CREATE TABLE ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_TABLE_NAME);
            mpdTestsTableSqlStringBuilder.append("(");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_PRI_KEY);
            // Every other column is INTEGER or TEXT; the header ContentValues handed to addTest
            // must use these names, or insertOrThrow fails with an SQLException.
            mpdTestsTableSqlStringBuilder.append(" INTEGER PRIMARY KEY, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_MPD_ID);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_IS_UPLOADED);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_FW_VERSION);
            mpdTestsTableSqlStringBuilder.append(" TEXT, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_HW_VERSION);
            mpdTestsTableSqlStringBuilder.append(" TEXT, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_APP_VERSION_CODE);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_APP_VERSION_NAME);
            mpdTestsTableSqlStringBuilder.append(" TEXT, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_TIMESTAMP);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_TEST_NAME);
            mpdTestsTableSqlStringBuilder.append(" TEXT, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_LATITUDE);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_LONGITUDE);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_CYLINDER_TYPE);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_INITIAL_MOISTURE);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_FINAL_MOISTURE);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_TOTAL_TEST_TIME);
            mpdTestsTableSqlStringBuilder.append(" INTEGER, ");
            mpdTestsTableSqlStringBuilder.append(MPD_TESTS_COLUMN_NUM_DATA_POINTS);
            mpdTestsTableSqlStringBuilder.append(" INTEGER)");

        String createTestTableStatement = mpdTestsTableSqlStringBuilder.toString();
        db.execSQL(createTestTableStatement);


        //define table to store mpd_test readings. Each reading will store as one row
        StringBuilder mpdReadingsTableSqlStringBuilder = new StringBuilder(256);

            mpdReadingsTableSqlStringBuilder.append("CREATE TABLE ");
            mpdReadingsTableSqlStringBuilder.append(MPD_READINGS_TABLE_NAME);
            mpdReadingsTableSqlStringBuilder.append("(");
            // The readings table has no key of its own; rows are found and deleted only through
            // this reference column.
            mpdReadingsTableSqlStringBuilder.append(MPD_READINGS_COLUMN_TEST_REFERENCE);
            mpdReadingsTableSqlStringBuilder.append(" INTEGER, ");
            mpdReadingsTableSqlStringBuilder.append(MPD_READINGS_COLUMN_ELAPSED_TIME);
            mpdReadingsTableSqlStringBuilder.append(" INTEGER, ");
            mpdReadingsTableSqlStringBuilder.append(MPD_READINGS_COLUMN_TEMPERATURE);
            mpdReadingsTableSqlStringBuilder.append(" INTEGER, ");
            mpdReadingsTableSqlStringBuilder.append(MPD_READINGS_COLUMN_ATM_PRESSURE);
            mpdReadingsTableSqlStringBuilder.append(" INTEGER, ");
            mpdReadingsTableSqlStringBuilder.append(MPD_READINGS_COLUMN_WATER_PRESSURE);
            mpdReadingsTableSqlStringBuilder.append(" INTEGER)");

        String createReadingsTableStatement = mpdReadingsTableSqlStringBuilder.toString();
        db.execSQL(createReadingsTableStatement);

        // Without this call endTransaction would roll back and neither table would exist.
        db.setTransactionSuccessful();

        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade: from " + oldVersion + " to " + newVersion);
        db.beginTransaction();
        // Plain DROP TABLE with no IF EXISTS, so both tables are expected to be present at upgrade
        // time.
        db.execSQL("DROP TABLE " + MPD_TESTS_TABLE_NAME + ";");
        db.execSQL("DROP TABLE " + MPD_READINGS_TABLE_NAME + ";");
        db.setTransactionSuccessful();
        db.endTransaction();
        // Runs after the drop has committed, recreating both tables empty.
        onCreate(db);
    }

    private boolean isTableCreated(SQLiteDatabase db) {
        // Looks up sqlite_master for the tests table only; the readings table is not checked.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + MPD_TESTS_TABLE_NAME + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public boolean isTestPresent(TestID testId) {
        boolean retVal = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // With no tests table nothing can be present, so the answer is false without running the
        // query.
        if (!isTableCreated(db)) {
            db.close();
            retVal = false;
        } else {
            // sqlite table exists, check if data is present
            StringBuilder dbSelectionStringBuilder = new StringBuilder(96);
                dbSelectionStringBuilder.append(MPD_TESTS_COLUMN_MPD_ID);
                dbSelectionStringBuilder.append(" = ?");

                dbSelectionStringBuilder.append(" AND ");
                dbSelectionStringBuilder.append(MPD_TESTS_COLUMN_TIMESTAMP);
                dbSelectionStringBuilder.append(" = ?");

                dbSelectionStringBuilder.append(" AND ");
                dbSelectionStringBuilder.append(MPD_TESTS_COLUMN_TEST_NAME);
                dbSelectionStringBuilder.append(" = ?");

            String selection = dbSelectionStringBuilder.toString();
            // Argument order must follow the placeholder order built above: ID, timestamp, name.
            String[] selectionArgs = { Integer.toString(testId.mpdId),
                    Integer.toString(testId.timestamp),
                    String.valueOf(testId.testName)};

            Cursor results = db.query(MPD_TESTS_TABLE_NAME, null, selection, selectionArgs, null, null, null);


            // Any count above zero counts as present; duplicates with the same identity are not
            // told apart.
            int candidateTestCount = results.getCount();
            if (candidateTestCount > 0) {
                results.close();
                db.close();
                retVal = true;
            } else {
                results.close();
                db.close();
                retVal = false;
            }

        }
        return retVal;
    }

    public boolean isTestUploaded(TestID testId) {
        SQLiteDatabase db = this.getReadableDatabase();

        StringBuilder dbSelectionStringBuilder = new StringBuilder(96);
            dbSelectionStringBuilder.append(MPD_TESTS_COLUMN_MPD_ID);
            dbSelectionStringBuilder.append(" = ?");

            dbSelectionStringBuilder.append(" AND ");
            dbSelectionStringBuilder.append(MPD_TESTS_COLUMN_TIMESTAMP);
            dbSelectionStringBuilder.append(" = ?");

            dbSelectionStringBuilder.append(" AND ");
            dbSelectionStringBuilder.append(MPD_TESTS_COLUMN_TEST_NAME);
            dbSelectionStringBuilder.append(" = ?");
        String selection = dbSelectionStringBuilder.toString();
        String[] selectionArgs = { Integer.toString(testId.mpdId),
                Integer.toString(testId.timestamp),
                String.valueOf(testId.testName)};

        Cursor results = db.query(MPD_TESTS_TABLE_NAME, null, selection, selectionArgs, null, null, null);
        results.moveToFirst();
        // The row must exist: moveToFirst is not checked, so the caller has to know the test is
        // stored. Only the value 1 counts as uploaded; 0 or NULL give false.
        int uploadedIntForm = results.getInt(results.getColumnIndex(MPD_TESTS_COLUMN_IS_UPLOADED));
        results.close();
        db.close();
        return uploadedIntForm == 1;

    }
    
    /**
     * Stores one test header and its readings. Returns INVALID_PARAMETERS when the header lacks
     * ID, timestamp or name. Returns TEST_ALREADY_PRESENT when a row with that identity exists
     * and the user keeps it (confirmFileOverwrite, so not on the UI thread), and SQL_ERROR when
     * an insert fails, in which case nothing is written. Otherwise returns SUCCESS.
     */
    public DatabaseOperationResult addTest(TestData testData) {
        Log.d(TAG, "addTest");

        // validate header
        //  (1) has MPD ID, Timestamp, and Test Name

        TestID testID = testIDFromTestHeader(testData.testHeader);

        DatabaseOperationResult result = new DatabaseOperationResult();
        result.mTestID = testID;

        // validate test parameters
        if (testID == null) {
            Log.d(TAG, "Invalid parameters in test data");
            result.mResultCode = DatabaseOperationResultCode.INVALID_PARAMETERS;
        } else {

            Log.v(TAG, "Test ID:");
            Log.v(TAG, "  MPD I.D.  = " + testID.mpdId);
            Log.v(TAG, "  Timestamp = " + testID.timestamp);
            Log.v(TAG, "  Test Name = " + testID.testName);

            // The presence check and the dialog run before any write handle is opened, so nothing
            // is held open while the user decides.
            boolean testPresent = isTestPresent(testID);
            if (testPresent && !confirmFileOverwrite()) {
                Log.d(TAG, "Test already present");
                result.mResultCode = DatabaseOperationResultCode.TEST_ALREADY_PRESENT;
            } else {
                if (testPresent) {
                    // Overwrite confirmed: the stored test and its readings go first.
                    deleteFiles(new TestID[] { testID });
                }

                // The delete above commits in its own transaction before this one begins, so once
                // an overwrite is confirmed the old rows are gone even if the new insert then
                // fails.
                SQLiteDatabase db = this.getWritableDatabase();
                long primaryKey;

                // Set optimistically; the catch below replaces it with SQL_ERROR if any insert
                // throws.
                result.mResultCode = DatabaseOperationResultCode.SUCCESS;

                db.beginTransaction();

                try {

                        // insert values in the mpd_tests table
                    primaryKey = db.insertOrThrow(
                            MPD_TESTS_TABLE_NAME,
                            null,   // null if there is at least one column value
                            testData.testHeader);

                    // insert the readings in the mpd_readings table if the test data was inserted ok
                    for(int i = 0; i < testData.testReadings.length; i++) {
                        // Writes the new header key into the caller's own ContentValues, so after
                        // the call each reading carries the reference to its header.
                        testData.testReadings[i].put(MPD_READINGS_COLUMN_TEST_REFERENCE, primaryKey);
                        db.insertOrThrow(
                                MPD_READINGS_TABLE_NAME,
                                null,   // null if there is at least one column value
                                testData.testReadings[i]);
                    }
                    // Reached only when the header and every reading inserted; an exception skips
                    // it and endTransaction rolls everything back.
                    db.setTransactionSuccessful();

                } catch (SQLException sqlEx) {
                    sqlEx.printStackTrace();
                    result.mResultCode = DatabaseOperationResultCode.SQL_ERROR;

                } finally {
                    // Runs on both the success and the error path, so the transaction is always
                    // ended and the handle closed.
                    db.endTransaction();
                    db.close();
                }

            }
        }
        return result;
    }
    
    public TestData getFile(TestID testID, String numReadings) {
        SQLiteDatabase db = this.getReadableDatabase();

            StringBuilder selectionStringBuilder = new StringBuilder(48);
                selectionStringBuilder.append(MPD_TESTS_COLUMN_MPD_ID);
                selectionStringBuilder.append("=? AND ");
                selectionStringBuilder.append(MPD_TESTS_COLUMN_TEST_NAME);
                selectionStringBuilder.append("=? AND ");
                selectionStringBuilder.append(MPD_TESTS_COLUMN_TIMESTAMP);
                selectionStringBuilder.append("=?");
            String selection = selectionStringBuilder.toString();

        // Order here is ID, name, timestamp, matching this method's placeholders rather than the
        // order used in isTestPresent.
        String[] selectionArgs = { Integer.toString(testID.mpdId),
                testID.testName,
                Integer.toString(testID.timestamp)};

        Cursor testHeaderCursor = db.query(
                MPD_TESTS_TABLE_NAME,
                null,
                selection,
                selectionArgs,
                null, null, null);
        // The first matching row is taken as the test; the method relies on the test being stored,
        // as the header cursor is not checked for emptiness.
        testHeaderCursor.moveToFirst();
        ContentValues testHeader = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(testHeaderCursor, testHeader);

        // The header's key is read from the same row so its readings can be fetched by reference.
        int priKey = testHeaderCursor.getInt(testHeaderCursor.getColumnIndex(MPD_TESTS_COLUMN_PRI_KEY));
        StringBuilder stringBuilder = new StringBuilder(32);
        stringBuilder.append(MPD_READINGS_COLUMN_TEST_REFERENCE);
        stringBuilder.append("=?");
        selection = stringBuilder.toString();
        selectionArgs = new String[]{Integer.toString(priKey)};

        // numReadings is passed as the query's LIMIT string: null returns every reading, while
        // "10" returns at most ten; with no ORDER BY SQLite does not promise which rows those are.
        Cursor testReadingsCursor = db.query(
                MPD_READINGS_TABLE_NAME,
                null,
                selection,
                selectionArgs,
                null, null, null,
                numReadings);

        // Sized to the cursor count, so a test with no readings gets a zero-length array rather
        // than null.
        ContentValues[] testReadings = new ContentValues[testReadingsCursor.getCount()];
        ContentValues testReading;

        testReadingsCursor.moveToFirst();
        for (int k = 0; k < testReadingsCursor.getCount(); ++k) {
            testReading = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(testReadingsCursor, testReading);
            testReadings[k] = testReading;
            testReadingsCursor.moveToNext();
        }

        TestData retVal = new TestData();
        retVal.testHeader = testHeader;
        retVal.testReadings = testReadings;

        // clean up and exit
        testHeaderCursor.close();
        testReadingsCursor.close();
        db.close();
        return retVal;
    }

    /**
     * Sets isUploaded on each listed test inside one transaction, so the flags change together
     * when it commits; an ID with no stored row matches nothing.
     */
    public void markFilesAsUploaded(TestID[] idArray) {
        Log.d(TAG, "markFilesAsUploaded");

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < idArray.length; ++i) {

            TestID testID = idArray[i];
            Log.v(TAG, "Marking File As Uploaded:");
            Log.v(TAG, "  MPD I.D.  = " + testID.mpdId);
            Log.v(TAG, "  Timestamp = " + testID.timestamp);
            Log.v(TAG, "  Test Name = " + testID.testName);

            StringBuilder testTableSelectionStringBuilder = new StringBuilder(48);
                testTableSelectionStringBuilder.append(MPD_TESTS_COLUMN_MPD_ID);
                testTableSelectionStringBuilder.append("=? AND ");
                testTableSelectionStringBuilder.append(MPD_TESTS_COLUMN_TEST_NAME);
                testTableSelectionStringBuilder.append("=? AND ");
                testTableSelectionStringBuilder.append(MPD_TESTS_COLUMN_TIMESTAMP);
                testTableSelectionStringBuilder.append("=?");
            String testTableSelection = testTableSelectionStringBuilder.toString();

            String[] testTableSelectionArgs = { Integer.toString(testID.mpdId),
                    testID.testName,
                    Integer.toString(testID.timestamp)};

            ContentValues uploadedField = new ContentValues();
            // Android binds a Boolean as the integer 1, the value isTestUploaded and
            // getFileList(true) match on.
            uploadedField.put(MPD_TESTS_COLUMN_IS_UPLOADED, true);

            // The return value (rows changed) is ignored, so an unknown ID is skipped without
            // notice.
            db.update(
                    MPD_TESTS_TABLE_NAME,
                    uploadedField,
                    testTableSelection,
                    testTableSelectionArgs);

        }


        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Removes each listed test's header and readings inside one transaction; an empty array
     * commits an empty transaction.
     */
    public void deleteFiles(TestID[] idArray) {
        Log.d(TAG, "deleteFiles");

        SQLiteDatabase db = this.getWritableDatabase();


        db.beginTransaction();

        for (int i = 0; i < idArray.length; ++i) {
            TestID testID = idArray[i];

            Log.v(TAG, "Deleting File:");
            Log.v(TAG, "  MPD I.D.  = " + testID.mpdId);
            Log.v(TAG, "  Timestamp = " + testID.timestamp);
            Log.v(TAG, "  Test Name = " + testID.testName);

            StringBuilder testTableSelectionStringBuilder = new StringBuilder(48);
                testTableSelectionStringBuilder.append(MPD_TESTS_COLUMN_MPD_ID);
                testTableSelectionStringBuilder.append("=? AND ");
                testTableSelectionStringBuilder.append(MPD_TESTS_COLUMN_TEST_NAME);
                testTableSelectionStringBuilder.append("=? AND ");
                testTableSelectionStringBuilder.append(MPD_TESTS_COLUMN_TIMESTAMP);
                testTableSelectionStringBuilder.append("=?");
            String testTableSelection = testTableSelectionStringBuilder.toString();

            String[] testTableSelectionArgs = { Integer.toString(testID.mpdId),
                    testID.testName,
                    Integer.toString(testID.timestamp)};


            Cursor testHeaderCursor = db.query(
                    MPD_TESTS_TABLE_NAME,
                    null,
                    testTableSelection,
                    testTableSelectionArgs,
                    null, null, null);
            if (!testHeaderCursor.moveToFirst()) {
                // No stored test has this identity (e.g. it was deleted already): nothing to remove.
                testHeaderCursor.close();
                continue;
            }

            // The key must be read before the header row is deleted, because it is the only way to
            // reach this test's readings.
            int priKey = testHeaderCursor.getInt(testHeaderCursor.getColumnIndex(MPD_TESTS_COLUMN_PRI_KEY));

            StringBuilder testReadingsSelectionStringBuilder = new StringBuilder(32);
                testReadingsSelectionStringBuilder.append(MPD_READINGS_COLUMN_TEST_REFERENCE);
                testReadingsSelectionStringBuilder.append("=?");
            String testReadingsSelection = testReadingsSelectionStringBuilder.toString();

            String[] testReadingsSelectionArgs = { Integer.toString(priKey) };


            // first get rid of the test header, then move on to the readings
            testHeaderCursor.close();
            // Header first, then readings; both run in the same transaction, so the order changes
            // nothing about what ends up committed.
            db.delete(
                    MPD_TESTS_TABLE_NAME,
                    testTableSelection,
                    testTableSelectionArgs);


            db.delete(
                    MPD_READINGS_TABLE_NAME,
                    testReadingsSelection,
                    testReadingsSelectionArgs);
        }

        // Marks the whole batch, including any skipped IDs, as successful before the single
        // commit.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Returns the identity of each test whose isUploaded is 1 (uploaded true) or 0 (uploaded
     * false), ordered by the user's sort settings.
     */
    public TestID[] getFileList(boolean uploaded) {

        if (uploaded) {
            Log.d(TAG, "getFileList: Uploaded files");
        } else {
            Log.d(TAG, "getFileList: Active files");
        }
        SQLiteDatabase db = this.getReadableDatabase();

        String selection = MPD_TESTS_COLUMN_IS_UPLOADED + "=?";
        // Rows whose isUploaded is NULL match neither "1" nor "0" and appear in neither list.
        String[] selectionArgs = new String[] { uploaded ? "1" : "0" };

        Cursor queryResults = db.query(
                MPD_TESTS_TABLE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                getOrderByClause()); // order by

        Log.d(TAG, "Found " + queryResults.getCount() + " results");

        // An empty result gives a zero-length array; moveToFirst then fails and the loop does not
        // run.
        TestID[] fileList = new TestID[queryResults.getCount()];
        TestID fileInfo;

        queryResults.moveToFirst();
        for (int k = 0; k < queryResults.getCount(); ++k) {
            fileInfo = new TestID();
            fileInfo.mpdId = queryResults.getInt(queryResults.getColumnIndex(MPD_TESTS_COLUMN_MPD_ID));
            fileInfo.timestamp = queryResults.getInt(queryResults.getColumnIndex(MPD_TESTS_COLUMN_TIMESTAMP));
            fileInfo.testName = queryResults.getString(queryResults.getColumnIndex(MPD_TESTS_COLUMN_TEST_NAME));
            fileList[k] = fileInfo;
            queryResults.moveToNext();
        }

        queryResults.close();
        db.close();
        return fileList;
    }

    /**
     * Builds an ORDER BY clause from up to three sort keys on the activity. A later key counts
     * only when every earlier one is set: key 1 = A, key 2 = NO_SELECTION, key 3 = C gives just
     * A's clause. A null result makes the query unordered.
     */
    public String getOrderByClause() {

        String orderByString;

        // With no first key the second and third are not consulted at all.
        if (OptionsFragment.SortOrder.NO_SELECTION == mRoot.getSortOrder1()) {
            orderByString = null;
        } else {
            StringBuilder sortOrder = new StringBuilder(32);
            sortOrder.append(mRoot.getSortOrder1().toSqlOrderByClause());
            if (OptionsFragment.SortOrder.NO_SELECTION == mRoot.getSortOrder2()) {
                orderByString = sortOrder.toString();
            } else {
                sortOrder.append(", ");
                sortOrder.append(mRoot.getSortOrder2().toSqlOrderByClause());
                if (OptionsFragment.SortOrder.NO_SELECTION == mRoot.getSortOrder3()) {
                    orderByString = sortOrder.toString();
                } else {
                    sortOrder.append(", ");
                    sortOrder.append(mRoot.getSortOrder3().toSqlOrderByClause());
                    orderByString = sortOrder.toString();
                }
            }
        }

        return orderByString;
    }

    /**
     * Reads ID, timestamp and name from a header. Missing numbers become 0, so a header with ID 12
     * but no timestamp yields null, as does one with no name.
     */
    public TestID testIDFromTestHeader(ContentValues testHeader) {
        TestID testID = new TestID();
        Integer tempInt;

        tempInt = testHeader.getAsInteger(MPD_TESTS_COLUMN_MPD_ID);
        testID.mpdId = tempInt == null ? 0 : tempInt;
        tempInt = testHeader.getAsInteger(MPD_TESTS_COLUMN_TIMESTAMP);
        testID.timestamp = tempInt == null ? 0 : tempInt;
        testID.testName = testHeader.getAsString(MPD_TESTS_COLUMN_TEST_NAME);

        // Zero is treated as missing, so a real ID or timestamp of 0 is also rejected.
        if (testID.mpdId == 0 || testID.timestamp == 0 || testID.testName == null) {
            testID = null;
        }
        return testID;
    }

    // the calling thread suspends while a dialog asks to confirm the overwrite of a file. The dialog response
    // is stored as a boolean value, and the semaphore, created without permits, is released once the user
    // answers so the waiting thread can continue.
    private Semaphore mUserActionSemaphore;
    /**
     * Written on the UI thread by the button listeners and read by the waiting thread after
     * acquire returns.
     */
    private boolean mOverwriteConfirmedByUser;
    /**
     * Kept so the waiting thread can dismiss the dialog if its wait is interrupted.
     */
    private AlertDialog mOverwriteDialog;

    /**
     * Blocks the calling thread until the user answers the overwrite dialog or the wait is
     * interrupted; true means overwrite and false means keep the stored test.
     */
    private boolean confirmFileOverwrite() {
        mOverwriteConfirmedByUser = false;
        // A fresh zero-permit semaphore each call, so acquire below cannot pass before this
        // dialog's own answer.
        mUserActionSemaphore = new Semaphore(0);

        // Dialogs must be built and shown on the UI thread; this only posts the work, and the
        // current thread goes on to block in acquire.
        mRoot.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder dlgBldr = new AlertDialog.Builder(mRoot);
                dlgBldr.setTitle(R.string.file_overwrite_title);
                dlgBldr.setMessage(R.string.file_overwrite_message);
                dlgBldr.setPositiveButton(R.string.file_overwrite_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOverwriteConfirmedByUser = true;
                        // Releasing after the flag is set makes the write visible to the thread
                        // returning from acquire.
                        mUserActionSemaphore.release();
                    }
                });
                dlgBldr.setNegativeButton(R.string.file_overwrite_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOverwriteConfirmedByUser = false;
                        mUserActionSemaphore.release();
                    }
                });
                mOverwriteDialog = dlgBldr.create();
                mOverwriteDialog.show();

                // adjust text size to match device independent pixels
                float textSize = mRoot.getResources().getDimension(R.dimen.text_size_normal);

                // getDimension already returns pixels, so sizes are set in COMPLEX_UNIT_PX to
                // avoid scaling them twice; button1 and button2 are the positive and negative
                // buttons.
                TextView messageView = ((TextView)mOverwriteDialog.findViewById(android.R.id.message));
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                TextView button1View = ((TextView)mOverwriteDialog.findViewById(android.R.id.button1));
                button1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                TextView button2View = ((TextView)mOverwriteDialog.findViewById(android.R.id.button2));
                button2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });

        try {
            Log.d(TAG, "Waiting for user confirmation on file overwrite");
            // Waits for one release from either button listener.
            mUserActionSemaphore.acquire();
            if (mOverwriteConfirmedByUser) {
                Log.d(TAG, "User selected Overwrite");
            } else {
                Log.d(TAG, "User selected Keep Existing");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(TAG, "Wait for confirmation interrupted. Defaulting to Keep Existing");
            mOverwriteConfirmedByUser = false;
            // An interrupted wait counts as keep existing, and the dialog is removed so a later
            // tap cannot release a semaphore no one waits on.
            mOverwriteDialog.dismiss();
        }

        // Reports the flag set by the listener, or false after an interruption.
        return mOverwriteConfirmedByUser;
    }
}
