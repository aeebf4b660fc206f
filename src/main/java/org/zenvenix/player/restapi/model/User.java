/*
 * Models a signed-in user that Gson fills from JSON through the SerializedName keys and that is
 * passed between Android components as a Parcelable. The Parcel constructor and writeToParcel read
 * and write the same fields in the same order, with organization last, and CREATOR hands incoming
 * Parcel data to that constructor. getAppRole derives a per-application role from original_role
 * and the appAccess list, and the remaining methods are plain accessors. Gson matches fields that
 * have no SerializedName under their own names.
 */
package org.zenvenix.player.restapi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User implements Parcelable {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("user_email")
    private String userEmail;
    @SerializedName("user_key")
    private String userKey;
    @SerializedName("image_id")
    private String imageId;
    @SerializedName("is_suspend")
    private String isSuspend;
    @SerializedName("settings")
    private String settings;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("is_verified")
    private String isVerified;
    @SerializedName("creation_date")
    private String creationDate;
    @SerializedName("modification_date")
    private String modificationDate;
    @SerializedName("relation_id")
    private String relationId;

    /**
     * Has no SerializedName, so Gson maps it under the key original_role; getAppRole reads this
     * field, not role.
     */
    private String original_role;
    @SerializedName("role")
    private String role;

    @SerializedName("organization_id")
    private String organizationId;
    @SerializedName("org_role_id")
    private String orgRoleId;
    @SerializedName("refreshtoken")
    private String refreshtoken;

    /**
     * Gson needs a JSON number for these ints; a missing key leaves 0.
     */
    @SerializedName("keep_login")
    private int keepLogin;
    @SerializedName("is_paid")
    private int isPaid;
    @SerializedName("mandatory_pass_change")
    private int mandatoryPassChange;
    /**
     * Application ids that getAppRole checks with contains to decide between owner and creator.
     */
    @SerializedName("app_access")
    private List<String> appAccess;
    @SerializedName("organization")
    private Organization organization;
    @SerializedName("cdn_signature")
    private String cdnSignature;
    @SerializedName("cdn_signature_expiry")
    private int cdnSignatureExpiry;
    @SerializedName("accesstoken")
    private String accesstoken;

    /**
     * The order must match writeToParcel exactly: strings through refreshtoken, three ints, the
     * string list, cdnSignature, the expiry int, accesstoken, the four fields declared at the end
     * of the class, then organization. A field added to only one of the two methods shifts every
     * later value.
     */
    public User(Parcel parcel) {
        userId = parcel.readString();
        firstName = parcel.readString();
        lastName = parcel.readString();
        userEmail = parcel.readString();
        userKey = parcel.readString();
        imageId = parcel.readString();
        isSuspend = parcel.readString();
        settings = parcel.readString();
        imageUrl = parcel.readString();
        isVerified = parcel.readString();
        creationDate = parcel.readString();
        modificationDate = parcel.readString();
        relationId = parcel.readString();
        original_role = parcel.readString();
        role = parcel.readString();
        organizationId = parcel.readString();
        orgRoleId = parcel.readString();
        refreshtoken = parcel.readString();
        keepLogin = parcel.readInt();
        isPaid = parcel.readInt();
        mandatoryPassChange = parcel.readInt();
        // createStringArrayList is the reader paired with writeStringList; a null list written
        // there comes back as null.
        appAccess = parcel.createStringArrayList();
        cdnSignature = parcel.readString();
        cdnSignatureExpiry = parcel.readInt();
        accesstoken = parcel.readString();
        email = parcel.readString();
        password = parcel.readString();
        name = parcel.readString();
        handle = parcel.readString();
        // Read last because writeToParcel writes it last; the class loader lets the Parcel resolve
        // the Organization class.
        organization = parcel.readParcelable(Organization.class.getClassLoader());
    }

    public String getOriginal_role() {
        return original_role;
    }

    public void setOriginal_role(String original_role) {
        this.original_role = original_role;
    }

    /**
     * Only the role app_admin is remapped. It becomes owner when app_id is in a non-empty
     * appAccess, and creator otherwise. For example, with appAccess ["12", "34"], app_id "34"
     * gives owner and "56" gives creator, and a null or empty appAccess always gives creator. Any
     * other original_role, including null, is returned unchanged for every app_id.
     */
    public String getAppRole(String app_id) {
        if ("app_admin".equals(original_role)) {
            if (appAccess != null && appAccess.size() > 0) {
                if (appAccess.contains(app_id)) {
                    return "owner";
                } else {
                    return "creator";
                }
            } else {
                return "creator";
            }
        }
        return original_role;
    }

    /**
     * Android finds this static field by name to rebuild users from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors the Parcel constructor field for field; flags are passed on to Organization's own
     * writeToParcel through writeParcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(userEmail);
        dest.writeString(userKey);
        dest.writeString(imageId);
        dest.writeString(isSuspend);
        dest.writeString(settings);
        dest.writeString(imageUrl);
        dest.writeString(isVerified);
        dest.writeString(creationDate);
        dest.writeString(modificationDate);
        dest.writeString(relationId);
        dest.writeString(original_role);
        dest.writeString(role);
        dest.writeString(organizationId);
        dest.writeString(orgRoleId);
        dest.writeString(refreshtoken);
        dest.writeInt(keepLogin);
        dest.writeInt(isPaid);
        dest.writeInt(mandatoryPassChange);
        dest.writeStringList(appAccess);
        dest.writeString(cdnSignature);
        dest.writeInt(cdnSignatureExpiry);
        dest.writeString(accesstoken);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeString(handle);
        dest.writeParcelable(organization, flags);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * role is a separate value from original_role, and getAppRole does not consult it.
     */
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getRefreshtoken() {
        return refreshtoken;
    }

    public void setRefreshtoken(String refreshtoken) {
        this.refreshtoken = refreshtoken;
    }

    public Organization getOrganization() {
        return organization;
    }

    public String getCdnSignature() {
        return cdnSignature;
    }

    public void setCdnSignature(String cdnSignature) {
        this.cdnSignature = cdnSignature;
    }

    public void setCdnSignatureExpiry(int cdnSignatureExpiry) {
        this.cdnSignatureExpiry = cdnSignatureExpiry;
    }

    public int getCdnSignatureExpiry() {
        return cdnSignatureExpiry;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gson reads this from either name or fullName and always writes it back as name.
     */
    @SerializedName(value = "name", alternate =
            {"fullName"})
    private String name;
    /**
     * These three have no SerializedName, so Gson matches them under their field names; they are
     * still parceled with the rest.
     */
    private String email;
    private String password;
    private String handle;

}
