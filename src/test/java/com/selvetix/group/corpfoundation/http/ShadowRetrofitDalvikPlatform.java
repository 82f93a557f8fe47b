package com.selvetix.group.corpfoundation.http;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

/**
 * Host part: Retrofit 2.9 picks its Android platform only when java.vm.name is "Dalvik", as it is
 * on a device (ART reports that name too). On a device its answers (TravelHTTPClient.asyncRequest:
 * the ad, the app version, the log upload) therefore reach the app on the main thread. Under
 * Robolectric the JVM's own name makes Retrofit call back on OkHttp's threads, where the app's
 * update prompt cannot even be built. This shadow gives Retrofit the platform the device gives
 * it; the rest of Retrofit is its own.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitDalvikPlatform {

    @Implementation
    protected static Object findPlatform() throws Exception {
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }
}
