package com.dsi.ant.utils.antfs;

import com.dsi.ant.utils.BitManipulation;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Byte offsets, sizes, IDs and codes for ANT-FS beacon and command messages. Offsets count from
 * the start of the message or payload they name.
 */
public class AntFsMessageDefines
{

    // ******************************************** Beacon Data Defines ******************************************************* */
    public static final byte          MAIN_ID_BEACON = 0x43;
    
    /**
     * Offsets here index the beacon message array: status 1 at byte 1, status 2 at byte 2, auth
     * type at byte 3, device type at bytes 5-6 and manufacturer ID at bytes 7-8.
     */
    public static class AntFsBeaconDefines
    {
        public static final int STATUS1_OFFSET                 = 1;
        /**
         * Pairing is the single bit 0x08 of status byte 1.
         */
        public static final byte STATUS1_PAIRING_MASK          = 0x08;
        public static final int STATUS2_OFFSET                 = 2;
        /**
         * The state occupies the low four bits of status byte 2 and takes the values 0-3 below.
         */
        public static final int STATUS2_STATE_MASK             = 0xF;                
        public static final int STATUS2_STATE_LINK             = 0;
        public static final int STATUS2_STATE_AUTH             = 1;
        public static final int STATUS2_STATE_TRANS            = 2;
        public static final int STATUS2_STATE_BUSY             = 3;
        public static final int AUTH_TYPE_OFFSET               = 3;
        public static final byte AUTH_TYPE_PASSTHROUGH         = 0;
        public static final byte AUTH_TYPE_REQUEST_SERIAL      = 1;
        public static final byte AUTH_TYPE_PAIRING             = 2;
        public static final byte AUTH_TYPE_PASSKEY             = 3;      
        
        /**
         * Determines the Channel Period specified in the Beacon message.
         * 
         * @param antMessageBeacon   Ant Message of type: MESG_EVENT_ID with Event Code: EVENT_RX_EXT
         *                           
         * @return int = Channel Period used by Beacon message, -2 for code 7, -1 for unknown codes
         */
        public static int getBeaconChannelPeriod(byte[] antMessageBeacon)
        {
           // The period code is in status byte 1; the array must hold at least 2 bytes, or this
           // index throws.
           byte statusByte = antMessageBeacon[STATUS1_OFFSET];
           
           // Only the low three bits pick the period, so codes 5 and 6 fall to the default of -1.
           int periodCode = statusByte & 0x07;
           
           int channelPeriod = -1;
           
           switch(periodCode)
           {
               case 0x00:
                   // Periods halve with each code, from 32768 at code 1 to 4096 at code 4. Code 0
                   // uses 65535, the largest unsigned 16-bit value, since doubling 32768 gives
                   // 65536, which does not fit in 16 bits.
                   channelPeriod = 65535;
                   break;
                   
               case 0x01:
                   channelPeriod = 32768;
                   break;

                   
               case 0x02:
                   channelPeriod = 16384;
                   break;
                   
               case 0x03:
                   channelPeriod = 8192;
                   break;
                   
               case 0x04:
                   channelPeriod = 4096;
                   break;                    
               
               case 0x07:              
                   // -2 is kept separate from -1 so callers can tell code 7 apart from an unlisted
                   // code.
                   channelPeriod = -2;
                   break;
                   
               default:
                   break;        
           }
           
           return channelPeriod;
        }
        
        
        /**
         * Get the AntFs Device's Manufacturer ID.
         * 
         * @param antMessageBeacon               Ant Message of type: MESG_EVENT_ID with Event Code: EVENT_RX_EXT
         * 
         * @return int value of Manufacturer's ID from beacon message.
         */
        public static int getAntFsManufacturerId(byte[] antMessageBeacon)
        {
           // Reads bytes 7-8 little-endian and clears the top bit, so the result is 0..32767.
           // Bytes 0x34, 0x92 give 0x9234 & 0x7FFF = 0x1234. The array needs at least 9 bytes.
           return BitManipulation.UnsignedNumFrom2LeBytes(antMessageBeacon, 7)
    	      & 0x7FFF;   
        }
        
        /**
         * Get the AntFs Device's Type.
         * 
         * @param antMessageBeacon              Ant Message of type: MESG_EVENT_ID with Event Code: EVENT_RX_EXT
         * 
         * @return int value of device's type from beacon message.
         */
        public static int getAntFsDeviceType(byte[] antMessageBeacon)
        {
           // Reads bytes 5-6 little-endian, giving 0..65535. The array needs at least 7 bytes.
           return BitManipulation.UnsignedNumFrom2LeBytes(antMessageBeacon, 5);
        }

        
        /**
         * Returns whether data is available fom the host.
         * 
         * @param antMessageBeacon  Ant Message of type: MESG_EVENT_ID with Event Code: EVENT_RX_EXT
         *                          
         * @return boolean if data is available.
         */
        public static boolean getDataAvailableFlag(byte[] antMessageBeacon)
        {
           byte statusByte = antMessageBeacon[STATUS1_OFFSET];
           
           // Tests bit 0x20 of status byte 1. The mask yields 0 or 32, so "> 0" holds even when
           // the signed byte is negative.
           return ((statusByte & 0x20) > 0);
        }

    }

