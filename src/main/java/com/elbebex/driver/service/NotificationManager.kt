/*
 * Builds and posts three kinds of status-bar notifications from a held Context, each opening the
 * caller's Intent through a TaskStackBuilder back stack. The big variant downloads an image from a
 * URL for a BigPictureStyle and posts under a time-derived id, so repeated calls add separate
 * entries. The new-order and small variants post under fixed ids from the companion object, so
 * each new call replaces the previous one of its kind. On Android O and later, those two also
 * create their channel with sound, light and vibration settings before posting.
 * getNotificationIcon is called inside the builder chains and also sets the builder's accent
 * color.
 */
package com.elbebex.driver.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.Html
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.elbebex.driver.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * mCtx supplies resources, system services and pending intents. This class shares its simple name
 * with the platform manager, so every use of the platform one here is written fully qualified.
 */
class NotificationManager(val mCtx: Context) {


    /**
     * Opens an HTTP connection to strURL and decodes the response body into a Bitmap, blocking the
     * calling thread for the whole download. A malformed URL raises MalformedURLException, which
     * is an IOException, so it is caught as well; any caught failure is logged and yields null,
     * and a body BitmapFactory cannot decode also yields null.
     */
    private fun getBitmapFromURL(strURL: String): Bitmap? {
        try {
            val url = URL(strURL)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // use closes the stream even if decoding throws, and also disconnects only after
            // decoding has produced its result.
            return input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Sets the builder's accent color as a side effect and returns the small-icon resource, so one
     * call inside the chain applies both to the same builder.
     */
    private fun getNotificationIcon(notificationBuilder: NotificationCompat.Builder): Int {
        notificationBuilder.color=0x17891C
        return R.drawable.status_bar_logo
    }

    /**
     * Posts an expanded picture notification on the general channel. The picture is fetched
     * synchronously, so this call waits for the download, and a null bitmap from a failed fetch is
     * passed straight to bigPicture.
     */
    fun showBigNotification(
        title: String,
        message: String,
        url: String,
        intent: Intent
    ) {

        val stackBuilder = TaskStackBuilder.create(mCtx)
        stackBuilder.addNextIntentWithParentStack(intent)
        // The request code ID_BIG_NOTIFICATION with FLAG_UPDATE_CURRENT makes all big
        // notifications share one PendingIntent, so a newer call replaces the extras that older,
        // still-visible ones will deliver.
        val resultPendingIntent = stackBuilder.getPendingIntent(
            ID_BIG_NOTIFICATION,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        bigPictureStyle.setBigContentTitle(title)
        // The summary gets the message with its HTML markup rendered to plain text, while
        // setContentText below receives message unchanged.
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString())
        bigPictureStyle.bigPicture(getBitmapFromURL(url))
        val notification: Notification
        notification = NotificationCompat.Builder(mCtx,mCtx.getString(R.string.notification_channel_id))
            .setSmallIcon(R.drawable.status_bar_logo)
            .setTicker(title)
            .setWhen(0)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setContentTitle(title)
            .setStyle(bigPictureStyle)
            .setSmallIcon(R.drawable.status_bar_logo)
            .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.drawable.ic_logo_header))
            .setContentText(message)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setChannelId(mCtx.getString(R.string.notification_channel_id))
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        val notificationManager =
            mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // currentTimeMillis is truncated to its low 32 bits, so calls in different milliseconds
        // get different ids and stack; two calls in the same millisecond share an id and the
        // second replaces the first.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }

    fun showNewOrderNotification(title :String,message :String,intent :Intent) {

        // Points at the bundled raw new_order sound. The builder uses it below O; on O and later
        // the channel's sound applies, so it is set there too.
        val uri= Uri.parse("android.resource://" +mCtx.packageName +"/" + R.raw.new_order)
        val channel_id=mCtx.getString(R.string.notification_channel_id_new_order)
        val stackBuilder = TaskStackBuilder.create(mCtx)
        stackBuilder.addNextIntentWithParentStack(intent)
        // Each kind uses its own request code, so the new-order PendingIntent is updated only by
        // later new-order calls.
        val resultPendingIntent = stackBuilder.getPendingIntent(ID_NEW_ORDER_NOTIFICATION, PendingIntent.FLAG_UPDATE_CURRENT)
        var notification: Notification
        var mBuilder = NotificationCompat.Builder(mCtx,channel_id)
        notification = mBuilder.setTicker(title).setWhen(0).setAutoCancel(true)
            .setContentIntent(resultPendingIntent).setContentTitle(title)
            .setSmallIcon(getNotificationIcon(mBuilder))
            .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.drawable.ic_logo_header))
            .setContentText(message).setSound(uri)
            .setTicker(message).setDefaults(Notification.DEFAULT_VIBRATE).setPriority(Notification.PRIORITY_MAX)
            .build()
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        val notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        // On O and later, a notification is shown only if its channel exists, so the channel is
        // created before notify. For an id that already exists, the system keeps the original
        // sound, light and vibration settings, so changes here do not reach installed apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var AUDIO_ATTRIBUTES = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            val mChannel =  NotificationChannel(channel_id, "TalabatDriverChannel", android.app.NotificationManager.IMPORTANCE_HIGH)

