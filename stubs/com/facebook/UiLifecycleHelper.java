/*
 * Stand-in for the Facebook SDK's lifecycle helper, which this machine cannot reach. A share result
 * comes back through onActivityResult: an Intent whose extras hold the dialog's answer (the keys of
 * FacebookDialog) completes the callback; an Intent carrying "com.facebook.platform.status.ERROR"
 * reports an error. trackPendingDialogCall keeps the call a share dialog's present() returned; a
 * result under its request code is handed to the callback with that call.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    public UiLifecycleHelper(Activity activity, Object statusCallback) {
    }

    private FacebookDialog.PendingCall pendingCall;

    public void onCreate(Bundle savedInstanceState) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        if (data == null || data.getExtras() == null || callback == null) return;
        Bundle extras = data.getExtras();
        FacebookDialog.PendingCall call = new FacebookDialog.PendingCall(requestCode);
        if (pendingCall != null && pendingCall.getRequestCode() == requestCode) {
            call = pendingCall;
            pendingCall = null;
        }
        if (extras.containsKey("com.facebook.platform.status.ERROR")) {
            callback.onError(call, new Exception(extras.getString("com.facebook.platform.status.ERROR")), extras);
        } else {
            callback.onComplete(call, extras);
        }
    }
}
