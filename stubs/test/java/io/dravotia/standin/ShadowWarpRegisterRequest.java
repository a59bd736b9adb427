// Stand-in for the Go core (outside code): serves the native accessors of the binding class
// io.dravotia.mobile.WarpRegisterRequest under Robolectric; Mobile.warpRegister reads them.
package io.dravotia.standin;

import io.dravotia.mobile.WarpRegisterRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(WarpRegisterRequest.class)
public class ShadowWarpRegisterRequest {
    @RealObject
    private WarpRegisterRequest real;

    private GoSide.Fields f() {
        return GoSide.fields(real.refnum);
    }

    @Implementation
    protected static int __New() {
        return GoSide.newFields();
    }

    @Implementation
    protected String getTunnelType() {
        return f().string("tunnelType");
    }

    @Implementation
    protected void setTunnelType(String v) {
        f().put("tunnelType", v);
    }

    @Implementation
    protected String getProxy() {
        return f().string("proxy");
    }

    @Implementation
    protected void setProxy(String v) {
        f().put("proxy", v);
    }

    @Implementation
    protected boolean getTLSFragment() {
        return f().bool("tLSFragment");
    }

    @Implementation
    protected void setTLSFragment(boolean v) {
        f().put("tLSFragment", v);
    }

    @Implementation
    protected boolean getTLSRecordFragment() {
        return f().bool("tLSRecordFragment");
    }

    @Implementation
    protected void setTLSRecordFragment(boolean v) {
        f().put("tLSRecordFragment", v);
    }

    @Implementation
    protected String getTLSFragmentFallbackDelay() {
        return f().string("tLSFragmentFallbackDelay");
    }

    @Implementation
    protected void setTLSFragmentFallbackDelay(String v) {
        f().put("tLSFragmentFallbackDelay", v);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected void addAPIHost(String host) {
        ((List<String>) f().computeIfAbsent("apiHosts", k -> new ArrayList<String>())).add(host);
    }
}
