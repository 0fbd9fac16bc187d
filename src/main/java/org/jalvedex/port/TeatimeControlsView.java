/*
 * Shows the action buttons of the TEATIME screen and turns taps and back presses into Request
 * objects for a listener. state parses a JSON intent into a Model and hands it to Session, which
 * owns the busy flag and the one-shot save handshake. layout builds strips and ActionButtons from
 * the model when Geometry reports a change, and refresh pushes enabled, alpha and label state onto
 * them. Each accepted press marks the session busy until complete gets a Request with the current
 * id and revision, or until a changed model arrives. dispatchTouchEvent uses TouchGate to drop
 * gestures that turn multi-touch.
 */
package org.jalvedex.port;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** On-screen action controls for the TEATIME screen. */
final class TeatimeControlsView extends FrameLayout {
    /**
     * Holds the current model plus the state that must outlive model updates: whether a request is
     * in flight, and which save key was issued and which was returned.
     */
    static final class Session {
        Model model;
        private boolean busy;
        private String saveKey = "";
        private String returnedKey = "";

        void update(Model next) {
            // Busy is cleared whenever the id, revision or phase differs, or either model is null,
            // so a changed model re-enables the buttons even if complete never arrives.
            if (next == null || model == null || !next.id.equals(model.id)
                    || next.revision != model.revision || !next.phase.equals(model.phase)) {
                busy = false;
            }
            // Save keys survive only while the same id stays in the saving phase; a revision bump
            // alone inside saving keeps them.
            if (next == null || !next.phase.equals("saving")
                    || (model != null && !next.id.equals(model.id))) {
                saveKey = returnedKey = "";
            }
            model = next;
        }

        boolean active() { return model != null; }

        /**
         * An action is pressable only in the ready phase, with no request in flight and its own
         * enabled flag set.
         */
        boolean enabled(Action action) {
            return model != null && model.phase.equals("ready") && !busy && action.enabled;
        }

        /**
         * Returns null for unknown or disabled ids; on success it sets busy, so a second tap
         * before complete gets null. Example: model id "g1" at revision 4, press("save") yields
         * payload "g1 4 save".
         */
        Request press(String id) {
            if (model == null) return null;
            for (final Action action : model.actions) {
                if (action.id.equals(id) && enabled(action)) {
                    busy = true;
                    return new Request(model.id, model.revision, id);
                }
            }
            return null;
        }

        /**
         * Back follows the same ready and busy rules as a press but needs no matching Action, only
         * a non-empty backAction.
         */
        Request back() {
            if (model == null || !model.phase.equals("ready") || busy || model.backAction.isEmpty()) return null;
            busy = true;
            return new Request(model.id, model.revision, model.backAction);
        }

        /**
         * A completion for an older id or revision leaves busy untouched.
         */
        void complete(Request request) {
            if (model != null && model.id.equals(request.id) && model.revision == request.revision) busy = false;
        }

        /**
         * Issues the key "id:revision" at most once per saving period, e.g. "g1:4"; later calls
         * return null until update clears saveKey.
         */
        String takeSave() {
            if (model == null || !model.phase.equals("saving") || !saveKey.isEmpty()) return null;
            return saveKey = model.id + ":" + model.revision;
        }

        /**
         * Accepts only the key issued by takeSave, and only once: the first matching call records
         * it in returnedKey and yields the returnAction request, a repeat gets null. The prefix
         * check ties the key to the current id.
         */
        Request finishSave(String key) {
            if (key == null || model == null || !model.phase.equals("saving")
                    || !key.equals(saveKey) || key.equals(returnedKey)
                    || !key.startsWith(model.id + ":") || model.returnAction.isEmpty()) return null;
            returnedKey = key;
            return new Request(model.id, model.revision, model.returnAction);
        }

        boolean saving(String id) {
            return model != null && model.id.equals(id) && model.phase.equals("saving");
        }
    }

    /**
     * Swallows whole gestures that become multi-touch. The action is a masked MotionEvent action.
     */
    static final class TouchGate {
        /**
         * True only for the single consume call on which a gesture first becomes multi-touch, so
         * one synthetic cancel is sent per gesture.
         */
        private boolean cancelPending;
        private boolean multiTouch;

