package com.motorola.android.omadownload.example;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own showDialog prepares a managed dialog before the dialog has created its views,
 * and only once. This one, named in robolectric.properties, lets Android's showDialog run: the
 * dialog is created once, then prepared and shown on each call, as on a device.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    @RealObject
    private Activity mActivity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityShowDialog.class, mActivity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface ActivityShowDialog {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
