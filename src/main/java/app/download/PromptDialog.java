package app.download;

/**
 * The dialog as the prompts name it.
 */
public class PromptDialog extends ListDialog {

    protected PromptDialog(Base<?> builder) {
        super(builder);
    }

    public interface ButtonClickListener extends OnButton<PromptDialog> {
    }

    public interface EqualityResolver extends OnButton<PromptDialog> {
    }
}
