/*
 * Sends a logout request through the shared ApiRepository on a new background thread and reports
 * the result to a LogoutListener on the Android main thread. setPlayerLogoutInterface must be
 * called before logout's result arrives, because the listener is a lateinit field that the
 * callbacks read.
 */
package org.zenvenix.player.feature.Playerlogout

import player.sdk.core.callback.logout.LogoutListener
import android.content.Context
import app.api.ApiRepository
import org.zenvenix.player.restapi.model.LogoutResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

 class PlayerLogoutRepository(context: Context) {

    private val playerCloud: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var mPlayerLogoutInterface: LogoutListener

     fun setPlayerLogoutInterface(playerLogoutInterface: LogoutListener) {
        this.mPlayerLogoutInterface = playerLogoutInterface
    }

     fun logout() {
        playerCloud.logOut()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<LogoutResponse>() {
                override fun onSuccess(logOutResponse: LogoutResponse?) {
                    if (logOutResponse != null) {

                        // The response's error flag decides between success and failure. A thrown
                        // error goes to onError with its message instead.
                        if (!logOutResponse.error) {
                            mPlayerLogoutInterface.onLogoutSuccess()

                        } else {
                            mPlayerLogoutInterface.onLogoutFailure()
                        }
                    }
                }

                override fun onError(error: Throwable?) {
                    mPlayerLogoutInterface.onError(error?.message)
                }
            })
    }
}
