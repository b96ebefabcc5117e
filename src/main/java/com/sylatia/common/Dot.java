/*
 * A single particle with a position, a unit direction, a drawn size and an active flag;
 * ParticleView moves it along its direction and deactivates it once it leaves the view.
 */
package com.sylatia.common;

import android.graphics.PointF;

import androidx.annotation.NonNull;

class Dot {
    private PointF point;
    private PointF direction;
    private float size;
    private boolean isActive = false;

    /**
     * Keeps the given PointF objects, not copies, and normalizes inDirection in place, so the
     * caller's direction object is changed.
     */
    public Dot(@NonNull PointF inPoint, @NonNull PointF inDirection, float inSize)
    {
        point = inPoint;
        size = inSize;
        direction = inDirection;

        normalizeDirection();
    }

    public PointF getPosition() {
        return point;
    }

    public float getSize() {
        return size;
    }

    public boolean getActive() {
        return isActive;
    }

    public void setActive(boolean inIsActive) {
        isActive = inIsActive;
    }

    public void move(float inX, float inY) {
        point.x += inX;
        point.y += inY;
    }

    public float angle() {
        return (float)Math.atan2(direction.y, direction.x);
    }

    /**
     * Scales the direction to length one: (3, 4) has length 5 and becomes (0.6, 0.8). A zero
     * vector stays (0, 0), for which angle returns 0.
     */
    private void normalizeDirection() {
        float x = direction.x;
        float y = direction.y ;
        float distance = (float)Math.sqrt(x * x + y * y);

        if (distance > 0) {
            float inverseDistance = 1f / distance;
            direction.x *= inverseDistance;
            direction.y *= inverseDistance;
        }
    }
}
