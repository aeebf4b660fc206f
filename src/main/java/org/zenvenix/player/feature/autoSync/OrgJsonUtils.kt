/*
 * Keeps the organization, application, category and tour data stored through AppSessionManager in
 * step with the server. saveOrgJsonResponse splits a full server response into four stored pieces:
 * the org json without applications, an app json object keyed by application id, one flat tour
 * list and one flat category list. isOrgJsonUpdated compares a timestamp json against those pieces
 * and either clears the org json so a full reload happens, or refetches just the changed
 * applications and categories, whose replies are written back as they arrive. Category and tour
 * edits made while applying the timestamp end with a local broadcast so screens can redraw. One
 * shared instance is kept in the companion object.
 */
package org.zenvenix.player.feature.autoSync

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import org.zenvenix.player.R
import org.zenvenix.player.feature.applications.PlayerApplicationRepository
import org.zenvenix.player.feature.category.repository.CategoryRepository
import org.zenvenix.player.feature.playerGuideList.repository.IPSDKPlayerGuideRepository
import org.zenvenix.player.restapi.model.ApplicationData
import org.zenvenix.player.restapi.model.CategoryData
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourRequest
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import rx.Observable
import rx.Observer
import rx.Subscriber
import rx.functions.Action1
import rx.functions.FuncN
import rx.schedulers.Schedulers
import app.floating.AndroidUtils
import app.floating.SdkFloatingButton
import player.sdk.core.callback.ApplicationCallback
import core.player.internal.feature.category.listener.CategoryListener
import app.constants.AppConstants
import app.tour.notification.TourNotificationHelper
import app.tour.callback.OrgJsonCallback
import app.tour.callback.TourListCallback
import app.indicator.BinaryIndicatorChecker
import app.api.ApiClient
import timber.log.Timber

class OrgJsonUtils(var context: Context) {

    /**
     * Every read and write goes through this; the list getters return lists that the methods below
     * edit and then pass back to the matching save call.
     */
    var sessionManager: AppSessionManager = AppSessionManager(context)

    /**
     * Null or non-numeric input gives 0, so "12" becomes 12 and "abc" or null becomes 0; a missing
     * stored date therefore makes any positive server date count as newer.
     */
    private fun convertToInt(number: String?): Int {
        return try {
            number?.toInt() ?: 0
        } catch (e: Exception) {
            Timber.e("Exception caught in convertNumberStringToInt  ${e.message} --- Number - ${number}")
            0
        }
    }

    /**
     * Fetches an application only when its server date is strictly greater, e.g. server "105" and
     * stored "100" gives 5 > 0 and a fetch, while equal dates give none. The ids come from
     * currentApplication's own keys in isOrgJsonUpdated, so the lookup on the next line finds an
     * object.
     */
    private fun updateChangedApplications(appList: List<String>, currentApplication: JSONObject, timeStampOrgJson: JSONObject) {
        appList.forEach {appId ->
            val serverModificationDate = timeStampOrgJson.optJSONObject("applications")?.optJSONObject(appId)?.optString("modification_date")
            val appModificationDate = currentApplication.optJSONObject(appId).optString("modification_date")

            if(convertToInt(serverModificationDate) - convertToInt(appModificationDate) >0) {
                fetchApplication(appId)
            }
        }
    }

    /**
     * Asynchronous: a new repository is made for each call and the reply is handled in the
     * callback.
     */
    private fun fetchApplication(appId: String) {
        val applicationRepository = PlayerApplicationRepository(context)

        applicationRepository.setSingleAppResponseInterface(object : ApplicationCallback {
            override fun onApplicationLoaded(appData: ApplicationData) {
                // The app json is read when the reply arrives, so the saves of other apps fetched in
                // the same pass are kept. This app replaces any entry with the same id.
                val appJsonObject = JSONObject(sessionManager.appJson)
                val application_id = appData.application_id
                appJsonObject.put(application_id, JSONObject(Gson().toJson(appData)))
                sessionManager.saveAppJson(appJsonObject.toString())
                Timber.e("Update App - ${appJsonObject}")
            }

            override fun onError(message: String?) {
                Timber.e("Error found in Application Api - $message")
            }
        })
        applicationRepository.loadApplication(appId)
    }

