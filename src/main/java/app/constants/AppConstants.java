/*
 * Holds the app's shared constants: bundle and intent keys, broadcast action names, event names,
 * media and step type strings, activity request codes, limits and server addresses. Almost every
 * field is a plain literal. Only the analytics addresses are computed, from serverRoot, when the
 * class loads. A static final field set from a literal is a compile-time constant, which javac
 * copies into each class that reads it, so changing one needs those classes rebuilt. The fields
 * without final, and those built from serverRoot, are read from this class at run time instead.
 */
package app.constants;

public class AppConstants {

    public static final boolean DEBUG_ENABLED = true;
    /**
     * Not final, so this tag is read from this class at run time and can be reassigned. The same
     * holds for the other non-final tags, event names and keys further down.
     */
    public static String contentBottomSheetTag = "contentBottomSheet";
    public static String deleteBottomSheetTag = "deleteBottomSheet";
    public static final String progressKey = "progress";
    public static final String noInternetMessage = "No internet connection please try again.";
    public static final float defaultAlpha = 1.0F;
    public static final String findImageUrl = "https://cv-api.example/cv/v2/findImage";
    public static final String mobileType = "mobile";
    public static final String tokenKey = "token";
    public static final String emailIdKey = "email_id";
    public static final String pptType = "ppt";
    public static final String videoType = "video";
    public static final String miShowmePlayEvent = "mi_showme_play";
    public static final String miGuidePlayEvent = "mi_guide_play";
    public static final String miSearchEvent = "mi_search";
    public static final String httpsPrefix = "https://";
    public static final String httpPrefix = "http://";
    public static final String secureUrlPrefix = "https://";
    public static final String platformAndroid = "Android";
    public static final String playerVersionPrefix = "mgMobAndroidPlayer_v";
    public static final String sdkVersion = "1.0";
    public static final String panelType = "panel";
    /**
     * Root of every server address (API, analytics, CDN), read once from the system property
     * zenvenix.server.root (ending in "/"). When it is unset, each address keeps its default host.
     */
    public static final String serverRoot = System.getProperty("zenvenix.server.root");
    /**
     * Computed once, when the class loads. With serverRoot set to R/ (ending in a slash) this
     * becomes R/analytics/, and the push address below becomes R/analytics/event/v1/push/. Without
     * the trailing slash the pieces run together. serverRoot must stay declared above this line,
     * because static fields initialise in textual order and javac rejects a simple-name read
     * before the declaration.
     */
    private static final String analyticsRoot = serverRoot == null ? "https://analytics.example/" : serverRoot + "analytics/";
    public static final String clientRegisterUrl = analyticsRoot + "event/v1/client/register/";
    public static final String clientSecretUrl = analyticsRoot + "event/v1/client/secret/";
    public static final String pushEventUrl = analyticsRoot + "event/v1/push/";
    public static final String space = " ";
    /**
     * String flags, not booleans: "1" means true and "0" false. flagOne and oneValue hold the same
     * "1", and ShowMeTabFragment tests a tour's is_published field against flagOne.
     */
    public static final String flagTrue = "1";
    public static final String flagFalse = "0";
    public static final String categoryIdKey = "category_id";
    public static final String categoryTitleKey = "category_title";
    /**
     * ShowMeTabFragment stores and reads its arguments under the literals tour_id and tour_title.
     * These equal tourIdKey and tourTitleKey, but editing the values here does not change that
     * fragment.
     */
    public static final String tourIdKey = "tour_id";
    public static final String isPublishedKey = "is_published";
    public static final String tourTitleKey = "tour_title";
    public static final String titleKey = "title";
    public static final String userIdKey = "user_id";
    public static final String typeKey = "type";
    public static final String categoryListKey = "category_list";
    public static final String categoryDataKey = "category_data";
    public static final String categoryListResponseKey = "category_list_response";
    public static final String updateCategoryDataAction = "update_category_data";
    public static final String tourListResponseKey = "tour_list_response";
    public static final String updateTourDataAction = "update_tour_data";
    public static final String tourPublishedCountKey = "tour_published_count";
    public static final String stepCountKey = "step_count";
    public static final String tourKey = "tour";
    public static final String parentIdKey = "parent_id";
    public static final String positionKey = "position";
    public static final String userKey = "user";
    public static final String dualAuthEnableKey = "dual_auth_enable";
    public static final String creatorKey = "creator";
    public static final String ownerKey = "owner";
    public static final String appAdminKey = "app_admin";
    public static final String userRoleKey = "user";
    public static final String organizationKey = "organization";
    public static final int maxItemCount = 100;
    public static final int maxItemCountLarge = 250;
    public static final String eventCaptureSteps = "event_capture_steps";
    public static final String eventEventKey = "event_event";
    public static final String eventPlayInlineGuide = "event_play_inline_guide";
    public static final String navigationTypeKey = "navigation_type";
    public static final String eventDataKey = "event_data";
    public static final String navigateToEditStepAction = "navigate_to_edit_step";
    public static final String navigateToStepListAction = "navigate_to_step_list";
    public static final String updateCategoryListAction = "update_category_list";
    public static final String addCategoryListAction = "add_category_list";
    public static final String refreshCategoryListAction = "refresh_category_list";
    public static final String updateCategoryTitleAction = "update_category_title";
    public static final String isFromEditKey = "is_from_edit";
    public static final String updateTourListAction = "update_tour_list";
    public static final String addTourListAction = "add_tour_list";
    public static final String maleVoiceName = "Benjamin";
    public static final String femaleVoiceName = "Zira";
    public static final String defaultLocale = "en-US";
    public static final String videoSettingsKey = "video_settings";
    public static final String firstSlideImgKey = "first_slide_img";
    public static final String lastSlideImgKey = "last_slide_img";
    public static final String firstSlideTextKey = "first_slide_text";
    public static final String lastSlideTextKey = "last_slide_text";
    public static final String firstSlideKey = "first_slide";
    public static final String lastSlideKey = "last_slide";
    public static final String updateTourPublishAction = "update_tour_publish";
    public static final String updateTourUnlockAction = "update_tour_unlock";
    public static final String tourIsLockKey = "tour_is_lock";
    public static final String tourIsPublishedKey = "tour_is_published";
    public static final String updateTourUnlockNotifyAction = "update_tour_unlock_notify";
    public static final String updateTourPublishNotifyAction = "update_tour_publish_notify";
    public static final String tourIsUnlockKey = "tour_is_unlock";
    public static final String hasTourKey = "has_tour";
    public static final String hasTourTagKey = "has_tour_tag";
    public static final String hasChildKey = "has_child";
    public static final String hasChildTagKey = "has_child_tag";
    /**
     * Request codes for activity results. All of them stay below 65536, the 16-bit range
     * FragmentActivity accepts for codes passed to startActivityForResult.
     */
    public static final int requestCodeCamera = 4989;
    public static final int requestCodeGallery = 4988;
    public static final int requestCodeStorage = 4987;
    public static final int requestCodeAudio = 4987;
    public static String tooltipTag = "ipsdk_tooltip_tag";
    public static String appStatusEvent = "event_ipsdk_app_status";
    public static String updateScreenEvent = "event_ipsdk_update_screen";
    public static String forceUpdateScreenEvent = "event_ipsdk_force_update_screen";
    public static String isAppVisibleKey = "is_app_visible";
    public static final String callCreatorActivityAction = "call_creator_Activity";
    public static String stopServiceAction = "stop_service";
    public static final String stepIdKey = "step_id";
    public static final String stepOrderKey = "step_order";
    public static final String jsonType = "json";
    /**
     * TourStepsPagerAdapter compares step_type with the literal video, which equals both videoType
     * and videoStepType. videoMediaKind holds the same text.
     */
    public static final String videoStepType = "video";
    public static String screenImageKey = "screen_image";
    public static String stepImageKey = "step_image";
    public static final String mobileAndroidType = "mobile_android";
    public static final String miLogoutEvent = "mi_logout";
    public static final String inlineType = "inline";
    public static final String messageType = "message";
    public static final String imageType = "image";
    public static final String stepTypeKey = "step_type";
    public static final String topPosition = "top";
    public static final String bottomPosition = "bottom";
    public static final String stepDataKey = "step_data";
    public static final int requestCodeCrop = 1102;
    public static final String packagePrefix = "package:";
    public static final int requestCodeFilePick = 1011;
    public static final String croppedSuffix = "_cropped";
    public static final String imageStepDataKey = "image_step_data";
    public static final int requestCodeRecord = 4001;
    public static final String imageMediaType = "image";
    public static final String videoMediaKind = "video";
    public static final String audioMediaType = "audio";
    public static final String shapeListKey = "shapeList";
    public static final int shapeLimit = 50;
    public static final String shapesKey = "shapes";
    public static final String stepSettingsKey = "step_settings";
    /**
     * Ordered from smallest to largest, so an index from 0 to 3 picks a label. Any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] fontSizeLabels = {"Small", "Normal", "Large", "Huge"};
    public static final String flagOne = "1";
    public static final String mp4MimeType = "video/mp4";
    public static final String isSearchViewKey = "is_serch_view";
    public static final String androidKey = "android";
    public static final int maxRetryCount = 5;
    public static final int pageLimit = 100;
    public static final String zeroValue = "0";
    public static final String oneValue = "1";
    public static final int thumbnailSize = 200;
    /**
     * Same text that ShowMeTabFragment passes where a video URL would go when a tour's first media
     * file has no video. That fragment writes the literal, not this field.
     */
    public static final String noUrlKey = "no_url";
    /**
     * 2000 milliseconds, that is, two seconds.
     */
    public static final long splashDelayMillis = 2000;
    public static final String dontShowAgainKey = "dont_show_again";
    public static final String watchLaterKey = "watch_later";
    public static final String overlayGuideKey = "overlay_guide";

}
