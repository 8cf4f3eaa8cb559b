/*
 * A three-label segmented switch in which each label is a clickable TextView. The selected label
 * gets the switch_fill background and the other two turn transparent, while selectedPosition (0, 1
 * or 2) records which one is selected. Label text comes from XML attributes. A tap and
 * setSelectedPosition both update the highlight and then notify the optional OnSwitchChangeListner
 * with the new position.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tordevik.com.android.R;

public class TriToggleSwitch extends LinearLayout implements View.OnClickListener {
    private View _componentView;
    private TextView mFirstLabelTV;
    private TextView mSecondLabelTV;
    private TextView mThirdLabelTV;
    private int firstColor, secondColor, thirdColor;
    private OnSwitchChangeListner changeListner;
    /**
     * Index of the highlighted label. It starts at 0 to match the first label's initial fill.
     */
    private int selectedPosition;

    public TriToggleSwitch(Context context, AttributeSet attrs ) {
        super(context,attrs);
        _componentView = LayoutInflater.from(context).inflate(R.layout.tri_switch, this);
        selectedPosition = 0;
        mFirstLabelTV = (TextView) _componentView.findViewById(R.id.first_label);
        mSecondLabelTV = (TextView) _componentView.findViewById(R.id.second_label);
        mThirdLabelTV = (TextView) _componentView.findViewById(R.id.third_label);

        // Attributes are read first and the TypedArray is recycled before the results are used.
        // Each color falls back to the same literal when its attribute is unset.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TriToggleSwitch);
        CharSequence firstLabel = arr.getString(R.styleable.TriToggleSwitch_firstLabel);
        CharSequence secondLabel = arr.getString(R.styleable.TriToggleSwitch_secondLabel);
        CharSequence thirdLabel = arr.getString(R.styleable.TriToggleSwitch_thirdLabel);

        firstColor = arr.getColor(R.styleable.TriToggleSwitch_firstColor, Color.parseColor("#c4c4c4"));
        secondColor = arr.getColor(R.styleable.TriToggleSwitch_secondColor, Color.parseColor("#c4c4c4"));
        thirdColor = arr.getColor(R.styleable.TriToggleSwitch_thirdColor, Color.parseColor("#c4c4c4"));
        arr.recycle();

        // A label with no attribute keeps the text from the tri_switch layout.
        if (firstLabel != null) {
            mFirstLabelTV.setText(firstLabel);
        }
        if (secondLabel != null) {
            mSecondLabelTV.setText(secondLabel);
        }
        if (thirdLabel != null) {
            mThirdLabelTV.setText(thirdLabel);
        }
        mFirstLabelTV.setBackgroundResource(R.drawable.switch_fill);
        // This view is the single listener for all three labels, and onClick tells them apart by
        // id. No change is reported during construction.
        mFirstLabelTV.setOnClickListener(this);
        mSecondLabelTV.setOnClickListener(this);
        mThirdLabelTV.setOnClickListener(this);
    }

    public void setOnSwitchChangeListener(OnSwitchChangeListner l) {
        changeListner = l;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Values outside 0..2 are still stored and passed to the listener, but no highlight changes
     * and getSelectedText then returns "". The listener is called even when pos equals the current
     * position.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        switch (selectedPosition) {
            case 0:
                mFirstLabelTV.setBackgroundResource(R.drawable.switch_fill);
                mSecondLabelTV.setBackgroundColor(Color.TRANSPARENT);
                mThirdLabelTV.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 1:
                mSecondLabelTV.setBackgroundResource(R.drawable.switch_fill);
                mFirstLabelTV.setBackgroundColor(Color.TRANSPARENT);
                mThirdLabelTV.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 2:
                mThirdLabelTV.setBackgroundResource(R.drawable.switch_fill);
                mFirstLabelTV.setBackgroundColor(Color.TRANSPARENT);
                mSecondLabelTV.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        if (changeListner != null) {
            changeListner.onSwitchChange(selectedPosition);
        }
    }

    /**
     * Reads the selected label's current text; an out-of-range position gives "".
     */
    public String getSelectedText() {
        String text = "";
        switch (selectedPosition) {
            case 0:
                text = mFirstLabelTV.getText().toString();
                break;
            case 1:
                text = mSecondLabelTV.getText().toString();
                break;
            case 2:
                text = mThirdLabelTV.getText().toString();
                break;
        }
        return text;
    }

    public void setTypeface(Typeface tf) {
        mFirstLabelTV.setTypeface(tf);
        mSecondLabelTV.setTypeface(tf);
        mThirdLabelTV.setTypeface(tf);
    }

    /**
     * Receives 0, 1 or 2 after each tap, or whatever value setSelectedPosition was given.
     */
    public interface OnSwitchChangeListner {
        void onSwitchChange(int position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_label:
                selectedPosition = 0;
                mFirstLabelTV.setBackgroundResource(R.drawable.switch_fill);
                mSecondLabelTV.setBackgroundColor(Color.TRANSPARENT);
                mThirdLabelTV.setBackgroundColor(Color.TRANSPARENT);
                break;
            case R.id.second_label:
                selectedPosition = 1;
                mSecondLabelTV.setBackgroundResource(R.drawable.switch_fill);
                mFirstLabelTV.setBackgroundColor(Color.TRANSPARENT);
                mThirdLabelTV.setBackgroundColor(Color.TRANSPARENT);
                break;
            case R.id.third_label:
                selectedPosition = 2;
                mThirdLabelTV.setBackgroundResource(R.drawable.switch_fill);
                mFirstLabelTV.setBackgroundColor(Color.TRANSPARENT);
                mSecondLabelTV.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        if (changeListner != null) {
            changeListner.onSwitchChange(selectedPosition);
        }
    }
}
