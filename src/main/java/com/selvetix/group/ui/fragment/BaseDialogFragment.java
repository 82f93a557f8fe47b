/*
 * Base dialog fragment that keeps a language-wrapped context for subclasses and shows itself
 * through a transaction committed with state loss allowed.
 */
package com.selvetix.group.ui.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.MyContextWrapper;

public class BaseDialogFragment extends DialogFragment{

    public Context mContext;

    public BaseDialogFragment(){
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The wrapped context, built with Config.CURRENT_LANGUAGE, is kept only in mContext;
        // super.onAttach has already received the context exactly as passed.
        context = MyContextWrapper.wrap(context, Config.CURRENT_LANGUAGE);
        mContext = context;
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // commitAllowingStateLoss means showing the dialog after the host has saved its state does
        // not throw, though the add may be lost on restore.
        transaction.commitAllowingStateLoss();
    }
}
