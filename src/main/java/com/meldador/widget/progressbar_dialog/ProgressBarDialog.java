package com.meldador.widget.progressbar_dialog;

import android.app.Dialog;
import android.content.Context;

import com.meldador.R;

/**
 * The waiting dialog the screens show while a request runs.
 */
public class ProgressBarDialog extends Dialog {

	public ProgressBarDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Builds the dialog in the "dialog" style with the progressbar_dialog layout; the caller
		 * shows it.
		 */
		public ProgressBarDialog create() {
			ProgressBarDialog dialog = new ProgressBarDialog(context, R.style.dialog);
			dialog.setContentView(R.layout.progressbar_dialog);
			return dialog;
		}
	}
}
