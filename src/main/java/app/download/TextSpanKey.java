/*
 * Value key for a piece of text plus a start and end range. Two keys are equal when the texts
 * match, compared null-safely by TextUtils.equals, and both bounds match. hashCode mixes the same
 * three fields, so keys work in hash maps.
 */
package app.download;

import android.text.TextUtils;

import java.util.Objects;

public class TextSpanKey
        implements Rangeable
{
    public String text;
    public int start;
    public int end;

    public TextSpanKey(String text, int start, int end)
    {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof TextSpanKey)) return false;

        TextSpanKey key = (TextSpanKey) o;

        return TextUtils.equals(text, key.text) && start == key.start && end == key.end;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(text, start, end);
    }
}
