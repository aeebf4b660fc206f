/*
 * Shows a paged two-column grid of applications fetched through a repository, lets the user pick
 * one, and stores that choice in the session when the continue button is pressed. onCreateView
 * creates the repository and session manager, and onViewCreated sets up the button, list and swipe
 * refresh before requesting the first page. Results return through onApplicationsLoaded or
 * onError. itemCount serves as the offset for the next request, so paging, refresh and the
 * empty-state check all depend on it being updated after each load. onItemSelected controls
 * whether the continue button is visible, and onLoadMore requests further pages.
 */
package org.zenvenix.player.feature.applications.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.zenvenix.player.R
import org.zenvenix.player.feature.applications.PlayerApplicationRepository
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.login.LoginFragmentPlayer
import org.zenvenix.player.restapi.model.ApplicationData
import org.zenvenix.player.restapi.model.ApplicationRequestData
import org.zenvenix.player.util.AppSessionManager
import player.sdk.core.callback.applications.ApplicationResponseCallback
import app.ui.base.BaseFragment

class PlayerApplicationListFragmentPlayer : BaseFragment(), ApplicationResponseCallback,
    PlayerApplicationListAdapter.OnItemSelectListener {

    /**
     * Set in initDependencies from the host activity and used for the toast, resources, and the
     * list's layout manager and adapter.
     */
    private lateinit var context: Context
    private lateinit var adapter: PlayerApplicationListAdapter
    private lateinit var repository: PlayerApplicationRepository
    private lateinit var sessionManager: AppSessionManager

    /**
     * Page size sent with every request; a response with at least this many items counts as a full
     * page.
     */
    private var pageSize = 10
    /**
     * Taken from adapter.itemCount after each non-empty load and sent as the request offset. For
     * example, if the adapter reports 10 after the first page, the next request asks from 10.
     * Refresh resets it to 0.
     */
    private var itemCount = 0
    /**
     * Application the continue button will store; when it is null the button is hidden.
     */
    private var selectedApplication: ApplicationData? = null

    companion object {
        fun newInstance() = PlayerApplicationListFragmentPlayer()
    }
    /**
     * Dependencies are created here, before onViewCreated, because the setup steps there read
     * sessionManager and repository.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initDependencies()
        return inflater.inflate(R.layout.ipsdk_application_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupContinueButton()
        setupRecyclerView()
        setupSwipeRefresh()

        // Refresh stays disabled until a non-empty page arrives, so a pull cannot clear the list
        // while the first request is still running.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = false

        loadApplications()
    }

    /**
     * An empty response shows the empty state only when nothing has been loaded yet; an empty
     * later page leaves the current list in place.
     */
    override fun onApplicationsLoaded(applications: List<ApplicationData>) {
        hideProgress()
        if (applications.isNotEmpty()) {
            val updated = markSelectedApplication(applications)
            adapter.addApplications(updated)
            // finishLoading runs only for a full page, e.g. 10 of 10; a page of 7 skips it.
            if (applications.size >= pageSize) adapter.finishLoading()
            // Read after adding the new items so the next offset matches what the adapter now
            // holds.
            itemCount = adapter.itemCount
            showListState()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
        } else if (itemCount < 1) {
            showEmptyState()
        }
    }

    override fun onError(message: String?) {
        hideProgress()
        showError(message)
    }

    override fun onFragmentResumed() {
        super.onFragmentResumed()
        setupActionBar()
        setupSwipeRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * A null item clears the selection and hides the continue button.
     */
    override fun onItemSelected(position: Int, applicationData: ApplicationData?) {
        if (applicationData != null) {
            selectedApplication = applicationData
            setActionButtonActive(true)
        } else {
            selectedApplication = null
            setActionButtonActive(false)
        }


    }

    fun setActionButtonActive(active: Boolean) {
        if (active) {
            view?.findViewById<AppCompatButton>(R.id.btn_applicationPage_continue)?.let { button ->
                button.visibility = View.VISIBLE
            }
        } else {
            view?.findViewById<AppCompatButton>(R.id.btn_applicationPage_continue)?.let { button ->
                button.visibility = View.GONE
            }
        }
    }

    /**
     * No request is sent while itemCount is 0 or 1.
     */
    override fun onLoadMore() {
        if (itemCount > 1) loadApplications()
    }

    /**
     * Shows a message, logs the session out and replaces this screen with the login fragment.
     */
    override fun onSessionExpired() {
        super<ApplicationResponseCallback>.onSessionExpired()

        Toast.makeText(context, getString(R.string.ipsdk_session_expire), Toast.LENGTH_SHORT).show()
        sessionManager.logout()
        replaceFragment(LoginFragmentPlayer(), "LoginFragment")
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * A click with no selection does nothing. Outside player mode, the stored user's role is
     * switched to the role for the chosen application before the user is saved again.
     */
    private fun setupContinueButton() {
        requireView().findViewById<AppCompatButton>(R.id.btn_applicationPage_continue).setOnClickListener {
            selectedApplication?.let { appData ->
                sessionManager.saveApplicationId(appData.application_id)
                sessionManager.saveAppName(appData.title)

                if (!sessionManager.isPlayerMode) {
                    val user = sessionManager.user
                    user.setRole(sessionManager.user.getAppRole(appData.application_id))
                    sessionManager.saveUser(user)
                }

            }
        }
    }


    /**
     * Registers this fragment as the repository's callback so results reach onApplicationsLoaded
     * or onError; this must happen before loadApplications runs.
     */
    private fun initDependencies() {
        context = requireActivity()
        repository = PlayerApplicationRepository(context)
        repository.setApplicationResponseInterface(this)
        sessionManager = AppSessionManager(context)
        setupActionBar()
    }

    /**
     * Called from initDependencies and again from onFragmentResumed, so the bar is restored each
     * time the fragment comes back.
     */
    private fun setupActionBar() {
        val activity = activity as IPSDKPlayerHomeActivity?
        val actionBar = activity?.supportActionBar

        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setDisplayShowTitleEnabled(true)

        activity?.setToolbarTitle(context.getString(R.string.organization_apps_label))
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.white))
        actionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(context, R.drawable.ipsdk_ic_back_arrow))
    }

    private fun setupRecyclerView() {
        // When an application id is already stored, the description text is hidden.
        if (sessionManager.getApplicationId() != null) {
            view?.findViewById<AppCompatTextView>(R.id.tv_applicationItemPage_applicationDesc)?.visibility = View.GONE
        }

        requireView().findViewById<RecyclerView>(R.id.rv_applicationList).apply {
            // Qualified so the fragment's stored context is used, not the RecyclerView's own
            layoutManager = GridLayoutManager(this@PlayerApplicationListFragmentPlayer.context, 2)
            // The adapter is created here and also stored in the fragment's own adapter field,
            // which the load and refresh paths use.
            adapter = PlayerApplicationListAdapter(this@PlayerApplicationListFragmentPlayer.context).also {
                it.setup(this@PlayerApplicationListFragmentPlayer.context, sessionManager, requireView().findViewById(R.id.rv_applicationList), ArrayList())
                it.setOnItemSelectListener(this@PlayerApplicationListFragmentPlayer)
            }.also { this@PlayerApplicationListFragmentPlayer.adapter = it }
        }
    }

    /**
     * Builds the next page request from the user's organization, the page size, itemCount as the
     * offset, and a fixed platform string.
     */
    private fun buildRequestData(): ApplicationRequestData {
        return ApplicationRequestData(
            sessionManager.user.organizationId,
            pageSize,
            itemCount,
            "android"
        )
    }

    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    private fun loadApplications() {
        showProgress()
        repository.loadApplications(buildRequestData())
    }

    /**
     * Changes the given items in place and returns the same list. The item whose id matches the
     * stored id, ignoring case, becomes the selection and shows the continue button. If no id is
     * stored, the isSelected flags are left unchanged.
     */
    private fun markSelectedApplication(applications: List<ApplicationData>): List<ApplicationData> {
        val sessionManager = AppSessionManager(getContext())
        val selectedId = sessionManager.getApplicationId()

        if (selectedId != null) {
            applications.forEach { app ->
                if (app.application_id.equals(selectedId, ignoreCase = true)) {
                    app.isSelected = true
                    selectedApplication = app
                    setActionButtonActive(true)
                } else {
                    app.isSelected = false
                }
            }
        }

        return applications
    }

    /**
     * Resets the offset and clears the adapter, then reloads from the start. The spinner is
     * stopped at once, and refresh stays disabled until the next non-empty page turns it back on.
     */
    private fun setupSwipeRefresh() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.setOnRefreshListener {
            itemCount = 0
            adapter.clearApplications()
            loadApplications()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isRefreshing = false
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = false
        }
    }

    /**
     * Hides the list and refresh layout and shows the no-application text; showListState reverses
     * this.
     */
    private fun showEmptyState() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.rv_applicationList)?.visibility = View.GONE
        view?.findViewById<AppCompatTextView>(R.id.no_application_available)?.visibility = View.VISIBLE
    }

    private fun showListState() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.rv_applicationList)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.no_application_available)?.visibility = View.GONE
    }
}
