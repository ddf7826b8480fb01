package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.ArrayMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static helpers that set or clear the JVM proxy properties and notify registered
 * ProxyChangeListener receivers through reflection.
 */
public class ProxyHelper {

    /**
     * Sets the proxy system properties and notifies the proxy change receivers.
     *
     * @param applicationClassName not used
     * @param ctx                  the current context
     * @param host                 the proxy host
     * @param port                 the proxy port
     * @param info                 the proxy type and credentials
     * @return true if it succeeded, false otherwise
     */
    public static boolean setProxy(String applicationClassName, Context ctx, String host, int port, ProxyInfo info) {
        ProxyHelper.setSystemProperties(host, port, info);
        return ProxyHelper.broadcastProxyChange(ctx, host, port);
    }

    public static void setSystemProperties(String host, int port, ProxyInfo info) {
        // Clearing first means switching between SOCKS and HTTP leaves no keys from the previous
        // mode.
        ProxyHelper.clearSystemProperties();
        if (info.getType() != ProxyInfo.Type.HTTP) {
            System.setProperty("socks.proxyHost", host);
            // System properties are strings, so the port is converted, for example 8080 becomes
            // "8080".
            System.setProperty("socks.proxyPort", port + "");

            System.setProperty("socksProxyHost", host);
            System.setProperty("socksProxyPort", port + "");
            // Any type other than SOCKS4 is reported as version 5.
            System.setProperty("socksProxyVersion", info.getType() == ProxyInfo.Type.SOCKS4 ? "4" : "5");
            // credentials are only set when both are present
            if (!DbUtils2.isEmpty(info.getUsername()) && !DbUtils2.isEmpty(info.getPassword())) {
                System.setProperty("java.net.socks.username", info.getUsername());
                System.setProperty("java.net.socks.password", info.getPassword());
            }
        } else {
            // Normal http proxy
            System.setProperty("proxyHost", host);
            System.setProperty("proxyPort", port + "");

            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port + "");
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port + "");
        }
    }

    /**
     * Set the proxy by calling the onReceive method of the registered ProxyChangeListener receivers.
     *
     * @param appId the class name whose mLoadedApk field is read.
     * @param ctx   - the context of the app
     * @param host  the proxy address to set. If null is passed, no proxy is put into the intent
     * @param port  the proxy port
     * @return true if it succeeded, false otherwise.
     */
    public static boolean setReceiverProxyWithHost(String appId, Context ctx, String host, int port) {
        try {
            // Get the LoadedApk object through the given class.
            final Field mLoadedApkField = Class.forName(appId).getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mLoadedApk = mLoadedApkField.get(ctx);
            // Get the Receivers Map
            final Field mReceiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            final ArrayMap mReceivers = (android.util.ArrayMap) mReceiversField.get(mLoadedApk);
            // Only the first failure is kept, and every other matching receiver is still invoked.
            Throwable exception = null;
            // Iterate and call the onReceive method of the ProxyChangeListener
            for (final Object receivers : mReceivers.values()) {
                for (final Object receiver : ((android.util.ArrayMap) receivers).keySet()) {
                    final Class<?> clazz = receiver.getClass();
                    // Receivers are matched by class name substring, not by type.
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        try {
                            final Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                            final Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                            // Try and pass the proxy in the intent if not null
                            if (host != null) {
                                final Class<?> ProxyProperties = Class.forName("android.net.ProxyProperties");
                                final Constructor<?> ProxyProperties_constructor = ProxyProperties.getConstructor(new Class[]{String.class, int.class, String.class});
                                ProxyProperties_constructor.setAccessible(true);
                                Object proxyProperties = ProxyProperties_constructor.newInstance(host, port, null);
                                intent.putExtra("proxy", (Parcelable) proxyProperties);
                            }
                            onReceiveMethod.invoke(receiver, ctx, intent);
                        } catch (final Throwable e) {
                            if (exception == null) {
                                exception = e;
                            }
                        }
                    }
                }
            }
            // The kept failure is rethrown after the loop, so one failing receiver makes the call
            // return false.
            if (exception != null) {
                throw exception;
            }
            return true;
        } catch (final ClassNotFoundException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.toString();
            e.getMessage();
        } catch (final NoSuchFieldException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.toString();
            e.getMessage();
        } catch (final IllegalAccessException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.toString();
            e.getMessage();
        } catch (final IllegalArgumentException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.toString();
            e.getMessage();
        } catch (final NoSuchMethodException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.toString();
            e.getMessage();
        } catch (final InvocationTargetException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.toString();
            e.getMessage();
        } catch (final InstantiationException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.toString();
            e.getMessage();
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Broadcasts the proxy change intent to all the receivers
     *
     * @param context The current context
     * @return true if it succeeded, false otherwise
     */
    public static boolean broadcastProxyChange(final Context context, String proxy, int port) {
        try {
            // Get the LoadedApk object of the application.
            final Field mLoadedApkField = Class.forName("android.app.Application").getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mLoadedApk = mLoadedApkField.get(context);

            // Get the Receivers Map
            Field mReceiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            ArrayMap mReceivers = (ArrayMap) mReceiversField.get(mLoadedApk);

            Throwable exception = null;
            // Iterate and call the onReceive method of the ProxyChangeListener
            for (Object receivers : mReceivers.values()) {
                for (Object receiver : ((ArrayMap) receivers).keySet()) {
                    final Class<?> clazz = receiver.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        try {
                            final Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                            // This intent carries no proxy extra. Receivers get only the action.
                            final Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                            // Call onReceive
                            onReceiveMethod.invoke(receiver, context, intent);
                        } catch (Throwable e) {
                            if (exception == null) {
                                exception = e;
                            }
                        }
                    }
                }
            }
            // As above, a single receiver failure turns the result into false even though the rest
            // were called.
            if (exception != null) {
                throw exception;
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            new StringBuilder().append("Exception setting WebKit proxy on Lollipop through ProxyChangeListener: ")
                    .append(e.toString());
        }
        return false;
    }

    /**
     * Clears the proxy system properties and notifies the proxy change receivers without a proxy.
     *
     * @param receiver the class name whose mLoadedApk field is read
     * @param ctx      the current context
     */
    public static void resetAndSetProxy(String receiver, Context ctx) {
        ProxyHelper.clearSystemProperties();
        ProxyHelper.setReceiverProxy(receiver, ctx);
    }

    /**
     * Set the proxy using a BroadcastReceiver
     *
     * @param appId the class name whose mLoadedApk field is read.
     * @param ctx   - the context of the app
     * @return true if it succeeded, false otherwise
     */
    public static boolean setReceiverProxy(String appId, Context ctx) {
        // A null host makes the intent go out without a proxy extra.
        return ProxyHelper.setReceiverProxyWithHost(appId, ctx, null, 0);
    }

    /**
     * Clear proxy system properties
     */
    public static void clearSystemProperties() {
        System.setProperty("proxyHost", "");
        System.setProperty("proxyPort", "");
        System.setProperty("http.proxyHost", "");
        System.setProperty("http.proxyPort", "");
        System.setProperty("https.proxyHost", "");
        System.setProperty("https.proxyPort", "");
        System.setProperty("socks.proxyHost", "");
        System.setProperty("socks.proxyPort", "");
        System.setProperty("socksProxyHost", "");
        // The SOCKS version is reset to "5" rather than emptied.
        System.setProperty("socksProxyVersion", "5");
        System.setProperty("socksProxyPort", "");
        System.setProperty("java.net.socks.username", "");
        System.setProperty("java.net.socks.password", "");
    }

}
