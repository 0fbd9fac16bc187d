/*
 * Shows the music room as a grid of track labels and turns toolbar and grid taps into musicAction
 * commands built by the ExtraModels.Music model. state() replaces the model from each snapshot and
 * hides the panel when there is none. It installs a new adapter for a new room id, and otherwise
 * refreshes the existing one. The busy flag lets at most one command out between snapshots, and
 * nothing is sent while the model reports closing.
 */
package org.jalvedex.port;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Music room panel: a grid of track labels cut from their atlas, with play, repeat and stop in the
 * toolbar. Taps only send commands, and the panel redraws when the next state() arrives.
 */
final class MusicView extends FrontendPanel {
  private final BiConsumer<String, String> command;
  private final ImageButton repeat;
  private final GridView grid;
  private ExtraModels.Music model;
  /** Set when a musicAction is sent and cleared by the next state(), like GalleryView's. */
  private boolean busy;
  MusicView(Context context, Function<String, GameAsset> assets, BiConsumer<String,String> command, Consumer<String> close) {
    super(context, "\u97f3\u697d\u5ba4", assets, close);
    this.command = command;
    repeat = button("repeat", "\u30ea\u30d4\u30fc\u30c8", () -> send("repeat"));
    // The toolbar order is play, repeat, stop; repeat is kept in a field so state() can dim it.
    for (ImageButton item : new ImageButton[] {button("auto", "\u518d\u751f", () -> send("play")), repeat,
        button("stop", "\u505c\u6b62", () -> send("stop"))})
      toolbar.addView(item, new LinearLayout.LayoutParams(dp(44), dp(48)));

    grid = new GridView(context);
    grid.setPadding(dp(12), dp(12), dp(12), dp(20));
    grid.setClipToPadding(false);
    grid.setHorizontalSpacing(dp(8));
    grid.setVerticalSpacing(dp(8));
    grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    grid.setOnItemClickListener((parent,item,position,ignored) -> {
      // The unlocked test repeats the adapter's isEnabled rule, and busy blocks further taps until
      // the next state() arrives.
      if (model != null && !busy && !model.closing() && model.tracks.get(position).unlocked) {
        busy = true;
        command.accept("musicAction", model.play(position));
      }
    });
    body.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
  }

  @Override boolean active() { return model != null; }

  void state(JSONObject value) {
    ExtraModels.Music next = ExtraModels.music(value);
    shown(next != null);
    if (next == null) { model = null; return; }
    // A new adapter is built when the room id changes or release() dropped the adapter; otherwise
    // the rows only rebind.
    boolean fresh = model == null || model.id != next.id || grid.getAdapter() == null;
    model = next;
    busy = false;
    // Repeat shows at full alpha when on and at 110 of 255, about 43%, when off.
    repeat.setImageAlpha(model.repeat ? 255 : 110);
    if (fresh) { resized(); grid.setAdapter(new Tracks()); }
    else ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
  }

  // While the room is closing, only the next state() can take input again.
  private void send(String action) {
    if (model != null && !busy && !model.closing()) { busy = true; command.accept("musicAction", model.action(action)); }
  }

  @Override void back() { send("back"); }

  @Override void release() { grid.setAdapter(null); }

  /**
   * The column count follows panel width and density, and is set only while a model exists;
   * state() calls this before installing a fresh adapter.
   */
  @Override void resized() { if (model != null) grid.setNumColumns(ExtraModels.columns(getWidth(), getResources().getDisplayMetrics().density, 300)); }

  /** One label per track; the playing row is outlined and locked rows show a dimmed lock. */
  private final class Tracks extends BaseAdapter {
    @Override public int getCount() { return model == null ? 0 : model.tracks.size(); }
    @Override public Object getItem(int i) { return model.tracks.get(i); }
    @Override public long getItemId(int i) { return i; }
    @Override public boolean isEnabled(int i) { return model != null && model.tracks.get(i).unlocked; }
    @Override public View getView(int i, View reused, ViewGroup ignored) {
      // Rows are reused ImageViews, and a new one gets its padding and 52dp height once.
      ImageView image = (ImageView) reused;
      if (image == null) {
        image = new ImageView(getContext());
        image.setPadding(dp(6), dp(4), dp(6), dp(4));
        image.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, dp(52)));
      }
      ExtraModels.Track track = model.tracks.get(i);
      GradientDrawable fill = shape(0xb32a405e, 11);
      // The row equal to model.row gets a 2dp light outline, and every other row a 1dp darker one.
      fill.setStroke(dp(i == model.row ? 2 : 1), i == model.row ? 0xffb4d4f4 : 0xff4a6381);
      image.setBackground(fill);
      image.setAlpha(track.unlocked ? 1f : 0.45f);
      image.setContentDescription(track.unlocked ? String.format(Locale.ROOT, "%02d", i + 1) : UiText.text(getContext(), "\u672a\u958b\u653e"));
      // Unlocked rows draw their label cropped from the track atlas and return early.
      if (track.unlocked) { images.bind(track.atlas, track.crop, image, dp(264), dp(36), null); return image; }
      // Locked rows clear the tag and show a centered 24dp lock icon instead of a label.
      image.setTag(null);
      LayerDrawable lock = new LayerDrawable(new Drawable[] {new IconDrawable("lock")});
      lock.setLayerSize(0, dp(24), dp(24));
      lock.setLayerGravity(0, Gravity.CENTER);
      image.setImageDrawable(lock);
      return image;
    }
  }
}
