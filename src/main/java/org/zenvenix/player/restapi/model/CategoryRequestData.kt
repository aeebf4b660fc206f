/*
 * Request payload holding a single non-null category id.
 */
package org.zenvenix.player.restapi.model

data class CategoryRequestData(
    var category_id: String
)
