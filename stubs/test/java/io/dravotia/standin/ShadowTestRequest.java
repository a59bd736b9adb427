// Stand-in for the Go core (outside code): serves the native accessors of the binding class
// io.dravotia.mobile.TestRequest under Robolectric; the values live in a GoSide.Fields table, the
// added tags and checks in lists under "outboundTags", "vpnEndpointTags", "xrayFullConfigs" and
// "serviceCheckIds".
package io.dravotia.standin;

import io.dravotia.mobile.TestRequest;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TestRequest.class)
public class ShadowTestRequest {
    @RealObject
    private TestRequest real;

    private GoSide.Fields f() {
        return GoSide.fields(real.refnum);
    }

    @SuppressWarnings("unchecked")
    private void add(String key, String value) {
        ((List<String>) f().computeIfAbsent(key, k -> new ArrayList<String>())).add(value);
    }

    @Implementation protected static int __New() { return GoSide.newFields(); }
    @Implementation protected String getCoreConfig() { return f().string("coreConfig"); }
    @Implementation protected void setCoreConfig(String v) { f().put("coreConfig", v); }
    @Implementation protected String getXrayConfig() { return f().string("xrayConfig"); }
    @Implementation protected void setXrayConfig(String v) { f().put("xrayConfig", v); }
    @Implementation protected boolean getNeedXray() { return f().bool("needXray"); }
    @Implementation protected void setNeedXray(boolean v) { f().put("needXray", v); }
    @Implementation protected String getXrayOutboundDNSStrategy() { return f().string("xrayOutboundDNSStrategy"); }
    @Implementation protected void setXrayOutboundDNSStrategy(String v) { f().put("xrayOutboundDNSStrategy", v); }
    @Implementation protected String getURL() { return f().string("uRL"); }
    @Implementation protected void setURL(String v) { f().put("uRL", v); }
    @Implementation protected int getMaxConcurrency() { return f().integer("maxConcurrency"); }
    @Implementation protected void setMaxConcurrency(int v) { f().put("maxConcurrency", v); }
    @Implementation protected int getTimeoutMs() { return f().integer("timeoutMs"); }
    @Implementation protected void setTimeoutMs(int v) { f().put("timeoutMs", v); }
    @Implementation protected boolean getUseDefaultOutbound() { return f().bool("useDefaultOutbound"); }
    @Implementation protected void setUseDefaultOutbound(boolean v) { f().put("useDefaultOutbound", v); }
    @Implementation protected boolean getTestCurrent() { return f().bool("testCurrent"); }
    @Implementation protected void setTestCurrent(boolean v) { f().put("testCurrent", v); }
    @Implementation protected boolean getTestDownload() { return f().bool("testDownload"); }
    @Implementation protected void setTestDownload(boolean v) { f().put("testDownload", v); }
    @Implementation protected boolean getTestUpload() { return f().bool("testUpload"); }
    @Implementation protected void setTestUpload(boolean v) { f().put("testUpload", v); }
    @Implementation protected boolean getSimpleDownload() { return f().bool("simpleDownload"); }
    @Implementation protected void setSimpleDownload(boolean v) { f().put("simpleDownload", v); }
    @Implementation protected String getSimpleDownloadAddr() { return f().string("simpleDownloadAddr"); }
    @Implementation protected void setSimpleDownloadAddr(String v) { f().put("simpleDownloadAddr", v); }
    @Implementation protected boolean getOnlyCountry() { return f().bool("onlyCountry"); }
    @Implementation protected void setOnlyCountry(boolean v) { f().put("onlyCountry", v); }
    @Implementation protected int getCountryConcurrency() { return f().integer("countryConcurrency"); }
    @Implementation protected void setCountryConcurrency(int v) { f().put("countryConcurrency", v); }
    @Implementation protected String getIPProvider() { return f().string("iPProvider"); }
    @Implementation protected void setIPProvider(String v) { f().put("iPProvider", v); }
    @Implementation protected String getServiceChecks() { return f().string("serviceChecks"); }
    @Implementation protected void setServiceChecks(String v) { f().put("serviceChecks", v); }
    @Implementation protected boolean getSkipIPInfo() { return f().bool("skipIPInfo"); }
    @Implementation protected void setSkipIPInfo(boolean v) { f().put("skipIPInfo", v); }
    @Implementation protected boolean getTraceColo() { return f().bool("traceColo"); }
    @Implementation protected void setTraceColo(boolean v) { f().put("traceColo", v); }
    @Implementation protected void addXrayFullConfig(String json) { add("xrayFullConfigs", json); }
    @Implementation protected void addOutboundTag(String tag) { add("outboundTags", tag); }
    @Implementation protected void addVPNEndpointTag(String tag) { add("vpnEndpointTags", tag); }
    @Implementation protected void addServiceCheck(String str) { add("serviceCheckIds", str); }
}
