/*
 * Callback that receives a loaded list of tours or an error message.
 */
package app.tour.callback

import org.zenvenix.player.restapi.model.Tour

interface TourListCallback {
    fun onTourListLoaded(tourList: List<Tour>)
    fun onError(message: String?)
}
