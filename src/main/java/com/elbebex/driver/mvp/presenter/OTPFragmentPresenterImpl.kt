/*
 * Runs the OTP screen's network calls. Each of its three calls first checks connectivity and shows
 * a snackbar when offline; otherwise it sends a request through ApiRepository with one callback
 * for success and one for failure. Request payloads come from the view's model via doRetriveModel.
 * Results return through view callbacks such as resendSuccess, verifyOtpSuccess and showError.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar

import org.json.JSONObject

class OTPFragmentPresenterImpl(var view: OTPFragmentPresenter.View) : OTPFragmentPresenter
{
    // Built when the presenter is constructed, so view.viewActivity must already be non-null at
    // that point, or the !! throws.
    var repository: ApiRepository = RestApiImpl (view.viewActivity!!)
    
    override fun onError(message: String)
    {
    
    }
    
    override fun registerBus()
    {
    
    }
    
    override fun unRegisterBus()
    {
    
    }
    
    override fun sendOtp()
    {
        if (ConnectivityReviever.isNetworkConnected (view.viewActivity!!))
        {
            val otpRequest = view.doRetriveModel().otpRequest
            view.showProgress()
            // Progress is shown before the call and hidden first in both callbacks, so the spinner
            // clears whatever the outcome.
            repository.sendOtp(otpRequest,
                               { response ->
                                   view.hideProgress()
                                   // Only outputCode 1 counts as success. Any other code, or a
                                   // null response, goes to the else branch, which shows the
                                   // server message if one exists and otherwise shows nothing.
                                   if (response != null && response.outputCode == 1)
                                   {
                                       view.resendSuccess (response.message)
                                   }
                                   else
                                   {
                                       response?.message?.let { view.showError (it) }
                                   }
                               },
                               { error ->
                                   view.hideProgress()
                                   error!!.message?.let {
                                       view.showError (it)
                                   }
                               }
                              )
        }
        else
        {
            // When offline, no request is sent and no progress is shown; the snackbar is attached
            // to the activity's root content view.
            UtilSnackbar.showSnakbarTypeThree (view.viewActivity?.findViewById(android.R.id.content), view.viewActivity)
        }
    }
    
    override fun verifyOtp()
    {
        if (ConnectivityReviever.isNetworkConnected (view.viewActivity!!))
        {
            val verifyOTPRequest = view.doRetriveModel().verifyOTPRequest
            view.showProgress()
            repository.verifyOtp(verifyOTPRequest,
                                 { response ->
                                     view.hideProgress()
                                     if (response != null && response.outputCode == 1)
                                     {
                                         // The returned user is stored in the model before
                                         // verifyOtpSuccess runs, so the view can read it there; a
                                         // null body keeps the earlier value.
                                         response.body?.let { view.doRetriveModel().otpFragmentDomain.userResponse = it }
                                         view.verifyOtpSuccess()
                                     }
                                     else
                                     {
                                         response?.message?.let { view.showError (it) }
                                     }
                                 },
                                 { error ->
                                     view.hideProgress()
                                     error!!.message?.let {
                                         view.showError (it)
                                     }
                                 }
                                )
        }
        else
        {
            UtilSnackbar.showSnakbarTypeThree (view.viewActivity?.findViewById(android.R.id.content), view.viewActivity)
        }
        
    }
    
    // Sends only the driver id as the JSON body and shows no progress indicator, unlike the OTP
    // calls.
    override fun goOnline(id: Long)
    {
        
        if (ConnectivityReviever.isNetworkConnected (view.viewActivity!!))
        {
            
            val obj = JSONObject()
            obj.put("driver_id", id)
            
            repository.doOnline(obj,
                {
                    if (view.viewActivity != null)
                    {
                        when (it?.outputCode)
                        {
                        }
                        
                    }
                },
                {
                    // This failure path does not check the activity first, and it reports the
                    // throwable's message through showError.
                    it!!.message?.let { error ->
                        view.showError(error)
                    }
                                                               
                })
        }else
        {
            UtilSnackbar.showSnakbarTypeThree (view.viewActivity?.findViewById(android.R.id.content), view.viewActivity)
        }
    }
}
