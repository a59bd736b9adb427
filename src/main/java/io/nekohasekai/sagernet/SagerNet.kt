package io.nekohasekai.sagernet

import android.app.Application

class SagerNet : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: SagerNet
    }
}
