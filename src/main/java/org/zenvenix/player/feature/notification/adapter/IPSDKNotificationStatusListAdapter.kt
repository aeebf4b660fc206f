/*
 * Shows a list of tours in a RecyclerView, one row per tour with its title and a "show again" view
 * whose click hands that tour to the listener. initialize must run before the RecyclerView asks
 * for the item count or binds a row, because the list and listener are lateinit and would throw if
 * unset. updateTours swaps the list reference and removeTour deletes from the current list, and
 * both trigger a full refresh.
 */
package org.zenvenix.player.feature.notification.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.Tour

internal class IPSDKNotificationStatusListAdapter  :  RecyclerView.Adapter<IPSDKNotificationStatusListAdapter.NotificationViewHolder>() {

    /**
     * Held by reference: removeTour mutates whichever list object was last passed in, so the
     * caller sees the removal too.
     */
    private lateinit var tours: MutableList<Tour>
    private lateinit var onItemClickListener: OnItemClickListener
    private lateinit var context: Context

    interface OnItemClickListener {
        fun onItemClick(tour: Tour)
    }

    fun initialize( context: Context, tours: MutableList<Tour>, onItemClickListener: OnItemClickListener)
    {
        this.context = context
        this.tours = tours
        this.onItemClickListener = onItemClickListener
    }


    fun updateTours(toursList: List<Tour>) {
        // The cast only changes the static type; the adapter keeps the caller's list object rather
        // than copying it.
        this.tours = toursList as MutableList<Tour>
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.ipsdk_notificationlist_item, parent, false)
        return NotificationViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // currentTour is captured per bind, so a recycled holder gets a fresh listener pointing at
        // its new tour each time it is bound.
        val currentTour = tours[position]

        holder.titleView.text = currentTour.tour_title
        holder.showAgainView.setOnClickListener {
            onItemClickListener.onItemClick(currentTour)
        }

    }

    override fun getItemCount(): Int {
        return tours.size

    }

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tvNotificationView_title)
        val showAgainView : TextView = itemView.findViewById(R.id.tvNotificationShowAgain)
    }

    fun removeTour(item : Tour)
    {
        // Removes the first element equal to item by Tour equality; if none matches, the list is
        // unchanged but the refresh still runs.
        tours.remove(item)
        notifyDataSetChanged()
    }
}
