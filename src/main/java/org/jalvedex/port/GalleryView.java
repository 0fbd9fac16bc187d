/*
 * Runs a panel that either lists groups as a grid of preview cards or, when the model's group is
 * non-negative, shows one image of that group in a zoomable viewer with previous, next and fit
 * buttons. JSON state arrives through state(), which rebuilds the model and re-renders only when
 * the id, group and variant change. User actions leave through the command callback as
 * "galleryAction" payloads that the model builds. The busy flag drops further actions until the
 * next state() call clears it, and the panel is shown only while state() yields a model.
 */
package org.jalvedex.port;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class GalleryView extends FrontendPanel {
  private final BiConsumer<String, String> command;
  private final TextView counter;
  private final ImageButton previous;
  private final ImageButton next;
  private final ImageButton fit;
  private final GridView grid;
  private final ZoomImageView viewer;
  private final TextView loading;
  /**
   * Null when the last state could not be parsed into a gallery; active() reports this.
   */
  private ExtraModels.Gallery model;
  /**
   * Set when an action is sent and cleared only by state(), so taps made before the reply are
   * ignored.
   */
  private boolean busy;
  /**
   * Last rendered "id:group:variant" key; release() resets it to empty so the next state() renders
   * again.
   */
  private String key = "";
  GalleryView(Context context, Function<String, GameAsset> assets, BiConsumer<String,String> command, Consumer<String> close) {
    super(context, "\u56f3\u9332", assets, close);
    this.command = command;
    counter = new TextView(context);
    counter.setTextColor(0xffafc2dc);
    counter.setTextSize(13);
    toolbar.addView(counter, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    previous = button("previous", "\u524d\u306e\u5dee\u5206", () -> send("previous"));
    next = button("next", "\u6b21\u306e\u5dee\u5206", () -> send("next"));
    fit = button("fit", "\u5168\u4f53\u8868\u793a", this::fitViewer);
    for (ImageButton item : new ImageButton[] {previous, next, fit})
      toolbar.addView(item, new LinearLayout.LayoutParams(dp(44), dp(48)));

    grid = new GridView(context);
    grid.setPadding(dp(12), dp(12), dp(12), dp(20));
    grid.setClipToPadding(false);
    grid.setHorizontalSpacing(dp(8));
    grid.setVerticalSpacing(dp(8));
    grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    // A tap acts only with a model, no pending action and a group whose count is above zero, so
    // locked cards do nothing.
    grid.setOnItemClickListener((parent,item,position,ignored) -> {
      if (model != null && !busy && model.groups.get(position).count > 0) {
        busy = true;
        command.accept("galleryAction", model.select(model.groups.get(position).id));
      }
    });
    body.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    viewer = new ZoomImageView(context);
    body.addView(viewer, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    loading = new TextView(context);
    loading.setText(UiText.text(getContext(), "読込中…"));
    loading.setTextColor(0xffdceaff);
    loading.setGravity(Gravity.CENTER);
    body.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
  }

  @Override boolean active() { return model != null; }

  private void fitViewer() { viewer.fit(); }
  /**
   * Each call replaces the model and clears busy, even when the key is unchanged and nothing is
   * redrawn.
   */
  void state(JSONObject value) {
    ExtraModels.Gallery next = ExtraModels.gallery(value);
    shown(next != null);
    if (next == null) { model = null; return; }
    model = next;
    busy = false;
    // For example, id 3, group -1 and variant 0 give "3:-1:0"; a state that differs only in focus
    // or counts keeps this key and skips render().
    String state = model.id + ":" + model.group + ":" + model.variant;
    if (!state.equals(key)) { key = state; render(); }
  }

  private void send(String action) {
    if (model != null && !busy) { busy = true; command.accept("galleryAction", model.action(action)); }
  }

  @Override void back() { send("back"); }

  @Override void release() { grid.setAdapter(null); viewer.setImageDrawable(null); key = ""; }

  /**
   * Recomputes the column count for the new width and, in viewer mode, reloads the image at the
   * new body size.
   */
  @Override void resized() { if (model != null) { grid.setNumColumns(ExtraModels.columns(getWidth(), getResources().getDisplayMetrics().density, 196)); if (model.group >= 0) loadViewer(); } }

  private void render() {
    if (model == null) return;
    images.invalidate();
    // A non-negative group means one group is open in the viewer; -1 or any other negative means
    // the grid.
    boolean viewing = model.group >= 0;
    grid.setVisibility(viewing ? View.GONE : View.VISIBLE);
    viewer.setVisibility(viewing ? View.VISIBLE : View.GONE);
    // The loading text stays visible until the image bind callback in loadViewer() hides it.
    loading.setVisibility(viewing ? View.VISIBLE : View.GONE);
    backButton.setContentDescription(UiText.text(getContext(), viewing?"一覧に戻る":"タイトルに戻る"));
    backButton.setTooltipText(backButton.getContentDescription());
    for(ImageButton item:new ImageButton[]{previous,next,fit}) item.setVisibility(viewing?View.VISIBLE:View.GONE);
    // With one variant or none there is nothing to step to, so both buttons are disabled.
    previous.setEnabled(model.variants.size()>1); next.setEnabled(model.variants.size()>1);
    // The counter shows the 1-based position of the variant whose index equals model.variant; with
    // indices [0, 2, 5] and variant 2 it reads "2 / 3", and 0 when none matches.
    if(viewing){int ordinal=0; for(int i=0;i<model.variants.size();++i) if(model.variants.get(i).index==model.variant) ordinal=i+1; counter.setText(ordinal+" / "+model.variants.size()); loadViewer(); return;}
    counter.setText(UiText.text(getContext(),""));
    viewer.setImageDrawable(null);
    grid.setNumColumns(ExtraModels.columns(getWidth(), getResources().getDisplayMetrics().density, 196));
    // A new adapter each render makes the grid rebind every card against the current model.
    grid.setAdapter(new Cards());
    // Scrolls to the card whose group id equals focus; a negative focus leaves the scroll position
    // alone.
    if (model.focus >= 0) for (int i = 0; i < model.groups.size(); ++i) if (model.groups.get(i).id == model.focus) { grid.setSelection(i); break; }
  }

  private void loadViewer() {
    if (model == null || model.current()==null) return;
    // Before layout the body measures zero, so the load is posted again until it has a size.
    if(body.getWidth()==0||body.getHeight()==0){post(this::loadViewer); return;}
    loading.setVisibility(View.VISIBLE);
    // Decodes at the body's size; the callback hides the loading text once the image is bound.
    images.bind(model.current().name,null,viewer,body.getWidth(),body.getHeight(),()->loading.setVisibility(View.GONE));
  }

  private final class Cards extends BaseAdapter {
    /**
     * Reads the outer model on every call, so a replaced model shows on the next layout pass.
     */
    @Override public int getCount() { return model == null ? 0 : model.groups.size(); }
    @Override public Object getItem(int i) { return model.groups.get(i); }
    @Override public long getItemId(int i) { return model.groups.get(i).id; }
    @Override public boolean isEnabled(int i) { return model != null && model.groups.get(i).count > 0; }
    @Override public View getView(int i, View reused, ViewGroup ignored) {
      LinearLayout item;
      // Builds the card only once per recycled view; getView relies on the image being child 0 and
      // the label child 1.
      if (reused == null) {
        item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(5), dp(5), dp(5), dp(6));
        item.setBackground(shape(0xb32a405e, 11));
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        item.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(104)));
        TextView label = new TextView(getContext());
        label.setTextColor(0xffcfdded);
        label.setTextSize(12);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setGravity(Gravity.CENTER);
        item.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, dp(25)));
      } else {
        item = (LinearLayout) reused;
      }
      ImageView image = (ImageView) item.getChildAt(0);
      TextView label = (TextView) item.getChildAt(1);
      ExtraModels.Group group = model.groups.get(i);
      // The id is shown 1-based and zero-padded to three digits, with the count added when above
      // one: id 6 with count 4 gives "007 · 4", with count 1 just "007".
      label.setText(String.format(Locale.ROOT, "%03d", group.id + 1) + (group.count > 1 ? " · " + group.count : ""));
      // Locked groups, count 0, are dimmed to 45% opacity.
      item.setAlpha(group.count == 0 ? 0.45f : 1f);
      item.setContentDescription(group.count==0?UiText.text(getContext(),"未開放"):UiText.format(getContext(),"gallery_description",group.id+1,group.count));
      // A locked card gets a centred lock icon and a cleared tag in place of a preview, since a
      // recycled view may still hold another group's image.
      if (group.count > 0) images.bind(group.preview, null, image, dp(240), dp(135), null);                        else { image.setTag(null); image.setImageDrawable(new IconDrawable("lock")); image.setScaleType(ImageView.ScaleType.CENTER_INSIDE); }
      // Restores the crop mode, because a recycled view may still carry CENTER_INSIDE from a
      // locked card.
      if(group.count>0) image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      return item;
    }
  }
}
