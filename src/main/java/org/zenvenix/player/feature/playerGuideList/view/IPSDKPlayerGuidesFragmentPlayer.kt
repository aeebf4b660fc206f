/*
 * Shows the in-app guides (tours) for the screen the user is on, lets the user search and filter
 * them, and starts a guide either as a Show Me tab or as inline playback. On view creation it
 * binds views, sets up the toolbar menu and the list adapter, then either fetches the organization
 * JSON over the network or reloads tours from the session cache, and it also schedules a periodic
 * background sync. Tours from AppSessionManager.getTours() are narrowed to the current screen and
 * app package and stored in the tours field. The list is then narrowed further by search text and
 * filter type. Search text and filter type live in SdkFloatingButton's static fields, so a new
 * instance restores them, and a local broadcast receiver reloads or refetches while the fragment
 * exists.
 */
package org.zenvenix.player.feature.playerGuideList.view

import app.api.ApiClient
import app.floating.AndroidUtils
import app.floating.SdkFloatingButton
import app.floating.TourStepsHolder
import app.ui.base.BaseFragment
import app.tour.callback.OrgJsonCallback
import app.constants.AppConstants
import app.tour.post.TourPostCallback
import app.ui.showme.ShowMeTabFragment
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.autoSync.OrgJsonUtils
import org.zenvenix.player.feature.autoSync.worker.SyncWorker
import org.zenvenix.player.feature.notification.view.NotificationListFragment
import org.zenvenix.player.feature.playerGuideList.adapter.IPSDKPLayerGuideListAdapter
import org.zenvenix.player.feature.playerGuideList.repository.IPSDKPlayerGuideRepository
import org.zenvenix.player.feature.profile.PlayerProfileFragmentPlayer
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * The fragment is its own callback for org JSON results, tour-row clicks, search-text changes, the
 * filter button and the filter bottom sheet's selection.
 */
