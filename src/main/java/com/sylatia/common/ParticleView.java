/*
 * Animates a burst of dots from an emitter point toward eight points on the view's edges.
 * playAnimation builds the anchors from the current view size and queues 30 dots. onDraw then
 * drives a frame loop: each frame measures the elapsed milliseconds, releases at most one queued
 * dot once the timer reaches DOT_DELAY, moves and draws the active dots, and requests another
 * frame while any dots remain. A dot stops being drawn once it leaves the view bounds.
 */
package com.sylatia.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class ParticleView extends FrameLayout {
    /**
     * Milliseconds between dot releases. The first dot is released on the first frame, so the 30th
     * follows about 29 × 70 = 2030 ms later.
     */
    private final float DOT_DELAY = 70.0f;
    private final int DOT_COUNT = 30;
    /**
     * Sizes are in dp converted to pixels and used as circle radii by drawCircle.
     */
    private final float DOT_SIZE = 30 * getContext().getResources().getDisplayMetrics().density;
    private final float SMALL_DOT_SIZE = 15 * getContext().getResources().getDisplayMetrics().density;

    /**
     * Speed in pixels per millisecond: a 16 ms frame moves a dot 40 px.
     */
    private float dotVelocity = 2.5f;
    /**
     * Starting at DOT_DELAY makes the first frame release a dot at once.
     */
    private float dotTimer = DOT_DELAY;
    private float lastTime = 0;

    private Paint dotPaint = new Paint();
    private PointF emitterOrigin = new PointF(0,0);

    private ArrayList<Dot> dots = new ArrayList<>();
    private ArrayList<Dot> activeDots = new ArrayList<>();
    private ArrayList<PointF> anchors = new ArrayList<>();


    public ParticleView(@NonNull Context context) {
        super(context);
        setupParticleView();
    }

    public ParticleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupParticleView();
    }

    public void playAnimation(@NonNull PointF inEmitterOrigin) {
        emitterOrigin = inEmitterOrigin;
        // The first frame measures from here, not from a previous animation.
        lastTime = (float)System.nanoTime()/(1000000);

        // Anchors use the current width and height, so the view must already be laid out; before
        // layout every anchor is (0, 0).
        setupAnchors();
        // New dots are appended to any still unreleased, so a second call before the first
        // animation ends lengthens the queue.
        generateDots();
        invalidate();
    }

    public void setColor(@ColorInt int inColor) {
        dotPaint.setColor(inColor);
    }

    /**
     * Returns the vector from inOrigin to inTarget. Example: target (100, 0) and origin (50, 50)
     * give (50, -50).
     */
    private PointF createDirection(PointF inTarget, PointF inOrigin) {
        float xDiff = inTarget.x - inOrigin.x;
        float yDiff = inTarget.y - inOrigin.y;

        return new PointF(xDiff, yDiff);
    }

    private void generateDots(){
        int anchorIndex = 0;

        // Dots cycle through the anchors, dot i heading to anchor i % 8, and alternate large and
        // small by parity: dot 9 goes to the top right and is small.
        for(int i = 0; i < DOT_COUNT; ++i){
            if(anchorIndex >= anchors.size()){
                anchorIndex = 0;
            }

            float dotSize = i % 2 == 0 ? DOT_SIZE : SMALL_DOT_SIZE;

            PointF direction = createDirection(anchors.get(anchorIndex), emitterOrigin);

            // Each dot starts from its own copy of the origin, because move changes its point in
            // place.
            dots.add(new Dot(new PointF(emitterOrigin.x, emitterOrigin.y),
                    direction,
                    dotSize));
            ++anchorIndex;
        }
    }

    private void setupAnchors(){
        anchors.clear();

        anchors.add(new PointF(0, 0)); // top left
        anchors.add(new PointF(this.getWidth(), 0)); // top right
        anchors.add(new PointF(this.getWidth() / 2.0f, 0)); // top center
        anchors.add(new PointF(0, this.getHeight() / 2.0f)); // left center
        anchors.add(new PointF(this.getWidth(), this.getHeight())); // bottom right
        anchors.add(new PointF(this.getWidth() / 2.0f, this.getHeight())); // bottom center
        anchors.add(new PointF(this.getWidth(), this.getHeight() / 2.0f)); // right center
        anchors.add(new PointF(0, this.getHeight())); // bottom left
    }

    private void setupParticleView(){
        int dotColor = getContext().getResources().getColor(R.color.gold_primary);

        dotPaint.setColor(dotColor);

        // FrameLayout skips onDraw by default; without this the animation loop would never run.
        setWillNotDraw(false);
    }

    private void removeInactiveDots(){
        ArrayList<Dot> inactives = new ArrayList<>();

        for(Dot dot : activeDots){
            if(!dot.getActive()){
                inactives.add(dot);
            }
        }

        activeDots.removeAll(inactives);
    }

    private boolean isOutOfBounds(Dot dot){
        float currentX = dot.getPosition().x;
        float currentY = dot.getPosition().y;

        // A dot exactly on an edge still counts as inside.
        return currentX > getWidth()
                || currentY > getHeight()
                || currentX < 0
                || currentY < 0;
    }

    private void update(float elapsedTime) {
        // Only one dot is released per frame, even after a long frame overshoots the delay.
        if (dots.size() > 0 && dotTimer >= DOT_DELAY) {
            dotTimer = 0;

            Dot nextDot = dots.remove(0);
            nextDot.setActive(true);
            activeDots.add(nextDot);
        }

        for(Dot dot : activeDots){
            if(dot.getActive()){
                // The cosine and sine of the unit direction's angle give back that direction, so
                // each frame moves a dot by velocity × elapsed milliseconds.
                float deltaX = dotVelocity * (float)Math.cos(dot.angle()) * elapsedTime;
                float deltaY = dotVelocity * (float)Math.sin(dot.angle()) * elapsedTime;

                dot.move(deltaX, deltaY);
            }

            // A newly released dot is checked too, so one whose position is already outside the
            // view never gets drawn.
            dot.setActive(!isOutOfBounds(dot));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Converts nanoseconds to milliseconds as a float to match dotTimer and dotVelocity.
        float thisTime = (float)System.nanoTime()/(1000000);
        float elapsedTime = thisTime - lastTime;

        update(elapsedTime);

        for(Dot dot : activeDots) {
            if(dot.getActive()) {
                canvas.drawCircle(dot.getPosition().x,
                        dot.getPosition().y,
                        dot.getSize(),
                        dotPaint);
            }
        }

        // Saving this frame's time makes the next frame's elapsed value cover only the gap between
        // draws.
        lastTime = thisTime;

        // Frames are requested, and the release timer advances, while some dot is active or still
        // to be released. Inactive dots are dropped after drawing.
        if(!activeDots.isEmpty() || !dots.isEmpty()) {
            dotTimer += elapsedTime;

            removeInactiveDots();

            invalidate();
        }
    }
}
