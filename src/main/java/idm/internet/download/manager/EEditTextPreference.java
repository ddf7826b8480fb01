/*
 * Edit-text preference that stores its values through DbUtils2.prefs instead of the framework's
 * storage, and shows its editor in an AppDialog instead of the stock dialog. Every persist and
 * read override swallows errors and returns false or the caller's default. onBindView caches the
 * row's icon, title and summary views and tints them when a custom theme is on; setEnabled repeats
 * that tint. A theme passed to applyTheme before the row is bound is held in pendingTheme and
 * applied at the next onBindView. showDialog builds the dialog from the wrapped EditText's input
 * type, length filter and hint, and onActivityDestroy dismisses it.
 */
package idm.internet.download.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.Sentiment;
import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.ThemedPreference;

import idm.clone.internet.download.manager.pro.R;

import java.lang.reflect.Method;

public class EEditTextPreference extends EditTextPreference implements ThemedPreference {
    public EImageView iconView;
    public ETextView titleView;
    public LTextView summaryView;
    /**
     * Null until the first onBindView; applyTheme checks it to choose between applying a theme now
     * and deferring it.
     */
    public View bindView;
    /**
     * Only meaningful while themePending is true; onBindView clears the flag before it applies
     * this theme.
     */
    public Resources.Theme pendingTheme;
    public boolean themePending = false;
    public CharSequence hintText;
    public AppDialog dialog;

    public EEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    public EEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public EEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public EEditTextPreference(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Reads from the DbUtils2.prefs store under getKey(); any Throwable leaves defaultReturnValue
     * as the result.
     */
    @Override public boolean getPersistedBoolean(boolean defaultReturnValue) {
          boolean persistedBoolean = defaultReturnValue;
          try { persistedBoolean = DbUtils2.prefs(getContext()).getBoolean(getKey(), defaultReturnValue); } catch (Throwable ignored) {}
          return persistedBoolean;
     }

    @Override public void onBindView(View view) {
        super.onBindView(view);
        bindView = view;
        // The casts need the inflated layout (preference_layout, set by initLayout) to hold these
        // custom view types under the android ids; any other type there throws ClassCastException.
        iconView = (EImageView) view.findViewById(android.R.id.icon);
        titleView = (ETextView) view.findViewById(android.R.id.title);
        summaryView = (LTextView) view.findViewById(android.R.id.summary);
        titleView.setSingleLine(false);
        // Colors are computed and applied only for a custom theme; otherwise these views are left
        // as inflated.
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
        // The flag is cleared first so that a later rebind does not apply the same deferred theme
        // again.
        if (themePending) {
            themePending = false;
            applyThemeToView(pendingTheme, bindView);
        }
    }

      /**
       * restoreValue is ignored: the stored string is always read, falling back to defaultValue,
       * which must be a String or null because of the cast.
       */
      @Override public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
  		 setText(getPersistedString((String)defaultValue));
      }

      /**
       * Every persist override writes to the DbUtils2.prefs store and returns the result of its
       * put call; any Throwable becomes false, so callers see failure only as a false return.
       */
      @Override public boolean persistBoolean(boolean value) {
          try {  return DbUtils2.prefs(getContext()).putBoolean(getKey(), value); } catch (Throwable e) { return false ;}
}

      @Override public boolean persistFloat(float value) {
          try { return DbUtils2.prefs(getContext()).putFloat(getKey(), value);

} catch (Throwable e) { return false ; }
}

      @Override public boolean persistInt(int value) {
          try { return DbUtils2.prefs(getContext()).putInt(getKey(), value) ; } catch (Throwable e) {  return false; }
}

      @Override public boolean persistLong(long value) {
          try { return DbUtils2.prefs(getContext()).putLong(getKey(), value); } catch (Throwable e) {  return false ; }
}

      @Override public boolean persistString(String value) {
          try { return DbUtils2.prefs(getContext()).putString(getKey(), value);} catch (Throwable e) { return false; }
}

          @Override public float getPersistedFloat(float defaultReturnValue) {
          float persistedFloat = defaultReturnValue;
          try {  persistedFloat = DbUtils2.prefs(getContext()).getFloat(getKey(), defaultReturnValue);  } catch (Throwable ignored) {}
          return persistedFloat;
      }

      @Override public int getPersistedInt(int defaultReturnValue) {
          int persistedInt = defaultReturnValue;
          try {   persistedInt = DbUtils2.prefs(getContext()).getInt(getKey(), defaultReturnValue);   } catch (Throwable ignored) {}
          return persistedInt;
      }

      @Override public long getPersistedLong(long defaultReturnValue) {
          long persistedLong = defaultReturnValue;
          try { persistedLong = DbUtils2.prefs(getContext()).getLong(getKey(), defaultReturnValue);
          } catch (Throwable ignored) {  }
          return persistedLong;
      }

      /**
       * Also supplies the dialog's initial input in showDialog, with an empty-string default.
       */
      @Override public String getPersistedString(String defaultReturnValue) {
          String persistedString = defaultReturnValue;
          try {
              persistedString = DbUtils2.prefs(getContext()).getString(getKey(), defaultReturnValue);
          } catch (Throwable ignored) {   }
          return persistedString;
      }


