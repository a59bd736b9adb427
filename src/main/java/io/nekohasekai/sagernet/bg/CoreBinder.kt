/*
 * Serves the AIDL core interface by forwarding each call to an engine object: tests and chain
 * steps to TestEngine and ChainStepRunner, scans and the WARP finder to ScanEngine, QUIC
 * signatures and diagnostics to their singletons, route checks to RouteTester. Answers that carry
 * several values, from warpRegister, startScan and startWarpFinder, are packed into JSON strings,
 * so the interface passes only primitives and strings. Null arguments from the client become -1,
 * false, empty strings or skipped registrations before any engine sees them.
 */
package io.nekohasekai.sagernet.bg

import io.dravotia.mobile.Mobile
import io.dravotia.mobile.WarpRegisterRequest
import io.nekohasekai.sagernet.aidl.IChainStepCallback
import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.aidl.IScanCallback
import io.nekohasekai.sagernet.aidl.ISubscriptionCallback
import io.nekohasekai.sagernet.aidl.ITestSessionCallback
import io.nekohasekai.sagernet.bg.scan.ScanEngine
import io.nekohasekai.sagernet.bg.scan.StartMode
import io.nekohasekai.sagernet.bg.test.ChainStepRunner
import io.nekohasekai.sagernet.bg.test.ServiceDefinitions
import io.nekohasekai.sagernet.bg.test.TestEngine
import io.nekohasekai.sagernet.bg.test.TestSpec
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import org.json.JSONObject

/**
 * [ICoreService] as [CoreService] serves it: each call goes to the engine that does the work. The
 * test, chain step, subscription and route test engines are not part of the build yet; their
 * calls answer as the AIDL's Default does until they join.
 */
class CoreBinder : ICoreService.Stub() {

    /**
     * A null spec returns -1 and starts nothing; otherwise the caller gets whatever
     * TestEngine.start returns.
     */
    override fun startTest(spec: TestSpec?, cb: ITestSessionCallback?): Int = if (spec == null) -1 else TestEngine.start(spec, cb)

    override fun stopTests() = TestEngine.stop()

    override fun runningTestSession(): Int = TestEngine.runningSession()

    /**
     * The && chain short-circuits, so a null id array or callback gives false without
     * ChainStepRunner being called; the ids reach the runner as a List.
     */
    override fun startChainStepTest(profileIds: LongArray?, candidateId: Long, cb: IChainStepCallback?): Boolean =
        profileIds != null && cb != null && ChainStepRunner.start(profileIds.toList(), candidateId, cb)

    /**
     * Stopping a chain step goes through TestEngine.stopExclusive rather than ChainStepRunner.
     */
    override fun stopChainStepTest() = TestEngine.stopExclusive()

    /**
     * Empty body, so the request is accepted and ignored; the import and subscription callback
     * methods below do the same, subscribeUrl answers 0, and groupAction and resolveProfiles
     * answer null.
     */
    override fun refreshGroup(groupId: Long, fullUpdate: Boolean) {}

    override fun refreshAll(fullUpdate: Boolean) {}

    override fun subscribeUrl(url: String?, optionsJson: String?, commit: Boolean): Long = 0L

    override fun importUrl(url: String?, groupIdOrNew: Long) {}

    override fun importFile(path: String?, groupIdOrNew: Long) {}

    override fun groupAction(groupId: Long, action: String?): String? = null

    override fun resolveProfiles(profileIds: LongArray?): String? = null

    override fun registerSubscriptionCallback(callback: ISubscriptionCallback?) {}

    override fun unregisterSubscriptionCallback(callback: ISubscriptionCallback?) {}

