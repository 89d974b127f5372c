package com.dsi.ant.utils.antfs;

/**
 * getPasskey takes the device number before the serial number. Keep this argument order in
 * implementations and calls.
 */
public interface IAntFsPasskeyDatabase
{
    /**
     * Open the database.
     */
    public void open();

    /**
     * Close the database.
     */
    public void close();

    /**
     * Inserts/Updates a passkey value and info in the database
     * based on the given passkey info. If it is an
     * existing database row, it is updated.
     * @param passkeyInfo
     */
    public void insertOrUpdatePasskey(PasskeyInfo passkeyInfo);

    /**
     * Check if the passkey info for a given device exists in the database.
     * If it does, returns the passkey info with
     * identifiers initialized, not null.
     * If one doesn't exist, returns null.
     * @param antFsManufacturerId
     * @param antFsDeviceType
     * @param antFsSerialNumber
     * @param antDeviceNumber
     * @return PasskeyInfo
     */
    public PasskeyInfo getPasskey(int antFsManufacturerId,
            int antFsDeviceType, int antDeviceNumber, long antFsSerialNumber);

    /**
     * Removes a passkey from the database.
     *
     * @param passkeyInfo
     */
    public void invalidatePasskey(PasskeyInfo passkeyInfo);

    /**
     * A helper class for holding data to pass to the DB
     */
    static class PasskeyInfo
    {
        /**
         * Stays 0 when the five-argument constructor is used.
         */
        public long passkey_dbID;
        /**
         * The array is stored by reference, so later changes by the caller show through here.
         */
        public byte[] antFsPasskey;
        public int antFsManufacturerId;
        public int antFsDeviceType;
        public int antDeviceNumber;
        public long antFsSerialNumber;

        /**
         * Sets every identifier but passkey_dbID, which keeps Java's default of 0.
         */
        public PasskeyInfo(
                byte[] antFsPasskey,
                int antFsManufacturerId, int antFsDeviceType,
                int antDeviceNumber, long antFsSerialNumber)
        {
            this.antFsPasskey = antFsPasskey;
            this.antFsManufacturerId = antFsManufacturerId;
            this.antFsDeviceType = antFsDeviceType;
            this.antDeviceNumber = antDeviceNumber;
            this.antFsSerialNumber = antFsSerialNumber;
        }

        /**
         * Same as above, but also sets passkey_dbID.
         */
        public PasskeyInfo(long passkey_dbID,
                byte[] antFsPasskey,
                int antFsManufacturerId, int antFsDeviceType,
                int antDeviceNumber, long antFsSerialNumber)
        {
            this.passkey_dbID = passkey_dbID;
            this.antFsPasskey = antFsPasskey;
            this.antFsManufacturerId = antFsManufacturerId;
            this.antFsDeviceType = antFsDeviceType;
            this.antDeviceNumber = antDeviceNumber;
            this.antFsSerialNumber = antFsSerialNumber;
        }
    }

}
