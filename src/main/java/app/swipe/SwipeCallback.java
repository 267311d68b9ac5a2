package app.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import b.p.e.n;
import b.s.a.a.g;

import com.beldanex.teatime.R;

public class SwipeCallback extends n.d {
    public final Context context;
    public final SwipeMarker target;

    public SwipeCallback(SwipeMarker target, Context context){
        this.target = target;
        this.context = context;
    }

    /**
     * Restores full opacity after the superclass step and lets SwipeActions holders reset
     * themselves.
     */
    @Override
    public void a(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.a(recyclerView, viewHolder);
        final View foregroundView= viewHolder.itemView;
        foregroundView.setAlpha(1);
        if (viewHolder instanceof SwipeActions)
            ((SwipeActions) viewHolder).onSwipeReset();
    }

    @Override
    public void f(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // action state 1: swiping
        if (actionState == 1) {
            final View v= viewHolder.itemView;

            final float ALPHA_FULL = 1.0f;
            // Fades linearly toward 0.5 at a full-width swipe. For example, dX 540 on a 1080 px
            // row gives 0.75.
            final float alpha = ALPHA_FULL - 0.5f * (Math.abs(dX) / (float) v.getWidth());

            // While swiping, only the translation is set and the superclass drawing is skipped.
            v.setTranslationX(dX);

            int actionEdit = R.drawable.ic_action_edit_white_24dp;
            int actionStart = R.drawable.ic_action_start_timer_white_24dp;

            Paint paint = new Paint();
            Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

            int boundWidth;
            int centerY = (v.getTop() + (v.getHeight() / 2));

            // Positive dX paints the left side orange with the edit icon. Negative dX paints the
            // right side green with the start-timer icon. Zero draws nothing.
            if (dX>0) {
                paint.setColor(context.getResources().getColor( R.color.swipe_action_orange));
                c.drawRect(bounds, paint);
                g startDrw = g.b(context.getResources(), actionEdit, null);
                boundWidth = startDrw.getIntrinsicHeight();
                // The icon is square, sized by its intrinsic height and inset one icon width from
                // the edge. A 48 px icon spans left+48 to left+96.
                startDrw.setBounds(bounds.left + boundWidth, centerY - (boundWidth / 2), bounds.left + (2 * boundWidth), centerY + (boundWidth / 2));
                startDrw.draw(c);
            }

            if (dX<0) {
                paint.setColor(context.getResources().getColor( R.color.swipe_action_green));
                c.drawRect(bounds, paint);
                g editDrw = g.b(context.getResources(), actionStart, null);
                boundWidth = editDrw.getIntrinsicHeight();
                editDrw.setBounds(bounds.right - (2 * boundWidth), centerY - (boundWidth / 2), bounds.right - boundWidth, centerY + (boundWidth / 2));
                editDrw.draw(c);
            }
        } else {
            super.f(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
