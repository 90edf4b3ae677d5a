/*
 * Lists charging-card shop locations near the user's stored location and opens a maps app with
 * directions to a tapped entry. When the view is created, initUI wires the toolbar back button,
 * builds the repository and an adapter over an initially empty list, attaches the adapter to the
 * RecyclerView, then calls getNearestShopLocation. That request posts the user's latitude and
 * longitude, and on success appends the results to the same list the adapter holds, then refreshes
 * it. Both toolbar and system back pop the navigation stack and call showBnv on
 * bnvVisibilityListener.
 */
package com.elbebex.driver.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.adapter.ChargingCardsAdapter
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.responsemodel.ShopLocationBean
import com.elbebex.driver.responsemodel.UserLocation
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.fragment_charge_card_location.view.*
import org.json.JSONObject
import java.util.ArrayList

class ChargeCardLocationFragment : BaseFragment() {

    /**
     * Assigned in initUI before getNearestShopLocation runs, so that call must not happen earlier.
     */
    lateinit var  repository : ApiRepository
    /**
     * Holds the same list instance passed to the adapter, so adding to it here changes what the
     * adapter shows; assigning a new list would not.
     */
    var shopLocations : ArrayList<ShopLocationBean>? = null
    var chargeLocationAdapter: ChargingCardsAdapter? = null

    override fun getViewActivity(): AppCompatActivity? {
        return activity as AppCompatActivity?
    }

    override fun showProgress() {
        getViewActivity()?.let {
            ElbeBexApplication.instance.loader.show(it)
        }
    }

    override fun hideProgress() {
        getViewActivity()?.let {
            ElbeBexApplication.instance.loader.hide(it)
        }
    }

    override fun showError(message: String) {
        UtilSnackbar.showError(getViewActivity()?.findViewById(android.R.id.content), message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is enabled from the start and registered with this fragment as lifecycle
        // owner, so it only intercepts back presses while this fragment is started.
        val callback: OnBackPressedCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    findNavController().popBackStack()
                   bnvVisibilityListener?.showBnv()
                }
            }
        getViewActivity()?.onBackPressedDispatcher?.addCallback(this, callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        return inflater.inflate(R.layout.fragment_charge_card_location, container, false)

    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        requireView().toolbar_header.setNavigationOnClickListener{
            findNavController().popBackStack()
            bnvVisibilityListener?.showBnv()
        }
        // Without an activity this returns after wiring the toolbar, leaving no adapter and
        // sending no request.
        val activity = getViewActivity() ?: return

        repository = RestApiImpl(activity)
        val locations = ArrayList<ShopLocationBean>()
        shopLocations = locations
        // The click lambda reads the tapped position from shopLocations, which lines up with the
        // adapter's rows because both share one list.
        chargeLocationAdapter = ChargingCardsAdapter(activity, locations) { position: Int ->

            val destination = LatLng(shopLocations?.get(position)!!.lat, shopLocations?.get(position)!!.lng)

            // The directions start from the same application-wide location that the request sends
            // as lat and lng.
            val source: UserLocation = ElbeBexApplication.instance.userLocation


            // Moving to maps app via intent
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    ("http://maps.google.com/maps?" + "saddr=" + source.latitude + "," + source.longitude + "&daddr=" + destination.latitude + "," + destination.longitude)
                )
            )
            intent.addFlags(0)
            // Names one component directly, so the system does not offer a chooser for the URL.
            intent.setClassName(
                "com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity"
            )
            startActivity(intent)
        }


        requireView().recyclerView.setHasFixedSize(true)
        requireView().recyclerView.layoutManager = LinearLayoutManager(activity)
        requireView().recyclerView.adapter = chargeLocationAdapter

        getNearestShopLocation()

    }


    private fun getNearestShopLocation() {
        val activity = getViewActivity() ?: return

        // When offline, no request is sent and only the snackbar at the bottom is shown.
        if (ConnectivityReviever.isNetworkConnected(activity)) {
            showProgress()

            val postParam = JSONObject()
            postParam.put("lat", ElbeBexApplication.instance.userLocation.latitude)
            postParam.put("lng", ElbeBexApplication.instance.userLocation.longitude)

            repository.listCardsLocations(postParam, { response ->
                hideProgress()
                // The screen may have been left while the request ran.
                if (view == null) return@listCardsLocations
                // An output code of 1 counts as success; any other value shows the server's
                // message.
                when (response?.outputCode!!) {
                    1 -> {
                        val data = response.body

                        if (data != null) {
                            val shopLocations = data.shopLocationBeanList

                             // A null list falls through silently, with no empty view and no
                             // message, unlike a null body or an empty list.
                             if (shopLocations != null) {

                                if (shopLocations.isNotEmpty()){

                                    // Entries are appended, never replaced, so a second successful
                                    // call adds to the rows already shown; for example, two
                                    // responses of 3 shops each give 6 rows.
                                    this.shopLocations?.addAll(shopLocations)
                                    chargeLocationAdapter?.notifyDataSetChanged()
                                }else{
                                    // Only these branches attach the empty view to the
                                    // RecyclerView, so it is never set after a non-empty result.
                                    requireView().recyclerView.emptyView = requireView().empty_view
                                    val message: String = activity.resources.getString(R.string.no_nearest_shops)
                                    showError(message)
                                }

                            }
                        }else{
                            requireView().recyclerView.emptyView = requireView().empty_view
                            val message: String = activity.resources.getString(R.string.no_nearest_shops)
                            showError(message)
                        }



                    }
                    else -> {
                        showError(response.message)
                    }
                }
            }, { error ->
                hideProgress()
                // An error whose message is null shows nothing to the user once the loader is
                // hidden.
                error!!.message?.let { showError(it) }
            })


        } else {
            UtilSnackbar.showSnakbarTypeThree(
                activity.findViewById(android.R.id.content), activity
            )
        }

    }



}
