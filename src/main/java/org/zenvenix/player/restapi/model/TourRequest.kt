/*
 * Carries tour query parameters as strings; type is lateinit, so reading it unset throws.
 */
package org.zenvenix.player.restapi.model

class TourRequest {
    lateinit var type: String
    var limit: String? = null
    var offset: String? = null
    var organizationId: String? = null
    var categoryId: String? = null
    var applicationId: String? = null
    var publishedGuides: String? = null
}
