/*
 * Builds an AlertDialog around a single-line EditText configured from the public fields, which
 * must be set before show is called. After the dialog is shown, the positive button's click
 * handler is replaced, so the listener's answer decides whether the dialog closes; cancel closes
 * it as usual. CoordinatesInputFilter can be assigned to inputFilter to limit typing to the
 * characters used in coordinates.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for one line of text. The listener gets the text on OK; its answer false keeps the dialog
 * open.
 */
public final class NameInputDialog {
    public interface TextSubmitListener {
        boolean onTextSubmit(String text);
    }

    /**
     * Lets through only what coordinates are typed with: digits, sign, decimal point, comma,
     * colon and space.
     */
    public static final class CoordinatesInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Collects only the allowed characters from the inserted range.
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isDigit(c) || "+-.,: ".indexOf(c) >= 0) {
                    kept.append(c);
                }
            }
            // Returning null accepts the insert unchanged; otherwise the kept text replaces it,
            // e.g. pasting "12a,3" inserts "12,3", and an insert with no allowed characters
            // inserts nothing.
            return kept.length() == end - start ? null : kept;
        }
    }

    private final Context context;
    private final TextSubmitListener listener;
    /**
     * A value of 0 means no title or no hint is set.
     */
    public int titleRes;
    public int hintRes;
    public String initialText;
    public InputFilter inputFilter;

    public NameInputDialog(Context context, TextSubmitListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        final EditText editText = new EditText(context);
        editText.setId(android.R.id.edit);
        editText.setSingleLine(true);
        if (hintRes != 0) {
            editText.setHint(hintRes);
        }
        if (inputFilter != null) {
            editText.setFilters(new InputFilter[] {inputFilter});
        }
        if (initialText != null) {
            editText.setText(initialText);
            // Places the cursor after the initial text.
            editText.setSelection(editText.length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        // The buttons exist only once the dialog is shown, so the click handler can be swapped
        // only from this point on.
        final AlertDialog dialog = builder.show();
        // Replaces the button's own handler, which would always close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener.onTextSubmit(editText.getText().toString())) {
                    dialog.dismiss();
                }
            }
        });
    }
}
