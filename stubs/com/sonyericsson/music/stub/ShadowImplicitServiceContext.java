/*
 * Stand-in for the platform's rule on implicit service intents. Robolectric refuses every implicit
 * bindService and startService; Android refuses them only for apps that target SDK 21 or later.
 * This shadow keeps Android's rule. Set for every run in robolectric.properties.
 */
package com.sonyericsson.music.stub;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (service.getComponent() == null && service.getPackage() == null
                && RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                        >= Build.VERSION_CODES.LOLLIPOP) {
            throw new IllegalArgumentException("Service Intent must be explicit: " + service);
        }
    }
}
