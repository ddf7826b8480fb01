package acr.browser.lightning.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public final class MemoryLeakUtils {
    private MemoryLeakUtils() {
    }

    /**
     * The input method manager keeps the last view it served, and with it a destroyed activity;
     * clears that view when it belongs to the given activity.
     */
    public static void clearNextServedView(Activity activity, Application application) {
        InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        try {
            Field field = InputMethodManager.class.getDeclaredField("mNextServedView");
            field.setAccessible(true);
            Object view = field.get(imm);
            if (view instanceof android.view.View && ((android.view.View) view).getContext() == activity) {
                field.set(imm, null);
            }
        } catch (Throwable ignored) {
        }
    }
}
