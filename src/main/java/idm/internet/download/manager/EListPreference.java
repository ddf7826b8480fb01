/*
 * List preference that stores its value through DbUtils2.prefs and shows its choices in a
 * single-choice AppDialog instead of the stock list dialog. Its persist and read overrides swallow
 * errors and return false or the given default. onBindView caches the row's icon, title and
 * summary and tints them for custom themes, and setEnabled repeats the tint; applyTheme defers a
 * theme until a row view exists. showDialog preselects the current value. Both picking an item and
 * pressing positive pass the chosen entry value to the change listener before setValue, and
 * onActivityDestroy dismisses the dialog.
 */
package idm.internet.download.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.Sentiment;
import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.ThemedPreference;

import idm.clone.internet.download.manager.pro.R;

import java.lang.reflect.Method;

public class EListPreference extends ListPreference implements ThemedPreference {
    public EImageView iconView;
    public ETextView titleView;
    public LTextView summaryView;
    /**
     * Null until the first onBindView; applyTheme checks it to choose between applying a theme now
     * and deferring it to the next bind.
     */
    public View bindView;
    public Resources.Theme pendingTheme;
    public boolean themePending = false;
    public AppDialog dialog;

    public EListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    public EListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public EListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public EListPreference(Context context) {
        super(context);
        initLayout();
    }

              /**
               * Reads from the DbUtils2.prefs store under getKey(); any Throwable keeps
               * defaultReturnValue as the result.
               */
              @Override public boolean getPersistedBoolean(boolean defaultReturnValue) {
          boolean persistedBoolean = defaultReturnValue;
          try { persistedBoolean = DbUtils2.prefs(getContext()).getBoolean(getKey(), defaultReturnValue); } catch (Throwable ignored) { }
          return persistedBoolean;
      }

    @Override public void onBindView(View view) {
        super.onBindView(view);
        bindView = view;
        // These casts need preference_layout, set by initLayout, to provide these custom view
        // types under the android ids.
        iconView = (EImageView) view.findViewById(android.R.id.icon);
        titleView = (ETextView) view.findViewById(android.R.id.title);
        summaryView = (LTextView) view.findViewById(android.R.id.summary);
        titleView.setSingleLine(false);
        // Colors are computed only for a custom theme; otherwise the views are left as inflated.
        if(DbUtils2.theme(getContext()).isCustomTheme()) {
        Integer primaryColor = DbUtils2.theme(getContext()).primaryColor();
        Integer accentColor = DbUtils2.theme(getContext()).accentColor();
        int themeMode = DbUtils2.theme(getContext()).themeMode();
        int enabledColor = DbUtils2.enabledColor(accentColor, primaryColor, themeMode);
        int summaryColor = DbUtils2.summaryColor(accentColor, primaryColor, themeMode);
        iconView.applyEnabledColor(isEnabled(), enabledColor);
        titleView.setEnabled(isEnabled(), enabledColor);
        summaryView.setEnabled(isEnabled(), summaryColor);
        }
        // The flag is cleared before applying, so a later rebind does not reapply the deferred
        // theme.
        if (themePending) {
            themePending = false;
            applyThemeToView(pendingTheme, bindView);
        }
    }

