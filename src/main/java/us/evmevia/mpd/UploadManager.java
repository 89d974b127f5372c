package us.evmevia.mpd;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import us.evmevia.mpd.utility.NetworkChecker;

/**
 * Posts each test's JSON to one URL with Basic authentication on a background thread, then hands a
 * summary to the registered listener.
 */
public class UploadManager {

    private static final String TAG = UploadManager.class.getName();
    private static final String SERVER_RESPONSE_SUCCESS_JSON_NAME = "success";
    private static final String SERVER_RESPONSE_ERROR_JSON_NAME = "error";

    // Timeout for connecting to the webserver in millis
    private static final int CONNECT_TIMEOUT_MS = 8000;

    // Timeout for reading from the webserver in millis
    private static final int READ_TIMEOUT_MS = 24000;

    // Url end point
    private String mUrl;

    // Authentication stuff
    private String mUserName;
    private String mPassword;

    // For getting the file contents
    private MpdFileManager mFileManager;

    /**
     * Null until registerListener is called; if it stays null, results are dropped.
     */
    private UploadCompleteListener mListener;

    private Context mContext;

    // ctor
    public UploadManager(MainActivity root, String url, String userName, String password) {
        mUrl = url;
        mUserName = userName;
        mPassword = password;
        mContext = root;
        mFileManager = new MpdFileManager(root);
        mListener = null;
    }

    // register the listener attaching the results handlers
    public void registerListener(UploadCompleteListener listener) {
        mListener = listener;
    }

    // post the list of files to upload to the async task
    public void uploadFiles(MpdTestDataDBHelper.TestID[] testIDs) {
        // An AsyncTask can run only once, so every call creates a new task. Tests are uploaded one
        // after another on that task's thread.
        UploadFileTask task = new UploadFileTask();
        task.execute(testIDs);
    }

    //
    // UploadResult
    //

    // Holder for upload results
    public class UploadResult {
        // Lists of specific tests that were either successfully uploaded
        // or failed to upload. The uploaded ones are marked as uploaded.
        public MpdTestDataDBHelper.TestID[] mTestsUploaded;
        public MpdTestDataDBHelper.TestID[] mTestsFailedUpload;

        // Total number of files successfully or unsuccessfully uploaded.
        public int mNumUploadsSuccessful;
        public int mNumUploadsFailed;

        // Failure message. On success this will be NULL. On failure, 
        // this message will contain the reason for the failure.
        public String mFailureReason;
    }; // end UploadResult

