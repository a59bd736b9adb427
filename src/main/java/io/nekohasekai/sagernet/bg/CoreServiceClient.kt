package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The UI's way to the core's tools in [CoreService]. */
object CoreServiceClient {

    private const val CONNECT_TIMEOUT_S = 10L

    /**
     * Binds, runs [block] on the calling thread (never the main thread: it waits for the
     * binding) and unbinds. Null when the service could not be reached.
     */
    fun <T> call(block: (ICoreService) -> T): T? {
        val bound = CompletableFuture<ICoreService>()
        var unbind: (() -> Unit)? = null
        try {
            unbind = bindPersistent({ bound.complete(it) }, {})
            return block(bound.get(CONNECT_TIMEOUT_S, TimeUnit.SECONDS))
        } catch (e: Exception) {
            Logs.w(e)
            return null
        } finally {
            unbind?.invoke()
        }
    }

    /**
     * Stays bound until the returned function is called; [onConnect] runs on every (re)connect and
     * [onDisconnect] when the service process goes away.
     */
    fun bindPersistent(onConnect: (ICoreService) -> Unit, onDisconnect: () -> Unit): () -> Unit {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                onConnect(ICoreService.Stub.asInterface(service))
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                onDisconnect()
            }
        }
        if (!app.bindService(CoreService.intent(app), connection, Context.BIND_AUTO_CREATE)) {
            app.unbindService(connection)
            throw IllegalStateException("core service not available")
        }
        return { runCatching { app.unbindService(connection) } }
    }
}