class IPSDKPlayerGuidesFragmentPlayer : BaseFragment(), OrgJsonCallback,
    IPSDKPLayerGuideListAdapter.OnTourClickListener, SearchView.OnQueryTextListener,
    View.OnClickListener, PlayerSDKFilterBottomSheet.FilterTypeSelectedListener {
    private var rootView: View? = null
    private var context: Context? = null
    private var sessionManager: AppSessionManager? = null
    private var guideListAdapter: IPSDKPLayerGuideListAdapter? = null
    private var guideRecyclerView: RecyclerView? = null
    private var searchView: SearchView? = null
    /**
     * Set to true to force the next refreshGuides call to go to the network even when org JSON is
     * cached; refreshGuides resets it to false after fetching.
     */
    private var fetching: Boolean = false
    /**
     * Holds only the tours that match the current screen and package; searching filters from this
     * list, not from the adapter's contents.
     */
    private var tours: List<Tour> = mutableListOf()
    private var filterLayout: ConstraintLayout? = null
    private var filterButton: AppCompatImageButton? = null
    /**
     * Key of the selected filter type, restored from SdkFloatingButton.filterType in bindViews and
     * written back there in onPause.
     */
    private var filterType: String? = null
    private var toolbar: Toolbar? = null
    private var titleView: AppCompatTextView? = null

    /**
     * Minutes between background sync runs; flexInterval lets a run happen anywhere in the last 5
     * minutes of each 15-minute period, that is between minute 10 and minute 15.
     */
    private val repeatInterval = 15L
    private val flexInterval = 5L
    /**
     * Unique work name, so WorkManager treats every enqueue from any instance of this fragment as
     * the same periodic job.
     */
    private val workName = "IPSDK_WORKER"

    companion object {
        fun newInstance(): IPSDKPlayerGuidesFragmentPlayer {
            return IPSDKPlayerGuidesFragmentPlayer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hosting activity is used as the context for session, network, dialog and broadcast
        // calls throughout the fragment.
        context = activity
        sessionManager = AppSessionManager(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_player_guides, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: views must be bound and the adapter created before refreshGuides, because
        // loading tours pushes them into guideListAdapter and does nothing while the adapter is
        // still null.
        bindViews(view)
        setupToolbar()
        setupAdapter()
        refreshGuides()
        scheduleSync()
        val filter = IntentFilter(AppConstants.updateScreenEvent)
        // Registered only after the first refresh, and unregistered in onDestroy.
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(receiver, filter) }
    }

    private fun bindViews(view: View) {
        guideRecyclerView = view.findViewById(R.id.rv_guide_list)
        filterLayout = view.findViewById(R.id.cl_filterView)
        filterButton = view.findViewById(R.id.bt_filter)
        searchView = view.findViewById(R.id.et_guideListPage_searchView)
        toolbar = view.findViewById(R.id.toolbar)
        titleView = view.findViewById(R.id.tv_toolbar_title)

        searchView?.setOnQueryTextListener(this)
        searchView?.setIconifiedByDefault(false)

        // Restores the search text left by a previous instance; filterBySearch is what stores it
        // in SdkFloatingButton.searchQuery.
        if (SdkFloatingButton.searchQuery != null) {
            searchView?.setQuery(SdkFloatingButton.searchQuery, false)
        } else {
            searchView?.setQuery("", false)
        }

        val closeButton = searchView?.findViewById<ImageView>(R.id.search_close_btn)
        // The close button resets the query to empty, drops focus and iconifies the search view
        // instead of only clearing the text.
        closeButton?.setOnClickListener {
            clearSearch()
        }

        filterButton?.setOnClickListener(this)
        searchView?.setQuery(SdkFloatingButton.searchQuery, false)
        filterType = SdkFloatingButton.filterType
    }

    private fun setupToolbar() {
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        // The system action bar is hidden above, so this toolbar inside the layout acts as the
        // screen header with its own title and menu.
        titleView?.text = getString(R.string.ipsdk_help)
        if (context != null && titleView != null) {
            titleView?.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.white
                )
            )
        }
        toolbar?.let { bar ->
            bar.inflateMenu(R.menu.ipsdk_menu_guidelist)
            context?.let { c ->
                bar.setBackgroundColor(
                    ContextCompat.getColor(
                        c,
                        R.color.ilsdk_header_color
                    )
                )
            }
            updateMenuItems(bar)
            // Profile and notifications replace this fragment in R.id.container; sync forces a
            // network refetch. Returning false marks the click as not consumed.
            bar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    when (item?.itemId) {
                        R.id.ipsdk_action_profile -> {
                            val fragment =
                                PlayerProfileFragmentPlayer.newInstance()
                            replaceFragment(R.id.container, fragment)
                        }

                        R.id.ipsdk_action_sync -> {
                            fetching = true
                            refreshGuides()
                        }

                        R.id.ipsdk_action_notification -> {
                            val fragment =
                                NotificationListFragment.create()
                            replaceFragment(R.id.container, fragment)
                        }
                    }
                    return false
                }

            })
        }
    }

    private fun updateMenuItems(toolbar: Toolbar) {
        val syncItem = toolbar.menu.findItem(R.id.ipsdk_action_sync)
        // Each item is looked up by id and changed only if the inflated menu contains it.
        if (syncItem !== null) {
            syncItem.setIcon(R.drawable.ipsdk_ic_refresh)
            syncItem.isVisible = true
        }

        val notificationItem = toolbar.menu.findItem(R.id.ipsdk_action_notification)
        if (notificationItem !== null) {
            notificationItem.isVisible = true
        }

        // Profile is shown in player mode for roles other than "user", or for SSO logins
        val profileItem = toolbar.menu.findItem(R.id.ipsdk_action_profile)
        if (profileItem !== null) {
            // Example: player mode with original_role "admin" shows the item; role "user" without
            // SSO hides it; any SSO login shows it whatever the role.
            val visible = (sessionManager?.isPlayerMode() == true
                    && "user" != sessionManager?.getUser()?.original_role)
                    || sessionManager?.isSsoLogin() == true

            profileItem.isVisible = visible
        }
    }

    /**
     * A boolean forceUpdateScreenEvent extra set to true forces a network refresh. Any other update
     * event only reloads from the cache, and only when org JSON is already cached.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent) {
            if (intent.getBooleanExtra(AppConstants.forceUpdateScreenEvent, false)) {
                fetching = true
                refreshGuides()
            } else {
                val hasOrgJson = sessionManager
                    ?.getOrgJson() !== null
                if (hasOrgJson) {
                    loadTours()
                }

            }
        }
    }

    /**
     * Goes to the network when a fetch is forced or nothing is cached; otherwise it reads the
     * cached org JSON and reloads tours from the session cache.
     */
    private fun refreshGuides() {
        if (fetching || sessionManager?.getOrgJson() === null) {
            fetchGuides()
            fetching = false
        } else {
            val currentOrgKey = sessionManager?.getOrgJson()?.organization?.organizationId
            val currentUserKey = sessionManager?.getUser()?.organizationId

            // A cache built for another organization is not reused. For example, cached
            // organizationId "A" with a logged-in user of organization "B" triggers a refetch.
            if (currentOrgKey != currentUserKey) {
                fetchGuides()
                fetching = false
                return
            }

            if (sessionManager
                    ?.getOrgJson() !== null
            ) loadTours()
        }
    }

    private fun fetchGuides() {
        context?.let {
            // The search is cleared before every fetch, so fresh results are not hidden by an old
            // query.
            clearSearch()
            if (AndroidUtils.isNetworkAvailable(it)) {
                val repo =
                    IPSDKPlayerGuideRepository(it)
                val organizationId: String? = sessionManager?.getUser()?.organizationId
                val apiClient = ApiClient.getInstance(it)
                apiClient.setAccessToken(sessionManager?.getUser()?.accesstoken)

                // Without an organizationId no request is made and no progress is shown. Otherwise
                // this fragment is set as the repository's OrgJsonCallback, whose onOrgJsonLoaded
                // and onError handle the result.
                if (organizationId !== null) {
                    showProgress()
                    repo.fetchOrgJson(organizationId, "")
                    repo.setOrgJsonInterface(this)
                }
            } else {
                // Offline, only a dialog is shown; the cached list stays as it was.
                CommonUtil.showDialog(it,
                    getString(R.string.no_internet_message),
                    getString(R.string.ipsdk_ok),
                    { _, _ -> }, false)
            }
        }
    }

    private fun setupAdapter() {
        guideRecyclerView?.layoutManager = LinearLayoutManager(context)
        guideListAdapter = IPSDKPLayerGuideListAdapter()
        context?.let {
            // The adapter starts empty and is filled later through updateTours.
            guideListAdapter?.bind(it, mutableListOf(), this)
            guideRecyclerView?.adapter = guideListAdapter
        }
    }

    private fun showFilteredTours(tours: List<Tour>) {
        var filteredTours = mutableListOf<Tour>()
        tours.forEach {
            // A tour is kept only when its tour_url equals the screen recorded in the session and
            // its app_name equals this app's package. For example, of three cached tours with one
            // matching, only that one is listed.
            if (it.tour_url == sessionManager?.getCurrentScreen() && it.app_name == context?.packageName) filteredTours.add(
                it
            )
        }
        this.tours = filteredTours

        if (filteredTours.isNotEmpty() && this.tours.size > 0) {
            showGuideList()
            updateAdapter(this.tours)

            // Apply any search filter
            if (searchView?.query.toString().trim().length > 0) {
                filterBySearch(searchView?.query.toString())
            }
            // Apply any filter applied
            onFilterTypeSelected(filterType)
        } else {
            showEmptyState()
        }
    }

    private fun updateAdapter(tours: List<Tour>) {
        guideListAdapter?.updateTours(tours)
    }

    private fun showEmptyState() {
        guideRecyclerView?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)
            ?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.iv_emptyContainer_icon)?.setImageResource(
            R.drawable.ipsdk_ic_empty_guide
        )
        val query = searchView?.query
        val emptyTextView =
            view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)
        // The message depends on whether a search is active: no query means no guides exist for
        // this screen, a query means none matched it.
        if (query === null || query.length == 0) {
            emptyTextView?.text = context?.resources?.getString(R.string.no_guide_available)
        } else {
            emptyTextView?.text =
                context?.resources?.getString(R.string.player_no_guides_available_search)
        }
        view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_description)?.text = " "
        // The filter bar stays visible when the screen has tours but the search matched none, so
        // the user can still change the filter.
        if (tours.isEmpty()) {
            filterLayout?.visibility = View.GONE
        } else {
            filterLayout?.visibility = View.VISIBLE
        }
    }

    private fun showGuideList() {
        guideRecyclerView?.visibility = View.VISIBLE
        filterLayout?.visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)
            ?.visibility = View.GONE
    }

    private fun loadTours() {
        // Thread.run() executes the runnable directly on the calling thread, so the tours are read
        // and the views updated synchronously.
        val runnable = Runnable {
            sessionManager?.let { manager ->
                showFilteredTours(manager.getTours())
            }
        }
        val thread = Thread(runnable)
        thread.run()
    }

    private fun loadTourSteps(tourId: String) {
        // Progress is shown before the network check, so the offline branch must hide it again.
        showProgress()
        context?.let {
            if (AndroidUtils.isNetworkAvailable(it)) {
                val repo = PlayerStepListRepository(it)
                repo.setStepListResponseInterface(object : TourPostCallback {
                    // On success the fetched steps start inline playback; on failure the message
                    // is shown. Progress is hidden in both cases.
                    override fun onSuccess(tourPostTour: TourPostTour) {
                        startInlinePlay(tourPostTour = tourPostTour)
                        hideProgress()
                    }

                    override fun onError(message: String?) {
                        showError(message)
                        hideProgress()
                    }

                })
                repo.loadTour(tourId)
            } else {
                hideProgress()
                showError(getString(R.string.no_internet_message))
            }
        }
    }

    private fun startInlinePlay(tourPostTour: TourPostTour) {

        // Start PlayerService
        val intent = Intent(context, PlayerService::class.java)
        // From Android O a service started from the background has to be started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context?.startForegroundService(intent)
        } else {
            context?.startService(intent)
        }

        val inlineIntentEvent = Intent("event_play_inline_guide").also {
            it.putExtra(
                "event_event",
                "event_play_inline_guide"
            )
        }
        // Steps are handed over through the static TourStepsHolder, not through the broadcast,
        // which carries only the event name.
        TourStepsHolder.steps = tourPostTour.steps

        // Send the play event after a delay
        val handler = Handler(Looper.getMainLooper())
        // The handler runs on the main looper and is not tied to this fragment, so the play
        // broadcast is sent 1000 ms later even though the hosting activity is finished right
        // below.
        handler.postDelayed({
            sendIntent(inlineIntentEvent)
        }, 1000)

        (context as Activity).finish()
    }

    private fun sendIntent(intent: Intent) {
        AndroidUtils.sendLocalBroadcast(context, intent)
    }

    private fun showProgress() {
        view?.findViewById<View>(R.id.progress_bar)?.visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)
            ?.visibility = View.GONE
    }

    private fun hideProgress() {
        view?.findViewById<View>(R.id.progress_bar)?.visibility = View.GONE
    }

    private fun clearSearch() {
        searchView?.setQuery("", false)
        searchView?.clearFocus()
        searchView?.isIconified = true
    }

    private fun filterBySearch(text: String) {
        // Stores the query statically so that bindViews in a later instance can restore it.
        SdkFloatingButton.searchQuery = text
        var filteredTours: MutableList<Tour> = mutableListOf()
        tours.forEach {
            // Case-insensitive substring match on the title, for example "log" matches "Login
            // Flow"; an empty query matches every tour.
            if (it.tour_title.contains(text, ignoreCase = true)) {
                filteredTours.add(it)
            }
        }
        if (filteredTours.isNotEmpty()) {
            showGuideList()
            // The filter type is applied again after the adapter's list is replaced, so search and
            // filter combine.
            guideListAdapter?.updateTours(filteredTours)
            guideListAdapter?.applyFilter(filterType)
        } else {
            showEmptyState()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Inflates the same menu resource that setupToolbar puts on the in-layout toolbar.
        inflater.inflate(R.menu.ipsdk_menu_guidelist, menu)
    }

    override fun onOrgJsonLoaded(orgJsonResponse: OrgJsonResponse) {
        context?.let {
            // The response is saved through OrgJsonUtils before loadTours runs, so the following
            // read from the session can see the new tours.
            OrgJsonUtils.getInstance(it).saveOrgJsonResponse(orgJsonResponse)
        }
        hideProgress()
        loadTours()
    }

    override fun onError(message: String?) {
        hideProgress()
        showError(message)
    }

    override fun onShowMeClicked(tour: Tour) {
        val fragment = ShowMeTabFragment(tour.tour_id, tour.tour_title)
        replaceFragment(R.id.container,fragment)
    }

    override fun onGuideMeClicked(tour: Tour) {
        loadTourSteps(tour.tour_id)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    /**
     * Each change re-filters from the screen-filtered tours field, so deleting characters widens
     * the results again.
     */
    override fun onQueryTextChange(searchText: String?): Boolean {
        // Filter guides by the query
        searchText?.let { filterBySearch(it.trim()) }
        return false
    }

    override fun onClick(view: View?) {
        // The sheet opens with the current filter type and reports the user's choice back through
        // onFilterTypeSelected.
        val filterBS = PlayerSDKFilterBottomSheet.newInstance(filterType)
        filterBS.setFilterTypeSelectedListener(this)
        filterBS.show(parentFragmentManager, PlayerSDKFilterBottomSheet::class.simpleName)
    }

    /**
     * Also called from showFilteredTours to reapply the stored filter after a reload.
     */
    override fun onFilterTypeSelected(filterKey: String?) {
        filterType = filterKey
        applyFilter(filterType)
    }

    private fun applyFilter(filterKey: String?) {
        guideListAdapter?.applyFilter(filterKey)
        // Scroll to top of list
        guideRecyclerView?.smoothScrollToPosition(0)
    }

    override fun onPause() {
        super.onPause()
        // Saved on pause so that the next instance of this fragment starts with the same filter.
        SdkFloatingButton.filterType = filterType
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
    }

    private fun scheduleSync() {
        context?.let {
            // KEEP leaves an already enqueued job with this name untouched, so opening the
            // fragment again does not reset the sync schedule. Runs only while a network
            // connection is available.
            WorkManager.getInstance(it)
                .enqueueUniquePeriodicWork(
                    workName,
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequest.Builder(SyncWorker::class.java,
                        repeatInterval,
                        TimeUnit.MINUTES,
                        flexInterval,
                        TimeUnit.MINUTES)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        ).build()
                )
            Timber.e("Work Manager is on Guide List")
        }

    }
}