    //
    // UploadFileTask
    //
    private class UploadFileTask extends AsyncTask<MpdTestDataDBHelper.TestID, Void, UploadResult> {
        @Override
        protected UploadResult doInBackground(MpdTestDataDBHelper.TestID... testIDs ) {
            Log.d(TAG, "UploadFileTask.doInBackground...");
            // Build up the result structure
            UploadResult result = new UploadResult();
            result.mNumUploadsSuccessful = 0;
            result.mNumUploadsFailed = 0;

            // For building up the upload status arrays
            ArrayList<MpdTestDataDBHelper.TestID> uploadSuccessList = new ArrayList<MpdTestDataDBHelper.TestID>( testIDs.length );
            ArrayList<MpdTestDataDBHelper.TestID> uploadFailedList = new ArrayList<MpdTestDataDBHelper.TestID>( testIDs.length );

            // Count any failed uploads after the first failure as just failed, no need
            // to attempt the http upload just to discover that.
            boolean failRemainingUploads = false;

            // Check for network connection
            if (!NetworkChecker.isNetworkAvailable()) {
                result.mFailureReason = mContext.getResources().getString(R.string.network_not_connected);
                failRemainingUploads = true;
            }

            // Process each upload
            for( MpdTestDataDBHelper.TestID testID : testIDs ) {
                if( ! failRemainingUploads ) {        
                    Log.v(TAG,"Test ID:");
                    Log.v(TAG,"  MPD I.D.  = " + testID.mpdId);
                    Log.v(TAG,"  Timestamp = " + testID.timestamp);
                    Log.v(TAG,"  Test Name = " + testID.testName);

                    // Get the test Json
                    JSONObject testData = mFileManager.getFileAsJson(testID);
                    try {
                        // Create the connection object
                        URL url = new URL(mUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                        try {
                            // Set connection timeouts
                            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                            conn.setReadTimeout(READ_TIMEOUT_MS);

                            // Set method for POST and add the headers
                            conn.setRequestMethod("POST");

                            // Build and add the Authorization header
                            byte[] encodedAuthBytes =  Base64.encode(
                                    (mUserName + ":" + mPassword).getBytes(),
                                    Base64.NO_WRAP
                            );
                            String encodedAuthString = "Basic ";
                            encodedAuthString += new String( encodedAuthBytes );
                            conn.setRequestProperty("Authorization", encodedAuthString);

                            // Set the content type and Accept types
                            conn.setRequestProperty("Content-Type", "application/json");
                            conn.setRequestProperty("Accept", "application/json");

                            // Send the request 
                            conn.setDoOutput(true);
                            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                            String testDataStr = testData.toString();
                            wr.write(testDataStr.getBytes("UTF-8"));
                            wr.flush();
                            wr.close();

                            // Check the response
                            int responseCode = conn.getResponseCode();
                            if (HttpURLConnection.HTTP_OK == responseCode) {
                                try {

                                    // Read in the response body
                                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                    String inputLine;
                                    StringBuffer response = new StringBuffer();
                                    // readLine drops line breaks, which does not change the
                                    // meaning of a JSON body.
                                    while( true ) {
                                        inputLine = in.readLine();
                                        if( null == inputLine ) {
                                            break;
                                        }

                                        response.append(inputLine);
                                    }
                                    in.close();

                                    // Parse the response json
                                    String responseBody = response.toString();
                                    JSONObject serverResponse = new JSONObject(responseBody);

                                    // check for success
                                    if (serverResponse.getString(SERVER_RESPONSE_SUCCESS_JSON_NAME).equals("true")) {
                                        Log.v(TAG,"Upload successful");
                                        ++result.mNumUploadsSuccessful;
                                        uploadSuccessList.add(testID);

                                    // Check for error
                                    } else {
                                        // Get the error message
                                        String errorString = serverResponse.getString(
                                                SERVER_RESPONSE_ERROR_JSON_NAME 
                                        );
                                        Log.w(TAG,"Upload rejected by server:");
                                        Log.w(TAG,"  error:  " + errorString);

                                        // Exact, case-sensitive match on the server's message.
                                        if( errorString.equals("Invalid Login") ) {
                                            result.mFailureReason = mContext.getResources().getString(R.string.invalid_credentials);
                                            ++result.mNumUploadsFailed;
                                            uploadFailedList.add(testID);

                                        } 
                                        // Check for duplicate file rejection
                                        else if( errorString.startsWith("A test already exists") ){
                                            //
                                            // The server rejected the file as a duplicate. 
                                            // Check the local file system to see if it thinks it has been 
                                            // uploaded already.
                                            //
                                            // If it is already marked as uploaded locally, report the rejection.
                                            if( mFileManager.isFileUploaded(testID) ){
                                                result.mFailureReason = String.format( 
                                                        Locale.US,
                                                        mContext.getResources().getString(R.string.rejected_by_server_format),
                                                        errorString
                                                );
                                                ++result.mNumUploadsFailed;
                                                uploadFailedList.add(testID);
                                            } 

                                            // Otherwise the server already has it, so just mark as uploaded and move on.
                                            else {
                                                Log.v(TAG,"Upload successful");
                                                ++result.mNumUploadsSuccessful;
                                                uploadSuccessList.add(testID);
                                            }
                                        } else {
                                            result.mFailureReason = String.format( 
                                                    Locale.US,
                                                    mContext.getResources().getString(R.string.rejected_by_server_format),
                                                    errorString
                                            );
                                            ++result.mNumUploadsFailed;
                                            uploadFailedList.add(testID);
                                        }
                                    }

                                    // JSON parse error
                                } catch (JSONException e) {
                                    Log.w(TAG,"Bad JSON in server response.");
                                    result.mFailureReason = mContext.getResources().getString(R.string.invalid_credentials);
                                    ++result.mNumUploadsFailed;
                                    uploadFailedList.add(testID);
                                    failRemainingUploads = true;
                                }

                                //  HTTP response 
                            } else {
                                Log.d(TAG,"Upload failed with response code " + responseCode);
                                String responseMessage = conn.getResponseMessage();
                                if( null == responseMessage )
                                    responseMessage = "";
                                result.mFailureReason = String.format( 
                                        Locale.US,
                                        mContext.getResources().getString(R.string.http_post_failed_format), 
                                        responseCode,
                                        responseMessage
                                );
                                ++result.mNumUploadsFailed;
                                uploadFailedList.add(testID);
                                failRemainingUploads = true;
                            }

                            // Timeout
                        } catch( SocketTimeoutException e ) {
                            Log.w(TAG,"Socket timeout");
                            result.mFailureReason = String.format(
                                    Locale.US,
                                    mContext.getResources().getString(R.string.webservice_timeout)
                            );
                            ++result.mNumUploadsFailed;
                            uploadFailedList.add(testID);
                            failRemainingUploads = true;

                            // Other I/O errors during open connection, DNS issues etc
                        } catch (IOException e) {
                            Log.w(TAG,"Failed to connect to web service: " + e.getMessage());
                            result.mFailureReason = String.format(
                                    Locale.US,
                                    mContext.getResources().getString(R.string.connection_failed_format),
                                    mUrl
                            );
                            ++result.mNumUploadsFailed;
                            uploadFailedList.add(testID);
                            failRemainingUploads = true;
                        } finally {
                            // Runs for every test that got a connection, whether it succeeded or
                            // failed.
                            conn.disconnect();
                        } 

                        // Bad url    
                    } catch (MalformedURLException e) {
                        Log.w(TAG,"URL is malformed");
                        result.mFailureReason = String.format( 
                                Locale.US,
                                mContext.getResources().getString(R.string.malformed_url_format),
                                mUrl
                        );
                        ++result.mNumUploadsFailed;
                        uploadFailedList.add(testID);
                        failRemainingUploads = true;

                        // Catch all for other I/O errors, e.g. when opening the connection
                    } catch (IOException e) {
                        Log.w(TAG,"Failed to connect to web service: " + e.getMessage());
                        result.mFailureReason = String.format(
                                Locale.US,
                                mContext.getResources().getString(R.string.connection_failed_format),
                                mUrl
                        );
                        ++result.mNumUploadsFailed;
                        uploadFailedList.add(testID);
                        failRemainingUploads = true;
                    }

                } else {
                    // Already had an error, so just count as failed and mark the file for retry
                    ++result.mNumUploadsFailed;
                    uploadFailedList.add(testID);
                }
            } // end for each file

            // convert our array list to standard array
            result.mTestsFailedUpload = new MpdTestDataDBHelper.TestID[ uploadFailedList.size() ];
            uploadFailedList.toArray(result.mTestsFailedUpload);
            result.mTestsUploaded = new MpdTestDataDBHelper.TestID[ uploadSuccessList.size() ];
            uploadSuccessList.toArray(result.mTestsUploaded);

            // mark any successful uploads in the file system and 
            // return the result to be posted to onPostExecute
            mFileManager.markFilesAsUploaded(result.mTestsUploaded);        

            Log.d(TAG,"...UploadFileTask.doInBackground");
            return result;
        } // end doInBackground

        //
        // Post result to listener
        //
        @Override
        protected void onPostExecute(UploadResult result) {
            // This is only null if registerListener wasn't called
            // before uploadFiles
            if(null != mListener) {
                // onPostExecute runs on the UI thread, so the listener may update views directly.
                mListener.onUploadComplete(result);
            }
        } // end onPostExecute
    } // end UploadFileTask

    // Interface for handling upload complete
    public interface UploadCompleteListener {
        void onUploadComplete(UploadResult result);
    }; // end UploadCompleteListener
}
