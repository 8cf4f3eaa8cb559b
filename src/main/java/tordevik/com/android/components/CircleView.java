/*
 * Compound view that inflates a circle layout and shows a large data string above a smaller label.
 * Each text has its own typeface and both share one text colour, on a circular GradientDrawable
 * background tinted by the caller. Callers change the text and sizes through the setters. getFonts
 * and correctWidth shrink both texts to fit fractions of a given circle width, storing the
 * resulting sizes on the TextViews as well as returning them.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.utils.Utils;

public class CircleView extends LinearLayout {

    private String _data;
    private String _label;
    private int _backgroundColor;
    private int _textColor;
    private View _componentView;

    /**
     *
     * @param context - Current class instantiating context
     * @param data - main information which should be displayed in this view
     * @param label - Sub information for main data
     * @param backgroundColor - circle background color which like fill color
     * @param textColor - text color
     */
    public CircleView(Context context, String data, String label, int backgroundColor, int textColor) {
        super(context);

        _data = data;
        _label = label;
        _backgroundColor = backgroundColor;
        // _data, _label and the colours are only read during construction, and later setData calls
        // change the TextView but not _data.
        _textColor = textColor;

        // Inflating with this as root attaches the layout to this LinearLayout and returns this
        // view, so later findViewById calls search the inflated children.
        _componentView = LayoutInflater.from(context).inflate(R.layout.component_circle_view, this);

        ((TextView) _componentView.findViewById(R.id.circle_view_data)).setText(_data);
        ((TextView) _componentView.findViewById(R.id.circle_view_data)).setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_bold));

        ((TextView) _componentView.findViewById(R.id.circle_view_label)).setText(_label);
        ((TextView) _componentView.findViewById(R.id.circle_view_label)).setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_med));

        ((TextView) _componentView.findViewById(R.id.circle_view_data)).setTextColor(_textColor);
        ((TextView) _componentView.findViewById(R.id.circle_view_label)).setTextColor(_textColor);

        ((GradientDrawable) _componentView.findViewById(R.id.circle_view_play).getBackground().mutate()).setColor(_backgroundColor);
        ((GradientDrawable) _componentView.findViewById(R.id.circle_view_play).getBackground()).setStroke(5, _backgroundColor);
    }

    /**
     *
     * @param context - Current class instantiating context
     * @param data - main information which should be displayed in this view
     * @param label - Sub information for main data
     * @param backgroundColor - circle background color which like fill color
     * @param strokeColor -  color which should be shown as circle Stroke
     * @param textColor -  text color
     */
    public CircleView(Context context, String data, String label, int backgroundColor, int strokeColor, int textColor) {
        // Differs from the other constructor only in the border: a 1dp stroke in strokeColor
        // instead of a 5 pixel stroke matching the fill.
        super(context);

        _data = data;
        _label = label;
        _backgroundColor = backgroundColor;
        _textColor = textColor;

        _componentView = LayoutInflater.from(context).inflate(R.layout.component_circle_view, this);

        ((TextView) _componentView.findViewById(R.id.circle_view_data)).setText(_data);
        ((TextView) _componentView.findViewById(R.id.circle_view_data)).setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_bold));

        ((TextView) _componentView.findViewById(R.id.circle_view_label)).setText(_label);
        ((TextView) _componentView.findViewById(R.id.circle_view_label)).setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_med));

        ((TextView) _componentView.findViewById(R.id.circle_view_data)).setTextColor(_textColor);
        ((TextView) _componentView.findViewById(R.id.circle_view_label)).setTextColor(_textColor);

        ((GradientDrawable) _componentView.findViewById(R.id.circle_view_play).getBackground().mutate()).setColor(_backgroundColor);
        ((GradientDrawable) _componentView.findViewById(R.id.circle_view_play).getBackground()).setStroke((int)Utils.convertDpToPixel(1, context), strokeColor);
    }

    /**
     * set the explicit font size in pixels for data and label
     * @param data - font size for data
     * @param text - font size for label
     */
    public void setFontSiz(float data, float text){
        ((TextView)_componentView.findViewById(R.id.circle_view_data)).setTextSize(TypedValue.COMPLEX_UNIT_PX, data);
        ((TextView)_componentView.findViewById(R.id.circle_view_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, text);
    }

    //set font size in sp

    /**
     * set the explicit font size in sp for data and label
     * @param data - font size for data
     * @param text - font size for label
     */
    public void setFontSizeInSP(float data, float text){
        ((TextView)_componentView.findViewById(R.id.circle_view_data)).setTextSize(TypedValue.COMPLEX_UNIT_SP, data);
        ((TextView)_componentView.findViewById(R.id.circle_view_label)).setTextSize(TypedValue.COMPLEX_UNIT_SP, text);
    }

    /**
     * set text for data
     * @param data - data text
     */
    public void setData(String data){
        ((TextView)_componentView.findViewById(R.id.circle_view_data)).setText(data);
    }

    /**
     * @return data text which displayed in this view
     */
    public String getData(){
        // Appending an empty string turns the TextView's CharSequence into a String, dropping any
        // styling spans.
        return ((TextView)_componentView.findViewById(R.id.circle_view_data)).getText() + "";
    }

    /**
     * Get font size for data and label text
     * @param width - width of the circle
     * @return font PointF
     */
    public PointF getFonts(int width){
        // x holds the data text size fitted to 80 percent of width and y the label size fitted to
        // 40 percent; for example, width 200 gives limits of 160 and 80 pixels.
        PointF fonts = new PointF();
        // correctWidth also applies the fitted size to each TextView, so calling getFonts changes
        // what is displayed and not just the returned values.
        fonts.x = correctWidth( (TextView)_componentView.findViewById(R.id.circle_view_data), (int)(width * .8f));
        fonts.y = correctWidth( (TextView)_componentView.findViewById(R.id.circle_view_label), (int)(width * .4f));
        return fonts;
    }

    /**
     * shrink the text size until the text fits the given width
     * @param textView - text view object
     * @param desiredWidth - preferred width
     * @return - resulting text size in pixels
     */
    public float correctWidth(TextView textView, int desiredWidth) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(textView.getTypeface());
        // Starts from the current pixel size, so sizes here only ever shrink, and text already
        // narrower than the limit keeps its size.
        float textSize = textView.getTextSize();
        paint.setTextSize(textSize);
        String text = textView.getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Steps down one pixel at a time and remeasures each time. For example, 40px text
        // measuring 120 wide against a limit of 100 drops to about 33px, since width scales
        // roughly with size. Empty text measures zero width and skips the loop.
        while (bounds.width() > desiredWidth) {
            textSize--;
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        // The size is applied in pixels to match the unit that getTextSize returned.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);;
        return textSize;
    }
}
