/*
 * Provides a vertical full-screen panel with a 56 dp toolbar holding a back button and a title,
 * above a body frame that subclasses fill. Hiding takes two steps: shown(false) only marks a
 * visible panel as leaving, and a later presented(false) hides it, drops pending image loads, and
 * calls the subclass's release(). Size changes are forwarded to resized(), and each panel owns a
 * FrontendImages loader that close() shuts down.
 */
package org.jalvedex.port;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.Function;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Shared shell for Extra panels. Subclasses provide the content and back
 * action; presentation state, toolbar construction, visual factories, and
 * bounded image loading are centralized here.
 */
abstract class FrontendPanel extends LinearLayout {
    final FrontendImages images;
    final LinearLayout toolbar;
    final ImageButton backButton;
    final TextView heading;
    final FrameLayout body;
    private boolean leaving;

    FrontendPanel(Context context, String title,
        Function<String, GameAsset> files, Consumer<String> errors) {
        super(context);
        images = new FrontendImages(files, errors);
        // A clickable root consumes touches, so taps on empty areas do not reach views behind the
        // panel.
        setOrientation(VERTICAL); setClickable(true);
        setBackgroundColor(0xFF0B1423); setVisibility(GONE);

        toolbar = new LinearLayout(context); toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), 0, dp(8), 0); toolbar.setBackgroundColor(0xE61A2A41);
        // The back button calls the subclass's back().
        backButton = button("back", "\u30bf\u30a4\u30c8\u30eb\u306b\u623b\u308b", this::back);
        toolbar.addView(backButton, new LayoutParams(dp(48), dp(48)));
        heading = new TextView(context); heading.setText(UiText.text(getContext(), title));
        heading.setTextColor(0xFFEAF1FC); heading.setTextSize(19f);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        toolbar.addView(heading, new LayoutParams(0, WRAP_CONTENT, 1f));
        // The body's zero height with weight 1 gives it all the space below the 56 dp toolbar.
        addView(toolbar, new LayoutParams(MATCH_PARENT, dp(56)));
        body = new FrameLayout(context); addView(body, new LayoutParams(MATCH_PARENT, 0, 1f));
    }

    abstract boolean active();
    abstract void back();
    abstract void release();
    abstract void resized();

    final ImageButton button(String icon, String label, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageDrawable(new IconDrawable(icon));
        button.setImageTintList(ColorStateList.valueOf(0xFFDCEAFF));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x358DBBE9),
            shape(0, 16), null));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setContentDescription(UiText.text(getContext(), label));
        button.setTooltipText(UiText.text(getContext(), label));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    final void shown(boolean authorized) {
        // Showing is immediate and cancels any pending leave.
        if (authorized) { leaving = false; setVisibility(VISIBLE); return; }
        // A panel that is already hidden is not marked as leaving.
        if (getVisibility() != VISIBLE) return;
        leaving = true;
    }

    final void presented(boolean authorized) {
        // A panel marked as leaving is hidden and released once it is no longer presented.
        if (!authorized && leaving) {
            // Images are invalidated before release() runs, so pending decodes cannot post into
            // released views.
            leaving = false; setVisibility(GONE); images.invalidate(); release();
        }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only a real size change triggers resized(), and posting runs it after the current layout
        // pass.
        if (width == oldWidth && height == oldHeight) return;
        post(this::resized);
    }

    final GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color); value.setCornerRadius(dp(radius));
        return value;
    }

    final int dp(float value) {
        // For example, 16 dp at density 2.625 gives 42 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Only shuts down the image loader; it does not call release().
     */
    void close() { images.close(); }
}
