/*
 * Builds a full-screen settings view: a header bar, a three-button tab strip, and a paged area.
 * The current page is a ScrollView that is rebuilt whenever a tab is chosen, and its contents are
 * refilled whenever an option changes. Most controls write straight into prefs.values as the user
 * acts, so the panel's only state is the current tab and the scroll offset of each tab. Touches go
 * first to an optional dismiss swipe, then to a horizontal tab-swipe detector, and only then to
 * the page's children. The host supplies callbacks for closing and for reloading after a language
 * change, and may attach the dismiss swipe with swipeDismiss.
 */
package org.jalvedex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Settings panel with display, game and help tabs. */
final class SettingsPanel extends LinearLayout {
    private static final int ACCENT = 0xFF759FC9;
    private static final int INK = 0xFFE5EEFB;
    /**
     * Read accessors seed each control's starting value, and every write from this panel goes
     * through the values editor.
     */
    private DisplayPrefs prefs;
    /**
     * Run by the back button.
     */
    private final Runnable close;
    /**
     * Run only after a new language has been saved, so the host can rebuild with the new text.
     */
    private final Runnable reload;
    /**
     * Index of the current tab: 0 display, 1 game, 2 help. The constructor clamps it and selectTab
     * range-checks it, so it always indexes scrollPositions.
     */
    private int tab;
    private Button displayTab;
    private Button gameTab;
    private Button helpTab;
    /**
     * Holds the current page and, during a switch, the outgoing page until its slide-out ends.
     */
    private FrameLayout pages;
    /**
     * Always the newest page; content is its only child and is cleared and refilled by showTab.
     */
    private ScrollView scroll;
    private LinearLayout content;
    /**
     * Null until swipeDismiss is called; after that, every touch is offered to it first.
     */
    private MenuSwipeDismiss dismissSwipe;
    /** Scroll offset remembered per tab. */
    private final int[] scrollPositions = new int[3];
    /**
     * Detects horizontal swipes across the panel and decides on ACTION_UP whether to turn the
     * page.
     */
    private final SettingsActivity.TabSwipeGesture swipe = new SettingsActivity.TabSwipeGesture();

