/*
 * Builds small FilterList and RecordSet engines from rule text and checks which requests they
 * block and which selectors they hide. engine() parses each rule, keeps its raw text, and adds it
 * to a list whose bad-filter test is membership in a given set of ids; blocked() matches one page
 * URL and one request URL. The network tests cover an exception against $important, the
 * third-party, domain and image options, and switching a rule off by its hash. The cosmetic tests
 * cover generic id and class rules, and a site rule written out and read back.
 */
package app.download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: the rules the filter engine decides by — rule options, exceptions, "$important" and
 * rules switched off as bad filters.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    private static FilterList engine(Set<Integer> badIds, String... rules) {
        // badIds::contains is the list's bad-filter test, so an empty set switches nothing off.
        FilterList list = new FilterList(badIds::contains);
        for (String rule : rules) {
            NetworkFilter filter = NetworkFilter.parse(rule);
            // setRawFilter keeps the rule text on the parsed filter before it is added.
            list.addRule(filter.setRawFilter(rule));
        }
        return list;
    }

    private static FilterList engine(String... rules) {
        return engine(new HashSet<>(), rules);
    }

    private static boolean blocked(FilterList list, String pageUrl, String url) {
        // Only the page URL and request URL are given; every other argument is null.
        return list.match(FilterRequest.create(0, pageUrl, url, null, null, null, null, null, null, null, null, null))
                .isBlocking();
    }

    @Test
    public void exceptionAllowsUnlessTheBlockIsImportant() {
        FilterList list = engine("||ads.test^", "@@||ads.test/ok/");
        assertTrue(blocked(list, "https://page.test/", "https://ads.test/banner.png"));
        assertFalse(blocked(list, "https://page.test/", "https://ads.test/ok/banner.png"));

        // With $important the block wins over the same exception, so the /ok/ URL stays blocked.
        FilterList important = engine("||ads.test^$important", "@@||ads.test/ok/");
        assertTrue(blocked(important, "https://page.test/", "https://ads.test/ok/banner.png"));
    }

    @Test
    public void optionsLimitWhereARuleApplies() {
        FilterList thirdParty = engine("||cdn.test^$third-party");
        assertTrue(blocked(thirdParty, "https://news.test/", "https://cdn.test/lib.js"));
        // Here the page is on cdn.test itself, so the request is not third-party and passes.
        assertFalse(blocked(thirdParty, "https://cdn.test/", "https://cdn.test/lib.js"));

        FilterList onDomain = engine("||ads.test^$domain=news.test");
        assertTrue(blocked(onDomain, "https://news.test/a", "https://ads.test/x.js"));
        assertFalse(blocked(onDomain, "https://blog.test/a", "https://ads.test/x.js"));

        FilterList imagesOnly = engine("||media.test^$image");
        assertTrue(blocked(imagesOnly, "https://page.test/", "https://media.test/a.png"));
        assertFalse(blocked(imagesOnly, "https://page.test/", "https://media.test/a.js"));
    }

    @Test
    public void badFilterSwitchesARuleOff() {
        String rule = "||ads.test^";
        Set<Integer> bad = new HashSet<>();
        // The hash comes from the rule parsed just as engine() parses it; the test expects the
        // list to skip a rule with that id, while the same rule without the set still blocks.
        bad.add(NetworkFilter.parse(rule).setRawFilter(rule).getHash());
        assertFalse(blocked(engine(bad, rule), "https://page.test/", "https://ads.test/banner.png"));
        assertTrue(blocked(engine(rule), "https://page.test/", "https://ads.test/banner.png"));
    }

    @Test
    public void genericIdAndClassRulesMatchThePageNamesTheyHide() {
        RecordSet set = new RecordSet(new java.util.ArrayList<>(java.util.Arrays.asList(
                CosmeticRule.parse("###banner"), CosmeticRule.parse("##.ad-box"))), () -> false);
        // The page is given the id "banner" and the class "ad-box"; the second part of the result
        // is expected to hold both selectors.
        String hidden = set.query("page.test", "page.test", new String[]{"banner"}, null, new String[]{"ad-box"},
                true, false, false, true, false, false).getSecond();
        assertTrue(hidden, hidden.contains("#banner") && hidden.contains(".ad-box"));
    }

    @Test
    public void cosmeticRulesForASiteSurviveTheirFileForm() {
        RecordSet set = new RecordSet(new java.util.ArrayList<>(java.util.Arrays.asList(
                CosmeticRule.parse("news.test##.promo"), CosmeticRule.parse("##.ad-box"))), () -> false);
        // 1024 bytes beyond the reported size leave slack for the write; the read then wraps the
        // stream's backing array.
        ByteStream out = ByteStream.allocate(set.getSerializedSize() + 1024);
        set.write(out);
        RecordSet back = RecordSet.read(ByteStream.wrap(out.store.data));
        // news.test##.promo is the only site-scoped rule, so it is expected first in the host
        // index after the read.
        CosmeticRule promo = back.hostIndex.getItems().get(0);
        assertTrue(promo.matches("news.test", "news.test"));
        assertFalse(promo.matches("other.test", "other.test"));
        assertTrue(back.query("page.test", "page.test", null, null, new String[]{"ad-box"},
                true, false, false, true, false, false).getSecond().contains(".ad-box"));
    }
}
