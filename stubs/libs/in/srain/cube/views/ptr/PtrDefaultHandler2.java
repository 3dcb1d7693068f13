package in.srain.cube.views.ptr;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Stand-in for PtrDefaultHandler2 of the load-more forks of ultra-ptr (not served), built on the
 * served ultra-ptr 1.0.11: pull down refreshes as PtrDefaultHandler does; pulling up past the touch
 * slop at the end of the frame's content calls onLoadMoreBegin once for that gesture.
 */
public abstract class PtrDefaultHandler2 extends PtrDefaultHandler {

    public PtrDefaultHandler2(final PtrFrameLayout frame) {
        final int slop = ViewConfiguration.get(frame.getContext()).getScaledTouchSlop();
        frame.getContentView().setOnTouchListener(new View.OnTouchListener() {
            private float startY = Float.NaN;

            @Override
            public boolean onTouch(View content, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (Float.isNaN(startY)) {
                            startY = event.getRawY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (startY - event.getRawY() > slop && !content.canScrollVertically(1)) {
                            onLoadMoreBegin(frame);
                        }
                        // fall through
                    case MotionEvent.ACTION_CANCEL:
                        startY = Float.NaN;
                        break;
                }
                return false;
            }
        });
    }

    /** Called when the user pulls up at the end of the content: load the next page. */
    public abstract void onLoadMoreBegin(PtrFrameLayout frame);
}
