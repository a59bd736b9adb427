package io.nekohasekai.sagernet

import android.app.Application

class SagerNet : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        Thread.setDefaultUncaughtExceptionHandler(io.nekohasekai.sagernet.utils.CrashHandler.INSTANCE)
        io.nekohasekai.sagernet.database.SagerDatabase.groupDao.insertDefaultIfEmpty(getString(R.string.group_default))
    }

    companion object {
        lateinit var application: SagerNet
    }
}
