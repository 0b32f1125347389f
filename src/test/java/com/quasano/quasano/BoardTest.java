package com.quasano.quasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.quasano.quasano.sprites.Piece;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** WayPoints and Player: the four sides of the board are the same a quarter turn apart. */
@RunWith(HostRunner.class)
public class BoardTest {

    /** A quarter turn about the board's centre (c, c): the next player's side. */
    private static Vector2 turn(Vector2 v, float c) {
        return new Vector2(v.y, 2 * c - v.x);
    }

    @Test
    public void pathsAre57CellsOfOneLoopAQuarterTurnApart() {
        WayPoints w = new WayPoints();
        Set<Vector2> cells = new HashSet<>();
        for (int i = 0; i < 57; i++) {
            Vector2 cell = w.get(0, i);
            assertTrue(cells.add(cell) && (i == 0 || cell.dst(w.get(0, i - 1)) < 1.5f)); // new, a step on
            for (int p = 1; p < 4; p++) {
                cell = turn(cell, 7);
                assertEquals("path " + p + " cell " + i, cell, w.get(p, i));
            }
        }
        assertEquals(new Vector2(6, 1), w.get(0, 0));
        assertEquals(new Vector2(7, 6), w.get(0, 56));
        IntStream.range(0, 4).forEach(p -> assertThrows(IndexOutOfBoundsException.class, () -> w.get(p, 57)));
    }

    @Test
    public void basesAreAQuarterTurnApartBesideTheirPathsStart() {
        Host.start(); // GL for the texture, and the board of a 1080 px wide screen
        Texture texture = new Texture("images/spritesheet.png");
        float b = Helper.boardBoxLength, c = Helper.boardLength / 2;
        Set<Vector2> base = centres(new Player(texture, 0, 0, 0));
        Vector2 sum = new Vector2();
        base.forEach(sum::add);
        assertTrue(sum.scl(.25f).epsilonEquals(3 * b, 3 * b, .01f)); // the middle of the 6x6 cells at (0,0)
        for (int p = 1; p < 4; p++) {
            Set<Vector2> turned = new HashSet<>();
            base.forEach(v -> turned.add(round(turn(v, c))));
            assertEquals("placement " + p, turned, centres(new Player(texture, p, p, p)));
            base = turned;
        }
    }

    private static Set<Vector2> centres(Player player) {
        Set<Vector2> set = new HashSet<>();
        for (Piece piece : player.pieces) {
            set.add(round(new Vector2(piece.getX() + piece.getWidth() / 2 - Helper.boardXOffset,
                    piece.getY() + piece.getHeight() / 2 - Helper.boardYOffset)));
        }
        return set;
    }

    private static Vector2 round(Vector2 v) {
        return new Vector2(Math.round(v.x * 100) / 100f, Math.round(v.y * 100) / 100f);
    }
}
