package idm.internet.download.manager;

import com.aspsine.multithreaddownload.StringPair;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<StringPair> type for deserializing settings. owner is only stored.
 */
public class StringPairListToken2 extends TypeToken<List<StringPair>> {
    public final SettingsRestorer owner;

    public StringPairListToken2(SettingsRestorer owner) {
        this.owner = owner;
    }
}
