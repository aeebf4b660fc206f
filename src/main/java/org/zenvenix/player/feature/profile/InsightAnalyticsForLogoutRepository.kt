/*
 * Sends an insight-analytics push body to the push-event URL and reports the outcome through a
 * caller-supplied PushResponseCallback. Register the callback with setLogoutResponseInterface
 * before calling pushInsightAnalytics, because every result branch reads the lateinit field. The
 * request runs on a new thread, and results are delivered on the Android main thread.
 */
package org.zenvenix.player.feature.profile

import android.content.Context
import app.api.ApiRepository
import app.constants.AppConstants
import app.push.callback.PushResponseCallback
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class InsightAnalyticsForLogoutRepository(context: Context) {

    private val playerCloud: ApiRepository = ApiRepository.getInstance(context)
    /**
     * Stays unset until setLogoutResponseInterface runs; a result arriving before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var insightAnalyticsForLogoutResponseInterface: PushResponseCallback


    fun setLogoutResponseInterface(mInsightAnalyticsForLogoutResponseInterface: PushResponseCallback) {
        this.insightAnalyticsForLogoutResponseInterface = mInsightAnalyticsForLogoutResponseInterface
    }

    fun pushInsightAnalytics(
        insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody
    ) {


        playerCloud.pushEvent(AppConstants.pushEventUrl, insightAnalyticsPushClientBody)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<PushClientApiResponse>() {
                override fun onSuccess(pushClientApiResponse: PushClientApiResponse?) {

                    // Only a non-null response whose status equals "success" counts as success.
                    // Otherwise onError gets the status text, which is the string "null" when the
                    // response itself is null.
                    if (pushClientApiResponse != null && pushClientApiResponse.status == "success") {
                        insightAnalyticsForLogoutResponseInterface.onResponse(pushClientApiResponse)
                    }

                    else
                        insightAnalyticsForLogoutResponseInterface.onError(
                            pushClientApiResponse?.status.toString()
                        )
                }

                // Request or parsing failures pass the full stack-trace text, not just the
                // message.
                override fun onError(error: Throwable?) {
                    insightAnalyticsForLogoutResponseInterface.onError(
                        error?.stackTraceToString()
                    )
                }
            })
    }


}
