/*
 * Shows a fixed list of four sort labels taken from string resources and puts a check icon on the
 * row whose label equals the selected filter. configure must run before any row is clicked,
 * because the click listener is lateinit. updateSelectedFilter moves the check and redraws every
 * row. A click passes the row's label string to the listener rather than its position, so callers
 * must match it against the same resource strings.
 */
package org.zenvenix.player.feature.playerGuideList.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.player.R

class IPSDKPLayerFilterAdapter(private val context: Context) : RecyclerView.Adapter<IPSDKPLayerFilterAdapter.FilterViewHolder>() {
    /**
     * The order here sets the row order, and each label's text also serves as the filter value
     * sent on click.
     */
    private val filterTypes: Array<String> = arrayOf(
        context.getString(R.string.player_filter_atoz),
        context.getString(R.string.player_filter_ztoa),
        context.getString(R.string.player_filter_recent),
        context.getString(R.string.player_filter_older)
    )

    /**
     * Clicking a row before configure has set this throws UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: OnFilterClickListener
    /**
     * A null value, or a label that matches no entry, leaves every row unchecked.
     */
    private var selectedFilter: String? = null

    fun configure(onItemClickListener: OnFilterClickListener, selectedFilter: String?) {
        this.selectedFilter = selectedFilter
        this.onItemClickListener = onItemClickListener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateSelectedFilter(selectedFilter: String?) {
        this.selectedFilter = selectedFilter
        // A full refresh is used because both the old and the new checked rows must redraw, and
        // only four rows exist.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.player_sdk_filter_items, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val filter = filterTypes[position]
        holder.titleView.text = filter
        // The match is by string equality, so a value equal to the player_filter_recent string
        // checks position 2 only.
        if (selectedFilter == filter) {
            holder.checkView.visibility = View.VISIBLE
        } else {
            holder.checkView.visibility = View.GONE
        }
        // The listener is rebound on every bind, so a recycled holder reports its current label.
        holder.itemView.setOnClickListener {
            onItemClickListener.onFilterClicked(filter)
        }
    }

    override fun getItemCount(): Int {
        return filterTypes.size
    }

    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: AppCompatTextView = itemView.findViewById(R.id.tv_filterItem)
        val checkView: AppCompatImageView = itemView.findViewById(R.id.iv_SelectedfilterItem)
    }

    interface OnFilterClickListener {
        fun onFilterClicked(filter: String?)
    }

}
