/*
 * Quick settings tile for slot 2. It reads its action from the stored int "tile_action_p", keeps
 * its info under "tile1info", and is labelled with the primary string. The key's number is one
 * less than the slot.
 */
package idm.internet.download.manager;

import app.download.DbUtils2;
import app.download.QuickTileService;

import idm.clone.internet.download.manager.pro.R;

public class IDMTileServicePrimary extends QuickTileService {
    @Override
    public int getActionId() {
        return DbUtils2.getPrefs(this).getInt("tile_action_p");
    }

    @Override
    public String getInfoKey() {
        return "tile1info";
    }

    @Override
    public CharSequence getLabel() {
        return getString(R.string.primary);
    }

    @Override
    public int getSlot() {
        return 2;
    }
}
