// Stand-in for the Go core (outside code): serves the native getters of the binding class
// io.dravotia.mobile.AutoSelectorMember from the Go-side fields an AutoSelectorGroup reported.
package io.dravotia.standin;

import io.dravotia.mobile.AutoSelectorMember;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(AutoSelectorMember.class)
public class ShadowAutoSelectorMember {
    @RealObject
    private AutoSelectorMember real;

    static AutoSelectorMember wrap(int refnum) {
        return ReflectionHelpers.callConstructor(AutoSelectorMember.class,
                ReflectionHelpers.ClassParameter.from(int.class, refnum));
    }

    private GoSide.Fields f() {
        return GoSide.fields(real.refnum);
    }

    @Implementation
    protected String getTag() {
        return f().string("tag");
    }

    @Implementation
    protected int getRank() {
        return f().integer("rank");
    }

    @Implementation
    protected String getState() {
        return f().string("state");
    }

    @Implementation
    protected boolean getSelected() {
        return f().bool("selected");
    }

    @Implementation
    protected boolean getQualified() {
        return f().bool("qualified");
    }

    @Implementation
    protected int getAverageMs() {
        return f().integer("averageMs");
    }

    @Implementation
    protected int getFailures() {
        return f().integer("failures");
    }

    @Implementation
    protected long getLastOkMs() {
        return (Long) f().get("lastOkMs");
    }

    @Implementation
    protected long getLastProbeMs() {
        return (Long) f().get("lastProbeMs");
    }

    @Implementation
    protected String getLastError() {
        return f().string("lastError");
    }

    @Implementation
    protected int getPriority() {
        return f().integer("priority");
    }
}
