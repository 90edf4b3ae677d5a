/*
 * Runs the driver's screen for one active order. It combines a chat with the client stored in the
 * Firebase Realtime Database, image uploads to Firebase Storage, and a slide button that moves the
 * order through its statuses. onCreate builds the model and presenter and asks for the active bid;
 * the presenter replies through the View callbacks below, and activeBidSucess sets
 * currentOrderStatus, draws the status UI and only then attaches the chat listener. Each slide
 * fills a request object on the model before calling the presenter, and each status success
 * callback re-reads the status from statusChangeResponse and redraws. Sticky EventBus events can
 * raise the cancel dialog while the screen is started.
 */
package com.elbebex.driver.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.responsemodel.ActiveBidResponse
import com.elbebex.driver.adapter.ChatAdapter
import com.elbebex.driver.adapter.ImageAdapter
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.mvp.model.ChatFragmentModel
import com.elbebex.driver.mvp.presenter.ChatFragmentPresenter
import com.elbebex.driver.mvp.presenter.ChatFragmentPresenterImpl
import com.elbebex.driver.responsemodel.ChatData
import com.elbebex.driver.utils.BusEvents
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
import id.zelory.compressor.constraint.destination
import java.io.File
import java.util.UUID
import kotlinx.android.synthetic.main.activity_chat.*
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe

/**
 * Implements the presenter's View, so the success and error methods below are how presenter
 * replies reach this screen. It also implements ImageAdapter.ImageChooser, so the image strip in
 * the actual cost dialog can ask it to pick or remove images.
 */
class ChatActivity : BaseActivity(), ChatFragmentPresenter.View, ImageAdapter.ImageChooser {

    /**
     * Assigned in initviews and returned by doRetriveModel. Each presenter call below is preceded
     * by filling the matching request object on this model, and the success callbacks read replies
     * from chatFragmentDomain().
     */
    private lateinit var model: ChatFragmentModel
    internal lateinit var presenter: ChatFragmentPresenterImpl
    /**
     * Null until the first activeBidSucess. While it is null, updateStatusWiseUI, the slide
     * listener and the layout-change scroll all do nothing.
     */
    private var currentOrderStatus: EnumHelper.OrderStatus? = null
    internal lateinit var chatAdapter: ChatAdapter
    /**
     * The rows shown in rvChatList. After the single setData in setAdapter, changes are made by
     * mutating this list and sending notifyItemInserted or notifyItemChanged with its indexes, so
     * every add or replace here must be followed by its notify call.
     */
    private lateinit var chatList: ArrayList<ChatData>
    /**
     * Created once and kept for the life of the activity. Images picked in the actual cost dialog
     * stay in it when the dialog is reopened, and setActualCostSuccess uploads them to the chat.
     */
    internal lateinit var imageAdapter: ImageAdapter
    /**
     * Kept so setActualCostSuccess can dismiss the dialog that showActualCostDialog made
     * non-cancelable.
     */
    private var actualCostDialog: AlertDialog? = null
    /**
     * Replaced by each showCancelRequestDialog. The callers dismiss the old instance first so an
     * earlier dialog does not stay open behind the new one.
     */
    private var cancelRequestDialog: AlertDialog? = null
    /**
     * Held so cashCollectSuccess can close the non-cancelable cash dialog.
     */
    private var cashCollectedDialog: AlertDialog? = null
    private lateinit var scrollListner: RecyclerView.OnScrollListener
    /**
     * Set by startArrivedTimer in the REACHED_TO_CLIENT state. orderDeliveredSuccess and onDestroy
     * cancel it.
     */
    private var timer: CountDownTimer? = null

    /**
     * initviews must run before setAdapter, because setAdapter reads chatList, which initviews
     * assigns. In the other order the lateinit access would throw
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        initviews()
        setAdapter()
    }

    /**
     * Subscribes childeventListener to chat/<orderId>. If the bid or request were null, Kotlin's
     * nullable toString would give the path chat/null. onDestroy removes the listener with the
     * same path expression, so the two must stay identical.
     */
    private fun childAdded() {
        ElbeBexApplication.instance.firebaseDatabase.reference.child("chat")
            .child(activeBidBO?.request?.orderId.toString()).addChildEventListener(childeventListener)
    }

    /** The active bid the screen works on, as the last getActiveBid reply gave it. */
    fun currentBid(): ActiveBidResponse.Bid? = doRetriveModel().chatFragmentDomain().activeBidResponse.bid

    /**
     * Recomputed on every access through currentBid, so it always reflects the latest reply stored
     * in the model rather than a value captured here.
     */
    private val activeBidBO: ActiveBidResponse.Bid?
        get() = currentBid()

    /**
     * Throws if called before initviews assigns model, so nothing in the View callbacks may run
     * earlier.
     */
    override fun doRetriveModel(): ChatFragmentModel {
        return model
    }
    /**
     * Always returns this, so the many getViewActivity()?.run blocks always run. Inside them, this
     * is the activity.
     */
    override fun getViewActivity(): AppCompatActivity? {
        return this
    }

    override fun editInvoiceSuccess() {

    }

