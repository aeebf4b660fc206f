/*
 * Declares the Retrofit HTTP endpoints the app calls: sign-in variants, sign-out, OTP verification
 * and resend, token refresh, application and tour listings, organization data, CDN signatures,
 * analytics pushes and raw URL fetches. Each method only builds a Retrofit Call, and nothing goes
 * over the network until the caller executes or enqueues it. Paths that begin with "/" resolve
 * against the root of the base URL's host. The signin and signout paths, which have no leading
 * slash, resolve relative to the base URL's own path. The methods without a path take their full
 * target URL as an argument at call time.
 */
package app.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.zenvenix.player.restapi.model.AllApplicationApiResponse;
import org.zenvenix.player.restapi.model.ApplicationResponse;
import org.zenvenix.player.restapi.model.CDNSignatureResponse;
import org.zenvenix.player.restapi.model.CategoryResponse;
import org.zenvenix.player.restapi.model.ClientSecretApiResponse;
import org.zenvenix.player.restapi.model.ClientSecretBody;
import org.zenvenix.player.restapi.model.LogInBody;
import org.zenvenix.player.restapi.model.LogInOtpVerifyBody;
import org.zenvenix.player.restapi.model.LogInResendOtpVerifyBody;
import org.zenvenix.player.restapi.model.LogInResponse;
import org.zenvenix.player.restapi.model.LogoutResponse;
import org.zenvenix.player.restapi.model.OrgJsonResponse;
import org.zenvenix.player.restapi.model.PushClientApiResponse;
import org.zenvenix.player.restapi.model.RegisterClientApiResponse;
import org.zenvenix.player.restapi.model.SSOLoginBody;
import org.zenvenix.player.restapi.model.TokenApiResponse;
import org.zenvenix.player.restapi.model.TourApiResponse;
import org.zenvenix.player.restapi.model.TourListResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {
    /**
     * Used for plain credential sign-in; loginWithEdcast and loginWithKeyservices return the same
     * LogInResponse type, so callers can handle all three results alike.
     */
    @POST("v3/user/signin")
    Call<LogInResponse> login(@Body LogInBody body);

    @POST("v3/user/signout")
    Call<LogoutResponse> logout();

    @POST("v3/user/signin/edcast")
    Call<LogInResponse> loginWithEdcast(@Body SSOLoginBody body);

    @POST("v3/user/keyservices/signin")
    Call<LogInResponse> loginWithKeyservices(@Body LogInBody body);

    @GET("/v3/user/token")
    Call<TokenApiResponse> getToken();

    /**
     * limit and offset are ints and so are always sent; Retrofit leaves out a String query
     * parameter whose value is null, which lets callers skip organization_id or type.
     */
    @GET("/v3/application/list")
    Call<AllApplicationApiResponse> getApplicationList(@Query("limit") int limit,
                                                       @Query("offset") int offset,
                                                       @Query("organization_id") String organizationId,
                                                       @Query("type") String type);

    @GET("/v3/tour")
    Call<TourApiResponse> getTour(@Query("tour_id") String tourId);

    @POST
    Call<RegisterClientApiResponse> registerClient(@Url String url);

    @POST
    Call<ClientSecretApiResponse> requestClientSecret(@Url String clientAuthUrl, @Body ClientSecretBody body);

    /**
     * Takes a raw OkHttp RequestBody instead of a model, so the caller sets the content type and
     * encoding of the analytics payload.
     */
    @POST
    Call<PushClientApiResponse> pushAnalytics(@Url String url, @Body RequestBody body);

    @GET("/v3/organization/signature")
    Call<CDNSignatureResponse> getCdnSignature(@Query("organization_id") String organizationId);

    @POST("/v3/user/verify")
    Call<LogInResponse> verifyOtp(@Body LogInOtpVerifyBody body);

    @POST("/v3/user/otp/resend")
    Call<LogInResponse> resendOtp(@Body LogInResendOtpVerifyBody body);

    @GET("/v3/organization/json")
    Call<OrgJsonResponse> getOrganizationJson(@Query("organization_id") String organizationId, @Query("app_type") String appType);

    /**
     * Returns the unparsed ResponseBody; the caller must read and close it so the connection is
     * released.
     */
    @GET
    Call<ResponseBody> fetchUrl(@Url String url);

    @GET("/v3/category")
    Call<CategoryResponse> getCategory(@Query("category_id") String categoryId);

    /**
     * Every paging and filter value is passed as a String, so a null argument drops that filter
     * from the query entirely.
     */
    @GET("/v3/tour/list")
    Call<TourListResponse> getTourList(@Query("limit") String limit,
                                       @Query("offset") String offset,
                                       @Query("organization_id") String organizationId,
                                       @Query("category_id") String category_id,
                                       @Query("published_guides") String published_guides,
                                       @Query("application_id") String application_id,
                                       @Query("type") String type);

    /**
     * Calls the same /v3/tour/list path as getTourList but filters only by application_id and maps
     * the reply to ApplicationResponse.
     */
    @GET("/v3/tour/list")
    Call<ApplicationResponse> getApplication(@Query("application_id") String application_id);
}
