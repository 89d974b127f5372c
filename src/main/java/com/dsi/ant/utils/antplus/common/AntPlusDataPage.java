package com.dsi.ant.utils.antplus.common;

import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.List;

/**
 * An object representing a parsed data page from some ANT+ device.
 * 
 */
public abstract class AntPlusDataPage
{
    /**Called when the associated channel is dropped to search.  Implementers should
     * handle whatever action is appropriate. This generally involves resetting an event
     * counter or rollover tracker */
    public void onDropToSearch()
    {
        
    }
    
    /**
     * @return The list of data page numbers that this class understands
     */
    public abstract List<Integer> getPageNumbers();
    
    /**
     *Translates the message to specific discrete events.
     * @param oldEventCount The previous event count
     * @param newEventCount The current event count
     *@param data The message data to be decoded
     */
    public abstract void decodePage(long oldEventCount, long newEventCount, AntMessageParcel data);
    
    /**
     * @return A list of the possible events that can be fired
     */
    public abstract List<AntPluginEvent> getEventList();
}