    SettingsPanel(Context context, int initialTab, Runnable close, Runnable languageChanged) {
        super(context);
        this.close = close;
        reload = languageChanged;
        prefs = new DisplayPrefs(context);
        // For example, an initialTab of 5 becomes 2 and -1 becomes 0.
        tab = Math.max(0, Math.min(2, initialTab));
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0B1423);
        // A clickable view consumes touches its children leave unhandled, so taps on empty areas
        // stop at the panel.
        setClickable(true);
        LinearLayout bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(2), dp(16), dp(2));
        addView(bar);
        Button back = button("‹");
        back.setContentDescription(tr("뒤로"));
        bar.addView(back, new LayoutParams(dp(48), dp(48)));
        back.setOnClickListener(v -> close.run());
        TextView title = label("설정", 20);
        title.setTypeface(null, Typeface.BOLD);
        bar.addView(title, new LayoutParams(0, dp(48), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout tabs = new LinearLayout(getContext());
        tabs.setPadding(dp(3), 0, dp(3), 0);
        tabs.setBackground(surface(0xFF142236, 0xFF293C52, 8));
        LayoutParams tabsLp = new LayoutParams(MATCH_PARENT, dp(44));
        tabsLp.setMargins(dp(16), dp(2), dp(16), dp(4));
        addView(tabs, tabsLp);
        displayTab = button("화면");
        gameTab = button("게임");
        tabs.addView(displayTab, new LayoutParams(0, MATCH_PARENT, 1));
        tabs.addView(gameTab, new LayoutParams(0, MATCH_PARENT, 1));
        displayTab.setOnClickListener(v -> selectTab(0));
        gameTab.setOnClickListener(v -> selectTab(1));
        helpTab = button("도움말");
        tabs.addView(helpTab, new LayoutParams(0, MATCH_PARENT, 1));
        helpTab.setOnClickListener(v -> selectTab(2));
        pages = new FrameLayout(getContext());
        // Zero height with weight 1 gives the pages all the space left under the bar and the tabs.
        addView(pages, new LayoutParams(MATCH_PARENT, 0, 1));
        // Must come after the tab buttons exist, because showTab restyles them.
        createPage();
    }

    /** The dismiss swipe only takes over once the current page is scrolled to its top. */
    void swipeDismiss(Runnable dismiss) {
        // The condition reads the scroll field each time it is asked, so it follows whichever page
        // later tab switches create.
        dismissSwipe = new MenuSwipeDismiss(this, 2, () -> {
            ScrollView page = scroll;
            return page == null || !page.canScrollVertically(-1);
        }, dismiss);
    }

    /**
     * The host can read this to reopen the panel on the same tab.
     */
    int currentTab() {
        return tab;
    }

    private void createPage() {
        // A fresh ScrollView per page lets the old one animate out independently of the new one.
        scroll = new ScrollView(getContext());
        scroll.setFillViewport(false);
        pages.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(16));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Fills content for the current tab before the saved offset is restored.
        showTab();
        // Captured in a local so a later switch that reassigns scroll cannot redirect the pending
        // runnable.
        final ScrollView page = scroll;
        final int restoredScroll = scrollPositions[tab];
        // Posted because ScrollView clamps scrollTo to its content height, which is unknown until
        // the new content has been laid out.
        page.post(() -> page.scrollTo(0, restoredScroll));
    }

    private void selectTab(int requested) {
        if (requested < 0 || requested > 2 || requested == tab) return;
        // For example, going from tab 0 to tab 2 gives 1, so the new page enters from the right.
        final int direction = requested > tab ? 1 : -1;
        // Saved before the page is replaced, so returning to this tab restores the offset.
        scrollPositions[tab] = scroll.getScrollY();
        ScrollView outgoing = scroll;
        // A still-fading departure from a fling of tabs must not pile up on the panel.
        for (int i = pages.getChildCount() - 1; i >= 0; i--) {
            View child = pages.getChildAt(i);
            child.animate().cancel();
            if (child != outgoing) pages.removeViewAt(i);
        }
        // The outgoing page may have been stopped mid slide-in, so it is reset to start its
        // slide-out from rest.
        outgoing.setTranslationX(0);
        outgoing.setAlpha(1f);
        tab = requested;
        createPage();
        // The new page slides in from the side of the chosen tab while the old one slides out.
        float travel = direction * Math.max(dp(48), pages.getWidth() * 0.16f);
        scroll.setTranslationX(travel);
        scroll.setAlpha(0f);
        scroll.animate().translationX(0).alpha(1f).setDuration(200)
                .setInterpolator(new DecelerateInterpolator()).start();
        // The old page leaves faster than the new one arrives. Its end action removes it from
        // pages, which runs only if no later switch cancels the animation.
        outgoing.animate().translationX(-travel).alpha(0f).setDuration(160)
                .withEndAction(() -> pages.removeView(outgoing)).start();
    }

    /** Releases the dismiss swipe and stops page animations still running. */
    @Override protected void onDetachedFromWindow() {
        // Cancelling the page animations also drops their pending end actions, so no removal runs
        // after detach.
        if (dismissSwipe != null) dismissSwipe.dispose();
        if (pages != null) {
            for (int i = 0; i < pages.getChildCount(); i++) pages.getChildAt(i).animate().cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Before the tab detector: a dismissal swipe must not also turn a page.
        boolean dismissing = dismissSwipe != null && dismissSwipe.claimed();
        if (dismissSwipe != null && dismissSwipe.touch(event,
                !hitsSeekBar(this, event.getRawX(), event.getRawY()))) {
            if (!dismissing) {
                swipe.cancel();
                // A copied ACTION_CANCEL lets children that saw the down event drop their pressed
                // state and any drag in progress.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        // A drag starting on a slider belongs to that slider, not to tab switching.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            swipe.start(event.getX(), event.getY(), hitsSeekBar(getRootView(), event.getRawX(), event.getRawY()));
        // A cancel or a second finger abandons the tab swipe.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) swipe.cancel();
        // Only an up event can turn the page; a non-negative result is the tab to show, with 3 as
        // the tab count.
        int next = action == MotionEvent.ACTION_UP ? swipe.finish(event.getX(), event.getY(),
                getResources().getDisplayMetrics().density, tab, 3) : -1;
        if (next >= 0) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            // Children already received the cancel, so the switch does not leave a button pressed.
            selectTab(next);
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /** Whether a visible SeekBar lies under the given screen point. */
    private boolean hitsSeekBar(View view, float x, float y) {
        // Compares raw event coordinates with each view's global visible rectangle. A view that is
        // not VISIBLE or lies outside the point prunes its whole subtree.
        Rect bounds = new Rect();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(bounds)
                || !bounds.contains((int) x, (int) y)) return false;
        if (view instanceof SeekBar) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are checked from last to first, the order in which later-drawn views sit on
            // top.
            for (int i = group.getChildCount() - 1; i >= 0; i--)
                if (hitsSeekBar(group.getChildAt(i), x, y)) return true;
        }
        return false;
    }

    private void showTab() {
        // Restyles all three tab buttons so only the current one looks selected.
        styleChoice(displayTab, tab == 0, true);
        styleChoice(gameTab, tab == 1, true);
        styleChoice(helpTab, tab == 2, true);
        // Each call rebuilds the page from scratch, which is how option clicks make dependent rows
        // appear or disappear.
        content.removeAllViews();
        if (tab == 0) {
            // Stored as a boolean: index 1 is highlighted when dynamic is on.
            options("표시 모드", "dynamic", new String[] {"원본 16:9", "동적"}, prefs.dynamic() ? 1 : 0, true);
            percentSlider("렌더링 해상도", "renderPercent", 50, 100, prefs.renderPercent());
            TextView info = label("게임 이미지의 가로·세로 해상도에 각각 적용됩니다. 50%는 픽셀 수가 25%입니다. 대사와 메뉴는 기기 해상도를 유지합니다.", 13);
            info.setTextColor(0xFFA7B9D0);
            info.setPadding(0, 0, 0, dp(10));
            content.addView(info);
            options("여백", "ambient", new String[] {"검정", "이미지색"}, prefs.ambient() ? 1 : 0, true);
            // Blur and dim sliders exist only while the ambient option is on; choosing the other
            // option reruns showTab and drops them.
            if (prefs.ambient()) {
                percentSlider("여백 블러 강도", "ambientBlurPercent", 0, 100, prefs.ambientBlurPercent());
                percentSlider("여백 배경 농도", "ambientDimPercent", 0, 100, prefs.ambientDimPercent());
                TextView note = label("농도 0%는 원래 이미지색, 100%는 검정입니다.", 13);
                note.setTextColor(0xFFA7B9D0);
                note.setPadding(0, 0, 0, dp(10));
                content.addView(note);
            }
            // A three-way choice stored as its index, 0 to 2, because toggle is false.
            options("대화창", "dialogue", new String[] {"원본 전체 화면", "하단 분리", "자동"},
                    prefs.dialogueMode(), false);
            percentSlider("전체화면 배경 농도", "fullscreenDimPercent", 0, 100, prefs.fullscreenDimPercent());
            TextView fullscreenInfo = label("0%는 검정 배경을 끕니다. 글자와 장식은 유지됩니다.", 13);
            fullscreenInfo.setTextColor(0xFFA7B9D0);
            fullscreenInfo.setPadding(0, 0, 0, dp(10));
            content.addView(fullscreenInfo);
            percentSlider("글자 크기", "fontPercent", 75, 150, prefs.fontPercent());
            percentSlider("좌우 여백", "marginPercent", 0, 160, prefs.marginPercent());
            TextView menuNote = label("화면비가 바뀌어도 진행은 유지됩니다. 두 손가락 탭으로 메뉴를 표시하거나 숨길 수 있습니다.", 14);
            menuNote.setTextColor(0xFFA7B9D0);
            menuNote.setPadding(0, dp(18), 0, dp(18));
            content.addView(menuNote);
        } else if (tab == 1) {
            language();
            textSpeed();
            autoDelay();
            volume("음악", "bgm");
            volume("음성", "voice");
            volume("효과음", "se");
            updates();
            Button manage = button(getContext().getString(R.string.setup_manage));
            // Opens InstallActivity with the manage extra set to true.
            manage.setOnClickListener(v -> getContext().startActivity(new Intent(getContext(), InstallActivity.class)
                    .putExtra("manage", true)));
            content.addView(manage, new LayoutParams(MATCH_PARENT, dp(48)));
            TextView note = label("하단 분리와 자동 배치는 화면 탭에서 선택할 수 있습니다. 대화창을 위아래로 밀어 이전 문장을 읽고, 탭하여 진행합니다.", 14);
            note.setTextColor(0xFFA7B9D0);
            note.setPadding(0, dp(18), 0, dp(18));
            content.addView(note);
        } else {
            // The help tab shows the guide view, plus a button that clears hideReaderHelp so the
            // help appears again.
            content.addView(ReaderHelpDialog.guide(getContext()));
            Button show = button("다음 실행시 도움말 다시 보기");
            show.setOnClickListener(v -> {
                prefs.values.edit().putBoolean("hideReaderHelp", false).apply();
                Toast.makeText(getContext(), UiText.key(getContext(), "help_reset_done"), Toast.LENGTH_SHORT).show();
            });
            content.addView(show, new LayoutParams(MATCH_PARENT, dp(48)));
        }
    }

    private String tr(String source) {
        // Every label and button passes its Korean source string through here, and UiText.text
        // supplies the displayed text.
        return UiText.text(getContext(), source);
    }

    private void updates() {
        LinearLayout card = sliderCard();
        Switch automatic = new Switch(getContext());
        automatic.setText(UiText.key(getContext(), "update_automatic"));
        automatic.setTextColor(INK);
        automatic.setTextSize(14);
        // The switch shows AppUpdates.enabled and writes its changes under "enabled" in
        // AppUpdates.prefs.
        automatic.setChecked(AppUpdates.enabled(getContext()));
        card.addView(automatic, new LayoutParams(MATCH_PARENT, dp(48)));
        automatic.setOnCheckedChangeListener((buttonView, enabled) -> AppUpdates.prefs(getContext()).edit()
                .putBoolean("enabled", enabled).apply());
        TextView info = label(UiText.key(getContext(), "update_automatic_hint"), 13);
        info.setTextColor(0xFFA7B9D0);
        card.addView(info);
        Button check = button(UiText.key(getContext(), "update_check"));
        // Casts the context to Activity, so the panel must be created with an Activity context.
        check.setOnClickListener(v -> AppUpdates.manual((Activity) getContext()));
        card.addView(check, new LayoutParams(MATCH_PARENT, dp(46)));
        Button reset = button(UiText.key(getContext(), "update_reset"));
        reset.setOnClickListener(v -> {
            AppUpdates.reset(getContext());
            // setChecked also fires the switch listener when the state changes, which stores
            // enabled = true again.
            automatic.setChecked(true);
            Toast.makeText(getContext(), UiText.key(getContext(), "update_reset_done"), Toast.LENGTH_SHORT).show();
        });
        card.addView(reset, new LayoutParams(MATCH_PARENT, dp(46)));
    }

    private void language() {
        // codes and labels are parallel arrays: the label at an index names the code at the same
        // index.
        String[] codes = LanguagePolicy.choices(GameLanguage.korean(getContext()));
        // Captured when the page is built; the page is rebuilt before this value could be out of
        // date in a visible way.
        String active = GameLanguage.preference(getContext());
        LinearLayout card = sliderCard();
        TextView title = label("언어", 14);
        card.addView(title);
        LinearLayout row = new LinearLayout(getContext());
        card.addView(row);
        String[] labels = LanguagePolicy.labels(GameLanguage.korean(getContext()));
        for (int i = 0; i < codes.length; i++) {
            final String code = codes[i];
            Button choice = button(labels[i]);
            choice.setTextColor(code.equals(active) ? 0xFFFFFFFF : INK);
            styleChoice(choice, code.equals(active), false);
            LayoutParams lp = new LayoutParams(0, dp(44), 1);
            lp.setMargins(dp(2), dp(4), dp(2), 0);
            row.addView(choice, lp);
            choice.setOnClickListener(v -> {
                // Tapping the active language does nothing.
                if (code.equals(active)) return;
                // A failed save shows a toast and leaves the panel as it is; only a successful
                // save triggers reload.
                if (!GameLanguage.save(getContext(), code)) {
                    Toast.makeText(getContext(),
                            UiText.key(getContext(), "language_save_failed"), Toast.LENGTH_LONG).show();
                    return;
                }
                reload.run();
            });
        }
    }

    /** Adds a rounded card to the page and returns it. */
    private LinearLayout sliderCard() {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(12), dp(8), dp(12), dp(6));
        card.setBackground(surface(0xFF142236, 0xFF243549, 8));
        LayoutParams lp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        content.addView(card, lp);
        return card;
    }

    /** Adds a title row to the card and returns the label showing the current value. */
    private TextView sliderHeader(LinearLayout card, String label) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(row, new LayoutParams(MATCH_PARENT, dp(32)));
        row.addView(label(label, 14), new LayoutParams(0, WRAP_CONTENT, 1));
        TextView value = label("", 14);
        value.setTextColor(ACCENT);
        row.addView(value);
        return value;
    }

    private void percentSlider(String text, String key, int minimum, int maximum, int selected) {
        LinearLayout card = sliderCard();
        TextView value = sliderHeader(card, text);
        // The label starts at the stored value, for example "100%" for the default font size.
        value.setText(selected + "%");
        SeekBar bar = new SeekBar(getContext());
        // The bar runs from 0 to maximum minus minimum and is shifted back by minimum. For
        // example, font 75 to 150 with 100 selected gives max 75 and progress 25. The label
        // follows live; a drag writes the preference when it stops, a key or accessibility step
        // at once.
        bar.setMax(maximum - minimum);
        bar.setProgress(selected - minimum);
        bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        bar.setContentDescription(tr(text));
        card.addView(bar, new LayoutParams(MATCH_PARENT, dp(44)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int progress, boolean user) {
                value.setText((progress + minimum) + "%");
                // While a finger holds the bar it is pressed, and saving waits for
                // onStopTrackingTouch; keyboard and accessibility steps arrive unpressed and are
                // saved at once.
                if (user && !view.isPressed()) prefs.values.edit().putInt(key, progress + minimum).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar view) {
            }
            @Override public void onStopTrackingTouch(SeekBar view) {
                prefs.values.edit().putInt(key, view.getProgress() + minimum).apply();
            }
        });
    }

    private void textSpeed() {
        LinearLayout card = sliderCard();
        TextView value = sliderHeader(card, "텍스트 속도");
        // A stored speed of 0 means instant display; otherwise the value is characters per second.
        int speed = prefs.textSpeed();
        // Instant display keeps the last character speed on the slider, defaulting to 40.
        int remembered = speed == 0
                ? Math.max(10, Math.min(100, prefs.values.getInt("textSpeedLast", 40))) : speed;
        SeekBar bar = new SeekBar(getContext());
        // Progress 0 to 90 maps to 10 to 100 characters per second; progress 30 means 40.
        bar.setMax(90);
        bar.setProgress(remembered - 10);
        // Instant display has no rate left to choose.
        bar.setEnabled(speed != 0);
        bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        bar.setContentDescription(tr("텍스트 속도, 초당 글자 수"));
        card.addView(bar, new LayoutParams(MATCH_PARENT, dp(44)));
        Switch instantDisplay = new Switch(getContext());
        instantDisplay.setText(tr("즉시 표시"));
        instantDisplay.setTextSize(14);
        instantDisplay.setTextColor(INK);
        instantDisplay.setMinHeight(dp(44));
        instantDisplay.setChecked(speed == 0);
        card.addView(instantDisplay, new LayoutParams(MATCH_PARENT, dp(44)));
        value.setText(speed == 0 ? tr("즉시 표시")
                : UiText.format(getContext(),
                        "characters_per_second", speed));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int progress, boolean user) {
                // Programmatic changes are ignored, so building the bar writes nothing.
                if (!user) return;
                int changed = progress + 10;
                value.setText(UiText.format(getContext(),
                        "characters_per_second", changed));
                // Saved on every user step, including each step of a drag.
                prefs.values.edit().putInt("textSpeed", changed).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar view) { }
            @Override public void onStopTrackingTouch(SeekBar view) { }
        });
        instantDisplay.setOnCheckedChangeListener((buttonView, checked) -> {
            // Turning instant display on stores 0; turning it off stores the bar's rate, for
            // example progress 30 gives 40.
            int changed = checked ? 0 : bar.getProgress() + 10;
            bar.setEnabled(!checked);
            value.setText(checked ? tr("즉시 표시")
                    : UiText.format(getContext(),
                            "characters_per_second", changed));
            prefs.values.edit().putInt("textSpeed", changed)
                    .putInt("textSpeedLast", bar.getProgress() + 10).apply();
        });
    }

    private void autoDelay() {
        LinearLayout card = sliderCard();
        TextView value = sliderHeader(card, "자동 진행 대기");
        // Milliseconds; the label shows seconds, so 2000 is passed to the seconds format as 2.0.
        int delay = prefs.autoDelay();
        value.setText(UiText.format(getContext(),
                "seconds", delay / 1000.0));
        SeekBar bar = new SeekBar(getContext());
        // Progress 0 to 95 covers 500 to 10000 ms in 100 ms steps.
        bar.setMax(95);
        // Integer division truncates: 2050 ms gives progress 15, which the bar treats as 2000 ms.
        // The label still shows the stored 2.05 s until the user moves the bar.
        bar.setProgress((delay - 500) / 100);
        bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        bar.setContentDescription(tr("자동 진행 대기 시간"));
        card.addView(bar, new LayoutParams(MATCH_PARENT, dp(44)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int progress, boolean user) {
                if (!user) return;
                // For example, progress 15 stores 2000.
                int changed = 500 + progress * 100;
                value.setText(UiText.format(getContext(), "seconds", changed / 1000.0));
                prefs.values.edit().putInt("autoDelay", changed).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar view) { }
            @Override public void onStopTrackingTouch(SeekBar view) { }
        });
    }

    private void options(String title, String key, String[] labels, int selected, boolean toggle) {
        // Builds the same card as sliderCard, inline.
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(12), dp(8), dp(12), dp(6));
        card.setBackground(surface(0xFF142236, 0xFF243549, 8));
        LayoutParams cardLp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardLp.bottomMargin = dp(6);
        content.addView(card, cardLp);
        card.addView(label(title, 14));
        LinearLayout row = new LinearLayout(getContext());
        card.addView(row);
        for (int i = 0; i < labels.length; i++) {
            Button option = button(labels[i]);
            // Only the entry whose index equals selected is drawn as selected.
            styleChoice(option, i == selected, false);
            LayoutParams lp = new LayoutParams(0, dp(44), 1);
            lp.setMargins(dp(2), dp(4), dp(2), 0);
            row.addView(option, lp);
            final int value = i;
            option.setOnClickListener(v -> {
                // Toggles store whether the second choice is picked; other options store the index.
                (toggle ? prefs.values.edit().putBoolean(key, value == 1)
                        : prefs.values.edit().putInt(key, value)).apply();
                // Rebuilding moves the highlight and adds or removes any rows that depend on the
                // new value.
                showTab();
            });
        }
    }

    /**
     * A bare label and bar rather than a card. The value is stored as 0 to 100 under "volume_"
     * plus the channel, for example volume_bgm.
     */
    private void volume(String title, String channel) {
        TextView label = label(title, 14);
        label.setPadding(dp(12), dp(12), dp(12), dp(2));
        content.addView(label);
        SeekBar bar = new SeekBar(getContext());
        bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        bar.setMax(100);
        bar.setProgress(prefs.volume(channel));
        content.addView(bar, new LayoutParams(MATCH_PARENT, dp(48)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int progress, boolean user) {
                // Saved on every user step, including each step of a drag.
                if (user) prefs.values.edit().putInt("volume_" + channel, progress).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar view) { }
            @Override public void onStopTrackingTouch(SeekBar view) { }
        });
    }

    /**
     * radius is in dp. A stroke of 0 means no border, which is why the fully transparent
     * 0x00000000 used for flat tabs draws none.
     */
    private GradientDrawable surface(int background, int stroke, int radius) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(background);
        box.setCornerRadius(dp(radius));
        if (stroke != 0) box.setStroke(dp(1), stroke);
        return box;
    }

    /** Tab buttons are drawn without a border; other choices get a fill and a border. */
    private void styleChoice(Button button, boolean selected, boolean flatTab) {
        button.setSelected(selected);
        button.setTextColor(selected ? 0xFFFFFFFF : 0xFFB7C7DA);
        button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // A selected choice always gets the accent fill. An unselected tab is transparent, while
        // an unselected option gets a dark fill.
        int fill = selected ? 0xFF3D719D : (flatTab ? 0x00000000 : 0xFF1C3048);
        int stroke = flatTab ? 0x00000000 : (selected ? 0xFF83ABD0 : 0xFF344B64);
        // Insets the box 4dp at top and bottom, so the visible shape is shorter than the button's
        // touch area.
        InsetDrawable box = new InsetDrawable(
                surface(fill, stroke, 6), 0, dp(4), 0, dp(4));
        // With no mask, the ripple is confined to the shape drawn by the inset box.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x408DBBE9), box, null));
    }

    private Button button(String text) {
        Button button = new Button(getContext());
        // Removing the default animator, elevation, tint and minimum sizes leaves size and look to
        // the layout params and the drawable set by styleChoice.
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setBackgroundTintList(null);
        button.setText(tr(text));
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(INK);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(8), 0, dp(8), 0);
        // Every button starts as an unselected bordered choice; showTab restyles the three tab
        // buttons as flat tabs.
        styleChoice(button, false, false);
        return button;
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(getContext());
        view.setText(tr(text));
        view.setTextColor(INK);
        view.setTextSize(size);
        return view;
    }

    private int dp(float value) {
        // Converts dp to rounded pixels: at density 2.75, dp(16) is 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
