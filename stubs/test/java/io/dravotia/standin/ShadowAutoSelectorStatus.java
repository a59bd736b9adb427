// Stand-in for the Go core (outside code): serves the native getters of the binding class
// io.dravotia.mobile.AutoSelectorStatus from the Go-side fields an AutoSelectorGroup reported.
package io.dravotia.standin;

import io.dravotia.mobile.AutoSelectorMember;
import io.dravotia.mobile.AutoSelectorMemberIterator;
import io.dravotia.mobile.AutoSelectorStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Implements(AutoSelectorStatus.class)
public class ShadowAutoSelectorStatus {
    @RealObject
    private AutoSelectorStatus real;

    static AutoSelectorStatus wrap(int refnum) {
        return ReflectionHelpers.callConstructor(AutoSelectorStatus.class,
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
    protected String getPhase() {
        return f().string("phase");
    }

    @Implementation
    protected String getSelected() {
        return f().string("selected");
    }

    @Implementation
    protected String getPinned() {
        return f().string("pinned");
    }

    @Implementation
    protected int getMembersTotal() {
        return f().integer("membersTotal");
    }

    @Implementation
    protected int getMembersProbed() {
        return f().integer("membersProbed");
    }

    @Implementation
    protected int getMembersAlive() {
        return f().integer("membersAlive");
    }

    @Implementation
    protected int getMembersQualified() {
        return f().integer("membersQualified");
    }

    @Implementation
    protected int getProbesInFlight() {
        return f().integer("probesInFlight");
    }

    @Implementation
    protected int getRoundsCompleted() {
        return f().integer("roundsCompleted");
    }

    @Implementation
    protected long getLastSwitchMs() {
        return (Long) f().get("lastSwitchMs");
    }

    @Implementation
    protected String getLastSwitchReason() {
        return f().string("lastSwitchReason");
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected AutoSelectorMemberIterator members() {
        List<AutoSelectorMember> list = new ArrayList<>();
        for (int ref : (List<Integer>) f().get("members")) list.add(ShadowAutoSelectorMember.wrap(ref));
        Iterator<AutoSelectorMember> it = list.iterator();
        return new AutoSelectorMemberIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public int len() {
                return list.size();
            }

            public AutoSelectorMember next() {
                return it.next();
            }
        };
    }

    @Implementation
    protected int getMembersCooldown() {
        return f().integer("membersCooldown");
    }

    @Implementation
    protected boolean getSuspended() {
        return f().bool("suspended");
    }

    @Implementation
    protected boolean getBalance() {
        return f().bool("balance");
    }
}
