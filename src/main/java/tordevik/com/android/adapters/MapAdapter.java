/*
 * Shows saved safe places as a RecyclerView list, each row with a non-interactive map preview plus
 * its name, address and Wi-Fi name. Each holder starts its MapView when it is created and requests
 * the map asynchronously. bindView tags the MapView with the row's entity and tries to draw, and
 * onMapReady tries again once the map exists, so whichever comes second places the marker, the
 * shape and the camera. Taps on the row, the map or the marker all hand the entity, as a
 * SafePlace, to the owning fragment, which is cast to PlacesFragment.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;

import tordevik.com.android.R;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.fragments.PlacesFragment;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MapAdapter extends RecyclerView.Adapter<MapAdapter.ViewHolder> {
    private ArrayList<SafePlaceEntity> safePlaces;
    private Context mContext;
    private Fragment mFragment;

    public MapAdapter(List<SafePlaceEntity> safePlaces, Fragment fragment) {
        // The list is cast, not copied, so callers must pass an ArrayList or the cast throws
        // ClassCastException. getItemCount reads this same list.
        this.safePlaces = (ArrayList<SafePlaceEntity>) safePlaces;
        // The context is read once here; a fragment that is not attached yet returns null.
        this.mContext = fragment.getContext();
        this.mFragment = fragment;
    }

    /**
     * Swaps in the new list without any notify call, so the caller has to notify the adapter for
     * the rows to refresh.
     */
    public void setItems(List<SafePlaceEntity> safePlaces) {
        this.safePlaces = (ArrayList<SafePlaceEntity>) safePlaces;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.places_map_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        holder.bindView(position);
        // A listener is set on every bind and reads the holder's entity at click time.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                safePlaceClicked(holder);
            }
        });
    }

    /**
     * Uses the entity that setMapLocation stored on the holder, so it relies on the map having
     * been drawn for this row at least once.
     */
    protected void safePlaceClicked(ViewHolder holder) {
        SafePlace safePlace = holder.safePlace.toSafePlace();
        ((PlacesFragment)mFragment).onSafePlaceClick(safePlace);
    }

    @Override
    public int getItemCount() {
        return safePlaces.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {

        /**
         * Lets the anonymous map listeners pass this holder, because inside them "this" refers to
         * the listener itself.
         */
        public ViewHolder self = this;
        public View layout;
        public MapView mapView;
        public SafePlaceEntity safePlace;
        public GoogleMap map;
        public TextView title, address, wifiName;

        private ViewHolder(View itemView) {
            super(itemView);
            layout = itemView;
            mapView = itemView.findViewById(R.id.lite_listrow_map);
            title = layout.findViewById(R.id.place_title_tv);
            address = layout.findViewById(R.id.place_address_tv);
            wifiName = layout.findViewById(R.id.wifi_tv);

            title.setTypeface(Utils.getTypeFace(mContext, Utils.Fonts.avenir_book));
            address.setTypeface(Utils.getTypeFace(mContext, Utils.Fonts.avenir_book));
            wifiName.setTypeface(Utils.getTypeFace(mContext, Utils.Fonts.avenir_book));
            // onCreate(null) starts the MapView with no saved state. getMapAsync later calls
            // onMapReady on the main thread.
            if (mapView != null) {
                mapView.onCreate(null);
                mapView.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Initializes the Maps SDK before BitmapDescriptorFactory builds the marker icon. All
            // gestures and the toolbar are then turned off, so the map is a static preview that
            // sends taps to safePlaceClicked.
            MapsInitializer.initialize(mContext);
            map = googleMap;
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    safePlaceClicked(self);
                    // Returning true consumes the marker click, so the default info window and
                    // camera move don't happen.
                    return true;
                }
            });
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    safePlaceClicked(self);
                }
            });
            // Draws now in case bindView already ran before the map was ready.
            setMapLocation();
        }


        // Crops the bitmap to a centered square and masks it to a circle.
        public Bitmap getCroppedBitmap(Bitmap bitmap) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int min = h > w ? w : h;
            // height always ends up equal to min: when the image is taller, h - (h - w) is w.
            // Example: a 300-wide, 200-tall image gives a 200x200 crop starting at x=50; a
            // 200-wide, 300-tall one gives a 200x200 crop starting at y=50.
            int width = min, height = h > w ? h - (h - w) : h;
            int cropW = (w - h) / 2;
            cropW = cropW < 0 ? 0 : cropW;
            int cropH = (h - w) / 2;
            cropH = cropH < 0 ? 0 : cropH;
            Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, width, height);

            int targetWidth = cropImg.getWidth();
            int targetHeight = cropImg.getHeight();
            Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);
            Paint paint = new Paint();
            Rect src = new Rect(0, 0, cropImg.getWidth(), cropImg.getHeight());
            paint.setAntiAlias(true);
            // The canvas starts transparent and an opaque circle is drawn on it. SRC_IN then keeps
            // the bitmap's pixels only inside that circle, so the corners stay transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawCircle(cropImg.getWidth() / 2, cropImg.getHeight() / 2, cropImg.getWidth() / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(cropImg, src, src, paint);
            return targetBitmap;
        }

        private void setMapLocation() {
            Bitmap croppedImage, centerImage;
            // Returns without drawing until the map is ready and bindView has tagged the MapView.
            // It also stores the entity on the holder for clicks.
            if (map == null) {
                return;
            }
            safePlace = (SafePlaceEntity) mapView.getTag();
            if (safePlace == null) {
                return;
            }

            LatLng center = safePlace.getCenter();

            // The icon is home_marker cut to a circle, thumbnailed to 200x200, then scaled to
            // 115x115. The cast requires the resource to decode as a BitmapDrawable.
            croppedImage = ((BitmapDrawable) layout.getContext().getDrawable(R.drawable.home_marker)).getBitmap();
            croppedImage = ThumbnailUtils.extractThumbnail(getCroppedBitmap(croppedImage), 200, 200);
            centerImage = Bitmap.createScaledBitmap(croppedImage, 115, 115, true);

            // An anchor of 0.5,0.5 puts the icon's center, not its bottom edge, on the place
            // center.
            MarkerOptions centerMarker = new MarkerOptions().position(center).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(centerImage));
            map.clear();
            map.addMarker(centerMarker);

            // bounds stays null for any type other than POLYGON or CIRCLE.
            LatLngBounds bounds = null;
            switch (safePlace.getType()) {
                case POLYGON:
                    ArrayList<LatLng> points = safePlace.getPoints();
                    PolygonOptions polyOptions = new PolygonOptions().fillColor(Color.parseColor("#3930CDD7")).strokeColor(
                            Color.parseColor("#30CDD7")).strokeWidth(1.2f).zIndex(1).addAll(points);
                    map.addPolygon(polyOptions);
                    // The bounds are the smallest box holding every vertex. build() throws
                    // IllegalStateException if points is empty.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng item : points) {
                        builder.include(item);
                    }
                    bounds = builder.build();
                    break;
                case CIRCLE:
                    double radius = safePlace.getRadius();
                    CircleOptions circleOptions = new CircleOptions().center(center).radius(radius).fillColor(Color.parseColor("#3930CDD7"))
                            .strokeColor(Color.parseColor("#30CDD7")).strokeWidth(1.2f).zIndex(1);
                    map.addCircle(circleOptions);
                    bounds = circleAreaToBounds(center, radius);
                    break;
            }
            // The camera fits the shape's bounds with 1 pixel of padding.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 1);

            map.moveCamera(update);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        private LatLngBounds circleAreaToBounds(LatLng position, double radius) {
            // The box corners lie on the diagonals, radius times the square root of 2 from the
            // center. Heading 225 gives the south-west corner and 45 the north-east corner, so the
            // box just encloses the circle. Example: a radius of 100 m puts each corner about 141
            // m away.
            double distanceFromCenterToCorner = radius * Math.sqrt(2.0);
            LatLng southwestCorner = SphericalUtil.computeOffset(position, distanceFromCenterToCorner, 225);
            LatLng northeastCorner = SphericalUtil.computeOffset(position, distanceFromCenterToCorner, 45);
            return new LatLngBounds(southwestCorner, northeastCorner);
        }

        private void bindView(int pos) {
            SafePlaceEntity safePlace = safePlaces.get(pos);
            // The row is tagged with its holder, and the MapView with the entity that
            // setMapLocation reads back right after.
            layout.setTag(this);
            mapView.setTag(safePlace);
            this.safePlace = safePlace;
            setMapLocation();

            title.setText(safePlace.getName());
            address.setText(safePlace.getAddress());
            wifiName.setText(safePlace.getWifiSsid());
        }
    }
}
