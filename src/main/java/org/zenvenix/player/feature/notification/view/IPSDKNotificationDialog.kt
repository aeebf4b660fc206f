/*
 * Shows a full-screen dialog that the user cannot cancel and that pages through a list of tours
 * given by setTourList. For each tour the user can watch it later, hide it for good, or start it.
 * If any tour's settings ask for auto-start, the dialog hides its own view and at once fetches the
 * steps of the first such tour. Each choice is stored per tour id in a JSON object, which is read
 * from AppSessionManager in onCreateView and written back after every change. Starting a tour
 * fetches its steps, starts PlayerService, puts the steps in TourStepsHolder and broadcasts a play
 * event one second later, while the dialog dismisses at once.
 */
package org.zenvenix.player.feature.notification.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson

import kotlinx.android.synthetic.main.ipsdk_notification_view.*

import org.json.JSONObject
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil

import timber.log.Timber

import app.tour.post.TourPostCallback
import app.api.ApiClient
import app.indicator.BinaryIndicatorChecker
import app.floating.AndroidUtils
import app.floating.PlayerHelper
import app.floating.SdkFloatingButton
import app.floating.PlayerEventListener
import app.floating.TourStepsHolder

class IPSDKNotificationDialog : DialogFragment() {

    /**
     * Must be set through setTourList before onViewCreated runs, because an empty list leaves no
     * tour on screen. Entries are removed as the user answers them.
     */
    private var tourList: MutableList<Tour> = mutableListOf()
    /**
     * Index of the tour on screen. showNextTour, showPreviousTour and removeCurrentTour keep it
     * within the bounds of tourList.
     */
    private var tourIndex: Int = 0
    /**
     * Set only while a video notification is playing. It is released at the start of each showTour
     * call and in onDestroyView.
     */
    private var player: SimpleExoPlayer? = null
    lateinit var appSessionManager: AppSessionManager

    /**
     * Maps each tour id to a NotificationStatus stored as a JSON string. It is loaded in
     * onCreateView, so it exists before any call to saveNotificationStatus.
     */
    private lateinit var notificationsJson: JSONObject
    private var active: Boolean = true

    override fun getTheme(): Int {
        return R.style.PlayerFullScreenFragmentDialogTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Static flag that other code reads through isDialogShowing. It is cleared again in
        // onDestroyView.
        dialogShowing = true
    }

