/*
 * Lists font choices in a single-choice dialog and draws each label in the font it names, so the
 * row previews that font. The constructor takes two parallel arrays, labels and font family names,
 * plus the index of the current choice. getView pairs the arrays by position, applies the font,
 * and tints the check mark of the selected row with the accent color preference.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.widget.CheckedTextViewCompat;

import app.LayoutIds;

import app.core.AppHelper;

public class FontChoiceAdapter extends ArrayAdapter<CharSequence> {
    private final String[] fontNames;
    private final int selectedIndex;

    public FontChoiceAdapter(Context context, CharSequence[] labels, String[] fontNames, int selectedIndex) {
        // ArrayAdapter keeps the platform single-choice layout for any view it builds itself, such
        // as drop-down views. getView below inflates LayoutIds.fontChoiceRow instead.
        super(context, android.R.layout.select_dialog_singlechoice, labels);
        this.fontNames = fontNames;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(LayoutIds.fontChoiceRow, parent, false);
        }

        TextView textView = view.findViewById(android.R.id.text1);
        if (textView != null) {
            CharSequence label = getItem(position);
            if (label != null) {
                textView.setText(label);
            }
            // Apply the target font to the row so the label is previewed in that font
            if (fontNames != null && position < fontNames.length) {
                String fontName = fontNames[position];
                // A null name or the literal "default" maps to Typeface.DEFAULT. Any other value
                // is used as a family name with the NORMAL style.
                if (fontName == null || fontName.equals("default")) {
                    textView.setTypeface(Typeface.DEFAULT);
                } else {
                    textView.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
                }
            }

            // Tint the selected row with the accent color and clear the tint on the others
            if (view instanceof CheckedTextView) {
                CheckedTextView checkedTextView = (CheckedTextView) view;
                // The tint has to be cleared on every other row because convertView may be a
                // recycled row that was the selected one. Only the tint changes here; the check
                // state itself is not set.
                if (position == selectedIndex) {
                    // This is the same color preference key that MessageAdapter reads for its link
                    // color.
                    int accentColor = AppHelper.INSTANCE.getColorPref(getContext(), "cfundiciViniese");
                    ColorStateList tint = ColorStateList.valueOf(accentColor);
                    CheckedTextViewCompat.setCheckMarkTintList(checkedTextView, tint);
                } else {
                    CheckedTextViewCompat.setCheckMarkTintList(checkedTextView, null);
                }
            }
        }

        return view;
    }
}
