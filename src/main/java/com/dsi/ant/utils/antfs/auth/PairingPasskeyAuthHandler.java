package com.dsi.ant.utils.antfs.auth;

import com.dsi.ant.utils.BitManipulation;
import com.dsi.ant.utils.antfs.AntFsHostSession;
import com.dsi.ant.utils.antfs.AntFsMessageDefines;
import com.dsi.ant.utils.antfs.AntFsMessageDefines.AntFsBeaconDefines;
import com.dsi.ant.utils.antfs.IAntFsPasskeyDatabase;

/**
 * Handles passkey authentication (beacon type 3) and pairing (beacon type 2) for one client. State
 * carries across calls, so getCommand must run before handleResponse. The fields are not
 * synchronized.
 */
public class PairingPasskeyAuthHandler implements IAuthHandler
{
    /*
     * Broad state machine steps
     *  
     * 1. Read the authentication type from the client's beacon
     * 2. For type 2, request pairing if the client supports it
     *      For type 3, request the serial number
     * 3. If pairing, save the passkey the client sends back when accepted
     * 4. If serial requested, use the serial to look up the passkey and attempt authentication
     * 5. At the end of authentication, report the result
     */

    /*
     * Tracks which of the possible state machines is currently being executed
     */
    private static enum State
    {
        UNKNOWN,
        REQUESTING_SERIAL_NUMBER,
        PASSKEY_AUTH,
        PAIRING_AUTH,
        PASSKEY_END,
        PAIRING_END,
    }

    private final IAntFsPasskeyDatabase mPasskeyDatabase;
    private final int mClientManufacturerId;
    private final int mClientDeviceType;
    private final int mClientDeviceNumber;

    /**
     * Stays UNKNOWN until a beacon is read. getRejectionEvent reports from whatever state the last
     * call left here.
     */
    private State mState = State.UNKNOWN;
    private long mClientSerialNum;
    private IAntFsPasskeyDatabase.PasskeyInfo mCurrentPasskey;

    /**
     * Public Constructor
     * @param passkeyDatabase An API to access the shared passkey information and database.
     * @param clientManufacturerId The manufacturer ID parsed from a beacon which supports passkey/pairing.
     * @param clientDeviceType The device type parsed from a beacon which supports passkey/pairing.
     * @param clientDeviceNumber The device number parsed from a beacon which supports passkey/pairing.
     */
    public PairingPasskeyAuthHandler(IAntFsPasskeyDatabase passkeyDatabase, int clientManufacturerId,
            int clientDeviceType, int clientDeviceNumber)
    {
        mPasskeyDatabase = passkeyDatabase;
        mClientManufacturerId = clientManufacturerId;
        mClientDeviceType = clientDeviceType;
        mClientDeviceNumber = clientDeviceNumber;
    }

    @Override
    public AuthCommand getCommand(byte[] beaconData)
    {
        // Byte 3 of the beacon is the authentication type. Every beacon overwrites the state,
        // which discards any exchange in progress.
        switch (beaconData[AntFsBeaconDefines.AUTH_TYPE_OFFSET])
        {
            case AntFsBeaconDefines.AUTH_TYPE_PAIRING:
                if (isPairingSupported(beaconData))
                {
                    mState = State.PAIRING_AUTH;
                }
                else
                {
                    // Pairing not supported, no command to send.
                    mState = State.UNKNOWN;
                }
                break;
            case AntFsBeaconDefines.AUTH_TYPE_PASSKEY:
                // New beacon, restart the state machine.
                mState = State.REQUESTING_SERIAL_NUMBER;
                break;
            default:
                // Unsupported authentication type, no command to send.
                mState = State.UNKNOWN;
                break;
        }

        return getAuthCommandForState();
    }

    @Override
    public AuthCommand handleResponse(byte[] responseData)
    {
        // Response type 1 means the client accepted the request
        boolean passkeyAccepted = responseData[AntFsMessageDefines.AUTH_RESPONSE_TYPE_OFFSET] == AntFsMessageDefines.AUTH_RESPONSE_ACCEPT;
        /*
         * The protocol contains different data based on the current state of the authentication
         * exchange. The serial number is read from every response.
         */
        saveSerialNumber(responseData);

        switch (mState)
        {
            case REQUESTING_SERIAL_NUMBER:
                // Serial already saved, just update state for the next response.
                // Ignore the passkey result here since we weren't expecting/requesting one.
                mState = State.PASSKEY_AUTH;
                break;
            case PASSKEY_AUTH:
                if (!passkeyAccepted)
                {
                    // Passkey is bad, invalidate it in the database
                    invalidateCurrentPasskey();
                }
                mState = State.PASSKEY_END;
                break;
            case PAIRING_AUTH:
                // Byte 11 is the passkey length. Read as a signed byte, only lengths 1 to 127 pass
                // this check.
                if (passkeyAccepted && responseData[AntFsMessageDefines.AUTH_RESPONSE_STRLEN_OFFSET] > 0)
                {
                    savePasskey(responseData);
                }
                // Ends pairing whether or not a passkey was saved, so a later rejection is
                // reported as a pairing rejection.
                mState = State.PAIRING_END;
                break;
            default:
                // Unexpected responses don't get processed. Reset the state flow
                // so a rejection with unknown cause is reported.
                mState = State.UNKNOWN;
                break;
        }

        return getAuthCommandForState();
    }

