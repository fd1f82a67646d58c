package pt.cytafen.waterpoints.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 *
 * Auxiliary cleass to create a button with a link style (with underline)
 *
 */
public class LinkButton extends AppCompatButton {
    /**
     * Code and XML inflation both need these constructors.
     */
    public LinkButton(Context context) {
        super(context);
    }

    public LinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the text, underlined
     * @param text: The text to be displayed
     * @param type: The type
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Runs for every setText call, including text set from XML, so the button never shows
        // plain text.
        SpannableString content = new SpannableString(text);
        // The span runs from 0 to the full length, so the whole text is underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        super.setText(content, type);
    }
}
