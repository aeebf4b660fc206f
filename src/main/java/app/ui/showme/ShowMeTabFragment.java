/*
 * Shows one tour as a two-tab screen, a video page and a slideshow page, under a toolbar titled
 * with the tour's name. onCreateView reads the tour id and title from the arguments and binds the
 * views, then either shows the no-internet view or calls showTabs, which creates a new adapter and
 * calls loadTour. loadTour fetches the tour through ApiRepository with RxJava. On the main thread
 * it fills the adapter with a PlayerVideoFragment and a SlideshowFragment, opening the video tab
 * when the first media file has a video and the slideshow tab otherwise. A failed or empty reply
 * falls back to the no-internet view, whose Retry button runs the same network check again, and
 * onDestroyView cancels the pending request.
 */
package app.ui.showme;

import app.api.ApiRepository;
import app.ui.base.BaseFragment;
import app.constants.AppConstants;
import app.floating.AndroidUtils;
import app.ui.adapter.FragmentTabAdapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import org.zenvenix.player.R;
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment;
import org.zenvenix.player.restapi.model.TourApiResponse;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.player.util.CommonUtil;
import org.zenvenix.player.util.PlayerNonSwipeableViewPager;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressLint("ValidFragment")
public class ShowMeTabFragment extends BaseFragment {
    /**
     * Set to the hosting activity in onCreateView and used for inflating tab views, reading
     * resources and the network check. It is null before that.
     */
    public Context context;
    private String tourId;
    private String tourTitle;
    private Toolbar toolbar;
    private AppCompatTextView toolbarTitle;
    private FragmentTabAdapter pagerAdapter;
    private ProgressBar progressBar;
    private TabLayout tabLayout;
    private PlayerNonSwipeableViewPager viewPager;
    private ApiRepository tourRepository;
    private ConstraintLayout noInternetLayout;
    private AppCompatButton retryButton;
    private AppSessionManager sessionManager;
    /**
     * Read from the session user in onCreateView. It is appended to the tour's video URL and
     * handed to SlideshowFragment along with the steps.
     */
    private String cdnSignature;
    /**
     * Holds only the most recent loadTour request, so that onDestroyView can cancel it.
     */
    private Subscription tourSubscription;
    /**
     * Index 0 is the video tab and 1 the slideshow tab. createTabView reads this array,
     * selectedTabIcons and tabLabels with one index, so the three must keep the same order and
     * length.
     */
    private int[] unselectedTabIcons = new int[]{
            R.drawable.ipsdk_ic_video_ic,
            R.drawable.ipsdk_ic_slideshow_ic
    };
    private int[] selectedTabIcons = new int[]{
            R.drawable.ic_ipsdk_ic_video_selected,
            R.drawable.ic_ipsdk_ic_slideshow_selected,
    };
    private int tabLabels[] = {
            R.string.video,
            R.string.slidshow
    };

    /**
     * tourId must be a decimal integer string. showTabs passes it to Integer.parseInt, which
     * throws NumberFormatException for anything else. Both are kept in the arguments, so a
     * fragment the system recreates through the no-argument constructor gets them back.
     */
    @SuppressLint("ValidFragment")
    public ShowMeTabFragment(String tourId, String tourTitle) {
        Bundle arguments = new Bundle();
        arguments.putString("tour_id", tourId);
        arguments.putString("tour_title", tourTitle);
        setArguments(arguments);
    }

    /**
     * Leaves the arguments unset, so onCreateView's requireArguments call throws
     * IllegalStateException unless arguments are set before the view is created.
     */
    public ShowMeTabFragment() {
    }

    /**
     * Hides the tabs, pager and spinner. setOnClickListener replaces any earlier listener, so
     * repeated calls still leave a single Retry action.
     */
    private void showNoInternetView() {
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        retryButton.setOnClickListener(v -> checkConnectionAndLoad());
    }

    /**
     * Same branch as the end of onCreateView, reached from Retry. With no network it returns to
     * the no-internet view; otherwise it sets up the tabs and sends a fresh request.
     */
    private void checkConnectionAndLoad() {
        if (!AndroidUtils.isNetworkAvailable(context)) {
            showNoInternetView();
        } else {
            showTabs();
        }
    }

