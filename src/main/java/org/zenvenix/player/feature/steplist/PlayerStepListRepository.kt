/*
 * Fetches one tour by id and routes the result to a TourPostCallback, with the call running on a
 * new thread and results delivered on the main thread. Set the callback through
 * setStepListResponseInterface first, because each subscriber branch reads the lateinit field.
 */
package org.zenvenix.player.feature.steplist

import android.content.Context
import app.api.ApiRepository
import app.tour.post.TourPostCallback
import org.zenvenix.player.restapi.model.TourApiResponse
import org.zenvenix.player.restapi.model.TourPostTour
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerStepListRepository(context: Context) {

    private val playerCloud: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var playerStepListResponseInterface: TourPostCallback


    fun setStepListResponseInterface(playerStepListResponseInterface: TourPostCallback) {
        this.playerStepListResponseInterface = playerStepListResponseInterface
    }

    fun loadTour(tourId: String) {
        playerCloud.getTours(tourId)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<TourApiResponse>() {
                override fun onSuccess(response: TourApiResponse?) {
                    // Success requires error to be present and false; the tour inside data is then
                    // handed to onSuccess.
                    if (response?.error != null && !response.error) {
                        playerStepListResponseInterface.onSuccess(response?.data?.tour as TourPostTour)
                    } else if (response?.code != null && response.code == 1007) {
                        // A non-success response with code 1007 ends the flow through onFinished
                        // instead of reporting an error.
                        playerStepListResponseInterface.onFinished()
                    } else
                        playerStepListResponseInterface.onError(response?.message?.get(0).toString())
                }

                // Failures report only the throwable's message, which may be null.
                override fun onError(error: Throwable?) {
                    playerStepListResponseInterface.onError(error?.message)
                }
            })
    }
}
