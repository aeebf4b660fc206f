/*
 * Fetches either a list of applications or one application by id from the shared ApiRepository.
 * Each request runs on a new thread and delivers its result on the main thread. Each kind of
 * request reports to its own callback, set by its own setter. That setter must run before the
 * matching load call's result arrives, since both callback fields are lateinit.
 */
package org.zenvenix.player.feature.applications

import player.sdk.core.callback.ApplicationCallback
import player.sdk.core.callback.applications.ApplicationResponseCallback
import android.content.Context
import app.api.ApiRepository
import org.zenvenix.player.restapi.model.AllApplicationApiResponse
import org.zenvenix.player.restapi.model.ApplicationRequestData
import org.zenvenix.player.restapi.model.ApplicationResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerApplicationRepository(context: Context) {

    private lateinit var playerApplicationResponseInterface: ApplicationResponseCallback
    private val playerCloud: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var mPlayerSingleAppResponseInterface : ApplicationCallback

    fun setApplicationResponseInterface(playerApplicationResponseInterface: ApplicationResponseCallback) {
        this.playerApplicationResponseInterface =
            playerApplicationResponseInterface
    }

    fun setSingleAppResponseInterface(playerSingleAppResponseInterface: ApplicationCallback) {
        this.mPlayerSingleAppResponseInterface = playerSingleAppResponseInterface
    }

     fun loadApplications(applcationRequestData: ApplicationRequestData) {
        playerCloud.getApplications(applcationRequestData)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<AllApplicationApiResponse?>() {
                override fun onSuccess(data: AllApplicationApiResponse?) {

                    // A response without the error flag counts as success even if it carries code
                    // 1007. Only a failed response with code 1007 becomes onSessionExpired.
                    if (data != null && !data.error){
                        // A null data section or list is reported as an error with no message.
                        data.data?.applications?.let {
                            playerApplicationResponseInterface.
                            onApplicationsLoaded(it)
                        } ?: playerApplicationResponseInterface.onError(null)
                    }else if (data != null && data.code == 1007){
                        playerApplicationResponseInterface.onSessionExpired()
                    }else{
                        // This branch handles a null response or any other failed one. Because
                        // toString is called on a nullable value, a missing response or message
                        // list is passed as the text "null" rather than as null.
                        playerApplicationResponseInterface.onError(data?.message?.get(0).toString())
                    }
                }

                // Transport-level failures, as opposed to error responses, forward only the
                // throwable's message.
                override fun onError(error: Throwable?) {
                        playerApplicationResponseInterface.onError(error?.message)
                }
            })
    }

     fun loadApplication(applicationId: String) {
        playerCloud.getApplication(applicationId)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<ApplicationResponse?>() {
                override fun onSuccess(data: ApplicationResponse?) {
                    // Unlike loadApplications, this method has no session-expiry branch. Every
                    // failed or null response goes to onError with its first message, which is
                    // null when the response or its message list is null.
                    if (data != null && !data.error){
                        data.data?.let {
                            mPlayerSingleAppResponseInterface.
                            onApplicationLoaded(it.application)
                        }
                    }else{
                        mPlayerSingleAppResponseInterface.onError(data?.message?.get(0))
                    }
                }

                override fun onError(error: Throwable?) {
                    mPlayerSingleAppResponseInterface.onError(error?.message)
                }
            })
    }
}
