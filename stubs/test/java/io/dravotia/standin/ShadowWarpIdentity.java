// Stand-in for the Go core (outside code): serves the native accessors of the binding class
// io.dravotia.mobile.WarpIdentity under Robolectric; Mobile.warpRegister fills them.
package io.dravotia.standin;

import io.dravotia.mobile.WarpIdentity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(WarpIdentity.class)
public class ShadowWarpIdentity {
    @RealObject
    private WarpIdentity real;

    private GoSide.Fields f() {
        return GoSide.fields(real.refnum);
    }

    @Implementation
    protected static int __New() {
        return GoSide.newFields();
    }

    @Implementation
    protected String getDeviceID() {
        return f().string("deviceID");
    }

    @Implementation
    protected void setDeviceID(String v) {
        f().put("deviceID", v);
    }

    @Implementation
    protected String getToken() {
        return f().string("token");
    }

    @Implementation
    protected void setToken(String v) {
        f().put("token", v);
    }

    @Implementation
    protected String getLicense() {
        return f().string("license");
    }

    @Implementation
    protected void setLicense(String v) {
        f().put("license", v);
    }

    @Implementation
    protected String getIPv4() {
        return f().string("iPv4");
    }

    @Implementation
    protected void setIPv4(String v) {
        f().put("iPv4", v);
    }

    @Implementation
    protected String getIPv6() {
        return f().string("iPv6");
    }

    @Implementation
    protected void setIPv6(String v) {
        f().put("iPv6", v);
    }

    @Implementation
    protected String getPrivateKey() {
        return f().string("privateKey");
    }

    @Implementation
    protected void setPrivateKey(String v) {
        f().put("privateKey", v);
    }

    @Implementation
    protected String getPeerPublicKey() {
        return f().string("peerPublicKey");
    }

    @Implementation
    protected void setPeerPublicKey(String v) {
        f().put("peerPublicKey", v);
    }

    @Implementation
    protected String getEndpoint() {
        return f().string("endpoint");
    }

    @Implementation
    protected void setEndpoint(String v) {
        f().put("endpoint", v);
    }

    @Implementation
    protected String getReserved() {
        return f().string("reserved");
    }

    @Implementation
    protected void setReserved(String v) {
        f().put("reserved", v);
    }
}
