/*
 * Hosts the detail screen for one tour. onCreate makes the window transparent and full size,
 * installs the toolbar as the action bar with a back arrow, and, when the launching intent carries
 * "tour_id", titles the bar with "tour_title" and fills the container with a ShowMeTabFragment
 * built from both values. The action bar kept in a field is later flipped by toggleActionBar, and
 * the home button closes the activity.
 */
package org.zenvenix.player.feature.details.activity;

import app.ui.showme.ShowMeTabFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.zenvenix.player.R;
import org.zenvenix.player.util.AppSessionManager;

public class PlayerGuideDetailActivity extends AppCompatActivity {

    public Context activityContext;

    public Toolbar toolbar;
    private ActionBar actionBar;
    private AppSessionManager sessionManager;

    /**
     * Reads the default display's metrics through the window service, so the result is in raw
     * pixels rather than density-independent units.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;
        // With a transparent window background, areas the layout leaves uncovered show what lies
        // beneath instead of the theme's background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.ipsdk_activity_guide_detail);
        // Called after setContentView to stretch the window in both directions;
        // ActionBar.LayoutParams.MATCH_PARENT is the same -1 value as any other
        // LayoutParams.MATCH_PARENT.
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar has just installed the toolbar; the field is
        // read again by toggleActionBar.
        actionBar=getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ipsdk_ic_back_arrow);

        sessionManager = new AppSessionManager(PlayerGuideDetailActivity.this);

        Intent intent;
        // Without "tour_id" the container stays empty and the bar keeps its default title; a
        // missing "tour_title" gives null, which is passed on as the title.
        if ((intent = getIntent()) != null && intent.hasExtra("tour_id")) {
            String tour_id = intent.getStringExtra("tour_id");
            String tour_title = intent.getStringExtra("tour_title");
            actionBar.setTitle(tour_title);
            showFragment(new ShowMeTabFragment(tour_id,tour_title), ShowMeTabFragment.class.getName());
        }
    }

    /**
     * Replace removes whatever the container held and adds no back stack entry, so back leaves the
     * activity instead of returning to an earlier fragment.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.container, fragment,tag);
        mFragmentTransaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow set in onCreate arrives as android.R.id.home; finishing returns to
            // whatever screen launched this one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Chooses hide or show from the bar's current state, so each call flips it; it relies on
     * onCreate having set actionBar.
     */
    public void toggleActionBar() {
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
