/*
 * Requests a CDN signature for an organization and writes it onto the user stored in
 * AppSessionManager, then notifies a CdnSignatureListener. The request runs on a new thread, and
 * callbacks arrive on the main thread.
 */
package org.zenvenix.player.feature.cdnSignature

import app.api.ApiRepository
import core.player.internal.feature.cdn.CdnSignatureListener
import android.content.Context
import org.zenvenix.player.restapi.model.CDNSignatureResponse
import org.zenvenix.player.util.AppSessionManager
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerCDNSignatureRepository(context: Context){
    private val cloud: ApiRepository = ApiRepository.getInstance(context)
    private val sessionManager: AppSessionManager = AppSessionManager(context)

    /**
     * Every callback checks isInitialized, so a request made without a listener still saves the
     * signature and simply reports nothing.
     */
    private lateinit var mCDNInterface: CdnSignatureListener

    fun setCdnInterface(cdnInterface: CdnSignatureListener) {
        mCDNInterface = cdnInterface
    }

    fun loadCdnSignature(orgnizationId: String) {
        cloud.getCdnSignature(orgnizationId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<CDNSignatureResponse>() {
                    override fun onSuccess(value: CDNSignatureResponse?) {
                        // This is true only for a non-null response whose error flag is false. A
                        // null response goes to onError with a null message.
                        if (value?.error == false) {
                            // The signature is saved before onSuccess so that a listener reading
                            // the user, as SyncWorker does, sees the new value. With no stored
                            // user, the signature is dropped and saveUser receives null.
                            val user = sessionManager.getUser()
                            user?.cdnSignature = value.data?.cdnSignature
                            sessionManager.saveUser(user)

                            if (this@PlayerCDNSignatureRepository::mCDNInterface.isInitialized) {
                                mCDNInterface.onSuccess()
                            }
                        } else if (this@PlayerCDNSignatureRepository::mCDNInterface.isInitialized) {
                            mCDNInterface.onError(value?.message?.get(0))
                        }
                    }

                    // Network or parsing failures arrive here, and only the throwable's message is
                    // passed on.
                    override fun onError(error: Throwable?) {
                        if (this@PlayerCDNSignatureRepository::mCDNInterface.isInitialized) {
                            mCDNInterface.onError(error?.message)
                        }
                    }
                })
    }
}
