/*
 * Fetches organization JSON and tour lists through the shared ApiRepository instance, runs each
 * request on a new background thread and delivers its result on the Android main thread. Results
 * go to callbacks that must be set first: fetchOrgJson reports only to the OrgJsonCallback from
 * setOrgJsonInterface, and loadTours only to the TourListCallback from setGuideListInterface. If a
 * setter was not called before its fetch's result arrives, reading the lateinit field throws
 * UninitializedPropertyAccessException on the main thread.
 */
package org.zenvenix.player.feature.playerGuideList.repository

import android.content.Context
import app.tour.callback.OrgJsonCallback
import app.tour.callback.TourListCallback
import app.api.ApiRepository
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.TourListResponse
import org.zenvenix.player.restapi.model.TourRequest
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class IPSDKPlayerGuideRepository(context: Context) {
    private val playerCloud: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var orgJsonInterface: OrgJsonCallback
    private lateinit var mGuideListInterface: TourListCallback
    fun setOrgJsonInterface(guideResponseInterface: OrgJsonCallback) {
        orgJsonInterface = guideResponseInterface
    }
    fun setGuideListInterface(guideListInterface: TourListCallback) {
        mGuideListInterface = guideListInterface

    }

    fun fetchOrgJson(orgId: String, appType: String) {
        playerCloud.getOrganization(orgId, appType)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<OrgJsonResponse?>() {
                override fun onSuccess(value: OrgJsonResponse?) {
                    // Only an explicit error value of false counts as success; a null response and
                    // a true error both fall through to onError.
                    if (value?.error==false) {
                        orgJsonInterface.onOrgJsonLoaded(value)


                    } else {
                        // Calling toString() on a null receiver gives the text "null", so a null
                        // response or a missing message list reports that string instead of null.
                        orgJsonInterface.onError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Transport or parsing failures pass the Throwable's message, which may itself
                    // be null.
                    orgJsonInterface.onError(error?.message)
                }
            })
    }

    /*
     * Loads the tours for the given request.
     * TourListCallback is used to update data related to tours
     */
    fun loadTours(tourRequest: TourRequest) {

        playerCloud.getTourList(tourRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<TourListResponse?>() {
                override fun onSuccess(value: TourListResponse?) {
                    // A null response is reported through onError with no message.
                    value?.let {
                        val tours = it.data?.tours
                        // An empty tours list still counts as loaded; only a true error flag or
                        // null tours are reported as errors.
                        if (!it.error && tours != null) {
                            mGuideListInterface.onTourListLoaded(tours)
                        } else {
                            //  report the first server message as the error
                            mGuideListInterface.onError(it.message?.get(0))
                        }
                    } ?: mGuideListInterface.onError(null)
                }

                override fun onError(error: Throwable?) {
                    mGuideListInterface.onError(error?.message)
                }
            })
    }

}
