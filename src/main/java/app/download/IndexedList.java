/*
 * Builds a bucketed hash index over the key groups of DataSource items, serializes it, and answers
 * key lookups by running a predicate over the matching items. The main constructor moves unmapped
 * items out and counts how often each key's hash slot occurs. It then files each key group under
 * its least frequent key and flattens the buckets into entries (key and item-index pairs) and
 * bucketStarts (offsets into entries). read and writeTo exchange the same three lists behind one
 * flag byte. visitKey memoizes per-key item lists in cache and uses a visit id so each key is
 * tested at most once per visitKeys call.
 */
package app.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IndexedList<T extends DataSource> {
    /**
     * Source of visit ids; it starts at 1 and is read with incrementAndGet, so the first id handed
     * out is 2, and early ids differ from the -1 that a fresh cache entry holds.
     */
    public static final AtomicInteger counter = new AtomicInteger(1);
    /**
     * Per-key lists of matching items built by visitKey, shared across calls and filled only when
     * a lookup finds something.
     */
    public final Map<Integer, CacheEntry<T>> cache = new ConcurrentHashMap<>();
    public final List<T> items;
    /**
     * Flat pairs: each even index holds a key, and the next index holds the position of its item
     * in items.
     */
    public final List<Integer> entries;
    /**
     * Start offset in entries of each bucket; the constructor makes its size a power of two, so
     * size minus one works as a mask.
     */
    public final List<Integer> bucketStarts;

    public IndexedList(final List<T> items, final List<T> unmapped, final Cancelable canceler) {
        super();
        this.items = items;
        cache.clear();

        // Этап 1. Подсчитываем общее количество ключей
        final List<int[][]> keymaps = new ArrayList<>(items.size());
        // Slot count for frequency counting is twice the item count (taken before unmapped items
        // are removed), rounded up to a power of two, with a minimum of 256; e.g. 100 items give
        // 256 and 300 give 1024.
        final int hashTableSize = Math.max(nextPowerOfTwo(items.size() * 2), 256);
        final Map<Integer, Integer> hashCounter = new HashMap<>(hashTableSize);
        int totalBuckets = 0;
        int totalKeys = 0;

        for (Iterator<T> iter = items.iterator(); iter.hasNext(); ) {
            // Both final lists must be assigned before returning, so a cancelled build leaves an
            // empty index whose lookups all return true.
            if (canceler.isCancelled()) {
                entries = new ArrayList<>(0);
                bucketStarts = new ArrayList<>(0);
                // Mapping canceled
                return;
            }
            final T item = iter.next();
            if (item.isUnmapped()) {
                unmapped.add(item);
                // Removing the item here keeps keymaps aligned by position with what remains in
                // items, so index i in keymaps is a valid index into items.
                iter.remove();
                continue;
            }
            final int[][] dkeys = item.getKeys();
            keymaps.add(dkeys); // Позиционно совпадают с элементами в items
            totalBuckets += dkeys.length;
            for (final int[] bkeys : dkeys) {
                totalKeys += bkeys.length;
                for (final int bkey : bkeys) {
                    // Stage 2 computes the same expression, so negative keys, which give a
                    // negative remainder, still count into one consistent slot.
                    final int h = bkey % hashTableSize;
                    final Integer v = hashCounter.get(h);
                    hashCounter.put(h, v != null ? v + 1 : 1);
                }
            }
        }

        // Этап 2. Собираем найденные ключи в промежуточные бакеты, исходя из частотности
        final int bucketTableSize = Math.max(2, nextPowerOfTwo(totalBuckets));
        final int bucketTableMask = bucketTableSize - 1;
        final List<List<int[]>> buckets = new ArrayList<>(bucketTableSize);
        for (int i = 0; i < bucketTableSize; i++) {
            buckets.add(new ArrayList<>());
        }
        int totalEntries = 0;
        for (int i = 0; i < keymaps.size(); i++) {
            final int[][] item = keymaps.get(i);
            for (final int[] bkeys : item) {
                final int len = bkeys.length;
                // An empty key group keeps minKey 0 and is filed under key 0, which visitKeys
                // visits last.
                int minKey = 0; // key for min func
                // Starts above any possible count so the first key is always taken; e.g. for keys
                // {7, 12, 40} with slot counts 3, 1, 5, key 12 is picked at count 1 and the loop
                // stops.
                int minVal = totalKeys + 1; // min func
                for (int j = 0; j < len; j++) {
                    final int k = bkeys[j]; // key
                    final Integer c = hashCounter.get(k % hashTableSize); // count
                    final int v = c != null ? c : 0;
                    if (v < minVal) {
                        // Алгоритм вывода min(v1, v2, v3)
                        minVal = v;
                        minKey = k;
                        // Ищем единичный ключ и выходим из цикла. Дополнительных проверок не требуется
                        // т.к. нет смысла пытаться найти 0
                        if (v == 1) break;
                    }
                }
                final int key = minKey;
                // Example: 5 key groups give a table of 8 and a mask of 7, so key 12 lands in
                // bucket 12 & 7 = 4.
                buckets.get(key & bucketTableMask).add(new int[]{key, i});
                totalEntries++;
            }
        }
        hashCounter.clear();
        keymaps.clear();

        // При выборке данных массивы используются следующим образом:
        // Бакет выбирается при помощи битовой маски передаваемого на вход хэша
        // bucketStarts определяет стартовый индекс в entries, с которого начинаются ключи для найденного бакета
        // В диапазоне индексов каждый элемент является хэшем, а далее следует локальный индекс в items
        bucketStarts = new ArrayList<>(bucketTableSize);
        entries = new ArrayList<>(totalEntries);
        int offset = 0;
        for (int i = 0; i < bucketTableSize; i++) {
            final List<int[]> bucket = buckets.get(i);
            // Empty buckets still record a start, which equals the next bucket's start and so
            // yields an empty range; e.g. buckets holding 1, 2 and 0 pairs give starts 0, 2, 6.
            bucketStarts.add(offset);
            for (int[] arr : bucket) {
                offset += 2;
                entries.add(arr[0]);
                entries.add(arr[1]);
            }
        }
        buckets.clear();
    }

    /**
     * Adopts the three lists as given; read uses this constructor, so nothing is rebuilt on load.
     */
    public IndexedList(final List<T> collection, final List<Integer> entries, final List<Integer> buckets) {
        super();
        this.items = collection;
        this.entries = entries;
        this.bucketStarts = buckets;
    }

    public static int nextId() {
        return counter.incrementAndGet();
    }

    /**
     * Smears the highest set bit of value minus one into all lower bits and adds one; e.g. 5
     * becomes 4, then 7, then 8, while 8 stays 8 and 0 gives 0.
     */
    public static int nextPowerOfTwo(int value) {
        value--;
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        value |= value >> 16;
        return value + 1;
    }

    public static <T extends DataSource> IndexedList<T> read(final ByteStream bb, final Reader<T> reader) {
        // Bit 1 flags items, bit 2 entries and bit 4 bucketStarts; a clear bit yields an empty
        // list, matching the sections that writeTo leaves out.
        int values = bb.readByte();
        final List<T> collection;
        if ((values & 1) == 1) {
            final int cst = bb.readVarInt();
            collection = new ArrayList<>(cst);
            for (int i = 0; i < cst; i++) {
                // reader must consume exactly the bytes each item's writeTo produced, because the
                // entries array follows directly after the items.
                collection.add(reader.read(bb));
            }
        } else {
            collection = new ArrayList<>(0);
        }
        final List<Integer> entries;
        if ((values & 2) == 2) {
            final int[] array = bb.readIntArray();
            entries = new ArrayList<>(array.length);
            for (int value : array) {
                entries.add(value);
            }
        } else {
            entries = new ArrayList<>(0);
        }
        final List<Integer> buckets;
        if ((values & 4) == 4) {
            final int[] array = bb.readIntArray();
            buckets = new ArrayList<>(array.length);
            for (int value : array) {
                buckets.add(value);
            }
        } else {
            buckets = new ArrayList<>(0);
        }
        return new IndexedList<>(collection, entries, buckets);
    }

    /**
     * Must count exactly the sections writeTo writes, under the same non-empty conditions: one
     * flag byte plus each section that is present.
     */
    public int serializedSize() {
        int size = 1; // byte flags
        if (items != null && items.size() > 0) {
            size += ByteUtils.varIntSize(items.size());
            for (final T item : items) {
                size += item.serializedSize();
            }
        }
        if (entries != null && entries.size() > 0) {
            size += ByteUtils.intArraySize(
                    entries.stream().mapToInt(Integer::intValue).toArray()
            );
        }
        if (bucketStarts != null && bucketStarts.size() > 0) {
            size += ByteUtils.intArraySize(
                    bucketStarts.stream().mapToInt(Integer::intValue).toArray()
            );
        }
        return size;
    }

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public void writeTo(final ByteStream bb) {
        final int flagIndex = bb.position();
        byte flags = 0;
        // read expects the flag byte first, but its bits are known only after each section is
        // checked, so a placeholder is written here and patched at flagIndex afterwards.
        bb.writeByte((byte) 0);
        if (items != null && items.size() > 0) {
            flags |= 1;
            bb.writeVarInt(items.size());
            for (final T item : items) {
                item.writeTo(bb);
            }
        }
        if (entries != null && entries.size() > 0) {
            flags |= 2;
            bb.writeIntArray(entries.stream().mapToInt(Integer::intValue).toArray());
        }
        if (bucketStarts != null && bucketStarts.size() > 0) {
            flags |= 4;
            bb.writeIntArray(bucketStarts.stream().mapToInt(Integer::intValue).toArray());
        }
        bb.putByte(flagIndex, flags); // flags
    }

    /**
     * Returns false only when the predicate rejects an item filed under key; a key with no bucket,
     * no matching pair, or one already visited under predicateId gives true.
     */
    public final boolean visitKey(final int key, final int predicateId, final Predicate<T> predicate) {
        CacheEntry<T> cached = cache.get(key);
        if (cached == null) {
            // Бакет выбирается при помощи битовой маски ключа
            int bucketStart = -1;
            // Subtraction binds tighter than &, so this masks key with size minus one; for an
            // empty bucketStarts the mask is -1 and the range check below fails, leaving
            // bucketStart at -1.
            int bucketIndex = bucketStarts.size() - 1 & key;
            if (bucketIndex < bucketStarts.size() && bucketIndex >= 0) {
                bucketStart = bucketStarts.get(bucketIndex);
            }
            if (bucketStart == Integer.MAX_VALUE || bucketStart == -1) { // Пустой вариант
                // Рассматриваем как успешный ответ
                return true;
            }
            final int bucketEnd;
            if (bucketIndex == bucketStarts.size() - 1) {
                bucketEnd = entries.size();
            } else {
                // A bucket ends where the next one starts, or at the end of entries for the last
                // bucket.
                bucketEnd = bucketStarts.get(bucketIndex + 1);
            }
            final List<T> search = bucketEnd > bucketStart ? new ArrayList<>((bucketEnd - bucketStart) / 2) : new ArrayList<>();
            int t = bucketStart;
            while (t < bucketEnd) {
                // A bucket also holds other keys that share the same low bits, so each pair's key
                // is compared.
                if (entries.get(t) == key) {
                    search.add(items.get(entries.get(t + 1)));
                }
                t += 2;
            }
            // Misses are not cached, so such a key is rescanned on every call.
            if (search.size() == 0) {
                // Ничего не смог найти в списке - возвращаем true
                return true;
            }
            cached = new CacheEntry<>(search, -1);
            cache.put(key, cached);
        }
        // visitId is set before testing, so a second visit under the same id returns true even
        // when the first visit was rejected.
        if (cached.visitId != predicateId) {
            cached.visitId = predicateId;
            final List<T> items = cached.items;
            // Этот алгоритм одновременно является мувингом и фильтром: отклонённые элементы поднимаются на приоритет
            for (int i = 0; i < items.size(); i++) {
                if (!predicate.test(items.get(i))) {
                    if (i > 0) {
                        // Moving the rejecting item one place forward makes it tested earlier on
                        // later calls, so the loop can stop sooner.
                        Collections.swap(items, i, i - 1);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public void visitKeys(final int[] keys, final Predicate<T> predicate) {
        // A fresh id makes every cached key be tested again for this predicate.
        final int predicateId = nextId();
        for (final int key : keys) {
            if (!visitKey(key, predicateId, predicate)) {
                return;
            }
        }
        // Key 0 is visited last, and only if every given key passed; empty key groups are filed
        // under it.
        visitKey(0, predicateId, predicate);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void clear() {
        // Empties the three lists but leaves cache as it is; any Throwable raised while clearing
        // is ignored.
        try {
            if (items != null) {
                items.clear();
            }
            if (entries != null) {
                entries.clear();
            }
            if (bucketStarts != null) {
                bucketStarts.clear();
            }
        } catch (final Throwable ignored) {
        }
    }

    public List<T> getItems() {
        return items;
    }

    public interface Predicate<T extends DataSource> {
        boolean test(T t);
    }

    public interface Reader<T extends DataSource> {
        T read(ByteStream bb);
    }
}
