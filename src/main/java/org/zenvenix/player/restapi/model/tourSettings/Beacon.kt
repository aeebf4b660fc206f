/*
 * Declares an empty Beacon type with no fields or members.
 */
package org.zenvenix.player.restapi.model.tourSettings

class Beacon
