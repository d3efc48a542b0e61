package com.motorola.android.omadownload.example;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every implicit service intent. Android refuses them only for apps that
 * target SDK 21 or later; this one, named in robolectric.properties, follows Android.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowImplicitServiceContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                > Build.VERSION_CODES.KITKAT) {
            super.validateServiceIntent(service);
        }
    }
}
