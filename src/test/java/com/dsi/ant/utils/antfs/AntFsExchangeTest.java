/*
 * Runs the ANT-FS host code against AntRadioStandIn's simulated radio. setUp resets the radio and
 * places device DEVICE in range. recordTestAndSwitchToAntFs uses the Device helper, a
 * hand-configured slave channel, to send data pages and the pages that switch the device to
 * ANT-FS. The controller, or a raw search task and session, then runs on an
 * AntCommunicatorExecutor. Other tests feed hand-built IAntCommunicator clients straight into
 * single sub-tasks to reach the CRC and auth-beacon branches. Results arrive on queues polled with
 * WAIT_S, so a missing event fails an assertion after 30 seconds instead of hanging the test.
 */
package com.dsi.ant.utils.antfs;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntRadioStandIn;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsDownloadResult;
import com.dsi.ant.utils.antfs.AntFsHostSession.AntFsRequestResult;
import com.dsi.ant.utils.communicator.AntChannelCommunicator;
import com.dsi.ant.utils.communicator.IAntCommunicator;
import com.dsi.ant.utils.executor.AntCommunicatorExecutor;
import com.dsi.ant.utils.executor.tasks.AntTask_ChannelCleanup;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import us.evmevia.mpd.MainActivity;
import us.evmevia.mpd.service.AntFsSearchTask;
import us.evmevia.mpd.service.ChannelInfo;
import us.evmevia.mpd.service.MpdAntFsChannelController;

