// Stands in for RxPermissions 0.10 (com.tbruyelle.rxpermissions2): asks the system through a headless
// fragment and emits whether every permission was granted.
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Context context;
    private final FragmentManager fragmentManager;

    public RxPermissions(FragmentActivity activity) {
        context = activity;
        fragmentManager = activity.getSupportFragmentManager();
    }

    public RxPermissions(Fragment fragment) {
        context = fragment.requireContext();
        fragmentManager = fragment.getChildFragmentManager();
    }

    private boolean allGranted(String... permissions) {
        for (String p : permissions)
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /** Emits once, on the main thread: true only when every permission is granted. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            if (allGranted(permissions)) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            PermissionsFragment fragment = (PermissionsFragment) fragmentManager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new PermissionsFragment();
                fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
            }
            fragment.ask(permissions, () -> {
                emitter.onNext(allGranted(permissions));
                emitter.onComplete();
            });
        });
    }

    public static class PermissionsFragment extends Fragment {
        private final java.util.Map<Integer, Runnable> pending = new java.util.HashMap<>();
        private int nextCode = 42;

        void ask(String[] permissions, Runnable done) {
            // Each call takes a new code, wrapping at 256, and keeps its own callback, where the
            // library always asks with code 42 and routes results by permission name.
            int code = nextCode++ & 0xff;
            pending.put(code, done);
            requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Runnable done = pending.remove(requestCode);
            if (done != null) done.run();
        }
    }
}
