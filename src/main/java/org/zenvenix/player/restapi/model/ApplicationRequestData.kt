/*
 * Request parameters selecting an organization's applications by type, limit and offset.
 */
package org.zenvenix.player.restapi.model

data class ApplicationRequestData(
    var organization_id: String,
    var limit: Int,
    var offset: Int,
    var type: String
)
