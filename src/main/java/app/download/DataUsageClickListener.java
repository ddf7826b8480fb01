/*
 * Holds the values that a data-usage dialog's button handler needs. When a ChoiceDialog button is
 * clicked, it passes all of them, plus the clicked dialog and action, to the static
 * DataUsageDialog.onDialogButtonClick. It has no logic of its own: the constructor sets every
 * field once and onClick only reads them.
 */
package app.download;

import acr.browser.lightning.dialog.DataUsageDialog;

import android.widget.EditText;

import com.rengwuxian.materialedittext.ESwitch;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class DataUsageClickListener implements ChoiceDialog.OnDialogClickListener {
	public final DataUsageDialog dialog;
	/**
	 * The Atomic fields, the StringBuilder and the views are stored as references, so changes the
	 * handler makes to them are seen by whoever created this listener and by later clicks.
	 */
	public final AtomicBoolean atomicFlag;
	/**
	 * Plain booleans are copied when the listener is built, so later changes by the creator are
	 * not seen here.
	 */
	public final boolean flag;
	public final ESwitch switch1;
	public final ESwitch switch2;
	public final StringBuilder builder;
	public final AtomicReference reference;
	public final EditText text1;
	public final EditText text2;
	public final EditText text3;
	/**
	 * After switch1, switch2, builder and reference, the fields repeat a pattern of EditTexts, an
	 * AtomicInteger, a ConfigPayload and ESwitches, once per configuration.
	 */
	public final AtomicInteger count1;
	public final ConfigPayload config1;
	public final ESwitch switch3;
	public final ESwitch switch4;
	public final EditText text4;
	public final EditText text5;
	public final AtomicInteger count2;
	public final ConfigPayload config2;
	public final ESwitch switch5;
	public final EditText text6;
	public final EditText text7;
	public final AtomicInteger count3;
	public final ConfigPayload config3;
	public final ESwitch switch6;
	public final AtomicBoolean atomicFlag2;
	public final boolean flag2;
	public final ESwitch switch7;
	/**
	 * Arguments must come in the handler's own parameter order. Two same-typed arguments placed in
	 * swapped positions would still compile but would feed the wrong views to the handler.
	 */
	public DataUsageClickListener(final DataUsageDialog dialog, final AtomicBoolean atomicFlag, final boolean flag, final ESwitch switch1, final ESwitch switch2, final StringBuilder builder, final AtomicReference reference, final EditText text1, final EditText text2, final EditText text3, final AtomicInteger count1, final ConfigPayload config1, final ESwitch switch3, final ESwitch switch4, final EditText text4, final EditText text5, final AtomicInteger count2, final ConfigPayload config2, final ESwitch switch5, final EditText text6, final EditText text7, final AtomicInteger count3, final ConfigPayload config3, final ESwitch switch6, final AtomicBoolean atomicFlag2, final boolean flag2, final ESwitch switch7) {
		super();
		this.dialog = dialog;
		this.atomicFlag = atomicFlag;
		this.flag = flag;
		this.switch1 = switch1;
		this.switch2 = switch2;
		this.builder = builder;
		this.reference = reference;
		this.text1 = text1;
		this.text2 = text2;
		this.text3 = text3;
		this.count1 = count1;
		this.config1 = config1;
		this.switch3 = switch3;
		this.switch4 = switch4;
		this.text4 = text4;
		this.text5 = text5;
		this.count2 = count2;
		this.config2 = config2;
		this.switch5 = switch5;
		this.text6 = text6;
		this.text7 = text7;
		this.count3 = count3;
		this.config3 = config3;
		this.switch6 = switch6;
		this.atomicFlag2 = atomicFlag2;
		this.flag2 = flag2;
		this.switch7 = switch7;
	}
	@Override
	public final void onClick(final ChoiceDialog choiceDialog, final DialogAction action) {
		// The clicked dialog and action go last, after the stored fields, which keep their
		// constructor order.
		DataUsageDialog.onDialogButtonClick(this.dialog, this.atomicFlag, this.flag, this.switch1, this.switch2, this.builder, this.reference, this.text1, this.text2, this.text3, this.count1, this.config1, this.switch3, this.switch4, this.text4, this.text5, this.count2, this.config2, this.switch5, this.text6, this.text7, this.count3, this.config3, this.switch6, this.atomicFlag2, this.flag2, this.switch7, choiceDialog, action);
	}
}
