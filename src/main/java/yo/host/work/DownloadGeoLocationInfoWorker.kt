/*
 * Runs as a WorkManager job that, once the network is connected and the engine has loaded,
 * resolves geo location info for a coordinate and then refreshes weather for the home location.
 * startWork keeps the completer and asks the engine to load; onHostReady builds a CompositeTask
 * holding a GeoLocationTask, whose finish callback stores the result and adds current and forecast
 * weather tasks to the same composite. When the composite finishes, the worker is handed to
 * Engine.waitForHost through TaskFinishWaiter. The companion schedules the job under one unique
 * name, reports whether it is pending or running, and cancels it.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import engine.Engine
import geo.GeoLocation
import geo.GeoLocationTask
import geo.GeoOverride
import geo.UserStore
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import app.logging.AppLog
import records.WeatherRecord
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import platform.Clock
import diagnostics.CrashReporter
import diagnostics.ErrorReporter
import runtime.MpRunnable
import weather.WeatherCache
import weather.WeatherRequest

class DownloadGeoLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(
    appContext, params) {
    /**
     * Set in startWork and passed on with the worker to TaskFinishWaiter; nothing in this class
     * sets a result on it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    /**
     * The composite for the current run; onStopped cancels it if it is still running and clears
     * it.
     */
    var currentTask: CompositeTask? = null

    private fun onTaskFinished(task: Task) {
        AppLog.info("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        Engine.getInstance().waitForHost(TaskFinishWaiter(task, this))
    }

    /**
     * The returned ManualTask is started at once and only becomes finished when
     * FindWeatherCallback calls done, either right away from a fresh record or cache, or after a
     * WeatherRequest ends.
     */
    private fun startWeatherRequest(request: String): ManualTask {
        val weatherTask = ManualTask()
        weatherTask.start()
        val store = Engine.getInstance().store()
        val userStore = store.userStore()
        val callback = FindWeatherCallback(request, weatherTask, userStore, "#home")
        userStore.findUpdatedWeather(false, request, callback)
        return weatherTask
    }

    override fun onStopped() {
        AppLog.info("DownloadGeoLocationInfoWorker.onStopped()")
        // The cancel is posted to Clock.threadController rather than run on the calling thread;
        // for a run whose task already ended, only the field is cleared.
        Clock.threadController.post {
            val task: CompositeTask? = currentTask
            if (task != null) {
                if (task.isRunning) {
                    task.cancel()
                }
                currentTask = null
            }
        }
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        // The adapter runs this block right away; the future returned to WorkManager stays pending
        // until the completer is given a result.
        val future = CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result> ->
            AppLog.info("DownloadGeoLocationInfoWorker.startWork()")
            this.completer = completer
            val engine = Engine.getInstance()
            // onHostReady runs only once the engine has finished loading.
            engine.requestLoad(object : MpRunnable {
                override fun run() {
                    onHostReady()
                }
            })
        }
        return future
    }

    fun onHostReady() {
        // WorkManager may stop the job while the engine is still loading; in that case no task is
        // created.
        if (isStopped) {
            CrashReporter.info("onHostReady(), worker already stopped, skipped")
            return
        }
        val inputData: Data = params.inputData
        val lat: Double
        val lon: Double
        // With GeoOverride on, only latitude and longitude come from the override; altitude,
        // accuracy and clientItem still come from the input data.
        if (!GeoOverride.enabled) {
            lat = inputData.getDouble("latitude", Double.NaN)
            lon = inputData.getDouble("longitude", Double.NaN)
        } else {
            lat = GeoOverride.latitude
            lon = GeoOverride.longitude
        }
        val altitude: Double = inputData.getDouble("altitude", Double.NaN)
        // accuracy is stored as a double by schedule()
        val accuracy: Float = inputData.getDouble("accuracy", Double.NaN).toFloat()
        val clientItem: String? = inputData.getString("clientItem")
        // NaN here means the key was missing from the input data, since NaN is the default passed
        // to getDouble.
        if (java.lang.Double.isNaN(lat) || java.lang.Double.isNaN(lon)) {
            throw RuntimeException("lat or lon is wrong, lat=$lat, lon=$lon")
        }
        val store = Engine.getInstance().store()
        val userStore = store.userStore()
        // GeoLocation gets Float coordinates, while the Double values are kept for storing the
        // result.
        val info = GeoLocation(lat.toFloat(), lon.toFloat())
        info.deviceId = Engine.getInstance().settings().deviceId()
        info.clientItem = clientItem
        // A missing clientItem is reported but the lookup still goes ahead.
        if (clientItem == null) {
            ErrorReporter.instance.report(IllegalStateException("clientItem missing"))
        }
        val task = GeoLocationTask(info)
        val compositeTask = CompositeTask()
        currentTask = compositeTask
        // Both finish callbacks are set before compositeTask.start so neither finish can be
        // missed.
        compositeTask.setOnFinishCallbackFun { onTaskFinished(compositeTask) }
        compositeTask.add(task)
        task.name = task.name + ", from DownloadGeoLocationInfoWorker"
        val callback = GeoLocationFinishCallback(task, userStore, lat, lon, altitude, accuracy, this, compositeTask)
        task.onFinishCallback = callback
        AppLog.info("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    /**
     * Handles the end of the geo lookup: a cancelled task stops here, a failed one stores nothing
     * and starts no weather, and a successful one stores the info under the original coordinates
     * and attaches weather work to the worker's composite.
     */
    private class GeoLocationFinishCallback(private val task: GeoLocationTask, private val store: UserStore, private val latitude: Double, private val longitude: Double, private val altitude: Double, private val accuracy: Float, private val worker: DownloadGeoLocationInfoWorker, private val compositeTask: CompositeTask) : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            AppLog.info("DownloadGeoLocationInfoWorker.onFinish(), request=" + task.describe())
            if (task.error != null) {
                AppLog.info("error=" + task.error)
            }
            if (task.isCancelled) {
                return
            }
            if (task.isSuccess) {
                val info = task.result()
                checkNotNull(info)
                store.locationInfoStore().put(this.latitude, this.longitude, this.altitude, this.accuracy, info)
                val weatherTask = CompositeTask()
                weatherTask.name = "geojob.compositeTask.weather"
                val options = Engine.getInstance().weatherOptions()
                // Example: with only the forecast needed, the nested composite holds one
                // ManualTask for "forecast"; with neither needed it is added empty.
                compositeTask.add(
                    weatherTask.apply {
                        if (options.isCurrentNeeded()) add(worker.startWeatherRequest("current"))
                        if (options.isForecastNeeded()) add(worker.startWeatherRequest("forecast"))
                    }
                )
            }
        }
    }

    /**
     * Finishes the given ManualTask once weather for the request is known to be fresh, starting a
     * forced WeatherRequest only when neither the found record nor the cache is up to date.
     */
    private class FindWeatherCallback(val request: String,
                                      private val task: ManualTask,
                                      private val store: UserStore,
                                      private val source: String) : WeatherRecord.Callback {
        override fun onRecordFound(record: WeatherRecord?) {
            if (UserStore.isDebug) {
                AppLog.info("DownloadGeoLocationWorker, findUpdatedWeather, callback(), request=$request, record: ${if (record != null) "updated=" + record.isUpdated() + ", location=" + record.location() else "null"}")
                AppLog.info("request=$request, good weather record not found, instantly update weather")
            }
            if (record != null && record.isUpdated()) {
                task.done()
                return
            }
            // Params are built with forceUpdate and the caller tag before the cache check, which
            // reads the provider id from them.
            val params = store.createRequestParams(source, request)
            params.forceUpdate = true
            params.caller = "geoJob_s"
            val upToDate = WeatherCache.isUpToDate(source, request, params.providerId())
            if (upToDate) {
                task.done()
                return
            }
            val weatherRequest = WeatherRequest(params)
            weatherRequest.name = weatherRequest.name + ", from DownloadGeoLocationInfoWorker"
            weatherRequest.onFinishSignal.add(WeatherFinishListener(weatherRequest, task))
            weatherRequest.start()
        }

        /**
         * Ends the ManualTask whatever the request outcome, only logging any error; an error does
         * not fail the task.
         */
        private class WeatherFinishListener(val request: WeatherRequest, val task: ManualTask) : EventListener<Event?> {
            override fun onEvent(event: Event?) {
                AppLog.info("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + request.describe())
                if (request.error != null) {
                    AppLog.info("error=" + request.error)
                }
                // Once removed, this listener is not called again by a later signal from this
                // request; the isFinished check prevents calling done on a task that already
                // finished.
                request.onFinishSignal.remove(this)
                if (!task.isFinished) task.done()
            }
        }
    }

    companion object {
        /**
         * Accuracy is widened to Double because onHostReady reads every numeric key with
         * getDouble.
         */
        fun schedule(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, clientItem: String?) {
            CrashReporter.info("BackgroundLocationInfoDownloader.download(), scheduling...")
            val workManager = WorkManager.getInstance(Engine.getInstance().context())
            val data = Data.Builder()
                    .putDouble("latitude", latitude)
                    .putDouble("longitude", longitude)
                    .putDouble("altitude", altitude)
                    .putDouble("accuracy", accuracy.toDouble())
                    .putString("clientItem", clientItem)
                    .build()
            val constraints: Constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // Runs only with a connected network, and a retry backs off exponentially starting at
            // 5000 ms.
            val workRequest = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java).setInputData(data).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS).setConstraints(constraints).build()
            // REPLACE cancels any pending or running job of the same name, so only the latest
            // coordinates are looked up.
            workManager.enqueueUniqueWork("download-geo-location-info", ExistingWorkPolicy.REPLACE, workRequest)
        }

        /**
         * Blocks the calling thread on future.get; only the first WorkInfo is checked, and
         * ENQUEUED or RUNNING counts as scheduled. A failed or interrupted query is reported and
         * answers false.
         */
        fun isScheduled(): Boolean {
            val workManager = WorkManager.getInstance(Engine.getInstance().context())
            val future = workManager.getWorkInfosForUniqueWork("download-geo-location-info")
            try {
                val infos = future.get()
                if (infos.size != 0) {
                    val state = infos[0].state
                    if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING) {
                        return true
                    }
                }
            } catch (e: ExecutionException) {
                ErrorReporter.instance.report(e)
            } catch (e: InterruptedException) {
                ErrorReporter.instance.report(e)
            }
            return false
        }

        fun cancelDownload() {
            val workManager = WorkManager.getInstance(Engine.getInstance().context())
            // Cancelling a running job makes WorkManager call onStopped, which cancels the current
            // composite.
            workManager.cancelUniqueWork("download-geo-location-info")
        }
    }
}
