package app.download;

import androidx.collection.SimpleArrayMap;

/** A map kept in arrays, whose entries can also be read by index (keyAt, valueAt). */
public class IndexedMap<K, V> extends SimpleArrayMap<K, V> {
}
