/*
 * Holds notification toggles, all off by default, plus a string frequencyNumber defaulting to "1".
 */
package org.zenvenix.player.restapi.model.tourSettings

class MobileNotificationSetting {

    var isAddedAsNotification: Boolean = false
    var isVideoNotification: Boolean = false
    var isAutoStartNotification: Boolean = false
    var isFrequencyEnabled: Boolean = false
    var frequencyNumber: String = "1"

}
