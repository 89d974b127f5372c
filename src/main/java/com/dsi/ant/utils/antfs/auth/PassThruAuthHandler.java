package com.dsi.ant.utils.antfs.auth;

import com.dsi.ant.utils.antfs.AntFsHostSession;
import com.dsi.ant.utils.antfs.AntFsMessageDefines.AntFsBeaconDefines;

/**
 * A dumb, pass-through authentication handler which does not require an explicit exchange. It only
 * sends an authenticate passthru, and treats that as a success.
 *
 */
public class PassThruAuthHandler implements IAuthHandler
{
    private static final int MANUFACTURER_HMM = 22;
    private static final int DEVICE_TYPE_BLOOD_PRESSURE = 18;

    private final int mClientManufacturerId;
    private final int mClientDeviceType;

    /**
     * Holds no authentication state, so one instance can be reused across beacons.
     */
    public PassThruAuthHandler(int clientManufacturerId, int clientDeviceType)
    {
        mClientManufacturerId = clientManufacturerId;
        mClientDeviceType = clientDeviceType;
    }

    @Override
    public AuthCommand getCommand(byte[] beaconData)
    {
        // Byte 3 of the beacon is the authentication type, so the beacon must be at least 4 bytes
        // long.
        byte authType = beaconData[AntFsBeaconDefines.AUTH_TYPE_OFFSET];
        if (authType == AntFsBeaconDefines.AUTH_TYPE_PASSTHROUGH)
        {
            // Client requests pass-through authentication
            return new AuthCommand(AntFsBeaconDefines.AUTH_TYPE_PASSTHROUGH, null);
        }
        else if (mClientManufacturerId == MANUFACTURER_HMM 
                && mClientDeviceType == DEVICE_TYPE_BLOOD_PRESSURE 
                && authType == AntFsBeaconDefines.AUTH_TYPE_PAIRING)
        {
            // Blood pressure monitors of this manufacturer get pass-through even when
            // the beacon advertises pairing.
            return new AuthCommand(AntFsBeaconDefines.AUTH_TYPE_PASSTHROUGH, null);
        }
        
        // Only pass-through authentication supported
        return null;
    }

    @Override
    public AuthCommand handleResponse(byte[] responseData)
    {
        // No response to cleanup.
        return null;
    }

    @Override
    public AntFsHostSession.AntFsHostEvent getRejectionEvent()
    {
        // Nothing to do but report a general rejection.
        return AntFsHostSession.AntFsHostEvent.AUTHENTICATE_REJECT;
    }
}
