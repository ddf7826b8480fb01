package app.download;

import android.content.Context;

/**
 * The dialog under its obfuscated name (see AppDialog): n is its button callback and e its
 * builder.
 */
public class n11 extends PromptDialog {

    protected n11(Base<?> builder) {
        super(builder);
    }

    /** Implemented with the button either as a Sentiment or as an hr; each form calls the other. */
    public interface n extends OnButton<n11> {
        @Override
        default void onClick(n11 dialog, Sentiment which) {
            onClick(dialog, (hr) which);
        }

        default void onClick(n11 dialog, hr which) {
            onClick(dialog, (Sentiment) which);
        }
    }

    public static class e extends Base<e> {
        public e(Context context) {
            super(context);
        }
    }
}
