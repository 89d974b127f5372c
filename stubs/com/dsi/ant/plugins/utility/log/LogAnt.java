// Stand-in for the ANT plugin library's log helper: each call goes to android.util.Log.
package com.dsi.ant.plugins.utility.log;

import android.util.Log;

public final class LogAnt
{
    private LogAnt()
    {
    }

    public static void v(String tag, String msg)
    {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        Log.e(tag, msg, tr);
    }
}
