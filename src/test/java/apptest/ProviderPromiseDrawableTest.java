/*
 * Covers three helpers: a content provider that keeps a single user row, a one-shot value holder
 * that passes its value to callbacks, and a drawable wrapper that forwards calls to the drawable
 * it holds. Each test drives its helper directly, without starting the game.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import com.ralverex.firebase.auth.FriendlyContentProvider;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import future.ResolvableValue;
import ui.wrapper.DrawableWrapper;

public class ProviderPromiseDrawableTest extends AppTestBase {

    @Test
    public void providerKeepsOneUserRowAndRefusesTheRest() {
        ContentResolver resolver = app.getContentResolver();
        Uri users = FriendlyContentProvider.GetAuthorityUri(app);
        ContentValues first = new ContentValues();
        first.put(FriendlyContentProvider.ColumnName, "Ann");
        // Both inserts return row 1, because the provider keeps a single row and the second insert
        // replaces the name. Both the table URI and the row URI then read back Bob.
        assertEquals(Uri.withAppendedPath(users, "1"), resolver.insert(users, first));
        ContentValues second = new ContentValues();
        second.put(FriendlyContentProvider.ColumnName, "Bob");
        assertEquals(Uri.withAppendedPath(users, "1"), resolver.insert(users, second));

        for (Uri uri : new Uri[]{users, Uri.withAppendedPath(users, "1")}) {
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                assertEquals(1, cursor.getCount());
                cursor.moveToFirst();
                assertEquals("Bob", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        assertEquals("vnd.ralverex.dir/users", resolver.getType(users));

        // A path the provider does not know throws IllegalArgumentException. Delete and update on
        // the users table throw SQLiteException.
        Uri unknown = Uri.parse("content://" + app.getPackageName() + ".FriendlyContentProvider/games");
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(users, null, null);
            fail();
        } catch (SQLiteException expected) {
        }
        try {
            resolver.update(users, second, null, null);
            fail();
        } catch (SQLiteException expected) {
        }
    }

    @Test
    public void promiseHandsItsFirstValueToEveryCallback() throws Exception {
        ResolvableValue<String> promise = new ResolvableValue<>();
        List<String> received = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        // This callback is added before any value exists. Both it and the callback added later
        // receive the first value, and the second setValue has no effect.
        promise.addCallback(value -> {
            received.add("before " + value);
            done.countDown();
        });
        assertFalse(promise.isDone());

        Thread setter = new Thread(() -> promise.setValue("first"));
        setter.start();
        // get() returns only once the setter thread has supplied the value.
        assertEquals("first", promise.get());
        promise.setValue("second");
        promise.addCallback(value -> {
            received.add("after " + value);
            done.countDown();
        });

        // The latch of 2 makes the test wait until both callbacks have run. The copy-on-write list
        // lets callbacks add to it from any thread.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("before first", "after first"), received);
        assertEquals("first", promise.get());
    }

    /** A real drawable that keeps the tint and mirroring it is given. */
    private static class TintedDrawable extends GradientDrawable {
        /**
         * These fields record what the wrapper forwards, so the test can read the values back.
         */
        ColorStateList tint;
        PorterDuff.Mode tintMode;
        boolean mirrored;

        @Override
        public void setTintList(ColorStateList tint) {
            this.tint = tint;
            super.setTintList(tint);
        }

        @Override
        public void setTintMode(PorterDuff.Mode tintMode) {
            this.tintMode = tintMode;
            super.setTintMode(tintMode);
        }

        @Override
        public void setAutoMirrored(boolean mirrored) {
            // The value is stored without calling super, so isAutoMirrored reports exactly what
            // was last set.
            this.mirrored = mirrored;
        }

        @Override
        public boolean isAutoMirrored() {
            return mirrored;
        }
    }

    @Test
    public void wrapperForwardsToTheWrappedDrawableAndDetachesAReplacedOne() {
        TintedDrawable inner = new TintedDrawable();
        inner.setSize(40, 20);
        DrawableWrapper wrapper = new DrawableWrapper(inner);
        // Building the wrapper installs it as the inner drawable's callback.
        assertSame(wrapper, inner.getCallback());

        wrapper.setBounds(new Rect(1, 2, 41, 22));
        assertEquals(new Rect(1, 2, 41, 22), inner.getBounds());
        // The intrinsic size comes from the inner drawable's setSize(40, 20).
        assertEquals(40, wrapper.getIntrinsicWidth());
        assertEquals(20, wrapper.getIntrinsicHeight());
        wrapper.setLevel(5);
        assertEquals(5, inner.getLevel());
        wrapper.setAlpha(128);
        assertEquals(128, inner.getAlpha());

        wrapper.setTint(Color.RED);
        wrapper.setTintMode(PorterDuff.Mode.SRC_IN);
        wrapper.setAutoMirrored(true);
        assertEquals(Color.RED, inner.tint.getDefaultColor());
        assertEquals(PorterDuff.Mode.SRC_IN, inner.tintMode);
        assertTrue(wrapper.isAutoMirrored());

        // A one-element array lets the anonymous callback increment the invalidation count.
        int[] invalidated = {0};
        wrapper.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidated[0]++;
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        // Invalidating the inner drawable reaches the wrapper's own callback exactly once.
        inner.invalidateSelf();
        assertEquals(1, invalidated[0]);

        GradientDrawable next = new GradientDrawable();
        // Replacing the drawable clears the old drawable's callback and installs the wrapper as
        // the new drawable's callback.
        wrapper.setDrawable(next);
        assertNull(inner.getCallback());
        assertSame(wrapper, next.getCallback());
        assertSame(next, wrapper.getDrawable());
    }
}
