/*
 * Extends an ANT channel ID with the settings the search task applies: a master flag, RF frequency
 * and message period, plus an eight-byte broadcast payload.
 */
package us.evmevia.mpd.service;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ExtendedAssignment;

public class ChannelInfo extends ChannelId
{
	public final boolean mIsMaster;

	private int mChannelFrequency;
	private int mChannelPeriod;

	public byte[] broadcastData = new byte[8];
	public ExtendedAssignment mExtendedAssignment;
	
	public ChannelInfo(int deviceNumber, int deviceType, int transmissionType, boolean isMaster, int channelFrequency, int channelPeriod, int transmitVal)
	{
	    super(deviceNumber, deviceType, transmissionType);
		mIsMaster = isMaster;
		mChannelFrequency = channelFrequency;
		mChannelPeriod = channelPeriod;
		mExtendedAssignment = null;
		// Only the first payload byte comes from transmitVal; the other seven stay zero.
		broadcastData[0] = (byte)transmitVal;
	}

	public int getChannelPeriod()
	{
		return mChannelPeriod;
	}
	
	public int getChannelFrequency()
	{
		return mChannelFrequency;
	}
}
