/*
 * Runs a delivery captain's screen for the current order: a Firebase Realtime Database chat stored
 * under "chat/<orderId>", plus a slide button that moves the order from one status to the next.
 * onViewCreated calls initviews, which builds the model and presenter and asks for the active bid,
 * and then setAdapter, which binds the shared chatList to the RecyclerView. When the active bid
 * arrives, activeBidSucess sets currentOrderStatus, labels the slide button and attaches
 * childeventListener. From then on every chat child written to that path, whether a text, a
 * welcome or invoice message, or an uploaded image, appears in or replaces an entry of chatList.
 * Each slide fills a request object on the model and calls the presenter. The matching success
 * callback reads statusChangeResponse, sets the new status and relabels the button, while error
 * callbacks reset the slider so the driver can try again.
 */
package com.elbebex.driver.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.adapter.ChatAdapter
import com.elbebex.driver.adapter.ImageAdapter
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.mvp.model.ChatFragmentModel
import com.elbebex.driver.mvp.presenter.ChatFragmentPresenter
import com.elbebex.driver.mvp.presenter.ChatFragmentPresenterImpl
import com.elbebex.driver.responsemodel.ChatData
import com.elbebex.driver.ui.activity.MainActivity
import com.elbebex.driver.ui.activity.SupportActivity
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.ContextWrapper
import com.elbebex.driver.utils.EnumHelper
import com.elbebex.driver.utils.FilePathUtils
import com.elbebex.driver.utils.ImagePickCallback
import com.elbebex.driver.utils.ImagePickHelper
import com.elbebex.driver.utils.ThreadHelper
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.ncorti.slidetoact.SlideToActView

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import id.zelory.compressor.constraint.destination

import java.io.File
import java.util.UUID

import kotlinx.android.synthetic.main.fragment_chat.*
import kotlinx.coroutines.launch

class ChatFragment : BaseFragment(), ChatFragmentPresenter.View, ImageAdapter.ImageChooser {
    /**
     * Holds the request objects and server responses that the presenter and this fragment share.
     * Created in initviews, so any doRetriveModel call made before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: ChatFragmentModel
    internal lateinit var presenter: ChatFragmentPresenterImpl
    /**
     * Holds the invoice images picked in the actual-cost dialog. The same instance is reused each
     * time the dialog opens, and its images are uploaded to the chat after setActualCostSuccess.
     */
    internal lateinit var imageAdapter: ImageAdapter
    /**
     * Backing list for chatAdapter. Local image placeholders and Firebase children are merged here
     * by their key field.
     */
    private lateinit var chatList: ArrayList<ChatData>
    internal lateinit var chatAdapter: ChatAdapter
    private lateinit var scrollListner: RecyclerView.OnScrollListener
    /**
     * Null until the active bid loads, and in that state the slide listener and updateStatusWiseUI
     * both do nothing. It is updated from the status the server returns after each step.
     */
    private var currentOrderStatus: EnumHelper.OrderStatus? = null
    /**
     * Kept as a field so setActualCostSuccess can dismiss the dialog opened by
     * showActualCostDialog.
     */
    private var actualCostDialog: AlertDialog? = null
    private var cashCollectedDialog: AlertDialog? = null


