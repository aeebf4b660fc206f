/*
 * Lists tours whose notification status is saved in session storage, split into two tabs by the
 * status values "watch_later" and "dont_show_again". When the view is created, it builds the
 * adapter, then joins the stored status JSON with the session's tours and keeps those past their
 * display frequency. It then shows only those matching the selected tab. A tab click moves the
 * underline and re-filters the cached list, and a row click deletes that tour's stored status and
 * drops it from the lists. The adapter must exist before filterTours runs, and tours must be
 * loaded before any click, since both handlers read these lateinit fields.
 */
package org.zenvenix.player.feature.notification.view

import app.ui.base.BaseFragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.zenvenix.player.R
import org.zenvenix.player.feature.notification.adapter.IPSDKNotificationStatusListAdapter
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.tourSettings.MobileNotificationSetting
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

internal class NotificationListFragment : BaseFragment(), View.OnClickListener, IPSDKNotificationStatusListAdapter.OnItemClickListener {

    private lateinit var mContext: Context
    private lateinit var sessionManager: AppSessionManager
    private lateinit var notificationAdapter: IPSDKNotificationStatusListAdapter
    /**
     * Status value a tour must carry to appear; the watch-later tab is the default.
     */
    private var selectedFilter: String = "watch_later"
    /**
     * All loaded tours across both tabs; filterTours derives the visible subset from it each time.
     */
    private lateinit var tours: MutableList<Tour>

    private var toolbar: Toolbar? = null
    private var titleText: AppCompatTextView? = null


    companion object {

        fun create(): NotificationListFragment {
            return NotificationListFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set here, before onViewCreated, so every setup helper that needs a context can use it.
        mContext = requireActivity()
        return inflater.inflate(R.layout.ipsdk_layout__notification_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(view: View) {
        // Initialize Toolbar and set up navigation
        toolbar = view.findViewById(R.id.toolbar)
        titleText = view.findViewById(R.id.tv_toolbar_title)
        // These helpers call requireView(), which works only once onCreateView has returned a
        // view, which is why they run from onViewCreated.
        selectWatchLaterTab()
        // Must come before filterTours below, which calls the lateinit adapter.
        setupRecyclerView()
        setupToolbar()

        tours = loadTours()
        filterTours(tours)
        selectedFilter = "watch_later"
        // Set click listeners
        requireView().findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)
            ?.setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.btNotificationListDontShow)
            ?.setOnClickListener(this)

    }

    private fun filterTours(list: List<Tour>) {
        val filteredList: MutableList<Tour> = ArrayList()

        for (tour in list) {
            // A tour whose status is null or any other value matches neither tab; for example, a
            // "dont_show_again" tour stays hidden while the watch-later tab is selected.
            if (tour.notificationStatus.equals(selectedFilter)) {
                filteredList.add(tour)
            }
        }

        // Show the filtered tours, or the empty screen when there are none
        updateEmptyState(filteredList.size > 0)
        // The adapter receives a fresh ArrayList, so its removeTour never touches the tours field.
        notificationAdapter.updateTours(filteredList)
    }

    private fun setupToolbar() {

        titleText?.text = getString(R.string.ipsdk_push_notification)

        toolbar?.apply {
            this.navigationIcon = ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow)
            this.setNavigationOnClickListener { navigateBack() }
        }
    }

    private fun navigateBack() {

        // Any exception from popping the back stack is logged and dropped, so a back tap cannot
        // crash the screen.
        try {
            requireActivity().supportFragmentManager.popBackStack()
        }catch (e: Exception){
            Timber.d("Exception caught during navigate to back %s", e.message)
        }


    }


