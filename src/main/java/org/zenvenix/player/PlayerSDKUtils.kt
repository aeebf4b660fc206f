/*
 * Provides one lazily created shared instance whose methods pass straight through to SDK state:
 * the current activity kept on SdkFloatingButton, binary indicator visibility, whether the player
 * service is running, and the notification dialog's showing flag.
 */
package org.zenvenix.player

import android.app.Activity
import androidx.annotation.Keep
import app.floating.SdkFloatingButton
import app.indicator.BinaryIndicatorChecker
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog

class PlayerSDKUtils {

    @Keep
    companion object {
        /**
         * Created on the first read of instance and reused for every later read.
         */
        private var cachedInstance: PlayerSDKUtils? = null

        val instance: PlayerSDKUtils
            get() {
                if (cachedInstance == null) {
                    cachedInstance = PlayerSDKUtils()
                }
                return cachedInstance!!
            }
    }

    @Keep
    fun getCurrentScreen(): Activity {
        return SdkFloatingButton.currentActivity
    }

    @Keep
    fun setCurrentScreen(context: Activity) {
        // Stores the activity that getCurrentScreen later returns.
        SdkFloatingButton.currentActivity = context
    }

    @Keep
    fun isBinaryIndicatorVisible(context: Activity): Boolean {
        return BinaryIndicatorChecker().isIndicatorVisible(context)
    }

    @Keep
    fun isPlayerServiceIsRunning(): Boolean {
        return PlayerService.isRunning()
    }
    fun isNotificationEnabled(): Boolean {
        // Reflects only the dialog's showing flag.
        return  IPSDKNotificationDialog.isDialogShowing()
    }



}
