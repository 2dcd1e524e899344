/*
 * Lets the user edit the text value of a form-field annotation in a small dialog holding one
 * EditText and an OK button. The constructor builds the layout and then sets up the input from the
 * field. Numeric fields get a numeric key listener. Multi-line fields get five lines, and the
 * others get a Done action. The field's current value is preloaded. The OK button, the IME Done
 * action and the Enter key (single-line only) all go through saveAndDismiss. That method writes
 * the text back with annotation.tb().setValue and closes the dialog. A PDFException is passed to
 * f.b together with the viewer's activity.
 */
package com.solvalio.viewer.d;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.TextField.FormatType;
import com.solvalio.android.pdf.form.b.j;
import com.solvalio.notes.javascript.DateTimeField.JSFormatType;
import com.solvalio.viewer.b.f;

public class AnnotationTextDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener
{
	private com.solvalio.android.pdf.annotations.b.c annotation;
	private EditText editText;
	private Button okButton;
	private com.solvalio.notes.views.annotcomps.b.e annotationComp;

	public AnnotationTextDialog(Context context, com.solvalio.android.pdf.annotations.b.c annot, com.solvalio.notes.views.annotcomps.b.e annotationComp)
	{
		super(context);
		// Tapping outside cancels without saving, because only saveAndDismiss writes the value
		// back.
		setCanceledOnTouchOutside(true);
		this.annotationComp = annotationComp;

		// We'll define our own contents so no Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// createContentView assigns editText and okButton, which every later line depends on.
		// Android also requires requestWindowFeature to run before setContentView.
		setContentView(createContentView(context));

		annotation = annot;
		// A NUMERIC format type gets DigitsKeyListener(true, true), which accepts a sign and a
		// decimal point. A NUMERIC JavaScript format only switches to the phone keyboard when a JS
		// handler is present.
		if (((j) annotation.getField()).getFormatType() == FormatType.NUMERIC){
			editText.setKeyListener(new DigitsKeyListener(true, true));
		}else if (((j) annot.getField()).getJSFormat().equals(JSFormatType.NUMERIC)) {
			if (annot.tb().p().l().getJSHandler()!=null) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
		}
		editText.setOnKeyListener(this);
		editText.setOnEditorActionListener(this);
		editText.addTextChangedListener(new e(editText, this.annotationComp));

		// In multi-line mode Enter inserts a newline. Single-line mode instead relies on
		// IME_ACTION_DONE, which onEditorAction turns into a save.
		if (annotation.isMultiLine()) {
			editText.setSingleLine(false);
			editText.setLines(5);
		} else {
			editText.setSingleLine(true);
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// The stored value is appended only when f.c returns false for it, so otherwise the field
		// starts empty.
		if (!f.c(annotation.tb().getValue())) {
			editText.getText().append(annotation.tb().getValue());
		}

		// Schedule the soft keyboard to show after EditText appears so the Transition is smooth
		editText.post(new Runnable() {

			@Override
			public void run() {
				// Posting the request defers it until editText is attached. The input method
				// service comes from the viewer's activity, not from the dialog's context.
				InputMethodManager inputManager = (InputMethodManager) AnnotationTextDialog.this.annotationComp.getViewer().getActivity().
						getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
			}
		});
		okButton.setOnClickListener(this);

	}

	private View createContentView(Context context)
	{
		// ms is used as the padding of both the text field and the OK button.
		int ms = (int)f.c(5, context);

		editText = new EditText(context);
		editText.setPadding(ms, ms, ms, 0);
		editText.setGravity(Gravity.TOP);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// setEms(15) makes the wrap-content text field roughly fifteen characters wide.
		editText.setEms(15);
		editText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		okButton = new Button(context);
		okButton.setText(context.getResources().getString(android.R.string.ok));
		okButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		okButton.setPadding(ms, 0, ms, 0);

		LinearLayout llLayout = new LinearLayout(context);
		llLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		llLayout.setOrientation(LinearLayout.VERTICAL);
		llLayout.addView(editText);
		llLayout.addView(okButton);

		return llLayout;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v)
	{
		// Only okButton is given this listener, at the end of the constructor.
		if (v.equals(okButton)) {
			saveAndDismiss();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Multi-line fields return false here, so the editor keeps its default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE && !annotation.isMultiLine()) {
			saveAndDismiss();
			return true;
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Only ACTION_DOWN is checked, so one Enter press saves once rather than again on key-up.
		// In multi-line mode Enter falls through and adds a newline.
		if (event.getAction() == KeyEvent.ACTION_DOWN && !annotation.isMultiLine()) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				saveAndDismiss();
				return true;
			}
		}
		return false;
	}

	private void saveAndDismiss()
	{
		// If setValue throws, the error is shown but the dialog still closes, and the typed text
		// is lost.
		saveValue();
		dismiss();
	}

	private void saveValue()
	{
		try {
			annotation.tb().setValue(editText.getText().toString());
		} catch (PDFException e) {
			f.b(annotationComp.getViewer().getActivity(), e);
		}
	}
}
