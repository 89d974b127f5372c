/*
 * Parses a device test file from a raw little-endian byte array into one header ContentValues plus
 * one ContentValues per reading, and hands both to MpdTestDataDBHelper for storage. Stored tests
 * are read back through the same helper and rendered either as localized multi-line text for
 * display or as a JSONObject with selected header keys and a readings array. Header fields are
 * read at fixed absolute offsets, while readings are read one after another from a base offset in
 * fixed 8-byte records. The remaining methods pass test IDs or flags straight to the helper for
 * upload marking, deletion and listing.
 */
package us.evmevia.mpd;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.evmevia.mpd.utility.DataConverters;

public class MpdFileManager {


    /**
     * Used by every method; created once in the constructor from the same activity that serves as
     * mContext.
     */
    private MpdTestDataDBHelper mDatabase;
    private Context mContext;
    public static final String TAG = MpdFileManager.class.getName();

    /**
     * Byte offsets into the test file. Resolved, latitude is 88, longitude 92, cylinder type 120,
     * initial moisture 130 and the first reading 150. The 24-byte name runs from 96 to 119, just
     * before the cylinder type.
     */
    private final static int TEST_NAME_OFFSET = 96;
    private final static int TIMESTAMP_OFFSET = 43;
    private final static int LATITUDE_OFFSET = TIMESTAMP_OFFSET + 45;
    private final static int LONGITUDE_OFFSET = LATITUDE_OFFSET + 4;
    private final static int CYLINDER_TYPE_OFFSET = LATITUDE_OFFSET + 32;
    private final static int SOIL_MOISTURE_OFFSET = LATITUDE_OFFSET + 42;

    private final static int TEST_READINGS_BASE_OFFSET = LATITUDE_OFFSET + 62;


    /**
     * Each reading is 1 skipped byte, three little-endian shorts (water pressure, atmospheric
     * pressure, temperature) and 1 unsigned elapsed-time byte, 8 bytes in all.
     */
    private final static int TEST_READING_SIZE = 8;

    /**
     * Character estimates used only to size the StringBuilder in getFileAsHumanReadableText; going
     * past them just lets the builder grow.
     */
    private final static int CHARACTERS_PER_HEADER = 300;
    private final static int CHARACTERS_PER_READING = 120;

    MpdFileManager(MainActivity activity) {
        mContext = activity;
        mDatabase = new MpdTestDataDBHelper(activity);
    }


