/*
 * Holds one board player's colour, index and placement, plus four pieces that share one texture.
 * The constructor puts the pieces at their starting spots in the board corner chosen by placement,
 * using sizes from Helper.
 */
package com.quasano.quasano;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.quasano.quasano.sprites.Piece;

import java.util.ArrayList;

public class Player
{
    public ArrayList<Piece> pieces;
    private Texture texture;
    public int color;
    public int index;
    public int placement;

    public Player(Texture texture, int index, int color, int placement)
    {
        this.texture = texture;
        this.color = color;
        this.index = index;
        this.placement = placement;

        setPieces(placement);
    }

    /**
     * Placement 0 uses near x and near y, 1 uses near x and far y, and 2 uses far for both; any
     * other value uses far x with near y. Each set of four offsets forms a diamond.
     */
    private void setPieces(int placement)
    {
        pieces = new ArrayList<Piece>();

        float gap = Helper.boardBoxLength + Helper.boardInitGap;
        float widenGap = Helper.boardBoxLength * 4f - Helper.boardInitGap;
        float pGap = Helper.boardBoxLength * 2.5f;

        // Positions measured from the opposite board edge
        float farGap = Helper.boardLength - Helper.boardBoxLength * 2f - Helper.boardInitGap;
        // Each far value equals boardLength minus its near value minus one box; on a 1080 board,
        // gap 80.64 becomes farGap 927.36 and pGap 180 becomes farPGap 828.
        float farWidenGap = Helper.boardLength - Helper.boardBoxLength * 5f + Helper.boardInitGap;
        float farPGap = Helper.boardLength - Helper.boardBoxLength * 3.5f;

        float[] x;
        float[] y;

        if (placement == 0)
        {
            x = new float[] { pGap, widenGap, pGap, gap };
            y = new float[] { gap, pGap, widenGap, pGap};
        }
        else if (placement == 2)
        {
            x = new float[] { farPGap, farWidenGap, farPGap, farGap };
            y = new float[] { farGap, farPGap, farWidenGap, farPGap };
        }
        else if (placement == 1)
        {
            x = new float[] { pGap, widenGap, pGap, gap };
            y = new float[] { farGap, farPGap, farWidenGap, farPGap };
        }
        else
        {
            x = new float[] { farPGap, farWidenGap, farPGap, farGap };
            y = new float[] { gap, pGap, widenGap, pGap };
        }

        for (int i = 0; i < 4; i++)
        {
            // Helper offsets and sizes are read here, so they must be set before any Player is
            // built.
            pieces.add(new Piece(placement, texture, new Vector2(Helper.boardXOffset + x[i], Helper.boardYOffset + y[i])));
        }
    }
}
