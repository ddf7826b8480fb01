/*
 * Builds rule sets from filter lines through rules, which fails the test on any line that does not
 * parse. It then asks blocks whether a request from a page to a URL hits a rule that is not an
 * exception. The tests cover pattern anchors, request options, exception and badfilter rules, and
 * lines parsed to null. They also cover a write-and-read round trip of a whole set and the
 * classification of raw list lines.
 */
package app.download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The network filter rules the ad blocker decides with: parsing of the filter syntax, the token
 * index of RuleSet, the options, and the file form the rules are stored in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkFilterTest {

    private static RuleSet rules(String... lines) {
        List<NetworkFilter> list = new ArrayList<>();
        for (String line : lines) {
            NetworkFilter filter = NetworkFilter.parse(line);
            assertNotNull(line, filter);
            list.add(filter);
        }
        return new RuleSet(list, () -> false, null);
    }

    private static boolean blocks(RuleSet set, String page, String url) {
        NetworkFilter match = set.match(FilterRequest.create(0, page, url, null, null, null, null, null, null,
                null, null, null));
        // No match and an exception match both count as not blocked.
        return match != null && !match.isException();
    }

    @Test
    public void patternsMatchOnHostLabelsWildcardsAndAnchors() {
        RuleSet set = rules("||adserver.test^", "/banner/*.gif", "|https://exact.test/x.js|");
        assertTrue(blocks(set, "https://page.test/", "https://adserver.test/banner.png"));
        // The || anchor matches the host and any subdomain of it.
        assertTrue(blocks(set, "https://page.test/", "https://sub.adserver.test/x.js"));
        // It does not match a different host whose name merely ends in the same letters.
        assertFalse(blocks(set, "https://page.test/", "https://notadserver.test/x.js"));
        assertTrue(blocks(set, "https://page.test/", "https://img.example/banner/top.gif"));
        // The wildcard pattern also holds the .gif ending, so a .png under the same folder passes.
        assertFalse(blocks(set, "https://page.test/", "https://img.example/banner/top.png"));
        assertTrue(blocks(set, "https://page.test/", "https://exact.test/x.js"));
        // The | at each end anchors the whole URL, so an added query string no longer matches.
        assertFalse(blocks(set, "https://page.test/", "https://exact.test/x.js?y=1"));
    }

    @Test
    public void optionsLimitTypePartyAndPageDomain() {
        RuleSet set = rules("||cdn.test/ads/$script,domain=news.test", "||tracker.test^$third-party");
        assertTrue(blocks(set, "https://news.test/", "https://cdn.test/ads/a.js"));
        // The domain option ties the rule to pages on that one host.
        assertFalse(blocks(set, "https://other.test/", "https://cdn.test/ads/a.js"));
        // The .png request is expected not to count as a script, so the script option leaves it.
        assertFalse(blocks(set, "https://news.test/", "https://cdn.test/ads/a.png"));
        assertTrue(blocks(set, "https://page.test/", "https://tracker.test/t.gif"));
        // A request to the page's own host is first-party, so the third-party rule leaves it.
        assertFalse(blocks(set, "https://tracker.test/", "https://tracker.test/t.gif"));
    }

    @Test
    public void exceptionsBadfiltersAndRejectedLines() {
        RuleSet set = rules("||ads.test^", "@@||ads.test/allowed/");
        // match hands back the exception rule itself rather than null, so callers have to check
        // isException.
        NetworkFilter allowed = set.match(FilterRequest.create(0, "https://page.test/", "https://ads.test/allowed/a.png",
                null, null, null, null, null, null, null, null, null));
        assertTrue(allowed.isException());
        // "$badfilter" cancels the rule it repeats, so nothing is left to block.
        assertFalse(blocks(rules("||ads.test^", "||ads.test^$badfilter"), "https://page.test/", "https://ads.test/a.js"));
        // An empty line, the csp option and the unknown redirect target below are all refused at
        // parse time with null.
        assertNull(NetworkFilter.parse(""));
        assertNull(NetworkFilter.parse("||ads.test^$csp=script-src 'none'"));
        assertNull(NetworkFilter.parse("||ads.test^$redirect=unknown-resource"));
    }

    @Test
    public void rulesSurviveTheirFileForm() {
        RuleSet set = rules("||cdn.test/ads/$script,domain=news.test", "/banner/*.gif", "@@||cdn.test/ads/ok.js");
        // The buffer gets 1024 bytes beyond the set's own size count.
        ByteStream out = ByteStream.allocate(set.byteSize() + 1024);
        set.write(out);
        // Read straight from the written buffer's backing array.
        RuleSet back = RuleSet.read(ByteStream.wrap(out.store.data), null);
        assertEquals(set.size(), back.size());
        assertTrue(blocks(back, "https://news.test/", "https://cdn.test/ads/a.js"));
        assertFalse(blocks(back, "https://other.test/", "https://cdn.test/ads/a.js"));
        assertTrue(blocks(back, "https://page.test/", "https://img.example/banner/top.gif"));
    }

    @Test
    public void hostsLinesAreClassified() {
        StringBuilder host = new StringBuilder();
        assertEquals(FilterType.HOSTS, ByteUtils.classify("0.0.0.0 ads.example.com # comment", host));
        assertEquals("ads.example.com", host.toString());
        // A localhost entry and a ! comment line are both not supported.
        assertEquals(FilterType.NOT_SUPPORTED, ByteUtils.classify("127.0.0.1 localhost", host));
        assertEquals(FilterType.NOT_SUPPORTED, ByteUtils.classify("! comment", host));
        assertEquals(FilterType.COSMETIC, ByteUtils.classify("example.com##.ad-box", host));
        assertEquals(FilterType.NETWORK, ByteUtils.classify("||ads.example.com^$script", host));
    }
}
