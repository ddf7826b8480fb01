/*
 * Shows a bottom sheet asking whether a page may open a popup window. newInstance packs the
 * request into arguments. onCreate reads them back, finds the tab through the UIController
 * activity and takes that tab's pending create-window Message. The yes button, or confirming the
 * preview download dialog, marks the sheet open and passes the message to
 * UIController.onCreateWindow. Any other dismissal answers the message with a null WebView.
 * onDismiss always clears the tab's stored message. A user-set bottom margin and the sheet's peek
 * height are adjusted together through setBottomMargin and setPeekHeight.
 */
package acr.browser.lightning.bottomsheets;

import acr.browser.lightning.activity.WebSiteSettingsActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.view.LightningView;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import carbon.widget.CheckBox;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.download.DbUtils2;
import app.download.DialogCallback;
import app.download.IndexedRecord;
import app.download.MaterialDialog;
import app.download.RequestType;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadDialogs;

import javax.inject.Inject;

/**
 * A bottom sheet fragment asking whether a page may open a popup window
 */

public class PopupBottomSheet extends BottomSheetDialogFragment {
    public static final String TITLE_TEXT = "arg_title_text";
    public static final String TAB_ID = "arg_tab_id";
    public static final String SOURCE_URL = "arg_source_url";
    public static final String TARGET_URL = "arg_target_url";
    public static final String USER_AGENT = "arg_useragent";
    public static final String RESULT_MESSAGE_ID = "arg_result_msg_id";
    public static final String HIDE_SETTINGS = "arg_hide_settings";

    private CharSequence titleText;
    private int tabId;
    private String userAgent;
    private String sourceUrl;
    private String targetUrl;
    private String resultMsgId;
    /**
     * Null when the tab is not found in onCreate; in that case the yes button passes null to
     * onCreateWindow and no refusal is sent.
     */
    private Message resultMsg;
    /**
     * Set only by the yes handler. onDismiss reads it to decide whether to refuse the popup.
     */
    private boolean open = false;
    private boolean hideSettings = false;
    private LightningView lightningView;
    private boolean incognito;

    @Inject
    AdBlock mAdBlock;

    /**
     * Every value travels through the arguments Bundle, so onCreate can read it back after the
     * fragment is recreated.
     */
    public static PopupBottomSheet newInstance(int tabId, String sourceUrl, String targetUrl, String userAgent, CharSequence titleText, String resultMsgId, boolean hideSettings) {
        PopupBottomSheet f = new PopupBottomSheet();
        Bundle args = new Bundle();
        args.putCharSequence(TITLE_TEXT, titleText);
        args.putInt(TAB_ID, tabId);
        args.putString(SOURCE_URL, sourceUrl);
        args.putString(TARGET_URL, targetUrl);
        args.putString(USER_AGENT, userAgent);
        args.putString(RESULT_MESSAGE_ID, resultMsgId);
        args.putBoolean(HIDE_SETTINGS, hideSettings);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getAppComponent().inject(this);
        Bundle bundle = getArguments();
        titleText = bundle.getCharSequence(TITLE_TEXT);
        tabId = bundle.getInt(TAB_ID);
        sourceUrl = bundle.getString(SOURCE_URL);
        targetUrl = bundle.getString(TARGET_URL);
        userAgent = bundle.getString(USER_AGENT);
        resultMsgId = bundle.getString(RESULT_MESSAGE_ID);
        hideSettings = bundle.getBoolean(HIDE_SETTINGS);
        // The hosting activity must implement UIController, otherwise this cast throws.
        lightningView = ((UIController)getActivity()).getTabById(tabId);
        resultMsg = lightningView != null ? lightningView.consumeOnCreateWindowMessage(resultMsgId) : null;
        incognito = lightningView != null ? lightningView.isIncognito() : false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The peek height is set once the dialog is shown, when the sheet has a measured height;
        // expand is false, so the sheet's state is not forced.
        dialog.setOnShowListener(dialog1 -> setPeekHeight(dialog1, false));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottomsheet_popup, container, false);

