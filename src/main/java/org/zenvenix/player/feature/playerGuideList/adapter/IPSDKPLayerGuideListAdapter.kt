/*
 * Lists tours by title and lets one row at a time expand to show its show-me and guide-me actions.
 * It can also reorder the list by a filter label. updateTours swaps in a new list, and applyFilter
 * sorts the current one; both redraw every row. Tapping a title stores that row's position in
 * selectedPosition, and only that row shows its action area. The expansion is tied to the
 * position, not the tour, so after a sort or update a different tour can appear expanded.
 */
package org.zenvenix.player.feature.playerGuideList.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.Tour

class IPSDKPLayerGuideListAdapter : RecyclerView.Adapter<IPSDKPLayerGuideListAdapter.TourViewHolder>() {

    private lateinit var mContext: Context
    private lateinit var tours: List<Tour>
    private lateinit var onItemClickListener: OnTourClickListener
    // Position whose action row is currently expanded
    private var selectedPosition = -1

    /**
     * Must run before the list is laid out or filtered, because tours, mContext and the listener
     * are lateinit and throw when read unset.
     */
    fun bind(context: Context, tours: List<Tour>, onItemClickListener: OnTourClickListener) {
        this.mContext = context
        this.tours = tours
        this.onItemClickListener = onItemClickListener
    }

    fun updateTours(toursList: List<Tour>) {
        this.tours = toursList
        // selectedPosition is not reset here, so if the new list has fewer rows than
        // selectedPosition + 1, no row shows its actions.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TourViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ipsdk_player_guide_item_v2, parent, false)
        return TourViewHolder(view)
    }

    override fun onBindViewHolder(holder: TourViewHolder, position: Int) {
        val tour = tours[position]

        holder.titleView.text = tour.tour_title
        holder.guideMeIcon.setOnClickListener {
            onItemClickListener.onGuideMeClicked(tour)
        }

        holder.showMeIcon.setOnClickListener {
            onItemClickListener.onShowMeClicked(tour)
        }

        // Both branches are needed because a recycled holder may carry VISIBLE from the row it
        // showed before.
        if (selectedPosition == position) {
            holder.actionView.visibility = View.VISIBLE
        } else {
            holder.actionView.visibility = View.GONE
        }

        // The full redraw collapses the row that was expanded before. Tapping an already expanded
        // title keeps it open, since the same position is stored again.
        holder.titleContainer.setOnClickListener {
            selectedPosition = position
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return tours.size
    }

    /**
     * Matches the same string resources the filter adapter shows, so its labels pick a sort. Null
     * or any other string sorts by tour_id descending. Sorting replaces tours with a new list and
     * leaves the caller's list in its own order.
     */
    fun applyFilter(filterType: String?) {
        // Each branch fetches the resource string again, and the comparison is plain string
        // equality.
        if (filterType == mContext.getString(R.string.player_filter_atoz)) {
            tours = tours.sortedWith(TitleAscComparator())
        } else if (filterType == mContext.getString(R.string.player_filter_ztoa)) {
            tours = tours.sortedWith(TitleDescComparator())
        } else if (filterType == mContext.getString(R.string.player_filter_recent)) {
            tours = tours.sortedWith(RecentComparator())
        } else if(filterType == mContext.getString(R.string.player_filter_older)) {
            tours = tours.sortedWith(IdAscComparator())
        } else {
            tours = tours.sortedWith(IdDescComparator())
        }
        notifyDataSetChanged()
    }

    class TourViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tvTourTitle)
        val showMeIcon: AppCompatImageView = itemView.findViewById(R.id.iv_showMe)
        val guideMeIcon: AppCompatImageView = itemView.findViewById(R.id.iv_guideMe)
        val actionView: ConstraintLayout = itemView.findViewById(R.id.cl_action_view)
        val titleContainer: ConstraintLayout = itemView.findViewById(R.id.cl_titleContainer)
    }

    interface OnTourClickListener {
        fun onShowMeClicked(tour: Tour)
        fun onGuideMeClicked(tour: Tour)
    }

    /**
     * compareValues ranks null below any value, so tours whose getUpperCaseTitle is null sort
     * first. sortedWith is stable, so equal titles keep their previous order.
     */
    class TitleAscComparator : Comparator<Tour> {
        override fun compare(first: Tour, second: Tour): Int {
            return compareValues(first.getUpperCaseTitle(), second.getUpperCaseTitle())
        }
    }

    /**
     * The swapped arguments also move null titles to the end.
     */
    class TitleDescComparator : Comparator<Tour> {
        override fun compare(first: Tour, second: Tour): Int {
            return compareValues(second.getUpperCaseTitle(), first.getUpperCaseTitle())
        }
    }

    /**
     * This gives the same order as IdDescComparator. For example, ids 3, 7, 5 become 7, 5, 3.
     */
    class RecentComparator : Comparator<Tour> {
        override fun compare(first: Tour, second: Tour): Int {
            return compareValues(second.tour_id, first.tour_id)
        }
    }

    /**
     * For example, ids 3, 7, 5 become 3, 5, 7, with any null id first.
     */
    class IdAscComparator : Comparator<Tour> {
        override fun compare(first: Tour, second: Tour): Int {
            return compareValues(first.tour_id, second.tour_id)
        }
    }

    class IdDescComparator : Comparator<Tour> {
        override fun compare(first: Tour, second: Tour): Int {
            return compareValues(second.tour_id, first.tour_id)
        }
    }
}
