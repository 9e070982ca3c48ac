/*
 * Turns one-finger drags into translations applied to a shared base matrix, letting the editor
 * clamp each step. Every move builds a delta from the last position, passes it through
 * limitTranslation and post-concatenates the result onto the base matrix. pause and resume let
 * another handler take over mid-gesture, with resume re-anchoring the position so the next move
 * does not jump.
 */
package app.editor;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import app.common.Log2;
import androidx.core.view.MotionEventCompat;
import yo.skyeraser.core.editor.EditorController;

public class TouchMoveHelper {
    public interface Callback {
        void onMatrixChanged();
    }

    /**
     * Owned by the caller and changed in place; each accepted drag step is appended with
     * postConcat.
     */
    private final Matrix baseMatrix;
    private final EditorController editor;
    private Matrix tempMatrix = new Matrix();
    private float[] matrixValues = new float[9];
    private float lastX;
    private float lastY;
    private boolean active = false;
    /**
     * -1 means no pointer is tracked; set on down and cleared by reset.
     */
    private int pointerId = -1;
    private Callback callback;
    private Point lastPoint;

    public TouchMoveHelper(Matrix baseMatrix, EditorController editor) {
        this.baseMatrix = baseMatrix;
        this.editor = editor;
    }

    private void handlePointerUp(MotionEvent event) {
        int pIndex = event.getActionIndex();
        int pID = event.getPointerId(pIndex);
        // When the tracked finger lifts, tracking moves to index 1 if index 0 lifted, else to
        // index 0, and that finger's position becomes the new anchor.
        if (pID == pointerId) {
            lastPoint = new Point((int) event.getX(pIndex), (int) event.getY(pIndex));
            int newIndex = pIndex == 0 ? event.getPointerId(1) : event.getPointerId(0);
            pointerId = newIndex;
            int cont = event.findPointerIndex(newIndex);
            lastX = event.getX(cont);
            lastY = event.getY(cont);
            Log2.debug("TouchMoveHelper", "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f", cont, lastX, lastY);
        } else {
            // Another finger lifted; indices can shift, so the tracked pointer is looked up again.
            int cont = event.findPointerIndex(pointerId);
            lastX = event.getX(cont);
            lastY = event.getY(cont);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN: {
                pointerId = ev.getPointerId(0);
                lastX = ev.getX();
                lastY = ev.getY();
                active = true;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!active) {
                    return false;
                }
                int pointerIndex = ev.findPointerIndex(pointerId);
                float x = ev.getX(pointerIndex);
                float y = ev.getY(pointerIndex);
                // Example: anchor (100, 200) and pointer at (110, 195) give a step of (10, -5)
                // before limiting.
                float dx = ev.getX(pointerIndex) - lastX;
                float dy = ev.getY(pointerIndex) - lastY;
                tempMatrix.reset();
                tempMatrix.postTranslate(dx, dy);
                // A null result rejects the step, yet the anchor still advances, so the rejected
                // distance is not applied on a later move.
                Matrix matrix = editor.limitTranslation(tempMatrix);
                if (matrix != null) {
                    baseMatrix.postConcat(matrix);

                    tempMatrix = matrix;
                    tempMatrix.getValues(matrixValues);
                    // The callback fires only when the pointer actually moved since the last
                    // event.
                    if (lastY != y || lastX != x) {
                        if (callback != null) callback.onMatrixChanged();
                    }
                    lastX = x;
                    lastY = y;
                    return true;
                } else {
                    lastX = x;
                    lastY = y;
                    return false;
                }
            }
            // ACTION_UP has no break and falls into the cancel case, so both end the gesture
            // through reset.
            case MotionEvent.ACTION_UP: {
            }
            case MotionEvent.ACTION_CANCEL: {
                reset();
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
        }

        return false;
    }

    /**
     * Stops move handling but keeps the tracked pointer, so resume can continue the same gesture.
     */
    public void pause() {
        Log2.log("TouchMoveHelper", "pause");
        active = false;
    }

    public void reset() {
        active = false;
        lastX = 0.0f;
        lastY = 0.0f;
        pointerId = -1;
        lastPoint = null;
    }

    /**
     * A pointer-up re-selects the tracked pointer and a move re-reads its position; other actions
     * keep the old anchor.
     */
    public void resume(MotionEvent ev) {
        Log2.debug("TouchMoveHelper", "resume: event=%s", ev);
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                break;
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = ev.findPointerIndex(pointerId);
                lastX = ev.getX(pointerIndex);
                lastY = ev.getY(pointerIndex);
                break;
            }
            default:
                break;
        }
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
