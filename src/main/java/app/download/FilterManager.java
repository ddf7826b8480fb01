/*
 * Builds, stores and queries ad-block rules. load parses each enabled filter source (a zip whose
 * first entry is rule text) into network, cosmetic and host buckets, and can mirror each newly
 * seen network or cosmetic rule into a SQLite table on a writer thread. It then serializes
 * everything into three binary files and empties memory. loadFromFiles reads those files back into
 * the rule fields, while reload rebuilds the fields in memory from one source plus the stored
 * table. matchRequest, matchNetworkOnly and getCosmetics answer queries and return null until the
 * loaded or cosmeticLoaded flag is set. The bucket order in the files must agree between the
 * writers and loadFromFiles.
 */
package app.download;

import acr.browser.lightning.utils.IBadFilter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import idm.internet.download.manager.DownloadHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;


public class FilterManager {
    /**
     * Row limit for one insert batch in appendFilter. The counter has to exceed it, so each queued
     * batch carries 451 rows.
     */
    private final static int DB_FLUSH_LIMIT = 450;

    /**
     * Gates network matching: matchRequest and matchNetworkOnly return null while it is false.
     * Within this class only reload and loadFromFiles set it true, and load, clear and both
     * loaders set it false.
     */
    public final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Plays the same role for getCosmetics and cosmeticRules, and is set by the same methods as
     * loaded.
     */
    public final AtomicBoolean cosmeticLoaded = new AtomicBoolean(false);
    /**
     * Host hashes read from the filter database by reloadHosts. A URL hash found here gives
     * matchRequest a final HOSTS response before any rule set is consulted.
     */
    public final Set<Integer> hosts = new HashSet<>();
    /**
     * May be null. When set, it can veto a hostHashes hit in matchRequest, and it is handed to
     * every RuleSet built or read here.
     */
    public final IBadFilter badFilter;
    /**
     * The five RuleSet fields are filled from the parse buckets this way: thirdRules from
     * generic/special rules, hostRules from exceptions, firstRules from important rules,
     * networkRules from style rules, and otherRules from all the rest.
     */
    public RuleSet hostRules;
    public RuleSet firstRules;
    public RuleSet thirdRules;
    public RuleSet networkRules;
    public RuleSet otherRules;
    /**
     * Cosmetic selector rules queried by getCosmetics. They are built from parsed cosmetic lines
     * or read from abcfp.bin.
     */
    public RecordSet cosmeticRules;
    /**
     * Host-list hashes taken from abnhp.bin or from reload. matchRequest reads them only after
     * loaded is true, because this set is null before any load.
     */
    public Set<Integer> hostHashes;
    /**
     * Set while parsing whenever a network rule reports isWebsocket. It is stored as a single byte
     * right after the version in abnfp.bin.
     */
    public boolean hasWebsocket = false;
    /**
     * Rule ids already taken during one parse run. A rule repeated across sources is bucketed and
     * handed to the database consumer only once. The set is cleared after the sources are parsed.
     */
    public final Set<Integer> seenIds = new HashSet<>();
    /**
     * These three versions are written as the first int of the filter, cosmetic and hosts files.
     * loadFromFiles overwrites them with the values it reads back.
     */
    public int networkVersion = 1;
    public int cosmeticVersion = 1;
    public int hostsVersion = 1;

    public FilterManager(IBadFilter badFilter) {
        this.badFilter = badFilter;
    }

