package app.download;

/**
 * The dialog as the reorderable lists name it; its builder is AppDialog's.
 */
public class CustomDialog extends AppDialog {

    protected CustomDialog(Base<?> builder) {
        super(builder);
    }
}
