/*
 * Sets up the shared HTTP stack for the app's REST calls and owns the header state that every
 * request carries. getInstance builds one instance, whose init configures the RetrofitManager
 * singleton with the base URL, an OkHttp client and the interceptor defined here. The interceptor
 * replaces each request's headers with a set built from the token, mode and media fields, which
 * the setters change between calls. On a 401 it reads an error code from the body. Depending on
 * that code, it either refreshes the token pair synchronously through the same client, or reloads
 * the saved pair from the session manager, and then retries the request.
 */
package app.api;

import android.content.Context;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.constants.AppConstants;

import org.json.JSONObject;
import org.zenvenix.player.restapi.model.TokenApiResponse;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.player.util.CommonUtil;

import retrofit2.Call;
import timber.log.Timber;

public class ApiClient {

    private static final String contentTypeHeader = "Content-Type";
    private static final String acceptHeader = "Accept";
    private static final String userAgentHeader = "User-Agent";
    private static final String versionNumberHeader = "X-Version-Number";
    private static final String buildNumberHeader = "X-Build-Number";
    private static final String authTokenHeader = "X-Auth-Token";
    private static final String jsonContentType = "application/json";
    private static final String jsonAcceptType = "application/json";
    private static final String userAgent = "Client-Android";
    private static final String appKeyHeader = "AppKey";
    private static final String userKeyHeader = "UserKey";
    private static final String refreshTokenHeader = "RefreshToken";
    private static final String authorizationHeader = "Authorization";
    private static final String accessTokenHeader = "AccessToken";
    private static final String googleTokenHeader = "GoogleToken";
    private static final String multipartContentType = "multipart/form-data";
    private static final String blobTypeHeader = "x-ms-blob-type";
    private static final String blockBlobType = "BlockBlob";
    private static final String mp4ContentType = "video/mp4";
    private static final String platformTokenHeader = "EdcastToken";

    /**
     * Set once in getInstance; being volatile, the double-checked locking there never hands
     * another thread a half-built instance.
     */
    private static volatile ApiClient instance;

    // API Base URL
    private static final String apiBaseUrl = AppConstants.serverRoot == null ? "https://api-qa.apihost.example/" : AppConstants.serverRoot + "api/";

    // Insights API Base URL
    public static final String analyticsBaseUrl = "https://analytics-qa.cdnhost.example/";

    // CDN Base URL
    public static final String cdnBaseUrl = AppConstants.serverRoot == null ? "https://stagecdn.cdnhost.example/qa-organization-v3-" : AppConstants.serverRoot + "cdn/qa-organization-v3-";

    private RetrofitManager retrofitManager;
    private OkHttpClient okHttpClient;
    private static Context appContext;
    private Interceptor interceptor;
    private AppSessionManager sessionManager;

    /**
     * Shared by every instance and read at each header build; when false, requests carry neither
     * the JSON Content-Type and Accept pair nor the RefreshToken header.
     */
    public static boolean jsonMode = true;
    /**
     * These fields are read each time buildHeaders runs, so a setter takes effect for the next
     * request intercepted, not for one already sent.
     */
    private String accessToken;
    private String refreshToken;
    private String platformToken;
    private String authorization;
    private boolean multipartMode;
    private String blobType;
    private String mediaType;

    /**
     * Sent as AppKey on every request, whatever the modes or tokens.
     */
    private static final String apiKey = "YOUR_APP_KEY";

    private ApiClient(Context ctx) {
        init(ctx);
    }