    /**
     * The updated, removed and current lists are created once and shared by every app in appList,
     * not made again for each app.
     */
    private fun updateCategoriesForApps(appList: List<String>, timeStampOrgJson: JSONObject) {
        val listType = object: TypeToken<List<CategoryData>>(){}.type
        val updatedCategories = ArrayList<CategoryData>()
        val removedCategories = ArrayList<CategoryData>()
        val currentCategories = ArrayList<CategoryData>()
        appList.forEach {appId ->
            val sessionAppCategory = sessionManager.categories.filter {it.application_id == appId}
            val categoryArray = timeStampOrgJson.optJSONObject("applications")?.optJSONObject(appId)?.optJSONArray("categories")
            if (categoryArray != null) {
                // categoryList starts as every category the server lists for this app and is
                // trimmed below to the ones not yet stored.
                val categoryList: MutableList<CategoryData> = Gson().fromJson(categoryArray.toString(), listType)
                sessionAppCategory.forEach {sessionCategory ->
                    val compairResult = compareCategory(categoryList, sessionCategory)
                    // third is true when the stored category still exists on the server; second is
                    // then the server's copy, otherwise the stored one.
                    if(compairResult.third) {
                        if(compairResult.first == "update" && compairResult.second != null) {
                            updatedCategories.add(compairResult.second!!)
                        }
                        if(compairResult.second != null) {
                            // Holds the server entries that matched a stored category, so the
                            // removeAll below can take them out of categoryList by reference.
                            currentCategories.add(compairResult.second!!)
                        }
                    } else {
                        if(compairResult.second != null)
                            removedCategories.add(compairResult.second!!)
                    }
                }
                Timber.e("Updated category List - ${Gson().toJson(updatedCategories)}")
                Timber.e("removed category List - ${Gson().toJson(removedCategories)}")
                Timber.e("currentCategory category List - ${Gson().toJson(currentCategories)}")
                categoryList.removeAll(currentCategories)
                Timber.e("added category List - ${Gson().toJson(categoryList)}")
                // Example: stored A(d1), B(d1) and server A(d2), C(d1). A is an update and goes to
                // updated and current, B goes to removed, categoryList shrinks to C, and updated
                // ends as A and C, which are then fetched in full.
                updatedCategories.addAll(categoryList)
                removeCategories(removedCategories)
                if(updatedCategories.isNotEmpty()) {
                    fetchCategoryDetails(updatedCategories)
                }
            }
        }
    }

    // Returns the change type, the matching category and whether the category still exists on the server.
    private fun compareCategory(catList: MutableList<CategoryData>, catToCompair: CategoryData): Triple<String, CategoryData?, Boolean> {
        // The first server entry with the same id decides; any difference in modification date,
        // newer or older, counts as an update. With no match the stored category itself is
        // returned so removeCategories can match it by id.
        catList.forEach {catData ->
            if(catData.category_id == catToCompair.category_id) {
                if(catData.modification_date != catToCompair.modification_date) {
                    return Triple("update", catData, true)
                } else {
                    return Triple("no_change", catData, true)
                }
            }
        }
        return Triple("remove", catToCompair, false)
    }

    /**
     * Each copy carries only the id and modification date; every other field keeps its
     * CategoryData default.
     */
    private fun copyCategories(catList: List<CategoryData>): List<CategoryData> {
        val copyOfCategory = ArrayList<CategoryData>()
        catList.forEach {catData ->
            val newCateData = CategoryData().apply {
                modification_date = catData.modification_date
                category_id = catData.category_id
            }
            copyOfCategory.add(newCateData)
        }

        return  copyOfCategory
    }

