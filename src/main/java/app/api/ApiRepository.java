/*
 * Turns the callback-based requests of the shared RetrofitManager into RxJava 1 Single values, one
 * method per endpoint. Each Single sends its request only when subscribed, and again on every
 * later subscription. When a reply succeeds, its body is emitted. When a reply fails, most methods
 * try to parse the error body as JSON and emit it as the same response type, and otherwise raise
 * an error carrying the first "message" entry. The service and ApiClient are static fields set by
 * the constructor, so getApiService returns null until getInstance has run once.
 */
package app.api;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvenix.player.restapi.model.AllApplicationApiResponse;
import org.zenvenix.player.restapi.model.ApplicationRequestData;
import org.zenvenix.player.restapi.model.ApplicationResponse;
import org.zenvenix.player.restapi.model.CDNSignatureResponse;
import org.zenvenix.player.restapi.model.CategoryRequestData;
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
import org.zenvenix.player.restapi.model.TourApiResponse;
import org.zenvenix.player.restapi.model.TourListResponse;
import org.zenvenix.player.restapi.model.TourRequest;
import org.zenvenix.player.util.CommonUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Single;
import rx.SingleSubscriber;

import timber.log.Timber;

public class ApiRepository {

    /**
     * Volatile so that a thread reading INSTANCE outside the lock in getInstance sees a fully
     * built object.
     */
    private static volatile ApiRepository INSTANCE = null;
    /**
     * Static and public, written by the constructor. Since only one instance is ever built, it is
     * assigned once.
     */
    public static ApiClient dataStore;
    /**
     * Kept as passed to the first getInstance call; ssoLogIn uses it again to reach ApiClient.
     */
    private Context context;
    /**
     * Taken from dataStore in the constructor and served by getApiService to every request method
     * and to TourSingle.
     */
    private static RetrofitManager apiService;

    /**
     * dataStore must be set before apiService, because the service is read from it.
     */
    private ApiRepository(Context context) {
        this.context = context;
        ApiRepository.dataStore = ApiClient.getInstance(context);
        apiService = dataStore.getRetrofitManager();
    }