    /**
     * Returns the helper's insert result, or INVALID_PARAMETERS with a null test ID when the array
     * is shorter than 158 bytes (first reading at 150 plus one 8-byte reading), in which case
     * nothing is written. The final moisture and both version numbers come from the caller, not
     * from the file.
     */
    public MpdTestDataDBHelper.DatabaseOperationResult addTest(int deviceId, byte[] infilFitFile, short finalMoistureReading, short mpdFWVersion, byte mpdHWVersion)
    {
        MpdTestDataDBHelper.DatabaseOperationResult retVal;

        // Quick validation - file has to at least contain the address of the last byte to compare against
        if(infilFitFile.length >= (TEST_READINGS_BASE_OFFSET + TEST_READING_SIZE)) {

            ByteBuffer fitFileBB = ByteBuffer.wrap(infilFitFile);
            // ByteBuffer defaults to big-endian, so without this every getInt and getShort would
            // read the bytes swapped.
            fitFileBB.order(ByteOrder.LITTLE_ENDIAN);
            // TestData is an inner class of the helper, so it must be created through the helper
            // instance.
            MpdTestDataDBHelper.TestData testData = mDatabase.new TestData();

            ContentValues testHeader = new ContentValues();

            testHeader.put("mpdId", deviceId);
            testHeader.put("isUploaded", false);
            // Versions are stored as decimal strings; for example, a firmware short of 102 becomes
            // "102".
            testHeader.put("mpdFWVersion", Integer.toString(mpdFWVersion));
            testHeader.put("mpdHWVersion", Integer.toString(mpdHWVersion));

            // Get the app version
            int versionCode = 0;
            String versionName = "";
            // If the app's own package cannot be found, versionCode 0 and an empty name are stored
            // instead of failing the import.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                versionCode = pInfo.versionCode;
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            testHeader.put("appVersion", versionCode);
            testHeader.put("appVersionName", versionName);

            // Add timestamp, converting to Unix timestamp, which is seconds since Jan first 1970
            // The device's timestamps are seconds since December 31st 1989
            int antPlusTimestamp = fitFileBB.getInt(TIMESTAMP_OFFSET);
            // A device value of 0 becomes 631065600, and 1000000000 becomes 1631065600.
            int unixTimestamp = (int) (antPlusTimestamp + MpdInfiltrometer.ANT_UNIX_EPOCH_TIME_DIFF_IN_SECONDS);
            testHeader.put("performedDate", unixTimestamp);

            // Add location
            int latitude = fitFileBB.getInt(LATITUDE_OFFSET);
            int longitude = fitFileBB.getInt(LONGITUDE_OFFSET);
            testHeader.put("latitude", latitude);
            testHeader.put("longitude", longitude);

            int i;

            // Add test name (always a 24-character name null-padded)
            byte[] testNameBytes = new byte[24];
            ((Buffer) fitFileBB).position(TEST_NAME_OFFSET);
            fitFileBB.get(testNameBytes, 0, 24);
            // Remove existing null padding
            for (i = 0; i < testNameBytes.length && testNameBytes[i] != 0; i++) ;

            // i ends at the first zero byte, or at 24 if there is none. For example, "ABC"
            // followed by 21 zero bytes gives i = 3 and the name "ABC". The bytes are decoded with
            // the platform default charset.
            String testName = new String(testNameBytes, 0, i);
            testHeader.put("name", testName);

            // Add cylinder type
            short cylinderType  = fitFileBB.getShort(CYLINDER_TYPE_OFFSET);
            // Stored as the raw number; both display and JSON map it through
            // CylinderType.fromNumVal.
            testHeader.put("cylinderType", cylinderType);

            // Add moisture content
            short initialMoisture = fitFileBB.getShort(SOIL_MOISTURE_OFFSET);
            testHeader.put("moistureInitial", initialMoisture);
            testHeader.put("moistureFinal", finalMoistureReading);

            // The header is shared by reference, so the totalTestTime and numDataPoints values put
            // after the loop still reach testData.
            testData.testHeader = testHeader;


            int totalTestTime = 0;


            // Trailing bytes that do not fill a whole reading are dropped. For example, a 174-byte
            // array gives (174 - 150) / 8 = 3 readings, and 180 bytes also gives 3 and ignores the
            // last 6.
            int numReadings = (infilFitFile.length - TEST_READINGS_BASE_OFFSET) / TEST_READING_SIZE;
            ContentValues[] testReadings = new ContentValues[numReadings];

            ((Buffer) fitFileBB).position(TEST_READINGS_BASE_OFFSET);

            for (i = 0; i < numReadings; i++) {

                ContentValues nextReading = new ContentValues();

                // Skip the first byte of each reading
                fitFileBB.get();
                nextReading.put("waterPressure", fitFileBB.getShort());
                nextReading.put("atmosphericPressure", fitFileBB.getShort());
                nextReading.put("temperature", fitFileBB.getShort());
                int elapsedTime;
                // 0xff to prevent java negative signed byte
                elapsedTime = fitFileBB.get() & 0xff;
                // The elapsed times are per-reading increments, so their sum is the test duration;
                // for example, 60, 60 and 30 give 150.
                totalTestTime += elapsedTime;
                nextReading.put("elapsedTime", elapsedTime);

                testReadings[i] = nextReading;
            }

            testHeader.put("totalTestTime", totalTestTime);
            testHeader.put("numDataPoints", numReadings);

            testData.testReadings = testReadings;

            // Header and readings go to the helper in one call, and its result object is returned
            // unchanged.
            retVal = mDatabase.addTest(testData);
        }
        else
        {
            retVal = mDatabase.new DatabaseOperationResult();
            retVal.mTestID = null;
            retVal.mResultCode = MpdTestDataDBHelper.DatabaseOperationResultCode.INVALID_PARAMETERS;
        }


        return retVal;
    }

