package app.download;


/**
 * The most parts a download from a domain may be split into, optionally for its subdomains too. A row of domain_part_limit.
 */
public class DomainPartLimit {
    public long id;
    public String domain;
    public int partLimit;
    public boolean useForSubdomain;

    public DomainPartLimit(long id, String domain, int partLimit, boolean useForSubdomain) {
        this.id = id;
        this.domain = domain;
        this.partLimit = partLimit;
        this.useForSubdomain = useForSubdomain;
    }

    /** A limit is in force when it allows at least one part. */
    public boolean isActive() {
        return partLimit > 0;
    }

    public long getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public int getPartLimit() {
        return partLimit;
    }

    public int getPart() {
        return partLimit;
    }

    public int getLimit() {
        return partLimit;
    }

    public int getCode() {
        return partLimit;
    }

    public boolean isUseForSubdomain() {
        return useForSubdomain;
    }
}
