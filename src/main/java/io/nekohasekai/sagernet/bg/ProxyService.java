/*
 * An Android Service that runs the proxy without a VPN by implementing BaseService.Interface. It
 * keeps only the per-service Data, a tag and the upstream interface name. Each lifecycle, runner
 * and profile method forwards to the interface's default implementation through Interface.super.
 */
package io.nekohasekai.sagernet.bg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.nekohasekai.sagernet.bg.proto.ProxyInstance;

import kotlin.coroutines.Continuation;

public final class ProxyService extends Service implements io.nekohasekai.sagernet.bg.BaseService.Interface {
    @org.jetbrains.annotations.NotNull()
    private final io.nekohasekai.sagernet.bg.BaseService.Data data = new io.nekohasekai.sagernet.bg.BaseService.Data(this);
    @org.jetbrains.annotations.Nullable()
    private java.lang.String upstreamInterfaceName;
    
    public ProxyService() {
        super();
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public io.nekohasekai.sagernet.bg.BaseService.Data getData() {
        return data;
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String getTag() {
        return "SagerNetProxyService";
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.Nullable()
    public java.lang.String getUpstreamInterfaceName() {
        return upstreamInterfaceName;
    }
    
    @java.lang.Override()
    public void setUpstreamInterfaceName(@org.jetbrains.annotations.Nullable()
    java.lang.String upstreamInterfaceName) {
        this.upstreamInterfaceName = upstreamInterfaceName;
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public io.nekohasekai.sagernet.bg.ServiceNotification createNotification(@org.jetbrains.annotations.NotNull()
    java.lang.String groupName) {
        // Only the channel id and flag chosen here differ between this notification and those of
        // other services.
        return new ServiceNotification(this, groupName, "service-proxy", true);
    }

    @java.lang.Override()
    public void failRunner(String message, boolean keepState, boolean showNotification, boolean fatal) {
        BaseService.Interface.super.failRunner(message, keepState, showNotification, fatal);
    }

    @java.lang.Override()
    public Object killProcesses(Continuation continuation) {
        return BaseService.Interface.super.killProcesses(continuation);
    }

    @java.lang.Override()
    public Object lateInit(Continuation continuation) {
        return BaseService.Interface.super.lateInit(continuation);
    }

    @java.lang.Override()
    public IBinder onBind(Intent intent) {
        return BaseService.Interface.super.onBind(intent);
    }

    @java.lang.Override()
    public void onNoProfile() {
        BaseService.Interface.super.onNoProfile();
    }

    @java.lang.Override()
    public int onStartCommand(Intent intent, int flags, int startId) {
        return BaseService.Interface.super.onStartCommand(intent, flags, startId);
    }

    @java.lang.Override()
    public void persistStats() {
        BaseService.Interface.super.persistStats();
    }

    @java.lang.Override()
    public Object preInit(Continuation continuation) {
        return BaseService.Interface.super.preInit(continuation);
    }

    @java.lang.Override()
    public void reload() {
        BaseService.Interface.super.reload();
    }

    @java.lang.Override()
    public Object startProcesses(Continuation continuation) {
        return BaseService.Interface.super.startProcesses(continuation);
    }

    @java.lang.Override()
    public void startProxy() {
        BaseService.Interface.super.startProxy();
    }

    @java.lang.Override()
    public void startRunner() {
        BaseService.Interface.super.startRunner();
    }

    @java.lang.Override()
    public void stopRunner(boolean restart, String message) {
        BaseService.Interface.super.stopRunner(restart, message);
    }

    @java.lang.Override()
    public void switchProfile(long profileId) {
        BaseService.Interface.super.switchProfile(profileId);
    }

    @java.lang.Override()
    public void switchRelative(int offset) {
        BaseService.Interface.super.switchRelative(offset);
    }

    @java.lang.Override()
    public void watchWifiRules(ProxyInstance instance) {
        BaseService.Interface.super.watchWifiRules(instance);
    }
}
