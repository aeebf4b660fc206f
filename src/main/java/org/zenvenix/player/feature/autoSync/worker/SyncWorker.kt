/*
 * Runs as a WorkManager background job that first refreshes the CDN signature for the stored user
 * and, once that succeeds, fetches auto-sync data for the user's organization and passes the JSON
 * to OrgJsonUtils. Both steps follow the same order: read the user from AppSessionManager, give
 * the user's refresh token to ApiClient, register a listener on a repository, then start the
 * request. The auto-sync step starts only from the CDN listener's success callback, after
 * PlayerCDNSignatureRepository has saved the new signature on the stored user. Each step keeps its
 * own retry counter, captured by its listener.
 */
package org.zenvenix.player.feature.autoSync.worker

import app.api.ApiClient
import app.sdk.core.callback.autosync.AutoSyncListener
import core.player.internal.feature.cdn.CdnSignatureListener
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import org.zenvenix.player.feature.autoSync.OrgJsonUtils
import org.zenvenix.player.feature.cdnSignature.PlayerCDNSignatureRepository
import org.zenvenix.player.feature.playerGuideList.repository.PlayerAutoSyncRepository
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import timber.log.Timber

class SyncWorker(context: Context, workerParameters: WorkerParameters): Worker(context, workerParameters) {

    var context: Context = context

    /**
     * syncCdnSignature only starts the asynchronous requests, so the job reports success without
     * waiting for any callback.
     */
    override fun doWork(): Result {
        syncCdnSignature()
        Timber.e("Work Manager is called")
        return Result.success()
    }

    fun syncCdnSignature() {
        // Local to this call and captured by the listener, so every run of the worker starts from
        // zero retries: the first request plus at most two retries makes three attempts.
        var cdnRefreshRetryCount = 0
        val sessionManager = AppSessionManager(context)
        // With no stored user nothing is requested, and doWork still reports success.
        val user: User = sessionManager.getUser() ?: return
        Timber.e("PlayerAutoSync - CDN Executed")
        val cloudApp = ApiClient.getInstance(context)
        cloudApp.setRefreshToken(user.refreshtoken)
        val cdnSignatureRepository = PlayerCDNSignatureRepository(context)
        // The listener is registered before loadCdnSignature so the callbacks of the first request
        // reach it.
        cdnSignatureRepository.setCdnInterface(object : CdnSignatureListener {
            override fun onSuccess() {
                autoSyncUser()
            }

            override fun onError(message: String?) {
                Timber.e("Error Caught in CDNAPI $message")
                // Retry the CDN signature request at most twice
                if (cdnRefreshRetryCount < 2) {
                    cdnRefreshRetryCount++
                    cdnSignatureRepository.loadCdnSignature(sessionManager.getUser().organizationId)
                }
            }
        })
        cdnSignatureRepository.loadCdnSignature(user.organizationId)
    }

    private fun autoSyncUser() {
        var autoSyncRetryCount = 0
        val sessionManager = AppSessionManager(context)
        // The user is read again here so that the cdnSignature just saved by the CDN repository is
        // the one sent with the request.
        val user: User = sessionManager.getUser() ?: return
        val cloudApp = ApiClient.getInstance(context)
        cloudApp.setRefreshToken(user.refreshtoken)
        val repository = PlayerAutoSyncRepository(context)
        repository.setJsonInterface(object : AutoSyncListener {
            override fun onAutoSyncLoaded(jsonResponse: JSONObject) {
                Timber.d(jsonResponse.toString())
                OrgJsonUtils.getInstance(context).isOrgJsonUpdated(jsonResponse)
            }

            override fun onAutoSyncEmpty() {
                Timber.e("PlayerAutoSync API Failed")
            }

            override fun onError(message: String?) {
                // Retry the auto sync request at most twice
                if (autoSyncRetryCount < 2) {
                    autoSyncRetryCount++
                    repository.fetchAutoSyncData(user.organizationId, user.cdnSignature)
                }
                Timber.e("PlayerAutoSync Auto Sync API Error $message")
            }
        })
        repository.fetchAutoSyncData(user.organizationId, user.cdnSignature)
    }
}
