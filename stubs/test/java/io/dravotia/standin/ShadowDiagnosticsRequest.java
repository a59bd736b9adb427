// Stand-in for the Go core (outside code): serves the native accessors of the binding class
// io.dravotia.mobile.DiagnosticsRequest under Robolectric; Mobile.captureDiagnostics reads them.
package io.dravotia.standin;

import io.dravotia.mobile.DiagnosticsRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(DiagnosticsRequest.class)
public class ShadowDiagnosticsRequest {
    @RealObject
    private DiagnosticsRequest real;

    private GoSide.Fields f() {
        return GoSide.fields(real.refnum);
    }

    @Implementation
    protected static int __New() {
        return GoSide.newFields();
    }

    @Implementation
    protected int getDurationMs() {
        return f().integer("durationMs");
    }

    @Implementation
    protected void setDurationMs(int v) {
        f().put("durationMs", v);
    }

    @Implementation
    protected boolean getContention() {
        return f().bool("contention");
    }

    @Implementation
    protected void setContention(boolean v) {
        f().put("contention", v);
    }

    @Implementation
    protected boolean getTrace() {
        return f().bool("trace");
    }

    @Implementation
    protected void setTrace(boolean v) {
        f().put("trace", v);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected void addAttachment(String name, byte[] data) {
        ((Map<String, byte[]>) f().computeIfAbsent("attachments", k -> new LinkedHashMap<String, byte[]>())).put(name, data);
    }
}
