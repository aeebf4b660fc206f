/*
 * Foreground service that plays an inline guide over whatever activity
 * SdkFloatingButton.currentActivity holds. Each event_play_inline_guide local broadcast restarts
 * playback from the first step of TourStepsHolder. Each step is one view added to that activity's
 * content and replaced on Next. Finishing, by the last Next or by Close, removes the view, pushes
 * one play event and stops the service.
 */
package org.zenvenix.player.feature

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.util.AppSessionManager

import timber.log.Timber

import app.constants.AppConstants
import app.floating.AnalyticsBodyBuilder
import app.floating.SdkFloatingButton
import app.floating.TourStepsHolder
import app.indicator.BinaryIndicatorChecker
import app.push.callback.PushResponseCallback

/**
 * Plays an inline guide: started in the foreground, it waits for the event_play_inline_guide
 * local broadcast and shows the steps of TourStepsHolder one at a time over the host's current
 * activity. The last step's Next, or Close, ends the guide, reports the play and stops the
 * service. While it runs the floating button stays hidden.
 */
class PlayerService : Service() {

    private var steps: List<TourSteps> = emptyList()
    private var stepIndex = 0
    private var playStartTime = 0L
    private var stepView: View? = null

    /**
     * Any broadcast on that action resets the guide to step 0, even in the middle of playback.
     */
    private val guideReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            playGuide()
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        startForeground(notificationId, buildNotification())
        // A local broadcast receiver only hears broadcasts sent within this process.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(guideReceiver, IntentFilter(AppConstants.eventPlayInlineGuide))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Not sticky: a service killed by the system is not recreated.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        running = false
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guideReceiver)
        // The step view is taken down with the service, so none stays on screen.
        removeStepView()
        super.onDestroy()
    }

    private fun buildNotification(): android.app.Notification {
        // Android O and later require a channel; creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                getString(R.string.ipsdk_guide_player_channel),
                NotificationManager.IMPORTANCE_LOW
            )
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.ipsdk_guide_player_running))
            .setOngoing(true)
            .build()
    }

    private fun playGuide() {
        steps = TourStepsHolder.steps
        stepIndex = 0
        playStartTime = System.currentTimeMillis()
        // With no steps or no activity, the service stops without showing or reporting anything.
        if (steps.isEmpty() || SdkFloatingButton.currentActivity == null) {
            Timber.d("No steps or no screen to play the guide on")
            stopGuide()
            return
        }
        showStep()
    }

    private fun showStep() {
        removeStepView()
        // Each step goes on the activity that is current at that moment, which can differ from the
        // one the previous step used.
        val activity = SdkFloatingButton.currentActivity
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        activity.window.decorView.findViewById<View>(BinaryIndicatorChecker.INDICATOR_VIEW_ID)?.visibility = View.GONE
        val step = steps[stepIndex]
        // Inflated with the content view as parent only for its layout params; it is added at the
        // end, once its text and buttons are set.
        val view = LayoutInflater.from(activity).inflate(R.layout.ipsdk_guide_step_view, content, false)
        view.tag = AppConstants.tooltipTag
        view.findViewById<TextView>(R.id.tv_guide_step_title).text = step.step_title
        view.findViewById<TextView>(R.id.tv_guide_step_description).text = step.step_description
        // Shown 1-based: with 3 steps, index 0 reads as position 1 of 3.
        view.findViewById<TextView>(R.id.tv_guide_step_position).text =
            getString(R.string.ipsdk_guide_step_position, stepIndex + 1, steps.size)
        view.findViewById<View>(R.id.btn_guide_step_next).setOnClickListener {
            // With 3 steps, Next at index 0 or 1 moves on; at index 2 it finishes the guide.
            if (stepIndex < steps.size - 1) {
                stepIndex++
                showStep()
            } else {
                finishGuide()
            }
        }
        // Close finishes the guide from any step and is reported like a full play.
        view.findViewById<View>(R.id.btn_guide_step_close).setOnClickListener { finishGuide() }
        content.addView(view)
        stepView = view
    }

    private fun removeStepView() {
        val view = stepView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        stepView = null
    }

    private fun finishGuide() {
        removeStepView()
        sendGuidePlay()
        stopGuide()
    }

    private fun sendGuidePlay() {
        val firstStep = steps[0]
        // The event spans from playGuide to now and is tagged with the first step's tour and
        // application ids.
        val body = AnalyticsBodyBuilder.getInstance().buildPushBody(
            AppSessionManager(this), SdkFloatingButton.currentActivity, AppConstants.inlineType,
            firstStep.tour_id, firstStep.application_id,
            playStartTime, System.currentTimeMillis(), AppConstants.miGuidePlayEvent
        )
        val repository = PlayerInsightAnalyticsForGuidePlayRepository(applicationContext)
        repository.setResponseCallback(object : PushResponseCallback {
            override fun onResponse(pushClientApiResponse: PushClientApiResponse) {
                Timber.d("Guide play pushed")
            }

            override fun onError(message: String?) {
                Timber.e("Guide play push failed: %s", message)
            }
        })
        repository.pushInsightEvent(body)
    }

    // The flag drops as the service stops; the floating button is then attached again as it is
    // when the screen starts.
    private fun stopGuide() {
        running = false
        // Nothing is reattached when there is no current activity or no lifecycle callbacks
        // object.
        SdkFloatingButton.currentActivity?.let { SdkFloatingButton.lifecycleCallbacks?.onActivityStarted(it) }
        // stopSelf leads to onDestroy, which unregisters the receiver and clears the flag again.
        stopSelf()
    }

    companion object {
        private const val channelId = "ipsdk_guide_player"
        private const val notificationId = 4990
        private var running = false

        fun isRunning(): Boolean {
            return running
        }
    }
}
