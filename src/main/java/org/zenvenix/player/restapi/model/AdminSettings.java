/*
 * Gson model holding the language_settings object; Gson binds the field itself, so the getter and
 * setter names never change the JSON key.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class AdminSettings {
    @SerializedName("language_settings")
    private AdminLanguageSettings languageSetting;

    public AdminLanguageSettings getLanguageSetting() {
        return languageSetting;
    }

    public void setLanguageSettings(AdminLanguageSettings languageSetting) {
        this.languageSetting = languageSetting;
    }

}
