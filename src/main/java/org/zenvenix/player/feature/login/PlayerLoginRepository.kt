/*
 * Sends three kinds of login request through ApiRepository: one with caller-supplied credentials,
 * one with a fixed default body, and one for SSO with a team URL and token. Each request runs as
 * an Rx Single on a new thread and is observed on the Android main thread. All three route results
 * the same way: a non-error response goes to onLoginSuccess, and an error response, a null
 * response or a thrown error goes to onLoginFailure. Only login() checks for a special response
 * code and passes a token instead of user data.
 */
package org.zenvenix.player.feature.login

import app.login.LoginCallback
import android.content.Context
import app.api.ApiRepository
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.LogInResponse
import org.zenvenix.player.restapi.model.SSOLoginBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Runs login requests through ApiRepository and reports each result to the LoginCallback on the
 * main thread. Call setLoginResponse before any login call, or the result handler fails on the
 * unset callback.
 */
internal class PlayerLoginRepository(context: Context) {


    /**
     * Singleton obtained from the context in init; every request in this class goes through it.
     */
    private val playerCloud: ApiRepository
    /**
     * Each subscriber reads this field when its result arrives, not when the request starts, so a
     * later setLoginResponse call also receives results of requests still in flight.
     */
    private lateinit var loginResponseInterface :LoginCallback
    /**
     * Response code that makes login() report a token instead of a user; loginDefault and
     * loginWithSso never check it.
     */
    private val expectedCode = 1015


    init {
        playerCloud = ApiRepository.getInstance(context)
    }

    fun setLoginResponse(loginResponseInterface : LoginCallback){
        this.loginResponseInterface = loginResponseInterface
    }


    fun login(logInBody : LogInBody) {
        playerCloud.logInAlternate(logInBody)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    if (value != null) {
                        // Example: error=false with code 1015 gives onLoginSuccess(1015, null,
                        // token), while error=false with any other code, say 200, gives
                        // onLoginSuccess(200, user, null).
                        if (!value.error && value.code == expectedCode) {
                            val token = value.data.token
                            loginResponseInterface.onLoginSuccess(value.code, null, token)

                        } else if (!value.error) {
                            loginResponseInterface.onLoginSuccess(value.code, value.data.user, null)
                        } else {

                            // If message is null, the safe call yields null and toString() turns
                            // it into the text "null", so onLoginFailure gets a non-null string
                            // from this path.
                            loginResponseInterface.onLoginFailure( value.message?.get(0).toString())
                        }
                    } else {
                        // Here value is null, so the whole chain is null and the argument is
                        // always the text "null".
                        loginResponseInterface.onLoginFailure( value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                             // Unlike the onSuccess paths, this argument can itself be null when
                             // the throwable has no message.
                             loginResponseInterface.onLoginFailure(error?.message)
                }
            })
    }


    fun loginDefault() {
        // Uses an empty email and password with keep_login "0", and is sent through logIn rather
        // than the logInAlternate call that login() uses.
        val body = LogInBody ()
        body.email_id = ""
        body.password = ""
        body.keep_login = "0"
        body.token = "string"
        playerCloud.logIn(body)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    if (value != null) {
                        // Any non-error response counts as success here, whatever its code.
                        if (!value.error) {
                            loginResponseInterface.onLoginSuccess(value.code, value.data.user, null)
                        } else {

                            loginResponseInterface.onLoginFailure( value.message?.get(0).toString())
                        }
                    } else {
                        loginResponseInterface.onLoginFailure( value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    loginResponseInterface.onLoginFailure(error?.message)
                }

            })

    }

    fun loginWithSso(teamUrl: String, token: String){
        // The body carries only team_url; the token travels to ssoLogIn as a separate argument.
        val body = SSOLoginBody()
        body.team_url = teamUrl
        playerCloud.ssoLogIn(body, token)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    if (value != null) {
                        if (!value.error) {
                            loginResponseInterface.onLoginSuccess(value.code, value.data.user, null)
                        } else {

                            loginResponseInterface.onLoginFailure( value.message?.get(0).toString())
                        }
                    } else {
                        loginResponseInterface.onLoginFailure( value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    loginResponseInterface.onLoginFailure(error?.message)
                }

            })
    }
}
