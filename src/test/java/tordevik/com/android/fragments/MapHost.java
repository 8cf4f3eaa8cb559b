package tordevik.com.android.fragments;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of Google Play services a map screen needs, which Robolectric does not have (getMapAsync never
 * calls back): a GoogleMap, to hand to the screen's own onMapReady as Play services would, whose markers,
 * circles and polygons keep what the app sets on them (position, centre, radius, points, camera) and give it
 * back. It draws nothing. The served library's classes are used as they are; only their remote delegates
 * (interfaces) are answered here.
 */
final class MapHost implements InvocationHandler {

    private final Map<Class<?>, Object> values = new HashMap<>();

    private MapHost() {
    }

    /** A map as getMapAsync would deliver it, with the SDK's factories initialised as MapsInitializer does. */
    static GoogleMap map() throws Exception {
        for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class})
            for (Method m : factory.getMethods())
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface())
                    m.invoke(null, proxy(m.getParameterTypes()[0]));
        for (Field f : MapsInitializer.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == boolean.class) {
                f.setAccessible(true);
                f.setBoolean(null, true);
            }
        return new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class));
    }

    private static Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new MapHost());
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        Class<?> r = method.getReturnType();
        if (method.getDeclaringClass() == Object.class)
            return method.getName().equals("equals") ? (Object) (self == a[0])
                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(self) : "map object";
        if (method.getName().equals("asBinder"))
            return null;
        // Marker.equals(other) asks the delegate whether the other delegate is itself
        if (a.length == 1 && r == boolean.class && a[0] != null && Proxy.isProxyClass(a[0].getClass()))
            return self == a[0];
        if (r == IObjectWrapper.class)
            return ObjectWrapper.wrap(camera(a));
        if (IInterface.class.isAssignableFrom(r)) {
            // addMarker/addCircle/addPolygon(options), getUiSettings(), ...: a new object, built from its options
            Object made = proxy(r);
            MapHost h = (MapHost) Proxy.getInvocationHandler(made);
            if (a.length == 1)
                h.seed(a[0]);
            return made;
        }
        if (a.length == 1 && r == void.class) {
            Object v = a[0] instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) a[0]) : a[0];
            values.put(v instanceof CameraPosition ? CameraPosition.class : method.getParameterTypes()[0], v);
            return null;
        }
        if (a.length == 0 && values.containsKey(r))
            return values.get(r);
        if (r == boolean.class)
            return false;
        if (r == int.class)
            return 0;
        if (r == float.class)
            return 0f;
        if (r == double.class)
            return 0d;
        return null;
    }

    private void seed(Object options) {
        if (options instanceof MarkerOptions)
            values.put(LatLng.class, ((MarkerOptions) options).getPosition());
        if (options instanceof CircleOptions) {
            values.put(LatLng.class, ((CircleOptions) options).getCenter());
            values.put(double.class, ((CircleOptions) options).getRadius());
        }
        if (options instanceof PolygonOptions)
            values.put(List.class, ((PolygonOptions) options).getPoints());
    }

    /** What a camera update leads to: the position it centres on, at its zoom. */
    private static Object camera(Object[] a) {
        LatLng target = null;
        float zoom = 17;
        for (Object o : a) {
            if (o instanceof LatLng)
                target = (LatLng) o;
            if (o instanceof LatLngBounds)
                target = ((LatLngBounds) o).getCenter();
            if (o instanceof Float)
                zoom = (Float) o;
        }
        return target == null ? new Object() : CameraPosition.fromLatLngZoom(target, zoom);
    }
}
