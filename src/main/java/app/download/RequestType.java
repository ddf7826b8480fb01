/*
 * Maps request kind names, including spelling variants such as sub_frame and subFrame, to the
 * integer of a ContentType, read once in the constructor.
 */
package app.download;

public enum RequestType {
    /**
     * Several constants share one ContentType, so value is not unique: image and imageset, or
     * fetch, xhr and xmlhttprequest, all return the same integer.
     */
    document(ContentType.fromDocument),
    fetch(ContentType.fromXmlHttpRequest),
    font(ContentType.fromFont),
    image(ContentType.fromImage),
    imageset(ContentType.fromImage),
    mainFrame(ContentType.fromDocument),
    main_frame(ContentType.fromDocument),
    media(ContentType.fromMedia),
    object(ContentType.fromObject),
    object_subrequest(ContentType.fromObject),
    script(ContentType.fromScript),
    stylesheet(ContentType.fromStylesheet),
    subFrame(ContentType.fromSubdocument),
    sub_frame(ContentType.fromSubdocument),
    websocket(ContentType.fromWebsocket),
    xhr(ContentType.fromXmlHttpRequest),
    xmlhttprequest(ContentType.fromXmlHttpRequest),

    popup(ContentType.fromPopup),
    newTab(ContentType.fromNewTab),
    download(ContentType.fromDownload),
    loadUrl(ContentType.fromShouldOverrideUrlLoading),

    /**
     * Kinds with no dedicated category all fall back to fromOther.
     */
    csp_report(ContentType.fromOther),
    eventsource(ContentType.fromOther),
    manifest(ContentType.fromOther),
    other(ContentType.fromOther),
    speculative(ContentType.fromOther),
    texttrack(ContentType.fromOther),
    web_manifest(ContentType.fromOther),
    xml_dtd(ContentType.fromOther),
    xslt(ContentType.fromOther),

    /**
     * cosmetic is the only constant mapped to isCosmeticRule.
     */
    cosmetic(ContentType.isCosmeticRule);

    public final int value;

    RequestType(ContentType defaultValue) {
        this.value = defaultValue.getValue();
    }

    public int getValue() {
        return value;
    }
}