    // ***********************************************************************************************************************
    // ******************************************** Packets Defines **********************************************************
    // ***********************************************************************************************************************
    
    public static final int COMMAND_FILE_OFFSET_ID                 = 0;
    /**
     * The sequence byte sits at 3 and the payload starts at 4, the same as COMMAND_FILE_BASE_SIZE.
     */
    public static final int COMMAND_FILE_OFFSET_SEQUENCE                   = 3;
    public static final int COMMAND_FILE_OFFSET_PAYLOAD                    = 4; 
    public static final int COMMAND_FILE_BASE_SIZE                         = 4;
    
    public static final int CMDRSP_PARAM_OFFSET                    = 10;

    public static final byte COMMAND_RESPONSE_ID                   = 0x44;
    public static final int COMMAND_PIPE_INDEX                     = 0xFFFE;

    // ***********************************************************************************************************************
    // ************************************* File Class Defines ************************************************************** 
    // ***********************************************************************************************************************
    
    /*
     * Request Message offsets/sizes
     */
    public static final int REQUEST_MSG_OFFSET_ID                        = 0;
    
    /*
     * Response Message offsets/sizes
     */
    public static final int RESPONSE_MSG_OFFSET_ID                         = 0;
    public static final int RESPONSE_MSG_OFFSET_CODE                       = 2;
    
    /*
     * Set Time Message offsets/sizes
     */
    public static final int TIME_MSG_OFFSET_CURRENT_TIME                 = 0;
    /**
     * Current time takes bytes 0-3 and system time bytes 4-7. The format byte at 8 and the zone
     * byte at 9 leave bytes 10-11 of the 12-byte TIME_MSG_SIZE.
     */
    public static final int TIME_MSG_OFFSET_SYSTEM_TIME                  = 4;
    public static final int TIME_MSG_OFFSET_TIME_FORMAT                  = 8;
    public static final int TIME_MSG_OFFSET_TIME_ZONE                    = 9;
    
    /*
     * Set Filter Message Offsets/Sizes
     */    
    public static final int SET_FILTER_OFFSET_TYPE                       = 0;    
    
    /*
     * Set Password Message Offsets/Sizes
     */    
    public static final int SET_PASSKEY_MSG_BASE_SIZE                = 4;
    /**
     * The key follows the 4-byte header at offset 4, so a full message is 4 + key length, at most
     * 4 + 255 = 259 bytes.
     */
    public static final int SET_PASSKEY_MAX_PASSKEY_LENGTH               = 255;
    public static final int SET_PASSKEY_OFFSET_VERSION               = 0;
    public static final int SET_PASSKEY_OFFSET_LENGTH                = 2;
    public static final int SET_PASSKEY_OFFSET_KEY                   = 4;
    
    /*
     * Set File Flags Request Offsets
     */    
    public static final int SET_FILE_FLAGS_OFFSET_FILE_INDEX             = 0;
    public static final int SET_FILE_FLAGS_OFFSET_TYPE_SPECIFIC_FLAGS    = 2;
    public static final int SET_FILE_FLAGS_OFFSET_GENERAL_FLAGS          = 3;
    
    /*
     * Set Client Name Request Offsets
     */
    public static final int SET_NAME_MSG_BASE_SIZE                   = 4;
    /**
     * The name bytes start at SET_NAME_OFFSET_KEY after a 4-byte header, so a full message is at
     * most 4 + 255 = 259 bytes.
     */
    public static final int SET_NAME_MAX_NAME_LENGTH                 = 255;
    public static final int SET_NAME_OFFSET_VERSION                  = 0;
    public static final int SET_NAME_OFFSET_LENGTH                   = 2;
    public static final int SET_NAME_OFFSET_KEY                      = 4;
    
    /*
     * Factory Reset Request Offsets
     */
    public static final int FACTORY_RESET_OFFSET_TYPE                    = 0;    
    public static final int FACTORY_RESET_MSG_SIZE                       = 4;

    /*
     * Create File Message offsets/sizes
     */
    public static final int CREATE_FILE_MSG_SIZE                         = 12;
    /**
     * The size takes bytes 0-3, the data type byte 4, the ID bytes 5-8 and the ID mask bytes 9-11.
     * Together they fill the 12-byte CREATE_FILE_MSG_SIZE.
     */
    public static final int CREATE_FILE_MSG_OFFSET_SIZE                  = 0;
    public static final int CREATE_FILE_MSG_OFFSET_DATA_TYPE             = 4;
    public static final int CREATE_FILE_MSG_OFFSET_ID                    = 5;
    public static final int CREATE_FILE_MSG_OFFSET_ID_MASK               = 9;
    
    /*
     * Create File Response offsets/sizes
     */
    public static final int CREATE_FILE_RSP_OFFSET_DATA_TYPE             = 4;
    public static final int CREATE_FILE_RSP_OFFSET_ID                    = 5;
    /**
     * In the response the index starts at 8, so the ID spans only bytes 5-7.
     */
    public static final int CREATE_FILE_RSP_OFFSET_INDEX                 = 8;   