    /**
     * Shows the presenter's message as an error snackbar on the content root.
     */
    override fun editInvoiceError(message: String?) {
        UtilSnackbar.showError(getViewActivity()?.findViewById(android.R.id.content), message)
    }

    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    /**
     * Order matters here. imageAdapter, model and presenter are created first, and the active bid
     * is requested before the click listeners are wired. The listeners read activeBidBO lazily at
     * click time, so clicks before the reply arrives find a null bid and do nothing.
     */
    private fun initviews() {
        getViewActivity()?.run {
            imageAdapter = ImageAdapter(this@ChatActivity)
            model = ChatFragmentModel(this)
            presenter = ChatFragmentPresenterImpl(this@ChatActivity)

            // Reverses the slide direction when the stored language is "ar"; any other language
            // keeps the default direction.
            if (ContextWrapper.getLanguage(this) == "ar") {
                swipe_button.isReversed = true
            }
            //dynamic request fetched

            doRetriveModel().activeBidRequest.driverId = Utils.getPreferencesInt(this, "driver_id")
            // driverId is placed on activeBidRequest just before this call. The reply arrives in
            // activeBidSucess or leaves the model unchanged.
            presenter.getActiveBid()

            // Must exist before setAdapter passes it to chatAdapter and before any Firebase
            // callback appends to it.
            chatList = ArrayList()

            swipe_button.onSlideCompleteListener = swipeButtonCompleteListener

            // Needs a network connection and non-empty text. The button is disabled before sending
            // so repeated taps cannot queue the same text twice. The same text goes to Firebase
            // through sendMessage and to the server through sendMsgToServer.
            ivSend.setOnClickListener {
                var isConnected = ConnectivityReviever.isNetworkConnected(getViewActivity()!!)
                if (isConnected) {
                    if (edtMessage.text != null && edtMessage.text!!.isNotEmpty()) {
                        ivSend.isEnabled = false
                        sendMessage(edtMessage.text.toString())
                        activeBidBO?.run {
                            request?.run {
                                val chatOrderRequest = doRetriveModel().chatMsgRequest
                                // The server request uses request.id, while the Firebase chat path
                                // uses request.orderId; these are two different fields of the
                                // request.
                                chatOrderRequest.orderId = id
                                chatOrderRequest.msg = edtMessage.text.toString()
                                presenter.sendMsgToServer()
                            }
                        }
                    }
                } else {
                    UtilSnackbar.showInfo(
                        getViewActivity()?.findViewById(android.R.id.content),
                        getString(R.string.no_internet_connection)
                    )
                }
            }

            // ACTION_DIAL only opens the dialer with the number filled in, so no call-placing
            // permission is involved. The "+" is always prepended, and a null phone would be
            // written as "tel:+null".
            ivCallClient.setOnClickListener {
                activeBidBO?.run {
                    if (client != null) {
                        val uri = Uri.parse("tel:+${client?.phone}")
                        val intent = Intent(Intent.ACTION_DIAL, uri)
                        startActivity(intent)
                    }
                }
            }

            // Opens the request details for request.id under the extra key "request_id". Nothing
            // happens when the bid has no request.
            ivOrderDetails.setOnClickListener {
                activeBidBO?.run {
                    if (request != null) {
                        startActivity(
                            Intent(getViewActivity(), RequestDetailActivity::class.java)
                                .putExtra("request_id", request.id)
                        )
                    }
                }
            }

            ivStoreLocation.setOnClickListener {
                activeBidBO?.run {
                    request?.run {
                        // Coordinates are passed as [0] then [1] in stored order.
                        gotoMapDirection(
                            sourceLocation.coordinates[0],
                            sourceLocation.coordinates[1]
                        )
                    }
                }
            }

            // Same as the store button, but it uses destLocation instead of sourceLocation. The
            // button only becomes visible in the PICKUP and REACHED_TO_CLIENT states.
            ivClientLocation.setOnClickListener {
                activeBidBO?.run {
                    request?.run {
                        gotoMapDirection(
                            destLocation.coordinates[0],
                            destLocation.coordinates[1]
                        )
                    }
                }
            }

            ivSupport.setOnClickListener {
                startActivity(Intent(getViewActivity(), SupportActivity::class.java))
            }

            // Compression runs in a lifecycleScope coroutine because Compressor.compress is a
            // suspend call; the coroutine is cancelled with the activity. Once every path is
            // processed, the whole list is sent straight into the chat by sendImage.
            ivAttach.setOnClickListener {
                ImagePickHelper.selectImage(
                    getViewActivity(),
                    true,
                    object : ImagePickCallback {
                        override fun onImagePick(imageList: MutableList<String>) {
                            lifecycleScope.launch {
                                // Paths are replaced in place. For example, a 3 MB photo becomes
                                // the path of its compressed copy and a 500 KB photo keeps its own
                                // path, so sendImage gets a mixed list in the original order.
                                imageList.forEachIndexed { index, path ->
                                    //if image size greater than 1 MB then compress image
                                    val imageFile = File(path)

                                    var reducePath: String? = null
                                    // The check is strictly greater, so a file of exactly 1048576
                                    // bytes is sent as is. File.length returns 0 for a missing
                                    // file, so such a path passes through uncompressed.
                                    if (imageFile.length() > (1048576)) {
                                        reducePath = path
                                    }

                                    reducePath?.let { compressPath ->
                                        val destDir = getViewActivity()?.getExternalFilesDir(null)!!
                                        if (!destDir.exists()) {
                                            destDir.mkdir()
                                        }

                                        imageList[index] = Compressor.compress(
                                            getViewActivity()!!,
                                            File(compressPath)
                                        ) { destination(File(destDir, File(compressPath).name)) }.absolutePath
                                    }
                                }
                                sendImage(imageList)
                            }
                        }

                    })
            }

            // Opens a cancelable dialog for editing the invoice total of the current request.
            btnEditInvoice.setOnClickListener {
                showEditInvoiceDialog()
            }

            // Sends the request id to the presenter. customerNotRespondSuccess hides this button
            // again; the button is made visible only when the arrival timer finishes.
            btnCustomerNotRespond.setOnClickListener {
                activeBidBO?.run {
                    request?.run {
                        doRetriveModel().customerNotRespondRequest.requestId = id
                        presenter.customerNotRespond()
                    }
                }
            }
        }
    }

