/*
 * A sprite for one board piece, sized to a board box, that keeps the position it was created at so
 * it can be put back there.
 */
package com.quasano.quasano.sprites;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;
import com.quasano.quasano.Helper;

public class Piece extends Sprite {
    private Vector2 initialPos;
    public int moveOrder;
    public int playerPlacement;
    public int positionIndex = -1;

    public Piece(int placement, Texture texture, Vector2 initialPos) {
        super(texture);
        playerPlacement = placement;
        this.initialPos = initialPos;
        // Width and height both use Helper.boardBoxLength, so the piece is square.
        setBounds(initialPos.x, initialPos.y , Helper.boardBoxLength, Helper.boardBoxLength);
    }

    /**
     * Restores only the position; size, positionIndex and other fields keep their current values.
     */
    public void resetPos()
    {
        setPosition(initialPos.x, initialPos.y);
    }
}
