/*
 * Organization record filled by Gson from JSON and passed between Android components as a
 * Parcelable. Most fields map to JSON keys through annotations. The Parcel constructor and
 * writeToParcel copy a subset of the fields in one fixed order, writing nullable Booleans as
 * single bytes and string lists with the Parcel list helpers. customDomain, quarters,
 * shareChannelsEnabled and applications are not written, so an Organization rebuilt from a Parcel
 * has them null. Any field added to or moved in writeToParcel must change at the same place in the
 * constructor.
 */
package org.zenvenix.player.restapi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Organization implements Parcelable {

    /**
     * Public fields are set by Gson and then read and written directly by callers; no getters or
     * setters guard them.
     */
    @SerializedName("organization_id")
    public String organizationId;

    @SerializedName("name")
    public String name;

    @SerializedName("about")
    public String about;

    @SerializedName("image_id")
    public String imageId;

    @SerializedName("orgkey")
    public String orgkey;

    @SerializedName("bucket")
    public String bucket;

    @SerializedName("settings")
    public String settings;

    @SerializedName("is_active")
    public String isActive;

    @SerializedName("creation_date")
    public String creationDate;

    @SerializedName("modification_date")
    public String modificationDate;

    @SerializedName("is_verified")
    public String isVerified;

    @SerializedName("is_suspend")
    public String isSuspend;

    @SerializedName("image_path")
    public String imagePath;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("role")
    public String role;

    /**
     * As a primitive int, a missing id key leaves 0 rather than null, and it crosses the Parcel
     * through writeInt and readInt.
     */
    @SerializedName("id")
    public int id;

    @SerializedName("description")
    public String description; // organization description

    @SerializedName("isOpen")
    public Boolean isOpen;

    @SerializedName("isRegistrable")
    public Boolean isRegistrable;

    @SerializedName("bannerUrl")
    public String bannerUrl;

    @SerializedName("coBrandingLogo")
    public String coBrandingLogo;

    @SerializedName("hostName")
    public String hostName;

    @SerializedName("homePage")
    public String homePage;

    @SerializedName("showSubBrandOnLogin")
    public Boolean showSubBrandOnLogin;

    @SerializedName("showOnboarding")
    public Boolean showOnboarding;

    /**
     * Declared as Object, so Gson fills it with whatever JSON type arrives, such as a string,
     * number, map or list; the same holds for shareChannelsEnabled and the elements of quarters.
     */
    @SerializedName("customDomain")
    public Object customDomain;

    @SerializedName("quarters")
    public List<Object> quarters = null;

    @SerializedName("isOnboardingConfigurable")
    public Boolean isOnboardingConfigurable;

    @SerializedName("enableRoleBasedAuthorization")
    public Boolean enableRoleBasedAuthorization;

    @SerializedName("shareChannelsEnabled")
    public Object shareChannelsEnabled;

    @SerializedName("onboardingStepsNames")
    public List<String> onboardingStepsNames = null;

    @SerializedName("enableAnalyticsReporting")
    public Boolean enableAnalyticsReporting;

    @SerializedName("currentTodaysLearning")
    public String currentTodaysLearning;

    @SerializedName("readableCardTypes")
    public List<String> readableCardTypes = null;

    @SerializedName("fromAddress")
    public String fromAddress;

    @SerializedName("memberPay")
    public Boolean memberPay;

    /**
     * Kept as a raw string; nothing in this class parses it.
     */
    @SerializedName("admin_settings")
    public String adminSettings;

    /**
     * Filled only by Gson; writeToParcel leaves it out.
     */
    @SerializedName("applications")
    public List<ApplicationData> applications;

    /**
     * Reads values in exactly the order writeToParcel writes them. A Parcel has no keys, so a
     * mismatch in order or type shifts every later read into the wrong field.
     */
    public Organization(Parcel parcel) {
        organizationId = parcel.readString();
        name = parcel.readString();
        about = parcel.readString();
        imageId = parcel.readString();
        orgkey = parcel.readString();
        bucket = parcel.readString();
        settings = parcel.readString();
        isActive = parcel.readString();
        creationDate = parcel.readString();
        modificationDate = parcel.readString();
        isVerified = parcel.readString();
        isSuspend = parcel.readString();
        imagePath = parcel.readString();
        imageUrl = parcel.readString();
        role= parcel.readString();
        id = parcel.readInt();
        description = parcel.readString();
        // Byte 0 restores null and byte 1 restores true; any other byte gives false, and
        // writeToParcel sends 2 for false. For example, isOpen false is written as 2 and read back
        // as 2 == 1, which is false.
        byte tmpIsOpen = parcel.readByte();
        isOpen = tmpIsOpen == 0 ? null : tmpIsOpen == 1;
        byte tmpIsRegistrable = parcel.readByte();
        isRegistrable = tmpIsRegistrable == 0 ? null : tmpIsRegistrable == 1;
        bannerUrl = parcel.readString();
        coBrandingLogo = parcel.readString();
        hostName = parcel.readString();
        homePage = parcel.readString();
        byte tmpShowSubBrandOnLogin = parcel.readByte();
        showSubBrandOnLogin = tmpShowSubBrandOnLogin == 0 ? null : tmpShowSubBrandOnLogin == 1;
        byte tmpShowOnboarding = parcel.readByte();
        showOnboarding = tmpShowOnboarding == 0 ? null : tmpShowOnboarding == 1;
        byte tmpIsOnboardingConfigurable = parcel.readByte();
        isOnboardingConfigurable = tmpIsOnboardingConfigurable == 0 ? null : tmpIsOnboardingConfigurable == 1;
        byte tmpEnableRoleBasedAuthorization = parcel.readByte();
        enableRoleBasedAuthorization = tmpEnableRoleBasedAuthorization == 0 ? null : tmpEnableRoleBasedAuthorization == 1;
        // createStringArrayList returns null for a list that was written as null, so an absent
        // list comes back as null rather than empty.
        onboardingStepsNames = parcel.createStringArrayList();
        byte tmpEnableAnalyticsReporting = parcel.readByte();
        enableAnalyticsReporting = tmpEnableAnalyticsReporting == 0 ? null : tmpEnableAnalyticsReporting == 1;
        currentTodaysLearning = parcel.readString();
        readableCardTypes = parcel.createStringArrayList();
        fromAddress = parcel.readString();
        byte tmpMemberPay = parcel.readByte();
        memberPay = tmpMemberPay == 0 ? null : tmpMemberPay == 1;
        adminSettings = parcel.readString();
    }

    /**
     * Lets Android rebuild Organization objects and arrays from a Parcel; createFromParcel hands
     * off to the Parcel constructor.
     */
    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; flags are ignored.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(organizationId);
        parcel.writeString(name);
        parcel.writeString(about);
        parcel.writeString(imageId);
        parcel.writeString(orgkey);
        parcel.writeString(bucket);
        parcel.writeString(settings);
        parcel.writeString(isActive);
        parcel.writeString(creationDate);
        parcel.writeString(modificationDate);
        parcel.writeString(isVerified);
        parcel.writeString(isSuspend);
        parcel.writeString(imagePath);
        parcel.writeString(imageUrl);
        parcel.writeString(role);
        parcel.writeInt(id);
        parcel.writeString(description);
        // Encodes each nullable Boolean as one byte, null as 0, true as 1 and false as 2, so null
        // survives the round trip.
        parcel.writeByte((byte) (isOpen == null ? 0 : isOpen ? 1 : 2));
        parcel.writeByte((byte) (isRegistrable == null ? 0 : isRegistrable ? 1 : 2));
        parcel.writeString(bannerUrl);
        parcel.writeString(coBrandingLogo);
        parcel.writeString(hostName);
        parcel.writeString(homePage);
        parcel.writeByte((byte) (showSubBrandOnLogin == null ? 0 : showSubBrandOnLogin ? 1 : 2));
        parcel.writeByte((byte) (showOnboarding == null ? 0 : showOnboarding ? 1 : 2));
        parcel.writeByte((byte) (isOnboardingConfigurable == null ? 0 : isOnboardingConfigurable ? 1 : 2));
        parcel.writeByte((byte) (enableRoleBasedAuthorization == null ? 0 : enableRoleBasedAuthorization ? 1 : 2));
        parcel.writeStringList(onboardingStepsNames);
        parcel.writeByte((byte) (enableAnalyticsReporting == null ? 0 : enableAnalyticsReporting ? 1 : 2));
        parcel.writeString(currentTodaysLearning);
        parcel.writeStringList(readableCardTypes);
        parcel.writeString(fromAddress);
        parcel.writeByte((byte) (memberPay == null ? 0 : memberPay ? 1 : 2));
        parcel.writeString(adminSettings);
    }
}
