package core.player.internal.feature.category.listener

import org.zenvenix.player.restapi.model.CategoryData

/**
 * Receives a loaded category, a null response (onFailure), or an error whose message may be null.
 */
interface CategoryListener {
    fun onCategory(category: CategoryData)
    fun onFailure()
    fun onError(message: String?)
}