    public final boolean containsHost(int hash) {
        // Any throwable from the lookup is treated as not found.
        try {
            return hosts.contains(hash);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Empties and drops every rule structure and both ready flags, including the hosts set that
     * reloadHosts fills. load calls this in its finally block, so after load returns, matching
     * stays off until reload or loadFromFiles runs.
     */
    public synchronized void clear() {
        seenIds.clear();
        if (thirdRules != null) thirdRules.clear();
        if (hostRules != null) hostRules.clear();
        if (firstRules != null) firstRules.clear();
        if (networkRules != null) networkRules.clear();
        if (otherRules != null) otherRules.clear();
        if (hostHashes != null) hostHashes.clear();
        if (cosmeticRules != null) cosmeticRules.clear();
        hosts.clear();
        thirdRules = null;
        hostRules = null;
        firstRules = null;
        networkRules = null;
        otherRules = null;
        hostHashes = null;
        cosmeticRules = null;
        loaded.set(false);
        cosmeticLoaded.set(false);
    }

    public void reloadHosts() {
        try {
            // The set is emptied before the database read. If the read fails, hosts stays empty
            // rather than keeping its old entries.
            hosts.clear();
            hosts.addAll(DownloadHelper.getFilterDatabase(DbUtils2.getAppContext()).mapHashes(DbUtils2::toHash));
        } catch (Throwable ignored) {
        }
    }

    public void addHost(String domain) {
        try {
            // Adds to hostHashes, the set matchRequest checks after loading. Before any load this
            // set is null; the resulting exception is swallowed and the call has no effect.
            hostHashes.add(DbUtils2.toHash(domain));
        } catch (Throwable ignored) {
        }
    }

    public void removeHost(int hash) {
        try {
            // Removes from the hosts set that containsHost consults.
            hosts.remove(hash);
        } catch (Throwable ignored) {
        }
    }

    public AdBlockResponse matchRequest(FilterRequest request, boolean prepare) {
        // Host checks run for every non-document request, and for document requests only when the
        // stored filter settings are strict.
        if (request.getType() != RequestType.document
                || DbUtils2.getFilterSettings(DbUtils2.getStorageKey()).isStrict()) {
            int hash = DbUtils2.toHash(request.getUrl());
            // A hit in hosts ends matching at once: the response is final and typed HOSTS, and
            // blocked keeps its default.
            if (containsHost(hash)) {
                AdBlockResponse response = new AdBlockResponse();
                response.setFinal(true);
                response.setType(FilterType.HOSTS);
                return response;
            } else if (!loaded.get()) {
                return null;
            } else if (hostHashes.contains(hash) && (badFilter == null || !badFilter.isBadFilter(hash))) {
                AdBlockResponse response = new AdBlockResponse();
                response.setType(FilterType.HOSTS);
                response.setRule(hostRules.match(request));
                response.setBlocked(response.getException() == null);
                return response;
            }
        }
        if (!loaded.get()) return null;

        NetworkFilter styleRule = null;
        AdBlockResponse response = new AdBlockResponse();
        // firstRules, the important bucket, is tried first. A hit there skips networkRules and
        // otherRules.
        response.addRule(firstRules.match(request));
        if (response.getRule() == null) {
            NetworkFilter noneRule = null;
            NetworkFilter priorityRule = null;
            // networkRules (the style bucket) can return several rules. Rules with option "none"
            // and priority rules are held back rather than added. When several qualify, the last
            // one in query order is kept.
            List<NetworkFilter> rules = networkRules.query(request);
            if (rules.size() != 0) {
                for (NetworkFilter rule: rules) {
                    if ("none".equals(rule.getOption())) {
                        noneRule = rule;
                    } else if (rule.isPriority()) {
                        priorityRule = rule;
                    } else {
                        response.addRule(rule);
                    }
                }
            }
            // otherRules is consulted only when nothing has matched so far. The held priority rule
            // is added only on top of a match from it. Example: priority rule P is held and
            // otherRules matches R, so both are added; if otherRules matches nothing, P is
            // dropped.
            if (response.getRule() == null) {
                response.addRule(otherRules.match(request));
                if (priorityRule != null && response.getRule() != null) {
                    response.addRule(priorityRule);
                }
            }
            // Exception rules (hostRules) are looked up only when something matched, or when
            // prepare asks for the lookup anyway.
            if (response.getRule() != null || prepare) {
                response.setRule(hostRules.match(request));
            }
            styleRule = noneRule;
        }
        // A style match with no exception is swapped for the held "none" rule when one was found.
        // styleRule stays null when firstRules matched, so no swap happens then.
        if (response.getRule() != null && response.getException() == null && response.getRule().isStyle() && styleRule != null) {
            response.setRule(styleRule);
        }
        // A request is blocked only when a rule matched and no exception did.
        response.setBlocked(response.getException() == null && response.getRule() != null);
        return response;
    }

    /**
     * Follows matchRequest but skips the host-set checks at the start and skips networkRules. It
     * tries important rules first, then otherRules, then exceptions.
     */
    public AdBlockResponse matchNetworkOnly(FilterRequest request, boolean prepare) {
        if (!loaded.get()) return null;
        AdBlockResponse response = new AdBlockResponse();
        response.addRule(firstRules.match(request));
        if (response.getRule() == null) {
            response.addRule(otherRules.match(request));
            if (response.getRule() != null || prepare) {
                if (hostRules != null) {
                    response.setRule(hostRules.match(request));
                }
                // When a blocking rule matched, no exception matched and the URL hash is in hosts,
                // the response is returned final and not blocked. Example: otherRules yields a
                // blocking rule, hostRules yields nothing, and the hash is in hosts, giving final
                // = true and blocked = false.
                if (response.getException() == null && response.getRule() != null && response.getRule().isBlocking()
                        && containsHost(DbUtils2.toHash(request.getUrl()))) {
                    response.setFinal(true);
                    response.setBlocked(false);
                    return response;
                }
            }
        }
        response.setBlocked(response.getException() == null && response.getRule() != null);
        return response;
    }

    public CosmeticResult getCosmetics(int hostHash, String baseUrl, String[] attrs, String[] classes, String[] ids,
                                       boolean generichide, boolean specifichide, boolean genericSpecific,
                                       boolean injectedScript, boolean shouldInjectScript) {
        // Returns null to signal that cosmetic rules are not ready yet.
        if (!cosmeticLoaded.get()) return null;

        FilterRequest genericRequest = null;
        List<NetworkFilter> results;
        try {
            // Builds a request from the page's host hash and base URL. If creation throws, no
            // generic or special rules are considered and the results list stays empty.
            genericRequest = FilterRequest.create(hostHash, "", baseUrl, null, null, null, null, null, null,
                    null, null, null);
        } catch (Throwable ignored) {}
        if (genericRequest != null) {
            // thirdRules holds the generic and special network rules. Here they act as page-level
            // switches for cosmetic filtering.
            results = thirdRules.query(genericRequest);
        } else {
            results = new ArrayList<>(0);
        }
        List<NetworkFilter> generichides = new ArrayList<>();
        List<NetworkFilter> specifichides = new ArrayList<>();
        boolean allowSpecific = true;
        for (NetworkFilter result: results) {
            // The first hard-block rule turns off script injection and specific hiding, then stops
            // the scan, so rules after it are not sorted.
            if (result.isHardBlock()) {
                shouldInjectScript = false;
                allowSpecific = false;
                break;
            } else if (result.isSpecial()) {
                specifichides.add(result);
            } else if (result.isGeneric()) {
                generichides.add(result);
            }
        }
        // Generic hiding is used only if injection is still wanted and a generic rule matched;
        // specific hiding follows the same pattern with allowSpecific and special rules. Example:
        // shouldInjectScript true with one generic result gives useGeneric true; a hard block
        // first makes both false.
        boolean useGeneric = shouldInjectScript ? !ByteUtils.isEmpty(generichides) : shouldInjectScript;
        boolean useSpecific = allowSpecific ? !ByteUtils.isEmpty(specifichides) : allowSpecific;
        String site = "";
        String domain = "";
        // Without a parseable host, site and domain stay empty strings for the query.
        if (!TextUtils.isEmpty(baseUrl) && Uri.parse(baseUrl).getHost() != null) {
            site = Uri.parse(baseUrl).getHost().toLowerCase();
            domain = DbUtils2.getDomain(site);
        }
        IndexedRecord<List<CosmeticRule>, String> cosmetics = cosmeticRules.query(
                DbUtils2.getSiteKey(domain), site, attrs, classes, ids, useGeneric,
                useSpecific, generichide, specifichide, genericSpecific, injectedScript);

        // LinkedHashSet drops repeated selectors while keeping query order. Empty selectors are
        // skipped, and when none remain the result carries null rather than an empty array.
        Set<String> selectors = new LinkedHashSet<>(cosmetics.getFirst().size());
        for (CosmeticRule rule: cosmetics.getFirst()) {
            String selector = rule.getSelector();
            if (!TextUtils.isEmpty(selector)) selectors.add(selector);
        }

        return new CosmeticResult(true, selectors.size() > 0 ? selectors.toArray(new String[0]) : null,
                cosmetics.getSecond());
    }

    public boolean isReady() {
        return loaded.get();
    }

    public boolean hasWebsocketRules() {
        return hasWebsocket;
    }

    /**
     * Parses the sources and writes abnhp.bin, abnfp.bin and abcfp.bin. The parsed rules are not
     * kept in memory, because the finally block calls clear.
     */
    public void load(Context context, List<FilterSource> sources, Cancelable cancelable) {
        try {
            setBackgroundPriority();

            loaded.set(false);
            cosmeticLoaded.set(false);
            FilterSettings settings = DbUtils2.getFilterSettings(context);

            hasWebsocket = false;
            seenIds.clear();
            List<NetworkFilter> thirds = new ArrayList<>();
            List<NetworkFilter> scripts = new ArrayList<>();
            List<NetworkFilter> images = new ArrayList<>();
            List<NetworkFilter> styles = new ArrayList<>();
            List<NetworkFilter> others = new ArrayList<>();
            List<CosmeticRule> cosmetics = new ArrayList<>();
            // This local set shadows the hosts field. Host lines collected here go only into
            // abnhp.bin.
            Set<Integer> hosts = new HashSet<>();

            if (sources.size() > 0) {
                FilterConsumer consumer = null;
                AtomicBoolean errorState = new AtomicBoolean(false);
                AtomicBoolean finished = new AtomicBoolean(false);
                CountDownLatch latch = new CountDownLatch(1);
                FilterQueue<String> queue = new FilterQueue<>();
                try {
                    // Mirroring runs only when the settings enable the database and one is
                    // available; otherwise consumer stays null and parseSource skips it. Setup
                    // failures are printed, and parsing continues without mirroring.
                    if (settings.isDbEnabled()) {
                        FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(context);
                        if (filterDatabase != null) {
                            StringBuilder shared = new StringBuilder();
                            AtomicInteger flushCount = new AtomicInteger(0);
                            // One writer thread drains queue inside a transaction while this
                            // thread parses and appends batches. shutdown lets that task run to
                            // its end and only refuses new work.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(() -> runWriteFilters(filterDatabase, errorState,
                                    finished, cancelable, queue, shared, latch));
                            executor.shutdown();
                            consumer = (id, rule) ->
                                    appendFilter(errorState, shared, flushCount, queue, id, rule);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                for (FilterSource source : sources) {
                    // Disabled sources are skipped. A cancel is checked only between sources, so a
                    // source already being parsed is stopped by parseSource itself.
                    if (source.isDisabled()) continue;
                    if (cancelable.isCancelled()) break;
                    parseSource(context, source, cancelable, thirds, scripts, images, styles, others, cosmetics, hosts, false, settings, consumer);
                }
                // Cleared so the ids do not carry over into a later reload or load.
                seenIds.clear();
                if (consumer != null) {
                    if (!errorState.get()) {
                        // Polls every 50 ms until the writer has drained the queue. finished is
                        // set only afterwards, so the writer leaves its loop with only the partial
                        // batch still in shared, which it writes before committing.
                        while (!errorState.get() && !cancelable.isCancelled() && queue.size() > 0) {
                            SystemClock.sleep(50);
                        }
                        finished.set(true);
                        if (!cancelable.isCancelled()) {
                            // On cancel the writer leaves its loop without committing, so this
                            // thread does not wait for it.
                            await(latch);
                        }
                    }
                    queue.close();
                }
            }

            // A cancel here returns before writing anything, so the existing files stay as they
            // were.
            if (cancelable.isCancelled()) return;

            // Files go to the files directory of the storage context, the same place loadFromFiles
            // reads from.
            File path = DbUtils2.getStorageContext(context, DbUtils2.getStorageKey()).getFilesDir();
            try {
                writeHostsFile(path, hosts);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The cosmetic file is written on a second thread while this thread builds and writes
            // the network file. The latch makes load wait for both before calling shutdownNow and,
            // finally, clear.
            CountDownLatch cosmeticLatch = new CountDownLatch(1);
            ExecutorService executor = Executors.newFixedThreadPool(1);
            try {
                executor.execute(() -> writeCosmeticAsync(path, cosmetics, cancelable, cosmeticLatch));
                try {
                    writeFilterFile(path, thirds, scripts, images, styles, others, cancelable);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                await(cosmeticLatch);
            } finally {
                try {
                    executor.shutdownNow();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        } finally {
            try {
                clear();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the in-memory rules without writing files. One source, looked up by
     * DbUtils2.sourceKey, is parsed with force so its rules keep their raw text, and then rows
     * stored in the filter database are added.
     */
    public void reload(Context context, Cancelable cancelable) {
        // Both flags are cleared for the rebuild, so matching returns null until the finally block
        // sets them again.
        loaded.set(false);
        cosmeticLoaded.set(false);

        try {
            hasWebsocket = false;
            seenIds.clear();
            List<NetworkFilter> thirds = new ArrayList<>();
            List<NetworkFilter> scripts = new ArrayList<>();
            List<NetworkFilter> images = new ArrayList<>();
            List<NetworkFilter> styles = new ArrayList<>();
            List<NetworkFilter> others = new ArrayList<>();
            List<CosmeticRule> cosmetics = new ArrayList<>();
            Set<Integer> hosts = new HashSet<>();
            FilterSource source = DownloadDatabase.getInstance(context).getFilterSource(DbUtils2.sourceKey);
            if (source != null && source.isEnabled()) {
                FilterSettings settings = DbUtils2.getFilterSettings(context);
                parseSource(context, source, cancelable, thirds, scripts, images, styles, others, cosmetics, hosts,
                        true, settings, null);
                seenIds.clear();
            }

            try {
                FilterDatabase filterDatabase = DbUtils2.isFilterDbEnabled() ?
                        DownloadHelper.getFilterDatabase(context) : null;
                if (filterDatabase != null) {
                    try {
                        // The listener sorts stored rules into the same five buckets with the same
                        // precedence as parseSource, but it does not check seenIds.
                        filterDatabase.loadFilters(new FilterListener() {
                            @Override
                            public void processCosmeticFilter(String filter) {
                                try {
                                    CosmeticRule rule = CosmeticRule.parse(filter);
                                    if (rule != null) {
                                        rule.setRaw(filter);
                                        cosmetics.add(rule);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void processNetworkFilter(String filter) {
                                try {
                                    NetworkFilter rule = NetworkFilter.parse(filter);
                                    if (rule != null) {
                                        rule.setRaw(filter);
                                        if (rule.isGeneric() || rule.isSpecial()) {
                                            others.add(rule);
                                        } else if (rule.isException()) {
                                            scripts.add(rule);
                                        } else if (rule.isImportant()) {
                                            images.add(rule);
                                        } else if (rule.isStyle()) {
                                            styles.add(rule);
                                        } else {
                                            thirds.add(rule);
                                        }
                                        if (rule.isWebsocket()) hasWebsocket = true;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void processNetworkHost(String host) {
                                try {
                                    // Stored hosts go into the same local set, which later becomes
                                    // hostHashes.
                                    hosts.add(DbUtils2.toHash(host));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void totalCount(int count) {
                            }
                        }, cancelable);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // On cancel the method returns here. Fields not yet rebuilt keep their earlier
                // values, and the finally block replaces only the ones that are null.
                if (cancelable.isCancelled()) return;

                // Uses the same bucket-to-field mapping as writeFilterFile, so reload and
                // loadFromFiles fill each field with the same kind of rule.
                thirdRules = new RuleSet(others, cancelable, badFilter);
                if (cancelable.isCancelled()) return;

                hostRules = new RuleSet(scripts, cancelable, badFilter);
                if (cancelable.isCancelled()) return;

                firstRules = new RuleSet(images, cancelable, badFilter);
                if (cancelable.isCancelled()) return;

                networkRules = new RuleSet(styles, cancelable, badFilter);
                if (cancelable.isCancelled()) return;

                otherRules = new RuleSet(thirds, cancelable, badFilter);
                if (cancelable.isCancelled()) return;

                hostHashes = hosts;
                if (cancelable.isCancelled()) return;

                cosmeticRules = new RecordSet(cosmetics, cancelable);
            } finally {
                // The cosmetics list is emptied once the RecordSet has been built, and also on
                // failure.
                cosmetics.clear();
            }
        } finally {
            // Any set still null becomes an empty one, and both flags become true, even after a
            // cancel or an error. Matching then runs on whatever was built.
            if (thirdRules == null) {
                thirdRules = new RuleSet(new ArrayList<>(0), cancelable, badFilter);
            }
            if (hostRules == null) {
                hostRules = new RuleSet(new ArrayList<>(0), cancelable, badFilter);
            }
            if (firstRules == null) {
                firstRules = new RuleSet(new ArrayList<>(0), cancelable, badFilter);
            }
            if (networkRules == null) {
                networkRules = new RuleSet(new ArrayList<>(0), cancelable, badFilter);
            }
            if (otherRules == null) {
                otherRules = new RuleSet(new ArrayList<>(0), cancelable, badFilter);
            }
            if (hostHashes == null) {
                hostHashes = new HashSet<>(0);
            }
            if (cosmeticRules == null) {
                cosmeticRules = new RecordSet(new ArrayList<>(0), cancelable);
            }
            loaded.set(true);
            cosmeticLoaded.set(true);
        }
    }

    /**
     * Reads one source's stored zip and sorts each line into the given buckets. Host lines yield
     * hashes; network and cosmetic lines are parsed and deduplicated by rule id through seenIds.
     * Each first-seen rule is also passed to consumer when one is given.
     */
    public final void parseSource(Context context,
                                  FilterSource source,
                                  Cancelable cancelable,
                                  List<NetworkFilter> thirds,
                                  List<NetworkFilter> scripts,
                                  List<NetworkFilter> images,
                                  List<NetworkFilter> styles,
                                  List<NetworkFilter> others,
                                  List<CosmeticRule> cosmetics,
                                  Set<Integer> hosts,
                                  boolean force,
                                  FilterSettings settings,
                                  FilterConsumer consumer) {
        // The count includes host lines and repeated rules, but not lines that fail to parse.
        // Example: one network rule on two lines plus one host line gives a count of 3, while only
        // one filter is added.
        int count = 0;
        StorageFile file = new StorageFile(source.getUrl(true));
        // A missing file returns without touching the source's stored rule count.
        if (!file.exists()) return;
        BufferedReader reader = null;
        ZipInputStream zip = null;
        try {
            //noinspection IOStreamConstructor
            zip = new ZipInputStream(file.openInputStream2());
            // Only the first zip entry is read.
            zip.getNextEntry();
            reader = new BufferedReader(new InputStreamReader(zip));
            StringBuilder temp = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // a broken line is logged and skipped
                try {
                    // A cancel returns before the rule count is saved; the finally block still
                    // closes both streams.
                    if (cancelable.isCancelled()) return;
                    line = line.trim();
                    // classify reports the kind of line and, for host lines, writes the host into
                    // temp, which is then hashed.
                    FilterType type = ByteUtils.classify(line, temp);
                    if (type == FilterType.HOSTS) {
                        hosts.add(DbUtils2.toHash(temp));
                        count++;
                    } else if (type == FilterType.NETWORK) {
                        NetworkFilter filter = NetworkFilter.parse(line);
                        if (filter != null) {
                            if (!seenIds.contains(filter.getId())) {
                                // force keeps the raw line on the rule, as reload requires. load
                                // passes false.
                                if (force) filter.setRaw(line);
                                seenIds.add(filter.getId());
                                // Each rule goes into the first bucket whose flag it has: generic
                                // or special, then exception, important, style, and finally
                                // everything else. These lists become thirdRules, hostRules,
                                // firstRules, networkRules and otherRules.
                                if (filter.isGeneric() || filter.isSpecial()) {
                                    others.add(filter);
                                } else if (filter.isException()) {
                                    scripts.add(filter);
                                } else if (filter.isImportant()) {
                                    images.add(filter);
                                } else if (filter.isStyle()) {
                                    styles.add(filter);
                                } else {
                                    thirds.add(filter);
                                }
                                if (filter.isWebsocket()) hasWebsocket = true;
                                // Only first-seen ids reach consumer, so each _id is inserted at
                                // most once per load.
                                if (consumer != null) consumer.accept(filter.getId(), line);
                            }
                            count++;
                        }
                    } else if (type == FilterType.COSMETIC) {
                        CosmeticRule rule = CosmeticRule.parse(line);
                        if (rule != null) {
                            if (!seenIds.contains(rule.getId())) {
                                if (force) rule.setRaw(line);
                                seenIds.add(rule.getId());
                                cosmetics.add(rule);
                                if (consumer != null) consumer.accept(rule.getId(), line);
                            }
                            count++;
                        }
                    }
                } catch (Throwable e) {
                    // The log line pairs the failing line with the exception message, and parsing
                    // goes on with the next line.
                    Log.e("ABParserError", line + " -> " + e.getMessage());
                    e.printStackTrace();
                }
            }
            source.setRuleCount(count);
            try {
                DownloadDatabase.getInstance(context).saveFilterSource(source);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        } catch (Throwable e) {
            // A failure while opening or reading the stream still saves the count reached so far.
            e.printStackTrace();
            source.setRuleCount(count);
            try {
                DownloadDatabase.getInstance(context).saveFilterSource(source);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        } finally {
            DbUtils2.closeQuietly(reader);
            DbUtils2.closeQuietly(zip);
        }
    }

    /**
     * File layout is a version header, a count header, then each hash as four big-endian bytes.
     * Example: hash 0x0A0B0C0D is written as 0A 0B 0C 0D.
     */
    public final void writeHostsFile(File path, Set<Integer> hosts) {
        RandomAccessFile accessFile = null;
        try {
            File hostsFile = new File(path, "abnhp.bin");
            accessFile = new RandomAccessFile(hostsFile, "rw");
            accessFile.write(ByteUtils.encodeVersion(hostsVersion));
            accessFile.write(ByteUtils.encodeCount(hosts.size()));
            if (hosts.size() > 0) {
                try {
                    // One buffer holds 4 bytes per hash. If allocating or filling it throws, the
                    // file is rebuilt from scratch in the chunked form below.
                    byte[] hashes = new byte[hosts.size() * 4];
                    int i = -1;
                    for (Integer hash : hosts) {
                        hashes[++i] = (byte) (hash >>> 24);
                        hashes[++i] = (byte) (hash >>> 16);
                        hashes[++i] = (byte) (hash >>> 8);
                        hashes[++i] = (byte) (int) hash;
                    }
                    accessFile.write(hashes);
                } catch (Throwable ignored) {
                    // not enough memory for one buffer: rewrite the file in chunks
                    DbUtils2.closeQuietly(accessFile);
                    DbUtils2.deleteFile(hostsFile);
                    accessFile = new RandomAccessFile(new File(path, "abnhp.bin"), "rw");
                    accessFile.write(ByteUtils.encodeVersion(hostsVersion));
                    accessFile.write(ByteUtils.encodeCount(hosts.size()));

                    // Each 8192-byte chunk holds 2048 hashes. i indexes the last byte filled, so i
                    // = 8191 means the chunk is full and is flushed before the next hash. With
                    // 2048 hashes the loop ends at 8191 and the final write sends all 8192 bytes;
                    // with 2049, one chunk is flushed and 4 bytes remain.
                    byte[] hashes = new byte[8192];
                    int i = -1;
                    for (Integer hash : hosts) {
                        if (i >= 8191) {
                            accessFile.write(hashes);
                            i = -1;
                        }
                        hashes[++i] = (byte) (hash >>> 24);
                        hashes[++i] = (byte) (hash >>> 16);
                        hashes[++i] = (byte) (hash >>> 8);
                        hashes[++i] = (byte) (int) hash;
                    }
                    if (i != -1) {
                        accessFile.write(hashes, 0, i + 1);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The passed set is emptied whether or not the write succeeded.
            hosts.clear();
            DbUtils2.closeQuietly(accessFile);
        }
    }

    /**
     * Builds the five RuleSets from the buckets, serializes them into abnfp.bin, and frees both
     * the lists and the sets. A cancel between builds returns without writing.
     */
    public final void writeFilterFile(File path,
                                      List<NetworkFilter> thirds,
                                      List<NetworkFilter> scripts,
                                      List<NetworkFilter> images,
                                      List<NetworkFilter> styles,
                                      List<NetworkFilter> others,
                                      Cancelable cancelable) {
        RandomAccessFile accessFile = null;
        try {
            thirdRules = new RuleSet(others, cancelable, badFilter);
            if (cancelable.isCancelled()) return;

            hostRules = new RuleSet(scripts, cancelable, badFilter);
            if (cancelable.isCancelled()) return;

            firstRules = new RuleSet(images, cancelable, badFilter);
            if (cancelable.isCancelled()) return;

            networkRules = new RuleSet(styles, cancelable, badFilter);
            if (cancelable.isCancelled()) return;

            otherRules = new RuleSet(thirds, cancelable, badFilter);
            if (cancelable.isCancelled()) return;

            // The 5 bytes cover the int version and the websocket byte. The rest is each set's
            // size plus 10240 bytes of spare room.
            ByteStream stream = ByteStream.allocate(5 + thirdRules.byteSize() + hostRules.byteSize() + firstRules.byteSize() +
                    networkRules.byteSize() + otherRules.byteSize() + 10240);
            stream.writeInt(networkVersion);
            stream.writeByte(hasWebsocket ? (byte) 1 : 0);

            // This write order must match the read order in loadFromFiles. Each set is cleared as
            // soon as it has been written.
            thirdRules.write(stream);
            thirdRules.clear();

            hostRules.write(stream);
            hostRules.clear();

            firstRules.write(stream);
            firstRules.clear();

            networkRules.write(stream);
            networkRules.clear();

            otherRules.write(stream);
            otherRules.clear();

            accessFile = new RandomAccessFile(new File(path, "abnfp.bin"), "rw");
            // If the stream still has room, only the used bytes up to getPosition are written; a
            // full buffer is written whole.
            if (stream.hasRemaining()) {
                accessFile.write(stream.store.data, 0, stream.getPosition());
            } else {
                accessFile.write(stream.store.data);
            }
            stream.release();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Lists and sets are emptied on every exit path, including cancel and failure.
            others.clear();
            scripts.clear();
            images.clear();
            styles.clear();
            thirds.clear();
            if (thirdRules != null) thirdRules.clear();
            if (hostRules != null) hostRules.clear();
            if (firstRules != null) firstRules.clear();
            if (networkRules != null) networkRules.clear();
            if (otherRules != null) otherRules.clear();
            DbUtils2.closeQuietly(accessFile);
        }
    }

    /**
     * Runs on load's executor thread. The latch is counted down in finally, so load's wait ends
     * even when writing fails.
     */
    private void writeCosmeticAsync(File path, List<CosmeticRule> cosmetics, Cancelable cancelable, CountDownLatch latch) {
        try {
            setBackgroundPriority();
            writeCosmeticFile(path, cosmetics, cancelable);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            latch.countDown();
        }
    }

    /**
     * abcfp.bin holds an int version followed by the serialized RecordSet. The buffer is sized as
     * 4 header bytes plus the set's size plus 10240 spare bytes.
     */
    public final void writeCosmeticFile(File path, List<CosmeticRule> cosmetics, Cancelable cancelable) {
        RandomAccessFile accessFile = null;
        try {
            // Assigns the cosmeticRules field. Inside load this runs alongside writeFilterFile,
            // which touches only the five RuleSet fields.
            cosmeticRules = new RecordSet(cosmetics, cancelable);
            if (cancelable.isCancelled()) return;

            ByteStream stream = ByteStream.allocate(4 + cosmeticRules.getSerializedSize() + 10240);
            stream.writeInt(cosmeticVersion);

            cosmeticRules.write(stream);
            cosmeticRules.clear();

            accessFile = new RandomAccessFile(new File(path, "abcfp.bin"), "rw");
            if (stream.hasRemaining()) {
                accessFile.write(stream.store.data, 0, stream.getPosition());
            } else {
                accessFile.write(stream.store.data);
            }
            stream.release();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            cosmetics.clear();
            if (cosmeticRules != null) cosmeticRules.clear();
            DbUtils2.closeQuietly(accessFile);
        }
    }

    /**
     * Loads the three files written by load into filterManager. A missing or empty file is
     * skipped, because File.length returns 0 for a missing file. Null fields are replaced with
     * empty sets and both flags are set. The method throws only when force is set and none of the
     * three files had data.
     */
    public static void loadFromFiles(Context context,
                                     FilterManager filterManager,
                                     boolean force) throws Exception {
        filterManager.loaded.set(false);
        filterManager.cosmeticLoaded.set(false);
        Context saveContext = DbUtils2.getStorageContext(context, DbUtils2.getStorageKey());
        File path = saveContext.getFilesDir();
        File processBundle = new File(path, "abnfp.bin");
        File hostsFile = new File(path, "abnhp.bin");
        File cosmeticBundle = new File(path, "abcfp.bin");
        // The empty placeholder sets built below use this token, which never reports a cancel.
        Cancelable cancelable = FilterManager::neverCancelled;
        boolean isLoaded = false;
        try {
            if (processBundle.length() > 0) {
                RandomAccessFile access = new RandomAccessFile(processBundle, "r");
                // The whole file is read into memory before decoding.
                byte[] bytes = new byte[(int) access.length()];
                access.readFully(bytes);
                DbUtils2.closeQuietly(access);
                ByteStream stream = ByteStream.wrap(bytes);
                filterManager.networkVersion = stream.readInt();
                filterManager.hasWebsocket = stream.readByte() == 1;
                // Reads the five sets in the same order writeFilterFile wrote them.
                filterManager.thirdRules = RuleSet.read(stream, filterManager.badFilter);
                filterManager.hostRules = RuleSet.read(stream, filterManager.badFilter);
                filterManager.firstRules = RuleSet.read(stream, filterManager.badFilter);
                filterManager.networkRules = RuleSet.read(stream, filterManager.badFilter);
                filterManager.otherRules = RuleSet.read(stream, filterManager.badFilter);
                stream.release();
                isLoaded = true;
            }

            if (hostsFile.length() > 0) {
                int version = 1;
                Set<Integer> hostHashes = null;
                RandomAccessFile access = null;
                boolean parsed = false;
                try {
                    access = new BufferedRandomAccessFile(hostsFile, "r");
                    byte[] bytes = new byte[(int) access.length()];
                    access.readFully(bytes);
                    DbUtils2.closeQuietly(access);
                    ByteStream stream = ByteStream.wrap(bytes);
                    // First attempt: decode the version, the count and that many hashes through
                    // ByteStream. Any throwable falls through to the byte-level reader.
                    version = stream.readInt();
                    int count = stream.readLength();
                    hostHashes = new HashSet<>(count);
                    for (int i = 0; i < count; i++) {
                        hostHashes.add(stream.readInt());
                    }
                    stream.release();
                    parsed = true;
                } catch (Throwable ignored) {
                }
                if (!parsed) {
                    // fall back to the raw layout written by writeHostsFile
                    BufferedRandomAccessFile fallback = null;
                    try {
                        DbUtils2.closeQuietly(access);
                        fallback = new BufferedRandomAccessFile(hostsFile, "r");
                        byte[] buffer = new byte[4];
                        fallback.readBuffer(buffer);
                        version = ByteUtils.bytesToInt(buffer);
                        // A first count byte of 0xFF (-1 as a byte) means a four-byte count
                        // follows; any other value is the count itself. The count only sizes the
                        // set, and hashes are then read four bytes at a time until end of file.
                        int count = fallback.read();
                        if ((byte) count == -1) {
                            buffer = new byte[4];
                            fallback.readBuffer(buffer);
                            count = ByteUtils.bytesToInt(buffer);
                        }
                        if (hostHashes != null) {
                            hostHashes.clear();
                        } else {
                            hostHashes = new HashSet<>(count);
                        }
                        buffer = new byte[8192];
                        int read;
                        while ((read = fallback.readBuffer(buffer)) != -1) {
                            for (int i = 0; i < read; i+= 4) {
                                hostHashes.add(ByteUtils.combineBytes(buffer[i], buffer[i + 1], buffer[i + 2], buffer[i + 3]));
                            }
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    } finally {
                        DbUtils2.closeQuietly(fallback);
                    }
                }
                // A non-empty hosts file sets isLoaded even when neither attempt parsed it. A null
                // result is replaced by an empty set in the finally block.
                filterManager.hostsVersion = version;
                filterManager.hostHashes = hostHashes;
                isLoaded = true;
            }
        } finally {
            // Runs even when reading throws. Null fields are filled and loaded is set true, then
            // the exception propagates, skipping the cosmetic block, so cosmeticLoaded stays
            // false.
            if (filterManager.thirdRules == null) {
                filterManager.thirdRules = new RuleSet(new ArrayList<NetworkFilter>(0), cancelable, filterManager.badFilter);
            }
            if (filterManager.hostRules == null) {
                filterManager.hostRules = new RuleSet(new ArrayList<NetworkFilter>(0), cancelable, filterManager.badFilter);
            }
            if (filterManager.firstRules == null) {
                filterManager.firstRules = new RuleSet(new ArrayList<NetworkFilter>(0), cancelable, filterManager.badFilter);
            }
            if (filterManager.networkRules == null) {
                filterManager.networkRules = new RuleSet(new ArrayList<NetworkFilter>(0), cancelable, filterManager.badFilter);
            }
            if (filterManager.otherRules == null) {
                filterManager.otherRules = new RuleSet(new ArrayList<NetworkFilter>(0), cancelable, filterManager.badFilter);
            }
            if (filterManager.hostHashes == null) {
                filterManager.hostHashes = new HashSet<>(0);
            }
            filterManager.loaded.set(true);
        }

        try {
            if (cosmeticBundle.length() > 0) {
                RandomAccessFile access = new RandomAccessFile(cosmeticBundle, "r");
                byte[] bytes = new byte[(int) access.length()];
                access.readFully(bytes);
                DbUtils2.closeQuietly(access);
                ByteStream stream = ByteStream.wrap(bytes);
                filterManager.cosmeticVersion = stream.readInt();
                filterManager.cosmeticRules = RecordSet.read(stream);
                stream.release();
                isLoaded = true;
            }
        } finally {
            if (filterManager.cosmeticRules == null) {
                filterManager.cosmeticRules = new RecordSet(new ArrayList<CosmeticRule>(0), cancelable);
            }
            filterManager.cosmeticLoaded.set(true);
        }

        // Both flags and the empty sets are already in place when this exception is thrown.
        if (!isLoaded && force) {
            throw new Exception("Source files parsing required");
        }
    }

    public static boolean neverCancelled() {
        return false;
    }

    /**
     * Sets the calling thread to the default priority; any failure is ignored.
     */
    public static void setBackgroundPriority() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writer loop run on load's executor thread. It clears the filters table, executes each queued
     * insert batch inside one transaction, and stops when finished, cancelled or errorState is
     * set.
     */
    public static void runWriteFilters(FilterDatabase filterDatabase, AtomicBoolean errorState, AtomicBoolean finished,
                                       Cancelable cancelable, FilterQueue<String> queue, StringBuilder shared,
                                       CountDownLatch latch) {
        try {
            SQLiteDatabase writable = filterDatabase.getWritableDatabase();
            boolean txStarted = filterDatabase.beginTransaction();
            try {
                // The delete runs inside the same transaction as the inserts, so the table's
                // content is replaced only by a run that reaches markTransactionSuccessful.
                writable.delete("filters", null, null);

                while (!errorState.get() && !finished.get() && !cancelable.isCancelled()) {
                    try {
                        String sql = queue.poll();
                        if (!TextUtils.isEmpty(sql)) {
                            writable.execSQL(sql);
                        } else {
                            // An empty poll means no batch is ready yet, so the thread sleeps 50
                            // ms before polling again.
                            SystemClock.sleep(50);
                        }
                    } catch (Throwable e) {
                        // A failing statement sets errorState. That ends this loop, makes
                        // appendFilter stop adding rows, and ends load's drain wait.
                        errorState.set(true);
                        e.printStackTrace();
                    }
                }

                try {
                    if (!errorState.get() && !cancelable.isCancelled()) {
                        // Writes the last partial batch, at most 450 rows, dropping the trailing
                        // 18-character joiner as appendFilter does.
                        if (shared.length() > 0) {
                            writable.execSQL(shared.substring(0, shared.length() - 18));
                            shared.setLength(0);
                        }
                        filterDatabase.markTransactionSuccessful(txStarted);
                    }
                } catch (Throwable e) {
                    errorState.set(true);
                    e.printStackTrace();
                }
            } finally {
                filterDatabase.endTransaction(txStarted);
            }
        } catch (Throwable e) {
            errorState.set(true);
            e.printStackTrace();
        } finally {
            // Counted down on every path so that load's await always returns.
            latch.countDown();
        }
    }

    public static void appendFilter(AtomicBoolean errorState, StringBuilder shared, AtomicInteger idCounter,
                                    FilterQueue<String> queue, int id, String filter) {
        if (!errorState.get()) {
            // Every batch starts with the insert header. Each row is then a select of a literal id
            // and text, and rows are joined by union all.
            if (shared.length() == 0) {
                shared.append("insert into filters(_id, filter) select ");
            }
            // Single quotes are doubled to keep the text inside its SQL string literal. Example:
            // id 7 with text a'b appends "7 as _id, 'a''b' as filter union all select ".
            shared.append(id).append(" as _id, '").append(filter.replace("'", "''"))
                    .append("' as filter union all select ");
            // The counter passes 450 on the 451st row. The batch is then queued and the builder
            // reset, so the next row starts a new header.
            if (idCounter.incrementAndGet() > DB_FLUSH_LIMIT) {
                idCounter.set(0);
                // 18 chars drop the trailing " union all select "
                queue.enqueue(shared.substring(0, shared.length() - 18));
                shared.setLength(0);
            }
        }
    }

    /**
     * Callback that parseSource invokes for each first-seen network or cosmetic rule. load's
     * implementation forwards to appendFilter.
     */
    public interface FilterConsumer {
        void accept(int id, String filter);
    }

    /**
     * Callers name the parse-and-write of the sources by these names.
     */
    public void updateSources(Context context, List<FilterSource> sources, Cancelable cancelable) {
        load(context, sources, cancelable);
    }

    /**
     * Behaves exactly like updateSources.
     */
    public void parse(Context context, List<FilterSource> sources, Cancelable cancelable) {
        load(context, sources, cancelable);
    }

    /**
     * Waits for the latch; an interrupt leaves load() as it was thrown, unchecked.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            FilterManager.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
        // Java's type rules see E as RuntimeException at the call site, while the erased cast
        // throws the original InterruptedException unchanged.
        throw (E) e;
    }
}
