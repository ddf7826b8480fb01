/*
 * Returns a ContextWrapper whose resources use a requested language. A null or empty language, or
 * "default" in any case, returns a plain wrapper around the unchanged context. Otherwise the
 * language also becomes the JVM default locale. If creating a configuration context fails, the
 * code falls back to updating the existing resources in place.
 */
package acr.browser.lightning.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import app.download.DbUtils2;

import java.util.Locale;

public class IDMContextWrapper {
    public static ContextWrapper wrap(Context context, String language) {
        //-------------Language Configuration---------------
        if (DbUtils2.isNullOrEmpty(language) || language.compareToIgnoreCase("default") == 0)
            return new ContextWrapper(context);

        Locale locale = null;
        // A code such as "pt_BR" becomes Locale("pt", "BR"). Extra underscore-separated parts
        // beyond the second are ignored.
        if (language.contains("_"))
            locale = new Locale(language.split("_")[0], language.split("_")[1]);
        else
            locale = new Locale(language);

        Locale.setDefault(locale);
        Configuration configuration;
        // Below Android O a copy of the configuration is edited. From O onward, setLocale is
        // called on the object getConfiguration() returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            configuration = new Configuration(context.getResources().getConfiguration());
        else
            configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        try {
            return new ContextWrapper(context.createConfigurationContext(configuration));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // This is reached only if createConfigurationContext threw. The result then wraps the
        // original context, whose resources were updated directly.
        try {
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return new ContextWrapper(context);

    }
}