    /**
     * Double-checked locking: only the first caller's context is used, and later calls return the
     * same instance whatever context they pass.
     */
    public static ApiRepository getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ApiRepository.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ApiRepository(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns the first entry of the body's "message" array. It returns null when the body cannot
     * be read, is not JSON or has no such array. Reading through string() consumes the body.
     */
    private String getMessageFromResponse(ResponseBody errorBody) {
        try {
            JSONObject jsonObject = new JSONObject(errorBody.string());
            return jsonObject.getJSONArray("message").getString(0);
        } catch (IOException | JSONException e) {
            if (CommonUtil.DEBUG) Timber.e("Exception caught in getMessageFromResponse %s", e.getMessage());
        }
        return null;
    }

    /**
     * Parses the whole body as one JSON object, or returns null if it cannot be read or parsed.
     * Reading through string() consumes the body.
     */
    private JSONObject getResponseJson(ResponseBody errorBody) {
        try {
            return new JSONObject(errorBody.string());
        } catch (IOException | JSONException e) {
            if (CommonUtil.DEBUG) Timber.e("Exception caught in getResponse %s", e.getMessage());
        }
        return null;
    }

    /**
     * Static bridge used by the anonymous callbacks and by TourCallback to reach the private
     * parser on a given repository.
     */
    public static JSONObject getResponseJsonObject(ApiRepository apiRepository, ResponseBody body) {
        return apiRepository.getResponseJson(body);
    }

    /**
     * Static bridge to getMessageFromResponse; its result is null when the body has no readable
     * "message" array.
     */
    public static String getErrorMessage(ApiRepository apiRepository, ResponseBody errorBody) {
        return apiRepository.getMessageFromResponse(errorBody);
    }

    /**
     * Returns the static service, so any caller gets the one built for the singleton.
     */
    public static RetrofitManager getApiService() {
        return apiService;
    }

    /**
     * Lets ssoLogIn's inner callbacks pass the repository's stored context back to
     * ApiClient.getInstance.
     */
    public static Context getContext(ApiRepository apiRepository) {
        return apiRepository.context;
    }

    /**
     * Sends the login body to the logIn endpoint. A non-2xx reply whose error body is JSON is
     * decoded into LogInResponse and emitted as success, so subscribers must inspect its fields to
     * tell a rejected login from an accepted one.
     */
    public Single<LogInResponse> logInAlternate(LogInBody logInBody) {
        return Single.create(subscriber -> {
            try {
                getApiService().logIn(logInBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LogInResponse> call, @NonNull Response<LogInResponse> response) {
                        LogInResponse data;
                        if (response.isSuccessful()) {
                            data = response.body();
                            subscriber.onSuccess(data);
                        } else {
                            // The assert checks only when Java assertions are enabled.
                            assert response.errorBody() != null;
                            JSONObject jsonObject = getResponseJsonObject(ApiRepository.this, response.errorBody());
                            if (jsonObject != null) {
                                Gson gson = new Gson();
                                // The parsed object is turned back into a string so that Gson can
                                // map it onto the response type's fields.
                                data = gson.fromJson(jsonObject.toString(), LogInResponse.class);
                                subscriber.onSuccess(data);
                            } else {
                                subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<LogInResponse> call, Throwable t) {
                        Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Sets the SSO token on the ApiClient for the duration of the request, then clears it in both
     * callbacks once a result is known. Failure replies are decoded the same way as in
     * logInAlternate.
     */
    public Single<LogInResponse> ssoLogIn(SSOLoginBody logInBody, String ssoToken) {
        return Single.create(subscriber -> {
            try {
                // Set before the request is queued, so the request is sent while the token is
                // held.
                ApiClient.getInstance(context).setPlatformToken(ssoToken);
                getApiService().ssoLogin(logInBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LogInResponse> call, @NonNull Response<LogInResponse> response) {
                        LogInResponse data;
                        if (response.isSuccessful()) {
                            data = response.body();
                            subscriber.onSuccess(data);
                        } else {
                            JSONObject jsonObject = getResponseJsonObject(ApiRepository.this, response.errorBody());
                            if (jsonObject != null) {
                                Gson gson = new Gson();
                                data = gson.fromJson(jsonObject.toString(), LogInResponse.class);
                                subscriber.onSuccess(data);
                            } else {
                                subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                            }
                        }
                        // Runs after whichever branch above has already emitted, so a subscriber
                        // reacting at once may still see the token set.
                        ApiClient.getInstance(ApiRepository.getContext(ApiRepository.this)).clearPlatformToken();
                    }

                    @Override
                    public void onFailure(@NonNull Call<LogInResponse> call, Throwable t) {
                        if (CommonUtil.DEBUG) Timber.e("SSO logInBody API Response Failure ==>> " + t.getMessage());
                        // The token is cleared before the error is emitted here, which is the
                        // reverse of the order in onResponse.
                        ApiClient.getInstance(ApiRepository.getContext(ApiRepository.this)).clearPlatformToken();
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Calls the logout endpoint with no arguments; a JSON error body is decoded into
     * LogoutResponse and emitted as success, as in logInAlternate.
     */
    public Single<LogoutResponse> logOut() {
        return Single.create(subscriber -> {
            try {
                getApiService().logout(new Callback<LogoutResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LogoutResponse> call, @NonNull Response<LogoutResponse> response) {
                        LogoutResponse data;
                        if (response.isSuccessful()) {
                            data = response.body();
                            subscriber.onSuccess(data);
                        } else {
                            assert response.errorBody() != null;
                            JSONObject jsonObject = getResponseJsonObject(ApiRepository.this, response.errorBody());
                            if (jsonObject != null) {
                                Gson gson = new Gson();
                                data = gson.fromJson(jsonObject.toString(), LogoutResponse.class);
                                subscriber.onSuccess(data);
                            } else {
                                subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<LogoutResponse> call, Throwable t) {
                        if (CommonUtil.DEBUG) Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * The organization id is passed through unchanged.
     */
    public Single<CDNSignatureResponse> getCdnSignature(String organizationId) {
        return Single.create(subscriber -> {
            try {
                // Failure replies follow the same path as logInAlternate: a JSON error body
                // becomes a CDNSignatureResponse emitted as success.
                getApiService().getCdnSignature(organizationId, new Callback<CDNSignatureResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<CDNSignatureResponse> call, @NonNull Response<CDNSignatureResponse> response) {
                        CDNSignatureResponse data;
                        if (response.isSuccessful()) {
                            data = response.body();
                            subscriber.onSuccess(data);
                        } else {
                            assert response.errorBody() != null;
                            JSONObject jsonObject = getResponseJsonObject(ApiRepository.this, response.errorBody());
                            if (jsonObject != null) {
                                Gson gson = new Gson();
                                data = gson.fromJson(jsonObject.toString(), CDNSignatureResponse.class);
                                subscriber.onSuccess(data);
                            } else {
                                subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<CDNSignatureResponse> call, Throwable t) {
                        Timber.e("cdnSignatureResponse API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Sends the OTP verification body and yields a LogInResponse. A JSON error body is emitted as
     * success, so callers must check the decoded fields.
     */
    public Single<LogInResponse> verifyOtp(LogInOtpVerifyBody logInBody) {
        return Single.create(subscriber -> {
            try {
                getApiService().verifyOtp(logInBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LogInResponse> call, @NonNull Response<LogInResponse> response) {
                        LogInResponse data;
                        if (response.isSuccessful()) {
                            data = response.body();
                            subscriber.onSuccess(data);
                        } else {
                            assert response.errorBody() != null;
                            JSONObject jsonObject = getResponseJsonObject(ApiRepository.this, response.errorBody());
                            if (jsonObject != null) {
                                Gson gson = new Gson();
                                data = gson.fromJson(jsonObject.toString(), LogInResponse.class);
                                subscriber.onSuccess(data);
                            } else {
                                subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<LogInResponse> call, Throwable t) {
                        Timber.e("Verify Otp API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Same handling as verifyOtp but against the resend endpoint. The reply type is also
     * LogInResponse.
     */
    public Single<LogInResponse> resendOtp(LogInResendOtpVerifyBody logInBody) {
        return Single.create(subscriber -> {
            try {
                getApiService().resendOtp(logInBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LogInResponse> call, @NonNull Response<LogInResponse> response) {
                        LogInResponse data;
                        if (response.isSuccessful()) {
                            data = response.body();
                            subscriber.onSuccess(data);
                        } else {
                            assert response.errorBody() != null;
                            JSONObject jsonObject = getResponseJsonObject(ApiRepository.this, response.errorBody());
                            if (jsonObject != null) {
                                Gson gson = new Gson();
                                data = gson.fromJson(jsonObject.toString(), LogInResponse.class);
                                subscriber.onSuccess(data);
                            } else {
                                subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<LogInResponse> call, Throwable t) {
                        Timber.e("Resend Verify Otp API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                subscriber.onError(e);
            }
        });
    }

    /**
     * Uses the password endpoint and treats the reply code as the deciding signal rather than the
     * HTTP status alone.
     */
    public Single<LogInResponse> logIn(LogInBody logInBody) {
        return Single.create(subscriber -> {
            try {
                getApiService().logInWithPassword(logInBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LogInResponse> call, @NonNull Response<LogInResponse> response) {

                        // Only a 2xx reply with non-null data and code 1000 or 1015 is emitted; any
                        // other reply ends in onError. Unlike the other login calls, an error body
                        // is never decoded here.
                        if (response.isSuccessful() && response.body().data != null && response.body().code != 0) {
                            LogInResponse data = response.body();
                            // A code of 0 never reaches this point. For example, code 1000 or 1015
                            // with data is emitted, while code 2000 with data falls to the error
                            // below.
                            if (response.body().code == 1000) {
                                subscriber.onSuccess(data);
                            } else if (response.body().code == 1015) {
                                subscriber.onSuccess(data);
                            } else {
                                subscriber.onError(new Throwable("OrganizationKey Or SecretKey  Invalid"));
                            }
                        } else {
                            // The same fixed text is logged and raised for any non-2xx reply, a
                            // missing body or data, or a zero code, so the cause is not
                            // distinguishable here.
                            Log.e("PlayerSDK","OrganizationKey Or SecretKey  Invalid");
                            subscriber.onError(new Throwable("OrganizationKey Or SecretKey  Invalid"));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<LogInResponse> call, Throwable t) {
                        Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                        subscriber.onError(t);
                    }
                });
            } catch (Exception e) {
                // Only the exception message is logged here, unlike the other methods, which log
                // the whole exception.
                Timber.e(e.getMessage());
                subscriber.onError(e);
            }
        });
    }

    /**
     * Unpacks limit, offset, organization id and type from the request object as separate
     * arguments. Error handling matches logInAlternate, except that there is no try/catch around
     * queuing and onFailure does not log.
     */
    public Single<AllApplicationApiResponse> getApplications(ApplicationRequestData applicationRequestData) {
        return Single.create(subscriber -> getApiService().getApplications(applicationRequestData.getLimit(), applicationRequestData.getOffset(), applicationRequestData.getOrganization_id(), applicationRequestData.getType(), new Callback<AllApplicationApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<AllApplicationApiResponse> call, @NonNull Response<AllApplicationApiResponse> response) {
                AllApplicationApiResponse data;
                if (response.isSuccessful()) {
                    data = response.body();
                    subscriber.onSuccess(data);
                } else {
                    assert response.errorBody() != null;
                    JSONObject jsonObject = getResponseJsonObject(ApiRepository.this, response.errorBody());
                    if (jsonObject != null) {
                        Gson gson = new Gson();
                        data = gson.fromJson(jsonObject.toString(), AllApplicationApiResponse.class);
                        subscriber.onSuccess(data);
                    } else {
                        subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AllApplicationApiResponse> call, Throwable t) {
                subscriber.onError(t);
            }
        }));
    }

    /**
     * The request and its reply handling live in TourSingle and TourCallback, which decode
     * failures the same way as logInAlternate.
     */
    public Single<TourApiResponse> getTours(final String tourId) {
        return Single.create(new TourSingle(this, tourId));
    }

    /**
     * The url is handed to the service as given. A non-2xx reply never reads the error body; for
     * example, status 404 yields the message "Failed to postRegisterClint Error code404", with no
     * space before the number.
     */
    public Single<RegisterClientApiResponse> registerClient(final String url) {
        return Single.create(new Single.OnSubscribe<RegisterClientApiResponse>() {
            @Override
            public void call(final SingleSubscriber<? super RegisterClientApiResponse> subscriber) {

                getApiService().registerClient(url, new Callback<RegisterClientApiResponse>() {
                    @Override
                    public void onResponse(Call<RegisterClientApiResponse> call, Response<RegisterClientApiResponse> response) {
                        RegisterClientApiResponse data;
                        if (response.isSuccessful()) {
                            data = response.body();
                            subscriber.onSuccess(data);
                        } else {
                            Log.e("error", "Failed to postRegisterClint Error code" + response.code());
                            subscriber.onError(new Throwable("Failed to postRegisterClint Error code" + response.code()));
                        }


                    }

                    @Override
                    public void onFailure(Call<RegisterClientApiResponse> call, Throwable t) {
                        subscriber.onError(t);

                    }
                });


            }
        });
    }

    /**
     * Posts the body to the given url. Failures carry only the HTTP status, appended directly to
     * the text, for example "...Error code500".
     */
    public Single<ClientSecretApiResponse> getClientSecret(final String url, final ClientSecretBody body) {
        return Single.create(new Single.OnSubscribe<ClientSecretApiResponse>() {
            @Override
            public void call(final SingleSubscriber<? super ClientSecretApiResponse> subscriber) {
                getApiService().fetchClientSecret(url, body, new Callback<ClientSecretApiResponse>() {
                    @Override
                    public void onResponse(Call<ClientSecretApiResponse> call, Response<ClientSecretApiResponse> response) {
                        ClientSecretApiResponse data;
                        if (response.isSuccessful()) {
                            data = response.body();
                            subscriber.onSuccess(data);
                        } else {
                            Log.e("error", "Failed to getClientSecret Error code" + response.code());
                            subscriber.onError(new Throwable("Failed to getClientSecret Error code" + response.code()));

                        }


                    }

                    @Override
                    public void onFailure(Call<ClientSecretApiResponse> call, Throwable t) {
                        subscriber.onError(t);

                    }
                });


            }
        });
    }

    /**
     * Posts an analytics event body to the given url. As with registerClient, a non-2xx status
     * becomes an error whose message ends in the status code.
     */
    public Single<PushClientApiResponse> pushEvent(final String url, final InsightAnalyticsPushClientBody body) {

        return Single.create(new Single.OnSubscribe<PushClientApiResponse>() {
            @Override
            public void call(final SingleSubscriber<? super PushClientApiResponse> subscriber) {
                getApiService().pushAnalytics(url, body, new Callback<PushClientApiResponse>() {
                    @Override
                    public void onResponse(Call<PushClientApiResponse> call, Response<PushClientApiResponse> response) {
                        PushClientApiResponse data;
                        if (response.isSuccessful()) {
                            data = response.body();
                            subscriber.onSuccess(data);
                        } else {
                            Log.e("error", "Failed to post PushEvent Error code" + response.code());
                            subscriber.onError(new Throwable("Failed to post PushEvent Error code" + response.code()));
                        }


                    }

                    @Override
                    public void onFailure(Call<PushClientApiResponse> call, Throwable t) {
                        subscriber.onError(t);

                    }
                });


            }
        });
    }

    /**
     * Unlike the login calls, a non-2xx reply is never decoded into OrgJsonResponse. It always
     * ends in onError, whose message is null when the error body has no "message" array.
     */
    public Single<OrgJsonResponse> getOrganization(String orgId,String appType) {
        return Single.create(subscriber -> {
            getApiService().getOrganization(orgId,appType,new Callback<OrgJsonResponse>() {
                @Override
                public void onResponse(Call<OrgJsonResponse> call, Response<OrgJsonResponse> response) {
                    if (response.isSuccessful()) {
                        subscriber.onSuccess(response.body());
                    } else {
                        subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                    }
                }

                @Override
                public void onFailure(Call<OrgJsonResponse> call, Throwable t) {
                    subscriber.onError(t);
                }
            });
        });
    }


    public Single<JSONObject> getTimestampJson(String orgId,String signature) {
        return Single.create(subscriber -> {
            // signature is appended after the file name, not before it. For example, orgId "42"
            // with signature "?v=2" makes the path end in "-42/json/timestamp.json?v=2".
            String path = ApiClient.cdnBaseUrl+orgId+ "/json/timestamp.json"+signature;
            // Requests the raw body so it can be parsed as a plain JSONObject rather than as a
            // model type.
            getApiService().fetchRaw(path, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            JSONObject result=new JSONObject(response.body().string());
                            subscriber.onSuccess(result);
                            // Returns so that execution does not fall through to the null emission
                            // below after a successful parse.
                            return;
                        } catch (JSONException | IOException e) {
                            // an unreadable body is reported as a null result below
                        }
                        subscriber.onSuccess(null);
                    } else {
                        // May be null; the null is then logged and becomes the Throwable's
                        // message.
                        String message = getErrorMessage(ApiRepository.this, response.errorBody());
                        Timber.e("Auto sync failed due to %s",message);
                        subscriber.onError(new Throwable(message));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Timber.e("Auto sync failed due to %s",t.toString());
                    subscriber.onError(t);
                }
            });
        });
    }

    /**
     * Only the category id is taken from the request object. Non-2xx replies end in onError, as in
     * getOrganization.
     */
    public Single<CategoryResponse> getCategories(CategoryRequestData categoryRequestData) {
        return Single.create(subscriber -> {
            getApiService().getCategories(categoryRequestData.getCategory_id(), new Callback<CategoryResponse>() {
                @Override
                public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                    if (response.isSuccessful()) {
                        subscriber.onSuccess(response.body());
                    } else {
                        subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                    }
                }

                @Override
                public void onFailure(Call<CategoryResponse> call, Throwable t) {
                    subscriber.onError(t);
                }
            });
        });
    }


    public Single<TourListResponse> getTourList(TourRequest tourRequest) {
        return Single.create(subscriber -> {
            // The whole TourRequest is sent as the request argument, unlike getCategories, which
            // unpacks a field.
            getApiService().getTourList(tourRequest, new Callback<TourListResponse>() {
                @Override
                public void onResponse(Call<TourListResponse> call, Response<TourListResponse> response) {
                    if (response.isSuccessful()) {
                        subscriber.onSuccess(response.body());
                    } else {
                        subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                    }
                }

                @Override
                public void onFailure(Call<TourListResponse> call, Throwable t) {
                    subscriber.onError(t);
                }
            });
        });
    }


    public Single<ApplicationResponse> getApplication(String applicationId) {
        return Single.create(subscriber -> {
            // The application id is passed to the service as given. Error handling is the same as
            // in getOrganization.
            getApiService().getApplication(applicationId, new Callback<ApplicationResponse>() {
                @Override
                public void onResponse(Call<ApplicationResponse> call, Response<ApplicationResponse> response) {
                    if (response.isSuccessful()) {
                        subscriber.onSuccess(response.body());
                    } else {
                        subscriber.onError(new Throwable(getErrorMessage(ApiRepository.this, response.errorBody())));
                    }
                }

                @Override
                public void onFailure(Call<ApplicationResponse> call, Throwable t) {
                    subscriber.onError(t);
                }
            });
        });
    }

}
