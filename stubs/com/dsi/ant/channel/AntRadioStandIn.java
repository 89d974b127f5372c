// Stand-in for the ANT radio service and the MPD devices in range: its channels, its own radio thread
// and clock, and the control a launcher or a test uses (the app's code never calls the control).
package com.dsi.ant.channel;

import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Control: which MPD devices are in range (putInRange, takeOutOfRange), how the radio fails
 * (setBindFails, setChannelsNotAvailable, setChannelCount, loseService, restartService), how fast
 * time runs (setTimeScale) and reset() between tests. reset() also reads the system properties
 * ant.devices (e.g. "1001:3.9,1002:3.1": device numbers and battery volts), ant.failure ("bind"
 * or a ChannelNotAvailableReason name), ant.channels (channels of the adapter, 8 by default) and
 * ant.timescale (1 by default; 10 runs the radio and the devices ten times faster).
 * <p>
 * Every state of the radio, its channels and its devices is guarded by LOCK. Messages reach the
 * channels' handlers on the radio thread, never while LOCK is held. The radio thread runs a
 * Looper, as the app makes toasts and dialogs on it; a timer thread hands it each task when due.
 */
public final class AntRadioStandIn
{
    static final Object LOCK = new Object();

    private static ScheduledExecutorService sTimer;
    private static HandlerThread sRadioThread;
    private static Handler sRadio;
    private static final Map<Integer, MpdDeviceStandIn> sDevices = new TreeMap<>();
    private static final List<AntChannel> sChannels = new ArrayList<>();
    /** Each binding's reconnection, given by AntService.bindService. */
    private static final List<Runnable> sRebinds = new ArrayList<>();
    private static int sChannelCount;
    private static ChannelNotAvailableReason sNotAvailable;
    private static boolean sBindFails;
    private static boolean sDead;
    private static double sTimeScale;
    private static long sSimBase;
    private static long sRealBase;

    static
    {
        reset();
    }

    private AntRadioStandIn()
    {
    }

    /** Drops every channel and device, then sets the radio up from the system properties. */
    public static void reset()
    {
        synchronized (LOCK)
        {
            if (sTimer != null)
            {
                sTimer.shutdownNow();
                sRadioThread.quit();
            }
            sTimer = Executors.newSingleThreadScheduledExecutor(r ->
            {
                Thread t = new Thread(r, "ANT radio timer");
                t.setDaemon(true);
                return t;
            });
            sRadioThread = new HandlerThread("ANT radio");
            sRadioThread.setDaemon(true);
            sRadioThread.start();
            sRadio = new Handler(sRadioThread.getLooper());
            for (AntChannel channel : sChannels)
            {
                channel.kill();
            }
            sChannels.clear();
            sDevices.clear();
            sRebinds.clear();
            sDead = false;
            sSimBase = 0;
            sRealBase = System.nanoTime();
            sTimeScale = Double.parseDouble(System.getProperty("ant.timescale", "1"));
            sChannelCount = Integer.parseInt(System.getProperty("ant.channels", "8"));
            String failure = System.getProperty("ant.failure", "");
            sBindFails = failure.equals("bind");
            sNotAvailable = (failure.isEmpty() || sBindFails) ? null : ChannelNotAvailableReason.valueOf(failure);
            for (String device : System.getProperty("ant.devices", "").split(","))
            {
                if (!device.isBlank())
                {
                    String[] parts = device.trim().split(":");
                    putInRange(Integer.parseInt(parts[0]), Double.parseDouble(parts[1]));
                }
            }
        }
    }

    /** Brings a device into range (made on first use) with the given battery voltage. */
    public static void putInRange(int deviceNumber, double batteryVolts)
    {
        synchronized (LOCK)
        {
            MpdDeviceStandIn device = sDevices.computeIfAbsent(deviceNumber, MpdDeviceStandIn::new);
            device.mBatteryVolts = batteryVolts;
            device.mInRange = true;
        }
    }

    /** The device stops broadcasting; it keeps its test and files for when it comes back. */
    public static void takeOutOfRange(int deviceNumber)
    {
        synchronized (LOCK)
        {
            MpdDeviceStandIn device = sDevices.get(deviceNumber);
            if (device != null)
            {
                device.mInRange = false;
            }
        }
    }

