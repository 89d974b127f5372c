// Stand-in for the ANT Android API: receives a channel's messages, on the radio's own thread.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface IAntChannelEventHandler
{
    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel);

    void onChannelDeath();
}
