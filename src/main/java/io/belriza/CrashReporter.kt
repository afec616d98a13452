/*
 * Records app crashes and main-thread hangs on the device and reports them on a later run. The
 * crash handler and the ANR watchdog each append an entry to a JSON array kept in shared
 * preferences. processPreviousCrashes reads that array and, on Android R and up, merges it with
 * the system's recorded process exit reasons. Each result is logged as a metric and an error, then
 * the report time is saved and the array is cleared. The watchdog runs only after
 * resumeMonitoring, and pauseMonitoring cancels it.
 */
package io.belriza

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Looper
import androidx.annotation.RequiresApi
import io.belriza.concurrent.TimestampFormatter
import io.belriza.concurrent.withSharedPreferences
import io.belriza.concurrent.putLong
import io.belriza.concurrent.remove
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import unnamed.LogFields

internal open class CrashReporter(
        private val context: Context,
        private val logger: Logger,
        private val formatter: TimestampFormatter,
        private val exitInfoProvider: ExitInfoProvider,
        private val sdkVersion: Int
) {

  private var anrWatchdogJob: Job? = null
  private var resetJob: Job? = null
  /**
   * Captured when the reporter is built, so the chain ends at whatever handler was installed
   * before installCrashHandler ran.
   */
  private var defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
  /**
   * Stores the crash first and then forwards to the previous handler, so the process still ends
   * the way it would have without this reporter.
   */
  private val crashHandler = Thread.UncaughtExceptionHandler { thread, exception ->
    storeUncaughtException(exception = exception, timestamp = Date().time)

    defaultHandler?.uncaughtException(thread, exception)
  }

  /**
   * Read and cleared by each watchdog check. Only the main-thread reset job sets it back to true.
   */
  private var anrCheckPending = AtomicBoolean(true)

  constructor(context: Context, logger: Logger, formatter: TimestampFormatter)
          : this(context, logger, formatter, ActivityExitInfoProvider(context), Build.VERSION.SDK_INT)

  fun getCrashHandler(): Thread.UncaughtExceptionHandler = crashHandler

  /**
   * Replaces the process-wide default handler; the previous one is still called from crashHandler.
   */
  fun installCrashHandler() {
    Thread.setDefaultUncaughtExceptionHandler(crashHandler)
  }

  /**
   * Cancels both the watchdog loop and any pending main-thread reset.
   */
  fun pauseMonitoring() {
    cancelJobs()
  }

  /**
   * Cancels any running watchdog before it launches a new one.
   */
  fun resumeMonitoring() {
    startAnrWatchdog()
  }

  private fun loadPreviousReportTimestamp(): Long {
    return context.withSharedPreferences(KEY_SHARED_PREF_NAME, Context.MODE_PRIVATE) {
      getLong(KEY_PREVIOUSLY_REPORT_TIMESTAMP, 0)
    }
  }

  private fun startAnrWatchdog() {
    launchAnrWatchdog()
  }

  // A job on the main thread sets the flag again after a short delay; if the flag
  // is still cleared at the next check, the main thread did not run it and an ANR is reported.
  private fun launchAnrWatchdog() = cancelJob(anrWatchdogJob).run {
    anrWatchdogJob = CoroutineScope(Dispatchers.IO).launch {
      // In each round the main-thread job has 2 s of a 4 s window to run. If it is still queued
      // when the check comes, getAndSet returns false, the loop exits and one ANR is stored. The
      // watchdog then stays stopped until resumeMonitoring is called again.
      do {
        // Keeps at most one pending reset job per round.
        cancelJob(resetJob)

        resetJob = CoroutineScope(Dispatchers.Main).launch {
          delay(ANR_CHECK_DELAY_MILLIS)

          anrCheckPending.set(true)
        }

        delay(ANR_ALIVE_CHECK_INTERVAL_MILLIS)
      } while (anrCheckPending.getAndSet(false))

      reportAnr()
    }
  }

  private fun reportAnr() {
    // Taken before the dump so the stored exception points at where the main thread is stuck.
    val mainThreadStackTrace = Looper.getMainLooper().thread.stackTrace

    val errorBuilder = StringBuilder("""Detected ANR:

""")

    // Dumps only blocked threads and non-daemon waiting threads, which narrows the dump to threads
    // that may be holding up the main thread.
    Thread.getAllStackTraces().forEach { (thread, elements) ->
      val state = thread.state
      val isDaemon = thread.isDaemon
      val blocked = state == Thread.State.BLOCKED
      val waiting = state == Thread.State.WAITING && !isDaemon

      if (blocked || waiting) {
        errorBuilder.appendLine("""Thread ${thread.id} (priority = ${thread.priority}, name = ${thread.name}${if (isDaemon) ", daemon" else ""}) in state $state""")

        elements.forEach { element ->
          errorBuilder.append("""  at ${element.toString()}
""")
        }

        errorBuilder.appendLine()
      }
    }

    errorBuilder.append("=== Finished thread dump ===")

    val error = Exception(errorBuilder.toString())
    error.stackTrace = mainThreadStackTrace

    // Tagged CRASH_ANR so that, if no system exit reason matches it, it is still reported as an
    // ANR.
    storeUncaughtException(CRASH_ANR, error, System.currentTimeMillis())
  }

  private fun cancelJob(job: Job?) {
    if (job != null && job.isActive) {
      job.cancel()
    }
  }

  private fun cancelJobs() {
    cancelJob(anrWatchdogJob)
    cancelJob(resetJob)
  }

  @RequiresApi(Build.VERSION_CODES.R)
  fun processPreviousCrashes() {
    // Reads 0 on the first run, so every stored entry and exit reason passes the filters below.
    val previousReportDateMillis = loadPreviousReportTimestamp()
    val crashList = loadUncaughtExceptions().filter {
      it.timeStamp >= previousReportDateMillis
    }

    // The runtime check guards the exit-reason API on older devices, where only the locally stored
    // entries are used.
    val exitInfo = if (sdkVersion >= Build.VERSION_CODES.R) {
      exitInfoProvider.getExitInfos().filter {
        it.timestamp >= previousReportDateMillis
                && it.crashType.isCrashReason()
      }
    } else {
      listOf()
    }

    // Maps system reason codes to the type strings used in logs. A null type means a stored crash
    // with no matching exit reason. Any other code is skipped without logging.
    buildReportableErrors(crashList, exitInfo).forEach {
      reportCrash(
        crashType = when (it.crashType) {
          ApplicationExitInfo.REASON_ANR -> CRASH_ANR
          ApplicationExitInfo.REASON_CRASH_NATIVE -> CRASH_NATIVE
          ApplicationExitInfo.REASON_CRASH, null -> CRASH_NORMAL
          else -> return@forEach
        },
        stackTrace = it.stackTrace,
        timeStamp = it.timeStamp
      )
    }

    // Saved after reporting, so the next run only looks at entries from this moment on.
    context.withSharedPreferences(KEY_SHARED_PREF_NAME, Context.MODE_PRIVATE) {
      putLong(
        KEY_PREVIOUSLY_REPORT_TIMESTAMP,
        Date().time
      )
    }
    // Clears the stored entries after the timestamp is saved.
    clearStoredCrashReports()
  }

  /**
   * Pairs each exit reason with stored entries within 6 s on either side. For example, an exit at
   * 10,000 ms matches an entry at 15,000 (5,000 apart) but not one at 17,000 (7,000 apart). A
   * matched entry keeps its stack trace but takes the exit's type and time. An exit with no match
   * is reported with an empty stack trace. An entry close to two exits is added once for each.
   */
  internal fun buildReportableErrors(
          errorDataList: List<UncaughtException>,
          exitInfoList: List<ExitInfo>
  ) = mutableListOf<ReportableError>().apply {
    // Tracks matched entries by millisecond timestamp, so entries sharing a timestamp are excluded
    // together.
    val processedErrors = hashSetOf<Long>()
    exitInfoList.forEach { exitInfo ->
      val timeStampThreshold = TimeUnit.SECONDS.toMillis(3 * 2L)
      val existingErrors = errorDataList.filter {
        Math.abs(it.timeStamp - exitInfo.timestamp) <= timeStampThreshold
      }

      existingErrors.forEach {
        processedErrors.add(it.timeStamp)
      }

      if (existingErrors.isNotEmpty()) {
        existingErrors.forEach {
          add(
            ReportableError(
              stackTrace = it.stackTrace,
              crashType = exitInfo.crashType,
              timeStamp = formatter(Date(exitInfo.timestamp)),
              timeStampMillis = exitInfo.timestamp
            )
          )
        }
      } else {
        add(
          ReportableError(
            stackTrace = "",
            crashType = exitInfo.crashType,
            timeStamp = formatter(Date(exitInfo.timestamp)),
            timeStampMillis = exitInfo.timestamp
          )
        )
      }
    }

    // Unmatched stored entries: CRASH_ANR becomes REASON_ANR and any other type becomes null,
    // which is later reported as CRASH_NORMAL.
    errorDataList
      .filterNot { processedErrors.contains(it.timeStamp) }
      .forEach {
        add(
          if (it.crashType == CRASH_ANR) {
            ReportableError(
              it.stackTrace,
              ApplicationExitInfo.REASON_ANR,
              formatter(Date(it.timeStamp)),
              it.timeStamp
            )
          } else {
            ReportableError(
              it.stackTrace,
              null,
              formatter(Date(it.timeStamp)),
              it.timeStamp
            )
          }
        )
      }
  }

  /**
   * Publishes a count of 1 tagged with the type, then logs the stack trace. Null values are logged
   * as empty strings.
   */
  private fun reportCrash(
          crashType: String?,
          stackTrace: String?,
          timeStamp: String?
  ) {
    logger.publishMetric(
      Metric("crash"),
      1.0,
      LogFields().with("type", crashType ?: "")
    )

    logger.error(
            "Application shutdown due to crash at $timeStamp",
            LogFields()
                    .with("stack_trace", stackTrace ?: "")
                    .with("type", crashType ?: "")
    )
  }

  /**
   * Limits exit reasons to Java crashes, native crashes and ANRs.
   */
  private fun Int.isCrashReason(): Boolean =
          intArrayOf(
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR
          ).contains(this)

  private fun clearStoredCrashReports() = context.withSharedPreferences(KEY_SHARED_PREF_NAME, Context.MODE_PRIVATE) {
    remove(KEY_UNCAUGHT_EXCEPTION_LIST)
  }

  /**
   * A missing key reads as an empty array. Any parse error logs and returns an empty list, so one
   * malformed entry hides all stored entries.
   */
  internal fun loadUncaughtExceptions(): List<UncaughtException> = try {
    context.withSharedPreferences(KEY_SHARED_PREF_NAME, Context.MODE_PRIVATE) {
      val list = getString(KEY_UNCAUGHT_EXCEPTION_LIST, "[]")
      val reportData = JSONArray(list)
      mutableListOf<UncaughtException>().apply {
        repeat(reportData.length()) { index ->
          reportData.getJSONObject(index).apply {
            val stackTrace = getString(JSON_STACK_TRACE)
            val timeStamp = getLong(JSON_TIME_STAMP)
            val errorType = getString(JSON_CRASH_TYPE)

            add(UncaughtException(stackTrace, timeStamp, errorType))
          }
        }
      }
    }
  } catch (e: Exception) {
    logger.error("Unable to retrieve UncaughtException", e)
    emptyList()
  }

  /**
   * Reads the current array, appends one entry and writes the whole array back. commit writes
   * synchronously, so the entry is saved before the crash handler passes control on. Errors are
   * logged and otherwise ignored.
   */
  internal fun storeUncaughtException(
          crashType: String? = CRASH_NORMAL,
          exception: Throwable,
          timestamp: Long
  ) {
    try {
      context.withSharedPreferences(KEY_SHARED_PREF_NAME, Context.MODE_PRIVATE) {
        val list = JSONArray(getString(KEY_UNCAUGHT_EXCEPTION_LIST, "[]"))

        // To store stack trace
        val stringWriter = StringWriter()
        exception.printStackTrace(PrintWriter(stringWriter))

        // To store the crash data
        val crashData = JSONObject().apply {
          put(JSON_CRASH_TYPE, crashType)
          put(JSON_STACK_TRACE, stringWriter.toString())
          put(JSON_TIME_STAMP, timestamp)
        }

        list.put(crashData)

        edit().apply {
          putString(KEY_UNCAUGHT_EXCEPTION_LIST, list.toString())
          commit()
        }
      }
    } catch (e: Exception) {
      logger.error("Unable to store UncaughtException", e)
    }
  }

  internal data class UncaughtException(
          val stackTrace: String,
          val timeStamp: Long,
          val crashType: String?
  )

  interface ExitInfoProvider {
    @RequiresApi(Build.VERSION_CODES.R)
    fun getExitInfos(): List<ExitInfo>
  }

  internal data class ExitInfo(
          val crashType: Int,
          val timestamp: Long
  )

  internal data class ReportableError(
          val stackTrace: String,
          val crashType: Int?,
          val timeStamp: String,
          val timeStampMillis: Long
  )

  /**
   * Asks for at most 10 recorded exits of this package, where pid 0 means any process.
   */
  internal class ActivityExitInfoProvider(
          private val context: Context
  ) : ExitInfoProvider {
    @RequiresApi(Build.VERSION_CODES.R)
    override fun getExitInfos(): List<ExitInfo> {
      return (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
              .getHistoricalProcessExitReasons(context.packageName, 0, 10)
              .map {
                ExitInfo(it.reason, it.timestamp)
              }
    }
  }

  companion object {
    const val KEY_SHARED_PREF_NAME = "belriza-crash-report"
    const val KEY_UNCAUGHT_EXCEPTION_LIST = "KEY_UNCAUGHT_EXCEPTION_LIST"
    const val KEY_PREVIOUSLY_REPORT_TIMESTAMP = "KEY_PREVIOUSLY_REPORT_TIMESTAMP"
    const val JSON_STACK_TRACE = "STACK_TRACE"
    const val JSON_TIME_STAMP = "TIME_STAMP"
    const val JSON_CRASH_TYPE = "CRASH_TYPE"
    const val CRASH_NORMAL = "CRASH_NORMAL"
    const val CRASH_ANR = "CRASH_ANR"
    const val CRASH_NATIVE = "CRASH_NATIVE"
    /**
     * Paired with the 2 s reset delay, this leaves the main thread a 2 s margin each round before
     * a hang is assumed.
     */
    const val ANR_ALIVE_CHECK_INTERVAL_MILLIS = 1000 * 4L
    const val ANR_CHECK_DELAY_MILLIS = 1000 * 2L
  }

}