    /**
     * Each id removes only the first stored category with that id (the break), then every stored
     * tour with that category id. Both lists are saved and a non-forced broadcast is sent even
     * when removeCatList is empty.
     */
    private fun removeCategories(removeCatList: List<CategoryData>) {
        val categoryList = sessionManager.categories
        val tourList = sessionManager.tours
        val removedCategory = ArrayList<CategoryData>()
        val removedTours = ArrayList<Tour>()
        removeCatList.forEach {categoryData ->
            for (innerCategoryData in categoryList) {
                if(categoryData.category_id == innerCategoryData.category_id) {
                    removedCategory.add(innerCategoryData)
                    break
                }
            }
        }
        categoryList.removeAll(removedCategory)
        sessionManager.saveCategories(categoryList)

        removeCatList.forEach {categoryData ->
            tourList.forEach {tourData ->
                if(categoryData.category_id == tourData.category_id) {
                    removedTours.add(tourData)
                }
            }
        }

        tourList.removeAll(removedTours)
        sessionManager.saveTours(tourList)
        sendUpdateBroadcast(context, false)
    }

    /**
     * removeTourFromJson returns true in every case, so every stored tour with this category id is
     * dropped here.
     */
    private fun removeToursForCategory(categoryId: String) {
        val tourList = sessionManager.tours
        val removedTours = ArrayList<Tour>()
        tourList.forEach {tourData ->
            if(tourData.category_id.equals(categoryId)) {
                if(removeTourFromJson(tourData.tour_id)) {
                    removedTours.add(tourData)
                }
            }
        }
        tourList.removeAll(removedTours)
        sessionManager.saveTours(tourList)
        sendUpdateBroadcast(context, false)
    }

    /**
     * Drops the tour's entry from the notification status object when present; the result is true
     * whether or not the id was there.
     */
    private fun removeTourFromJson(tourId: String): Boolean {
        val saveJsonObject = sessionManager.notificationStatusList
        if (saveJsonObject.has(tourId)) {
            saveJsonObject.remove(tourId)
        }
        return true
    }

    /**
     * Appends with no check for duplicates; fetchToursForCategory calls removeToursForCategory
     * first so a refreshed category's tours are not stored twice.
     */
    private fun addTours(list: List<Tour>) {
        val tourList = sessionManager.tours
        tourList.addAll(list)

        sessionManager.saveTours(tourList)
        sendUpdateBroadcast(context, false)
    }

    /**
     * Upserts by category id. If the stored list held the same id twice, the last index found is
     * the one replaced; with no match the category is appended.
     */
    private fun saveCategory(category: CategoryData) {
        var isUpdate = false
        var updateValue = -1
        val categories = sessionManager.categories
        categories.forEachIndexed { index, categoryData ->
            if (categoryData.category_id == category.category_id) {
                isUpdate = true
                updateValue = index
            }
        }

        if(isUpdate) {
            categories[updateValue] = category
        } else {
            categories.add(category)
        }

        sessionManager.saveCategories(categories)
        sendUpdateBroadcast(context, false)
    }

    /**
     * Resets the shared repository and result list before building the requests. The observables
     * are made with Observable.create, so no request starts until runCategoryRequests subscribes.
     */
    private fun fetchCategoryDetails(list: MutableList<CategoryData>) {
        val observableList =ArrayList<Observable<CategoryData>>()
        categoryRepository = CategoryRepository(context)
        categories = ArrayList()
        list.forEach {catData ->
            val observable = fetchCategory(catData.category_id)
            observableList.add(observable)
        }
        runCategoryRequests(observableList)
    }


    /**
     * Both fields are shared with CategoryOnSubscribe: every request uses this one repository, and
     * each reply is added to categories.
     */
    var categoryRepository: CategoryRepository? = null
    var categories: MutableList<CategoryData>? = null

