/*
 * Fetches the category for one category id through ApiRepository and reports the outcome to a
 * CategoryListener. The request runs on a new thread, and callbacks are delivered on the Android
 * main thread.
 */
package org.zenvenix.player.feature.category.repository

import app.api.ApiRepository
import core.player.internal.feature.category.listener.CategoryListener
import android.content.Context
import org.zenvenix.player.restapi.model.CategoryRequestData
import org.zenvenix.player.restapi.model.CategoryResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryRepository(context: Context){
    private val cloud: ApiRepository = ApiRepository.getInstance(context)
    /**
     * The listener is lateinit and unchecked, so setCategoryInterface must be called before
     * loadCategory, or the first callback throws UninitializedPropertyAccessException.
     */
    private lateinit var mCategoryInterface: CategoryListener

    fun setCategoryInterface(categoryInterface: CategoryListener) {
        mCategoryInterface = categoryInterface
    }

    fun loadCategory(categoryId: String) {
        val requestData = CategoryRequestData(categoryId)
        cloud.getCategories(requestData)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<CategoryResponse>() {
                override fun onSuccess(value: CategoryResponse?) {
                    if (value != null) {
                        // There are three outcomes. A non-error response with a category goes to
                        // onCategory. A response with the error flag set or no category goes to
                        // onError with the first message. A null response goes to onFailure.
                        if (!value.error && value.data != null && value.data?.category != null) {
                            mCategoryInterface.onCategory(value.data?.category!!)
                        } else
                            mCategoryInterface.onError(value.message?.get(0))
                    } else
                        mCategoryInterface.onFailure()
                }

                override fun onError(error: Throwable?) {
                    mCategoryInterface.onError(error?.message)
                }
            })
    }
}