      /**
       * restoreValue is ignored and the stored string is always read; defaultValue must be a
       * String or null because of the cast.
       */
      @Override public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		setValue(getPersistedString((String)defaultValue));
  }

      /**
       * Each persist override returns the put result from the DbUtils2.prefs store, and any
       * Throwable turns into false.
       */
      @Override public boolean persistBoolean(boolean value) {
          try {  return DbUtils2.prefs(getContext()).putBoolean(getKey(), value); } catch (Throwable e) { return false ;}
}

       @Override public boolean persistFloat(float value) {
          try { return DbUtils2.prefs(getContext()).putFloat(getKey(), value); } catch (Throwable e) { return false ; }
}

      @Override public boolean persistInt(int value) {
          try { return DbUtils2.prefs(getContext()).putInt(getKey(), value) ; } catch (Throwable e) {   return false;  }
}

      @Override public boolean persistLong(long value) {
          try { return DbUtils2.prefs(getContext()).putLong(getKey(), value); } catch (Throwable e) { return false ; }
}

      @Override public boolean persistString(String value) {
          try { return DbUtils2.prefs(getContext()).putString(getKey(), value);} catch (Throwable e) { return false; }
}

           @Override public float getPersistedFloat(float defaultReturnValue) {
          float persistedFloat = defaultReturnValue;
          try {  persistedFloat = DbUtils2.prefs(getContext()).getFloat(getKey(), defaultReturnValue);  } catch (Throwable ignored) { }
          return persistedFloat;
      }

      @Override public int getPersistedInt(int defaultReturnValue) {
          int persistedInt = defaultReturnValue;
          try { persistedInt = DbUtils2.prefs(getContext()).getInt(getKey(), defaultReturnValue);  } catch (Throwable ignored) { }
          return persistedInt;
      }

      @Override public long getPersistedLong(long defaultReturnValue) {
          long persistedLong = defaultReturnValue;
          try { persistedLong = DbUtils2.prefs(getContext()).getLong(getKey(), defaultReturnValue);    } catch (Throwable ignored) {    }
          return persistedLong;
      }

      @Override public String getPersistedString(String defaultReturnValue) {
 String persistedString = defaultReturnValue;
          try { persistedString = DbUtils2.prefs(getContext()).getString(getKey(), defaultReturnValue);  } catch (Throwable ignored) {  }
          return persistedString; }


         /**
          * Recoloring needs the views cached by onBindView, so before the first bind those calls
          * throw and the catch keeps the enabled change made by the parent.
          */
         @Override public void setEnabled(boolean enabled) {
   super.setEnabled(enabled);
                try {
                if(DbUtils2.theme(getContext()).isCustomTheme()) {
                Integer primaryColor = DbUtils2.theme(getContext()).primaryColor();
                Integer accentColor = DbUtils2.theme(getContext()).accentColor();
                int themeMode = DbUtils2.theme(getContext()).themeMode();
                final int enabledColor = DbUtils2.enabledColor(accentColor, primaryColor, themeMode);
                int summaryColor = DbUtils2.summaryColor(accentColor, primaryColor, themeMode);
                iconView.applyEnabledColor(enabled, enabledColor);
                titleView.setEnabled(enabled, enabledColor);
                summaryView.setEnabled(enabled, summaryColor);
                }
  }
                                 catch (Throwable ignored) {

     } }

 
           @Override public void showDialog(Bundle state) {
// findIndexOfValue returns -1 when the stored value is not among the entry values, and that -1 is
// passed as the preselected index.
int selectedIndex = findIndexOfValue(getValue());
          AppDialog.Builder builder = new AppDialog.Builder(getContext()).
          title(DbUtils2.firstNonNull(getDialogTitle(), getTitle())).
          icon(getDialogIcon()).
          positiveText(getPositiveButtonText()). negativeText(getNegativeButtonText()) .
      items(getEntries()).itemsCallbackSingleChoice(selectedIndex, new AppDialog.ItemSelectListener() {
         @Override public boolean onSelection(AppDialog dialog, View view, int which, CharSequence text) {

          try {
          // which indexes the entries list, and the entry values must line up with the entries. An
          // index past getEntryValues throws and is swallowed, leaving the value unchanged.
          String value = getEntryValues()[which].toString();
          // Commits on the click itself, so the value can change before any button is pressed.
          if (notifyChangeFromDialog(EListPreference.this, value)) setValue(value);      } catch (Exception ignored) {          }

        return false;
    }
       })
          . onPositive(new AppDialog.ButtonClickListener() {
         @Override public void onClick(AppDialog dialog, Sentiment which) {
         try {
          // Reads the dialog's current selection. An index outside getEntryValues throws and is
          // caught, so nothing changes. After an item click, this consults the listener a second
          // time with the same value.
          String value = getEntryValues()[dialog.getSelectedIndex()].toString();
          if (notifyChange(EListPreference.this, value)) setValue(value);     }  catch (Exception ignored) { }

          } })

          .tag(EListPreference.this).content(getDialogMessage());

          // Registers this preference through the hidden PreferenceManager method by reflection,
          // so onActivityDestroy is called back. If that fails, the dialog is shown anyway.
          PreferenceManager preferenceManager = getPreferenceManager();
          try {
          Method method = preferenceManager.getClass().getDeclaredMethod("registerOnActivityDestroyListener",
          PreferenceManager.OnActivityDestroyListener.class);
          method.setAccessible(true);
          method.invoke(preferenceManager, EListPreference.this);   }  catch (Throwable ignored) { }
        dialog = builder.build();
          // A saved state bundle restores the dialog before it is shown.
          if (state != null) dialog.onRestoreInstanceState(state);  dialog.show();
      }


/**
 * Does the same as notifyChange; the item-click callback uses it, while notifyChange serves the
 * positive button. Both return true when no listener is set.
 */
public static boolean notifyChangeFromDialog(EListPreference preference, Object newValue) {
  return preference.callChangeListener(newValue);
}

  public static boolean notifyChange(EListPreference preference, Object newValue) {
        return preference.callChangeListener(newValue);
  }

/**
 * Applies the theme now when a row view exists, else keeps it for onBindView; a later call before
 * binding replaces it.
 */
@Override public void applyTheme(Resources.Theme theme) {
    if (bindView != null) {
      themePending = false;
      applyThemeToView(theme, bindView);
    } else {
      themePending = true;
     pendingTheme = theme;
	   }   }

@Override public Dialog getDialog() { return dialog; }
/**
 * Dismisses a dialog that is still showing so it does not outlive its activity.
 */
@Override public void onActivityDestroy() {
    super.onActivityDestroy();
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
}
/**
 * Called from every constructor so each instance inflates preference_layout, whose views
 * onBindView casts.
 */
public final void initLayout() {  setLayoutResource(R.layout.preference_layout); }
}
