/*
 * Wraps toolbar_layout, which holds a title, a menu icon, a "next" text button and an edit icon.
 * Screens set their text, icons, rotation and visibility, and one click listener serves all three
 * buttons.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.fonts.AppFonts;

public class ToolBarView extends RelativeLayout {

    private TextView titleTV, nextTV;
    private ImageView menuIcon, editIV;

    private View contentView;

    /**
     * The layout must be inflated with this as root before the findViewById calls, which search
     * this view's children.
     */
    public ToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentView = LayoutInflater.from(context).inflate(R.layout.toolbar_layout, this);
        titleTV = (TextView) findViewById(R.id.toolbar_title);
        menuIcon = (ImageView) findViewById(R.id.menu_iv);
        nextTV = (TextView) findViewById(R.id.next);
        editIV = (ImageView) findViewById(R.id.edit);
        titleTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_HEAVY));
    }

    public void setTitle(String str) {
       // The title is always shown in upper case.
       titleTV.setText(str.toUpperCase());
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
     */
    public void showNextButton(boolean flag) {
        if(flag) {
            nextTV.setVisibility(VISIBLE);
        } else {
            nextTV.setVisibility(GONE);
        }
    }

    public void showEditButton(boolean flag) {
        if(flag) {
            editIV.setVisibility(VISIBLE);
        } else {
            editIV.setVisibility(GONE);
        }
    }

    public void setNextText(String name) {
        nextTV.setText(name);
    }

    /**
     * Sets the background, so the icon sits behind any next text.
     */
    public void setNextIcon(int iconID) {
        nextTV.setBackgroundResource(iconID);
    }

    public void setEditIcon(int iconID) {
        editIV.setImageResource(iconID);
    }

    public void setMenuIcon(int iconID) {
        menuIcon.setImageResource(iconID);
    }

    public void setMenuRotation(int rotation) {
        menuIcon.setRotation(rotation);
    }

    /**
     * The listener goes to the three children, not to the toolbar itself, so it must tell them
     * apart by view id. Clicks elsewhere on the bar never reach it.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        menuIcon.setOnClickListener(onClickListener);
        nextTV.setOnClickListener(onClickListener);
        editIV.setOnClickListener(onClickListener);
    }
}