    /**
     * Only the first call builds the client, with that call's context; later calls just replace
     * the static appContext and return the same instance. It locks on RetrofitManager.class, the
     * same monitor RetrofitManager's own getInstance uses.
     */
    public static ApiClient getInstance(Context ctx) {
        appContext = ctx;
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new ApiClient(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Order matters: the interceptor must exist before buildHttpClient adds it, and the client
     * must be handed to RetrofitManager before createService passes it to Retrofit's builder.
     */
    private void init(Context ctx) {
        appContext = ctx;
        retrofitManager = RetrofitManager.getInstance();
        retrofitManager.setBaseUrl(apiBaseUrl);

        // Create an interface which will allow us to modify our headers or anything to our request before we make it.
        createInterceptor(ctx);
        // Build the OkHttp client with the interceptor and timeouts.
        buildHttpClient(ctx);
// create session manager
        sessionManager = new AppSessionManager(ctx);
        // this will initialize the retrofit builder call by creating new service and set base url and add converts handle by gson
        retrofitManager.setHttpClient(okHttpClient);
        // Only logs if the client is missing; it does not stop createService from running.
        retrofitManager.validateHttpClient(interceptor);
        retrofitManager.createService();
    }

    private void buildHttpClient(Context context) {

        // Connect, read and write each time out after 120 seconds; these also bound the
        // synchronous token refresh made from inside the interceptor, since that call runs on this
        // client.
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    private void createInterceptor(Context appContext) {

        interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                JSONObject errorJson;
                Response response = null;

                try {
                    Request request = chain.request();
                    // Request.Builder.headers replaces the whole header set, so any header the
                    // caller already put on the request is dropped in favour of buildHeaders' set.
                    Headers.Builder headers = getHeaders(ApiClient.this);
                    request = request.newBuilder().headers(headers.build()).build();
                    long t1 = System.nanoTime();
                    // Debug log lines are built here but not emitted
                    if (CommonUtil.DEBUG) {
                        String.format("Sending request %s on %s%n%s",
                                request.url(), chain.connection(), request.headers());
                        String methodLine = "METHOD TYPE ==>> " + request.method();
                    }
                    Headers reqHeaders = request.headers();
                    if (CommonUtil.DEBUG) {
                        String headerCountLine = "REQUEST HEADERS ==>> " + reqHeaders.size();
                        for (String key : reqHeaders.names()) {
                            String headerLine = key + " : " + reqHeaders.get(key);
                        }
                        if(request.body() != null) {
                            String bodyLine = "BODY: " + request.body();
                        }
                    }
                    response = chain.proceed(request);
                    // Elapsed nanoseconds divided by 1e6 give milliseconds, e.g. 2,500,000 ns
                    // prints as 2.5ms.
                    long t2 = System.nanoTime();
                    if (CommonUtil.DEBUG) {
                        String.format(Locale.US, "Received response for %s in %.1fms%n%s",
                                response.request().url(), (t2 - t1) / 1e6d, response.headers());
                        String.format(Locale.US, "Received response for %s in %.1fms%n%s",
                                response.request().url(), (t2 - t1) / 1e6d, response.peekBody(2048));
                    }
                    Headers resHeaders = response.headers();
                    if (CommonUtil.DEBUG) {
                        String headerCountLine = "RESPONSE HEADERS ==>> " + resHeaders.size();
                        for (String key : resHeaders.names()) {
                            String headerLine = key + " : " + resHeaders.get(key);
                        }
                        String codeLine = "RESPONSE CODE ==>> " + response.code();
                    }

                    if(response.code() == 401) {
                        // peekBody reads at most 2048 bytes from a copy, leaving the body unread
                        // so this 401 can still be returned intact; a longer body is cut off and
                        // may fail to parse, which ends in the catch below.
                        String errorBody = response.peekBody(2048).string();
                        errorJson = new JSONObject(errorBody);
                        // optString turns a numeric value into text, so a JSON code of 1007
                        // matches as well as the string "1007".
                        if (errorJson.has("code") && errorJson.optString("code").equals("1007")) {
                            // One refresh at a time: a request that waited while another
                            // one refreshed only retries with the new pair, as the old refresh
                            // token is spent.
                            synchronized (ApiClient.this) {
                                // A request whose AccessToken header still equals the field was
                                // sent with the current pair, so no other thread has refreshed
                                // since; otherwise the refresh is skipped.
                                if (Objects.equals(accessToken, request.header(accessTokenHeader))) {
                                    // Loaded before the refresh because the token call goes
                                    // through this same client, where buildHeaders sends this
                                    // field as RefreshToken in JSON mode. A missing saved user
                                    // throws here and lands in the catch, which returns the 401.
                                    refreshToken = sessionManager.getUser().getRefreshtoken();
                                    // Runs on this thread while holding the lock; Java monitors
                                    // are reentrant, so the nested interception of the token call
                                    // can take the same lock without blocking on itself.
                                    TokenApiResponse refreshAccessTokenResponse = refreshAccessToken();
                                    // A failed refresh gives the caller the original 401;
                                    // refreshAccessToken returns null on an I/O error or a
                                    // non-success reply.
                                    if (refreshAccessTokenResponse == null || refreshAccessTokenResponse.error) {
                                        return response;
                                    }

                                    accessToken = refreshAccessTokenResponse.data.accesstoken;
                                    refreshToken = refreshAccessTokenResponse.data.refreshtoken;
                                    // Saving the new pair lets requests handled on the 1003 path
                                    // read it back from the session.
                                    User sessionUser = sessionManager.getUser();
                                    sessionUser.setAccesstoken(accessToken);
                                    sessionUser.setRefreshtoken(refreshToken);
                                    sessionManager.saveUser(sessionUser);
                                }
                            }


                            // Built after the lock is released, so it carries whichever pair is
                            // current at this point.
                            Headers.Builder headerBuilder = getHeaders(ApiClient.this);
                            if (accessToken != null)
                                headerBuilder.set(accessTokenHeader, accessToken);

                            if (refreshToken != null && jsonMode)
                                headerBuilder.set(refreshTokenHeader, refreshToken);

                            Request.Builder builder = request.newBuilder();
                            builder.headers(headerBuilder.build());
                            request = builder.build();
                            // The 401 is closed before proceeding again so its body and connection
                            // are released; the retried response is returned unchecked, so this
                            // path retries a request once.
                            response.close();
                            return chain.proceed(request);
                        } else if (errorJson.has("code") && errorJson.optString("code").equals("1003")) {
                            // Waits for a refresh under way, whose pair it then takes.
                            synchronized (ApiClient.this) {
                                // Read under the same lock, so this waits until a running refresh
                                // has both set the fields and saved the user.
                                User sessionUser = sessionManager.getUser();
                                // With no saved session there is no pair to retry with, so the 401
                                // goes back unchanged.
                                if (sessionUser == null) {
                                    return response;
                                }
                                accessToken = sessionUser.getAccesstoken();
                                refreshToken = sessionUser.getRefreshtoken();
                            }

                            Headers.Builder headerBuilder = getHeaders(ApiClient.this);
                            if (accessToken != null)
                                headerBuilder.set(accessTokenHeader, accessToken);

                            if (refreshToken != null && jsonMode)
                                headerBuilder.set(refreshTokenHeader, refreshToken);

                            Request.Builder builder = request.newBuilder();
                            builder.headers(headerBuilder.build());
                            request = builder.build();
                            response.close();
                            return chain.proceed(request);
                        }
                    }
                } catch (IOException e) {
                    // Network failures pass through unchanged, so OkHttp and Retrofit report them
                    // as usual.
                    throw e;
                } catch (Throwable throwable) {
                    // A 401 whose body isn't JSON, or whose refresh fails, comes back as it is.
                    Timber.e("Exception caught in DefaultInterceptor intercept ==>> %s ", throwable.getMessage());
                    // A response already received takes precedence over the error; otherwise the
                    // error is wrapped, because IOException is the only checked exception
                    // intercept declares.
                    if (response != null) return response;
                    throw new IOException(throwable);
                }
                // Reached for every non-401 response and for 401s carrying any other code.
                return response;

            }
        };

    }

    /**
     * Builds the full header set from the current state. set() replaces, so each name appears at
     * most once. Multipart is applied after JSON, so with both on, Content-Type ends as
     * multipart/form-data while Accept stays JSON; a media type, when set, comes last.
     */
    private Headers.Builder buildHeaders() {
        Headers.Builder headerBuilder = new Headers.Builder();
        // AppKey is the only header set unconditionally; every other one depends on a field or
        // mode below.
        headerBuilder.set(appKeyHeader, apiKey);

        if (jsonMode) {
            headerBuilder.set(contentTypeHeader, jsonContentType);
            headerBuilder.set(acceptHeader, jsonAcceptType);
        }

        if (multipartMode) {
            headerBuilder.set(contentTypeHeader, multipartContentType);
        }

        // Worked case: with jsonMode and multipart both on and setVideoMediaType called,
        // Content-Type ends as video/mp4 while Accept stays application/json.
        if (mediaType != null) {
            headerBuilder.set(contentTypeHeader, mediaType);
        }

        if (blobType != null) {
            headerBuilder.set(blobTypeHeader, blobType);
        }

        if (accessToken != null) {
            headerBuilder.set(accessTokenHeader, accessToken);
        }

        if (platformToken != null) {
            headerBuilder.set(platformTokenHeader, platformToken);
        }

        if (refreshToken != null && jsonMode) {
            headerBuilder.set(refreshTokenHeader, refreshToken);
        }

        if (authorization != null) {
            headerBuilder.set(authorizationHeader, authorization);
        }

        return headerBuilder;
    }

    /**
     * Static bridge to the private builder; the interceptor calls it for every request and every
     * retry.
     */
    public static Headers.Builder getHeaders(ApiClient client) {
        return client.buildHeaders();
    }

    /**
     * Like setAccessToken below, returns the value just assigned so a caller can set and use it in
     * one expression.
     */
    public static String setRefreshToken(ApiClient client, String refreshToken) {
        return client.refreshToken = refreshToken;
    }

    public static AppSessionManager getSessionManager(ApiClient client) {
        return client.sessionManager;
    }

    public static String setAccessToken(ApiClient client, String accessToken) {
        return client.accessToken = accessToken;
    }

    public static String getAccessToken(ApiClient client) {
        return client.accessToken;
    }

    public static String getRefreshToken(ApiClient client) {
        return client.refreshToken;
    }

    /**
     * Only the in-memory token changes; the saved session user is untouched, so a later 1003 retry
     * replaces this value with the saved one.
     */
    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setPlatformToken(String token) {
        platformToken = token;
    }

    public void clearPlatformToken(){
        platformToken = null;
    }

    public void setRefreshToken(String token) {
        refreshToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void clearAccessToken(){
        accessToken = null;
    }

    /**
     * Content-Type becomes multipart/form-data for following requests until disableMultipart;
     * Accept stays JSON while jsonMode is on.
     */
    public void enableMultipart(){
        multipartMode=true;
    }

    public void disableMultipart(){
        multipartMode=false;
    }

    public void setAuthorization(String auth) {
        this.authorization = auth;
    }

    public void clearAuthorization() {
        this.authorization = null;
    }

    public void clearMediaType() {
        this.mediaType = null;
    }

    /**
     * Overrides Content-Type with video/mp4 until clearMediaType, whatever the JSON or multipart
     * mode.
     */
    public void setVideoMediaType() {
        this.mediaType = mp4ContentType;
    }

    public void clearBlobType() {
        this.blobType = null;
    }

    /**
     * Adds x-ms-blob-type: BlockBlob to each following request until clearBlobType.
     */
    public void setBlockBlobType() {
        this.blobType = blockBlobType;
    }

    /**
     * Blocks the calling thread until the token call finishes, so on Android it cannot run on the
     * main thread. It returns null on an I/O error and also on a non-2xx reply, since Retrofit's
     * body() is null then.
     */
    public TokenApiResponse refreshAccessToken(){
        TokenApiResponse responseBody = null;
        try {
            Call<TokenApiResponse> tokenCall = RetrofitManager.getInstance().getService().getToken();
            retrofit2.Response<TokenApiResponse> tokenResponse = tokenCall.execute();
            responseBody = tokenResponse.body();
        } catch (IOException e) {
            if (CommonUtil.DEBUG) {
                Timber.e("Exception caught in refreshToken %s", e.getMessage());
            }
        }
        return responseBody;
    }

    public RetrofitManager getRetrofitManager(){
        return retrofitManager;
    }

}
