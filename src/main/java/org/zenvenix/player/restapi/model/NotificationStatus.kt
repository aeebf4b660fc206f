/*
 * Per-tour notification record with settings, a display count starting at 0, a status string and a
 * watch-later time.
 */
package org.zenvenix.player.restapi.model

import org.zenvenix.player.restapi.model.tourSettings.MobileNotificationSetting

class NotificationStatus {
    var tourId: String? = null
    var notificationSettings: MobileNotificationSetting? = null
    var notificationDisplayCount:Int = 0
    var notificationStatus:String? = null
    var watchLaterTime:Long = 0

}