    /**
     * Chooses what a completed slide does from currentOrderStatus. Each branch copies the request
     * id, and where needed the driver id and current location, into a model request before calling
     * the matching presenter method.
     */
    private val swipeButtonCompleteListener = object : SlideToActView.OnSlideCompleteListener {
        override fun onSlideComplete(view: SlideToActView) {
            viewActivity?.let {
                when (currentOrderStatus) {
                    EnumHelper.OrderStatus.CAPTAIN_ACCEPT_ORDER -> { // CALL ARRIVED TO STORE

                        doRetriveModel().arrivedToStoreRequest.requestId = doRetriveModel().chatFragmentDomain()
                                .activeBidResponse.bid?.request?.id
                        doRetriveModel().arrivedToStoreRequest.driverId = Utils.getPreferencesInt(it, "driver_id").toInt()
                        doRetriveModel().arrivedToStoreRequest.lat = ElbeBexApplication.getInstance().getUserLocation().latitude.toString()
                        doRetriveModel().arrivedToStoreRequest.lng = ElbeBexApplication.getInstance().getUserLocation().longitude.toString()

                        presenter.arrivedToStore()
                    }

                    // Two different actions share this status, and the button label set by
                    // updateStatusWiseUI decides between them. With no invoice total the label is
                    // submit_invoice and the slide opens the cost dialog. Once a total exists the
                    // label is left_store and the slide calls leftStore. Any change to either
                    // string or to the labelling in updateStatusWiseUI must keep the two places
                    // matching.
                    EnumHelper.OrderStatus.CAPTAIN_ARRIVE_STORE -> { // SUBMIT INVOICE OR CALL LEFT STORE
                        if (getView()!!.findViewById<SlideToActView>(R.id.swipe_button).text.equals(getString(R.string.submit_invoice))) {
                            showActualCostDialog()
                        } else if (getView()!!.findViewById<SlideToActView>(R.id.swipe_button).text.equals(getString(R.string.left_store))) {
                            viewActivity?.let {
                                doRetriveModel().leftStoreRequest.requestId = doRetriveModel().chatFragmentDomain()
                                        .activeBidResponse.bid?.request?.id
                                doRetriveModel().leftStoreRequest.driverId = Utils.getPreferencesInt(it, "driver_id").toInt()

                                presenter.leftStore()
                            }
                        }
                    }

                    EnumHelper.OrderStatus.CAPTAIN_LEFT_STORE -> { // CALL REACHED TO BUYER

                        doRetriveModel().reachedToClientRequest.requestId = doRetriveModel().chatFragmentDomain()
                                .activeBidResponse.bid?.request?.id
                        doRetriveModel().reachedToClientRequest.driverId = Utils.getPreferencesInt(it, "driver_id").toInt()
                        doRetriveModel().reachedToClientRequest.lat = ElbeBexApplication.getInstance().getUserLocation().latitude.toString()
                        doRetriveModel().reachedToClientRequest.lng = ElbeBexApplication.getInstance().getUserLocation().longitude.toString()

                        presenter.reachedToClient()
                    }

                    // Delivery completion uses only the request and driver ids, with no location.
                    // orderDeliveredSuccess then decides between finishing and collecting cash.
                    EnumHelper.OrderStatus.CAPTAIN_REACHED -> { // CALL ORDER DELIVER

                        doRetriveModel().orderDeliveredRequest.requestId = doRetriveModel().chatFragmentDomain()
                                .activeBidResponse.bid?.request?.id
                        doRetriveModel().orderDeliveredRequest.driverId = Utils.getPreferencesInt(it, "driver_id").toInt()

                        presenter.orderDelivered()
                    }

                    else -> {
                    }
                }
            }
        }
    }

    /**
     * True when the list has no laid-out children or the first laid-out child sits flush with the
     * top edge. Only the scroll listener in setAdapter uses it.
     */
    private fun IsRecyclerViewAtTop(): Boolean {
        return rvChatList.childCount == 0 || rvChatList.getChildAt(0).top == 0
    }

    /**
     * Reads the order's chat once and checks whether any child has type "welcome". If none does,
     * it posts two welcome messages, the first formatted with the stored first_name preference, so
     * reopening the chat does not post them again. Read errors are printed, and a cancelled read
     * is ignored.
     */
    private fun checkWelcomeMsgAddedInChat() {
        ThreadHelper.newChain()
                .onWorker {
                    ElbeBexApplication.getInstance().firebaseDatabase.reference
                            .child("chat")
                            .child(doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.orderId.toString())
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(snapshot: DataSnapshot) {
                                    var isWelcomeMsgAlreadyAdded = false
                                    try {
                                        snapshot.children.forEach {
                                            it.getValue(ChatData::class.java)?.run {
                                                if (type == "welcome") {
                                                    isWelcomeMsgAlreadyAdded = true
                                                }
                                            }
                                        }
                                        if (!isWelcomeMsgAlreadyAdded) {
                                            sendMessage(String.format(getString(R.string.chat_welcome_msg),
                                                    Utils.getPreferencesString(viewActivity!!, "first_name")),
                                                    "welcome")
                                            sendMessage(getString(R.string.chat_msg_from_captain), "welcome")
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }

                                override fun onCancelled(databaseError: DatabaseError) {

                                }
                            })
                }
                .start { }
    }

