/*
 * A preference that shows an FAQ dialog whose text is rendered from an HTML raw resource; the
 * dialog's negative button opens the website link.
 */
package com.talnezo.batterypro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talnezo.addon.AddonUtils;
import com.talnezo.batterypro.AppLinks;
import com.talnezo.batterypro.R;

public class FaqDialogPreference extends DialogPreference {
	public FaqDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Super handles the normal dialog result first; the negative button also serves as a link
		// to the website.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, AppLinks.websiteUri));
		}
	}

	@Override
	protected View onCreateDialogView() {
		// Set before super inflates the dialog view, because super reads this layout resource.
		setDialogLayoutResource(R.layout.faq_dialog);
		View dialog = super.onCreateDialogView();
		((TextView) dialog.findViewById(R.id.faq_content)).setText(AddonUtils
				.fromHtmlResource(getContext().getResources(), R.raw.faq));
		return dialog;
	}
}
