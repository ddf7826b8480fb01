package app.download;

import java.util.regex.Pattern;

/**
 * A row of a table the object list screens edit: its id, the name shown, the key it sorts by,
 * whether it is ticked in the list, and whether a search pattern finds it.
 */
public abstract class Record {
    private boolean checked;

    public abstract long getId();

    public abstract String getName();

    public String getSortKey() {
        return getName();
    }

    public boolean matches(Pattern pattern) {
        String name = getName();
        return name != null && pattern.matcher(name).find();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
