/*
 * Stores a TagValue on a view under DimenId.tagKey, rejecting a null view first.
 */
package app.download;

import android.view.View;

public final class ViewExtensionsKt {
    public static final void setDimenTag(View $this$setDimenTag, TagValue v) {
        Checks.checkParameterNotNull($this$setDimenTag, "<this>");
        $this$setDimenTag.setTag(DimenId.tagKey, v);
    }
}
