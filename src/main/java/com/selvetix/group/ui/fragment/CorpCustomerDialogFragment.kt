/*
 * Shows a caller-supplied view as dialog content inside a clickable frame that fills the dialog
 * and sends taps to the inherited spaceClickListener. customerView must be set before onCreateView
 * runs.
 */
package com.selvetix.group.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class CorpCustomerDialogFragment : CorpBaseDialogFragment() {

    var customerView: View? = null


    /**
     * Returns null when the fragment has no activity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view: View? = null
        activity?.let {
            val frameLayout = FrameLayout(it)
            frameLayout.isClickable = true
            frameLayout.setOnClickListener(spaceClickListener)
            // The view is added only if it has layoutParams and no parent, so a view still
            // attached elsewhere stays out of the frame.
            customerView?.let { customer ->
                val layoutParams = customer.layoutParams
                layoutParams?.let {
                    if (customer.parent == null) {
                        frameLayout.addView(customer, layoutParams)
                    }
                    // A clickable content view consumes its own taps, so they never reach the
                    // frame's dismiss listener.
                    customer.isClickable = true
                }
            }
            view = frameLayout
        }
        return view
    }

    companion object {
        /**
         * Returns the subclass type. Set customerView on the returned instance before it is shown.
         */
        fun getInstance(bundle: Bundle): CorpCustomerDialogFragment {
            val dialogFragment = CorpCustomerDialogFragment()
            dialogFragment.arguments = bundle
            return dialogFragment
        }
    }
}
