package app.download;

public class LabeledCount {
    @Exposed
    @JsonName("a")
    private int count;
    @Exposed
    @JsonName("b")
    private String label;

    /**
     * Leaves count at 0 and label null until the fields are filled in.
     */
    public LabeledCount() {
    }

    public LabeledCount(int count, String label) {
        this.count = count;
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }
}
