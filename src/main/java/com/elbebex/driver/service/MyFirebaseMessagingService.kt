/*
 * Receives Firebase Cloud Messaging data messages and shows them as status-bar notifications, and
 * reports new FCM tokens to the backend. onMessageReceived turns the data map into a JSONObject
 * and passes it to sendPushNotification, which reads status, title and body, posts a sticky
 * NotificationData event when status is present and picks the notification style. onNewToken
 * compares the new token with the one stored under PREF_FCM_TOKEN. When the stored token is
 * missing or different, it saves the new one and calls sendRegistrationToServer, which sends an
 * encrypted request built by provideRequest.
 */
package com.elbebex.driver.service

import android.content.Intent
import android.util.Log

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.apiRequest
import com.elbebex.driver.gson
import com.elbebex.driver.base.BaseResponse
import com.elbebex.driver.requestmodel.FirebaseUpdateTokenRequest
import com.elbebex.driver.ui.activity.MainActivity
import com.elbebex.driver.utils.BusEventsWithData
import com.elbebex.driver.utils.EncryptionUtils
import com.elbebex.driver.utils.Utils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val TAG = "FirebaseMsgService"
    }

    /**
     * Pairs the token with the driver id, which is read from preferences as an int and sent as its
     * string form.
     */
    private fun provideRequest(fcmToken: String): FirebaseUpdateTokenRequest =
            FirebaseUpdateTokenRequest().apply {
                device_token = fcmToken
                driverId = Utils.getPreferencesInt(ElbeBexApplication.getInstance(),
                        "driver_id").toString()
            }

    /**
     * Handles the message notification if a notification message is received
     * to show notification in status bar.
     *
     * @param jsonObject [JSONObject].
     */
    private fun sendPushNotification(jsonObject: JSONObject) {
        try {
            // status stays null when the key is absent, while title and body default to empty
            // strings, so a notification is still shown without them.
            var status: String? = null
            if (jsonObject.has("status")) {
                status = jsonObject.getString("status").toString()
            }
            var title = ""
            if (jsonObject.has("title")) {
                title = jsonObject.getString("title").toString()
            }
            var details = ""
            if (jsonObject.has("body")) {
                details = jsonObject.getString("body").toString()
            }

            val notificationManager = NotificationManager(applicationContext)
            val intent = Intent(this, MainActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, tapping the notification reuses a MainActivity
            // already in the task instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            if (status != null) {
                val notificationData = BusEventsWithData.getInstance().NotificationData()
                notificationData.status = status!!
                // The event is posted for any status value, before the notification style is
                // chosen.
                ElbeBexApplication.getInstance().eventBus.postSticky(
                        notificationData)
                // A status of "0" gets the new-order notification and any other number the small
                // one. A non-numeric status throws NumberFormatException, which is caught below,
                // so no notification appears even though the event was already posted.
                if (Integer.parseInt(status) == 0) {
                    notificationManager.showNewOrderNotification(title, details, intent)
                } else {
                    notificationManager.showSmallNotification(title, details, intent)
                }
            } else {
                notificationManager.showSmallNotification(title, details, intent)
            }

        } catch (e: JSONException) {
            Log.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }

    }

    /**
     * Method to send the fcm token to the api
     * @param token fcm token
     */
    private fun sendRegistrationToServer(token: String?) {
        if (token != null) {
            // The request is serialized with gson, encrypted, then sent on the io scheduler.
            // firstOrError takes only the first emission, and with no observeOn the callbacks also
            // run off the main thread.
            apiRequest(this).api.sendFcmToken(EncryptionUtils.encrypt_data(gson(this).toJson(provideRequest(token)))).subscribeOn(Schedulers.io())
                    .firstOrError()
                    .subscribe({ data: BaseResponse<String> ->
                        Utils.savePreferencesString(ElbeBexApplication.getInstance(), "PREF_FCM_TOKEN", token)
                    }, { throwable: Throwable ->
                        Log.e("Error sending token:", throwable.message)
                    })
        }
    }

    /**
     * Method to handle the message received from fcm
     * @param remoteMessage RemoteMessage
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.e(TAG, "onMessageReceived: called")


        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.e(TAG, "Data Payload: " + remoteMessage.data.toString())

            try {
                val json = JSONObject(remoteMessage.data)
                sendPushNotification(json)


            } catch (e: Exception) {
                Log.e(TAG, "Exception: " + e.message)
            }

        }

    }

    public override fun onNewToken(refreshedToken: String) {
        // Previously stored token.
        var device_token = Utils.getPreferencesString(ElbeBexApplication.getInstance(), "PREF_FCM_TOKEN")

        // For example, stored "" and new "abc" saves and sends. Stored "abc" and new "abc" does
        // nothing. Stored "abc" and new "xyz" saves and sends "xyz".
        if (device_token == null || device_token.isEmpty()) {
            device_token = refreshedToken
            Utils.savePreferencesString(ElbeBexApplication.getInstance(), "PREF_FCM_TOKEN", device_token)
            sendRegistrationToServer(refreshedToken)
        } else {
            if (device_token != refreshedToken) {
                Utils.savePreferencesString(ElbeBexApplication.getInstance(), "PREF_FCM_TOKEN", refreshedToken)
                sendRegistrationToServer(refreshedToken)
            }
        }

    }
}
