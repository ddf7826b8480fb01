package app.download;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/** Makes an object of an interface whose calls go to an invocation handler. */
public final class ProxyFactory {
    private ProxyFactory() {
    }

    public static <T> T createProxy(Class<T> type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return type.cast(Proxy.newProxyInstance(ProxyFactory.class.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