        // On this first call the view has no layout params yet, so only the margin is set and the
        // peek height is left to the show listener.
        setBottomMargin(view);

        View header = view.findViewById(R.id.header);
        TextView title = view.findViewById(R.id.title);
        TextView message = view.findViewById(com.google.android.material.R.id.message);
        ImageView close = view.findViewById(R.id.close);
        ImageView settings = view.findViewById(R.id.settings);
        CheckBox closeTab = view.findViewById(R.id.closeCurrentTab);
        CheckBox openBg = view.findViewById(R.id.open_background);
        Button btnPreview = view.findViewById(R.id.btnPreview);

        Integer headerColor = DbUtils2.getPrefs(view.getContext()).getHeaderColor();
        Integer textColor = DbUtils2.getPrefs(view.getContext()).getTextColor();

        header.setBackgroundColor(headerColor != null ? headerColor : ContextCompat.getColor(view.getContext(), ((UIController)getActivity()).isDarkTheme() ? R.color.snackview_bg_color : R.color.primary));
        if (textColor != null) {
            title.setTextColor(textColor);
            settings.setColorFilter(textColor);
            close.setColorFilter(textColor);
        }

        title.setText(titleText);

        String domain = sourceUrl != null ? (sourceUrl.indexOf('/', 8) != -1 ? sourceUrl.substring(0, sourceUrl.indexOf('/', 8)) : sourceUrl) : "";
        CharSequence messageText;


        if (DbUtils2.getPrefs(view.getContext()).isWarPage()) {
            String url = DbUtils2.orDefault(targetUrl, "N/A");
            // With a truncate length of 20 and a 30-character URL, the first 20 characters plus
            // "…" are shown. A length of 0 or less, or one at least the URL length, shows the
            // whole URL.
            if (DbUtils2.getPrefs(view.getContext()).getTruncateLength() > 0 && DbUtils2.getPrefs(view.getContext()).getTruncateLength() < url.length())
                messageText = DbUtils2.getFormattedString(view.getContext(), R.string.war_page_popup_x, domain, TextUtils.concat(url.substring(0, DbUtils2.getPrefs(view.getContext()).getTruncateLength()), "…"));
            else messageText = DbUtils2.getFormattedString(view.getContext(), R.string.war_page_popup_x, domain, url);
        } else messageText = DbUtils2.getFormattedString(view.getContext(), R.string.war_page_popup, domain);
        message.setText(messageText);

        // The preference is looked up per source URL, with true as the default.
        openBg.setChecked(DbUtils2.getPrefs(view.getContext()).shouldOpenInBackground(sourceUrl, true));

        view.findViewById(R.id.bottom_margin).setOnClickListener(view1 -> {
            new MaterialDialog.MaterialDialogBuilder(getActivity()).
                    title(R.string.set_bottom_margin_dp).
                    cancelable(false).
                    inputType(InputType.TYPE_CLASS_NUMBER).
                    input("0", DbUtils2.getPrefs(getActivity()).getBottomMargin() >= 0 ? String.valueOf(DbUtils2.getPrefs(getActivity()).getBottomMargin()) : null, (dlg, str) -> {

                    }).
                    negativeText(R.string.action_cancel).
                    positiveText(R.string.action_set).
                    onPositive((dlg, which) -> {
                        // Unparseable input is stored as -1, which setBottomMargin treats like 0
                        // because only values above 0 add a margin.
                        DbUtils2.getPrefs(getActivity()).setBottomMargin(DbUtils2.parseInt(dlg.getInputField().getText(), -1), true);
                        setBottomMargin(view);
                    }).
                    show();

        });
        if (hideSettings) settings.setVisibility(View.GONE);
        else settings.setOnClickListener(view1 -> getActivity().startActivity(new Intent(getActivity(), WebSiteSettingsActivity.class)
                .putExtra("extra_domain", DbUtils2.getDomain(sourceUrl))
                .putExtra("ext_highlight_keys", new int[]{8}))
        );
        final View.OnClickListener dismissListener = v -> dismiss();
        // open is set before the call, so even if onCreateWindow throws, onDismiss will not also
        // send a refusal for the same message.
        final View.OnClickListener clickListener = v -> {
            open = true;
            UIController controller = (UIController) getActivity();
            try {
                controller.onCreateWindow(controller.getTabById(tabId), sourceUrl, resultMsg, closeTab.isChecked(), openBg.isChecked());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                DbUtils2.showError(getActivity(), throwable.getMessage());
            }
            // Dismissing through the shared listener triggers onDismiss, which then skips the
            // refusal because open is true.
            dismissListener.onClick(close);
        };

