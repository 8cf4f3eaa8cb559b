package tordevik.com.android.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Keeps a number field in the form "25.50": the digits typed are read as hundredths, so typing
 * 2, 5, 5, 0 gives 0.02, 0.25, 2.55, 25.50.
 */
public class MoneyTextWatcher implements TextWatcher {

    private final EditText editText;

    public MoneyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String digits = editable.toString().replaceAll("[^0-9]", "");
        if (digits.isEmpty())
            return;
        String formatted = String.format(Locale.US, "%.2f", new BigDecimal(digits).movePointLeft(2));
        if (formatted.equals(editable.toString()))
            return;
        editText.removeTextChangedListener(this);
        editText.setText(formatted);
        editText.setSelection(formatted.length());
        editText.addTextChangedListener(this);
    }
}