    /**
     * Attaches childeventListener to the order's chat node. onDestroyView removes it from a path
     * built the same way, so both must keep using orderId.
     */
    private fun childAdded() {
        ElbeBexApplication.getInstance().firebaseDatabase.reference.child("chat")
                .child(doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.orderId.toString())
                .addChildEventListener(childeventListener)
    }

    /**
     * Runs once per view. It creates imageAdapter, model and presenter, starts the active-bid
     * request, creates chatList and wires every button on the screen.
     */
    private fun initviews() {
        viewActivity?.let {
            imageAdapter = ImageAdapter(this)
            model = ChatFragmentModel(it)
            presenter = ChatFragmentPresenterImpl(this)
            // For the "ar" language code the slider is reversed so it slides in the opposite
            // direction.
            if (ContextWrapper.getLanguage(it) == "ar") {
                view?.findViewById<SlideToActView>(R.id.swipe_button)?.isReversed = true
            }

            doRetriveModel().activeBidRequest.driverId = Utils.getPreferencesInt(it, "driver_id")
            presenter.getActiveBid()

            chatList = ArrayList()

            swipe_button.onSlideCompleteListener = swipeButtonCompleteListener

            // Sending needs a network connection and non-empty text. The button stays disabled
            // until sendMessage's database write completes and re-enables it, which blocks double
            // sends.
            ivSend.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (ConnectivityReviever.isNetworkConnected(viewActivity!!)) {
                        if (edtMessage.text != null && edtMessage.text?.length!! > 0) {
                            ivSend.isEnabled = false
                            sendMessage(edtMessage.text.toString())
                            // Besides the Firebase write, the text goes to the server through the
                            // presenter, keyed by the request id rather than the chat's orderId.
                            // When the bid has no request, nothing is sent to the server.
                            doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.let { data ->

                                doRetriveModel().chatMsgRequest.orderId = data.id
                                doRetriveModel().chatMsgRequest.msg = edtMessage.text.toString()

                                presenter.sendMsgToServer()
                            }
                        }
                    } else {
                        UtilSnackbar.showInfo(viewActivity?.findViewById<View>(android.R.id.content),
                                getString(R.string.no_internet_connection))
                    }
                }
            })

            ivCallClient.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Builds "tel:+" followed by the client phone. ACTION_DIAL only opens the
                    // dialer with the number filled in and does not place the call.
                    doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.client?.let { data ->
                        val uri = Uri.parse("tel:+" + data.phone)
                        val intent = Intent(Intent.ACTION_DIAL, uri)
                        startActivity(intent)
                    }
                }
            })

            ivOrderDetails.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.let {
                        val action = ChatFragmentDirections.actionChatFragmentToRequestDetailFragment(it.id)
                        findNavController().navigate(action)
                    }
                }
            })

            ivStoreLocation.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Passes the two stored coordinates of the pickup location to MainActivity in
                    // their stored order. The cast throws if the host activity is not a
                    // MainActivity.
                    doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.let {
                        (activity as MainActivity).gotoMapDirection(it.sourceLocation.coordinates[0], it.sourceLocation.coordinates[1])
                    }
                }
            })

            ivClientLocation.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.let {
                        (activity as MainActivity).gotoMapDirection(it.destLocation.coordinates[0], it.destLocation.coordinates[1])
                    }
                }
            })

            ivSupport.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(viewActivity, SupportActivity::class.java)
                    startActivity(intent)
                }
            })

            // Attaching lets the driver pick images, optionally compresses them, and then sends
            // them straight into the chat through sendImage.
            ivAttach.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    ImagePickHelper.selectImage(viewActivity, true, object : ImagePickCallback {
                        override fun onImagePick(imageList: MutableList<String>) {
                            // Compressor.compress is a suspend function, so the loop runs in a
                            // coroutine tied to this fragment's lifecycle.
                            lifecycleScope.launch {
                                // Images larger than 1 MB are compressed before upload
                                imageList.forEachIndexed { index, s ->
                                    (if ((File(s).length()) > 1024 * 1024) {
                                        s
                                    } else {
                                        null
                                    })?.apply {
                                        // The compressed copy goes into the app's external files
                                        // directory under the source file's name. An unavailable
                                        // directory or a detached activity throws here and stops
                                        // the whole batch.
                                        val dir = viewActivity?.getExternalFilesDir(null)
                                                ?: throw NullPointerException()
                                        if (!dir.exists()) {
                                            dir.mkdir()
                                        }
                                        val compressedImageFile = Compressor.compress(requireContext(),
                                                File(this)) {
                                            default()
                                            destination(File(dir, File(this@apply).name))
                                        }
                                        imageList[index] = compressedImageFile.absolutePath
                                    }
                                }
                                sendImage(imageList)
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * Deletes the entire chat node for the current order's orderId.
     */
    private fun removeChat() {
        ElbeBexApplication.getInstance().firebaseDatabase.reference.child("chat")
                .child(doRetriveModel().chatFragmentDomain()
                        .activeBidResponse.bid?.request?.orderId.toString())
                .removeValue()
    }

    /**
     * Uploads each image path to Firebase Storage under chat/<orderId>/<random UUID + extension>.
     * A placeholder row is shown at once for each image. Nothing happens when the bid has no
     * request.
     */
    private fun sendImage(imageList: List<String>) {
        doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.let { request ->
            imageList.forEach {
                val data = ChatData()
                // push() at the database root only generates a unique key and writes nothing. That
                // key later names the message under chat/<orderId>, so onChildAdded can find this
                // placeholder by key and replace it in place rather than adding a second row.
                val reference = ElbeBexApplication.getInstance()
                        .firebaseDatabase.reference.push()
                data.key = reference.key
                data.media_type = "image"
                // 1 marks the placeholder as still uploading. If the upload fails, no database
                // write follows and the entry stays with this flag set.
                data.showProgress = 1
                data.id = Utils.getPreferencesInt(viewActivity!!, "driver_id").toString()
                chatList.add(data)
                chatAdapter.notifyItemInserted(chatList.size - 1)
                if (rvChatList != null) {
                    rvChatList.scrollToPosition(chatList.size - 1)
                }
                val filename = UUID.randomUUID().toString() +
                        FilePathUtils.getExtension(Uri.fromFile(File(it)).toString())

                ElbeBexApplication.getInstance().firebaseStorage.reference
                        .child("chat")
                        .child(request.orderId.toString())
                        .child(filename).apply {
                            putFile(Uri.fromFile(File(it)))
                                    .addOnCompleteListener { task ->
                                        // Once uploaded, store the download url in the order's chat
                                        if (task.isSuccessful) {
                                            // After a successful upload the download URL becomes
                                            // the message text and the flag is cleared. The
                                            // finished message is then written at
                                            // chat/<orderId>/<key>, which fires onChildAdded for
                                            // the matching placeholder.
                                            downloadUrl.addOnSuccessListener { uri ->
                                                data.msg = uri.toString()
                                                data.showProgress = 0
                                                ElbeBexApplication.getInstance().firebaseDatabase.reference
                                                        .child("chat")
                                                        .child(request.orderId.toString())
                                                        .child(data.key.toString())
                                                        .setValue(data)
                                            }
                                        }
                                    }
                                    .addOnProgressListener { }
                        }
            }
        }
    }

    /**
     * Writes one chat message under a new push key in chat/<orderId>. type is empty for ordinary
     * text, and "welcome" and "invoice" are used elsewhere in this class. Messages are not added
     * to chatList here; they appear when childeventListener receives them. On completion, success
     * or not, the input is cleared and the send button re-enabled.
     */
    private fun sendMessage(message: String, type: String = "") {
        viewActivity?.let { context ->
            ThreadHelper.newChain()
                    .onWorker {
                        doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.let { request ->
                            val reference = ElbeBexApplication.getInstance().firebaseDatabase.reference
                                    .child("chat")
                                    .child(request.orderId.toString())
                                    .push()
                            val data = ChatData()
                            data.key = reference.key
                            data.msg = message
                            data.type = type
                            data.id = Utils.getPreferencesInt(context, "driver_id").toString()
                            reference.setValue(data).addOnCompleteListener {
                                edtMessage?.setText("")
                                ivSend?.isEnabled = true
                            }
                        }
                    }
                    .start { }
        }
    }

    /**
     * Binds chatList to the RecyclerView. Must run after initviews, because chatList is created
     * there.
     */
    private fun setAdapter() {
        viewActivity?.let { context ->
            val linearLayoutManager = LinearLayoutManager(context)
            // Items are stacked from the bottom, so a short conversation sits just above the input
            // area, as chat lists usually do.
            linearLayoutManager.stackFromEnd = true
            rvChatList.layoutManager = linearLayoutManager
            // Tapping an item opens its string as a URI with ACTION_VIEW, which for image messages
            // is the download URL.
            chatAdapter = ChatAdapter(context) { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) };
            rvChatList.adapter = chatAdapter
            // Keep the latest message visible when the list shrinks, e.g. when the keyboard opens
            rvChatList.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                if (bottom < oldBottom && chatList.size > 0) {
                    linearLayoutManager.scrollToPosition(chatList.size - 1)
                }
            }
            chatAdapter.setData(chatList)
            // Kept in a field so the same listener instance is the one attached. It only logs when
            // scrolling stops at the top.
            scrollListner = object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (IsRecyclerViewAtTop() && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Log.e(tag, "Recycle view at top")
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }
            }
            rvChatList.addOnScrollListener(scrollListner)
        }
    }

    /**
     * Builds a non-cancelable dialog that asks for the actual cost and invoice images, using the
     * shared imageAdapter as the image strip. A new dialog is created on every call and stored in
     * actualCostDialog.
     */
    private fun showActualCostDialog() {
        viewActivity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.actual_cost_add_dialog, null)

            builder.setView(dialogView)
            actualCostDialog = builder.create()
            actualCostDialog?.setCancelable(false)
            actualCostDialog?.setCanceledOnTouchOutside(false)

            val edtActualCost: TextInputEditText = dialogView.findViewById(R.id.edt_actual_cost)
            val tilActualCost: TextInputLayout = dialogView.findViewById(R.id.til_actual_cost)

            val btnAddActualCost: AppCompatButton = dialogView.findViewById(R.id.submit)
            val rvAddImages: RecyclerView = dialogView.findViewById(R.id.rv_add_image)
            val tvInvoiceError: TextView = dialogView.findViewById(R.id.tv_invoice_error)

            rvAddImages.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            rvAddImages.adapter = imageAdapter

            // An amount and at least one invoice image are required
            btnAddActualCost.setOnClickListener {
                // Checks run in order. An empty amount shows only the field error. An amount with
                // no images shows only the invoice error. Both present clears both errors and
                // sends the amount as text with the request id.
                if (edtActualCost.text.isNullOrEmpty()) {
                    tilActualCost.isErrorEnabled = true
                } else if (imageAdapter.getImages().isEmpty()) {
                    tilActualCost.isErrorEnabled = false
                    tvInvoiceError.visibility = View.VISIBLE
                } else {
                    tilActualCost.isErrorEnabled = false
                    tvInvoiceError.visibility = View.GONE
                    doRetriveModel().setActualCostRequest.requestId = doRetriveModel().chatFragmentDomain()
                            .activeBidResponse.bid?.request?.id
                    doRetriveModel().setActualCostRequest.actualCost = edtActualCost.text.toString()
                    presenter.setActualCost()
                }
            }

            actualCostDialog?.show()
        }
    }

    /**
     * Shown only after delivery of an unpaid order, and only when the status-change response
     * carries a request. It displays totalInvoice followed by the R.string.sr text, and the
     * collect button reports cash collection by request id.
     */
    private fun showCashCollectedDialog() {
        viewActivity?.let { context ->
            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.let {
                val builder = AlertDialog.Builder(context)
                val inflater = layoutInflater
                val dialogView = inflater.inflate(R.layout.cash_collected_dialog, null)

                builder.setView(dialogView)
                cashCollectedDialog = builder.create()
                cashCollectedDialog?.setCancelable(false)
                cashCollectedDialog?.setCanceledOnTouchOutside(false)

                dialogView.findViewById<TextView>(R.id.tvTotalCost).text = "${it.totalInvoice} ${getString(R.string.sr)}"

                val btnCollectCash: AppCompatButton = dialogView.findViewById(R.id.btnCollect)

                btnCollectCash.setOnClickListener {
                    doRetriveModel().cashCollectedRequest.orderId = doRetriveModel().chatFragmentDomain()
                            .activeBidResponse.bid?.request?.id
                    presenter.cashCollected()
                }

                cashCollectedDialog?.show()
            }
        }
    }

    /**
     * Sets the slide button's label and colour for currentOrderStatus. totalInvoice matters only
     * in CAPTAIN_ARRIVE_STORE, where null gives submit_invoice and any value gives left_store.
     * From CAPTAIN_LEFT_STORE onward the client-location button is made visible. Other statuses
     * leave the UI unchanged.
     */
    private fun updateStatusWiseUI(totalInvoice: Double?) {
        viewActivity?.let { context ->
            when (currentOrderStatus) {

                EnumHelper.OrderStatus.CAPTAIN_ACCEPT_ORDER -> {
                    view?.findViewById<SlideToActView>(R.id.swipe_button)?.text = getString(R.string.arrived_to_store)
                    view?.findViewById<SlideToActView>(R.id.swipe_button)?.outerColor = ContextCompat.getColor(context, R.color.red)
                }

                EnumHelper.OrderStatus.CAPTAIN_ARRIVE_STORE -> {
                    if (totalInvoice == null) {
                        view?.findViewById<SlideToActView>(R.id.swipe_button)?.text = getString(R.string.submit_invoice)
                        view?.findViewById<SlideToActView>(R.id.swipe_button)?.outerColor = ContextCompat.getColor(context, R.color.orange)
                    } else {
                        view?.findViewById<SlideToActView>(R.id.swipe_button)?.text = getString(R.string.left_store)
                        view?.findViewById<SlideToActView>(R.id.swipe_button)?.outerColor = ContextCompat.getColor(context, R.color.yellow)

                    }
                }

                EnumHelper.OrderStatus.CAPTAIN_LEFT_STORE -> {
                    view?.findViewById<ImageView>(R.id.ivClientLocation)?.visibility = View.VISIBLE
                    view?.findViewById<SlideToActView>(R.id.swipe_button)?.text = getString(R.string.reached_to_client)
                    view?.findViewById<SlideToActView>(R.id.swipe_button)?.outerColor = ContextCompat.getColor(context, R.color.cyan)
                }

                EnumHelper.OrderStatus.CAPTAIN_REACHED -> {
                    view?.findViewById<ImageView>(R.id.ivClientLocation)?.visibility = View.VISIBLE
                    view?.findViewById<SlideToActView>(R.id.swipe_button)?.text = getString(R.string.order_delivered)
                    view?.findViewById<SlideToActView>(R.id.swipe_button)?.outerColor = ContextCompat.getColor(context, R.color.green)
                }

                else -> {
                }
            }
        }
    }

    /**
     * Entry point once the active bid has loaded. When the bid is null, the status stays null and
     * no chat listener is attached, so the screen stays inert.
     */
    override fun activeBidSucess() {
        viewActivity?.let {
            doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.let {
                // An unrecognised status code falls back to fromInt(0). The success callbacks
                // below repeat this fallback.
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(it.request.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }

                updateStatusWiseUI(it.request.totalInvoice)
                // The chat listener is attached only here, because the chat path needs the bid's
                // orderId.
                childAdded()
            }
        }
    }

    /**
     * The slider is reset so the same step can be retried after the error is shown.
     */
    override fun arrivedToStoreError(message: String?) {
        viewActivity?.let {
            view?.findViewById<SlideToActView>(R.id.swipe_button)?.resetSlider()
            showError(message!!)
        }
    }

    override fun arrivedToStoreSuccess() {
        viewActivity?.let {
            view?.findViewById<SlideToActView>(R.id.swipe_button)?.resetSlider()

            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.let {
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(it.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }

                // null is passed so that, in CAPTAIN_ARRIVE_STORE, the next label is
                // submit_invoice.
                updateStatusWiseUI(null)
            }
        }
    }

    /**
     * Final step for an unpaid order. It closes the cash dialog, shows the bottom navigation again
     * and leaves this screen.
     */
    override fun cashCollectSuccess() {
        viewActivity?.let {
            cashCollectedDialog?.dismiss()
            bnvVisibilityListener?.showBnv()
            UtilSnackbar.showSuccess(viewActivity?.findViewById<View>(android.R.id.content),
                    getString(R.string.cash_collected))
            findNavController().popBackStack()
        }
    }

    override fun doRetriveModel(): ChatFragmentModel {
        return model
    }

    override fun getInvoiceError(message: String?) {
        viewActivity?.let {
            showError(message!!)
        }
    }

    /**
     * Converts the server's HTML invoice text to plain text, dropping the markup, and posts it
     * into the chat as an "invoice" message.
     */
    override fun getInvoiceSuccess() {
        viewActivity?.let {
            doRetriveModel().chatFragmentDomain().invoiceResponse.message?.let {
                val invoiceResponse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(it)
                }
                sendMessage(invoiceResponse.toString(), "invoice")
            }
        }
    }

    /**
     * Null while the fragment is detached. Every presenter callback here is wrapped in
     * viewActivity?.let, so callbacks that arrive after detaching do nothing.
     */
    override fun getViewActivity(): AppCompatActivity? {
        return if (activity == null) null else activity as AppCompatActivity
    }

    override fun leftStoreError(message: String?) {
        viewActivity?.let {
            view?.findViewById<SlideToActView>(R.id.swipe_button)?.resetSlider()
            showError(message!!)
        }
    }

    override fun leftStoreSuccess() {
        viewActivity?.let {
            view?.findViewById<SlideToActView>(R.id.swipe_button)?.resetSlider()

            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.let {
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(it.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }

                updateStatusWiseUI(null)
            }
        }
    }

    /**
     * A back press finishes the whole host activity rather than popping this fragment, so the
     * driver cannot return to earlier screens while an order is active.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requireActivity().finish()
            }
        }
        (viewActivity)?.apply { onBackPressedDispatcher?.addCallback(this@ChatFragment, callback) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    /**
     * Stops chat updates so childeventListener no longer touches chatList or the RecyclerView
     * after the view is gone.
     */
    override fun onDestroyView() {
        ElbeBexApplication.getInstance().firebaseDatabase.reference
                .child("chat")
                .child(doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.orderId.toString())
                .removeEventListener(childeventListener)
        super.onDestroyView()
    }

    /**
     * ImageAdapter.ImageChooser callback for the actual-cost dialog. Picked images get the same
     * over-1,048,576-byte compression as chat attachments, but are added to imageAdapter instead
     * of being uploaded.
     */
    override fun onImageChoose() {
        ImagePickHelper.selectImage(activity, true, object : ImagePickCallback {
            override fun onImagePick(imageList: MutableList<String>) {
                lifecycleScope.launch {
                    // Images larger than 1 MB are compressed before being shown
                    imageList.forEachIndexed { index, s ->
                        (if ((File(s).length()) > 1024 * 1024) {
                            s
                        } else {
                            null
                        })?.apply {
                            val dir = viewActivity?.getExternalFilesDir(null)
                                    ?: throw NullPointerException()
                            if (!dir.exists()) {
                                dir.mkdir()
                            }
                            val compressedImageFile = Compressor.compress(requireContext(),
                                    File(this)) {
                                default()
                                destination(File(dir, File(this@apply).name))
                            }
                            imageList[index] = compressedImageFile.absolutePath
                        }
                    }
                    imageAdapter.addImages(imageList)
                }
            }
        })
    }

    override fun onRemoveImage(pos: Int) {
        imageAdapter.removeImage(pos)
    }

    /**
     * initviews must come first, because setAdapter reads chatList and the click handlers depend
     * on model and presenter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initviews()
        setAdapter()
    }

    override fun orderDeliveredError(message: String?) {
        viewActivity?.let {
            view?.findViewById<SlideToActView>(R.id.swipe_button)?.resetSlider()
            showError(message!!)
        }
    }

    /**
     * The slider is not reset here. A paid order (isPaid == 1) ends the flow at once; any other
     * value opens the cash-collected dialog first.
     */
    override fun orderDeliveredSuccess() {
        viewActivity?.let {
            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.let {
                if (it.isPaid == 1) {
                    UtilSnackbar.showSuccess(viewActivity?.findViewById<View>(android.R.id.content),
                            getString(R.string.order_delivered))
                    bnvVisibilityListener?.showBnv()
                    findNavController().popBackStack()
                } else {
                    showCashCollectedDialog()
                }
            }
        }
    }

    override fun reachedToClientError(message: String?) {
        viewActivity?.let {
            view?.findViewById<SlideToActView>(R.id.swipe_button)?.resetSlider()
            showError(message!!)
        }
    }

    override fun reachedToClientSuccess() {
        viewActivity?.let {
            view?.findViewById<SlideToActView>(R.id.swipe_button)?.resetSlider()

            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.let {
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(it.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }

                updateStatusWiseUI(null)
            }
        }
    }

    override fun setActualCostError(message: String?) {
        viewActivity?.let {
            view?.findViewById<SlideToActView>(R.id.swipe_button)?.resetSlider()
            showError(message!!)
        }
    }

    /**
     * Closes the dialog only if it is open, then takes the new status and invoice total from the
     * response. A non-null total relabels the button to left_store. Finally the picked invoice
     * images are uploaded into the chat.
     */
    override fun setActualCostSuccess() {
        viewActivity?.let {
            view?.findViewById<SlideToActView>(R.id.swipe_button)?.resetSlider()
            if (actualCostDialog != null && actualCostDialog?.isShowing()!!) {
                actualCostDialog?.dismiss()
            }

            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.let {
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(it.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }

                updateStatusWiseUI(it.totalInvoice)
            }
            sendImage(imageAdapter.getImages())
        }
    }

    override fun showError(message: String) {
        UtilSnackbar.showError(viewActivity?.findViewById<View>(android.R.id.content), message)
    }

    /**
     * Merges Firebase chat children into chatList. Only additions are handled, while changes,
     * moves, removals and cancellation are ignored.
     */
    private val childeventListener = object : ChildEventListener {
        override fun onCancelled(error: DatabaseError) {
        }

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
        }

        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

        }

        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            // A child whose key matches an existing entry, such as an image placeholder from
            // sendImage, replaces that entry at its index. For example, a placeholder at index 4
            // is overwritten at index 4 with the final URL and a cleared progress flag.
            snapshot.getValue(ChatData::class.java)?.let { data ->
                chatList.find { item ->
                    item.key == snapshot.key
                }?.let { item ->
                    val index = chatList.indexOf(item)
                    chatList[index] = data
                    chatAdapter.notifyItemChanged(index)
                } ?: run {
                    // New children with message_type 2 are not shown. Every other new child is
                    // appended and the list scrolls to it.
                    if (data.message_type != 2) {
                        chatList.add(data)
                        chatAdapter.notifyItemInserted(chatList.size - 1)
                        rvChatList?.apply {
                            rvChatList.scrollToPosition(chatList.size - 1)
                        }
                    }
                }
            }
        }

        override fun onChildRemoved(snapshot: DataSnapshot) {

        }
    }

    /**
     * These presenter view callbacks have empty bodies here, so the events they report change
     * nothing on this screen.
     */
    override fun customerNotRespondSuccess() {

    }

    override fun editInvoiceError(message: String?) {

    }

    override fun editInvoiceSuccess() {

    }

    override fun hideProgress() {

    }

    override fun rejectCancelSuccess() {

    }

    override fun showProgress() {

    }

    override fun acceptCancelSuccess() {
    }
}