    /**
     * The spinner stays visible until loadTour answers. A fresh adapter is created on every call.
     */
    private void showTabs() {
        progressBar.setVisibility(View.VISIBLE);
        noInternetLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager.setVisibility(View.VISIBLE);
        // Must exist before loadTour answers, because the no-video branch in onSuccess uses
        // pagerAdapter without a null check.
        pagerAdapter = new FragmentTabAdapter(getChildFragmentManager());
        viewPager.setPagingEnabled(false);
        // A limit of 3 exceeds the two pages, so both page fragments stay created while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.ilsdk_colorPrimary));
        loadTour(Integer.parseInt(this.tourId));

        // Keeps the custom tab views in step with the current page: onPageSelected redraws both
        // tabs for the new position.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupToolbar() {
        // Hides the activity's own action bar so this fragment's toolbar takes its place.
        // requireNonNull throws NullPointerException when the AppCompatActivity has no support
        // action bar.
        if (getActivity() instanceof AppCompatActivity) {
            Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).hide();
        }
        toolbarTitle.setText(this.tourTitle);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.ipsdk_ic_back_arrow));
        // The back arrow pops the top entry of the activity's fragment back stack.
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
    }

    /**
     * Rebuilds both custom tab views rather than restyling them. The tab at position gets the
     * selected icon and primary text color, and the other tab gets the unselected look. For
     * example, selectTab(1) gives tab 0 the plain video icon and tab 1 the selected slideshow
     * icon. Both tabs must exist, since getTabAt returns null past the end and the next call would
     * throw.
     */
    private void selectTab(int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        // With a null parent, createTabView returns a detached view, which setCustomView then
        // places in the tab.
        tab.setCustomView(createTabView(0, null, (position == 0)));

        TabLayout.Tab tab1 = tabLayout.getTabAt(1);
        tab1.setCustomView(createTabView(1, null, (position == 1)));
    }

    private TabLayout.OnTabSelectedListener createTabSelectedListener(ViewPager pager) {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    if (tabLayout != null && tabLayout.getTabCount() > tab.getPosition()) {
                        pager.setCurrentItem(tab.getPosition());
                        removeTabView(tab.getPosition());
                        TabLayout.Tab selectedTab = tabLayout.getTabAt(tab.getPosition());
                        if (selectedTab != null && tabLayout != null) {
                            View customView = selectedTab.getCustomView();
                            if (customView != null) {
                                ViewParent parent = customView.getParent();
                                selectedTab.setCustomView(createTabView(tab.getPosition(), (ViewGroup) parent, true));
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tabLayout != null && tabLayout.getTabCount() > tab.getPosition()) {
                    removeTabView(tab.getPosition());
                    TabLayout.Tab unselectedTab = tabLayout.getTabAt(tab.getPosition());
                    if (unselectedTab != null) {
                        View customView = unselectedTab.getCustomView();
                        if (customView != null) {
                            ViewParent parent = customView.getParent();
                            unselectedTab.setCustomView(createTabView(tab.getPosition(), (ViewGroup) parent, false));
                        }
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
    }

    /**
     * The request runs on a new thread, and results are delivered on the main thread because the
     * callbacks touch views; the request is cancelled when the view is destroyed. Nothing happens
     * if tourRepository is null.
     */
    private void loadTour(int tourId) {
        if (tourRepository != null) {
            tourSubscription = tourRepository.getTours(String.valueOf(tourId))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<TourApiResponse>() {
                        @Override
                        public void onSuccess(TourApiResponse response) {
                            // A server error arrives here as a reply with no data.
                            if (response == null || response.data == null) {
                                showNoInternetView();
                                return;
                            }
                            // A video page with a real URL is built only when media_files is
                            // non-empty and its first entry has a video. A null media_files list
                            // throws NullPointerException here.
                            if (response.data.tour.media_files.size() > 0 && response.data.tour.media_files.get(0).video != null) {
                                tabLayout.setVisibility(View.VISIBLE);
                                viewPager.setVisibility(View.VISIBLE);
                                // When pagerAdapter is null, nothing in this branch runs and the
                                // spinner stays visible.
                                if (pagerAdapter != null) {
                                    pagerAdapter.clearAll();
                                    // video is non-null here, so for a video address v and
                                    // cdnSignature s, url is v followed directly by s.
                                    String url = response.data.tour.media_files.get(0).video != null ?
                                            response.data.tour.media_files.get(0).video + cdnSignature : null;
                                    PlayerVideoFragment playerVideoFragment = PlayerVideoFragment.newInstance();
                                    playerVideoFragment.setTourData(context, response.data.tour, url);
                                    pagerAdapter.addFragment("", playerVideoFragment);
                                    pagerAdapter.addFragment("", SlideshowFragment.newInstance(response.data.tour.steps, cdnSignature, 0, null));
                                    // setAdapter makes the pager read the two new pages, and
                                    // setupWithViewPager then rebuilds the tabs from the adapter.
                                    // The tab titles are empty, so selectTab supplies the label
                                    // and icon views.
                                    viewPager.setAdapter(pagerAdapter);
                                    tabLayout.setupWithViewPager(viewPager);
                                    progressBar.setVisibility(View.GONE);
                                    viewPager.setCurrentItem(0);
                                    selectTab(0);
                                }
                            } else {
                                pagerAdapter.clearAll();
                                tabLayout.setVisibility(View.VISIBLE);
                                viewPager.setVisibility(View.VISIBLE);
                                PlayerVideoFragment playerVideoFragment = PlayerVideoFragment.newInstance();
                                // no_url goes where a URL would go (the same text as
                                // AppConstants.noUrlKey), because this tour's first media file has
                                // no video.
                                playerVideoFragment.setTourData(context, response.data.tour, "no_url");
                                pagerAdapter.addFragment("", playerVideoFragment);
                                pagerAdapter.addFragment("", SlideshowFragment.newInstance(response.data.tour.steps, cdnSignature, 0, null));
                                viewPager.setAdapter(pagerAdapter);
                                tabLayout.setupWithViewPager(viewPager);
                                progressBar.setVisibility(View.GONE);
                                // Without a video, the slideshow tab at index 1 is styled as
                                // selected and shown.
                                selectTab(1);
                                viewPager.setCurrentItem(1);
                            }
                            // Unpublished tours: block touches on the first tab
                            if (!response.data.tour.is_published.equals(AppConstants.flagOne)) {
                                // TabLayout's first child is its tab strip, and the strip's child
                                // 0 is the video tab. A touch listener that returns true consumes
                                // every event, so that tab cannot be tapped. is_published must be
                                // non-null, or equals throws NullPointerException.
                                LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
                                tabStrip.getChildAt(0).setOnTouchListener((v, event) -> true);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Errors are logged only in debug builds. The spinner gives way to
                            // the no-internet view, whose Retry loads the tour again.
                            if (CommonUtil.DEBUG) {
                                Log.e("Error", "Error : " + error.getMessage());
                            }
                            showNoInternetView();
                        }
                    });
        }
    }

    /**
     * index must be 0 or 1 to fit the icon and label arrays. When parent is non-null, inflate
     * attaches the layout to it and returns parent itself. When parent is null, the new layout is
     * returned unattached.
     */
    public View createTabView(int index, ViewGroup parent, boolean isSelected) {
        View tabView = LayoutInflater.from(context).inflate(R.layout.ipsdk_home_custom_tab, parent);
        AppCompatTextView tabName = tabView.findViewById(R.id.tab_name);
        AppCompatImageView tabImageView = tabView.findViewById(R.id.tab_icon);
        // For example, index 1 with isSelected true shows the slideshow label, the selected
        // slideshow icon and the primary color. isSelected false gives the plain icon and the
        // primary text color.
        tabName.setText(tabLabels[index]);
        Drawable icon = context.getResources().getDrawable(isSelected ? selectedTabIcons[index] : unselectedTabIcons[index]);
        tabName.setTextColor(context.getResources().getColor(isSelected ? R.color.ilsdk_colorPrimary : R.color.ilsdk_primary_text_color));
        tabImageView.setImageDrawable(icon);

        return tabView;
    }

    public void removeTabView(Integer index) {
        TabLayout.Tab tabAt = this.tabLayout.getTabAt(index);
        if (tabAt != null) {
            View customView = tabAt.getCustomView();
            if (customView != null) {
                ViewParent parent = customView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(customView);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getActivity returns null when the fragment is not attached, and every later use of
        // context depends on this value.
        context = getActivity();
        tourId = requireArguments().getString("tour_id");
        tourTitle = requireArguments().getString("tour_title");
        sessionManager = new AppSessionManager(context);
        // Read once per view creation, so a later change to the session's signature takes effect
        // only when the view is created again.
        cdnSignature = sessionManager.getUser().getCdnSignature();
        View view = inflater.inflate(R.layout.ipsdk_player_showme_fragment, container, false);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.masterViewPager);
        retryButton = view.findViewById(R.id.bt_no_internet_retry);
        noInternetLayout = view.findViewById(R.id.view_no_internet);
        progressBar = view.findViewById(R.id.spinnerVideoDetails);
        toolbar = view.findViewById(R.id.toolbar);
        toolbarTitle = view.findViewById(R.id.tv_toolbar_title);
        // Must be set before showTabs below, because loadTour does nothing when tourRepository is
        // null.
        tourRepository = ApiRepository.getInstance(context);
        // Runs after the toolbar views and tourTitle are bound, since it writes to them.
        setupToolbar();

        if (!AndroidUtils.isNetworkAvailable(context)) {
            showNoInternetView();
        } else {
            showTabs();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // tourSubscription is null when loadTour never ran, for example when the view opened
        // offline. Unsubscribing stops onSuccess and onError from touching views of the destroyed
        // layout.
        if (tourSubscription != null) {
            tourSubscription.unsubscribe();
        }
    }

}