    /**
     * stackFromEnd makes the rows fill from the bottom like a chat, so a short history sits next
     * to the input field.
     */
    private fun setAdapter() {
        getViewActivity()?.run {
            val layoutManager = LinearLayoutManager(this)
            layoutManager.stackFromEnd = true
            rvChatList.layoutManager = layoutManager
            chatAdapter = ChatAdapter(this, ChatImageClickListener(this))
            rvChatList.adapter = chatAdapter


            // Fires on every layout change but acts only when the list's bottom edge moves up, as
            // happens when a soft keyboard takes space. For example, bottom going from 1800 to
            // 1100 scrolls to the newest row; going back to 1800 does not.
            rvChatList.addOnLayoutChangeListener { v, left, top, right, bottom,
                                                   oldLeft, oldTop, oldRight, oldBottom ->
                if (bottom < oldBottom) {
                    currentOrderStatus?.run {
                        if (chatList.isNotEmpty()) {
                            // The 100 ms delay lets the shrunken layout settle before scrolling,
                            // so the last row lands fully above the keyboard.
                            rvChatList.postDelayed({
                                rvChatList.scrollToPosition(layoutManager.itemCount - 1)
                            }, 100)
                        }
                    }
                }
            }

            // Called once. All later updates mutate chatList and send notify calls with its
            // indexes instead of calling setData again.
            chatAdapter.setData(chatList)

            // Each scroll state change calls IsRecyclerViewAtTop. onScrolled only defers to the
            // default behaviour.
            scrollListner = object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    IsRecyclerViewAtTop()
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }

            }

