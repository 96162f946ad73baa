/*
 * Plain data holder with no behaviour. It groups a Mapbox marker and its options with a RectF, a
 * list of UserProfile items and a SparseIntArray.
 */
package net.melronex.youdive.model2;

import android.graphics.RectF;
import android.util.SparseIntArray;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;

import java.util.ArrayList;

public class MarkerHolder {
    public Marker marker;
    public RectF bounds;
    public MarkerOptions options;
    public ArrayList<UserProfile> items;
    public SparseIntArray locationIndexes;
}
