/*
 * Turns libGDX fling gestures into direction callbacks on a DirectionListener. Each fling first
 * reports whether the horizontal and vertical speeds pass 500, then fires one horizontal and one
 * vertical direction.
 */
package com.quasano.quasano;

import com.badlogic.gdx.input.GestureDetector;

public class SimpleDirectionGestureDetector extends GestureDetector
{
    public SimpleDirectionGestureDetector(DirectionListener directionListener)
    {
        super(new DirectionGestureListener(directionListener));
    }

    private static class DirectionGestureListener extends GestureAdapter
    {
        DirectionListener directionListener;

        public DirectionGestureListener(DirectionListener directionListener)
        {
            this.directionListener = directionListener;
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button)
        {
            System.out.println("VelocityX: " + velocityX);
            System.out.println("VelocityY: " + velocityY);

            float absX = Math.abs(velocityX);
            float absY = Math.abs(velocityY);

            // The thresholds apply to absolute speed, so a fast left fling also yields
            // xUpdate(true).
            directionListener.xUpdate(absX > 500);
            directionListener.yUpdate(absY > 500);

            // Both axes fire every time, even at near-zero speed; a velocity of exactly zero
            // counts as left or up.
            if (velocityX > 0)
            {
                directionListener.onRight();
            }
            else
            {
                directionListener.onLeft();
            }
            if (velocityY > 0)
            {
                directionListener.onDown();
            }
            else
            {
                directionListener.onUp();
            }
            // GestureAdapter.fling returns false, so the fling is not consumed and later input
            // processors still see it.
            return super.fling(velocityX, velocityY, button);
        }
    }

    public interface DirectionListener
    {
        void onLeft();

        void onRight();

        void onUp();

        void onDown();

        void xUpdate(boolean move);
        void yUpdate(boolean move);
    }
}
