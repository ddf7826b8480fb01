/*
 * Applies the app's configured text color on creation, remembers the XML textStyle and singleLine
 * values, and keeps its text across state saving. It does this by wrapping the parent's saved
 * state in a Bundle with the text alongside.
 */
package idm.internet.download.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.download.DbUtils2;

public class MyTextView extends AppCompatTextView {

  public int textStyle = 0;
  public boolean singleLine = false;

  public MyTextView(Context context, AttributeSet attr) {
    super(context, attr);
    // A missing or unparsable textStyle attribute gives -1, which is stored as 0. Any exception,
    // such as a null attribute set, also leaves textStyle at 0.
    try {
      int style = DbUtils2.parseIntOrDefault(
        attr.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle"),
        -1);
      textStyle = style != -1 ? style : 0;
    } catch (Exception e) {
    }
    init(context, attr);
  }

  public MyTextView(Context context, AttributeSet attr, int def) {
    super(context, attr, def);
    textStyle = def;
    init(context, attr);
  }

  public void init(Context context, AttributeSet attr) {
    try {
      Integer textColor = DbUtils2.getSettings(context).getTextColor();
      if (textColor != null) {
        setTextColor(textColor);
      }
    } catch (Throwable e) {
    }
    if (attr != null) {
      try {
        // Falls back to the field's current value, false at construction, when the XML has no
        // singleLine attribute.
        singleLine = attr.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "singleLine", singleLine);
      } catch (Throwable e1) {
      }
    }
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {

    try {
      if (state instanceof Bundle) // implicit null check
      {
        Bundle bundle = (Bundle) state;
        Parcelable sInstate = bundle.getParcelable("instanceState");
        // The parent implementation must get its own unwrapped state, not the Bundle built by
        // onSaveInstanceState.
        state = sInstate;
        String text = bundle.getString("text");
        // Empty text is skipped, matching onSaveInstanceState, which writes no "text" key for an
        // empty view.
        if (text != null && text.length() > 0) {
          setText(text);
        }
      }
    } catch (Exception e) {

    }
    super.onRestoreInstanceState(state);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    if (getText() != null && getText().length() > 0) {
      bundle.putString("text", getText().toString());
    }
    return bundle;
  }

  @Override
  public void setSingleLine() {
    super.setSingleLine();
    singleLine = true;
  }

  @Override
  public void setSingleLine(boolean singleLine) {
    super.setSingleLine(singleLine);
    this.singleLine = singleLine;
  }

  public boolean isSingleLine() {
    return singleLine;
  }

}