            mChannel.enableLights(true)
            mChannel.lightColor = mCtx.getColor(R.color.colorAccent)
            mChannel.enableVibration(true)
            mChannel.lockscreenVisibility = 4
            mChannel.setSound(uri, AUDIO_ATTRIBUTES)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            mBuilder.setChannelId(channel_id)
            notificationManager.createNotificationChannel(mChannel)
        }
        // The fixed id makes each new-order notification replace the previous one instead of
        // stacking.
        notificationManager.notify(ID_NEW_ORDER_NOTIFICATION, notification)
    }

    /**
     * Same flow as showNewOrderNotification, but with the default notification sound, the general
     * channel id, a different light color and the ID_SMALL_NOTIFICATION id.
     */
    fun showSmallNotification(title:String,message:String,intent: Intent) {

        val stackBuilder = TaskStackBuilder.create(mCtx)
        stackBuilder.addNextIntentWithParentStack(intent)
        val resultPendingIntent = stackBuilder.getPendingIntent(ID_SMALL_NOTIFICATION ,PendingIntent.FLAG_UPDATE_CURRENT)
        var notification: Notification
        val uri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channel_id=mCtx.getString(R.string.notification_channel_id)
        var mBuilder = NotificationCompat.Builder(mCtx,channel_id)
        notification = mBuilder.setTicker(title).setWhen(0).setAutoCancel(true)
            .setContentIntent(
                resultPendingIntent).setContentTitle(title).setSmallIcon(getNotificationIcon(mBuilder))
            .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.drawable.ic_logo_header))
            .setContentText(message).setSound(uri).setTicker(message).setDefaults(Notification.DEFAULT_VIBRATE).setPriority(Notification.PRIORITY_MAX)
            .build()
        notification.flags =notification.flags or Notification.FLAG_AUTO_CANCEL
        val notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var AUDIO_ATTRIBUTES = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            // The channel id is the same one showBigNotification posts to, so whichever call
            // creates the channel first fixes the settings both kinds use.
            val mChannel =  NotificationChannel(channel_id, "TalabatDriverChannel", android.app.NotificationManager.IMPORTANCE_HIGH)

            mChannel.enableLights(true)
            mChannel.lightColor = mCtx.getColor(R.color.orange)
            mChannel.enableVibration(true)
            mChannel.lockscreenVisibility = 4
            mChannel.setSound(uri, AUDIO_ATTRIBUTES)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            mBuilder.setChannelId(channel_id)
            notificationManager.createNotificationChannel(mChannel)
        }
        notificationManager.notify(ID_SMALL_NOTIFICATION , notification)
    }

    /**
     * ID_BIG_NOTIFICATION serves only as a request code, while the other two serve as both request
     * code and notify id; distinct values keep the kinds from sharing PendingIntents or replacing
     * each other's notifications.
     */
    companion object {

        const val ID_BIG_NOTIFICATION = 234
        const val ID_SMALL_NOTIFICATION = 235
        const val ID_NEW_ORDER_NOTIFICATION = 236

    }

}
