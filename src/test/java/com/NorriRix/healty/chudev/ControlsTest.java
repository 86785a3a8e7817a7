/*
 * Exercises the app's own views and its Glide setup. A helper builds an AspectRatioImageView from
 * attributes, gives it a 100x50 drawable, optionally adds it to a parent, and measures it. The
 * tests read the resulting size for each fit mode and for an ancestor cap. Other tests check that
 * the screen list drops its adapter when it leaves the window, and read Glide's private decode
 * format by reflection.
 */
package com.NorriRix.healty.chudev;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The app's own views and its Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private static final int EXACTLY = View.MeasureSpec.EXACTLY;
    private static final int AT_MOST = View.MeasureSpec.AT_MOST;

    /** An AspectRatioImageView holding a 100x50 drawable, measured with the given specs. */
    private static AspectRatioImageView measure(Robolectric.AttributeSetBuilder attrs,
            int width, int widthMode, int height, int heightMode, ViewGroup parent) {
        // The activity is built but not set up. It only supplies a context with the theme for the
        // attributes.
        AspectRatioImageView view = new AspectRatioImageView(
                Robolectric.buildActivity(Activity.class).get(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        // The view is added before measuring, so an ancestor lookup during onMeasure can walk up
        // through the parent.
        if (parent != null)
            parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return view;
    }

    private static Robolectric.AttributeSetBuilder fit(String dimensions) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fitDimension, dimensions);
    }

    @Test
    public void aspectRatioImageViewFitsWidthHeightOrBoth() {
        // Width fixed at 300 keeps the 2:1 drawable ratio: height is 300 * 50 / 100 = 150, within
        // the 1000 limit.
        AspectRatioImageView view = measure(fit("width"), 300, EXACTLY, 1000, AT_MOST, null);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // Height fixed at 100 gives width 100 * 100 / 50 = 200, within the 1000 limit.
        view = measure(fit("height"), 1000, AT_MOST, 100, EXACTLY, null);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // Both fixed at 300x100: the height allows a scale of 2 and the width a scale of 3, so the
        // smaller scale wins and the size is 200x100.
        view = measure(fit("width|height"), 300, EXACTLY, 100, EXACTLY, null);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        // The 400 px is given only through layout params. The ancestor is never measured or laid
        // out.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        // Half the ancestor's 400 px width: 200 px wide, so 100 px high.
        AspectRatioImageView view = measure(fit("width")
                .addAttribute(R.attr.parentId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5"), 300, EXACTLY, 1000, AT_MOST, parent);
        assertEquals(100, view.getMeasuredHeight());
        // In a window, with no ancestor of that id: no cap.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(shown);
        shown.setContentView(content);
        // Outside the detached tree no view has the contentAdLayout id, so the width stays 300 and
        // the height is 150.
        view = measure(fit("width")
                .addAttribute(R.attr.parentId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5"), 300, EXACTLY, 1000, AT_MOST, content);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void screenListDropsItsAdapterWhenItLeavesTheWindow() {
        Audio503169 screen = ActivityUiTest.open(Audio503169.class);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideForTheAppDecodesArgb8888() throws Exception {
        // getDecodeFormat is private, so it is made accessible. Glide.get builds Glide for the
        // application with the app's module.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
