/*
 * Base for the app's fragments. Each fragment gets its own thread pool and Rx scheduler, and the
 * pool is shut down in onDestroy. It turns a string map into an encrypted JSON request, and turns
 * an encrypted response string back into a Gson JsonObject. When the host activity implements
 * BnvVisibilityListener, that listener is shared with both the fragment and BaseActivity from
 * onAttach until onDetach.
 */
package com.elbebex.driver.base

import android.content.Context
import androidx.fragment.app.Fragment
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.utils.EncryptionUtils
import com.google.gson.JsonObject
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException
import org.json.JSONObject

abstract class BaseFragment : Fragment(), BaseView {
    /**
     * Implemented by the host activity; fragments call it to hide or show that element.
     */
    interface BnvVisibilityListener {
        fun hideBnv()
        fun showBnv()
    }

    var bnvVisibilityListener: BnvVisibilityListener? = null

    /**
     * Same sizing as BaseActivity: processor count plus one.
     */
    var threadCt = Runtime.getRuntime().availableProcessors() + 1
    var executor = Executors.newFixedThreadPool(threadCt)
    internal var scheduler: Scheduler = Schedulers.from(executor)

    /** The pool ends with the fragment. */
    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }



    @Throws(Exception::class)
    fun encryptRequest(parameters: Map<String, String?>): String? {
        return try {
            val request = JSONObject()
            for (key in parameters.keys) {
                request.put(key, parameters[key])
            }
            EncryptionUtils.encrypt_data(request.toString())
        } catch (e: JSONException) {
            throw Exception(e.message)
        }
    }


    /**
     * Returns null when decryption throws one of the five crypto exceptions caught below. Other
     * exceptions, such as a Gson parse failure, propagate to the caller.
     */
    fun parseDetails(details: String): JsonObject? {
        try {
            val decryptedData = EncryptionUtils.decrypt_data(details)
            return ElbeBexApplication.getInstance().gson.fromJson(decryptedData, JsonObject::class.java)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        }

        return null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast assumes a BaseActivity host; any other host implementing the listener throws
        // ClassCastException here.
        if (context is BnvVisibilityListener) {
            (activity as BaseActivity).bnvVisibilityListener = context
            bnvVisibilityListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Only the fragment's reference is cleared; the activity keeps its copy.
        bnvVisibilityListener = null
    }


}
