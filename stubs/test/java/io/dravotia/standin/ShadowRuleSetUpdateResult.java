// Stand-in for the Go core (outside code): serves the native accessors of the binding class
// io.dravotia.mobile.RuleSetUpdateResult under Robolectric; the values live in a GoSide.Fields table.
package io.dravotia.standin;

import io.dravotia.mobile.RuleSetUpdateResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(RuleSetUpdateResult.class)
public class ShadowRuleSetUpdateResult {
    @RealObject
    private RuleSetUpdateResult real;

    private GoSide.Fields f() {
        return GoSide.fields(real.refnum);
    }

    @Implementation
    protected static int __New() {
        return GoSide.newFields();
    }

    @Implementation protected String getError() { return f().string("error"); }
    @Implementation protected void setError(String v) { f().put("error", v); }
    @Implementation protected int getUpdated() { return f().integer("updated"); }
    @Implementation protected void setUpdated(int v) { f().put("updated", v); }
}
