/*
 * A TextView that keeps its whole text underlined. At construction, and after every later text
 * change, it copies the current text into a SpannableString with one UnderlineSpan covering it all
 * and sets that back. A flag stops the change event caused by that set from starting the rewrite
 * again.
 */
package com.dorbetor.intecom.vtc.cusView;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewUnderline extends TextView {

    /**
     * True only while applySpannable is inside its own setText call; protected, so subclasses can
     * read it.
     */
    protected boolean updating = false;

    public TextViewUnderline(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init();
    }

    private void init(){
        this.addTextChangedListener(
            new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable e) {
                    applySpannable();
                }
            }
        );
        // Underlines text that layout attributes set during the super constructor, before the
        // watcher existed.
        applySpannable();
    }

    private SpannableString getSpannableString(){
        String sampleStr = this.getText().toString();
        SpannableString spanned = new SpannableString(sampleStr);
        // The span covers 0 to length, so all text is underlined; for empty text the span has zero
        // length and nothing shows.
        spanned.setSpan(new UnderlineSpan(), 0, sampleStr.length(), 0);

        return spanned;
    }

    private void applySpannable(){
        // Guards against re-entry, since setText triggers the text watcher again
        if (updating) {
            return;
        }
        updating = true;
        super.setText(getSpannableString(), BufferType.SPANNABLE);
        updating = false;
    }

}
