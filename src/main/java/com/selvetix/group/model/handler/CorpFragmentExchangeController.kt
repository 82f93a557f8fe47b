/*
 * Removes a fragment, given either as an instance or by its tag. It first pops back-stack entries
 * up to and including the entry named by that tag, then commits a removal transaction and applies
 * it immediately.
 */
package com.selvetix.group.model.handler

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class CorpFragmentExchangeController {

    companion object {
        @JvmStatic
        fun removeFragment(fragmentManager: FragmentManager, targetFragment: Fragment) {
            // A fragment with no tag skips the pop and is only removed.
            targetFragment.tag?.let { fragmentManager.popBackStack(it, FragmentManager.POP_BACK_STACK_INCLUSIVE) }
            val transaction = fragmentManager.beginTransaction()
            transaction.remove(targetFragment)
            // The removal still goes ahead after state has been saved, and the next call applies
            // it synchronously.
            transaction.commitAllowingStateLoss()
            fragmentManager.executePendingTransactions()
        }

        @JvmStatic
        fun removeFragment(fragmentManager: FragmentManager,tag:String){
            fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            val transaction = fragmentManager.beginTransaction()
            // If no fragment has this tag, an empty transaction is still committed.
            fragmentManager.findFragmentByTag(tag)?.let {
                transaction.remove(it)
            }
            transaction.commitAllowingStateLoss()
            fragmentManager.executePendingTransactions()
        }
    }


}