    /*
     * Message sizes
     */
    public static final int REQUEST_MSG_SIZE                             = 4;    
    public static final int RESPONSE_MSG_SIZE                            = 4;
    public static final int SET_FILTER_MSG_SIZE                          = 4;
    public static final int SET_FILE_FLAGS_MSG_SIZE                      = 4;
    public static final int TIME_MSG_SIZE                                = 12;
   
    
    
    // ***********************************************************************************************************************
    // *************************************** Beacon Defines ****************************************************************
    // ***********************************************************************************************************************
    
    /*
     * Authentication Command Packet offsets
     */
    public static final byte AUTH_COMMAND_ID                         = 0x04;
    public static final byte AUTH_RESPONSE_ACCEPT                     = 0x01;
    public static final byte AUTH_RESPONSE_REJECT                     = 0x02; 
    
    /**
     * The type is at 10 and the string length at 11. The serial takes bytes 12-15, so the string
     * begins at 16.
     */
    public static final int AUTH_RESPONSE_TYPE_OFFSET                     = 10;
    public static final int AUTH_RESPONSE_STRLEN_OFFSET                   = 11; 
    public static final int AUTH_RESPONSE_SERIAL_OFFSET                   = 12;
    public static final int AUTH_RESPONSE_STR_OFFSET                      = 16;
    
    /*
     * Timer message offsets/sizes
     */
    public static final byte   TIME_MSG_TIME_FORMAT_CLIENT_STANDARD   = (byte)0x00;
    public static final byte   TIME_MSG_TIME_FORMAT_CLIENT_SYSTEM     = (byte)0x01;
    public static final byte   TIME_MSG_TIME_FORMAT_CLIENT_COUNTER    = (byte)0x02;
    public static final byte   TIME_MSG_TIME_FORMAT_CLIENT_STANDARD_WITH_TIMEZONE     = (byte)0x03;
    /**
     * Uses the high bit alone, outside the 0x00-0x03 range of the other format values.
     */
    public static final byte   TIME_MSG_TIME_FORMAT_HOST_TIMEZONE   = (byte)0x80;  

    /*
     * Request message types
     */
    public static final byte REQUEST_MSG_ID                              = 0x01;   
    public static final byte RESPONSE_MSG_ID                             = 0x02;
    public static final byte TIME_MSG_ID                                 = 0x03;
    /**
     * Has the same value, 0x05, as SET_FILTER_MSG_ID, so one switch cannot hold both as case
     * labels. CREATE_FILE_MSG_ID likewise equals AUTH_COMMAND_ID.
     */
    public static final byte PING_REQUEST_ID                             = 0x05;
    public static final byte SET_FILTER_MSG_ID                           = 0x05;    
    public static final byte CREATE_FILE_MSG_ID                          = 0x04;
    public static final byte SET_PASSKEY_MSG_ID                          = 0x06;
    public static final byte SET_NAME_MSG_ID                             = 0x07;
    public static final byte FACTORY_RESET_MSG_ID                =   0x08;
    public static final byte SET_FILE_FLAGS_MSG_ID               =   0x0A;
    
    /*
     * Request Response Codes
     */
    public static final byte RESPONSE_MSG_CODE_NO_ERROR                   = 0;
    public static final byte RESPONSE_MSG_CODE_FAILED                     = 1;
    public static final byte RESPONSE_MSG_CODE_REJECTED                   = 2;
    public static final byte RESPONSE_MSG_CODE_NOT_SUPPORTED              = 3;
    
    /*
     * Set Filter Request Values
     */
    public static final byte SET_FILTER_TYPE_DEVICE_DEFAULT              = 0x01;
    public static final byte SET_FILTER_TYPE_NONE                     = 0x00;
        
    /*
     * Set Password Request Values
     */
    public static final byte SET_PASSKEY_VERSION_INITIAL                 = 0x01;
    
    /*
     * Factory Reset Request Values
     */
    public static final byte FACTORY_RESET_TYPE_NORMAL                   = 0x00;
    
    
    /*
     * Set Client Name Request Values
     */  
    public static final byte SET_NAME_VERSION_INITIAL                    = 0x01;
    
    /*
     * Ping Command
     */
    public static final byte[] pingCommand     = new byte[] 
            { 
              COMMAND_RESPONSE_ID, 
              PING_REQUEST_ID, 
              0x00, 
              0x00, 
              0x00, 
              0x00, 
              0x00, 
              0x00 
            };
    
    
    
    
    
    
    
    //**************************  TIME **************************************************
    
    /*
     * Base time for 31/12/1989 00:00:00 GMT
     */
    public static final Calendar TIME_BASE = new GregorianCalendar();
    static {
        // GMT makes the base the same instant whatever the device's default zone.
        TIME_BASE.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Calendar months are zero-based, so the named constant is used rather than 12.
        TIME_BASE.set(1989, Calendar.DECEMBER, 31, 0, 0, 0);
        // set() leaves the milliseconds of the moment the calendar was made.
        TIME_BASE.set(Calendar.MILLISECOND, 0);
        TIME_BASE.set(Calendar.ERA, GregorianCalendar.AD);
    }
    
}
