/*
 * Quick settings tile for slot 5. It reads its action from the stored int "tile_action_q", keeps
 * its info under "tile4info", and is labelled with the fourth string. The key's number is one less
 * than the slot.
 */
package idm.internet.download.manager;

import app.download.DbUtils2;
import app.download.QuickTileService;

import idm.clone.internet.download.manager.pro.R;

public class IDMTileServiceQuaternary extends QuickTileService {
    @Override
    public int getActionId() {
        return DbUtils2.getPrefs(this).getInt("tile_action_q");
    }

    @Override
    public String getInfoKey() {
        return "tile4info";
    }

    @Override
    public CharSequence getLabel() {
        return getString(R.string.fourth);
    }

    @Override
    public int getSlot() {
        return 5;
    }
}