    /**
     * Registers a WARP device through the core: the arguments are the fields of a
     * [WarpRegisterRequest] (tunnel type, proxy, API hosts, TLS fragment, TLS record fragment, fragment
     * fallback delay); the answer is the identity as JSON, or `{"error": …}`.
     */
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun warpRegister(
        tunnelType: String?, proxy: String?, apiHosts: Array<String>?,
        tlsFragment: Boolean, tlsRecordFragment: Boolean, fragmentFallbackDelay: String?,
    ): String = try {
        // Each nullable string passes through orEmpty, so the request never receives null and a
        // missing value reaches the core as an empty string.
        val request = WarpRegisterRequest()
        request.setTunnelType(tunnelType.orEmpty())
        request.setProxy(proxy.orEmpty())
        request.setTLSFragment(tlsFragment)
        request.setTLSRecordFragment(tlsRecordFragment)
        request.setTLSFragmentFallbackDelay(fragmentFallbackDelay.orEmpty())
        // Hosts are added one at a time; a null array adds none.
        apiHosts?.forEach(request::addAPIHost)
        // This call may throw; any Exception lands in the catch below, so the method returns a
        // string in every case.
        val identity = Mobile.warpRegister(request)
        // The identity goes out under snake_case keys, for example {"device_id": …, "token": …,
        // "endpoint": …}, which the client reads by these exact names.
        JSONObject()
            .put("device_id", identity.deviceID)
            .put("token", identity.token)
            .put("license", identity.license)
            .put("private_key", identity.privateKey)
            .put("peer_public_key", identity.peerPublicKey)
            .put("ipv4", identity.iPv4)
            .put("ipv6", identity.iPv6)
            .put("endpoint", identity.endpoint)
            .put("reserved", identity.reserved)
            .toString()
    } catch (e: Exception) {
        // The failure is logged and returned as {"error": message}, so a client tells success from
        // failure by checking for the "error" key.
        Logs.w(e)
        JSONObject().put("error", e.readableMessage).toString()
    }

    override fun genQuicSignature(sni: String): String = QuicSignature.INSTANCE.generate(sni)

    override fun captureDiagnostics(
        platform: Int, includeConfig: Boolean, forShare: Boolean, dumpLines: Array<String>, gomobileLog: String,
    ): String = CoreDiagnostics.INSTANCE.capture(platform, includeConfig, forShare, dumpLines, gomobileLog)

    override fun stopDiagnostics() = CoreDiagnostics.INSTANCE.stop()

    override fun testRoute(jsonConfig: String): String? = RouteTester.test(jsonConfig)

    /**
     * The service definitions are prepared on every call, and only their list crosses the binder.
     */
    override fun describeServiceChecks(): String? = ServiceDefinitions.prepare().list

    override fun startScan(scanId: Long, scanSet: Int): String? {
        // The int scanSet from the client is mapped to a StartMode before the engine sees it.
        val result = ScanEngine.start(scanId, StartMode.of(scanSet))
        // org.json drops a key whose value is null, so when result.error is null the answer is
        // only {"targetsChanged": true} or {"targetsChanged": false}.
        return JSONObject().put("error", result.error).put("targetsChanged", result.targetsChanged).toString()
    }

    /** The client hands a profile id, or a draft as (type, outbound JSON, group id), and the node filter. */
    override fun startWarpFinder(scanId: Long, ipv4Spec: String?, ipv6Spec: String?, maxProbes: Long, nodeFilter: String?): String? {
        // The engine returns a pair that is destructured here, and a null id or error is left out
        // of the JSON in the same way.
        val (id, error) = ScanEngine.startWarpFinder(scanId, ipv4Spec.orEmpty(), ipv6Spec.orEmpty(), maxProbes, nodeFilter.orEmpty())
        return JSONObject().put("id", id).put("error", error).toString()
    }

    override fun setWarpFinderNodeFilter(scanId: Long, nodeFilter: String?) = ScanEngine.setWarpFinderNodeFilter(scanId, nodeFilter.orEmpty())

    override fun pauseScan(scanId: Long) = ScanEngine.pause(scanId)

    override fun stopAllScans(keepResults: Boolean) = ScanEngine.stopAll(keepResults)

    override fun forgetWarpFinder(scanId: Long) = ScanEngine.forgetWarpFinder(scanId)

    override fun scanState(scanId: Long): String? = ScanEngine.stateJson(scanId)

    override fun activeScans(): String? = ScanEngine.activeJson()

    override fun deleteScan(scanId: Long, deleteRow: Boolean): String? = ScanEngine.deleteScan(scanId, deleteRow)

    override fun ensureScanResultList(scanId: Long): Long = ScanEngine.ensureResultList(scanId)

    /**
     * A null callback is ignored, so ScanEngine only ever holds real listeners;
     * unregisterScanCallback treats null the same way.
     */
    override fun registerScanCallback(callback: IScanCallback?) {
        if (callback != null) ScanEngine.register(callback)
    }

    override fun unregisterScanCallback(callback: IScanCallback?) {
        if (callback != null) ScanEngine.unregister(callback)
    }
}