    private fun runCategoryRequests(observables: ArrayList<Observable<CategoryData>>) {
        // zip emits once after every observable has given one item and ends with onError if any
        // fails. Its function ignores the zipped items and returns the categories field that the
        // listeners filled.
        Observable.zip(
            observables,
            FuncN<List<CategoryData>> {
                return@FuncN categories
            }
        )
            .doOnError {showErrorMessage() }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe(createCategoryObserver())
    }

    private fun showErrorMessage() {
        Timber.e(context.getString(R.string.some_thing_went_wrong))
    }
    private fun createCategoryObserver(): Observer<List<CategoryData>> {
        return CategoryObserver()
    }

    /**
     * Only logs; each category was already saved inside its listener, so storage does not depend
     * on the zipped result.
     */
    private class CategoryObserver : Observer<List<CategoryData>> {
        override fun onNext(response: List<CategoryData>?) {
            Timber.e("list response ${Gson().toJson(response)}")

        }
        override fun onError(e: Throwable) {
            if (CommonUtil.DEBUG) Timber.e("onError : ${e.message}")
        }
        override fun onCompleted() {
            if (CommonUtil.DEBUG) Timber.e("onCompleted : Request completed")
        }
    }

    /**
     * With a null id nothing is requested and the observable emits nothing.
     */
    private fun fetchCategory(cateId: String?): Observable<CategoryData> {
        return Observable.create(CategoryOnSubscribe(cateId))
            .doOnError(ErrorHandler)
    }

    private inner class CategoryOnSubscribe(
        private val categoryId: String?
    ) : Observable.OnSubscribe<CategoryData> {
        /**
         * A new listener is built for each subscription and set on the shared repository just
         * before its request is sent.
         */
        override fun call(subscriber: Subscriber<in CategoryData>) {
            val categoryListener = object : CategoryListener {
                override fun onCategory(category: CategoryData) {
                    // Saving and tour fetching happen here as each reply arrives, before zip
                    // combines anything.
                    categories?.add(category)
                    Timber.e("Category response ${Gson().toJson(category)}")
                    saveCategory(category)
                    // total_publish_tour is compared as a string, so only the exact text "0" skips
                    // the tour request.
                    if(category.total_publish_tour != "0") {
                        fetchToursForCategory(category)
                    }
                    // Exactly one item followed by completion per category, which is what zip
                    // needs to pair one result from each source.
                    subscriber.onNext(category)
                    subscriber.onCompleted()
                }

                override fun onFailure() {
                    subscriber.onError (Throwable("Request failed for $categoryId"))
                }

                override fun onError(message: String?) {
                    subscriber.onError(Throwable("Request failed for $message"))
                }
            }
            categoryRepository?.setCategoryInterface(categoryListener)
            categoryId?.let { categoryRepository?.loadCategory(it) }
        }
    }

    /**
     * The limit is set to the category's published tour count with offset 0, so a single page asks
     * for all of its published tours.
     */
    private fun fetchToursForCategory(category: CategoryData) {
        val tourRepository = IPSDKPlayerGuideRepository(context)
        tourRepository.setGuideListInterface(object : TourListCallback {
            override fun onTourListLoaded(tourList: List<Tour>) {
                // An empty reply leaves the stored tours for this category unchanged; otherwise
                // the category id is read from the first tour, and that category's old tours are
                // replaced.
                if(tourList.isNotEmpty()) {
                    val categoryId = tourList[0].category_id
                    removeToursForCategory(categoryId)
                    addTours(tourList)
                    Timber.e("tourList ${Gson().toJson(tourList)}")
                }
            }
            override fun onError(message: String?) {
                Timber.e("get Error on call tourAPi $message")
            }
        })
        val tourRequest = TourRequest()
        tourRequest.categoryId = category.category_id
        tourRequest.applicationId = category.application_id
        tourRequest.organizationId = category.organization_id
        tourRequest.limit = category.total_publish_tour
        tourRequest.offset = "0"
        tourRequest.publishedGuides = "1"
        tourRequest.type = "mobile"
        tourRepository.loadTours(tourRequest)
    }

