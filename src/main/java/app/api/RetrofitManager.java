/*
 * Holds the single Retrofit service the app calls through, plus thin wrappers that start each
 * endpoint asynchronously. ApiClient configures it in order: setBaseUrl, then setHttpClient, then
 * createService. createService builds the service on that OkHttp client, so every call passes
 * through ApiClient's interceptor. Until createService has run, apiService is null and every
 * wrapper throws a NullPointerException. Each wrapper builds a Call from the matching service
 * method and enqueues it, so results arrive through the given Callback rather than as return
 * values.
 */
package app.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.zenvenix.player.restapi.model.AllApplicationApiResponse;
import org.zenvenix.player.restapi.model.ApplicationResponse;
import org.zenvenix.player.restapi.model.CDNSignatureResponse;
import org.zenvenix.player.restapi.model.CategoryResponse;
import org.zenvenix.player.restapi.model.ClientSecretApiResponse;
import org.zenvenix.player.restapi.model.ClientSecretBody;
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody;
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
import org.zenvenix.player.restapi.model.TourRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built manager.
     */
    private static volatile RetrofitManager instance;
    private OkHttpClient httpClient;
    private ApiService apiService;

    private String baseUrl;

    /**
     * Lenient parsing accepts JSON that strict Gson rejects, such as unquoted names or
     * single-quoted strings; every service built here shares it.
     */
    private Gson gson = new GsonBuilder().setLenient().create();

    private RetrofitManager() {
    }

    public static RetrofitManager getInstance() {
        if (RetrofitManager.instance == null) {
            synchronized (RetrofitManager.class) {
                if (RetrofitManager.instance == null) {
                    RetrofitManager.instance = new RetrofitManager();
                }
            }
        }
        return RetrofitManager.instance;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Retrofit requires a non-null base URL ending in a slash and rejects a null client, so
     * setBaseUrl and setHttpClient must come first. Calling this again replaces apiService, and
     * the wrappers use whichever service is current.
     */
    public void createService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    public void setHttpClient(OkHttpClient client) {
        this.httpClient = client;
    }

    /**
     * Like every wrapper below, returns at once; Retrofit runs the call on OkHttp's threads and,
     * on Android, delivers onResponse or onFailure on the main thread.
     */
    public void logIn(LogInBody body, Callback<LogInResponse> callback) {

        Call<LogInResponse> call = apiService.login(body);
        call.enqueue(callback);

    }

    public void logout(Callback<LogoutResponse> callback) {

        Call<LogoutResponse> call = apiService.logout();
        call.enqueue(callback);

    }

    public void ssoLogin(SSOLoginBody body, Callback<LogInResponse> callback) {

        Call<LogInResponse> call = apiService.loginWithEdcast(body);
        call.enqueue(callback);

    }

    public void logInWithPassword(LogInBody body, Callback<LogInResponse> callback) {

        Call<LogInResponse> call = apiService.loginWithKeyservices(body);
        call.enqueue(callback);

    }

    /**
     * Asynchronous counterpart of ApiClient.refreshAccessToken; nothing is stored here, so new
     * tokens reach ApiClient only if the callback sets them.
     */
    public void refreshToken(Callback<TokenApiResponse> callback) {

        Call<TokenApiResponse> call = apiService.getToken();
        call.enqueue(callback);

    }

    public void getApplication(String id, Callback<ApplicationResponse> callback) {

        Call<ApplicationResponse> call = apiService.getApplication(id);
        call.enqueue(callback);

    }

    public void getApplications(int limit, int offset, String organizationId, String type, Callback<AllApplicationApiResponse> callback) {

        Call<AllApplicationApiResponse> call = apiService.getApplicationList(limit, offset, organizationId, type);
        call.enqueue(callback);

    }

    public void getTourList(TourRequest request, Callback<TourListResponse> callback) {

        // TourRequest's fields are passed by position, so their order must match getTourList's
        // parameter order.
        Call<TourListResponse> call = apiService.getTourList(request.getLimit(), request.getOffset(), request.getOrganizationId(), request.getCategoryId(), request.getPublishedGuides(), request.getApplicationId(), request.getType());
        call.enqueue(callback);

    }

    public void getTours(String tourId, Callback<TourApiResponse> callback) {

        Call<TourApiResponse> call = apiService.getTour(tourId);
        call.enqueue(callback);

    }

    public ApiService getService() {
        return apiService;
    }

    /**
     * Only logs when no client is set; it neither throws nor prevents createService, which then
     * fails on the null client.
     */
    public void validateHttpClient(Interceptor interceptor) {
        if (httpClient == null) {
            Log.e("Error", "Please initialize HTTP client first!");
        }
    }

    public void registerClient(String url, Callback<RegisterClientApiResponse> callback) {
        Call<RegisterClientApiResponse> call = apiService.registerClient(url);
        call.enqueue(callback);
    }

    public void fetchClientSecret(String url, ClientSecretBody body, Callback<ClientSecretApiResponse> callback) {
        Call<ClientSecretApiResponse> call = apiService.requestClientSecret(url, body);
        call.enqueue(callback);
    }

    public void pushAnalytics(String url, InsightAnalyticsPushClientBody body, Callback<PushClientApiResponse> callback){
        // Serialized with a plain Gson rather than the lenient shared instance, then sent as a
        // ready-made UTF-8 JSON body, so the converter factory does not encode this request.
        Gson gson = new Gson();
        String jsonString = gson.toJson(body);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        Call<PushClientApiResponse> call = apiService.pushAnalytics(url, requestBody);
        call.enqueue(callback);
    }


    public void getCdnSignature(String id, Callback<CDNSignatureResponse> callback) {
        Call<CDNSignatureResponse> call = apiService.getCdnSignature(id);
        call.enqueue(callback);
    }

    public void verifyOtp(LogInOtpVerifyBody body, Callback<LogInResponse> callback) {

        Call<LogInResponse> call = apiService.verifyOtp(body);
        call.enqueue(callback);

    }

    public void resendOtp(LogInResendOtpVerifyBody body, Callback<LogInResponse> callback) {

        Call<LogInResponse> call = apiService.resendOtp(body);
        call.enqueue(callback);

    }

    public void getOrganization(String organizationId,String appType, Callback<OrgJsonResponse> callback) {

        Call<OrgJsonResponse> call = apiService.getOrganizationJson(organizationId,appType);
        call.enqueue(callback);

    }

    /**
     * The body comes back as a raw ResponseBody, with no Gson conversion.
     */
    public void fetchRaw(String url, Callback<ResponseBody> callback) {
        Call<ResponseBody> call = apiService.fetchUrl(url);
        call.enqueue(callback);
    }

    public void getCategories(String id, Callback<CategoryResponse> callback) {
        Call<CategoryResponse> call = apiService.getCategory(id);
        call.enqueue(callback);
    }
}
