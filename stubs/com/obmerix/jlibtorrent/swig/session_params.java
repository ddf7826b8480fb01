// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.session_params of the renamed
// jlibtorrent binding: the settings a session starts with.
package com.obmerix.jlibtorrent.swig;

public class session_params {
    settings_pack settings;

    public session_params() {
        this(new settings_pack());
    }

    public session_params(settings_pack settings) {
        this.settings = settings;
    }

    public settings_pack getSettings() {
        return settings;
    }

    public void setSettings(settings_pack settings) {
        this.settings = settings;
    }
}
