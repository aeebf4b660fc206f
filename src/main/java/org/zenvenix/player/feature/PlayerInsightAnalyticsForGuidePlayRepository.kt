/*
 * Pushes an insight analytics event to the push event endpoint and reports the outcome through a
 * PushResponseCallback. The request runs on a new thread and its result arrives on the Android
 * main thread, so the callback can update the UI. Only a response with status "success" reaches
 * onResponse; any other status, and any request failure, goes to onError.
 */
package org.zenvenix.player.feature

import app.api.ApiRepository
import app.constants.AppConstants
import app.push.callback.PushResponseCallback
import android.content.Context
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerInsightAnalyticsForGuidePlayRepository(context: Context) {

    private val cloudClient: ApiRepository =
        ApiRepository.getInstance(context)


    /**
     * setResponseCallback must be called before any result arrives, or reading this lateinit field
     * throws.
     */
    private lateinit var playerInsightGuidePlayResponseInterface: PushResponseCallback

    fun setResponseCallback(mPlayerInsightGuidePlayResponseInterface: PushResponseCallback) {
        playerInsightGuidePlayResponseInterface = mPlayerInsightGuidePlayResponseInterface
    }

    fun pushInsightEvent(
        insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody
    ) {

        cloudClient.pushEvent(AppConstants.pushEventUrl, insightAnalyticsPushClientBody)
            .subscribeOn(
                Schedulers.newThread()
            )
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(
                    pushClientApiResponse: PushClientApiResponse?
                ) {

                    if (pushClientApiResponse?.status == "success") {
                        playerInsightGuidePlayResponseInterface.onResponse(pushClientApiResponse)
                    } else {
                        // A null response gives the text "null" here, because toString is called
                        // on a null status.
                        playerInsightGuidePlayResponseInterface.onError(pushClientApiResponse?.status.toString())
                    }
                }

                override fun onError(error: Throwable?) {

                    // The full stack trace, not just the error message, is passed on.
                    playerInsightGuidePlayResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