    fun setTourList(guideList: MutableList<Tour>) {

        // Keeps a reference to the given list rather than a copy, so removeCurrentTour removes
        // entries from the caller's list as well.
        this.tourList = guideList

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside taps cannot close the dialog; only the buttons or a finished
        // step request dismiss it.
        this.isCancelable = false
        appSessionManager = AppSessionManager(context)
        notificationsJson = appSessionManager.notificationStatusList

        return inflater.inflate(R.layout.ipsdk_notification_view, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (tourList.size > 0) {
            // Example: if the second and fourth tours have auto-start set, only the second is
            // started and marked, and no tour is shown.
            val autoStartGuides = tourList.filter {
                CommonUtil.parseTourSettings(it.tour_settings)
                    .mobileNotificationSettings?.isAutoStartNotification == true
            }
            if (autoStartGuides.isNotEmpty()) {
                setDialogBackground(false)
                view.visibility = View.GONE
                context?.let {
                    requestTourSteps(it, autoStartGuides[0].tour_id)
                }
                // The tour is stored as dont_show_again at once, before the step request succeeds
                // or fails.
                saveNotificationStatus(autoStartGuides[0], "dont_show_again")
            } else {
                setDialogBackground(true)
                showTour(tourList[tourIndex])
            }
        }

        ivNotificationNext?.setOnClickListener {
            showNextTour()
        }

        ivNotificationPrevious?.setOnClickListener {
            showPreviousTour()
        }

        // Hides the indicator view while the dialog is up; restoreActivityView shows it again in
        // onDestroyView.
        hideOverlay()

        hideProgress()
    }

    fun disableView(view: View) {
        view.isEnabled = false
        view.isClickable = false
    }

    fun enableView(view: View) {
        view.isEnabled = true
        view.isClickable = true
    }

    /**
     * The same views are reused for every tour, so each call first resets them to the plain text
     * layout and then applies the video and frequency settings.
     */
    private fun showTour(tour: Tour) {
        tv_notification_preview_guide_title?.text = tour.tour_title
        exo_videoNotification_view?.visibility = View.GONE
        tv_notification_preview_dont_show_again?.visibility = View.VISIBLE
        tv_notification_preview_watch_later?.visibility = View.VISIBLE
        tv_notification_preview_watch_later?.text = getString(R.string.player_string_watch_later)
        tv_notification_preview_title?.gravity = Gravity.CENTER
        iv_notification_bell?.visibility = View.VISIBLE
        tv_notification_preview_guideMe?.visibility = View.VISIBLE

        // Stops the previous tour's video before a new one may start.
        releasePlayer()

        val settings = CommonUtil.parseTourSettings(tour.tour_settings)

        updateNavigationArrows()

        // Video is shown only when isVideoNotification is set and the tour has a video_url, and
        // the Guide me button is then hidden. With isFrequencyEnabled, the hide-for-good button
        // goes away and the watch-later button reads Close.
        val mobileNotificationSettings = settings.mobileNotificationSettings?.also { notificationSettings ->
            tour.video_url?.let { videoURL ->
                if (notificationSettings.isVideoNotification) {
                    exo_videoNotification_view?.visibility = View.VISIBLE
                    playVideo(exo_videoNotification_view, videoURL)
                    tv_notification_preview_guideMe?.visibility = View.GONE
                }
            }

            if (notificationSettings.isFrequencyEnabled) {
                tv_notification_preview_dont_show_again?.visibility = View.GONE
                tv_notification_preview_watch_later?.visibility = View.VISIBLE
                tv_notification_preview_watch_later?.text = "Close"
            }
        }

        // The listeners are replaced on each call, so they capture the tour currently shown.
        tv_notification_preview_watch_later?.setOnClickListener {
            removeCurrentTour()
            if (mobileNotificationSettings?.isFrequencyEnabled == true) {
                saveNotificationStatus(tour, "dont_show_again")
            } else {
                saveNotificationStatus(tour, "watch_later")
            }
        }

        tv_notification_preview_dont_show_again?.setOnClickListener {
            removeCurrentTour()
            saveNotificationStatus(tour, "dont_show_again")
        }

        tv_notification_preview_guideMe?.setOnClickListener {
            // Disabled to stop repeated requests. It is enabled again in startTour, in onError, or
            // when there is no network.
            tv_notification_preview_guideMe?.let { disableView(it) }
            saveNotificationStatus(tour, "dont_show_again")
            context?.let {
                // Reads the tour at tourIndex when clicked, not the tour captured by this call.
                val guideId = tourList[tourIndex].tour_id
                requestTourSteps(it, guideId)
            }
        }
    }

    private fun playVideo(playerView: PlayerView, url: String) {
        // The URL is video_url with the user's cdnSignature appended directly, with no separator.
        player = PlayerHelper.instance.createPlayer(SdkFloatingButton.currentActivity, playerView)
        player?.let {
            PlayerHelper.instance.preparePlayer(
                Uri.parse("$url${appSessionManager.user.cdnSignature}"),
                SdkFloatingButton.currentActivity,
                it,
                EmptyPlayerListener()
            )
        }
    }

    private fun pausePlayer() {
        player?.let {
            it.playWhenReady = false
            it.playbackState
        }
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * Example: with [A, B, C] at index 2, removing C leaves [A, B], and showPreviousTour moves to
     * index 1 and shows B. At index 0 the tour that moves into slot 0 is shown, or the dialog
     * closes if no tour remains.
     */
    private fun removeCurrentTour() {
        tourList.removeAt(tourIndex)
        if (tourIndex == 0) {
            if (tourList.size > 0) {
                showTour(tourList[tourIndex])
            } else {
                this.dismiss()
            }
        } else if (tourList.size > 0) {
            showPreviousTour()
        }
    }

    private fun saveNotificationStatus(notificationTour: Tour, status: String) {
        var notificationStatus: NotificationStatus = NotificationStatus()
        val tourId = notificationTour.tour_id
        // A stored status is reused so the display count keeps growing. Otherwise a new
        // NotificationStatus starts from its defaults.
        if (notificationsJson.has(tourId)) {
            val gson = Gson()
            notificationStatus = gson.fromJson(
                notificationsJson.optString(tourId),
                NotificationStatus::class.java
            )
        }
        if (status == "watch_later") {
            val watchLaterTime = System.currentTimeMillis()
            // Example: a click at time t stores watchLaterTime as t + 300000 ms.
            val waitTime: Long = 5 * 60 * 1000 //5minutes

            notificationStatus.watchLaterTime = watchLaterTime + waitTime
        }
        notificationStatus.notificationStatus = status
        notificationStatus.tourId = tourId
        // The count goes up on every save, whatever the status.
        notificationStatus.notificationDisplayCount =
            notificationStatus.notificationDisplayCount + 1
        notificationsJson.put(tourId, Gson().toJson(notificationStatus))
        // The whole map is written back each time, not just the changed entry.
        appSessionManager.saveNotificationStatusList(notificationsJson.toString())
    }

    private fun startTour(context: Context, tour: TourPostTour) {
        tv_notification_preview_guideMe?.let { enableView(it) }

        val backgroundIntent = Intent(
            context,
            PlayerService::class.java
        )
        // On API 26 and above the service is started with startForegroundService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            context.startForegroundService(backgroundIntent)
        else
            context.startService(backgroundIntent)

        val guide = Intent("event_play_inline_guide")
        guide.putExtra("event_event", "event_play_inline_guide")
        // The steps reach the player through this static holder rather than the intent, so they
        // must be set before the broadcast fires.
        TourStepsHolder.steps = tour.steps

        // The broadcast runs one second later, after this dialog has already been dismissed.
        Handler(Looper.getMainLooper()).postDelayed({ sendIntent(context, guide) }, 1000)
        this.dismiss()
    }

    private fun sendIntent(context: Context, intent: Intent) {
        AndroidUtils.sendLocalBroadcast(context, intent)
    }

    private fun requestTourSteps(context: Context, tourID: String) {
        // Every outcome hides the progress again: success, error and no network.
        showProgress()

        if (AndroidUtils.isNetworkAvailable(context)) {
            // The session user's access token is set on the shared ApiClient before the tour is
            // loaded.
            val apiClient = ApiClient.getInstance(activity)
            val user = appSessionManager.user
            apiClient.setAccessToken(user.accesstoken)
            val playerStepListRepository = PlayerStepListRepository(context)
            playerStepListRepository.setStepListResponseInterface(object : TourPostCallback {
                override fun onSuccess(tour: TourPostTour) {
                    hideProgress()
                    startTour(context, tour)
                }

                override fun onError(message: String?) {
                    hideProgress()
                    Timber.e("message $message")
                    tv_notification_preview_guideMe?.let { enableView(it) }
                    // An auto-start keeps the view gone; the hidden dialog closes so the screen is usable.
                    if (view?.visibility == View.GONE) dismiss()
                }
            })
            playerStepListRepository.loadTour(tourID)
        } else {
            hideProgress()
            tv_notification_preview_guideMe?.let { enableView(it) }
            if (view?.visibility == View.GONE) dismiss()
        }
    }

    private fun showProgress() {
        progress_bar?.visibility = View.VISIBLE
        // The progress overlay takes clicks and focus only while a request is running.
        ipsdkProgressbarView?.isClickable = true
        ipsdkProgressbarView?.isFocusable = true
    }

    private fun hideProgress() {
        progress_bar?.visibility = View.GONE
        ipsdkProgressbarView?.isClickable = false
        ipsdkProgressbarView?.isFocusable = false
    }

    /**
     * Alpha runs from 0 to 255: 225 gives a nearly opaque backdrop for a visible notification, and
     * 30 gives a faint one for the hidden auto-start case.
     */
    private fun setDialogBackground(isOpac: Boolean) {
        val colorDrawable = ColorDrawable(Color.BLACK)
        if (isOpac) {
            colorDrawable.alpha = 225
        } else {
            colorDrawable.alpha = 30
        }
        this.dialog?.window?.setBackgroundDrawable(colorDrawable)
    }

    private fun showNextTour() {
        // There is no wraparound, so at the last index the next button does nothing.
        if (tourIndex < tourList.size - 1) {
            tourIndex += 1
            showTour(tourList[tourIndex])
        }
    }

    private fun showPreviousTour() {
        if (tourIndex > 0) {
            tourIndex -= 1
            showTour(tourList[tourIndex])
        }
    }

    /**
     * An arrow is drawn active only when a neighbouring tour exists. Example: with three tours at
     * index 0, previous is inactive and next is active.
     */
    private fun updateNavigationArrows() {
        if (tourIndex > 0) {
            ivNotificationPrevious?.setImageResource(R.drawable.ipsdk_ic_notification_forword_active)
        } else {
            ivNotificationPrevious?.setImageResource(R.drawable.ipsdk_notification_forward_inactive)
        }
        if (tourIndex < tourList.size - 1) {
            ivNotificationNext?.setImageResource(R.drawable.ipsdk_ic_notification_forword_active)
        } else {
            ivNotificationNext?.setImageResource(R.drawable.ipsdk_notification_forward_inactive)
        }
    }

    override fun onPause() {
        super.onPause()
        pausePlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releasePlayer()
        dialogShowing = false
        // While PlayerService is running, the indicator view stays hidden.
        if (!PlayerService.isRunning()) {
            restoreActivityView()
        }
    }

    // Shows the view with id 4989 again, or replays onActivityStarted when it is not attached
    private fun restoreActivityView() {
        val indicatorChecker = BinaryIndicatorChecker()
        val view = indicatorChecker.getRootView().findViewById<View>(BinaryIndicatorChecker.INDICATOR_VIEW_ID)
        if (view != null) {
            android.os.Handler(Looper.getMainLooper()).postDelayed(ShowViewRunnable(view), 500)
        }
        // When the view is not in the root view, the floating button's lifecycle callback is
        // replayed for the current activity.
        if (view == null) {
            val activity = indicatorChecker.getActivity()
            if (activity != null) {
                SdkFloatingButton.lifecycleCallbacks?.onActivityStarted(activity)
            }
        }
    }

    /**
     * Posted to the main looper with a 500 ms delay by restoreActivityView.
     */
    class ShowViewRunnable(private val view: View) : Runnable {
        override fun run() {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Posted to the main looper by hideOverlay.
     */
    class HideViewRunnable(private val view: View) : Runnable {
        override fun run() {
            view.visibility = View.GONE
        }
    }

    fun hideOverlay() {
        val view = BinaryIndicatorChecker().getRootView().findViewById<View>(BinaryIndicatorChecker.INDICATOR_VIEW_ID)
        if (view != null) {
            android.os.Handler(Looper.getMainLooper()).post(HideViewRunnable(view))
        }
    }

    companion object {
        /**
         * Shared by all instances of the dialog. setDialogShowing lets outside code change it too.
         */
        private var dialogShowing = false

        fun isDialogShowing(): Boolean {
            return dialogShowing
        }

        fun setDialogShowing(dialogShowing: Boolean) {
            Companion.dialogShowing = dialogShowing
        }
    }

    /**
     * Prepares the video without reacting to any player event.
     */
    class EmptyPlayerListener : PlayerEventListener {
        override fun onPrepared() {}
        override fun onBuffering() {}
        override fun onFirstFrame() {}
        override fun onError() {}
    }
}