    /** AntService.bindService returns false while set. */
    public static void setBindFails(boolean fails)
    {
        synchronized (LOCK)
        {
            sBindFails = fails;
        }
    }

    /** While set, the provider reports no free channel and refuses each with this reason; null clears it. */
    public static void setChannelsNotAvailable(ChannelNotAvailableReason reason)
    {
        synchronized (LOCK)
        {
            sNotAvailable = reason;
        }
    }

    /** The number of channels of the adapter; those not acquired are free. */
    public static void setChannelCount(int count)
    {
        synchronized (LOCK)
        {
            sChannelCount = count;
        }
    }

    /** Radio and device time runs this many times faster than real time. */
    public static void setTimeScale(double scale)
    {
        synchronized (LOCK)
        {
            sSimBase = now();
            sRealBase = System.nanoTime();
            sTimeScale = scale;
        }
    }

    /** The radio service dies: every channel gets onChannelDeath, later calls throw RemoteException. */
    public static void loseService()
    {
        synchronized (LOCK)
        {
            sDead = true;
            for (AntChannel channel : sChannels)
            {
                channel.die();
            }
            sChannels.clear();
        }
    }

    /** The lost radio service runs again: each binding is disconnected, then connected again. */
    public static void restartService()
    {
        synchronized (LOCK)
        {
            sDead = false;
            for (Runnable rebind : sRebinds)
            {
                rebind.run();
            }
        }
    }

    public static void addRebind(Runnable rebind)
    {
        synchronized (LOCK)
        {
            sRebinds.add(rebind);
        }
    }

    public static boolean isBindFailing()
    {
        synchronized (LOCK)
        {
            return sBindFails;
        }
    }

    public static void checkAlive() throws RemoteException
    {
        synchronized (LOCK)
        {
            if (sDead)
            {
                throw new DeadObjectException();
            }
        }
    }

    static int freeChannels() throws RemoteException
    {
        synchronized (LOCK)
        {
            checkAlive();
            return (sNotAvailable != null) ? 0 : Math.max(0, sChannelCount - sChannels.size());
        }
    }

    static AntChannel acquire(boolean backgroundScanning) throws ChannelNotAvailableException, RemoteException
    {
        synchronized (LOCK)
        {
            checkAlive();
            if (sNotAvailable != null)
            {
                throw new ChannelNotAvailableException(sNotAvailable);
            }
            for (int number = 0; number < sChannelCount; number++)
            {
                boolean used = false;
                for (AntChannel channel : sChannels)
                {
                    used |= channel.mNumber == number;
                }
                if (!used)
                {
                    AntChannel channel = new AntChannel(number, backgroundScanning);
                    sChannels.add(channel);
                    return channel;
                }
            }
            throw new ChannelNotAvailableException(ChannelNotAvailableReason.ALL_CHANNELS_IN_USE);
        }
    }

    static void release(AntChannel channel)
    {
        synchronized (LOCK)
        {
            sChannels.remove(channel);
        }
    }

    static Collection<MpdDeviceStandIn> devices()
    {
        return sDevices.values();
    }

    /** Milliseconds of radio time, which runs at the time scale. */
    static long now()
    {
        synchronized (LOCK)
        {
            return sSimBase + (long) ((System.nanoTime() - sRealBase) / 1e6 * sTimeScale);
        }
    }

    /** Runs the task on the radio thread after the given radio time, or next when it is 0. */
    static ScheduledFuture<?> schedule(Runnable task, long radioMillis)
    {
        synchronized (LOCK)
        {
            Handler radio = sRadio;
            Runnable logged = () ->
            {
                try
                {
                    task.run();
                }
                catch (RuntimeException | Error e)
                {
                    // Logged rather than ending the radio's Looper; a phone would show the crash.
                    android.util.Log.e("AntRadioStandIn", "uncaught on the radio thread", e);
                }
            };
            return sTimer.schedule(() -> radio.post(logged), (long) (radioMillis * 1000 / sTimeScale), TimeUnit.MICROSECONDS);
        }
    }
}
