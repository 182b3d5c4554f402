package app.calnevex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * An EditText whose native cursor is hidden and replaced by an app-drawn,
 * non-blinking caret in the text color at the current cursor position.
 * Nothing is drawn without focus or while a range is selected.
 */
public class FixedCursorEditText extends EditText {
  private final Paint bar = new Paint();

  public FixedCursorEditText(Context ctx) {
    super(ctx);
    setCursorVisible(false);            // native caret off — app-drawn one below
    bar.setColor(getCurrentTextColor());
  }

  @Override public void setTextColor(int color) {
    super.setTextColor(color);
    bar.setColor(color);                // the caret follows a later recolor
  }

  @Override protected void onSelectionChanged(int start, int end) {
    super.onSelectionChanged(start, end);
    invalidate();
  }

  @Override protected void onFocusChanged(boolean focused, int dir,
                                          Rect r) {
    super.onFocusChanged(focused, dir, r);
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);               // text first, caret on top
    Layout layout = getLayout();
    int pos = getSelectionStart();
    if (layout == null || !isFocused() || pos < 0 || pos != getSelectionEnd())
      return;   // no layout, unfocused or with a real selection → no caret
    int line = layout.getLineForOffset(pos);
    float x = layout.getPrimaryHorizontal(pos) + getCompoundPaddingLeft();
    float top = layout.getLineTop(line) + getTotalPaddingTop();
    float bottom = layout.getLineBottom(line) + getTotalPaddingTop();
    float wide = Math.max(2f, getResources().getDisplayMetrics().density * 2f);
    canvas.drawRect(x, top, x + wide, bottom, bar);
  }
}