    /**
     * Result of getFileAsHumanReadableText: the rendered text, and whether the stored reading
     * count is over 100.
     */
    public class HumanReadableFileResult
    {
        String mFileText;
        boolean mExceedsReadingsLimit;
    }
    /**
     * Loads the test with getFile(testID, "100") and builds the text line by line, each line a
     * label from string resources followed by a value. Header integers are read with getAsInteger
     * and unboxed, so every header key read here must be present in the loaded row.
     */
    public HumanReadableFileResult getFileAsHumanReadableText(MpdTestDataDBHelper.TestID testID)
    {
        MpdTestDataDBHelper.TestData testData = mDatabase.getFile(testID, "100");

        // Initial capacity only; for example, 10 readings reserve 10 * 120 + 300 = 1500
        // characters.
        StringBuilder sb = new StringBuilder(testData.testReadings.length * CHARACTERS_PER_READING + CHARACTERS_PER_HEADER);

        sb.append(mContext.getResources().getString(R.string.file_view_name));
        sb.append(testData.testHeader.getAsString("name"));
        sb.append('\n');

        // Make date and time readable
        String dateTimeString = DataConverters.dateTimeStringFromUnixTime(testData.testHeader.getAsInteger("performedDate"), mContext);

        sb.append(mContext.getResources().getString(R.string.file_view_date));
        sb.append(dateTimeString);
        sb.append('\n');

        sb.append(mContext.getResources().getString(R.string.file_view_mpdid));
        sb.append(Integer.toString(testData.testHeader.getAsInteger("mpdId")));
        sb.append('\n');

        sb.append(mContext.getResources().getString(R.string.file_view_fw_version));
        sb.append(testData.testHeader.getAsString("mpdFWVersion"));
        sb.append('\n');

        sb.append(mContext.getResources().getString(R.string.file_view_hw_version));
        sb.append(testData.testHeader.getAsString("mpdHWVersion"));
        sb.append('\n');

        sb.append(mContext.getResources().getString(R.string.file_view_app_version));
        sb.append(testData.testHeader.getAsString("appVersionName"));
        sb.append('\n');

        // Scales the stored integer so that 2^31 maps to 180 degrees; for example, 1073741824
        // becomes 90.0 and -536870912 becomes -45.0.
        double latitude = ((double) testData.testHeader.getAsInteger("latitude") / 2147483648.0) * 180;
        double longitude = ((double) testData.testHeader.getAsInteger("longitude") / 2147483648.0) * 180;

        sb.append(mContext.getResources().getString(R.string.file_view_latitude));
        sb.append(DataConverters.latLongToDMS(latitude, 4));
        sb.append('\n');

        sb.append(mContext.getResources().getString(R.string.file_view_longitude));
        sb.append(DataConverters.latLongToDMS(longitude, 4));
        sb.append('\n');

        sb.append(mContext.getResources().getString(R.string.file_view_cylinder_type));
        sb.append(MpdInfiltrometer.CylinderType.fromNumVal(testData.testHeader.getAsInteger("cylinderType")).toString());
        sb.append('\n');

        sb.append(mContext.getResources().getString(R.string.file_view_initial_moisture));
        sb.append(Integer.toString(testData.testHeader.getAsInteger("moistureInitial")));
        sb.append(" %\n");

        sb.append(mContext.getResources().getString(R.string.file_view_final_moisture));
        sb.append(Integer.toString(testData.testHeader.getAsInteger("moistureFinal")));
        sb.append(" %\n");

        // Number of readings
        sb.append(mContext.getResources().getString(R.string.file_view_num_data_points));
        // Taken from the header rather than from the length of testData.testReadings, and used
        // again for the limit flag below.
        int numDataPoints = testData.testHeader.getAsInteger("numDataPoints");

        sb.append(Integer.toString(numDataPoints));
        sb.append('\n');



        int totalTimeInSec = testData.testHeader.getAsInteger("totalTestTime");

        sb.append(mContext.getResources().getString(R.string.file_view_total_time));
        sb.append(DataConverters.elapsedTimeToHMS(totalTimeInSec));
        sb.append("\n\n");
        sb.append(mContext.getResources().getString(R.string.file_view_readings));
        sb.append("\n\n");

        // Running sum, so each reading shows the time since the test began rather than its own
        // increment; for example, increments 60, 60 and 30 print as 60, 120 and 150 seconds in HMS
        // form.
        int totalElapsedTime = 0;
        int elapsedTime;

        for (ContentValues testReading: testData.testReadings) {
            elapsedTime = testReading.getAsInteger("elapsedTime");
            totalElapsedTime += elapsedTime;

            sb.append(mContext.getResources().getString(R.string.file_view_elapse_time));
            sb.append(DataConverters.elapsedTimeToHMS(totalElapsedTime));
            sb.append('\n');

            sb.append(mContext.getResources().getString(R.string.file_view_temperature));
            // Sensor values are stored in hundredths; for example, 2345 prints as 23.45 C, and a
            // pressure of 10132 prints as 101.32 kPa.
            int tempAsInt = testReading.getAsInteger("temperature");
            double tempAsDouble = tempAsInt / 100.0;
            sb.append(tempAsDouble);
            sb.append(" C\n");

            sb.append(mContext.getResources().getString(R.string.file_view_barometer));
            int atmPressureAsInt = testReading.getAsInteger("atmosphericPressure");
            double atmPressureAsDouble = atmPressureAsInt / 100.0;
            sb.append(atmPressureAsDouble);
            sb.append(" kPa\n");

            sb.append(mContext.getResources().getString(R.string.file_view_water_pressure));
            int waterPressureAsInt = testReading.getAsInteger("waterPressure");
            double waterPressureAsDouble = waterPressureAsInt / 100.0;
            sb.append(waterPressureAsDouble);
            sb.append(" kPa\n\n");

        }

        HumanReadableFileResult retVal = new HumanReadableFileResult();
        retVal.mFileText = sb.toString();

        // Compares the header count with 100, the same figure passed to getFile above.
        if(numDataPoints > 100)
        {
            retVal.mExceedsReadingsLimit = true;
        }
        else
        {
            retVal.mExceedsReadingsLimit = false;
        }

        Log.d(TAG, "getFileAsHumanReadableText: string length = " + retVal.mFileText.length());

        return retVal;
    }

