// Stand-in for the Go core (outside code): serves the native accessors of the binding class
// io.dravotia.mobile.SpeedTestResult under Robolectric; the values live in a GoSide.Fields table.
package io.dravotia.standin;

import io.dravotia.mobile.SpeedTestResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SpeedTestResult.class)
public class ShadowSpeedTestResult {
    @RealObject
    private SpeedTestResult real;

    private GoSide.Fields f() {
        return GoSide.fields(real.refnum);
    }

    private long number(String key) {
        Object value = f().get(key);
        return value == null ? 0 : (Long) value;
    }

    @Implementation protected static int __New() { return GoSide.newFields(); }
    @Implementation protected String getTag() { return f().string("tag"); }
    @Implementation protected void setTag(String v) { f().put("tag", v); }
    @Implementation protected String getDlSpeed() { return f().string("dlSpeed"); }
    @Implementation protected void setDlSpeed(String v) { f().put("dlSpeed", v); }
    @Implementation protected String getUlSpeed() { return f().string("ulSpeed"); }
    @Implementation protected void setUlSpeed(String v) { f().put("ulSpeed", v); }
    @Implementation protected long getDlBytes() { return number("dlBytes"); }
    @Implementation protected void setDlBytes(long v) { f().put("dlBytes", v); }
    @Implementation protected long getUlBytes() { return number("ulBytes"); }
    @Implementation protected void setUlBytes(long v) { f().put("ulBytes", v); }
    @Implementation protected String getServerName() { return f().string("serverName"); }
    @Implementation protected void setServerName(String v) { f().put("serverName", v); }
    @Implementation protected String getServerCountry() { return f().string("serverCountry"); }
    @Implementation protected void setServerCountry(String v) { f().put("serverCountry", v); }
    @Implementation protected int getLatency() { return f().integer("latency"); }
    @Implementation protected void setLatency(int v) { f().put("latency", v); }
    @Implementation protected String getError() { return f().string("error"); }
    @Implementation protected void setError(String v) { f().put("error", v); }
    @Implementation protected boolean getRunning() { return f().bool("running"); }
    @Implementation protected void setRunning(boolean v) { f().put("running", v); }
    @Implementation protected boolean getCancelled() { return f().bool("cancelled"); }
    @Implementation protected void setCancelled(boolean v) { f().put("cancelled", v); }
}
