/*
 * Builds a titleless dialog from a vertical box holding three things: the gesture guide, a
 * checkbox and a close button. The checkbox writes hideReaderHelp into DisplayPrefs' values on
 * every change, and the button dismisses the dialog. guide is static, so the same label list can
 * be built without the dialog. Each label passes through UiText.text with the context before it is
 * shown.
 */
package org.jalvedex.port;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The reading gestures, shown once at the first input wait; "don't show again" sets hideReaderHelp. */
final class ReaderHelpDialog extends Dialog {
    /**
     * One guide line per entry, shown top to bottom in this order.
     */
    private static final String[] GESTURES = {
        "탭: 다음 문장", "길게 누르기: 건너뛰기", "두 손가락 탭: 메뉴",
        "아래로 끌기: 대화 기록", "위로 끌기: 설정", "왼쪽으로 끌기: 저장", "오른쪽으로 끌기: 불러오기",
    };

    ReaderHelpDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp of padding on each side, converted with the display density and rounded; for
        // example, a density of 2.0 gives 40 px.
        int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.addView(guide(context));
        CheckBox hide = new CheckBox(context);
        hide.setText(UiText.text(context, "다시 보지 않기"));
        hide.setTextColor(0xFFE5EEFB);
        // Runs on every toggle, so unchecking writes false again and the stored flag follows the
        // box's last state.
        hide.setOnCheckedChangeListener((view, checked) -> new DisplayPrefs(context).values.edit()
                .putBoolean("hideReaderHelp", checked).apply());
        box.addView(hide);
        Button close = new Button(context);
        close.setText(UiText.text(context, "확인"));
        close.setOnClickListener(view -> dismiss());
        box.addView(close);
        setContentView(box);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF0B1423));
    }

    static View guide(Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String gesture : GESTURES) {
            TextView line = new TextView(context);
            line.setText(UiText.text(context, gesture));
            line.setTextColor(0xFFE5EEFB);
            line.setTextSize(15);
            // An 8 dp gap below each line, in pixels for this display.
            line.setPadding(0, 0, 0, Math.round(8 * context.getResources().getDisplayMetrics().density));
            list.addView(line);
        }
        return list;
    }
}
