/*
 * Runs IP lookup tests over a batch of profiles as a LatencySweep subclass. start takes the
 * request built by the probe, overwrites its timeout, concurrency and IP provider from the session
 * options, and hands it to the core with a callback handler. Each onResult maps the returned tag
 * back to a profile id, normalizes the country and emits a ProbeResult. onDone signals completion,
 * and report passes collected results to the session's IP report.
 */
package io.nekohasekai.sagernet.bg.test;

import io.nekohasekai.sagernet.bg.CoreRuntime;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.ktx.Logs;
import io.dravotia.mobile.IPTestHandler;
import io.dravotia.mobile.Mobile;
import io.dravotia.mobile.TestRequest;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class IpTestRunner extends LatencySweep {


    public IpTestRunner(TestSession session) {
        super(session);
    }

    @Override
    public ProbeResult invalid(long profileId, String reason) {
        // A failed result: zero latency, null IP and country, and the reason in the error slot.
        return new ProbeResult(profileId, 0, null, null, reason, false, false, null, false);
    }

    @Override
    public void report(List<ProbeResult> results) {
        getSession().reportIp(results);
    }

    @Override
    public void start(TestProbe probe, List<ProxyEntity> tests, Function1<? super ProbeResult, kotlin.Unit> emit, Function0<kotlin.Unit> done) {
        // Final copies that the anonymous handler below captures.
        final TestProbe probe0 = probe;

        final Function1<? super ProbeResult, kotlin.Unit> emit0 = emit;
        final Function0<kotlin.Unit> done0 = done;

        // Values the probe set for timeout, concurrency and provider are replaced by the session
        // options.
        TestRequest request = probe0.request();
        request.setTimeoutMs(getSession().getOptions().getTimeoutMs());
        request.setMaxConcurrency(getSession().getOptions().getConcurrency());
        request.setIPProvider(getSession().getOptions().getIpProvider());

        Mobile.startIPTest(CoreRuntime.INSTANCE.getPlatform(), request, new IPTestHandler() {

            public void onResult(String tag, String ipTest, String country, String err) {
                try {
                    // A tag that maps to no profile yields no result and is dropped.
                    Long profileId = probe0.profileOf(tag);
                    if (profileId != null) {
                        long id = profileId.longValue();
                        String code = CountryNames.normalizeRegion(country);
                        // Null error and null IP become empty strings, so emitted results never
                        // carry null for them.
                        String str = err == null ? "" : err;
                        emit0.invoke(new ProbeResult(id, 0, ipTest == null ? "" : ipTest, code, str, true, false, null, false));
                    }
                } catch (Throwable e) {
                    Logs.INSTANCE.w(e);
                }
            }

            public void onDone() {
                try {
                    // Completion is passed on as is; a failure in it is logged, not rethrown.
                    done0.invoke();
                } catch (Throwable e) {
                    Logs.INSTANCE.w(e);
                }
            }
        });
    }
}