    private object ErrorHandler : Action1<Throwable> {
        override fun call(e: Throwable) {
            Observable.error<IllegalStateException>(IllegalStateException("executeUploadVideoAPI failed", e))
        }
    }

    /**
     * isForceUpdate is true only from isOrgJsonUpdated when the stored org json is missing or
     * cleared; the other callers pass false.
     */
    private fun sendUpdateBroadcast(context: Context, isForceUpdate: Boolean) {
        val intent = Intent(AppConstants.updateScreenEvent)
        intent.putExtra(AppConstants.forceUpdateScreenEvent, isForceUpdate)
        AndroidUtils.sendLocalBroadcast(context, intent)
    }

    private fun refreshActivity(context: Context) {
        TourNotificationHelper.checkAndShowNotifications(SdkFloatingButton.currentActivity)
    }

    /**
     * Edits the response in place: tours are pulled out of each category and cleared, categories
     * are cleared from each app before the app is serialized, and applications are cleared before
     * the org is saved. Stored tours and categories are replaced as a whole, and no broadcast is
     * sent.
     */
    fun saveOrgJsonResponse(orgJsonResponse: OrgJsonResponse) {
        val orgJson = JSONObject()
        val tourList = ArrayList<Tour>()
        val categoryList = ArrayList<CategoryData>()
        orgJsonResponse.organization?.applications?.forEach { app ->
            app.categories?.forEach { category ->
                category.tours?.let { tourList.addAll(it) }
                // Cleared before the category is added so stored categories do not also embed
                // their tours.
                category.tours = null
                categoryList.add(category)
            }
            app.categories = null
            orgJson.put(app.application_id, JSONObject(Gson().toJson(app)))
        }

        orgJsonResponse.organization?.applications = null
        sessionManager.saveOrgJson(orgJsonResponse)
        sessionManager.saveAppJson(orgJson.toString())
        sessionManager.saveTours(tourList)
        sessionManager.saveCategories(categoryList)
    }


    // Returns true when the stored org json was cleared and a full reload is needed.
    fun isOrgJsonUpdated(timeStampOrgJson: JSONObject): Boolean {
        // currentOrgJson is read once here; the last updated time from the server is saved before
        // any comparison, whatever the result.
        val currentOrgJson = sessionManager.orgJson
        val currentAppJson: JSONObject
        val serverModificationDate = timeStampOrgJson.optString("last_updated_time")
        sessionManager.saveLastUpdatedTime(timeStampOrgJson.optString("last_updated_time"))
        currentAppJson = JSONObject(sessionManager.appJson)
        val orgModificationDate = timeStampOrgJson.optString("modification_date")
        val serverApps = timeStampOrgJson.optJSONObject("applications")
        val diffApp: Set<String?>
        val serverKeysSetIterator = serverApps?.keys()
        val currentAppKeysSetIterator = currentAppJson.keys()
        val serverAppList = ArrayList<String>()
        val currentAppList = ArrayList<String>()
        serverKeysSetIterator?.forEach { serverAppList.add(it)}
        while (currentAppKeysSetIterator.hasNext()) {
            val key = currentAppKeysSetIterator.next()
            currentAppList.add(key)
        }
        // intersect keeps the order of currentAppList, so the list equals currentAppList only when
        // every stored app is still on the server. Stored [a, b] with server [a, c] gives [a] and
        // a full reload; extra server apps alone do not trigger one.
        diffApp = currentAppList.intersect(serverAppList)


        // A missing org json sends a forced broadcast but returns false, so category checks still
        // run on the stored app ids.
        if(sessionManager.orgJson == null) {
            sendUpdateBroadcast(context, true)
            Timber.e("OrgJson is null")
        } else {
            // A newer organization date, by the integer comparison, clears the org json and asks
            // for a full reload.
            if(convertToInt(orgModificationDate) - convertToInt(currentOrgJson.organization?.modificationDate) > 0) {
                sessionManager.saveOrgJson(null)
                sendUpdateBroadcast(context, true)
                Timber.e("OrgJson Updated")
                return true
            } else if(diffApp.toList() != currentAppList ||currentAppList.isEmpty()) {
                sessionManager.saveOrgJson(null)
                Timber.e("Appkey different Updated")
                sendUpdateBroadcast(context, true)
                return true
            } else if(diffApp.toList() == currentAppList) {
                updateChangedApplications(currentAppList, currentAppJson, timeStampOrgJson)
            }
        }
        // Reached only when no full reload was requested above.
        updateCategoriesForApps(currentAppList, timeStampOrgJson)
        return false
    }

