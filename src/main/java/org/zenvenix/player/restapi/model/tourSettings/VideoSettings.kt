package org.zenvenix.player.restapi.model.tourSettings

/**
 * The video_settings object of TourSettings. No caller reads its keys, so Gson fills nothing here
 * and skips whatever the JSON holds.
 */
class VideoSettings
