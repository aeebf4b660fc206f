package example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.floating.SdkFloatingButton;

/**
 * The host app's part: one screen that starts the SDK with its organization key and secret
 * (given here as intent extras, so a run can pass the stand-in's values).
 */
public class HostActivity extends AppCompatActivity {
    public static final String KEY = "key";
    public static final String SECRET = "secret";
    public static final String SSO = "sso";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example host app");
        text.setPadding(48, 48, 48, 48);
        setContentView(text);

        Intent intent = getIntent();
        new SdkFloatingButton.Builder(this, intent.getStringExtra(KEY), intent.getStringExtra(SECRET),
                intent.getBooleanExtra(SSO, false)).build();
    }
}