    /**
     * Does nothing without an organization id; without a network it shows a dialog instead. The
     * access token is set on the shared ApiClient before the request.
     */
    fun callOrgJsonAPI(context: Context) {
        if (AndroidUtils.isNetworkAvailable(context)) {
            val iPSDKPlayerGuideRepository = IPSDKPlayerGuideRepository(context)
            val orgId = sessionManager.getUser()?.organizationId
            ApiClient.getInstance(context).setAccessToken(sessionManager.getUser()?.accesstoken)
            if (orgId != null) {
                iPSDKPlayerGuideRepository.setOrgJsonInterface(object :OrgJsonCallback{
                    override fun onOrgJsonLoaded(
                        orgJsonResponse: OrgJsonResponse
                    ) {
                        // Order matters: the indicator check and notifications read the tours that
                        // were just saved.
                        saveOrgJsonResponse(orgJsonResponse)
                        updateBinaryIndicator(context)
                        refreshActivity(context)
                    }
                    override fun onError(message: String?) {
                        Timber.e("Exception found in JsonAPi $message")
                    }
                })
                iPSDKPlayerGuideRepository
                    .fetchOrgJson(
                        orgId,
                        "android")
            }
        } else {
            CommonUtil.showCommonCustomMessage(context, context.getString(R.string.no_internet_message), context.getString(R.string.ipsdk_ok), DialogInterface.OnClickListener { _, _ -> }, false)
        }
    }

    /**
     * Runs only when stored tours are present; the BinaryIndicatorChecker result alone decides
     * whether the indicator is shown or hidden.
     */
    fun updateBinaryIndicator(context: Context) {
        if(sessionManager.getTours() != null ) {
            // The context must be an Activity, or the cast throws. Before the floating button is
            // attached there is no tv_binaryIndicator, and nothing changes.
            val isIndicatorVisible = BinaryIndicatorChecker().isIndicatorVisible(context as Activity)
            val tvBinaryIndicator: AppCompatTextView? = context.findViewById(R.id.tv_binaryIndicator)
            if (isIndicatorVisible) {
                tvBinaryIndicator?.visibility = View.VISIBLE
            } else {
                tvBinaryIndicator?.visibility = View.GONE
            }
        }
    }

    /**
     * The instance is made lazily by getInstance(context) and keeps the first context it was
     * given; later contexts are ignored until setInstance replaces it.
     */
    companion object {
        private var instance: OrgJsonUtils? = null
        fun getInstance(): OrgJsonUtils? {
            return instance

        }
        /**
         * Passing null makes the next getInstance(context) build a fresh instance with that call's
         * context.
         */
        fun setInstance(instance: OrgJsonUtils?) {
            Companion.instance = instance
        }

        fun getInstance(context: Context): OrgJsonUtils {
            if (getInstance() == null) {
                setInstance(OrgJsonUtils(context))
            }
            return getInstance()!!

        }
    }

}