         /**
          * The parent updates the enabled state first. The recoloring needs the views cached by
          * onBindView, so before the first bind those calls throw and the catch keeps the state
          * change.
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

     }

         }

        /**
         * Replaces the stock dialog. The EditText from getEditText is never shown; only its input
         * type, length filter and hint are read.
         */
        @Override public void showDialog(Bundle state) {

          AppDialog.Builder builder = new AppDialog.Builder(getContext()).
          title(DbUtils2.firstNonNull(getDialogTitle(), getTitle())).
          icon(getDialogIcon()).
          positiveText(getPositiveButtonText()).
          negativeText(getNegativeButtonText()).
          inputType(getInputTypeValue()) .input(getHintText(), getPersistedString(""), true,new AppDialog.InputCallback() {
          // Nothing is done while typing; the value is read only when the positive button is
          // pressed.
          @Override public void onInput(AppDialog dialog, CharSequence input) {

          }
          })
         .onPositive(new AppDialog.ButtonClickListener() {
          @Override public void onClick(AppDialog dialog, Sentiment which) {

          try {
          String value = dialog.getInputEditText().getText().toString();
          // The change listener can veto the edit. setText, which persists through persistString,
          // runs only when the listener returns true.
          if (notifyChange(EEditTextPreference.this, value)) {
          setText(value);
          }
          } catch (Exception ignored) { }

          }
          })
          .tag(EEditTextPreference.this) .content(getDialogMessage());

          // Port keys get a fixed range of 0 to 5. Other keys use the EditText's LengthFilter
          // maximum: a filter of 64 gives setInputRange(0, 64). With no filter, getMaxLength
          // returns 0 and no range is set.
          if (isPortPreference()) builder.setInputRange(0, 5);
          else {
          int maxInputLength = getMaxLength();
          if (maxInputLength > 0) builder.setInputRange(0, maxInputLength);
          }
          if (isExtensionsPreference()) builder.setShowInput(true);

          // registerOnActivityDestroyListener is a hidden PreferenceManager method, reached by
          // reflection so that onActivityDestroy is called back when the activity ends. If the
          // lookup or the invoke fails, the dialog is still shown, just without that callback.
          PreferenceManager preferenceManager = getPreferenceManager();
          try {
          Method method = preferenceManager.getClass().getDeclaredMethod("registerOnActivityDestroyListener",
          PreferenceManager.OnActivityDestroyListener.class);
          method.setAccessible(true);
          method.invoke(preferenceManager, this);   }  catch (Throwable ignored) { }
          dialog = builder.build();
          // A saved state bundle restores the dialog's earlier contents before it is shown.
          if (state != null)dialog.onRestoreInstanceState(state); dialog. show();
          }

      /**
       * Dismisses a dialog that is still showing, so it does not outlive its activity.
       */
      @Override public void onActivityDestroy() {
          super.onActivityDestroy();
          if (dialog != null && dialog.isShowing()) dialog.dismiss();
      }

      /**
       * Static route for the anonymous listeners into callChangeListener. It returns the
       * listener's verdict, which is true when no listener is set.
       */
      public static boolean notifyChange(EEditTextPreference preference, Object newValue) {
        return preference.callChangeListener(newValue);
  }

/**
 * Returns the max of the first LengthFilter on the EditText. It returns 0 when there is no such
 * filter or reading the filters throws, and 0 tells showDialog to skip the length limit.
 */
public final int getMaxLength() {
    try {
      EditText editText = this.getEditText();
      InputFilter[] inputFilters = editText.getFilters();
      for (InputFilter filter : inputFilters)
        if (filter instanceof InputFilter.LengthFilter)    return ((InputFilter.LengthFilter) filter).getMax();         } catch (Throwable ignored) {

    }
    return 0 ;
}

/**
 * Falls back to 0, the value of InputType.TYPE_NULL, if the EditText can't be read.
 */
public final int getInputTypeValue() {
    int type = 0;
    try {
    EditText editText = this.getEditText();
    type = editText.getInputType();
} catch (Throwable ignored) { }
    return type;
}

/**
 * Passes the hint set through setHintText and the EditText's own hint to DbUtils2.pickText. It
 * returns empty text if either lookup throws.
 */
public final CharSequence getHintText() {
    CharSequence hintText = "";
    try {
      hintText = DbUtils2.pickText(this.hintText , getEditText().getHint());
    } catch (Throwable ignored) {
    }
    return hintText;
}

/**
 * Applies the theme at once when a row view exists, else stores it for onBindView. A second call
 * before binding replaces the stored theme.
 */
@Override public void applyTheme(Resources.Theme theme) {
        if (bindView != null) {
            themePending = false;
            applyThemeToView(theme, bindView);
        } else {
            themePending = true;
            pendingTheme = theme;
        }
    }

    @Override public Dialog getDialog() {
        return dialog;
    }

     /**
      * True only for the three proxy or custom port keys. A key that DbUtils2.isEmptyKey judges
      * empty returns false before any comparison.
      */
     public final boolean isPortPreference() {
            boolean isPort = false;
            try {
                if (DbUtils2.isEmptyKey(getKey())) return false;
                else if(  getKey().equals("idm_pref_proxy_port") || getKey().equals("custom_port_number") || getKey().equals("proxyPort")) isPort = true;
          else
              isPort = false;
            } catch (Exception ignored) {
            }
            return isPort;
        }

public void setHintText(CharSequence hintText) {
		 this .hintText = hintText;
}

/**
 * Every constructor calls this, so each instance inflates preference_layout, the layout whose
 * views onBindView casts.
 */
public final void initLayout() { setLayoutResource(R.layout.preference_layout); }

 /**
  * Matches only the smart-download exclude-extensions key; for it, showDialog calls
  * setShowInput(true).
  */
 public final boolean  isExtensionsPreference() {
      boolean ismax = false;
      try {
      if (DbUtils2.isEmptyKey(getKey())) return false;
      else if(getKey().equals("idm_pref_smart_download_exclude_extensions")) ismax = true;
      else  ismax = false;
      } catch (Exception ignored) {
      }
      return ismax;
}


/**
 * Same as setHintText; the value takes effect the next time showDialog builds the dialog.
 */
public void setDialogHint(CharSequence hint) {
    setHintText(hint);
}
}