    /**
     * Builds the JSON from getFile(testID, null). Each header key not on the exclusion list
     * becomes a top-level field, and the readings become a "readings" array of objects.
     */
    public JSONObject getFileAsJson(MpdTestDataDBHelper.TestID testID) {

        MpdTestDataDBHelper.TestData testData = mDatabase.getFile(testID, null);

        JSONObject testDataJSON = new JSONObject();

        JSONArray readingsArray;
        JSONObject readingJSON;

        // Left out of the JSON are the header's priKey, the upload flag, the app version name and
        // the two derived totals, and each reading's reference back to its test row.
        String[] testHeaderExclusionList = {"priKey", "isUploaded", "appVersionName", "totalTestTime", "numDataPoints"};
        String[] testReadingExclusionList = {"testTablePriKeyReference"};

        try {
            Set<String> headerKeySet = testData.testHeader.keySet();

            for (String key : headerKeySet) {

                if (!Arrays.asList(testHeaderExclusionList).contains(key)) {

                    // The three text fields stay strings. performedDate becomes an ISO 8601
                    // string, cylinderType becomes the enum's JSON string, and every other kept
                    // header key is written as an Integer.
                    if ("name".equals(key) || "mpdFWVersion".equals(key) || "mpdHWVersion".equals(key)) {
                        testDataJSON.put(key, testData.testHeader.getAsString(key));
                    }
                    else if ("performedDate".equals(key)) {
                        String iso8601dateTimeString = DataConverters.iso8601dateTimeStringFromUnixTime(testData.testHeader.getAsLong(key), mContext);
                        testDataJSON.put(key, iso8601dateTimeString);
                    }
                    else if ("cylinderType".equals(key)) {
                        MpdInfiltrometer.CylinderType ct = MpdInfiltrometer.CylinderType.fromNumVal(testData.testHeader.getAsInteger("cylinderType"));
                        testDataJSON.put(key, ct.toJSONString());
                    }
                    else {
                        testDataJSON.put(key, testData.testHeader.getAsInteger(key));
                    }
                }
            }

            readingsArray = new JSONArray();

            for (ContentValues reading : testData.testReadings) {

                Set<String> readingKeySet = reading.keySet();
                readingJSON = new JSONObject();

                for (String key : readingKeySet) {

                    if (!Arrays.asList(testReadingExclusionList).contains(key)) {

                        // Every kept reading value is written as an Integer.
                        readingJSON.put(key, reading.getAsInteger(key));
                    }
                }
                readingsArray.put(readingJSON);
            }

            testDataJSON.put("readings", readingsArray);

        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked instead of returning a partly
            // filled object.
            throw new RuntimeException(e);
        }
        return testDataJSON;
    }

    /**
     * Passes the IDs straight to the helper; addTest stores every new test with isUploaded set to
     * false.
     */
    public void markFilesAsUploaded(MpdTestDataDBHelper.TestID[] testIDs)
    {
        mDatabase.markFilesAsUploaded(testIDs);
    }

    public boolean isFileUploaded(MpdTestDataDBHelper.TestID testID) {
        return mDatabase.isTestUploaded(testID);
    }

    public void deleteFiles(MpdTestDataDBHelper.TestID[] testIDs) {
        mDatabase.deleteFiles(testIDs);

    }


    /**
     * Passes the uploaded flag straight to the helper and returns its ID array.
     */
    public MpdTestDataDBHelper.TestID[] getFileList(boolean uploaded)
    {
        return mDatabase.getFileList(uploaded);
    }

}
