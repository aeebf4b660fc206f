package example;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The host app's Application: it gives WorkManager its configuration, as a host app may, so the
 * SDK's sync work can be scheduled.
 */
public class HostApplication extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