    private fun selectWatchLaterTab() {
        requireView().findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)
            ?.setBackgroundResource(R.drawable.ipsdk_drawable_button_underline)
        selectedFilter = "watch_later"
    }


    private fun updateEmptyState(isShow: Boolean) {
        // isShow is true when at least one tour passed the filter.
        if (!isShow) {
            requireView().findViewById<View>(R.id.icld_emptyscreen)?.visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvNotificationList)?.visibility =
                View.GONE
        }else
        {
            requireView().findViewById<View>(R.id.icld_emptyscreen)?.visibility =
                View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvNotificationList)?.visibility =
                View.VISIBLE
        }
    }

    private fun loadTours() : MutableList<Tour>{
        sessionManager = AppSessionManager(mContext)
        // Maps each tour_id to a value that is parsed below as a JSON object holding
        // notificationStatus and notificationDisplayCount.
        val notificationStatusJsonObject: JSONObject = sessionManager.getNotificationStatusList()
        val keys: Iterator<String> = notificationStatusJsonObject.keys()

        val keysList: MutableList<String> = ArrayList()
        while (keys.hasNext()) {
            keysList.add(keys.next())
        }

        val filteredTours: MutableList<Tour> = ArrayList()

        // With no stored keys, no tours are returned and the empty screen is shown.
        if (keysList.size > 0) {
            for (tour in sessionManager.getTours()) {
                if (keysList.contains(tour.tour_id)) {
                     // optString and optInt return "" and 0 when a field is missing, so such a
                     // tour gets an empty status and a display count of 0.
                     tour.notificationStatus = JSONObject(notificationStatusJsonObject.optString(tour.tour_id)).optString("notificationStatus")

                    val notificationDisplayCount: Int = JSONObject(notificationStatusJsonObject.optString(tour.tour_id)).optInt("notificationDisplayCount")
                    val notificationSettings: MobileNotificationSetting? = CommonUtil.parseTourSettings(tour.tour_settings).mobileNotificationSettings

                    if (notificationSettings != null && notificationSettings.isFrequencyEnabled) {
                        // Example: with frequency enabled and a frequency of 3, a tour displayed
                        // twice is left out and one displayed three or more times is kept.
                        val showFrequency: Int = notificationSettings.frequencyNumber.toInt()
                        // Add to the filtered list only if notificationDisplayCount is equal to or greater than showFrequency

                        if (notificationDisplayCount >= showFrequency) {
                            filteredTours.add(tour)
                        }
                    } else {
                        // If notificationSettings is null or frequency is not enabled, add the tour to the filtered list
                        filteredTours.add(tour)
                    }
                }
            }
        }

        return filteredTours
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rvNotificationList)?.layoutManager =
            LinearLayoutManager(mContext)
        notificationAdapter = IPSDKNotificationStatusListAdapter()
        // Starts empty; the first filterTours call fills it through updateTours.
        notificationAdapter.initialize(mContext, mutableListOf(), this)
        requireView().findViewById<RecyclerView>(R.id.rvNotificationList)?.adapter =
            notificationAdapter
    }
    override fun onClick(view: View?) {


        // Both tabs lose the underline first; only the clicked one gets it back below.
        resetButtonBackgrounds()

        if (view == requireView().findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)) {
            requireView().findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)?.setBackgroundResource(R.drawable.ipsdk_drawable_button_underline)

            selectedFilter = "watch_later"
        } else if (view == requireView().findViewById<AppCompatTextView>(R.id.btNotificationListDontShow)) {
            requireView().findViewById<AppCompatTextView>(R.id.btNotificationListDontShow)?.setBackgroundResource(R.drawable.ipsdk_drawable_button_underline)

            selectedFilter = "dont_show_again"
        }
        // Re-filters the cached list without rereading storage, so status changes made elsewhere
        // show only after the view is rebuilt.
        filterTours(tours)
    }
    override fun onItemClick(tour: Tour) {
        sessionManager = AppSessionManager(mContext)
        val notificationStatusJsonObject: JSONObject =
            sessionManager.getNotificationStatusList()
        // With the key gone, this tour no longer passes loadTours on the next load.
        notificationStatusJsonObject.remove(tour.tour_id)
        sessionManager.saveNotificationStatusList(notificationStatusJsonObject.toString())
        // Removed from the full list so it stays out when the tab changes; the adapter's own list
        // is then refreshed by filterTours.
        tours.remove(tour)
        notificationAdapter.removeTour(tour)
        filterTours(tours)
    }

    private fun resetButtonBackgrounds() {
        requireView().findViewById<AppCompatTextView>(R.id.btNotificationListWatchLater)
            ?.setBackgroundColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ipsdk_default_background
                )
            )
        requireView().findViewById<AppCompatTextView>(R.id.btNotificationListDontShow)
            ?.setBackgroundColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ipsdk_default_background
                )
            )
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
