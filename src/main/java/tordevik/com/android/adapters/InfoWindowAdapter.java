/*
 * Supplies one custom map info window for markers whose tag is an InfoWindowLocation. The
 * constructor inflates a single view, looks up its children and sets their fonts once. Every
 * info-window request then refills that same view: title, icon and subtitle, with the arrow and
 * body tinted in the location's color. Both the window and contents callbacks return this view, or
 * null when the marker has no tag.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import tordevik.com.android.R;
import tordevik.com.android.models.InfoWindowLocation;
import tordevik.com.android.utils.Utils;

public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final View mWindow;
    private LinearLayout mBodyLayout;
    private TextView mTitleTextView;
    private TextView mTimeLocationTextView;
    private ImageView mArrowIcon;
    private ImageView mInfoWindowIcon;
    private Context mContext;

    public InfoWindowAdapter(Context context) {
        this.mContext = context;
        mWindow = LayoutInflater.from(context).inflate(R.layout.info_window, null);
        mTitleTextView = mWindow.findViewById(R.id.description_tv);
        mTimeLocationTextView = mWindow.findViewById(R.id.time_location_tv);
        mInfoWindowIcon = mWindow.findViewById(R.id.info_window_ic);
        mArrowIcon = mWindow.findViewById(R.id.info_window_arrow_ic);
        mBodyLayout = mWindow.findViewById(R.id.info_window_body);

        setFonts();
    }

    private void setFonts() {
        mTitleTextView.setTypeface(Utils.getTypeFace(mContext, Utils.Fonts.avenir_book));
        mTimeLocationTextView.setTypeface(Utils.getTypeFace(mContext, Utils.Fonts.avenir_book));
    }

    /**
     * Fills the shared view from the marker's tag. It returns false without touching the view when
     * the tag is null, and both callbacks use that to return null.
     */
    private boolean rendowWindowText(Marker marker) {

        InfoWindowLocation locationInfo = (InfoWindowLocation) marker.getTag();
        if (locationInfo == null) {
            return false;
        }

        if (locationInfo.getType() != InfoWindowLocation.TYPE.TRACK) {
            mTitleTextView.setText(locationInfo.getTitle());
            mInfoWindowIcon.setImageDrawable(locationInfo.getImage());
            mTitleTextView.setVisibility(View.VISIBLE);
            mInfoWindowIcon.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = mBodyLayout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mBodyLayout.setLayoutParams(layoutParams);
        } else {
            mTitleTextView.setVisibility(View.GONE);
            mInfoWindowIcon.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = mBodyLayout.getLayoutParams();
            layoutParams.height = 60;
            mBodyLayout.setLayoutParams(layoutParams);

        }


        mTimeLocationTextView.setText(locationInfo.getSubtitle());
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.arrow_info_window);
        // mutate() gives this drawable its own state, so the MULTIPLY filter tints only this arrow
        // and not every other use of the same resource.
        drawable.mutate().setColorFilter(locationInfo.getColor(), PorterDuff.Mode.MULTIPLY);
        mArrowIcon.setImageDrawable(drawable);
        // The body background gets the same tint so the arrow and the body match.
        drawable = mBodyLayout.getBackground();
        drawable.mutate().setColorFilter(locationInfo.getColor(), PorterDuff.Mode.MULTIPLY);
        mBodyLayout.setBackground(drawable);
        return true;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map fall back to getInfoContents and then to its default
        // window.
        if (rendowWindowText(marker)) {
            return mWindow;
        }
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        if (rendowWindowText(marker)) {
            return mWindow;
        }
        return null;
    }
}
