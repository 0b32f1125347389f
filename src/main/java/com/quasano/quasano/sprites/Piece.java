package com.quasano.quasano.sprites;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;
import com.quasano.quasano.Helper;

public class Piece extends Sprite {
    private Vector2 initialPos;
    public int moveOrder;
    public int playerPlacement;
    /**
     * Starts at -1 until something assigns an index.
     */
    public int positionIndex = -1;

    public Piece(int p, Texture piece, Vector2 initial_pos) {
        super(piece);
        playerPlacement = p;
        // Keeps the caller's vector itself, so later changes to it also move where resetPos
        // returns the piece.
        initialPos = initial_pos;
        setBounds(initial_pos.x, initial_pos.y , Helper.boardBoxLength, Helper.boardBoxLength);
    }

    public void resetPos()
    {
        setPosition(initialPos.x, initialPos.y);
    }
}
