/*
 * Requests timestamp JSON for an organization, sending the signature with it, on a new background
 * thread and hands the outcome to an AutoSyncListener on the Android main thread. setJsonInterface
 * must be called before fetchAutoSyncData's result arrives, since every outcome reads the lateinit
 * listener.
 */
package org.zenvenix.player.feature.playerGuideList.repository

import app.sdk.core.callback.autosync.AutoSyncListener
import app.api.ApiRepository
import android.content.Context
import org.json.JSONObject
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerAutoSyncRepository(context: Context) {
    private val playerCloud: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var jsonInterface: AutoSyncListener
    fun setJsonInterface(jsonInterface: AutoSyncListener){
        this.jsonInterface=jsonInterface
    }
    fun fetchAutoSyncData(orgId:String,signature:String){
        playerCloud.getTimestampJson(orgId,signature)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<JSONObject?>() {
                override fun onSuccess(jsonObect: JSONObject?) {
                    // A successful but null body is reported through onAutoSyncEmpty, kept apart
                    // from onError, which only handles failed requests.
                    if(jsonObect!=null){
                        jsonInterface.onAutoSyncLoaded(jsonObect)
                    }else{
                        jsonInterface.onAutoSyncEmpty()
                    }
                }

                override fun onError(error: Throwable?) {
                    jsonInterface.onError(error?.message)
                }
            })
    }
}
