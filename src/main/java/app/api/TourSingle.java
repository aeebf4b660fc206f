/*
 * On each subscription, asks the repository's shared service for the stored tour id and hands
 * replies to a new TourCallback. Exceptions thrown while queuing become onError.
 */
package app.api;

import org.zenvenix.player.restapi.model.TourApiResponse;

import rx.Single;
import rx.SingleSubscriber;

public class TourSingle implements Single.OnSubscribe<TourApiResponse>{
  public final String tourId;
  public final ApiRepository repository;

  public TourSingle(ApiRepository repository, String tourId) {
    this.repository = repository;
    this.tourId = tourId;
  }

  @Override public void call(SingleSubscriber<? super TourApiResponse> subscriber) {
    try {
      // getApiService is static, so this reaches the service created when ApiRepository was first
      // built.
      repository.getApiService().getTours(tourId, new TourCallback(this, subscriber));
    } catch (Exception e) {
      subscriber.onError(e);
    }
  }
}
