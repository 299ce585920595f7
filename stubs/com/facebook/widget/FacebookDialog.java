/*
 * Stand-in for the Facebook SDK's share dialog types: the callback, the pending call, the readers of a
 * result bundle and a share-dialog builder. present() starts the share as an activity for result
 * (action PLATFORM_ACTION, the share's fields as extras) under REQUEST_CODE, so the answer comes back
 * to the calling activity's onActivityResult.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {

    public static final String COMPLETION_GESTURE_KEY = "com.facebook.platform.extra.COMPLETION_GESTURE";
    public static final String DID_COMPLETE_KEY = "com.facebook.platform.extra.DID_COMPLETE";
    public static final String POST_ID_KEY = "com.facebook.platform.extra.POST_ID";
    public static final String PLATFORM_ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
    public static final int REQUEST_CODE = 64207;

    private final Activity activity;
    private final Intent intent;

    FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public PendingCall present() {
        activity.startActivityForResult(intent, REQUEST_CODE);
        return new PendingCall(REQUEST_CODE);
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Intent intent = new Intent(PLATFORM_ACTION);

        public ShareDialogBuilder(Activity activity) { this.activity = activity; }
        public ShareDialogBuilder setLink(String link) { intent.putExtra("com.facebook.platform.extra.LINK", link); return this; }
        public ShareDialogBuilder setName(String name) { intent.putExtra("com.facebook.platform.extra.TITLE", name); return this; }
        public ShareDialogBuilder setDescription(String description) { intent.putExtra("com.facebook.platform.extra.DESCRIPTION", description); return this; }
        public ShareDialogBuilder setPicture(String picture) { intent.putExtra("com.facebook.platform.extra.IMAGE", picture); return this; }
        /**
         * This stub's build() checks nothing and always returns a dialog, unlike the Facebook SDK,
         * whose build() throws a FacebookException when no installed Facebook app can take the
         * share.
         */
        public FacebookDialog build() { return new FacebookDialog(activity, intent); }
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);
        void onComplete(PendingCall pendingCall, Bundle data);
    }

    /**
     * A pending call here holds only its request code, unlike the Facebook SDK's, which also
     * carries a call ID that a returned result is matched against.
     */
    public static class PendingCall {
        int requestCode;
        public PendingCall(int requestCode) { this.requestCode = requestCode; }
        public int getRequestCode() { return requestCode; }
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return result.getBoolean(DID_COMPLETE_KEY, false);
    }

    public static String getNativeDialogCompletionGesture(Bundle result) {
        return result.getString(COMPLETION_GESTURE_KEY);
    }

    public static String getNativeDialogPostId(Bundle result) {
        return result.getString(POST_ID_KEY);
    }
}
