/*
 * Two-label switch inflated from a layout: the selected label gets a filled background and the
 * other turns transparent. It keeps two pieces of state. isChecked is false for the first label
 * and true for the second. status also allows -1 for neither, and in that state the middle label
 * is shown. Clicks and setChecked update both and notify the listener; setCheckedStatus changes
 * only status and the visuals, leaving isChecked and the listener untouched.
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

public class CustomSwitch extends LinearLayout implements View.OnClickListener {
	private View _componentView;
	private boolean isChecked;
	private TextView mFirstLabelTV;
	private TextView mSecondLabelTV,mMiddleTV;
	private OnSwitchChangeListner changeListner;
	private int firstColor, secondColor;
	/**
	 * Stays -1 until something selects a label, even though the constructor already fills the
	 * first label's background.
	 */
	private int status=-1;
	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		_componentView = LayoutInflater.from(context).inflate(
				R.layout.custom_switch, this);
		isChecked = false;
		mFirstLabelTV = (TextView)_componentView.findViewById(R.id.first_label);
		mSecondLabelTV = (TextView)_componentView.findViewById(R.id.second_label);
		mMiddleTV =(TextView)_componentView.findViewById(R.id.middle_label);
		// Labels and colours come from the CustomSwitch styleable attributes. A missing label
		// keeps the layout's text, and a missing colour defaults to #c4c4c4.
		TypedArray arr = context.obtainStyledAttributes(attrs,R.styleable.CustomSwitch);
		CharSequence firstLabel = arr.getString(R.styleable.CustomSwitch_firstLabel);
		CharSequence secondLabel = arr.getString(R.styleable.CustomSwitch_secondLabel);
		firstColor = arr.getColor(R.styleable.CustomSwitch_firstColor,Color.parseColor("#c4c4c4"));
		secondColor = arr.getColor(R.styleable.CustomSwitch_secondColor,Color.parseColor("#c4c4c4"));
		arr.recycle();
		if ( firstLabel != null)
		mFirstLabelTV.setText(firstLabel);
		if ( secondLabel != null )
		mSecondLabelTV.setText(secondLabel);
		mFirstLabelTV.setBackgroundResource(R.drawable.switch_fill);
		mFirstLabelTV.setOnClickListener(this);
		mSecondLabelTV.setOnClickListener(this);
		
	}

	public void setOnSwitchChangeListener(OnSwitchChangeListner listener) {
		this.changeListner = listener;
	}

	public interface OnSwitchChangeListner {
		public void onSwitchChange(boolean isChecked);
	}

	public boolean isChecked() {
		return isChecked;
	}
	
	/**
	 * Changes only whether the two labels respond to clicks; setChecked and setCheckedStatus still
	 * work from code.
	 */
	public void setEnable(boolean flag)
	{
	    mFirstLabelTV.setClickable(flag);
	    mSecondLabelTV.setClickable(flag);
	}

	/**
	 * Updates the visuals and status together, and notifies the listener even when the value has
	 * not changed.
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
		if (isChecked) {
			mSecondLabelTV.setBackgroundResource(R.drawable.switch_fill);
			mFirstLabelTV.setBackgroundColor(Color.TRANSPARENT);
			mMiddleTV.setVisibility(GONE);
			setCheckedStatus(1);
		} else {
			mFirstLabelTV.setBackgroundResource(R.drawable.switch_fill);
			mSecondLabelTV.setBackgroundColor(Color.TRANSPARENT);
			mMiddleTV.setVisibility(GONE);
			setCheckedStatus(0);
		}
		if (changeListner != null) {
			changeListner.onSwitchChange(isChecked);
		}
	}
	
	
	
	 public int getStatus() {
	        return status;
	    }
	 /**
	  * -1 clears both labels and shows the middle label; 0 selects the first label; any other
	  * value selects the second.
	  */
	 public void setCheckedStatus(int status) {
	        this.status = status;
	        if(status==-1){
	            mFirstLabelTV.setBackgroundColor(Color.TRANSPARENT);
	            mSecondLabelTV.setBackgroundColor(Color.TRANSPARENT);
	            mMiddleTV.setVisibility(VISIBLE);
	        }else if(status ==0){
	            mFirstLabelTV.setBackgroundResource(R.drawable.switch_fill);
	            mSecondLabelTV.setBackgroundColor(Color.TRANSPARENT);
	            mMiddleTV.setVisibility(GONE);
	        }else{
	            mSecondLabelTV.setBackgroundResource(R.drawable.switch_fill);
	            mFirstLabelTV.setBackgroundColor(Color.TRANSPARENT);
	            mMiddleTV.setVisibility(GONE);
	        }
	    }
	 
	/**
	 * Follows isChecked, not status, so in the -1 state it returns the first label's text.
	 */
	public String getSelectedText()
	{
		return !isChecked?mFirstLabelTV.getText().toString():mSecondLabelTV.getText().toString();
	}
	public void setTypeface(Typeface tf) {
		mFirstLabelTV.setTypeface(tf);
		mSecondLabelTV.setTypeface(tf);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. Clicking the label that is already selected still notifies the
		// listener.
		switch (v.getId()) {
		case R.id.first_label:
			isChecked = false;
			mFirstLabelTV.setBackgroundResource(R.drawable.switch_fill);
			mSecondLabelTV.setBackgroundColor(Color.TRANSPARENT);
			setCheckedStatus(0);
			break;
		case R.id.second_label:
			isChecked = true;
			mSecondLabelTV.setBackgroundResource(R.drawable.switch_fill);
			mFirstLabelTV.setBackgroundColor(Color.TRANSPARENT);
			setCheckedStatus(1);
			break;
		}
		if (changeListner != null) {
			changeListner.onSwitchChange(isChecked);
		}
	}

}
