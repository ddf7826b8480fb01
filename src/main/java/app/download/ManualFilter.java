/*
 * Holds one user-typed ad-block rule and its id; getPattern returns the same text as getFilter.
 */
package app.download;


/**
 * One ad-block rule the user typed in.
 */
public class ManualFilter {
    public int id;
    public String filter;

    public ManualFilter(int id, String filter) {
        this.id = id;
        this.filter = filter;
    }

    public int getId() {
        return id;
    }

    public String getFilter() {
        return filter;
    }

    public String getPattern() {
        return filter;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public ManualFilter setFilter(String value) {
        this.filter = value;
        return this;
    }
}