        /**
         * Returns true for every event from the first multi-touch one until the gesture ends.
         * Example: DOWN with one pointer gives false; POINTER_DOWN gives true and sets
         * cancelPending; MOVE with two pointers gives true without a new cancel; UP gives true and
         * resets for the next DOWN.
         */
        boolean consume(int action, int pointers) {
            cancelPending = false;
            if (action == MotionEvent.ACTION_DOWN) multiTouch = false;
            if (pointers > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
                cancelPending = !multiTouch;
                multiTouch = true;
            }
            // The result is taken before the reset, so the closing UP or CANCEL of a multi-touch
            // gesture is still swallowed.
            final boolean result = multiTouch;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) multiTouch = false;
            return result;
        }

        boolean cancelChild() { return cancelPending; }
    }

    /** Cache key for every geometry-relevant value from the presentation model. */
    static final class Geometry {
        private String key = "";

        boolean changed(int width, int height, int rail, boolean landscape, float density,
                        float fontScale, Model model) {
            // Densities go in as raw int bits, so any float change yields a new key. Actions enter
            // only through their ids via actionKey, so label, enabled or alpha changes do not
            // force a rebuild.
            final String next = width + ":" + height + ":" + rail + ":" + landscape + ":"
                    + Float.floatToIntBits(density) + ":" + Float.floatToIntBits(fontScale)
                    + ":" + model.theme + ":" + model.actionKey();
            if (key.equals(next)) return false;
            key = next;
            return true;
        }
    }

    static boolean reserve(boolean controls, boolean controlScheme) { return controls || controlScheme; }

    static final class Action {
        final String id, label;
        final boolean enabled;
        final float alpha;

        Action(String id, String label, boolean enabled) { this(id, label, enabled, 1f); }
        Action(String id, String label, boolean enabled, float alpha) {
            this.id = id;
            this.label = label;
            this.enabled = enabled;
            // Alpha is clamped to the range 0 to 1, e.g. 1.4 becomes 1 and -0.2 becomes 0.
            this.alpha = Math.max(0f, Math.min(1f, alpha));
        }
    }

    static final class Request {
        final String id;
        final long revision;
        final String action;

        Request(String id, long revision, String action) { this.id = id; this.revision = revision; this.action = action; }
        /**
         * Fields are joined with single spaces, e.g. "g1 4 next", which is why parse rejects ids
         * containing a space.
         */
        String payload() { return id + " " + revision + " " + action; }
    }

    static final class Model {
        final String id, phase, theme, returnAction, backAction, initialFocus;
        final long revision;
        final float alpha;
        final List<Action> actions;

        Model(String id, long revision, String phase, String theme, float alpha,
              List<Action> actions, String returnAction, String backAction, String initialFocus) {
            this.id = id;
            this.revision = revision;
            this.phase = phase;
            this.theme = theme;
            this.alpha = Math.max(0f, Math.min(1f, alpha));
            // The list is copied and wrapped, so later changes to the caller's list do not reach
            // the model.
            this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
            this.returnAction = returnAction;
            this.backAction = backAction;
            this.initialFocus = initialFocus;
        }

        /**
         * Returns null for a missing intent or any kind other than "teatime", which hides the
         * view; a bad id or phase throws instead. Entries that are not objects, or whose ids are
         * outside the four known ones, are dropped without error. Missing fields default: label to
         * the id, enabled to false, alpha to 1, theme to "black", initial focus to "save".
         */
        static Model parse(JSONObject intent) {
            if (intent == null || !"teatime".equals(intent.optString("kind", ""))) return null;
            final String id = intent.optString("id", "");
            if (id.isEmpty() || id.indexOf(' ') >= 0) throw new IllegalArgumentException("Invalid TEATIME generation");
            final String phase = intent.optString("phase", "");
            if (!Arrays.asList("opening", "ready", "saving", "closing").contains(phase)) {
                throw new IllegalArgumentException("Unsupported TEATIME phase " + phase);
            }
            final ArrayList<Action> actions = new ArrayList<>();
            final JSONArray values = intent.optJSONArray("actions");
            if (values != null) for (int i = 0; i < values.length(); ++i) {
                final JSONObject object = values.optJSONObject(i);
                if (object == null) continue;
                final String action = object.optString("id", "");
                if (!Arrays.asList("archive", "save", "title", "next").contains(action)) continue;
                actions.add(new Action(action, object.optString("label", action),
                        object.optBoolean("enabled", false), (float) object.optDouble("alpha", 1d)));
            }
            // backAction may arrive as an object carrying an id or as a plain string; anything
            // else means no back action.
            final Object backValue = intent.opt("backAction");
            final String back = backValue instanceof JSONObject
                    ? ((JSONObject) backValue).optString("id", "")
                    : backValue instanceof String ? (String) backValue : "";
            return new Model(id, intent.optLong("revision", 0L), phase,
                    intent.optString("theme", "black"), (float) intent.optDouble("alpha", 1d),
                    actions, intent.optString("returnAction", ""), back,
                    intent.optString("initialFocusAction", "save"));
        }

        /**
         * Builds the ordered id list, e.g. "save;title;" for two actions, so reordering also
         * changes the geometry key.
         */
        String actionKey() {
            final StringBuilder out = new StringBuilder();
            for (final Action action : actions) out.append(action.id).append(';');
            return out.toString();
        }
    }

    /**
     * A focusable tile with an icon drawn by IconDrawable for the action id, above a single-line
     * label.
     */
    private final class ActionButton extends LinearLayout {
        final TextView label;

        ActionButton(String action, boolean landscape, boolean light) {
            super(TeatimeControlsView.this.getContext());
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            setFocusable(true);
            setDefaultFocusHighlightEnabled(false);
            final int foreground = light ? 0xffe5eefb : 0xffdceaff;
            // The focused state gets a more opaque fill than the default state. The ripple's mask
            // is an opaque rounded shape, so the ripple keeps the 12dp corners.
            final StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_focused},
                    shape(0xcc355f88, 12f));
            background.addState(new int[0], shape(0x402c4668, 12f));
            setBackground(new RippleDrawable(ColorStateList.valueOf(light ? 0x338dbbe9 : 0x3fa4c8ee),
                    background, shape(0xffffffff, 12f)));
            final ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(new IconDrawable(action));
            icon.setImageTintList(ColorStateList.valueOf(foreground));
            // Icon and label are hidden from accessibility, so the tile is read through the
            // content description that refresh sets.
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(icon, new LayoutParams(
                    dp(landscape ? 24 : 21), dp(landscape ? 24 : 21)));
            label = new TextView(getContext());
            label.setTextColor(foreground);
            label.setTextSize(landscape ? 11f : 12f);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            final LayoutParams labelParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dp(4);
            addView(label, labelParams);
            // Reporting Button as the class name lets accessibility services announce the tile as
            // a button.
            setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
        }
    }

    /**
     * Receives each accepted Request, after refresh has already disabled the buttons.
     */
    private final Consumer<Request> listener;
    private final Session session = new Session();
    private final Geometry geometry = new Geometry();
    private final TouchGate touches = new TouchGate();
    /**
     * Keyed by action id in insertion order; cleared and rebuilt together with strips on each
     * geometry change.
     */
    private final Map<String, ActionButton> buttons = new LinkedHashMap<>();
    private final List<View> strips = new ArrayList<>();
    /**
     * The model id that last received initial focus, so focus is requested once per generation
     * rather than on every layout.
     */
    private String focusedGeneration = "";

    TeatimeControlsView(Context context, Consumer<Request> listener) {
        super(context);
        this.listener = listener;
        // Being clickable makes the view consume touches on its own area so they do not reach
        // views beneath. It stays GONE until state supplies a model.
        setClickable(true);
        setFocusable(false);
        setVisibility(GONE);
    }

    boolean active() { return session.active(); }

    void state(JSONObject intent) {
        // A parse exception propagates before session.update runs, leaving the previous model in
        // place.
        session.update(Model.parse(intent));
        setVisibility(active() ? VISIBLE : GONE);
        refresh();
    }

    boolean saving(String generation) { return session.saving(generation); }
    String takeSave() { return session.takeSave(); }
    String generation() { return session.model == null ? "" : session.model.id; }

    Request finishSave(String key) { return session.finishSave(key); }
    void complete(Request request) { session.complete(request); refresh(); }

    void back() {
        final Request request = session.back();
        if (request != null) {
            // refresh runs before the listener, so the buttons already show the busy state while
            // the request is handled.
            refresh();
            listener.accept(request);
        }
    }

    void layout(int width, int height, int rail, boolean landscape) {
        // Does nothing while inactive. Views are rebuilt only when Geometry reports a change, but
        // refresh and the initial-focus check run on every call.
        if (!active()) return;
        final Model model = session.model;
        final float density = getResources().getDisplayMetrics().density;
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        if (geometry.changed(width, height, rail, landscape, density, fontScale, model)) {
            removeAllViews();
            buttons.clear();
            strips.clear();
            // Landscape splits the actions over a left and a right rail; otherwise one bottom strip.
            final int count = landscape ? 2 : 1;
            // Rounds up so the left rail gets the extra action: with three actions pivot is 2, so
            // indices 0 and 1 go left and 2 goes right. Portrait ignores pivot.
            final int pivot = (model.actions.size() + 1) / 2;
            final boolean light = model.theme.equals("black");
            for (int i = 0; i < count; ++i) {
                final LinearLayout strip = new LinearLayout(getContext());
                strip.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                strip.setGravity(Gravity.CENTER);
                strip.setPadding(dp(landscape ? 7 : 4), dp(4), dp(landscape ? 7 : 4), dp(4));
                // Clickable strips absorb taps that land between buttons.
                strip.setClickable(true);
                strip.setBackground(shape(0xcc101e33, landscape ? 14f : 0f));
                // rail is the strip's thickness: its width on a side rail, its height at the
                // bottom.
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        landscape ? rail : FrameLayout.LayoutParams.MATCH_PARENT,
                        landscape ? FrameLayout.LayoutParams.MATCH_PARENT : rail);
                params.gravity = landscape ? (i == 0 ? Gravity.LEFT : Gravity.RIGHT) : Gravity.BOTTOM;
                addView(strip, params);
                strips.add(strip);
                final int first = landscape && i != 0 ? pivot : 0;
                final int last = landscape && i == 0 ? pivot : model.actions.size();
                for (int index = first; index < last; ++index) {
                    final Action action = model.actions.get(index);
                    final ActionButton button = new ActionButton(action.id, landscape, light);
                    buttons.put(action.id, button);
                    // In landscape each button's height is height minus 32dp split evenly, clamped
                    // to 48 to 78dp; at density 1 with height 360 and two buttons, 328/2 = 164 is
                    // clamped to 78. In portrait the buttons share the width equally by weight.
                    final LinearLayout.LayoutParams itemParams = landscape
                            ? new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    Math.min(dp(78), Math.max(dp(48), (height - dp(32))
                                            / Math.max(1, last - first))))
                            : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                    if (landscape) itemParams.setMargins(0, dp(4), 0, dp(4));
                    else itemParams.setMargins(dp(3), 0, dp(3), 0);
                    strip.addView(button, itemParams);
                    button.setOnClickListener(view -> {
                        // press looks the id up in the current model, so a later model with the
                        // same action ids works without a rebuild.
                        final Request request = session.press(action.id);
                        if (request != null) {
                            refresh();
                            listener.accept(request);
                        }
                    });
                }
            }
        }
        refresh();
        // Focus waits for the ready phase and is requested at most once per id; if initialFocus
        // names no built button, nothing is focused.
        if (model.phase.equals("ready") && !model.id.equals(focusedGeneration)) {
            focusedGeneration = model.id;
            final ActionButton initial = buttons.get(model.initialFocus);
            if (initial != null) initial.requestFocus();
        }
    }

    private void refresh() {
        final Model model = session.model;
        if (model == null) return;
        for (final View strip : strips) strip.setAlpha(model.alpha);
        for (final Action action : model.actions) {
            final ActionButton button = buttons.get(action.id);
            if (button == null) continue;
            // Enabled comes from the session, so buttons are disabled while busy or outside ready.
            // Dimming by 0.58 applies only to actions disabled by their own flag in the ready
            // phase, e.g. alpha 0.5 becomes 0.29.
            button.setEnabled(session.enabled(action));
            button.setAlpha(action.alpha * (model.phase.equals("ready") && !action.enabled ? 0.58f : 1f));
            // The label is set only when the translated text differs from what is shown, so
            // repeated refreshes leave unchanged labels alone.
            if (!UiText.text(getContext(), action.label).contentEquals(button.label.getText())) {
                button.label.setText(UiText.text(getContext(), action.label));
            }
            button.setContentDescription(UiText.text(getContext(), action.label));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touches.consume(event.getActionMasked(), event.getPointerCount())) {
            // Children get one synthetic CANCEL copied from the current event, so a button pressed
            // by the first finger drops its pressed state without firing a click.
            if (touches.cancelChild()) {
                final MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            // Returning true consumes the event, so no child sees the rest of the gesture.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
    private GradientDrawable shape(int color, float radiusDp) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, e.g. 12dp at density 2.75 gives 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
