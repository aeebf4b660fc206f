/*
 * Declares an empty ProcessPpt type with no fields or members.
 */
package org.zenvenix.player.restapi.model.tourSettings

class ProcessPpt
