/*
 * Shows a two-tab pager of active and previous requests and makes the back button close the whole
 * host activity. onCreate registers the back callback. Once the view exists, onViewCreated calls
 * initviews, which builds a TabAdapter on the child fragment manager, so this fragment owns the
 * pages, and links the tab strip to the pager. The progress and error hooks do nothing here.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.elbebex.driver.R
import com.elbebex.driver.adapter.TabAdapter
import com.elbebex.driver.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_my_service.*

class MyServiceFragment : BaseFragment() {
    lateinit var tabAdapter: TabAdapter


    // List order fixes tab order: active requests are at position 0 and previous ones at 1, and
    // each call makes fresh instances.
    private fun getFragmentList(): ArrayList<Fragment> {
        val fraglist = ArrayList<Fragment>()
        fraglist.add(ActiveRequestFragment())
        fraglist.add(PreviousRequestFragment())
        return fraglist
    }

    private fun initviews() {

        tabAdapter = TabAdapter(
            requireContext(),
            childFragmentManager,
            getFragmentList()
        )

        view_pager.adapter = tabAdapter
        // A limit of 2 covers both pages, so neither page is torn down when swiping between them.
        view_pager!!.offscreenPageLimit = 2
        tab_layout.setupWithViewPager(view_pager)

    }


    override fun getViewActivity(): AppCompatActivity? {
        return if (activity == null) null else activity as AppCompatActivity
    }

    override fun showProgress() {}

    override fun hideProgress() {}

    override fun showError(message: String) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
       val onBackPressedCallback = object : OnBackPressedCallback(
            true // default to enabled
        ) {
            // Finishes the activity instead of popping a back stack; because it is added with this
            // fragment as lifecycle owner, it only acts while this fragment is started.
            override fun handleOnBackPressed() {
                requireActivity().finish()

            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initviews()
    }

}
