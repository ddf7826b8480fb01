/*
 * Sorts cosmetic rules into six keyed IndexedList buckets plus a list of generic rules, and
 * answers page queries against them. read and write move the same structure through a ByteStream,
 * with a leading flags byte telling which sections follow, and getSerializedSize predicts the
 * written length under the same conditions. query visits the buckets with keys built from the
 * host, url and page selectors, then drops rules whose keys were collected from matching url-index
 * rules. rulesText and allRules are a lazy cache that buildCache derives from the generic rules
 * and that clear resets.
 */
package app.download;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class RecordSet {
    // Holds the generic rules from the classifying constructor, or the first stream section from
    // read; buildCache splits them into text and object rules.
    public final List<CosmeticRule> rules;
    public final IndexedList<CosmeticRule> plainIndex;
    public final IndexedList<CosmeticRule> cssIndex;
    public final IndexedList<CosmeticRule> hostIndex;
    public final IndexedList<CosmeticRule> urlIndex;
    public final IndexedList<CosmeticRule> classIndex;
    public final IndexedList<CosmeticRule> idIndex;
    // Lazy cache holding the generic rules that buildCache renders as text; it is null until first
    // built and again after clear.
    public String rulesText;
    // Lazy cache holding the generic rules kept as objects rather than text; buildCache rebuilds
    // both caches when either one is null.
    public List<CosmeticRule> allRules;

    // Splits allRules into buckets by kind, checking token once per rule so that a long
    // classification can be abandoned part way.
    @SuppressWarnings("CheckResult")
    public RecordSet(List<CosmeticRule> allRules, Cancelable token) {
        // Null or empty input yields empty buckets, and the token is still handed to each
        // IndexedList.
        if (allRules == null || allRules.size() == 0) {
            this.rules = new ArrayList<>();
            this.idIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.plainIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.cssIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.hostIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.classIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.urlIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            return;
        }
        List<CosmeticRule> ids = new ArrayList<>();
        List<CosmeticRule> classes = new ArrayList<>();
        List<CosmeticRule> cssRules = new ArrayList<>();
        List<CosmeticRule> plainRules = new ArrayList<>();
        List<CosmeticRule> hostRules = new ArrayList<>();
        List<CosmeticRule> urlRules = new ArrayList<>();
        List<CosmeticRule> userRules = new ArrayList<>();
        // The tests run in order and the first one that holds wins, so a rule that is both a url
        // filter and an id selector lands only in urlRules.
        for (CosmeticRule rule : allRules) {
            if (token.isCancelled()) {
                break;
            }
            if (rule.isUrlFilter()) {
                urlRules.add(rule);
            } else if (rule.isHostFilter()) {
                hostRules.add(rule);
            } else if (rule.isIdSelector()) {
                ids.add(rule);
            } else if (rule.isClassSelector()) {
                classes.add(rule);
            } else if (rule.isHrefSelector()) {
                cssRules.add(rule);
            } else if (rule.isGeneric()) {
                userRules.add(rule);
            } else {
                plainRules.add(rule);
            }
        }
        // After cancellation every bucket is dropped: rules becomes the emptied generic list and
        // each index starts empty, so no half-sorted set escapes.
        if (token.isCancelled()) {
            this.rules = userRules;
            userRules.clear();
            this.idIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.plainIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.cssIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.hostIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.classIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            this.urlIndex = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
            return;
        }
        this.rules = userRules;
        this.idIndex = new IndexedList<>(ids, new ArrayList<>(0), token);
        this.plainIndex = new IndexedList<>(plainRules, new ArrayList<>(0), token);
        this.cssIndex = new IndexedList<>(cssRules, new ArrayList<>(0), token);
        this.hostIndex = new IndexedList<>(hostRules, new ArrayList<>(0), token);
        this.classIndex = new IndexedList<>(classes, new ArrayList<>(0), token);
        this.urlIndex = new IndexedList<>(urlRules, new ArrayList<>(0), token);
    }

    // Adopts the given list and indexes by reference, without copying or checking them; read uses
    // it to assemble a decoded set.
    public RecordSet(List<CosmeticRule> rules,
                     IndexedList<CosmeticRule> ids,
                     IndexedList<CosmeticRule> plains,
                     IndexedList<CosmeticRule> css,
                     IndexedList<CosmeticRule> hosts,
                     IndexedList<CosmeticRule> classes,
                     IndexedList<CosmeticRule> urls) {
        this.rules = rules;
        this.idIndex = ids;
        this.plainIndex = plains;
        this.cssIndex = css;
        this.hostIndex = hosts;
        this.classIndex = classes;
        this.urlIndex = urls;
    }

    // Always returns false; read uses it as the Cancelable for the empty indexes it builds, since
    // decoding a stream has no token.
    public static boolean neverCancelled() {
        return false;
    }

    @SuppressWarnings("WeakerAccess")
    public static RecordSet read(ByteStream bs) {
        List<CosmeticRule> rules;
        IndexedList<CosmeticRule> ids;
        IndexedList<CosmeticRule> plains;
        IndexedList<CosmeticRule> css;
        IndexedList<CosmeticRule> hosts;
        IndexedList<CosmeticRule> classes;
        IndexedList<CosmeticRule> urls;
        // Each bit of the leading flags byte marks a section present in the stream
        int flags = bs.readByteAsInt();
        // Bits are tested in the same order that write sets them: 1 rules, 2 ids, 4 plain, 8 css,
        // 16 hosts, 32 classes, 64 urls. For flags 5, only the rule list and the plain index are
        // read, and every other bucket becomes an empty list.
        if ((flags & 1) == 1) {
            int count = bs.readLength();
            rules = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                rules.add(CosmeticRule.read(bs));
            }
        } else {
            rules = new ArrayList<>(0);
        }
        Cancelable token = RecordSet::neverCancelled;
        if ((flags & 2) == 2) {
            ids = IndexedList.read(bs, CosmeticRule::read);
        } else {
            ids = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
        }
        if ((flags & 4) == 4) {
            plains = IndexedList.read(bs, CosmeticRule::read);
        } else {
            plains = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
        }
        if ((flags & 8) == 8) {
            css = IndexedList.read(bs, CosmeticRule::read);
        } else {
            css = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
        }
        if ((flags & 16) == 16) {
            hosts = IndexedList.read(bs, CosmeticRule::read);
        } else {
            hosts = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
        }
        if ((flags & 32) == 32) {
            classes = IndexedList.read(bs, CosmeticRule::read);
        } else {
            classes = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
        }
        if ((flags & 64) == 64) {
            urls = IndexedList.read(bs, CosmeticRule::read);
        } else {
            urls = new IndexedList<>(new ArrayList<>(0), new ArrayList<>(0), token);
        }
        return new RecordSet(rules, ids, plains, css, hosts, classes, urls);
    }

    // Predicts the byte count that write produces: one flags byte, then each non-empty section
    // under the same conditions write uses, so a change to one must be mirrored in the other. With
    // 3 rules of 10, 12 and 8 bytes and no indexes, it returns 1 + sizeOfVarInt(3) + 30.
    @SuppressWarnings("WeakerAccess")
    public int getSerializedSize() {
        int size;
        size = 1;
        if (rules != null && rules.size() > 0) {
            size = 1 + ByteUtils.sizeOfVarInt(rules.size());
            for (CosmeticRule i : rules) {
                size += i.getSerializedSize();
            }
        }
        if (idIndex != null && idIndex.hasItems()) {
            size += idIndex.serializedSize();
        }
        if (plainIndex != null && plainIndex.hasItems()) {
            size += plainIndex.serializedSize();
        }
        if (cssIndex != null && cssIndex.hasItems()) {
            size += cssIndex.serializedSize();
        }
        if (hostIndex != null && hostIndex.hasItems()) {
            size += hostIndex.serializedSize();
        }
        if (classIndex != null && classIndex.hasItems()) {
            size += classIndex.serializedSize();
        }
        if (urlIndex != null && urlIndex.hasItems()) {
            size += urlIndex.serializedSize();
        }
        return size;
    }

    // Collects candidate rules from the buckets that the flags allow, filters them by url-index
    // keys, and returns the surviving exception rules paired with rule text. scans enables the
    // plain-index and cached-object passes, specificRules with firstParty enables the id, class
    // and css passes, thirdParties lets non-exception plain rules through, and excluded allows
    // exceptions to be returned.
    @SuppressWarnings({"DanglingJavadoc", "UseBulkOperation"})
    public IndexedRecord<List<CosmeticRule>, String> query(String url, String host, String[] ids, String[] css,
                                                           String[] classes, boolean firstParty, boolean thirdParties, boolean includeScript,
                                                           boolean specificRules, boolean excluded, boolean scans) {
        // One key array built from host and url serves both the plain index here and the url index
        // below.
        int[] fullHash = ByteUtils.parseIds(host, url);
        List<CosmeticRule> rules = new ArrayList<>();
        if (scans) {
            plainIndex.visitKeys(fullHash, rule -> addIfMatches(thirdParties, host, url, rules, rule));
        }
        if (firstParty && scans) {
            // Goes through getAllRules, so the first such query builds the lazy cache.
            List<CosmeticRule> allRules = getAllRules();
            if (allRules != null) {
                for (CosmeticRule rule : allRules) {
                    if (rule.matches(host, url)) {
                        rules.add(rule);
                    }
                }
            }
        }
        if (firstParty && specificRules && ids != null && ids.length > 0) {
            idIndex.visitKeys(ByteUtils.parseIdArray(ids), rule -> addMatchingId(host, url, rules, rule));
        }
        if (firstParty && specificRules && classes != null && classes.length > 0) {
            classIndex.visitKeys(ByteUtils.parseIdArray(classes), rule -> addMatchingClass(host, url, rules, rule));
        }
        if (firstParty && specificRules && css != null && css.length > 0) {
            // Css selectors are turned into one sorted, duplicate-free id array before the lookup.
            cssIndex.visitKeys(mergeIds(css), rule -> addMatchingCss(host, url, rules, rule));
        }
        ArrayList<CosmeticRule> excludes = new ArrayList<>();
        ArrayList<CosmeticRule> scriptlets = new ArrayList<>();
        // With no candidates, the url index is not visited and both outputs stay empty.
        if (rules.size() > 0) {
            // An AtomicBoolean and a Set let the lambda record its results, since a lambda cannot
            // assign captured locals.
            AtomicBoolean hasAll = new AtomicBoolean(false);
            Set<String> excludeSet = new HashSet<>();
            urlIndex.visitKeys(fullHash, rule -> collectKeys(host, url, excludeSet, hasAll, rule));
            for (CosmeticRule rule : rules) {
                // Any candidate whose key was supplied by a matching url-index rule is dropped,
                // whether it is an exception or not.
                if (excludeSet.size() > 0 && excludeSet.contains(rule.getKey())) {
                    continue;
                }
                if (!rule.isException()) {
                    scriptlets.add(rule);
                } else if (excluded && !hasAll.get()) {
                    excludes.add(rule);
                }
            }
        }
        // The text starts empty unless both includeScript and firstParty hold, and the surviving
        // non-exception rules are then appended to it.
        StringBuilder builder = new StringBuilder(!includeScript || !firstParty ? "" : getRulesText());
        if (scriptlets.size() > 0) {
            ByteUtils.appendRules(scriptlets, builder);
        }
        return new IndexedRecord<>(excludes, builder.toString());
    }

    // Visitor for the url index: it records the key of each rule that matches host and url, and
    // sets hasAll when a matching url-filter exception has an empty or null key. It always returns
    // true.
    public static boolean collectKeys(String host, String url, Set<String> excludeSet, AtomicBoolean hasAll, CosmeticRule rule) {
        if (rule.matches(host, url)) {
            excludeSet.add(rule.getKey());
            if (rule.isException() && rule.isUrlFilter()) {
                if (TextUtils.isEmpty(rule.getKey())) {
                    hasAll.set(true);
                }
            }
        }
        return true;
    }

    // Visitor for the plain index: exceptions are kept whenever they match, and other rules only
    // when thirdParties is true. It always returns true.
    public static boolean addIfMatches(boolean thirdParties, String host, String url, List<CosmeticRule> rules, CosmeticRule rule) {
        if (thirdParties || rule.isException()) {
            if (rule.matches(host, url)) {
                rules.add(rule);
            }
        }
        return true;
    }

    // Gathers the ids of every selector into one ascending array without repeats; for example,
    // selectors giving 5, 3 and 5, 1 yield [1, 3, 5]. An empty input gives an empty array.
    public static int[] mergeIds(String[] selectors) {
        List<Integer> bag = new ArrayList<>();
        for (String selector : selectors) {
            IdList idList = ByteUtils.parseIdList(selector);
            for (int i = 0; i < idList.size(); i++) {
                bag.add(idList.get(i));
            }
        }
        Collections.sort(bag);
        // Move distinct values to the front of the sorted list
        int count = 1;
        // Trace for [1, 3, 5, 5]: at i=1 and i=2 the value differs from the last kept one and
        // count reaches 3, while at i=3 it is equal and skipped, leaving [1, 3, 5] in front.
        // equals compares the boxed values, where == would compare references.
        for (int i = 1; i < bag.size(); i++) {
            if (!bag.get(count - 1).equals(bag.get(i))) {
                Collections.swap(bag, count, i);
                count++;
            }
        }
        // count starts at 1, so the size check keeps an empty bag from asking for a one-element
        // slice.
        return bag.size() > 0 ? bag.subList(0, count).stream().mapToInt(x -> x).toArray() : new int[0];
    }

    // Visitor for the css index: it adds a rule that matches host and url, and always returns
    // true.
    public static boolean addMatchingCss(String host, String url, List<CosmeticRule> rules, CosmeticRule rule) {
        if (rule.matches(host, url)) {
            rules.add(rule);
        }
        return true;
    }

    // Same test as addMatchingCss, used for the id index.
    public static boolean addMatchingId(String host, String url, List<CosmeticRule> rules, CosmeticRule rule) {
        if (rule.matches(host, url)) {
            rules.add(rule);
        }
        return true;
    }

    // Same test as addMatchingCss, used for the class index.
    public static boolean addMatchingClass(String host, String url, List<CosmeticRule> rules, CosmeticRule rule) {
        if (rule.matches(host, url)) {
            rules.add(rule);
        }
        return true;
    }

    // Returns the cached object rules, building both caches on first use; buildCache also stores
    // them, so later calls return the field.
    public final List<CosmeticRule> getAllRules() {
        if (allRules == null) {
            NamedItems cache = buildCache();
            return cache.getItems();
        }
        return allRules;
    }

    // Returns the cached rule text, which is built together with the object rules on first use.
    public final String getRulesText() {
        if (rulesText == null) {
            NamedItems cache = buildCache();
            return cache.getText();
        }
        return this.rulesText;
    }

    // Builds rulesText and allRules from the generic rules when either one is missing, and returns
    // them as a NamedItems pair.
    @SuppressWarnings({"ConstantConditions", "UseBulkOperation"})
    public final NamedItems buildCache() {
        if (rulesText == null || allRules == null) {
            List<CosmeticRule> all = urlIndex.getItems();
            // Holds the keys of every url-index rule; a generic rule whose key is among them is
            // kept as an object instead of being rendered as text.
            Set<String> temp = new HashSet<>(all != null ? all.size() : 0);
            if (all != null) {
                for (CosmeticRule rule : all) {
                    temp.add(rule.getKey());
                }
            }
            List<CosmeticRule> selectors = new ArrayList<>();
            List<CosmeticRule> objects = new ArrayList<>();
            if (rules != null) {
                for (CosmeticRule rule : rules) {
                    // Css, exception and script rules, and rules whose key appears in the url
                    // index, stay objects, and all others become text. For example, a plain
                    // selector whose key no url rule shares goes to rulesText.
                    if (rule.isCss() || rule.isException() || rule.isScript() || temp.contains(rule.getKey())) {
                        objects.add(rule);
                    } else {
                        selectors.add(rule);
                    }
                }
            }
            StringBuilder builder = new StringBuilder();
            ByteUtils.appendRules(selectors, builder);
            rulesText = builder.toString();
            builder.setLength(0);
            // allRules gets a fresh list on each rebuild, so a list emptied by clear is not
            // reused.
            allRules = objects;
        }
        return new NamedItems(rulesText, allRules);
    }

    // Empties the rule list, every index and the object cache, and nulls rulesText, so the next
    // cache access rebuilds from the now-empty rules. Any Throwable raised while clearing is
    // swallowed.
    @SuppressWarnings({"ConstantConditions", "UnusedReturnValue"})
    public void clear() {
        try {
            if (rules != null) {
                rules.clear();
            }
            if (idIndex != null) {
                idIndex.clear();
            }
            if (plainIndex != null) {
                plainIndex.clear();
            }
            if (cssIndex != null) {
                cssIndex.clear();
            }
            if (hostIndex != null) {
                hostIndex.clear();
            }
            if (classIndex != null) {
                classIndex.clear();
            }
            if (urlIndex != null) {
                urlIndex.clear();
            }
            if (allRules != null) {
                allRules.clear();
            }
            rulesText = null;
        } catch (Throwable ignored) {
        }
    }

    // Serializes the set in the layout that read expects: a flags byte, then each non-empty
    // section in bit order from 1 to 64.
    @SuppressWarnings("ConstantConditions")
    public void write(ByteStream bs) {
        // offset is taken before the placeholder, so the patch at the end lands on it even when
        // other data precedes this set.
        int offset = bs.getPosition();
        byte flags = 0;
        // Placeholder for the flags byte, patched once the present sections are known
        bs.writeByte(flags);
        // An empty or null section sets no bit and writes nothing, and read then substitutes an
        // empty bucket.
        if (rules != null && rules.size() > 0) {
            flags |= 1;
            bs.writeLength(rules.size());
            for (CosmeticRule i : rules) {
                i.write(bs);
            }
        }
        if (idIndex != null && idIndex.hasItems()) {
            flags |= 2;
            idIndex.writeTo(bs);
        }
        if (plainIndex != null && plainIndex.hasItems()) {
            flags |= 4;
            plainIndex.writeTo(bs);
        }
        if (cssIndex != null && cssIndex.hasItems()) {
            flags |= 8;
            cssIndex.writeTo(bs);
        }
        if (hostIndex != null && hostIndex.hasItems()) {
            flags |= 16;
            hostIndex.writeTo(bs);
        }
        if (classIndex != null && classIndex.hasItems()) {
            flags |= 32;
            classIndex.writeTo(bs);
        }
        if (urlIndex != null && urlIndex.hasItems()) {
            flags |= 64;
            urlIndex.writeTo(bs);
        }
        // The highest bit used is 64, so the flags value never exceeds 127 and fits in a signed
        // byte.
        bs.putByte(offset, flags);
    }
}
