/*
 * Shows a list of client delivery requests, one row per request with the store name, the order
 * number, the precomputed store-to-client distance and duration, and the driver-to-store distance.
 * The driver-to-store distance is fetched from the server while the row is being bound. The server
 * reply arrives on the main thread and is written into the row later through a callback. The click
 * listener reports the row's position to the owner through itemClick.
 */
package com.elbebex.driver.adapter

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.apiRequest
import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.gson
import com.elbebex.driver.responsemodel.ClientReqListResponse
import com.elbebex.driver.responsemodel.DistanceTime
import com.elbebex.driver.utils.EncryptionUtils

import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.raw_client_request.view.*

import org.json.JSONObject

/**
 * clientRequest may be null until a list is set. itemClick receives the position that was bound
 * for the clicked row.
 */
class ClientRequestAdapter(var context: Context, var clientRequest: ArrayList<ClientReqListResponse.Request>?, var itemClick: (position: Int) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mInflater: LayoutInflater

    init {
        mInflater=LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = mInflater.inflate(R.layout.raw_client_request, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so onBindViewHolder, which dereferences the list with !!,
        // runs only once a list is set.
        return clientRequest?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {

        val data = clientRequest!![pos]
        val source = Location("Source")
        // Coordinates are stored longitude first and latitude second, so [13.4, 52.5] gives
        // latitude 52.5 and longitude 13.4.
        source.latitude = data.sourceLocation!!.coordinates[1].toDouble()
        source.longitude = data.sourceLocation!!.coordinates[0].toDouble()

        val destination = Location("Destination")
        destination.latitude = data.destLocation!!.coordinates[1].toDouble()
        destination.longitude = data.destLocation!!.coordinates[0].toDouble()

        val userLocation = Location("userLocation")
        // The driver's position is read from the application-wide userLocation at bind time, so
        // each bind uses whatever value was stored there last.
        userLocation.latitude = ElbeBexApplication.instance.userLocation.latitude
        userLocation.longitude = ElbeBexApplication.instance.userLocation.longitude

        // Distance from the driver's current location to the store. The text is set only when the
        // response arrives, and only if the row still shows this request; it stays unchanged if
        // the request fails.
        getDistanceFromServer(userLocation, source) { distance ->

            if (holder.adapterPosition == pos) holder.itemView.store_distance.text = distance

        }
        // Produces text such as "3.46 km (12 min)": 3.456 is rounded to two decimals, and the unit
        // words come from resources. String.format follows the default locale, so the decimal
        // separator can be a comma.
        holder.itemView.client_distance.text = String.format("%.2f", data.storeToClientDistance) + " " + context.getString(R.string.km) + " (" + data!!.storeToClientDuration + " " + context.getString(R.string.min) + ")"



        holder.itemView.store_name.text = data.storeName
        // The order id is shown after the hash prefix from the resources.
        holder.itemView.requestId.text = context.getString(R.string.hash) + data.orderId


        holder.itemView.setOnClickListener {
            itemClick(pos)
        }

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    /**
     * Sends origin and destination as "lat,lng" strings inside a JSON object. The whole JSON text
     * is encrypted before getETA is called on a new thread. The reply's message is decrypted and
     * parsed on the main thread, then formatted in the same "km (min)" pattern as the client
     * distance. On error the callback is never invoked.
     */
    private fun getDistanceFromServer(source: Location, destination: Location, callback: (distance: String) -> Unit) {


        //====set params====

        val obj = JSONObject()
        /**
         * For example, latitude 52.5 and longitude 13.4 become "52.5,13.4".
         */
        obj.put("origin", source.latitude.toString() + "," + source.longitude.toString())
        obj.put("destination", destination.latitude.toString() + "," + destination.longitude.toString())

        //------encrypted the data
        apiRequest(context).api.getETA(EncryptionUtils.encrypt_data(obj.toString())).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { response ->

                val listType = object : TypeToken<MainResponse<DistanceTime>>() {
                }.type

                // The TypeToken keeps the generic type at runtime, so Gson parses the body as
                // DistanceTime rather than as a generic map.
                val data = gson(context).fromJson<MainResponse<DistanceTime>>(EncryptionUtils.decrypt_data(response?.message), listType)
                 callback(String.format("%.2f", data.body?.ditance)+" "+context.getString(R.string.km)+" ("+data.body?.time.toString()+" "+context.getString(R.string.min)+")")

            }, { throwable ->
                // do nothing
            })
    }




}
