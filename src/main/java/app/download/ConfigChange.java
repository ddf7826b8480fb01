/*
 * Immutable holder pairing a boolean flag with an optional Configuration; the one-argument
 * constructor leaves configuration null, so readers must handle null.
 */
package app.download;

import android.content.res.Configuration;

public final class ConfigChange {


    public final boolean flag;
    public final Configuration configuration;

    public ConfigChange(boolean flag, Configuration configuration) {
        this.flag = flag;
        this.configuration = configuration;
    }

    public ConfigChange(boolean flag) {
        this.flag = flag;
        this.configuration = null;
    }

    public boolean isFlag() {
        return flag;
    }

}
