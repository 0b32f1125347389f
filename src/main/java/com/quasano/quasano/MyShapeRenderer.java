/*
 * Extends libGDX's ShapeRenderer with a rounded rectangle.
 */
package com.quasano.quasano;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class MyShapeRenderer extends ShapeRenderer
{
    public MyShapeRenderer()
    {
        super();
    }

    /**
     * Draws a centre rectangle, four edge strips of radius thickness and four 90-degree corner
     * arcs. radius must be at most half the width and height, or the strip sizes go negative. Call
     * it between begin and end, like the other shapes.
     */
    public void roundedRect(float x, float y, float width, float height, float radius)
    {
        super.rect(x + radius, y + radius, width - 2f * radius, height - 2f * radius);
        super.rect(x + radius, y, width - 2f * radius, radius);
        super.rect(x + width - radius, y + radius, radius, height - 2f * radius);
        super.rect(x + radius, y + height - radius, width - 2f * radius, radius);
        super.rect(x, y + radius, radius, height - 2f * radius);
        super.arc(x + radius, y + radius, radius, 180, 90);
        super.arc(x + width - radius, y + radius, radius, 270, 90);
        super.arc(x + width - radius, y + height - radius, radius, 0, 90);
        super.arc(x + radius, y + height - radius, radius, 90, 90);
    }
}
