package com.elrero.centaur.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the part of Android that Robolectric leaves to the caller. It keeps one instance
 * of each of the app's services, hands its binder to bindService, delivers startService intents
 * to it on the main thread, answers the VPN consent dialog as a user who agrees, and runs the main
 * looper.
 */
public final class AndroidHost {

    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    /** The running instance of an app service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> cls) {
        ServiceController<T> controller = (ServiceController<T>) SERVICES.get(cls);
        if (controller == null) {
            Application app = RuntimeEnvironment.getApplication();
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            SERVICES.put(cls, controller);
            Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    controller.get().onBind(intent));
            // a VpnService answers the system's binding (VpnService.SERVICE_INTERFACE) with its own binder
            Intent vpn = new Intent(app, cls).setAction(VpnService.SERVICE_INTERFACE);
            if (controller.get() instanceof VpnService) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(vpn, vpn.getComponent(), controller.get().onBind(vpn));
            }
        }
        return controller.get();
    }

    /**
     * Installs the app and starts a fresh app process: the installer stamps the package's install
     * and update times, the static state that the previous run left in the app's classes is
     * dropped, the application is created, and the app's services are registered so that binding
     * works as on a device.
     */
    public static void install(Class<?>... serviceClasses) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.firstInstallTime = installed.lastUpdateTime = System.currentTimeMillis();
        SERVICES.clear();
        clearStatic("com.elrero.centaur.android.GlobalState", "miApp");
        clearStatic("com.elrero.centaur.android.MIVpnService", "miVpnService");
        clearStatic("com.elrero.centaur.android.MIVpnService", "configValidationResult");
        clearStatic("android.support.v4.content.LocalBroadcastManager", "instance");
        clearStatic("com.elrero.centaur.android.VPNConfigService", "installedMobileAtWorkBundleId");
        clearStatic("com.elrero.centaur.android.ConfigurationParserKNOX", "configService");
        clearStatic("com.elrero.centaur.android.ConfigurationParserJSON", "configService");
        clearStatic("com.elrero.centaur.android.ConfigurationParserJSON", "rawJson");
        linkProperties(InetAddress.getLoopbackAddress());
        // a fresh process has only the platform's default handler, which the app's handler chains to
        Thread.setDefaultUncaughtExceptionHandler(null);
        app.onCreate();
        for (Class<?> cls : serviceClasses) {
            service(cls.asSubclass(Service.class));
        }
    }

    /** Runs the main looper for the given time, answering the VPN consent dialog. */
    public static void run(Activity activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step(activity);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        step(activity);
    }

    /** Runs each started service's onStartCommand, in the order asked (ShadowHostContextImpl posts this). */
    static void deliverStartedServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = SERVICES.get(classOf(started));
            if (controller != null) {
                // Flags are always 0 and startId counts across all services and installs; Android
                // numbers each service's starts separately and may pass redelivery flags.
                controller.get().onStartCommand(started, 0, ++startId);
            }
        }
    }

    private static void step(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        if (activity != null) {
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            if (consent != null) {
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives each network the link properties a device reports: its interface, a default route and
     * the device's DNS server.
     */
    public static void linkProperties(InetAddress dnsServer) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            LinkProperties lp = new LinkProperties();
            // Every network gets the same interface name, wlan0, unlike a device, where each
            // network has its own interface.
            lp.setInterfaceName("wlan0");
            lp.addRoute(new RouteInfo(new IpPrefix(InetAddress.getLoopbackAddress(), 0), null, "wlan0"));
            lp.addDnsServer(dnsServer);
            shadowOf(cm).setLinkProperties(network, lp);
        }
    }

    private static void clearStatic(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> classOf(Intent intent) {
        for (Class<?> cls : SERVICES.keySet()) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return cls;
            }
        }
        return null;
    }
}
