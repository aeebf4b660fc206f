package app.floating

import org.zenvenix.player.restapi.model.TourSteps

/**
 * Holds a shared list of tour steps.
 */
object TourStepsHolder {
    /**
     * Must be assigned before the first read, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var steps: List<TourSteps>
}
