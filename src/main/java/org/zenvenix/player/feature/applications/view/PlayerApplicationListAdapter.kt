/*
 * Shows applications in a RecyclerView with single selection and requests more items as the user
 * scrolls near the end. setup must run before binding or scrolling, and setOnItemSelectListener
 * must run before any click or scroll. The adapter keeps the caller's list itself, so adding,
 * clearing and selecting all change that list in place. A loading flag stops onLoadMore from
 * firing again until the caller calls finishLoading.
 */
package org.zenvenix.player.feature.applications.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.floating.ImageLoader
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.ApplicationData
import org.zenvenix.player.util.AppSessionManager

 class PlayerApplicationListAdapter(context: Context) :
    RecyclerView.Adapter<PlayerApplicationListAdapter.ApplicationViewHolder>() {

    private lateinit var mContext: Context
    private lateinit var applications : MutableList<ApplicationData>
    private lateinit var onItemSelectListener: OnItemSelectListener

    private val visibleThreshold = 2
    /**
     * This is true from the onLoadMore call until finishLoading. It blocks repeated page requests
     * during continuous scrolling.
     */
    private var loading: Boolean = false
    private var totalItemCount = 0
    private var lastVisibleItemPosition = 0

    private lateinit var appSessionManager: AppSessionManager
    private var layoutManager: LinearLayoutManager? = null
    private var recyclerView: RecyclerView? = null


    fun setup(
        context: Context,
        appSessionManager: AppSessionManager,
        recyclerView: RecyclerView,
        applicationList: MutableList<ApplicationData>,
    ) {
        this.mContext = context
        this.appSessionManager =appSessionManager
        this.applications = applicationList
        this.recyclerView = recyclerView
        // setup expects a LinearLayoutManager. With any other manager, this field stays null and
        // the non-null assertions in onScrolled throw on the first scroll.
        if (recyclerView.layoutManager is LinearLayoutManager) {
            this.layoutManager = recyclerView.layoutManager as LinearLayoutManager
        }

        attachScrollListener()
    }

    private fun attachScrollListener() {
        this.recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = layoutManager!!.itemCount
                lastVisibleItemPosition = layoutManager!!.findLastVisibleItemPosition()
                // For example, with 20 items and the last visible position at 18, the check 20 <=
                // 18 + 2 holds, so onLoadMore fires once. At position 17, the check 20 <= 19
                // fails.
                if (!loading && totalItemCount <= lastVisibleItemPosition + visibleThreshold) {
                    onItemSelectListener.onLoadMore()
                    loading = true
                }
            }
        })
    }

    /**
     * loading is not reset here, so finishLoading must also be called before another page can be
     * requested.
     */
    fun addApplications(appList: List<ApplicationData>) {
        this.applications.addAll(appList)
        notifyDataSetChanged()

    }

    fun finishLoading() {
        loading = false
    }


     fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener){
        this.onItemSelectListener = onItemSelectListener

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplicationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.ipsdk_application_item,
                parent, false
            )
        return ApplicationViewHolder(view)
    }

    override fun onBindViewHolder(holder: ApplicationViewHolder, position: Int) {

        val applicationData = applications[position]
        holder.titleView.text = applicationData.title
        val imageUrl = applicationData.image_url
        ImageLoader.load(mContext,imageUrl!!,holder.tourImage,
            R.drawable.ipsdk_broken_video_image)
        if (applicationData.isSelected){ // selected single app
            holder.selectedImage.visibility =View.VISIBLE
            holder.container.background =
                mContext.let { ContextCompat.getDrawable(it, R.drawable.ipsdk_application_list_selected_background) }
        }else{ // application unselected
            holder.selectedImage.visibility = View.GONE
            holder.container.background =
                mContext.let { ContextCompat.getDrawable(it, R.drawable.ipsdk_application_list_unselected_background) }
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Clicking an unselected row clears all rows, selects that one and reports its
                // data. Clicking the selected row clears all rows and reports null. As a result,
                // at most one item is selected.
                if (! applications[position].isSelected) { // selected single app
                    for (t in applications) {
                        t.isSelected = false
                    }
                    applications[position].isSelected =true
                    onItemSelectListener.onItemSelected(position,applicationData)

                }else{ // application unselected
                    for (t in applications) {
                        t.isSelected = false
                    }
                    onItemSelectListener.onItemSelected(position,null)

                }
                // Every row is redrawn because the previously selected row, wherever it is,
                // changes too.
                notifyDataSetChanged()

            }
        })

    }


    override fun getItemCount(): Int {
        return applications.size
    }



    class ApplicationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.app_title)
        val tourImage: AppCompatImageView = itemView.findViewById(R.id.iv_tour)
        val selectedImage: AppCompatImageView = itemView.findViewById(R.id.selected_application_image)
        val container: ConstraintLayout = itemView.findViewById(R.id.cl_applicationPage_container)
    }

     /**
      * This empties the caller's list as well, since setup stored a reference to it.
      */
     fun clearApplications() {
        applications.clear()
        notifyDataSetChanged()
    }


     /**
      * onItemSelected receives null when the selection is cleared.
      */
     interface OnItemSelectListener{
        fun onItemSelected(position: Int, applicationData: ApplicationData?)
        fun onLoadMore()
    }

}
