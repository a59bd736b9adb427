// Stand-in for the Go core (outside code): serves the native accessors of the binding class
// io.dravotia.mobile.StartOptions under Robolectric; the values live in a GoSide.Fields table.
package io.dravotia.standin;

import io.dravotia.mobile.StartOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(StartOptions.class)
public class ShadowStartOptions {
    @RealObject
    private StartOptions real;

    private GoSide.Fields f() {
        return GoSide.fields(real.refnum);
    }

    @Implementation
    protected static int __New() {
        return GoSide.newFields();
    }

    @Implementation
    protected void setCoreConfig(String v) {
        f().put("coreConfig", v);
    }

    @Implementation
    protected String getCoreConfig() {
        return f().string("coreConfig");
    }

    @Implementation
    protected void setNeedXray(boolean v) {
        f().put("needXray", v);
    }

    @Implementation
    protected boolean getNeedXray() {
        return f().bool("needXray");
    }

    @Implementation
    protected void setXrayConfig(String v) {
        f().put("xrayConfig", v);
    }

    @Implementation
    protected String getXrayConfig() {
        return f().string("xrayConfig");
    }
}
