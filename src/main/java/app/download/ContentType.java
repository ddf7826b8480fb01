package app.download;

/**
 * The bits of a network filter's flags (and of a request's type): the request types it applies
 * to, the parties and schemes, and the filter's own options. One bit each, so 32 in all.
 */
public enum ContentType {
    fromDocument(1),
    fromFont(1 << 1),
    fromImage(1 << 2),
    fromMedia(1 << 3),
    fromObject(1 << 4),
    fromOther(1 << 5),
    fromScript(1 << 6),
    fromStylesheet(1 << 7),
    fromSubdocument(1 << 8),
    fromWebsocket(1 << 9),
    fromXmlHttpRequest(1 << 10),
    fromPopup(1 << 11),
    fromNewTab(1 << 12),
    fromDownload(1 << 13),
    fromShouldOverrideUrlLoading(1 << 14),
    fromHttp(1 << 15),
    fromHttps(1 << 16),
    firstParty(1 << 17),
    thirdParty(1 << 18),
    isBadFilter(1 << 19),
    isCosmeticRule(1 << 20),
    isException(1 << 21),
    isFullRegex(1 << 22),
    isGenericHide(1 << 23),
    isHostnameAnchor(1 << 24),
    isImportant(1 << 25),
    isLeftAnchor(1 << 26),
    isRedirectRule(1 << 27),
    isRegex(1 << 28),
    isRightAnchor(1 << 29),
    isSpecificHide(1 << 30),
    isUnicode(1 << 31);

    private final int value;

    ContentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
