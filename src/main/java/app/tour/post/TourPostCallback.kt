/*
 * Callback for a tour post result; onFinished does nothing unless overridden.
 */
package app.tour.post

import org.zenvenix.player.restapi.model.TourPostTour

interface TourPostCallback {
    fun onSuccess(tourPostTour: TourPostTour)
    fun onError(message: String?)

    fun onFinished() {}
}
