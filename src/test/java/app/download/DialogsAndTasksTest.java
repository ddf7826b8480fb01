package app.download;

import android.app.Activity;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialogs, the background tasks and the widgets, through their own code. */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndTasksTest {

    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void dialogShowsItsTextsAndCallsThePositiveButton() {
        Activity activity = activity();
        AtomicReference<Object> got = new AtomicReference<>();
        MaterialDialog dialog = new MaterialDialog.MaterialDialogBuilder(activity)
                .title("Confirm")
                .content("Delete the record?")
                .positiveText("Yes")
                .negativeText("No")
                .onPositive((d, which) -> got.set(which))
                .show();
        assertTrue(dialog.isShowing());
        assertEquals("Confirm", dialog.getTitleView().getText().toString());
        assertEquals("Delete the record?", dialog.getContentView().getText().toString());
        assertEquals("Yes", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, dialog.getActionButton(Sentiment.NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getActionButton(DialogButton.NEUTRAL).getVisibility());
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        assertSame(Sentiment.POSITIVE, got.get());
        assertFalse(dialog.isShowing());
        assertTrue(dialog.isDismissed());

        // A Callback given as the dismiss listener gets the button and the dismissal.
        List<String> calls = new ArrayList<>();
        MaterialDialog withCallback = new MaterialDialog.Builder(activity)
                .content("Allow?")
                .positiveText("Yes")
                .onDismiss(new MaterialDialog.Callback() {
                    @Override
                    public void onPositive(MaterialDialog d) {
                        calls.add("positive");
                    }

                    @Override
                    public void onDismiss(android.content.DialogInterface d) {
                        calls.add("dismiss");
                    }
                })
                .show();
        withCallback.getActionButton(Sentiment.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("positive", "dismiss"), calls);
    }

    @Test
    public void inputAndSingleChoiceReachTheirCallbacks() {
        Activity activity = activity();
        AtomicReference<CharSequence> input = new AtomicReference<>();
        MaterialDialog prompt = new AppDialog.Builder(activity)
                .title("Add")
                .input("Website", "", false, (d, text) -> input.set(text.toString()))
                .positiveText("Add")
                .show();
        // An empty input can't be confirmed.
        assertFalse(prompt.getActionButton(Sentiment.POSITIVE).isEnabled());
        prompt.getInputEditText().setText("example.com");
        assertTrue(prompt.getActionButton(Sentiment.POSITIVE).isEnabled());
        prompt.getActionButton(Sentiment.POSITIVE).performClick();
        assertEquals("example.com", input.get());

        AtomicReference<Integer> chosen = new AtomicReference<>();
        MaterialDialog list = new MaterialDialog.Builder(activity)
                .items("Date", "Name", "Size")
                .itemsCallbackSingleChoice(0, (d, v, which, text) -> {
                    chosen.set(which);
                    return true;
                })
                .positiveText("OK")
                .show();
        ListView listView = list.getListView();
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(2);
        assertEquals(2, list.getSelectedIndex());
        View row = listView.getAdapter().getView(2, null, listView);
        assertTrue(((android.widget.RadioButton) row.findViewById(idm.clone.internet.download.manager.pro.R.id.inboxCompoundButton)).isChecked());
        list.getActionButton(Sentiment.POSITIVE).performClick();
        assertEquals(Integer.valueOf(2), chosen.get());
    }

    @Test
    public void taskRunsOffTheMainThreadAndReportsOnIt() throws Exception {
        Activity activity = activity();
        MaterialDialog host = new MaterialDialog.MaterialDialogBuilder(activity).title("Working").show();
        List<String> steps = new ArrayList<>();
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicBoolean cancelableWhileRunning = new AtomicBoolean(true);
        new BackgroundTask3<String>(host) {
            @Override
            public void onPreExecute() {
                steps.add("pre");
            }

            @Override
            public String doInBackground() {
                worker.set(Thread.currentThread());
                return "done";
            }

            @Override
            public void onPostExecute(String result) {
                steps.add("post:" + result);
                assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            }

            @Override
            public void onSuccess2(String result) {
                steps.add("success:" + result);
            }
        }.execute();
        // Back and outside taps are off while the task runs in the dialog.
        assertFalse(shadowOf(host).isCancelable());
        long end = System.currentTimeMillis() + 5000;
        while (steps.size() < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of("pre", "post:done", "success:done"), steps);
        assertNotNull(worker.get());
        assertNotEquals(Looper.getMainLooper().getThread(), worker.get());
        assertTrue(shadowOf(host).isCancelable());
    }

    @Test
    public void dialogTaskShowsItsProgressDialogWhileItRuns() throws Exception {
        Activity activity = activity();
        AtomicBoolean showingDuringWork = new AtomicBoolean();
        AtomicBoolean posted = new AtomicBoolean();
        DialogAsyncTask task = new DialogAsyncTask(activity) {
            @Override
            public Void doInBackground() {
                showingDuringWork.set(getDialog().isShowing());
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                posted.set(true);
            }
        };
        task.execute();
        assertTrue(task.getDialog().isShowing());
        long end = System.currentTimeMillis() + 5000;
        while (!posted.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(showingDuringWork.get());
        assertTrue(posted.get());
        assertFalse(task.getDialog().isShowing());
    }

    @Test
    public void widgetsTellProgrammaticChangesFromTheUsers() {
        Activity activity = activity();
        carbon.widget.CheckBox box = new carbon.widget.CheckBox(activity);
        List<Boolean> seen = new ArrayList<>();
        box.setOnCheckedChangeListener((b, checked) -> seen.add(box.isCheckedProgrammatically()));
        box.setCheckedProgrammatically(true);
        box.setChecked(false);
        assertEquals(List.of(true, false), seen);

        MaterialEditText edit = new MaterialEditText(activity);
        List<Boolean> typed = new ArrayList<>();
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                typed.add(edit.\u06e6\u06d7\u06e0());
            }
        });
        edit.setTextProgrammatically("a.mp4");
        edit.setText("b.mp4");
        assertEquals(List.of(true, false), typed);
        assertTrue(edit.getMaxCharacters() >= 0);

        com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner spinner =
                new com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner(activity);
        spinner.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"Normal", "Medium", "High"}));
        spinner.setSelectedIndexAndText(2);
        assertEquals(2, spinner.getSelectedIndex());
        assertEquals("High", spinner.getText().toString());
    }
}