/** The ANT-FS exchange with a simulated MPD device, and the error branches it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AntFsExchangeTest
{
    /**
     * Used as the device number in the channel id, in range control and in the session.
     */
    private static final int DEVICE = 1001;
    /**
     * Every blocking poll and wait uses this; a timed-out poll returns null, which fails the
     * assertion that follows.
     */
    private static final long WAIT_S = 30;
    /**
     * Sent in page 2 subpages 3 and 4, and read back from file offsets 88 and 92.
     */
    private static final int LATITUDE = 482_538_190;
    private static final int LONGITUDE = -954_321_987;
    /** The stand-in's first test file (2 is the config file). */
    private static final int TEST_FILE = 3;

    private Context mContext;

    @Before
    public void setUp() throws Exception
    {
        mContext = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // MainActivity's static mAppContext is written by reflection; the null target in set works
        // because the field is static.
        Field appContext = MainActivity.class.getDeclaredField("mAppContext");
        appContext.setAccessible(true);
        appContext.set(null, mContext);
        // Clears whatever earlier tests left in the simulated radio before the time scale and
        // range are set.
        AntRadioStandIn.reset();
        AntRadioStandIn.setTimeScale(8);
        AntRadioStandIn.putInRange(DEVICE, 3.9);
    }

    @Test
    public void controllerDownloadsTheLatestTestAndTheConfigThenCloses() throws Exception
    {
        // Returns the ANT time that was sent, so the downloaded start time can be checked against
        // it.
        long antTime = recordTestAndSwitchToAntFs();
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        MpdAntFsChannelController controller = new MpdAntFsChannelController(
                new AntChannelProvider().acquireChannel(mContext, PredefinedNetwork.ANT_FS, null, null), mpdChannel(),
                new MpdAntFsChannelController.IMpdAntFsControllerEventHandler()
                {
                    public void onChannelReady() { events.add("ready"); }
                    public void onConnectionLost() { events.add("lost"); }
                    public void onFileDownloaded(byte[] data, short sw, byte hw) { events.add(new Object[] {data, sw, hw}); }
                }, mContext);

        controller.openChannelAndConnectToTransport();
        // Each step waits for its own event; openChannelAndConnectToTransport has to report ready
        // before getLatestFile is called.
        assertEquals("ready", events.poll(WAIT_S, SECONDS));
        controller.getLatestFile();
        Object got = events.poll(WAIT_S, SECONDS);
        assertTrue("file downloaded, got " + got, got instanceof Object[]);
        Object[] file = (Object[]) got;
        byte[] data = (byte[]) file[0];
        // Multi-byte fields are read little-endian, the same order in which page4 wrote them.
        ByteBuffer test = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 96 to 119 hold the text sent in page 3: six characters in subpage 0 and four in
        // subpage 1.
        assertEquals("Row 7 east", new String(data, 96, 24, "US-ASCII").trim());
        assertEquals(LATITUDE, test.getInt(88));
        assertEquals(LONGITUDE, test.getInt(92));
        // 15 comes from page(4, 0, 15) and 23 from the third value of page 5.
        assertEquals(15, test.getShort(120));
        assertEquals(23, test.getShort(130));
        // Masking reads the four bytes as unsigned; the start must fall within 60 seconds after
        // the ANT time that was sent.
        long start = test.getInt(43) & 0xFFFFFFFFL;
        assertTrue("start " + start + " near " + antTime, start >= antTime && start < antTime + 60);
        // More than 4096 bytes means the file spans more than one block, and after the first 150
        // bytes the rest must be whole 8-byte records.
        assertTrue("readings over two blocks: " + data.length, data.length > 4096 && (data.length - 150) % 8 == 0);
        // These are the sw and hw values passed to onFileDownloaded.
        assertEquals((short) 112, file[1]);
        assertEquals((byte) 3, file[2]);
        // The controller lets a CRC mismatch pass with a warning; the device's CRCs must match.
        assertFalse("a block's CRC did not match", ShadowLog.getLogsForTag(MpdAntFsChannelController.class.getName()).stream()
                .anyMatch(item -> item.msg.contains("bad CRC")));

        controller.closeChannel();
        // A fresh dedicated channel must receive a broadcast page whose first byte is 0 or 7 once
        // the controller has closed.
        Device after = new Device();
        byte[] page = after.pages.poll(WAIT_S, SECONDS);
        assertTrue("MPD page after the close: " + Arrays.toString(page), page[0] == 0 || page[0] == 7);
        after.release();
        // closeChannel itself must not report ready, lost or a file.
        assertTrue("no event after the close: " + events, events.isEmpty());
    }

    @Test
    public void wrongCrcFailsTheDownloadButKeepsTheData() throws Exception
    {
        byte[] fileData = "MPD file".getBytes("US-ASCII");
        IAntCommunicator client = new IAntCommunicator()
        {
            IAntChannelEventHandler mReceiver;
            public void setMessageReceiver(IAntChannelEventHandler receiver) { mReceiver = receiver; }
            public void startSendAcknowledgedData(byte[] data) { }
            public ChannelState getChannelState() { return ChannelState.TRACKING; }

            /** The whole file in one block: beacon, 0x89 header, data, CRC 0 (0x9038 is right). */
            public void burstTransfer(byte[] request)
            {
                // 40 bytes make five 8-byte burst packets.
                byte[] response = new byte[40];
                response[0] = 0x43;
                response[2] = 3;
                response[8] = 0x44;
                response[9] = (byte) 0x89;
                response[12] = 8;
                response[20] = 8;
                System.arraycopy(fileData, 0, response, 24, 8);
                // Sequence byte: i = 0 gives 0x00, i = 1 to 3 give 0x20, and i = 4 gives 0x20 |
                // 0x80 = 0xA0, which marks the last packet.
                for (int i = 0; i < 5; i++)
                {
                    byte[] packet = new byte[9];
                    packet[0] = (byte) ((i == 0 ? 0 : 0x20) | (i == 4 ? 0x80 : 0));
                    System.arraycopy(response, 8 * i, packet, 1, 8);
                    mReceiver.onReceiveMessage(MessageFromAntType.BURST_TRANSFER_DATA, new AntMessageParcel(0x50, packet));
                }
            }
        };
        AntCommunicatorExecutor executor = new AntCommunicatorExecutor(client, () -> { });
        AntFsHostDownloadSubTask download = new AntFsHostDownloadSubTask((state, event) -> { }, null, 7, 0);

        assertTrue(executor.startTask(download, 0));
        executor.waitForTaskToFinish();
        // The result fails on CRC, yet the data buffer still holds the eight file bytes.
        assertEquals(AntFsDownloadResult.FAIL_CRC_ERROR, download.getDownloadResult().result);
        // The controller stores such a file anyway (the device's firmware leaves the CRC out).
        assertTrue(Arrays.equals(fileData, download.getDownloadResult().downloadedDataBuffer));
        executor.shutdown(true);
    }

    @Test
    public void sessionReportsARefusedFileAndADeviceLostMidDownload() throws Exception
    {
        recordTestAndSwitchToAntFs();
        AntChannel channel = new AntChannelProvider().acquireChannel(mContext, PredefinedNetwork.ANT_FS, null, null);
        AntCommunicatorExecutor executor = new AntCommunicatorExecutor(new AntChannelCommunicator(channel), () -> { });
        // The search must succeed before the session starts on the same executor.
        AntFsSearchTask search = new AntFsSearchTask(mpdChannel());
        assertTrue(executor.startTask(search, 100));
        executor.waitForTaskToFinish();
        assertEquals(AntFsSearchTask.SearchResultCode.SUCCESS, search.getResult());
        List<String> states = Collections.synchronizedList(new ArrayList<>());
        // The listener joins state and event as "STATE/EVENT", so the last entry shows the final
        // state.
        AntFsHostSessionChannel session = new AntFsHostSessionChannel((state, event) -> states.add(state + "/" + event),
                0x89ABCDEFL, DEVICE);
        // 24 and 8192 match the RF frequency and period the Device helper sets.
        session.setLinkChannelParameters(24, 8192);
        assertTrue(executor.startTask(session, 100));
        assertEquals(AntFsRequestResult.SUCCESS, session.requestConnectToTransport(null));

        // File 99 does not exist; the refusal comes back as a result rather than ending the
        // session.
        assertEquals(AntFsDownloadResult.FAIL_REJECTED_FILE_DOES_NOT_EXIST, session.requestDownload(99, null).result);

        // Still in transport after the refusal; the device leaves after the first block.
        List<Long> progress = new ArrayList<>();
        // The first progress call takes the device out of range, so exactly one value, 4096, is
        // recorded before the transmission is lost.
        AntFsHostDownloadSubTask.AntFsDownloadResultInfo lost = session.requestDownload(TEST_FILE, (done, total) ->
        {
            progress.add(done);
            AntRadioStandIn.takeOutOfRange(DEVICE);
        });
        assertEquals(AntFsDownloadResult.FAIL_DEVICE_TRANSMISSION_LOST, lost.result);
        assertEquals(Collections.singletonList(4096L), progress);
        assertEquals("NOT_CONNECTED/CONNECTION_LOST", states.get(states.size() - 1));
        // The executor is shut down before its channel is released.
        executor.shutdown(true);
        channel.release();
    }

    /** The client answers the auth command as usual: a burst whose first packet is its auth beacon. */
    @Test
    public void authAnswerOpenedByTheAuthBeaconIsTakenAtOnce() throws Exception
    {
        // mState goes from 1 to 2 after the first command, so only that command is answered with a
        // burst.
        final class Client implements IAntCommunicator
        {
            IAntChannelEventHandler mReceiver;
            byte mState = 1;
            int mCommands;
            public void setMessageReceiver(IAntChannelEventHandler receiver) { mReceiver = receiver; }
            public void burstTransfer(byte[] data) { }
            public ChannelState getChannelState() { return ChannelState.TRACKING; }

            /**
             * Synchronized on the client, like startSendAcknowledgedData, so a scheduled beacon
             * cannot land between the two burst packets of an answer.
             */
            synchronized void beacon()
            {
                mReceiver.onReceiveMessage(MessageFromAntType.BROADCAST_DATA, new AntMessageParcel(0x4E, new byte[] {0, 0x43, 3, mState, 0, 0, 0, 0, 0}));
            }

            /** Delivered; in auth answered by [auth beacon] [0x44, 0x84, accept], then on to transport. */
            public synchronized void startSendAcknowledgedData(byte[] command)
            {
                mCommands++;
                mReceiver.onReceiveMessage(MessageFromAntType.CHANNEL_EVENT, new AntMessageParcel(0x40, new byte[] {0, 1, 5}));
                if (mState == 1)
                {
                    // The first burst packet, with sequence 0, carries a beacon whose state byte
                    // is 1; the second packet, with sequence 0xA0, is the last one and carries the
                    // answer.
                    mReceiver.onReceiveMessage(MessageFromAntType.BURST_TRANSFER_DATA, new AntMessageParcel(0x50, new byte[] {0, 0x43, 3, 1, 0, 0, 0, 0, 0}));
                    mReceiver.onReceiveMessage(MessageFromAntType.BURST_TRANSFER_DATA, new AntMessageParcel(0x50, new byte[] {(byte) 0xA0, 0x44, (byte) 0x84, 1, 0, 0, 0, 0, 0}));
                    mState = 2;
                }
            }
        }
        Client client = new Client();
        AntCommunicatorExecutor executor = new AntCommunicatorExecutor(client, () -> { });
        ScheduledExecutorService beacons = Executors.newSingleThreadScheduledExecutor();
        // Beacons come every 20 ms from a separate thread while the task runs.
        beacons.scheduleAtFixedRate(client::beacon, 0, 20, MILLISECONDS);
        AntFsHostAuthSubTask auth = new AntFsHostAuthSubTask((state, event) -> { }, null, DEVICE, 0, 0, 0x89ABCDEFL);

        assertTrue(executor.startTask(auth, 0));
        executor.waitForTaskToFinish();
        beacons.shutdownNow();
        assertEquals(AntFsRequestResult.SUCCESS, auth.getTaskResult());
        // Exactly one command shows the answer was taken from the first burst without sending the
        // command again.
        assertEquals("auth commands sent", 1, client.mCommands);
        executor.shutdown(true);
    }

    /** The client may close the channel after the lost connection was reported to it. */
    @Test
    public void controllerClosedAfterItLostTheDeviceGoesQuietly() throws Exception
    {
        // Out of range before opening, so connecting fails and "lost" is the first event.
        AntRadioStandIn.takeOutOfRange(DEVICE);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        MpdAntFsChannelController controller = new MpdAntFsChannelController(
                new AntChannelProvider().acquireChannel(mContext, PredefinedNetwork.ANT_FS, null, null), mpdChannel(),
                new MpdAntFsChannelController.IMpdAntFsControllerEventHandler()
                {
                    public void onChannelReady() { events.add("ready"); }
                    public void onConnectionLost() { events.add("lost"); }
                    public void onFileDownloaded(byte[] data, short sw, byte hw) { events.add("file"); }
                }, mContext);

        controller.openChannelAndConnectToTransport();
        assertEquals("lost", events.poll(WAIT_S, SECONDS));
        // Must return without throwing after the loss was already reported.
        controller.closeChannel();
    }

    /** The radio is gone (here: the channel released), so the flush throws; the waiter still gets its answer. */
    @Test
    public void channelCleanupThatFailsStillAnswersItsWaiter() throws Exception
    {
        AntChannel channel = new AntChannelProvider().acquireChannel(mContext, PredefinedNetwork.ANT_FS, null, null);
        AntCommunicatorExecutor executor = new AntCommunicatorExecutor(new AntChannelCommunicator(channel), () -> { });
        // Released before the task runs, so the cleanup's flush throws.
        channel.release();
        AntTask_ChannelCleanup cleanup = new AntTask_ChannelCleanup();

        assertTrue(executor.startTask(cleanup, 0));
        // Waiting on a daemon thread through FutureTask bounds the wait with WAIT_S and keeps a
        // hung waiter from holding the JVM open.
        FutureTask<Boolean> waiter = new FutureTask<>(cleanup::waitForCleanup);
        Thread waiting = new Thread(waiter);
        waiting.setDaemon(true);
        waiting.start();
        assertFalse(waiter.get(WAIT_S, SECONDS));
    }

    /** The channel AntMpdService opens to an MPD device, dedicated and ANT-FS alike. */
    private static ChannelInfo mpdChannel()
    {
        // Its 24 and 8192 match the frequency and period that the Device helper and
        // setLinkChannelParameters use.
        return new ChannelInfo(DEVICE, 0x7D, 5, false, 24, 8192, 0);
    }

    /** Runs a test as MpdInfiltrometer does (readings each 0.1 s for ~70 s), then switches to ANT-FS; returns the ANT time sent. */
    private long recordTestAndSwitchToAntFs() throws Exception
    {
        // Current Unix seconds shifted by a fixed offset; the downloaded start time is checked
        // against this value.
        long antTime = System.currentTimeMillis() / 1000 - 631065600L;
        Device device = new Device();
        // Sends page 2 subpages 253, 3 and 4 as 4-byte values, then pages 4, 5 and 3, then page 6,
        // each confirmed before the next.
        device.send(page4(2, 253, antTime), page4(2, 3, LATITUDE), page4(2, 4, LONGITUDE), page(4, 0, 15),
                page(5, 0x3A, 0x07, 23, 0), page(3, 0, 'R', 'o', 'w', ' ', '7', ' '), page(3, 1, 'e', 'a', 's', 't'),
                page(6, 0xFF, 1, 1, 0, 0xFF, 0xFF, 0xFF));
        // At time scale 100, the 700 ms sleep covers the roughly 70 seconds of readings named
        // above, then the scale returns to setUp's value.
        AntRadioStandIn.setTimeScale(100);
        Thread.sleep(700);
        AntRadioStandIn.setTimeScale(8);
        device.send(page(6, 0xFF, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF), page(0x46, 0xFF, 0xFF, 0xFF, 0xFF, 0x80, 0x43, 0x02));
        device.release();
        return antTime;
    }

    /**
     * Pads to 8 bytes with zeros; for example, page(4, 0, 15) gives [4, 0, 15, 0, 0, 0, 0, 0].
     * More than 8 values would throw.
     */
    private static byte[] page(int... values)
    {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++)
        {
            page[i] = (byte) values[i];
        }
        return page;
    }

    /**
     * Splits the value low byte first after number and subpage: 0x01020304 gives 4, 3, 2, 1, and
     * each byte cast keeps the low 8 bits.
     */
    private static byte[] page4(int number, int subpage, long value)
    {
        return page(number, subpage, (int) value, (int) (value >> 8), (int) (value >> 16), (int) (value >> 24));
    }

    /**
     * A channel to the device set up as AntMpdService's dedicated one (by hand, not through
     * MpdDedicatedChannelController).
     */
    private final class Device implements IAntChannelEventHandler
    {
        final BlockingQueue<byte[]> pages = new LinkedBlockingQueue<>();
        private final BlockingQueue<EventCode> mTx = new LinkedBlockingQueue<>();
        private final AntChannel mChannel;

        Device() throws Exception
        {
            mChannel = new AntChannelProvider().acquireChannel(mContext, PredefinedNetwork.ANT_FS);
            // The handler is set before open, so broadcasts and transfer events are caught from
            // the start.
            mChannel.setChannelEventHandler(this);
            mChannel.assign(ChannelType.BIDIRECTIONAL_SLAVE);
            mChannel.setChannelId(mpdChannel());
            mChannel.setPeriod(8192);
            mChannel.setRfFrequency(24);
            mChannel.open();
        }

        /**
         * Each page waits for its own transfer result, so pages go out in order and a failed send
         * names the page in the assertion.
         */
        void send(byte[]... pages) throws Exception
        {
            for (byte[] page : pages)
            {
                mChannel.startSendAcknowledgedData(page);
                assertEquals(Arrays.toString(page), EventCode.TRANSFER_TX_COMPLETED, mTx.poll(WAIT_S, SECONDS));
            }
        }

        void release()
        {
            mChannel.release();
        }

        public void onReceiveMessage(MessageFromAntType type, AntMessageParcel parcel)
        {
            if (type == MessageFromAntType.BROADCAST_DATA)
            {
                // Payloads queued here are read by the close check in the first test.
                pages.add(new BroadcastDataMessage(parcel).getPayload());
            }
            else if (type == MessageFromAntType.CHANNEL_EVENT)
            {
                EventCode code = new ChannelEventMessage(parcel).getEventCode();
                // Only the two transfer outcomes reach mTx; other channel events are ignored.
                if (code == EventCode.TRANSFER_TX_COMPLETED || code == EventCode.TRANSFER_TX_FAILED)
                {
                    mTx.add(code);
                }
            }
        }

        public void onChannelDeath() { }
    }
}
