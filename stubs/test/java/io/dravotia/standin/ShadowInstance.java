// Stand-in for the Go core (outside code): serves the native methods of the binding class
// io.dravotia.mobile.Instance under Robolectric by handing each to its Go-side CoreInstance.
package io.dravotia.standin;

import io.dravotia.mobile.Instance;
import io.dravotia.mobile.PlatformInterface;
import io.dravotia.mobile.StartOptions;
import io.dravotia.mobile.StatusMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Instance.class)
public class ShadowInstance {
    @RealObject
    private Instance real;

    private CoreInstance core() {
        return GoSide.get(real.refnum);
    }

    @Implementation
    protected static int __NewInstance(PlatformInterface platformInterface, StartOptions startOptions) {
        return GoSide.put(new CoreInstance(platformInterface, startOptions.getCoreConfig()));
    }

    @Implementation
    protected void start() {
        core().start();
    }

    @Implementation
    protected void close() {
        core().close();
    }

    @Implementation
    protected StatusMessage status() {
        return core().status();
    }

    @Implementation
    protected long queryOutboundStats(String outbound, String kind) {
        return core().queryOutboundStats(outbound, kind);
    }

    /** The config's VPN endpoints, see {@link VpnEndpoints}. */
    @Implementation
    protected boolean watchVPNStatus(io.dravotia.mobile.VPNStatusListener listener) {
        return VpnEndpoints.watch(core(), listener);
    }

    @Implementation
    protected void submitVPNChallenge(String profileID, String challengeID, String response) {
        VpnEndpoints.submit(core(), profileID, challengeID, response);
    }

    @Implementation
    protected void cancelVPNChallenge(String profileID, String challengeID) {
        VpnEndpoints.cancel(core(), profileID, challengeID);
    }

    /** The request against the running config, see {@link RouteMatch}. */
    @Implementation
    protected String testRoute(io.dravotia.mobile.RouteTestRequest request) {
        return ShadowRouteTestRequest.run(request, core().configText);
    }

    /** The state of every auto selector group of the running config, see {@link AutoSelectorGroup}. */
    @Implementation
    protected io.dravotia.mobile.AutoSelectorStatusIterator queryAutoSelectors() {
        java.util.List<io.dravotia.mobile.AutoSelectorStatus> list = new java.util.ArrayList<>();
        for (AutoSelectorGroup group : core().autoSelectorGroups()) {
            list.add(ShadowAutoSelectorStatus.wrap(GoSide.put(group.snapshot())));
        }
        java.util.Iterator<io.dravotia.mobile.AutoSelectorStatus> it = list.iterator();
        return new io.dravotia.mobile.AutoSelectorStatusIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public int len() {
                return list.size();
            }

            public io.dravotia.mobile.AutoSelectorStatus next() {
                return it.next();
            }
        };
    }

    /** "recheck" probes the group's members now; "select" pins a member ("" for automatic). */
    @Implementation
    protected void autoSelectorAction(String selector, String action, String outbound) {
        AutoSelectorGroup group = core().autoSelector(selector);
        switch (action) {
            case "recheck":
                group.recheck();
                break;
            case "select":
                group.select(outbound == null ? "" : outbound);
                break;
            default:
                throw new IllegalArgumentException("unknown auto selector action " + action);
        }
    }

    /** The service checks through this running core, see {@link TestRuns}. */
    @Implementation
    protected void startServiceTest(io.dravotia.mobile.TestRequest request, io.dravotia.mobile.ServiceTestHandler handler) {
        TestRuns.startServiceTest(request, handler, true);
    }

    /** The config's remote rule sets fetched again, see {@link CoreInstance#updateRuleSets}. */
    @Implementation
    protected io.dravotia.mobile.RuleSetUpdateResult updateRuleSets() {
        return core().updateRuleSets();
    }

    @Implementation
    protected boolean needWIFIState() {
        return false;
    }
}
