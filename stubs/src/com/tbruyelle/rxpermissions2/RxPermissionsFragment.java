/*
 * Part of the stand-in for the RxPermissions 2 library (com.tbruyelle.rxpermissions2), which no
 * package registry serves: the headless fragment that asks Android for runtime permissions
 * (ActivityResultContracts.RequestMultiplePermissions) and passes each answer on through an RxJava 2
 * subject per permission name.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissionsFragment extends Fragment {

    private final Map<String, PublishSubject<Permission>> pending = new HashMap<>();

    private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::onAnswer);

    boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    boolean isPending(String permission) {
        return pending.containsKey(permission);
    }

    /** The answer to come for this permission (shared by every request waiting for it). */
    Observable<Permission> answerOf(String permission) {
        PublishSubject<Permission> subject = pending.get(permission);
        if (subject == null) {
            subject = PublishSubject.create();
            pending.put(permission, subject);
        }
        return subject;
    }

    void requestPermissions(String[] permissions) {
        launcher.launch(permissions);
    }

    private void onAnswer(Map<String, Boolean> results) {
        for (Map.Entry<String, Boolean> result : results.entrySet()) {
            String name = result.getKey();
            PublishSubject<Permission> subject = pending.remove(name);
            if (subject == null) continue;
            boolean granted = Boolean.TRUE.equals(result.getValue());
            subject.onNext(new Permission(name, granted,
                    !granted && shouldShowRequestPermissionRationale(name)));
            subject.onComplete();
        }
        // A cancelled prompt answers nothing: whatever is still waiting counts as denied.
        if (results.isEmpty()) {
            for (Map.Entry<String, PublishSubject<Permission>> left : new HashMap<>(pending).entrySet()) {
                pending.remove(left.getKey());
                left.getValue().onNext(new Permission(left.getKey(), false,
                        shouldShowRequestPermissionRationale(left.getKey())));
                left.getValue().onComplete();
            }
        }
    }
}