    private AuthCommand getAuthCommandForState()
    {
        AuthCommand retCmd = null;

        switch (mState)
        {
            case REQUESTING_SERIAL_NUMBER:
                // No auth string for this command.
                retCmd = new AuthCommand(AntFsBeaconDefines.AUTH_TYPE_REQUEST_SERIAL, null);
                break;
            case PASSKEY_AUTH:
                // Send the passkey corresponding to the serial number.
                updateCurrentPasskey();
                // A null from the lookup sends nothing and leaves the state at PASSKEY_AUTH.
                if (mCurrentPasskey != null)
                {
                    retCmd = new AuthCommand(AntFsBeaconDefines.AUTH_TYPE_PASSKEY, mCurrentPasskey.antFsPasskey);
                }
                // If there is no passkey, the consumer must handle the null return.
                break;
            case PAIRING_AUTH:
                // No auth string needed.
                retCmd = new AuthCommand(AntFsBeaconDefines.AUTH_TYPE_PAIRING, null);
                break;
            default:
                // No command at this step, handle the null return and wait for a new beacon.
                break;
        }

        return retCmd;
    }

    private void updateCurrentPasskey()
    {
        if (mPasskeyDatabase == null)
        {
            // No database configured, nothing to do.
            mCurrentPasskey = null;
            return;
        }

        // The database is opened and closed around each single access rather than held open.
        mPasskeyDatabase.open();
        mCurrentPasskey = mPasskeyDatabase.getPasskey(mClientManufacturerId, mClientDeviceType,
                mClientDeviceNumber, mClientSerialNum);
        mPasskeyDatabase.close();
    }

    private void invalidateCurrentPasskey()
    {
        mPasskeyDatabase.open();
        mPasskeyDatabase.invalidatePasskey(mCurrentPasskey);
        mPasskeyDatabase.close();
    }

    /**
     * Parses and saves a new passkey.
     * 
     * @param responseData The response to extract the key from.
     */
    private void savePasskey(byte[] responseData)
    {
        if (mPasskeyDatabase == null)
        {
            // No database configured, nowhere to save the passkey.
            return;
        }

        int passkeySize = responseData[AntFsMessageDefines.AUTH_RESPONSE_STRLEN_OFFSET] & 0xFF;
        // For example, an 8-byte passkey needs at least 24 bytes of response.
        if (responseData.length < AntFsMessageDefines.AUTH_RESPONSE_STR_OFFSET + passkeySize)
        {
            // Response is too short to hold the advertised passkey, nothing to save.
            return;
        }
        byte[] newPasskey = new byte[passkeySize];
        // Passkey follows the 16 header bytes, copy it out.
        System.arraycopy(responseData, AntFsMessageDefines.AUTH_RESPONSE_STR_OFFSET, newPasskey, 0, passkeySize);

        mPasskeyDatabase.open();
        mPasskeyDatabase.insertOrUpdatePasskey(new IAntFsPasskeyDatabase.PasskeyInfo(newPasskey, mClientManufacturerId,
                mClientDeviceType, mClientDeviceNumber, mClientSerialNum));
        mPasskeyDatabase.close();
    }

    /**
     * Parses and saves a new serial number.
     * 
     * @param responseData The response to extract the serial number from.
     */
    private void saveSerialNumber(byte[] responseData)
    {
        // Bytes 12 to 15 are read as little-endian and unsigned, and kept in a long so values
        // above 2^31 stay positive.
        mClientSerialNum = BitManipulation.UnsignedNumFrom4LeBytes(responseData, AntFsMessageDefines.AUTH_RESPONSE_SERIAL_OFFSET);
    }

    private static boolean isPairingSupported(byte[] beaconData)
    {
        // Bit 3 indicates if client supports pairing
        return (beaconData[AntFsBeaconDefines.STATUS1_OFFSET] & AntFsBeaconDefines.STATUS1_PAIRING_MASK) != 0;
    }

    @Override
    public AntFsHostSession.AntFsHostEvent getRejectionEvent()
    {
        AntFsHostSession.AntFsHostEvent event = null;
        // Only the two _END states give a specific cause. UNKNOWN and mid-exchange states give the
        // general rejection.
        switch (mState)
        {
            case PASSKEY_END:
                event = AntFsHostSession.AntFsHostEvent.AUTHENTICATE_REJECT_BAD_PASSKEY;
                break;
            case PAIRING_END:
                event = AntFsHostSession.AntFsHostEvent.AUTHENTICATE_REJECT_PAIRING;
                break;
            default:
                event = AntFsHostSession.AntFsHostEvent.AUTHENTICATE_REJECT;
                break;
        }

        return event;
    }
}
