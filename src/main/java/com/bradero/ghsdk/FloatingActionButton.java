/*
 * Builds an ImageView button through the nested Builder, which converts dp size and margins to
 * pixel FrameLayout parameters, sets the drawable and background colour, and labels the button
 * "Close" through its content description. onDraw paints that description over the image, so
 * changing the description changes the drawn word. The first showFloatingActionButton adds the
 * view to the activity's content with the builder's parameters. Later shows and hides only switch
 * visibility and the hidden flag, and removeFromView detaches it so the next show adds it again.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

class FloatingActionButton extends ImageView {
    private final Activity _activity;
    /**
     * Starts true because a newly built button is neither attached nor visible until
     * showFloatingActionButton runs.
     */
    private boolean _hidden = true;
    private final Paint _wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    FloatingActionButton(Activity activity) {
        super(activity);
        _activity = activity;
    }

    // The image is a plain shape: the button's word is written over it.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text size follows the width: a 96-pixel-wide button gets 24-pixel text.
        _wordPaint.setTextSize(getWidth() / 4f);
        _wordPaint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting ascent plus descent and halving centres the glyphs
        // vertically; with height 96, ascent -18 and descent 5 the baseline lands at (96+18-5)/2 =
        // 54.5.
        canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - _wordPaint.ascent() - _wordPaint.descent()) / 2f, _wordPaint);
    }

    public boolean isHidden() {
        return _hidden;
    }

    // Puts the button over the activity's content, where it is not yet, and shows it.
    public void showFloatingActionButton() {
        // Android throws when a view that already has a parent is added again, so the view is
        // added only while it is detached.
        if (getParent() == null) {
            _activity.addContentView(this, getLayoutParams());
        }
        setVisibility(View.VISIBLE);
        _hidden = false;
    }

    public void hideFloatingActionButton() {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space while staying
        // attached.
        setVisibility(View.GONE);
        _hidden = true;
    }

    public void removeFromView() {
        // Leaves _hidden untouched, so isHidden keeps its last value after removal.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public static class Builder {
        private final Activity _activity;
        private Drawable _drawable;
        /**
         * Fields whose setter is never called stay 0: a colour of 0 is fully transparent, and a
         * size of 0 yields a 0 by 0 button.
         */
        private int _color;
        private int _gravity;
        private int _size;
        private int _left, _top, _right, _bottom;

        public Builder(Activity activity) {
            _activity = activity;
        }

        public Builder withDrawable(Drawable drawable) {
            _drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            _color = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            _gravity = gravity;
            return this;
        }

        // The size in dp.
        public Builder withButtonSize(int size) {
            _size = size;
            return this;
        }

        // The margins in dp.
        public Builder withMargins(int left, int top, int right, int bottom) {
            _left = left;
            _top = top;
            _right = right;
            _bottom = bottom;
            return this;
        }

        public FloatingActionButton create() {
            float density = _activity.getResources().getDisplayMetrics().density;
            // The cast truncates toward zero: 56 dp at density 2.75 gives 154 px, and the margins
            // are converted the same way.
            int size = (int) (_size * density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, _gravity);
            params.setMargins((int) (_left * density), (int) (_top * density), (int) (_right * density), (int) (_bottom * density));

            FloatingActionButton button = new FloatingActionButton(_activity);
            button.setImageDrawable(_drawable);
            // onDraw draws this description as the button's word.
            button.setContentDescription("Close");
            button.setBackgroundColor(_color);
            button.setLayoutParams(params);
            return button;
        }
    }
}
