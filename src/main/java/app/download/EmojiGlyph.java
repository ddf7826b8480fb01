/*
 * Wraps one entry of an emoji metadata repository, identified by its index. Each metadata getter
 * fetches a table object shared per thread, points it at this index through the repository's
 * metadata list, and reads one value from it. draw renders the entry's characters from the
 * repository's char array in the repository typeface, then puts back the paint's previous
 * typeface.
 */
package app.download;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.emoji2.text.MetadataRepo;

public class EmojiGlyph {
    /**
     * Holds one table per thread. Every getter reuses it, so a value must be read before another
     * glyph's getter runs on the same thread.
     */
    public static final ThreadLocal<FlatTable> TABLE_CACHE = new ThreadLocal<>();
    /**
     * Starts at 0 until setCompatStatus runs, then becomes 2 for true and 1 for false. It is
     * volatile, so a write is seen by other threads.
     */
    public volatile int compatStatus;
    public final MetadataRepo metadataRepo;
    public final int index;

    public EmojiGlyph(MetadataRepo current, int index) {
        this.compatStatus = 0;
        this.metadataRepo = current;
        this.index = index;
    }

    public int getCodepoint(int position) {
        return getFlatTable().getCodepoint(position);
    }

    public int getCodepointCount() {
        return getFlatTable().getCodepointCount();
    }

    public int getId() {
        return getFlatTable().getId();
    }

    @SuppressLint("KotlinPropertyAccess")
    public void setCompatStatus(boolean isEmoji) {
        this.compatStatus = isEmoji ? 2 : 1;
    }

    public short getWidth() {
        return getFlatTable().getWidth();
    }

    public short getHeight() {
        return getFlatTable().getHeight();
    }

    public short getAdvance() {
        return getFlatTable().getAdvance();
    }

    public boolean hasEmojiPresentation() {
        return getFlatTable().hasEmojiPresentation();
    }

    // Reuses one table per thread and points it at this glyph's entry
    public final FlatTable getFlatTable() {
        FlatTable derived = TABLE_CACHE.get();
        if (derived == null) {
            derived = new FlatTable();
            TABLE_CACHE.set(derived);
        }
        this.metadataRepo.getMetadataList().list(derived, this.index);
        return derived;
    }

    public void draw(Canvas canvas, float xPos, float yPos, Paint paint) {
        Typeface typeface = this.metadataRepo.getTypeface();
        Typeface previous = paint.getTypeface();
        paint.setTypeface(typeface);
        // Each entry owns two chars in the array, so index 3 draws chars 6 and 7.
        int start = this.index * 2;
        canvas.drawText(this.metadataRepo.getEmojiCharArray(), start, 2, xPos, yPos, paint);
        paint.setTypeface(previous);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", id:");
        sb.append(Integer.toHexString(getId()));
        sb.append(", codepoints:");
        // Codepoints are written in lowercase hex, each followed by a space, for example "1f600 ".
        int length = getCodepointCount();
        for (int i = 0; i < length; i++) {
            sb.append(Integer.toHexString(getCodepoint(i)));
            sb.append(" ");
        }
        return sb.toString();
    }

    @SuppressLint("KotlinPropertyAccess")
    public int getCompatStatus() {
        return this.compatStatus;
    }
}
