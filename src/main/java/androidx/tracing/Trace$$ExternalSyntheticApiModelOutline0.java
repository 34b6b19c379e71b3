/*
 * Static helpers that each make one Android platform or library call, either constructing an
 * object or invoking a single method on a passed view, and hand back its result unchanged. No
 * state is kept between calls and no call depends on another, so each can be used alone; arguments
 * are forwarded in the order received.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.session.MediaSessionManager;
import android.util.AttributeSet;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import dalvik.system.DelegateLastClassLoader;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    /**
     * The arguments go straight to the channel constructor as id, user-visible name and importance
     * level.
     */
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * SnackbarBaseLayout is a protected member class of BaseTransientBottomBar, so it is taken
     * here as the FrameLayout it is.
     */
    public static WindowInsets m(FrameLayout snackbarBaseLayout) {
        // The platform returns null here when the layout is not attached to a window, so callers
        // must handle null.
        return snackbarBaseLayout.getRootWindowInsets();
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        // The resulting loader searches the given dex path before asking the parent loader,
        // reversing the usual parent-first lookup order.
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        // The string and two ints are passed as package name, process id and user id.
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    public static void m_2() {
    }

    public static void m(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        // This and the ViewPager2 overload pass the context, styleable array, attribute set,
        // resolved typed array, default style attribute and default style resource, in that order.
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        // This fills the view's ordinary autofill structure, while m$1 below fills the virtual
        // one; the int is the flags value.
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
}
