package acr.browser.lightning.app;

import android.app.Application;
import android.content.Context;

import app.download.EventBus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * The app component, written by hand: inject(target) feeds the target's @Inject fields through
 * its *_MembersInjector class (create(providers...).injectMembers(target)), or, for a class that
 * has none, sets each @Inject field of an injectable type itself. The bus comes from the module;
 * every other injected type is one instance for the application, made on first use with its
 * (Context) or no-argument constructor.
 */
public final class AppComponent {
    private final AppModule module;
    private final Provider<EventBus> busProvider;
    private final Map<Class<?>, Object> singletons = new HashMap<>();

    AppComponent(AppModule module) {
        this.module = module;
        busProvider = AppModule_ProvideBusFactory.create(module);
    }

    public EventBus getBus() {
        return busProvider.get();
    }

    /** The application's ad blocker, as the browser's screens get it. */
    public acr.browser.lightning.utils.AdBlock getAdBlock() {
        return (acr.browser.lightning.utils.AdBlock) get(acr.browser.lightning.utils.AdBlock.class);
    }

    @SuppressWarnings("unchecked")
    public void inject(Object target) {
        try {
            Class<?> injector = Class.forName(target.getClass().getName() + "_MembersInjector");
            for (Method create : injector.getMethods()) {
                if (create.getName().equals("create") && Modifier.isStatic(create.getModifiers())) {
                    Type[] types = create.getGenericParameterTypes();
                    Object[] providers = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        Class<?> provided = (Class<?>) ((ParameterizedType) types[i]).getActualTypeArguments()[0];
                        providers[i] = (Provider<Object>) () -> get(provided);
                    }
                    ((MembersInjector<Object>) create.invoke(null, providers)).injectMembers(target);
                    return;
                }
            }
        } catch (ClassNotFoundException noInjector) {
            injectFields(target);
            return;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not inject " + target.getClass().getName(), e);
        }
        injectFields(target);
    }

    private void injectFields(Object target) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class) && !field.getType().isPrimitive()) {
                    Object value = get(field.getType());
                    if (value != null) {
                        try {
                            field.setAccessible(true);
                            field.set(target, value);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException("Could not inject " + field, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * The application's instance of the type; null for a type that has neither a (Context) nor a
     * no-argument constructor, such as a view.
     */
    private synchronized Object get(Class<?> type) {
        if (type == EventBus.class) {
            return busProvider.get();
        }
        Object instance = singletons.get(type);
        if (instance == null && !android.view.View.class.isAssignableFrom(type)) {
            Application application = module.provideApplication();
            try {
                Constructor<?> withContext = type.getConstructor(Context.class);
                instance = withContext.newInstance(application);
            } catch (NoSuchMethodException noContext) {
                try {
                    instance = type.getConstructor().newInstance();
                } catch (NoSuchMethodException none) {
                    return null;
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Could not make " + type.getName(), e);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not make " + type.getName(), e);
            }
            singletons.put(type, instance);
        }
        return instance;
    }
}
