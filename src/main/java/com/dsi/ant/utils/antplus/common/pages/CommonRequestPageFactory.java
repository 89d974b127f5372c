package com.dsi.ant.utils.antplus.common.pages;

import com.dsi.ant.utils.BitManipulation;

/**
 * Provides a method to create a Request Data Page message for sending
 */
public class CommonRequestPageFactory
{
	/**
	 * Gets the formatted request data page that is to be sent over ANT.
	 * 
	 * @param dataPageNumberToRequest The requested data page number
	 * @param descriptor The sub page number to request
	 * @return The message
	 */
	public static byte[] getRequestPageDataPage(int dataPageNumberToRequest, int descriptor)
	{
		// Fits exactly one 8-byte ANT message payload.
		byte[] dataPage = new byte[8];
	
		dataPage[0] = (byte)70; //Request data page number
		dataPage[1] = (byte)0xFF;
		dataPage[2] = (byte)0xFF;
		// Only the low 8 bits are sent, so a descriptor of 0x146 goes out as 0x46.
		dataPage[3] = (byte)(descriptor & 0xFF);
		dataPage[4] = (byte)0xFF;
		dataPage[5] = 1;
		dataPage[6] = (byte)(dataPageNumberToRequest & 0xFF);
		dataPage[7] = 1;
		
		return dataPage;
	}
	
	/**
	 * Gets the common command burst data page that is to be sent over ANT.  See Data Page Definition in ANT+ Protocol
	 * for limitations on page content.
	 * @param commandId The command ID to send
	 * @param sequenceNumber The sequence number of the command.
	 * @param mfgId The mfg ID of the receiving device
	 * @param modelNum The model num of the receiving device
	 * @param serialNum The serial number of the receiving device.
	 * @param data The command data payload
	 * @return The message
	 */
	public static byte[] getCommandBurstDataPage(int commandId, int sequenceNumber, int mfgId, int modelNum, long serialNum, byte[] data)
	{
	    // 16 header bytes come before the payload, and data must not be null.
	    int totalSize = 16+data.length;
		byte[] dataPage = new byte[totalSize];
	
		dataPage[0] = (byte) 72; //Command burst data page number
		dataPage[1] = (byte) (commandId & 0xFF);
		dataPage[2] = (byte) (sequenceNumber & 0xFF);
		// Rounded up, as the burst pads its last packet: a 24-byte page gives 3, and a 4-byte
		// payload gives 20 bytes in 3 packets.
		dataPage[3] = (byte) ((totalSize+7)/8);//Number of messages in command burst
		dataPage[4] = (byte) 0xFF;
		dataPage[5] = (byte) 0xFF;
		dataPage[6] = (byte) 0xFF;
		dataPage[7] = (byte) 0xFF;
		// Bytes 8 to 15 hold the manufacturer ID, the model number, then the serial, all
		// little-endian.
		BitManipulation.PutUnsignedNumIn2LeBytes(dataPage, 8, mfgId);
		BitManipulation.PutUnsignedNumIn2LeBytes(dataPage, 10, modelNum);
		BitManipulation.PutUnsignedNumIn4LeBytes(dataPage, 12, serialNum);
		System.arraycopy(data, 0, dataPage, 16, data.length);
		
		return dataPage;
	}
}
