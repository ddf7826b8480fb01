package app.download;

import acr.browser.lightning.utils.IBadFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One group of network filters, indexed by token: each filter is filed under the rarest id of
 * each of its id rows (NetworkFilter.getTypeIds), or under 0 when it has none; a request is
 * checked only against the filters filed under one of its own ids (FilterRequest.getIds) and 0.
 * Filters carrying "$badfilter" cancel the filters they name and are dropped; a filter the user
 * marked bad (IBadFilter) is skipped when matching.
 */
public class RuleSet {
    public final IBadFilter badFilter;
    public final List<NetworkFilter> filters;
    public final Map<Integer, List<NetworkFilter>> index = new HashMap<>();

    public RuleSet(List<NetworkFilter> rules, Cancelable cancelable, IBadFilter badFilter) {
        this.badFilter = badFilter;
        this.filters = new ArrayList<>(rules.size());
        Set<Integer> cancelled = new HashSet<>();
        for (NetworkFilter rule : rules) {
            if (rule.isBadFilter()) cancelled.add(rule.getHashIgnoringBadFilter());
        }
        for (NetworkFilter rule : rules) {
            if (cancelable != null && cancelable.isCancelled()) break;
            if (rule.isBadFilter() || cancelled.contains(rule.getHash())) continue;
            filters.add(rule);
        }
        buildIndex();
    }

    private void buildIndex() {
        Map<Integer, Integer> counts = new HashMap<>();
        List<int[][]> rows = new ArrayList<>(filters.size());
        for (NetworkFilter filter : filters) {
            int[][] ids = filter.getTypeIds();
            rows.add(ids);
            for (int[] row : ids) {
                for (int id : row) counts.merge(id, 1, Integer::sum);
            }
        }
        for (int i = 0; i < filters.size(); i++) {
            Set<Integer> keys = new HashSet<>();
            for (int[] row : rows.get(i)) {
                int key = 0;
                int best = Integer.MAX_VALUE;
                for (int id : row) {
                    int count = counts.get(id);
                    if (count < best) {
                        best = count;
                        key = id;
                    }
                }
                keys.add(key);
            }
            for (int key : keys) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(filters.get(i));
            }
        }
    }

    private boolean isSkipped(NetworkFilter filter) {
        return badFilter != null && badFilter.isBadFilter(filter.getHash());
    }

    /**
     * The filters that match the request, each once, in index order.
     */
    public List<NetworkFilter> query(FilterRequest request) {
        List<NetworkFilter> result = new ArrayList<>();
        Set<NetworkFilter> seen = new HashSet<>();
        int[] ids = request.getIds();
        for (int i = 0; i <= ids.length; i++) {
            List<NetworkFilter> bucket = index.get(i == ids.length ? 0 : ids[i]);
            if (bucket == null) continue;
            for (NetworkFilter filter : bucket) {
                if (seen.add(filter) && !isSkipped(filter) && filter.matches(request)) {
                    result.add(filter);
                }
            }
        }
        return result;
    }

    /**
     * The first filter that matches, an exception taking the place of a block; null for none.
     */
    public NetworkFilter match(FilterRequest request) {
        NetworkFilter found = null;
        for (NetworkFilter filter : query(request)) {
            if (filter.isException()) return filter;
            if (found == null) found = filter;
        }
        return found;
    }

    public int size() {
        return filters.size();
    }

    public int byteSize() {
        int size = 4;
        for (NetworkFilter filter : filters) size += filter.getSize();
        return size;
    }

    public void write(ByteStream stream) {
        stream.writeInt(filters.size());
        for (NetworkFilter filter : filters) filter.write(stream);
    }

    public static RuleSet read(ByteStream stream, IBadFilter badFilter) {
        int count = stream.readInt();
        List<NetworkFilter> rules = new ArrayList<>(count);
        for (int i = 0; i < count; i++) rules.add(NetworkFilter.readFrom(stream));
        return new RuleSet(rules, null, badFilter);
    }

    public void clear() {
        filters.clear();
        index.clear();
    }
}
