/*
 * Hosts the top-level guide flow. onCreate sets up a transparent full-size window and a
 * toolbar-backed action bar that starts hidden, loads the CDN signature for the signed-in user's
 * organization, and puts the guide list into the container. Later screens are added on top through
 * onFragmentSelected, and a back stack listener tells the fragment now in the container that it is
 * shown again. Back and up pop one entry at a time; with an empty stack, a confirmation dialog
 * decides whether to clear the floating button's session state and close.
 */
package org.zenvenix.player.feature.home.view;

import app.ui.base.BaseFragment;
import app.floating.SdkFloatingButton;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.zenvenix.player.R;
import org.zenvenix.player.feature.cdnSignature.PlayerCDNSignatureRepository;
import org.zenvenix.player.feature.playerGuideList.view.IPSDKPlayerGuidesFragmentPlayer;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.player.util.CommonUtil;

public class IPSDKPlayerHomeActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public ActionBar actionBar;
    private Context context;
    private AppSessionManager sessionManager;

    /**
     * The intent argument is not read; each call replaces the container's content with a fresh
     * guide list.
     */
    private void showGuideList(Intent intent) {
        replaceFragment(IPSDKPlayerGuidesFragmentPlayer.Companion.newInstance(), IPSDKPlayerGuidesFragmentPlayer.class.getName());
    }

    /**
     * The bar is hidden at once; the up and home flags set after that take effect whenever it is
     * shown again.
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.hide();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /**
     * Raw pixel width of the default display, read through the window service.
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

    private void hideKeyboard(Context context, View v) {
        CommonUtil.hideKeyboard(context, v);
    }

    /**
     * The close icon finishes the whole activity without asking whenever fragments are stacked;
     * only at the root does it ask for confirmation.
     */
    private void handleBackNavigation() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            finish();
        } else {
            showExitDialog();
        }
    }

    private void showExitDialog() {
        // Only BUTTON_POSITIVE is handled, so any other button leaves the activity open and the
        // session state untouched.
        CommonUtil.showAlertDialog(context, getString(R.string.my_guide_label), getString(R.string.close_app_message), getString(R.string.ipsdk_yes), getString(R.string.ipsdk_no), (
                dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Session state is cleared before finishing, so it is gone once the activity
                    // closes.
                    SdkFloatingButton.clearSessionState();
                    finishBackPress();
                    break;
            }
        });
    }

    private void finishBackPress() {
        // Calls the superclass directly to bypass this class's onBackPressed, which at an empty
        // back stack would only show the dialog again.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.ipsdk_activity_home_dialog);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sessionManager = new AppSessionManager(this);
        PlayerCDNSignatureRepository signatureRepository = new PlayerCDNSignatureRepository(this);

        // The signature is loaded only for a signed-in user, keyed by that user's organization id.
        if (sessionManager.getUser() != null)
            signatureRepository.loadCdnSignature(sessionManager.getUser()
                    .getOrganizationId());

        setupActionBar();

        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        // Runs after the window and action bar setup, so the list is the first content of the
        // container.
        showGuideList(getIntent());

        FragmentManager fm = getSupportFragmentManager();
        // Fires after every back stack change, pops included; the fragment now in the container is
        // told it is shown again, and fragments that are not a BaseFragment are skipped.
        fm.addOnBackStackChangedListener(() -> {
            Fragment fragment = fm.findFragmentById(R.id.container);
            if (fragment != null) {
                if (fragment instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    baseFragment.onShownFromBackStack();
                }
            }
        });

        findViewById(R.id.iv_close_sdk).setOnClickListener(view -> handleBackNavigation());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity receives a new intent, the guide list replaces the container's content
        // again.
        showGuideList(intent);
    }

    public void onFragmentSelected(@NonNull Fragment fragment, @NonNull String tag) {
        // Fragments call this to push a new screen onto the back stack.
        addFragment(fragment, tag);
    }

    public void setToolbarTitle(String title) {
        SpannableString spannableText;
        // Null becomes "" because SpannableString needs text; for "Tours" the span below covers 0
        // to 5.
        if (title == null) title = "";
        spannableText = new SpannableString(title);
        // The span covers the whole title, so every character takes the primary text color.
        spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ilsdk_primary_text_color)), 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        TextView tv_title = toolbar.findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(spannableText);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                FragmentManager mFragmentManager = getSupportFragmentManager();
                // Up hides the keyboard and pops one entry; at the root it falls through to
                // onBackPressed, which shows the exit dialog.
                if (mFragmentManager.getBackStackEntryCount() > 0) {
                    hideKeyboard(context, toolbar);
                    mFragmentManager.popBackStack();
                } else {
                    onBackPressed();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        // Each back press removes one added screen; only an empty stack leads to the exit dialog.
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        } else {
            showExitDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void addFragment(Fragment fragment, String tag) {
        // Adding keeps the earlier fragment in the container beneath the new one, and the back
        // stack entry lets a pop remove the new one again.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag)
                .addToBackStack(fragment.getTag()).commit();
    }

    private void replaceFragment(Fragment fragment, String tag) {
        // Replace without a back stack entry, so this step cannot be undone by popping.
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.container, fragment, tag);
        mFragmentTransaction.commit();
    }
}
