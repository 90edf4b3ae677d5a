/*
 * About screen shown inside a navigation graph. The toolbar's navigation button and the system
 * back button both pop the back stack and then ask bnvVisibilityListener, if set, to show the
 * bottom navigation again, so leaving by either route restores it. initUI fills in the version
 * label once the view exists.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController

import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment

import kotlinx.android.synthetic.main.fragment_about_us.view.*

class AboutUsFragment : BaseFragment() {

    private fun initUI() {
        requireView().toolbar_header.setNavigationOnClickListener {
            findNavController().popBackStack()
            bnvVisibilityListener?.showBnv()
        }
        requireView().version.text = "3.0.9"
        requireView().clTerms.setOnClickListener {
        }
        requireView().clFAQ.setOnClickListener {
        }
    }

    override fun getViewActivity(): AppCompatActivity? {
        // Null while the fragment is not attached; the cast assumes the host is an
        // AppCompatActivity.
        return if (activity == null) null else activity as AppCompatActivity
    }

    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    override fun showError(message: String) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                findNavController().popBackStack()
                bnvVisibilityListener?.showBnv()
            }
        }
        // Passing this as the lifecycle owner keeps the callback active only while the fragment is
        // started, and removes it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here rather than in onCreate because initUI reads its views through requireView.
        initUI()
    }


}
