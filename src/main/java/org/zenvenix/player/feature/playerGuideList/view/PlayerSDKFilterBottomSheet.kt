/*
 * Shows filter choices in a bottom sheet and holds one pending selection until the user confirms
 * it. newInstance stores the initial filter in the fragment arguments; onCreateView reads it back,
 * binds the views and marks it in the adapter. Adapter taps come back through onFilterClicked,
 * which only updates the pending value and the highlight; nothing reaches
 * FilterTypeSelectedListener until Done or Clear calls dismissWithSelection. For example, if the
 * sheet opens with "A" and the user taps "B" and then Done, it reports "B", while Clear reports
 * null whatever was tapped.
 */
package org.zenvenix.player.feature.playerGuideList.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.player.R
import org.zenvenix.player.feature.playerGuideList.adapter.IPSDKPLayerFilterAdapter

class PlayerSDKFilterBottomSheet : BottomSheetDialogFragment(), IPSDKPLayerFilterAdapter.OnFilterClickListener {

    private var rootView: View? = null
    private lateinit var mContext: Context
    private var recyclerView: RecyclerView? = null
    private var filterAdapter: IPSDKPLayerFilterAdapter? = null
    private var filterTypeSelectedListener: FilterTypeSelectedListener? = null
    private var clearFilterView: AppCompatTextView? = null
    private var doneFilterView: AppCompatTextView? = null
    /**
     * This is an instance field, so newInstance reads it through the new fragment and onCreateView
     * through itself, and both use the same key.
     */
    private val selectedFilterKey = "selected_filter"
    private var selectedFilter: String? = null

    companion object {
        fun newInstance(selectedFilter: String?): PlayerSDKFilterBottomSheet {
            val fragment = PlayerSDKFilterBottomSheet()
            val args = Bundle()
            args.putString(fragment.selectedFilterKey, selectedFilter)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getTheme(): Int = R.style.IPSDKBottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =
            inflater.inflate(R.layout.player_sdk_guide_filter_bottom_sheet, container, false)
        // mContext must be set before setupRecyclerView, which builds the layout manager and
        // adapter with it.
        mContext = requireActivity()
        // Read again on every view creation, so a pick made through onFilterClicked but not
        // confirmed gives way to the initial argument.
        selectedFilter = arguments?.getString(selectedFilterKey)
        // initViews must run first because it assigns recyclerView, which setupRecyclerView reads.
        initViews()
        setupRecyclerView()
        return rootView
    }

    private fun initViews() {
        recyclerView = rootView?.findViewById(R.id.rv_filterBottomSheet)
        clearFilterView = rootView?.findViewById(R.id.tv_clearFilter_bottomSheet)
        doneFilterView = rootView?.findViewById(R.id.tv_doneFilter_bottomSheet)

        clearFilterView?.setOnClickListener {
            // Cleared before reporting so the listener receives null rather than the pending pick.
            selectedFilter = null
            dismissWithSelection()
        }

        doneFilterView?.setOnClickListener {
            dismissWithSelection()
        }
    }

    private fun dismissWithSelection() {
        // With no listener set, the sheet still dismisses but the selection is dropped.
        filterTypeSelectedListener?.onFilterTypeSelected(selectedFilter)
        dismiss()
    }

    private fun setupRecyclerView() {
        recyclerView?.layoutManager = LinearLayoutManager(mContext)
        filterAdapter = IPSDKPLayerFilterAdapter(mContext).apply {
            configure(this@PlayerSDKFilterBottomSheet, null) // Pass the callback here
        }
        recyclerView?.adapter = filterAdapter
        // Called after the adapter is attached so the initial selection is highlighted.
        filterAdapter?.updateSelectedFilter(selectedFilter)
    }

    fun setFilterTypeSelectedListener(listener: FilterTypeSelectedListener) {
        filterTypeSelectedListener = listener
    }

    /**
     * Stores the tap only as the pending value; only the Done or Clear buttons confirm it.
     */
    override fun onFilterClicked(filter: String?) {
        selectedFilter = filter
        filterAdapter?.updateSelectedFilter(filter)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }


    /**
     * Receives null when the selection was cleared or none had been made.
     */
    interface FilterTypeSelectedListener {
        fun onFilterTypeSelected(filterType: String?)
    }
}
