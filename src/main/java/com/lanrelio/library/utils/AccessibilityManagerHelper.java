package com.lanrelio.library.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

/**
 * Tells whether the user relies on spoken feedback (TalkBack or a similar screen reader).
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AccessibilityManagerHelper {

    private final AccessibilityManager mAccessibilityManager;

    public AccessibilityManagerHelper(Context context) {
        mAccessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Checked on every call, since the user may switch accessibility services at any time.
     *
     * @return true when touch exploration is on or an enabled accessibility service gives spoken
     * feedback.
     */
    public boolean isHandsFreeComplatible() {
        if (mAccessibilityManager == null) {
            return false;
        }
        if (mAccessibilityManager.isTouchExplorationEnabled()) {
            return true;
        }
        List<AccessibilityServiceInfo> spokenServices = mAccessibilityManager.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        return spokenServices != null && !spokenServices.isEmpty();
    }
}
