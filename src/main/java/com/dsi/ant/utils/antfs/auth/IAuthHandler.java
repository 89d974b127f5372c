package com.dsi.ant.utils.antfs.auth;

import com.dsi.ant.utils.antfs.AntFsHostSession;

/**
 * An abstraction for authentication types. Handles converting beacon data into an AuthCommand and
 * parsing response data to continue the authentication exchange.
 *
 */
public interface IAuthHandler
{
    /**
     * Processes incoming beacon data and returns the first command to send to the client
     * device to start authentication.
     * @param beaconData The payload from the incoming beacon.
     * @return The command to be sent to the other device, or null if none.
     */
    AuthCommand getCommand(byte[] beaconData);

    /**
     * Processes a response from the client device and returns an AuthCommand, or null if
     * no command needs to be sent.
     * @param responseData The payload from the incoming authentication response.
     * @return The command to be sent to the other device, or null if no further command is required.
     */
    AuthCommand handleResponse(byte[] responseData);

    /**
     * Called after failing authentication to decide on the appropriate rejection event.
     * @return The host event to report.
     */
    AntFsHostSession.AntFsHostEvent getRejectionEvent();
}
