/*
 * Quick settings tile for slot 3. It reads its action from the stored int "tile_action_s", keeps
 * its info under "tile2info", and is labelled with the secondary string. The key's number is one
 * less than the slot.
 */
package idm.internet.download.manager;

import app.download.DbUtils2;
import app.download.QuickTileService;

import idm.clone.internet.download.manager.pro.R;

public class IDMTileServiceSecondary extends QuickTileService {
    @Override
    public int getActionId() {
        return DbUtils2.getPrefs(this).getInt("tile_action_s");
    }

    @Override
    public String getInfoKey() {
        return "tile2info";
    }

    @Override
    public CharSequence getLabel() {
        return getString(R.string.secondary);
    }

    @Override
    public int getSlot() {
        return 3;
    }
}
