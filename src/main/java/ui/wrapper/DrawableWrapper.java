/*
 * Presents one Drawable as another. Drawing, sizing, state, level, bounds, alpha, filters and tint
 * all pass to the wrapped drawable, and the tint, mirroring and hotspot calls go through
 * DrawableCompat. The wrapper also registers itself as that drawable's callback. Invalidation and
 * animation scheduling requested by the inner drawable are therefore re-raised as the wrapper's
 * own and reach whatever hosts the wrapper.
 */
package ui.wrapper;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableWrapper
        extends Drawable
        implements Drawable.Callback
{
    /**
     * Most methods use this without a null check, so it must be set before the wrapper is drawn or
     * measured.
     */
    private Drawable wrappedDrawable;

    public DrawableWrapper(Drawable drawable)
    {
        setDrawable(drawable);
    }

    public Drawable getDrawable()
    {
        return wrappedDrawable;
    }

    /**
     * Detaching the old drawable's callback stops it from invalidating this wrapper after it has
     * been replaced.
     */
    public void setDrawable(Drawable drawable)
    {
        if (wrappedDrawable != null)
        {
            wrappedDrawable.setCallback(null);
        }
        wrappedDrawable = drawable;
        if (drawable != null)
        {
            drawable.setCallback(this);
        }
    }

    public void draw(Canvas canvas)
    {
        wrappedDrawable.draw(canvas);
    }

    public int getChangingConfigurations()
    {
        return wrappedDrawable.getChangingConfigurations();
    }

    public Drawable getCurrent()
    {
        return wrappedDrawable.getCurrent();
    }

    public int getIntrinsicHeight()
    {
        return wrappedDrawable.getIntrinsicHeight();
    }

    public int getIntrinsicWidth()
    {
        return wrappedDrawable.getIntrinsicWidth();
    }

    public int getMinimumHeight()
    {
        return wrappedDrawable.getMinimumHeight();
    }

    public int getMinimumWidth()
    {
        return wrappedDrawable.getMinimumWidth();
    }

    public int getOpacity()
    {
        return wrappedDrawable.getOpacity();
    }

    public boolean getPadding(Rect rect)
    {
        return wrappedDrawable.getPadding(rect);
    }

    public int[] getState()
    {
        return wrappedDrawable.getState();
    }

    public Region getTransparentRegion()
    {
        return wrappedDrawable.getTransparentRegion();
    }

    /**
     * The argument is ignored; any inner invalidation redraws the whole wrapper.
     */
    public void invalidateDrawable(Drawable paramDrawable)
    {
        invalidateSelf();
    }

    public boolean isAutoMirrored()
    {
        return DrawableCompat.isAutoMirrored(wrappedDrawable);
    }

    public boolean isStateful()
    {
        return wrappedDrawable.isStateful();
    }

    public void jumpToCurrentState()
    {
        wrappedDrawable.jumpToCurrentState();
    }

    /**
     * Keeps the wrapped drawable's bounds equal to the wrapper's on every change.
     */
    protected void onBoundsChange(Rect rect)
    {
        wrappedDrawable.setBounds(rect);
    }

    /**
     * Returning the inner result lets Drawable.setLevel decide whether the wrapper must be
     * invalidated.
     */
    protected boolean onLevelChange(int level)
    {
        return wrappedDrawable.setLevel(level);
    }

    /**
     * Forwards to this wrapper's own callback with the same runnable and uptime; the drawable
     * argument is dropped.
     */
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long l)
    {
        scheduleSelf(runnable, l);
    }

    public void setAlpha(int alpha)
    {
        wrappedDrawable.setAlpha(alpha);
    }

    public void setAutoMirrored(boolean mirrored)
    {
        DrawableCompat.setAutoMirrored(wrappedDrawable, mirrored);
    }

    public void setChangingConfigurations(int configs)
    {
        wrappedDrawable.setChangingConfigurations(configs);
    }

    public void setColorFilter(ColorFilter colorFilter)
    {
        wrappedDrawable.setColorFilter(colorFilter);
    }

    public void setDither(boolean dither)
    {
        wrappedDrawable.setDither(dither);
    }

    public void setFilterBitmap(boolean filter)
    {
        wrappedDrawable.setFilterBitmap(filter);
    }

    public void setHotspot(float v, float v1)
    {
        DrawableCompat.setHotspot(wrappedDrawable, v, v1);
    }

    public void setHotspotBounds(int left, int top, int right, int bottom)
    {
        DrawableCompat.setHotspotBounds(wrappedDrawable, left, top, right, bottom);
    }

    /**
     * State lives only in the wrapped drawable, and getState reads it back from there too.
     */
    public boolean setState(int[] ints)
    {
        return wrappedDrawable.setState(ints);
    }

    public void setTint(int tintColor)
    {
        DrawableCompat.setTint(wrappedDrawable, tintColor);
    }

    public void setTintList(ColorStateList colorStateList)
    {
        DrawableCompat.setTintList(wrappedDrawable, colorStateList);
    }

    public void setTintMode(PorterDuff.Mode mode)
    {
        DrawableCompat.setTintMode(wrappedDrawable, mode);
    }

    /**
     * Because || short-circuits, the wrapped drawable is told only when the wrapper's own
     * visibility did not change; the method returns true when either call reports a change.
     */
    public boolean setVisible(boolean visible, boolean restart)
    {
        return super.setVisible(visible, restart) || wrappedDrawable.setVisible(visible, restart);
    }

    public void unscheduleDrawable(Drawable drawable, Runnable runnable)
    {
        unscheduleSelf(runnable);
    }
}
