/*
 * Downloads the product images that are not yet stored on the device. doWork walks every product
 * from ProductDao and skips any whose imageFile already exists. It fetches the rest through
 * safeApiCall and writes the bytes under the app's files directory. enqueue schedules the worker
 * as unique one-time work that waits for a network connection. imageFile is the shared path rule,
 * so other code can find an image without running the worker.
 */
package com.example.carlosproducts.schedule

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.carlosproducts.api.ApiService
import com.example.carlosproducts.data.product.ProductDao
import com.example.carlosproducts.util.NetworkResponse
import com.example.carlosproducts.util.safeApiCall
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import timber.log.Timber

/** Downloads each product's image into the app's files (images/<code>.png), skipping those already there. */
@HiltWorker
class ImageSyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val productDao: ProductDao,
    private val apiService: ApiService,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        var downloaded = 0
        for (product in productDao.getProducts()) {
            val file = imageFile(applicationContext, product.code)
            // An existing file counts as done, so a rerun only fetches the images still missing
            // and never refreshes one already stored.
            if (file.exists()) continue
            // safeApiCall turns HTTP and I/O errors into Error, so one failed image is logged and
            // the loop moves on to the next product.
            val res = safeApiCall { apiService.getProductImage(product.code).bytes() }
            if (res is NetworkResponse.Success) {
                // Creates the images directory on the first write.
                file.parentFile?.mkdirs()
                file.writeBytes(res.data)
                downloaded++
            } else {
                Timber.w("Image of product ${product.code} not downloaded: $res")
            }
        }
        Timber.i("ImageSyncWorker downloaded $downloaded images.")
        // Returns success even when some downloads failed, so WorkManager does not retry them; a
        // later run fetches them because their files are still absent.
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "ImageSyncWork"

        fun imageFile(context: Context, productCode: Int) = File(context.filesDir, "images/$productCode.png")

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<ImageSyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, while work under this name is still queued or running, another call is
            // ignored instead of starting a second download pass.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }
    }
}
