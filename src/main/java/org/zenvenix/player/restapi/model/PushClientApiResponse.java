package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to an analytics push. Callers treat only a status of exactly "success" as accepted; data
 * then carries the server's message.
 */
public class PushClientApiResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("data")
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("message")
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