        view.findViewById(R.id.btnYes).setOnClickListener(clickListener);
        close.setOnClickListener(dismissListener);
        view.findViewById(R.id.btnNo).setOnClickListener(dismissListener);

        // Confirming the preview's download dialog runs the same handler as the yes button, so it
        // also opens the window and closes the sheet.
        if (TextUtils.isEmpty(targetUrl)) btnPreview.setVisibility(View.GONE);
        else btnPreview.setOnClickListener(v -> {
            DownloadDialogs.showDownloadDialog(getActivity(),
                    incognito,
                    targetUrl,
                    sourceUrl,
                    null,
                    userAgent,
                    null,
                    null, RequestType.other,
                    false, null, null, (DialogCallback<IndexedRecord>) ea -> clickListener.onClick(close),
                    true, lightningView != null ? lightningView.getDownloadListener() : null, mAdBlock, false, DbUtils2.getPrefs(getActivity()).useProxy());
        });

        return view;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Refusing means giving the transport a null WebView and sending the message back to its
        // target.
        if (!open) {
            if (resultMsg != null) {
                try {
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(null);
                    resultMsg.sendToTarget();
                } catch (Throwable throwable) {
                    DbUtils2.showError(getActivity(), throwable.getMessage());
                }
            }
        }
        try {
            if (lightningView != null) {
                // The tab's stored message and the reference to the tab are cleared on every
                // dismissal, opened or not.
                lightningView.setOnCreateWindowMessage(resultMsgId, null);
                lightningView = null;
            }
        } catch (Throwable ignored) {

        }
    }

    private void setBottomMargin(View view) {
        try {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (DbUtils2.getPrefs(getActivity()).getBottomMargin() > 0) {
                // The margin is capped at the screen height minus 70dp. For example, 1000dp at
                // density 2 on a 2000px screen gives min(2000, 2000 - 140) = 1860px.
                int margin = Math.min(DbUtils2.dpToPx(DbUtils2.getPrefs(getActivity()).getBottomMargin()), Resources.getSystem().getDisplayMetrics().heightPixels - DbUtils2.dpToPx(70.0F));
                if (params == null) {
                    params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, margin);
                    view.setLayoutParams(params);
                } else if (params.bottomMargin != margin) {
                    params.setMargins(0, 0, 0, margin);
                    view.setLayoutParams(params);
                    setPeekHeight(getDialog(), true);
                }
            } else {
                // A preference of 0 or -1 removes an existing nonzero margin; it does nothing when
                // the margin is already 0.
                if (params != null && params.bottomMargin != 0) {
                    params.setMargins(0, 0, 0, 0);
                    view.setLayoutParams(params);
                    setPeekHeight(getDialog(), true);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * A null or non-BottomSheetDialog dialog is ignored. Otherwise the peek height becomes the
     * sheet container's current measured height, with the bottom gesture inset not added to it.
     */
    private void setPeekHeight(DialogInterface dialog, boolean expand) {
        try {
            if (dialog instanceof BottomSheetDialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<?> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    bottomSheetBehavior.setGestureInsetBottomIgnored(true);
                    bottomSheetBehavior.setPeekHeight(bottomSheet.getMeasuredHeight());
                    if (expand) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
