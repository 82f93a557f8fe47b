package com.selvetix.group.host;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Host part: on a device, ART's reflection lets EventBus call a public @Subscribe method even when
 * the subscriber's class is not public — the app subscribes anonymous handler classes (e.g.
 * NativeComponent.share's handler waiting for ShareEvent). The JVM under Robolectric refuses that
 * call (IllegalAccessException, which EventBus turns into a crash). This shadow makes EventBus's
 * call as ART does; everything else about delivery (threads, exceptions from the subscriber) is
 * EventBus's own.
 */
@Implements(value = EventBus.class, isInAndroidSdk = false)
public class ShadowEventBusArtReflection {

    private static final String SUBSCRIPTION = "org.greenrobot.eventbus.Subscription";

    @RealObject
    private EventBus realBus;

    @Implementation
    protected void invokeSubscriber(@ClassName(SUBSCRIPTION) Object subscription, Object event) {
        Object subscriber = ReflectionHelpers.getField(subscription, "subscriber");
        Object subscriberMethod = ReflectionHelpers.getField(subscription, "subscriberMethod");
        Method method = ReflectionHelpers.getField(subscriberMethod, "method");
        // ART checks only the method's own modifiers; a public method is callable.
        method.setAccessible(true);
        try {
            method.invoke(subscriber, event);
        } catch (InvocationTargetException e) {
            try {
                ReflectionHelpers.callInstanceMethod(realBus, "handleSubscriberException",
                        ClassParameter.from(Class.forName(SUBSCRIPTION), subscription),
                        ClassParameter.from(Object.class, event),
                        ClassParameter.from(Throwable.class, e.getCause()));
            } catch (ClassNotFoundException notFound) {
                throw new IllegalStateException(notFound);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unexpected exception", e);
        }
    }
}
