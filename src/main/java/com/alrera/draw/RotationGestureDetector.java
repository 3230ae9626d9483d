/*
 * Every MotionEvent of a view should be passed to onTouchEvent, which always consumes it. The
 * first finger is taken on ACTION_DOWN and the second on the first extra finger. Each move while
 * both are down stores the wrapped angle change and calls OnRotationChange. Lifting either tracked
 * finger calls OnRotation once and ends that rotation.
 */
package com.alrera.draw;

import android.view.MotionEvent;

/**
 * Follows the angle of the line between the first two fingers and reports each change in
 * degrees, clockwise positive as on the screen.
 */
public class RotationGestureDetector {
    private static final int INVALID_POINTER_ID = -1;
    private final OnRotationGestureListener listener;
    private int pointerID1 = INVALID_POINTER_ID, pointerID2 = INVALID_POINTER_ID;
    /**
     * The angle of the previous event, in degrees within -180..180 as atan2 gives.
     */
    private float lastAngle;
    private float angleChange;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Degrees turned since the previous callback.
     */
    public float getAngleChange() {
        return angleChange;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerID1 = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored, and a second is taken only while the first is
                // tracked.
                if (pointerID1 != INVALID_POINTER_ID && pointerID2 == INVALID_POINTER_ID) {
                    pointerID2 = event.getPointerId(event.getActionIndex());
                    lastAngle = angle(event);
                    // Reset so that getAngleChange reads 0 until the first move.
                    angleChange = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerID1 != INVALID_POINTER_ID && pointerID2 != INVALID_POINTER_ID) {
                    float angle = angle(event);
                    // Example: last angle 170 and now -175 gives -345, which the step below turns
                    // into +15 degrees.
                    angleChange = angle - lastAngle;
                    // Crossing the +-180 line is a small turn, not a full one.
                    if (angleChange > 180) {
                        angleChange -= 360;
                    } else if (angleChange < -180) {
                        angleChange += 360;
                    }
                    lastAngle = angle;
                    listener.OnRotationChange(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int upID = event.getPointerId(event.getActionIndex());
                if (upID == pointerID1 || upID == pointerID2) {
                    if (pointerID2 != INVALID_POINTER_ID) {
                        listener.OnRotation(this);
                    }
                    // If the first finger lifts, both ids become invalid, and a new rotation needs
                    // a fresh ACTION_DOWN. If the second lifts, the first is kept and a new finger
                    // can start again.
                    pointerID1 = upID == pointerID1 ? INVALID_POINTER_ID : pointerID1;
                    pointerID2 = INVALID_POINTER_ID;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerID1 = INVALID_POINTER_ID;
                pointerID2 = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    private float angle(MotionEvent event) {
        int index1 = event.findPointerIndex(pointerID1);
        int index2 = event.findPointerIndex(pointerID2);
        // Screen y grows downward, so a positive atan2 angle from finger one to finger two turns
        // clockwise.
        return (float) Math.toDegrees(Math.atan2(event.getY(index2) - event.getY(index1), event.getX(index2) - event.getX(index1)));
    }

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);

        void OnRotationChange(RotationGestureDetector rotationDetector);
    }
}
