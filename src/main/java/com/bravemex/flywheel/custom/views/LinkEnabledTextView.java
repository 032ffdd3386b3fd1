package com.bravemex.flywheel.custom.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.bravemex.flywheel.util.TextLinkClickListener;

import java.util.regex.Matcher;

/**
 * A TextView whose web links become clickable; a click hands the link text to the
 * TextLinkClickListener. Links react once the caller sets a LinkMovementMethod.
 */
public class LinkEnabledTextView extends TextView {

	private TextLinkClickListener listener;

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		this.listener = listener;
	}

	/** Shows text with each link in it made clickable. */
	public void gatherLinksForText(String text) {
		SpannableString spannable = new SpannableString(text);
		Matcher m = Patterns.WEB_URL.matcher(text);
		while (m.find()) {
			final String link = m.group();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (listener != null)
						listener.onTextLinkClick(widget, link);
				}
			}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(spannable);
	}
}