            rvChatList.addOnScrollListener(scrollListner)
        }
    }

    /**
     * Looks only at the first attached child, not adapter position 0. For example, a list scrolled
     * so that row 5 starts exactly at the top edge also returns true. An empty list counts as at
     * the top.
     */
    private fun IsRecyclerViewAtTop(): Boolean {
        return if (rvChatList.childCount == 0)
            true
        else
            rvChatList.getChildAt(0).top == 0
    }

    /**
     * Firebase calls onChildAdded once for each existing child when the listener is attached, then
     * once for each new child, so history and live messages take the same path. A row already in
     * chatList with the same key, such as a placeholder added by sendImage, is replaced in place
     * rather than added twice.
     */
    val childeventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            val chatData = snapshot.getValue(ChatData::class.java)
            chatData?.run {
                // The lambda parameter shadows the outer chatData and compares each row's key
                // field with the snapshot key. Rows with a null key never match a non-null
                // snapshot key.
                val filterList = chatList.filter { chatData -> chatData.key == snapshot.key }
                if (filterList.isNullOrEmpty()) {
                    //messages of type 2 are not shown in the list
                    if (chatData.message_type != 2) {
                        // A new row is appended at the end and the list scrolls to it. The null
                        // check covers the synthetic view being gone when the callback arrives.
                        chatList.add(chatData)
                        chatAdapter.notifyItemInserted(chatList.size - 1)
                        if (rvChatList != null) {
                            rvChatList.scrollToPosition(chatList.size - 1)
                        }
                    }
                } else {
                    // indexOf returns the first element equal to the match, and only that position
                    // is replaced and notified as changed.
                    val index = chatList.indexOf(filterList[0])
                    chatList[index] = chatData
                    chatAdapter.notifyItemChanged(index)
                }
            }
        }

        // The change, move, remove and cancel callbacks are empty. After a row has been added,
        // later edits or deletions of that child in Firebase do not change the list.
        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

        }

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

        }

        override fun onChildRemoved(snapshot: DataSnapshot) {

        }

        override fun onCancelled(error: DatabaseError) {

        }
    }

    /**
     * Deletes the whole chat/<orderId> node, all messages included, using the same path rule as
     * childAdded.
     */
    private fun removeChat() {
        ElbeBexApplication.instance.firebaseDatabase.reference.child("chat")
            .child(activeBidBO?.request?.orderId.toString()).removeValue()
    }

    /**
     * Writes 0 to drivers/<driverId>/cancel_request. Both the accept and the reject outcome of the
     * cancel dialog call this.
     */
    private fun resetCancelRequestInFirebase() {
        ElbeBexApplication.instance.firebaseDatabase.reference.child("drivers")
            .child(Utils.getPreferencesInt(this, "driver_id").toString()).child("cancel_request")
            .setValue(0)
    }

    /**
     * Reads the chat node once. If no child has type "welcome", it sends two messages tagged
     * "welcome": one formatted with the stored first_name and one fixed text. Any exception during
     * the scan skips both messages, because the check after the loop is inside the same try.
     */
    private fun checkWelcomeMsgAddedInChat() {
        ThreadHelper.newChain().onWorker {
            ElbeBexApplication.instance.firebaseDatabase.reference.child("chat")
                .child(activeBidBO?.request?.orderId.toString())
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        try {
                            var isWelcomeAdded = false
                            snapshot.children.forEach {
                                val chatData = it.getValue(ChatData::class.java)
                                chatData?.run {
                                    // The loop does not stop early; a single "welcome" child
                                    // anywhere in the node is enough to suppress both messages.
                                    if (chatData.type == "welcome")
                                        isWelcomeAdded = true
                                }
                            }
                            if (!isWelcomeAdded) {
                                sendMessage(
                                    getString(R.string.chat_welcome_msg).format(
                                        Utils.getPreferencesString(
                                            getViewActivity()!!,
                                            "first_name"
                                        )
                                    ),
                                    "welcome"
                                )
                                sendMessage(
                                    getString(R.string.chat_msg_from_captain),
                                    "welcome"
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {

                    }

                })
        }.start(onError = { })
    }

    /**
     * Nothing happens without a bid and request. For each path, push() on the database root only
     * generates a unique key on the client. That key is put on a placeholder row with showProgress
     * = 1 and the driver's id as sender, and the row is shown at once while the file uploads to
     * chat/<orderId>/ in Storage. The completion listener receives the storage reference, the
     * placeholder, the request and the full path list.
     */
    private fun sendImage(reducedPathList: List<String>) {
        activeBidBO?.run {
            request?.run {
                for (reducedPath in reducedPathList) {
                    var msg = ChatData()
                    val dbChat = ElbeBexApplication.instance.firebaseDatabase.reference.push()
                    msg.key = dbChat.key
                    msg.media_type = "image"
                    msg.showProgress = 1
                    msg.id = "${Utils.getPreferencesInt(getViewActivity()!!, "driver_id")}"
                    chatList.add(msg)
                    chatAdapter.notifyItemInserted(chatList.size - 1)
                    if (rvChatList != null) {
                        rvChatList.scrollToPosition(chatList.size - 1)
                    }
                    // A random UUID plus the file's extension, so uploading the same file twice
                    // never overwrites an earlier object in Storage.
                    val imageFileName =
                        UUID.randomUUID().toString() + FilePathUtils.getExtension(Uri.fromFile(File(reducedPath)).toString())
                    val dbStorage =
                        ElbeBexApplication.instance.firebaseStorage.reference.child("chat").child(orderId.toString())
                            .child(imageFileName)
                    dbStorage.putFile(Uri.fromFile(File(reducedPath)))
                        .addOnCompleteListener(ImageUploadCompleteListener(dbStorage, msg, this, this@ChatActivity, reducedPathList))
                        .addOnProgressListener(ImageUploadProgressListener())
                }
            }
        }
    }

    /**
     * msgType defaults to an empty string; in this file callers pass "welcome" or "invoice". The
     * write is handed to TextMessageWriter through ThreadHelper's onWorker step, and onError does
     * nothing here.
     */
    private fun sendMessage(msg: String, msgType: String = "") {
        getViewActivity()?.run {
            ThreadHelper.newChain().onWorker(TextMessageWriter(this, this@ChatActivity, msg, msgType))
                .start(onError = { })
        }
    }

    /**
     * These are activity events
     */

    override fun onStart() {
        super.onStart()
        // Registering in onStart means a sticky CancelOrder posted while the screen was stopped is
        // delivered as soon as it becomes visible again.
        ElbeBexApplication.instance.eventBus.register(this)
    }

    override fun onStop() {
        // Unregistered before super.onStop, so no bus event is handled once the screen is stopped.
        ElbeBexApplication.instance.eventBus.unregister(this)
        super.onStop()
    }

    @Subscribe(sticky = true)
    fun onEvent(event: BusEvents.CancelOrder) {
        // As for the Firebase flag, an open cancel dialog is dismissed first so only one shows.
        cancelRequestDialog?.run {
            if (isShowing)
                dismiss()
        }
        showCancelRequestDialog()
        // Removing the sticky event keeps the next registration in onStart from showing the same
        // cancel dialog again.
        ElbeBexApplication.instance.eventBus.removeStickyEvent(event)
    }


    /**
     * The invoice message is HTML. Turning it into a Spanned and then calling toString keeps only
     * the text, so "<b>Total</b> 40" is sent to the chat as "Total 40" with type "invoice".
     * Nothing is sent when the message is null.
     */
    override fun getInvoiceSuccess() {
        getViewActivity()?.run {
            if (doRetriveModel().chatFragmentDomain().invoiceResponse.message != null) {
                val invoiceInfo: Spanned =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        HtmlCompat.fromHtml(
                            doRetriveModel().chatFragmentDomain().invoiceResponse.message!!,
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                    else
                        Html.fromHtml(doRetriveModel().chatFragmentDomain().invoiceResponse.message)
                sendMessage(invoiceInfo.toString(), "invoice")
            }
        }
    }

    override fun getInvoiceError(message: String?) {
        getViewActivity()?.run {
            // The message must be non-null; the !! throws on null. The same holds for every error
            // callback below that calls showError.
            showError(message!!)
        }
    }

    /**
     * Runs each time the presenter delivers the active bid. It sets the status, draws the status
     * UI with request.totalInvoice, attaches the chat listener, may raise the cancel dialog, and
     * finally decides whether the pickup banner shows.
     */
    override fun activeBidSucess() {
        getViewActivity()?.run {
            activeBidBO?.run {
                // If fromInt throws for the received code, status code 0 is used instead, so the
                // screen still gets a status.
                var status = try {
                    EnumHelper.OrderStatus.fromInt(request.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }
                currentOrderStatus = status
                updateStatusWiseUI(request.totalInvoice)
                // Attached only here, once a bid exists, so orderId is known for the chat path.
                childAdded()

                request.cancellationRequested?.run {
                    // The value is compared after toInt, so only a value whose integer form is 1
                    // opens the dialog. Any open cancel dialog is dismissed first.
                    if (this.toInt() == 1) {
                        cancelRequestDialog?.run {
                            if (isShowing)
                                dismiss()
                        }
                        showCancelRequestDialog()
                    }
                }

                //show pickup info when the restaurant has a company percent above zero
                request.restaurant?.let { restaurant ->
                    if (!restaurant.companyPercent.isNullOrEmpty()) {
                        if (restaurant.companyPercent.toDouble() > 0.00) {
                            ll_pickup_order.visibility = View.VISIBLE
                            // The hash string is prefixed to orderId. The restaurant name is
                            // nameEn only when the language is "en" and nameAr for every other
                            // language.
                            tv_pickup_order.text =
                                getString(R.string.pick_this_xyz_order_from_abc_restaurant).format(
                                    getString(R.string.hash) + request.orderId.toString(),
                                    if (ContextWrapper.getLanguage(this@ChatActivity) == "en") restaurant.nameEn else restaurant.nameAr
                                )
                            // Leaves the enclosing activeBidBO run block, so the GONE assignment
                            // just below is skipped when the banner was shown.
                            return@run
                        }
                    }
                    ll_pickup_order.visibility = View.GONE
                } ?: kotlin.run {
                    ll_pickup_order.visibility = View.GONE
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun startArrivedTimer(startTime: Int) {

        // The duration is startTime seconds plus one extra second, ticking every second. For
        // startTime 600 that is 601000 ms, so the first tick normally reads 600 s and shows
        // "10:00" rather than "09:59".
        timer = object : CountDownTimer(
            startTime * 1000L + 1000,
            1000
        ) {
            // Shows the customer-not-respond button and hides the countdown, but only for views
            // still attached to a window. Every failure is swallowed, so a finish after the screen
            // is gone changes nothing.
            override fun onFinish() {
                try {
                    //set visible button for customer no response
                    if (btnCustomerNotRespond != null)
                        btnCustomerNotRespond?.takeIf { button ->
                            button.windowToken != null
                        }?.run {
                            try {
                                btnCustomerNotRespond.visibility = View.VISIBLE
                            } catch (e: java.lang.IllegalArgumentException) {

                            }
                        }

                    if (tv_arrived_timer != null)
                        tv_arrived_timer?.takeIf { textview ->
                            textview.windowToken != null
                        }?.run {
                            try {
                                tv_arrived_timer.visibility = View.GONE
                            } catch (e: java.lang.IllegalArgumentException) {

                            }
                        }

                } catch (_: Exception) {
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                try {
                    // Milliseconds left are converted to mm:ss. For example, millisUntilFinished =
                    // 125000 gives 125 s, shown as "02:05".
                    val timeRemaining = (millisUntilFinished / 1000).toInt()
                    val min = timeRemaining / 60
                    val sec = timeRemaining % 60
                    tv_arrived_timer?.run {
                        text = "%02d".format(min).plus(":").plus("%02d".format(sec))
                    }
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    /**
     * Maps the status to the slider's text and colour and to which buttons are visible. Views are
     * never reset between states, so each branch sets only what it changes. For REACH, the slider
     * text becomes the sub-state that the slide listener compares against.
     */
    private fun updateStatusWiseUI(totalInvoice: Double?) {
        getViewActivity()?.run {
            currentOrderStatus?.run {
                when (currentOrderStatus) {
                    EnumHelper.OrderStatus.ACCEPT -> {
                        swipe_button.text = getString(R.string.arrived_to_store)
                        swipe_button.outerColor = ContextCompat.getColor(this@ChatActivity, R.color.red)
                    }
                    EnumHelper.OrderStatus.REACH -> {
                        // A non-null totalInvoice selects left_store and shows the edit invoice
                        // button. The return leaves updateStatusWiseUI entirely, so the
                        // submit_invoice text below is used only when totalInvoice is null.
                        totalInvoice?.run {
                            btnEditInvoice.visibility = View.VISIBLE
                            swipe_button.text = getString(R.string.left_store)
                            swipe_button.outerColor = ContextCompat.getColor(this@ChatActivity, R.color.yellow)
                            return
                        }

                        swipe_button.text = getString(R.string.submit_invoice)
                        swipe_button.outerColor = ContextCompat.getColor(this@ChatActivity, R.color.orange)
                    }


                    EnumHelper.OrderStatus.PICKUP -> {
                        ivClientLocation.visibility = View.VISIBLE
                        btnEditInvoice.visibility = View.GONE
                        swipe_button.text = getString(R.string.reached_to_client)
                        swipe_button.outerColor = ContextCompat.getColor(this@ChatActivity, R.color.cyan)
                    }

                    EnumHelper.OrderStatus.REACHED_TO_CLIENT -> {
                        // Starts a 600-second countdown shown in tv_arrived_timer. When it ends,
                        // onFinish reveals btnCustomerNotRespond.
                        startArrivedTimer(600)
                        tv_arrived_timer.visibility = View.VISIBLE
                        ivClientLocation.visibility = View.VISIBLE
                        btnEditInvoice.visibility = View.GONE
                        swipe_button.text = getString(R.string.order_delivered)
                        swipe_button.outerColor = ContextCompat.getColor(this@ChatActivity, R.color.green)
                    }
                    else -> {

                    }
                }
            }

        }
    }

    /**
     * The slider is reset first so it can be used again. The new status comes from
     * statusChangeResponse, and null is passed as totalInvoice, so a REACH reply here would show
     * submit_invoice.
     */
    override fun reachedToClientSuccess() {
        getViewActivity()?.run {
            swipe_button.resetSlider()
            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.run {
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(this.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }
                updateStatusWiseUI(null)
            }
        }
    }

    /**
     * Resets the slider so the driver can slide again after the error.
     */
    override fun reachedToClientError(message: String?) {
        getViewActivity()?.run {
            swipe_button.resetSlider()
            showError(message!!)
        }
    }

    /**
     * A paid order (isPaid == 1) ends at MainActivity in a fresh task; any other value opens the
     * cash collected dialog first. The timer is cancelled and hidden either way, and the slider is
     * not reset on this path.
     */
    override fun orderDeliveredSuccess() {
        getViewActivity()?.run {
            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.run {
                if (this.isPaid == 1) {
                    UtilSnackbar.showSuccess(getViewActivity()?.findViewById(android.R.id.content), getString(R.string.order_delivered))
                    startActivity(
                        Intent(getViewActivity(), MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    )
                } else {
                    showCashCollectedDialog()
                }
                timer?.cancel()
                tv_arrived_timer?.run {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Resets the slider so delivery can be retried.
     */
    override fun orderDeliveredError(message: String?) {
        getViewActivity()?.run {
            swipe_button.resetSlider()
            showError(message!!)
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK with FLAG_ACTIVITY_NEW_TASK leaves MainActivity as the only
     * activity in the task, so Back cannot return to this order.
     */
    override fun cashCollectSuccess() {
        getViewActivity()?.run {
            cashCollectedDialog?.dismiss()
            bnvVisibilityListener?.showBnv()
            UtilSnackbar.showSuccess(getViewActivity()?.findViewById(android.R.id.content), getString(R.string.cash_collected))
            startActivity(
                Intent(getViewActivity(), MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                )
            )
        }
    }

    /**
     * Hides the button once the server has accepted the report, so it cannot be sent twice from
     * this screen.
     */
    override fun customerNotRespondSuccess() {
        getViewActivity()?.run {
            UtilSnackbar.showSuccess(getViewActivity()?.findViewById(android.R.id.content), getString(R.string.customer_not_respond_success_message))
            btnCustomerNotRespond.visibility = View.GONE
        }
    }

    /**
     * Same pattern as reachedToClientSuccess. Passing null here makes a REACH reply show
     * submit_invoice, which opens the actual cost dialog on the next slide.
     */
    override fun arrivedToStoreSuccess() {
        getViewActivity()?.run {
            swipe_button.resetSlider()
            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.run {
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(this.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }
                updateStatusWiseUI(null)
            }
        }
    }

    /**
     * Resets the slider so the arrival can be retried.
     */
    override fun arrivedToStoreError(message: String?) {
        getViewActivity()?.run {
            swipe_button.resetSlider()
            showError(message!!)
        }
    }

    /**
     * Re-reads the status after leaving the store and redraws with a null totalInvoice.
     */
    override fun leftStoreSuccess() {
        getViewActivity()?.run {
            swipe_button.resetSlider()
            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.run {
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(this.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }
                updateStatusWiseUI(null)
            }
        }
    }

    /**
     * Resets the slider so leaving the store can be retried.
     */
    override fun leftStoreError(message: String?) {
        getViewActivity()?.run {
            swipe_button.resetSlider()
            showError(message!!)
        }
    }

    /**
     * The actual cost dialog stays open, so the driver can correct the value and submit again.
     */
    override fun setActualCostError(message: String?) {
        getViewActivity()?.run {
            swipe_button.resetSlider()
            showError(message!!)
        }
    }

    /**
     * The order matters: the dialog closes, the status is redrawn with the totalInvoice from the
     * reply (so REACH turns to left_store), and then the images chosen in the dialog are uploaded
     * as chat images. The images are sent even when the reply has no request.
     */
    override fun setActualCostSuccess() {
        getViewActivity()?.run {
            swipe_button.resetSlider()
            actualCostDialog?.run {
                if (isShowing)
                    dismiss()
            }

            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.run {
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(this.status)
                } catch (e: Exception) {
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }
                updateStatusWiseUI(this.totalInvoice)
            }

            sendImage(imageAdapter.getImages())
        }
    }

    /**
     * The Firebase cancel flag is cleared before leaving, then the screen is replaced by
     * MainActivity in a fresh task.
     */
    override fun acceptCancelSuccess() {
        cancelRequestDialog?.run {
            if (isShowing)
                dismiss()
        }
        resetCancelRequestInFirebase()
        val view = getViewActivity()?.findViewById<View>(android.R.id.content)
        UtilSnackbar.showInfo(view, getString(R.string.order_cancelled))
        startActivity(
            Intent(getViewActivity(), MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
    }

    /**
     * Only closes the dialog and clears the Firebase flag; the order screen stays as it is.
     */
    override fun rejectCancelSuccess() {
        cancelRequestDialog?.run {
            if (isShowing)
                dismiss()
        }
        resetCancelRequestInFirebase()
    }

    /**
     * dialog functions
     */

    private fun showActualCostDialog() {
        // The dialog ignores Back and outside touches. The image strip is bound to the long-lived
        // imageAdapter, so images picked on an earlier opening are still listed.
        getViewActivity()?.run {
            val dialogBuilder = AlertDialog.Builder(this)
            val inflater: LayoutInflater = getLayoutInflater()
            val layout = inflater.inflate(R.layout.actual_cost_add_dialog, null)
            dialogBuilder.setView(layout)
            actualCostDialog = dialogBuilder.create()
            actualCostDialog?.setCancelable(false)
            actualCostDialog?.setCanceledOnTouchOutside(false)

            val edtActualCost = layout.findViewById<TextInputEditText>(R.id.edt_actual_cost)
            val tilActualCost = layout.findViewById<TextInputLayout>(R.id.til_actual_cost)
            val btnSubmit = layout.findViewById<AppCompatButton>(R.id.submit)
            val rvAddImages = layout.findViewById<RecyclerView>(R.id.rv_add_image)
            val tvInvoiceError = layout.findViewById<TextView>(R.id.tv_invoice_error)

            rvAddImages.layoutManager = LinearLayoutManager(getViewActivity(), LinearLayoutManager.HORIZONTAL, false)
            rvAddImages.adapter = imageAdapter

            // The listener gets the input, its layout, the error label and this activity.
            btnSubmit.setOnClickListener(ActualCostClickListener(tilActualCost, tvInvoiceError, edtActualCost, this@ChatActivity))

            actualCostDialog?.show()
        }

    }

    /**
     * Each call builds a new dialog and overwrites cancelRequestDialog. Neither Back nor an
     * outside touch closes it; only the accept or reject result dismisses it.
     */
    private fun showCancelRequestDialog() {
        getViewActivity()?.run {
            val dialogBuilder = AlertDialog.Builder(this)
            val inflater: LayoutInflater = getLayoutInflater()
            val layout = inflater.inflate(R.layout.cancel_request_dialog, null)
            dialogBuilder.setView(layout)
            cancelRequestDialog = dialogBuilder.create()
            cancelRequestDialog?.setCancelable(false)
            cancelRequestDialog?.setCanceledOnTouchOutside(false)

            val btnAcceptCancel: AppCompatButton = layout.findViewById(R.id.accept_cancel)
            val btnRejectCancel: AppCompatButton = layout.findViewById(R.id.reject_cancel)

            btnAcceptCancel.setOnClickListener(CancelRequestAcceptListener(this, this@ChatActivity))

            btnRejectCancel.setOnClickListener(CancelRequestRejectListener(this, this@ChatActivity))

            cancelRequestDialog?.show()
        }
    }

    /**
     * Shown only when the delivery reply has a request. The total is totalInvoice followed by a
     * space and the sr string, so a null total would read "null".
     */
    private fun showCashCollectedDialog() {
        getViewActivity()?.run {
            doRetriveModel().chatFragmentDomain().statusChangeResponse.request?.run {
                val dialogBuilder = AlertDialog.Builder(this@ChatActivity)
                val inflater: LayoutInflater = getLayoutInflater()
                val layout = inflater.inflate(R.layout.cash_collected_dialog, null)
                dialogBuilder.setView(layout)
                cashCollectedDialog = dialogBuilder.create()
                cashCollectedDialog?.setCancelable(false)
                cashCollectedDialog?.setCanceledOnTouchOutside(false)

                val tvTotalCost: TextView = layout.findViewById(R.id.tvTotalCost)
                val btnCollect: AppCompatButton = layout.findViewById(R.id.btnCollect)
                tvTotalCost.text = totalInvoice.toString().plus(" ").plus(getString(R.string.sr))
                btnCollect.setOnClickListener(CashCollectedClickListener(this@ChatActivity, this@ChatActivity))

                cashCollectedDialog?.show()
            }
        }
    }

    /**
     * Unlike the other dialogs, this one can be closed with Back or an outside touch, and no field
     * keeps it. The text watcher gets the submit button and the input field, and the click
     * listener gets the request, the field and the dialog.
     */
    private fun showEditInvoiceDialog() {
        getViewActivity()?.run {
            activeBidBO?.run {
                request?.run {
                    val dialogBuilder = AlertDialog.Builder(this@ChatActivity)
                    val inflater: LayoutInflater = getLayoutInflater()
                    val layout = inflater.inflate(R.layout.edit_invoice_dialog, null)
                    dialogBuilder.setView(layout)
                    val alertDialog = dialogBuilder.create()
                    alertDialog.setCancelable(true)
                    alertDialog.setCanceledOnTouchOutside(true)

                    val edtTotalInvoice = layout.findViewById<EditText>(R.id.edtTotalCost)
                    val btnSubmit = layout.findViewById<AppCompatButton>(R.id.btnSubmit)

                    edtTotalInvoice.addTextChangedListener(EditInvoiceTextWatcher(btnSubmit, edtTotalInvoice))

                    btnSubmit.setOnClickListener(EditInvoiceClickListener(request, edtTotalInvoice, alertDialog, this@ChatActivity, this@ChatActivity))

                    alertDialog.show()
                }
            }
        }
    }

    /**
     * activeBidBO is read again here and must give the same orderId as when childAdded ran, or the
     * listener stays attached to chat/<orderId>. Cancelling the timer stops onTick and onFinish
     * from touching views after destruction.
     */
    override fun onDestroy() {
        ElbeBexApplication.instance.firebaseDatabase.reference.child("chat")
            .child(activeBidBO?.request?.orderId.toString()).removeEventListener(childeventListener)

        timer?.cancel()
        super.onDestroy()
    }

    /**
     * The action depends on currentOrderStatus: ACCEPT reports arrival at the store, PICKUP
     * reports arrival at the client, REACH decides by the slider text, and REACHED_TO_CLIENT
     * reports delivery. Any other status, or a null status, does nothing and leaves the slider
     * completed.
     */
    val swipeButtonCompleteListener = object : SlideToActView.OnSlideCompleteListener {
        override fun onSlideComplete(view: SlideToActView) {
            getViewActivity()?.run {
                currentOrderStatus?.run {
                    when (currentOrderStatus) {
                        EnumHelper.OrderStatus.ACCEPT -> {
                            doRetriveModel().arrivedToStoreRequest.run {
                                requestId = activeBidBO?.request?.id
                                driverId = Utils.getPreferencesInt(this@ChatActivity, "driver_id").toInt()
                                // The position is read from the application's userLocation when
                                // the slide completes and is sent as strings.
                                lat = ElbeBexApplication.instance.userLocation.latitude.toString()
                                lng = ElbeBexApplication.instance.userLocation.longitude.toString()
                            }
                            presenter.arrivedToStore()
                        }

                        EnumHelper.OrderStatus.PICKUP -> {
                            doRetriveModel().reachedToClientRequest.run {
                                requestId = activeBidBO?.request?.id
                                driverId = Utils.getPreferencesInt(this@ChatActivity, "driver_id").toInt()
                                lat = ElbeBexApplication.instance.userLocation.latitude.toString()
                                lng = ElbeBexApplication.instance.userLocation.longitude.toString()
                            }
                            presenter.reachedToClient()
                        }

                        EnumHelper.OrderStatus.REACH -> {
                            // The slider text set by updateStatusWiseUI is the only thing that
                            // tells the two REACH actions apart. Both sides read the same string
                            // resources, so they match in any locale; a text that is neither sends
                            // nothing.
                            if (swipe_button.text == getString(R.string.submit_invoice)) {
                                showActualCostDialog()
                            } else if (swipe_button.text == getString(R.string.left_store)) {
                                getViewActivity()?.run {
                                    doRetriveModel().leftStoreRequest.run {
                                        requestId = activeBidBO?.request?.id
                                        driverId = Utils.getPreferencesInt(this@ChatActivity, "driver_id").toInt()
                                    }

                                    presenter.leftStore()
                                }
                            }
                        }

                        EnumHelper.OrderStatus.REACHED_TO_CLIENT -> {
                            doRetriveModel().orderDeliveredRequest.run {
                                requestId = activeBidBO?.request?.id
                                driverId = Utils.getPreferencesInt(this@ChatActivity, "driver_id").toInt()
                            }

                            presenter.orderDelivered()
                        }

                        else -> {

                        }
                    }
                }

            }
        }
    }

    /**
     * Every error in this screen is shown as a snackbar on the content root.
     */
    override fun showError(message: String) {
        val view = getViewActivity()?.findViewById<View>(android.R.id.content)
        UtilSnackbar.showError(view, message)
    }

    /**
     * [ImageAdapter.ImageChooser] callback
     */
    override fun onImageChoose() {
        // Same size check and compression as the attach button, but the resulting paths are added
        // to imageAdapter for the actual cost dialog instead of being sent to the chat.
        ImagePickHelper.selectImage(
            getViewActivity(),
            true,
            object : ImagePickCallback {
                override fun onImagePick(imageList: MutableList<String>) {

                    lifecycleScope.launch {
                        imageList.forEachIndexed { index, path ->
                            //if image size greater than 1 MB then compress image
                            val imageFile = File(path)

                            var reducePath: String? = null
                            if (imageFile.length() > (1048576)) {
                                reducePath = path
                            }

                            reducePath?.let { compressPath ->
                                val destDir = getViewActivity()?.getExternalFilesDir(null)!!
                                if (!destDir.exists()) {
                                    destDir.mkdir()
                                }

                                imageList[index] = Compressor.compress(
                                    getViewActivity()!!,
                                    File(compressPath)
                                ) { destination(File(destDir, File(compressPath).name)) }.absolutePath
                            }
                        }

                        imageAdapter.addImages(imageList)
                    }


                }

            })
    }

    /**
     * Removes the image at the adapter position given by ImageAdapter.
     */
    override fun onRemoveImage(pos: Int) {
        imageAdapter.removeImage(pos)
    }
}
