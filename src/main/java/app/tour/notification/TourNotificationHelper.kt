package app.tour.notification

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import org.zenvenix.player.R
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

/**
 * Notification helper that decides whether a tour notification should be shown
 * and shows the notification dialog for eligible tours.
 */
object TourNotificationHelper {

    /**
     * One dialog instance is reused for every show, so each call replaces its tour list before
     * showing it.
     */
    private val notificationDialog = IPSDKNotificationDialog()

    /**
     * Decide whether a notification for the given tour should be shown,
     * based on stored notification status and mobile notification settings.
     */
    private fun shouldShowNotification(appSessionManager: AppSessionManager, tour: Tour): Boolean {
        val notificationStatuses = appSessionManager.getNotificationStatusList()

        var notificationStatus: NotificationStatus
        val gson: Gson

        Timber.e(" notification list = " + Gson().toJson(notificationStatuses))
        val tourSettings = CommonUtil.parseTourSettings(tour.tour_settings)
        Timber.e(" tourSettings list = " + Gson().toJson(tourSettings))

        // A tour with no stored status always qualifies for a notification.
        if (notificationStatuses.has(tour.tour_id)) {
            gson = Gson()
            notificationStatus =
                gson.fromJson(notificationStatuses.optString(tour.tour_id), NotificationStatus::class.java)
            if (tourSettings.mobileNotificationSettings != null &&
                tourSettings.mobileNotificationSettings!!.isFrequencyEnabled
            ) {
                // With frequency enabled, the tour is shown while its display count is below the
                // limit. For example, a limit of 3 with a count of 2 returns true, and a count of
                // 3 falls through to the watch-later check.
                if (tourSettings.mobileNotificationSettings!!.frequencyNumber.toInt() > notificationStatus.notificationDisplayCount) {
                    return true // frequency enabled
                }
            }

            // The match is case-sensitive, so only the exact status "watch_later" is checked.
            if (notificationStatus.notificationStatus.equals("watch_later", ignoreCase = false)) { // watch_later
                val now = System.currentTimeMillis()
                // The tour becomes due again once the current epoch millis pass the stored
                // watch-later time.
                if (now > notificationStatus.watchLaterTime) {
                    return true // watch later enabled
                }
            }
            // Any other stored status keeps the notification hidden.
            return false

        } else
            return true
    }

    /**
     * Inflate a notification view showing the title of the given tour.
     */
    private fun createNotificationView(activity: Activity, tour: Tour): View {
        val inflater = LayoutInflater.from(activity)
        // Because no parent is passed, the root gets no layout params from the XML, so they are
        // set explicitly below.
        val view = inflater.inflate(R.layout.ipsdk_notification_view, null)
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        val textView =
            view.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guide_title)
        textView.text = tour.tour_title
        view.layoutParams = params
        view.id = 4987
        return view
    }

    /**
     * Show the generic IPSDKNotificationDialog for the given activity and tour list.
     */
    private fun showNotificationDialog(activity: Activity, tourList: ArrayList<Tour>) {
        try {
            // The dialog class name serves as the fragment tag.
            notificationDialog.setTourList(tourList)
            notificationDialog.show(
                (activity as AppCompatActivity).supportFragmentManager,
                IPSDKNotificationDialog::class.java.name
            )
        } catch (e: Exception) {
            // Failures are logged and the showing flag is cleared, so a later call can show again.
            // This includes a ClassCastException when the activity is not an AppCompatActivity.
            Timber.e("Exception caught in showNotification ${e.message}")
            IPSDKNotificationDialog.setDialogShowing(false)
        }
    }

    /**
     * Main entry point: check current tours for the given activity and show a
     * notification dialog if eligible tours are present.
     *
     * @return true if eligible tours were found, false otherwise.
     */
    fun checkAndShowNotifications(activity: Activity): Boolean {
        val appSessionManager = AppSessionManager(activity)
        val tourList = ArrayList<Tour>()

        // Collect overlay_guide tours routed to this activity that are eligible for a notification
        if (appSessionManager.getTours() != null && appSessionManager.getTours().size > 0) {
            val notificationTourList = ArrayList<Tour>()
            for (itemTour in appSessionManager.getTours()) {
                // Tours are routed by comparing tour_url with the activity's fully qualified class
                // name.
                val isRoute = itemTour.tour_url == activity.javaClass.name
                if (isRoute ) {

                    val tourType = itemTour.tour_type
                    // Only tours whose type includes "overlay_guide" are considered.
                    if (!tourType.contains("overlay_guide"))
                        continue

                    if (shouldShowNotification(appSessionManager, itemTour)) {
                        notificationTourList.add(itemTour)
                    }
                }
            }
            tourList.addAll(notificationTourList)
        }

        if (tourList.size > 0) {
            // Show notification if not already showing
            IPSDKNotificationDialog.isDialogShowing().takeIf { !it }?.let {
                IPSDKNotificationDialog.setDialogShowing(true)
                showNotificationDialog(activity, tourList)
            }
            // Returns true whenever eligible tours exist, even if a dialog was already showing and
            // nothing new was shown.
            return true
        } else {
            // With no eligible tours, the showing flag is cleared.
            IPSDKNotificationDialog.setDialogShowing(false)
            return false
        }
    }
}
