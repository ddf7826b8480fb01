/*
 * Support Fragment base class that plays the push-left slide transition after it starts another
 * activity. This applies to both plain starts and starts for a result. The transition is skipped
 * when the browser settings have animations turned off.
 */
package acr.browser.lightning.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.download.DownloadUtils;

import idm.clone.internet.download.manager.pro.R;

public class MyFragment extends Fragment {

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // The transition is overridden after super has started the activity, so it applies to that
        // launch. It is also skipped when the fragment is detached and getActivity is null.
        super.startActivity(intent, options);
        if (getActivity() != null && !DownloadUtils.getBrowserSettings(getActivity()).isAnimationDisabled())
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        if (getActivity() != null && !DownloadUtils.getBrowserSettings(getActivity()).isAnimationDisabled())
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
