// Stand-in for the Go core (outside code): serves the native accessors of the binding class
// io.dravotia.mobile.RouteTestRequest under Robolectric; the values live in a GoSide.Fields table.
package io.dravotia.standin;

import io.dravotia.mobile.RouteTestRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(RouteTestRequest.class)
public class ShadowRouteTestRequest {
    @RealObject
    private RouteTestRequest real;

    private GoSide.Fields f() {
        return GoSide.fields(real.refnum);
    }

    @Implementation protected static int __New() { return GoSide.newFields(); }
    @Implementation protected String getConfig() { return f().string("config"); }
    @Implementation protected String getDomain() { return f().string("domain"); }
    @Implementation protected String getIP() { return f().string("ip"); }
    @Implementation protected String getNetwork() { return f().string("network"); }
    @Implementation protected String getPackageName() { return f().string("packageName"); }
    @Implementation protected int getPort() { return f().integer("port"); }
    @Implementation protected String getProtocol() { return f().string("protocol"); }
    @Implementation protected void setConfig(String v) { f().put("config", v); }
    @Implementation protected void setDomain(String v) { f().put("domain", v); }
    @Implementation protected void setIP(String v) { f().put("ip", v); }
    @Implementation protected void setNetwork(String v) { f().put("network", v); }
    @Implementation protected void setPackageName(String v) { f().put("packageName", v); }
    @Implementation protected void setPort(int v) { f().put("port", v); }
    @Implementation protected void setProtocol(String v) { f().put("protocol", v); }

    /** The request against [config] (or the given instance config when it has none). */
    static String run(RouteTestRequest r, String config) {
        return RouteMatch.test(config, r.getDomain(), r.getIP(), r.getPort(), r.getNetwork(), r.getProtocol(), r.getPackageName());
    }
}
