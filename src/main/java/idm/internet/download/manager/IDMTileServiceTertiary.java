/*
 * Quick settings tile for slot 4. It reads its action from the stored int "tile_action_t", keeps
 * its info under "tile3info", and is labelled with the third string. The key's number is one less
 * than the slot.
 */
package idm.internet.download.manager;

import app.download.DbUtils2;
import app.download.QuickTileService;

import idm.clone.internet.download.manager.pro.R;

public class IDMTileServiceTertiary extends QuickTileService {
    @Override
    public int getActionId() {
        return DbUtils2.getPrefs(this).getInt("tile_action_t");
    }

    @Override
    public String getInfoKey() {
        return "tile3info";
    }

    @Override
    public CharSequence getLabel() {
        return getString(R.string.third);
    }

    @Override
    public int getSlot() {
        return 4;
    }
}
