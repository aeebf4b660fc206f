package org.zenvenix.player.restapi.model;

/**
 * The language_settings object of AdminSettings. No caller reads its keys, so Gson fills nothing
 * here and skips whatever the JSON holds.
 */
public class AdminLanguageSettings {
}
