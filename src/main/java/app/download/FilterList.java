/*
 * Sorts network filter rules into lists as they are added and matches a request against them to
 * decide whether it is blocked. addRule files each rule in one list. match and matchLite then
 * query the lists in a fixed order to pick at most one block rule and one allow rule. A request is
 * blocked only when a block rule was found and no allow rule was. Any rule whose hash the
 * IBadFilter reports is skipped in every lookup. Cosmetic rules are only stored here.
 */
package app.download;

import acr.browser.lightning.utils.IBadFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterList {
    public final IBadFilter badFilter;
    public final List<NetworkFilter> specialRules = new ArrayList<>();
    public final List<NetworkFilter> scriptRules = new ArrayList<>();
    public final List<NetworkFilter> imageRules = new ArrayList<>();
    public final List<NetworkFilter> styleRules = new ArrayList<>();
    public final List<NetworkFilter> otherRules = new ArrayList<>();
    public final List<CosmeticRule> cosmeticRules = new ArrayList<>();
    public boolean websocket = false;

    public FilterList(IBadFilter badFilter) {
        this.badFilter = badFilter;
    }

    /**
     * Returns the first rule, in insertion order, that matches and is not reported bad, or null if
     * none does; a bad rule does not stop the scan.
     */
    public final NetworkFilter findFirst(List<NetworkFilter> rules, FilterRequest request) {
        for (NetworkFilter filter : rules) {
            if (filter.matches(request)) {
                if (badFilter != null && badFilter.isBadFilter(filter.getHash())) {
                    continue;
                }
                return filter;
            }
        }
        return null;
    }

    /**
     * Uses the same test as findFirst but keeps every qualifying rule in list order; returns an
     * empty list, never null.
     */
    public final List<NetworkFilter> findAll(List<NetworkFilter> rules, FilterRequest request) {
        List<NetworkFilter> list = new ArrayList<>();
        for (NetworkFilter filter : rules) {
            if (filter.matches(request)) {
                if (badFilter != null && badFilter.isBadFilter(filter.getHash())) {
                    continue;
                }
                list.add(filter);
            }
        }
        return list;
    }

    public boolean hasWebsocket() {
        return websocket;
    }

    public AdBlockResponse match(FilterRequest request) {
        AdBlockResponse response = new AdBlockResponse();
        // Important rules are checked first. When one matches, the style, other and exception
        // lookups are all skipped, so no allow rule can override it.
        response.setBlockRule(findFirst(imageRules, request));

        // A "none" style rule found here may later become the allow rule.
        NetworkFilter second = null;
        if (response.getBlockRule() == null) {
            List<NetworkFilter> styles = findAll(styleRules, request);

            NetworkFilter important = null;
            if (styles.size() != 0) {
                // Among matching style rules, one with option "none" is kept as a fallback allow
                // rule and never blocks, and an important one is held aside. Any other becomes the
                // block rule, with the last one in list order winning.
                for (NetworkFilter filter : styles) {
                    if ("none".equals(filter.getOption())) {
                        second = filter;
                        continue;
                    }
                    if (filter.isImportant()) {
                        important = filter;
                        continue;
                    }
                    response.setBlockRule(filter);
                }
            }
            if (response.getBlockRule() == null) {
                // The held-aside important style rule replaces the block rule only when some other
                // rule also matched; on its own it never blocks.
                response.setBlockRule(findFirst(otherRules, request));
                if (important != null && response.getBlockRule() != null)
                    response.setBlockRule(important);
            }

            response.setAllowRule(findFirst(scriptRules, request));
        }

        // When a style block rule has no exception to allow it, a matching "none" style rule
        // becomes the allow rule, which unblocks the request.
        if (response.getBlockRule() != null && response.getAllowRule() == null
                && response.getBlockRule().isStyle()) {
            if (second != null)
                response.setAllowRule(second);

        }
        // Example: a plain style rule and a "none" style rule both match and no exception does;
        // the first becomes the block rule, the second the allow rule, so blocked is false.
        response.setBlocked(response.getAllowRule() == null && response.getBlockRule() != null);
        return response;
    }

    /**
     * Follows the same order as match but skips style rules: important rules, then other rules,
     * then exceptions for the allow rule.
     */
    public AdBlockResponse matchLite(FilterRequest request) {
        AdBlockResponse response = new AdBlockResponse();
        response.setBlockRule(findFirst(imageRules, request));

        if (response.getBlockRule() == null) {
            response.setBlockRule(findFirst(otherRules, request));
            response.setAllowRule(findFirst(scriptRules, request));
        }

        response.setBlocked(response.getAllowRule() == null && response.getBlockRule() != null);
        return response;
    }

    /**
     * Each rule goes into exactly one list, tested in this order: special or HTML, exception,
     * important, style, else other. An important exception therefore lands in scriptRules.
     */
    public void addRule(NetworkFilter rule) {
        (rule.isSpecial() || rule.isHtml() ? specialRules :
                rule.isException() ? scriptRules :
                        rule.isImportant() ? imageRules :
                                rule.isStyle() ? styleRules :
                                        otherRules)
                .add(rule);

        // The flag is set once any websocket rule is added.
        if (rule.isWebsocket()) {
            websocket = true;
        }
    }

    public void addCosmeticRule(CosmeticRule rule) {
        cosmeticRules.add(rule);
    }

    public void clear() {
        specialRules.clear();
        scriptRules.clear();
        imageRules.clear();
        styleRules.clear();
        otherRules.clear();
        cosmeticRules.clear();
    }
}
