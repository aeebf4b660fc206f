/*
 * Retrofit callback for a tour request that forwards the outcome to an RxJava subscriber. A 2xx
 * body is emitted directly. A failing reply is parsed through the repository held by TourSingle;
 * if the error body is JSON it is decoded into TourApiResponse and emitted as success, and
 * otherwise an error is raised.
 */
package app.api;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.zenvenix.player.restapi.model.TourApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.SingleSubscriber;

public class TourCallback implements Callback<TourApiResponse> {
 public final TourSingle tourSingle;
 public final SingleSubscriber subscriber;

 public TourCallback(TourSingle tourSingle, SingleSubscriber subscriber) {
  this.tourSingle = tourSingle;
  this.subscriber = subscriber;
 }

 @Override
 public void onResponse(Call<TourApiResponse> call, Response<TourApiResponse> response) {
  TourApiResponse data;
  if (response.isSuccessful()) {
   data = response.body();
   subscriber.onSuccess(data);
  } else {
   assert response.errorBody() != null;
   // Uses the static bridge, because the repository's JSON helpers are private.
   JSONObject jsonObject = ApiRepository.getResponseJsonObject(tourSingle.repository, response.errorBody());
   if (jsonObject != null) {
    Gson gson = new Gson();
    data = gson.fromJson(jsonObject.toString(), TourApiResponse.class);
    subscriber.onSuccess(data);
   } else {
    subscriber.onError(new Throwable(ApiRepository.getErrorMessage(tourSingle.repository, response.errorBody())));
   }
  }
 }

 @Override
 public void onFailure(Call<TourApiResponse> call, Throwable t) {
  subscriber.onError(t);
 }
}
