// Stand-in for the ANT Android API: low priority search timeouts used by the app.
package com.dsi.ant.message;

public enum LowPrioritySearchTimeout
{
    TWO_AND_A_HALF_SECONDS(2500),
    FIVE_SECONDS(5000);

    private final int mMillis;

    LowPrioritySearchTimeout(int millis)
    {
        mMillis = millis;
    }

    public int getMillis()
    {
        return mMillis;
    }
}
