package com.elrero.centaur.android.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Host stand-in: Robolectric's ContextImpl, following the platform's service rules. A started
 * service's onStartCommand runs on the main thread in the order it was asked, and a bindService of
 * a connection that is already bound calls nothing.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowHostContextImpl extends ShadowContextImpl {

    private static final Set<ServiceConnection> BOUND = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        new Handler(Looper.getMainLooper()).post(AndroidHost::deliverStartedServices);
        return name;
    }

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // A bound connection gets true for any intent here; the platform would bind the other
        // service too.
        return !BOUND.add(conn) || super.bindService(service, conn, flags);
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection conn) {
        BOUND.remove(conn);
        super.unbindService(conn);
    }
}
