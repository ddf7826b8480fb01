// Stand-in for com.obmerix.jlibtorrent.SessionParams of the renamed jlibtorrent binding.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.session_params;

public class SessionParams {
    private final session_params p;

    public SessionParams(session_params p) {
        this.p = p;
    }

    public SessionParams(SettingsPack settings) {
        this(new session_params(settings.swig()));
    }

    public SessionParams() {
        this(new session_params());
    }

    public session_params swig() {
        return p;
    }

    /** The params' own settings: changes to it are the params' changes. */
    public SettingsPack settings() {
        return new SettingsPack(p.getSettings());
    }
}
