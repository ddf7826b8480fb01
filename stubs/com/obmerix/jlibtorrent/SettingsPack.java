// Stand-in for com.obmerix.jlibtorrent.SettingsPack of the renamed jlibtorrent binding: typed
// access to the session settings.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.settings_pack;

public class SettingsPack {
    private final settings_pack sp;

    public SettingsPack(settings_pack sp) {
        this.sp = sp;
    }

    public SettingsPack() {
        this(new settings_pack());
    }

    public settings_pack swig() {
        return sp;
    }

    public SettingsPack setInteger(int name, int value) {
        sp.set_int(name, value);
        return this;
    }

    public SettingsPack setString(int name, String value) {
        sp.set_str(name, value);
        return this;
    }

    public SettingsPack setBoolean(int name, boolean value) {
        sp.set_bool(name, value);
        return this;
    }

    public int getInteger(int name) {
        return sp.get_int(name);
    }

    public String getString(int name) {
        return sp.get_str(name);
    }

    public boolean getBoolean(int name) {
        return sp.get_bool(name);
    }

    private SettingsPack i(settings_pack.int_types t, int v) {
        return setInteger(t.swigValue(), v);
    }

    public SettingsPack activeDownloads(int v) {
        return i(settings_pack.int_types.active_downloads, v);
    }

    public SettingsPack activeSeeds(int v) {
        return i(settings_pack.int_types.active_seeds, v);
    }

    public SettingsPack activeLimit(int v) {
        return i(settings_pack.int_types.active_limit, v);
    }

    public SettingsPack maxPeerlistSize(int v) {
        return i(settings_pack.int_types.max_peerlist_size, v);
    }

    public SettingsPack connectionsLimit(int v) {
        return i(settings_pack.int_types.connections_limit, v);
    }

    public SettingsPack maxQueuedDiskBytes(int v) {
        return i(settings_pack.int_types.max_queued_disk_bytes, v);
    }

    public SettingsPack sendBufferWatermark(int v) {
        return i(settings_pack.int_types.send_buffer_watermark, v);
    }

    public SettingsPack cacheSize(int v) {
        return i(settings_pack.int_types.cache_size, v);
    }

    public SettingsPack tickInterval(int v) {
        return i(settings_pack.int_types.tick_interval, v);
    }

    public int tickInterval() {
        return getInteger(settings_pack.int_types.tick_interval.swigValue());
    }

    public SettingsPack inactivityTimeout(int v) {
        return i(settings_pack.int_types.inactivity_timeout, v);
    }

    public SettingsPack seedingOutgoingConnections(boolean v) {
        return setBoolean(settings_pack.bool_types.seeding_outgoing_connections.swigValue(), v);
    }
}
