/*
 * Stand-in for com.tbruyelle.rxpermissions2.RxPermissions of the RxPermissions 2 library, which no
 * package registry serves. Written from this app's callers (corpfoundation.per.PermissionHelper):
 * it hands the request to Android's runtime permission API through a headless androidx Fragment
 * (RxPermissionsFragment) and reports each answer through RxJava 2.
 */
package com.tbruyelle.rxpermissions2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {

    static final String TAG = "com.tbruyelle.rxpermissions2.RxPermissions";

    private final Fragment fragment;
    private final FragmentActivity activity;

    /** Requests go through the fragment's child fragment manager. */
    public RxPermissions(Fragment fragment) {
        this.fragment = fragment;
        this.activity = null;
    }

    public RxPermissions(FragmentActivity activity) {
        this.fragment = null;
        this.activity = activity;
    }

    /**
     * On subscription (main thread) asks for the permissions not yet granted in one system prompt
     * and emits one Permission per name: granted ones at once, the others when the user answers,
     * then completes.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            RxPermissionsFragment requester = requester();
            List<Observable<Permission>> answers = new ArrayList<>();
            List<String> toAsk = new ArrayList<>();
            for (String permission : permissions) {
                if (requester.isGranted(permission)) {
                    answers.add(Observable.just(new Permission(permission, true, false)));
                } else {
                    boolean alreadyAsked = requester.isPending(permission);
                    answers.add(requester.answerOf(permission));
                    if (!alreadyAsked) toAsk.add(permission);
                }
            }
            if (!toAsk.isEmpty()) {
                requester.requestPermissions(toAsk.toArray(new String[0]));
            }
            return Observable.merge(answers);
        });
    }

    private RxPermissionsFragment requester() {
        FragmentManager manager = fragment != null
                ? fragment.getChildFragmentManager()
                : activity.getSupportFragmentManager();
        RxPermissionsFragment requester = (RxPermissionsFragment) manager.findFragmentByTag(TAG);
        if (requester == null) {
            requester = new RxPermissionsFragment();
            manager.beginTransaction().add(requester, TAG).commitNowAllowingStateLoss();
        }
        return requester;
    }
}
