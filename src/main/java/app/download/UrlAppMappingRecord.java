/*
 * Carries one domain-to-app row as plain public fields with chainable setters, and getName makes
 * the domain the label the record is listed under.
 */
package app.download;


/**
 * Which app opens the links of a domain. A row of url_app_mapping_details.
 */
public class UrlAppMappingRecord extends Record {
    public long id;
    public String domain;
    public String mapping;

    /**
     * The no-argument form leaves id at 0 and both strings null until the setters fill them.
     */
    public UrlAppMappingRecord() {
    }

    public UrlAppMappingRecord(long id, String domain, String mapping) {
        this.id = id;
        this.domain = domain;
        this.mapping = mapping;
    }

    public long getId() {
        return id;
    }

    /**
     * Each setter returns this, so a row can be built in one expression, such as new
     * UrlAppMappingRecord().setDomain(d).setMapping(m).
     */
    public UrlAppMappingRecord setId(long value) {
        this.id = value;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public UrlAppMappingRecord setDomain(String value) {
        this.domain = value;
        return this;
    }

    /**
     * The domain, as the list shows it.
     */
    @Override
    public String getName() {
        return domain;
    }

    public String getMapping() {
        return mapping;
    }

    public UrlAppMappingRecord setMapping(String value) {
        this.mapping = value;
        return this;
    }
}
