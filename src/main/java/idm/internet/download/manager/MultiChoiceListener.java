package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.Sentiment;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles the confirm button of a multi-choice dialog. It maps the chosen dialog indices through
 * positionMap and passes the resulting positions to an ImportSettingsTask.
 */
public class MultiChoiceListener implements AppDialog.ButtonClickListener {
   public final StorageFile importFile;
   public final MainActivity activity;
   public final Map positionMap;

   public MultiChoiceListener(MainActivity activity, Map positionMap, StorageFile file) {
      this.activity = activity;
      this.positionMap = positionMap;
      this.importFile = file;
   }

   @Override
   public void onClick(final AppDialog dialog, Sentiment sentiment) {
      Integer[] array = dialog.getSelectedIndices();
      // A null or empty selection shows an error on top and leaves this dialog open, so nothing is
      // processed.
      if (array == null || array.length == 0) {
         AppDialog.Builder builder = new AppDialog.Builder(activity)
                 .title(activity.getString(R.string.title_error))
                 .content(activity.getString(R.string.no_option_selected))
                 .positiveText(activity.getString(R.string.close));
         builder.show();
         return;
      }
      dialog.dismiss();
      List<Integer> positions = new ArrayList<>(array.length);
      // map each selected index to its position
      for (int i = 0; i < array.length; i++) {
         // Positions keep the order of the selected indices. An index with no entry in positionMap
         // adds null.
         positions.add((Integer) positionMap.get(array[i]));
      }
      new ImportSettingsTask(this, activity, positions).execute();
   }
}
