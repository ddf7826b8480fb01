package app.download;

import java.util.LinkedHashMap;
import java.util.Map;

/** Extra values handed to a view model's initializer when it is created, by key. */
public class CreationExtras {
    public final Map<Object, Object> map = new LinkedHashMap<>();

    public Object get(Object key) {
        return map.get(key);
    }
}
