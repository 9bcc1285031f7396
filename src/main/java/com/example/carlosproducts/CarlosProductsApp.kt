package com.example.carlosproducts

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.example.carlosproducts.schedule.MasterSyncWorker
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import timber.log.Timber

/** WorkManager starts on demand with this Configuration.Provider, so workers are built by Hilt. */
@HiltAndroidApp(Application::class)
class CarlosProductsApp : Hilt_CarlosProductsApp(), Configuration.Provider {
    @Inject lateinit var workerFactory: HiltWorkerFactory

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        MasterSyncWorker.schedulePeriodic(this)
    }
}
