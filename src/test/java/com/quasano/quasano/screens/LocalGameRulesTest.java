package com.quasano.quasano.screens;

import static com.quasano.quasano.Steps.call;
import static com.quasano.quasano.Steps.get;
import static com.quasano.quasano.Steps.set;
import static com.quasano.quasano.screens.LocalGameTest.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.badlogic.gdx.math.Rectangle;
import com.quasano.quasano.Host;
import com.quasano.quasano.HostRunner;
import com.quasano.quasano.sprites.Piece;

import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * LocalGame's rules. The dice are random, so a roll's checks follow its outcome; moves set the dice
 * and positions through the screen's fields and run its own onMovePiece.
 */
@RunWith(HostRunner.class)
public class LocalGameRulesTest {

    private Host host;
    private LocalGame game;

    private void start(String... names) throws Exception {
        host = LocalGameTest.home();
        game = LocalGameTest.play(host, LocalGameTest.setPlayers(host, names.length == 4), names);
    }

    /** Leaves through the back key, which stops the game's timers, so none runs on into later tests. */
    @After
    public void leave() {
        host.back();
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor("Home", () -> host.screen() instanceof Home, 3);
    }

    private int turn() {
        return (int) get(game, "currentTurnIndex");
    }

    private void place(int turnIndex, int... positions) {
        for (int i = 0; i < positions.length; i++) player(game, turnIndex).pieces.get(i).positionIndex = positions[i];
    }

    private int at(int turnIndex, int piece) {
        return player(game, turnIndex).pieces.get(piece).positionIndex;
    }

    /** Rolls with three pieces in base and one on 53 until a six, a third six and another number came up. */
    @Test
    public void baseOnlyOnSixOnlyUpTo56AndThirdSixPasses() throws Exception {
        start("Ravi", "Mira");
        boolean six = false, third = false, other = false;
        for (int roll = 0; roll < 40 && !(six && third && other); roll++) {
            int turn = turn();
            place(turn, -1, -1, -1, 53);
            boolean twoSixesBefore = six;
            set(game, "sixes", twoSixesBefore ? 2 : 0);
            Object moveTimer = get(game, "moveTimer");
            call(game, "onDiceRoll");
            host.waitFor("roll", () -> get(game, "moveTimer") != moveTimer || turn() != turn, 5);
            host.frames(5); // the roll's timer thread finishes arming the next timer
            int outcome = (int) get(game, "lastOutcome") + 1;
            String movables = get(game, "movables").toString();
            if (outcome == 6 && twoSixesBefore) {
                third = true;
                assertEquals("[]", movables);
                assertNotEquals(turn, turn());
                assertEquals(3, ((int[]) get(game, "lives"))[turn]);
            } else {
                six |= outcome == 6;
                other |= outcome != 6;
                assertEquals("outcome " + outcome, outcome == 6 ? "[0,1,2]" : outcome <= 3 ? "[3]" : "[]", movables);
            }
            if (get(game, "moveTimer") != moveTimer) ((Timer) get(game, "moveTimer")).cancel();
            set(game, "rollTurn", true);
        }
        assertTrue("six " + six + ", third six " + third + ", other " + other, six && third && other);
    }

    @Test
    public void movesCapturesAndExtraTurns() throws Exception {
        start("Ravi", "Mira");
        int a = turn(), b = 1 - a;
        place(a, -1, 53, 52, 10);
        move(0, 6);
        assertEquals("leaves base on a six", 0, at(a, 0));
        assertEquals(a, turn());
        move(1, 5);
        assertEquals("past 56", 53, at(a, 1));
        move(2, 4);
        assertEquals("finished", -2, at(a, 2));
        assertEquals(a, turn());
        move(3, 6);
        assertEquals(16, at(a, 3));
        assertEquals("six on the board", a, turn());

        place(b, 31, 34);
        move(0, 5);
        assertEquals(5, at(a, 0));
        assertEquals("captured", -1, at(b, 0));
        assertEquals("capture", a, turn());
        move(0, 3);
        assertEquals(34, at(b, 1));
        assertEquals("turn passes", b, turn());

        place(a, 20, 20); // a stacked pair
        place(b, 44);
        move(0, 2);
        assertEquals(46, at(b, 0));
        assertEquals(20, at(a, 0));
        assertEquals(20, at(a, 1));
        assertEquals(a, turn());
    }

    /** By taps: a piece moves once per roll, and not at all while the next player's roll still rolls. */
    @Test
    public void aRollMovesOnePieceOnce() throws Exception {
        start("Ravi", "Mira");
        int a = turn(), b = 1 - a;
        place(a, 10, -2, -2, -2);
        Piece piece = player(game, a).pieces.get(0);
        // Five squares wide, so a tap on its middle still hits it a step or two into its move.
        piece.setSize(piece.getWidth() * 5, piece.getHeight() * 5);
        host.tap((Rectangle) get(game, "diceRect"));
        host.waitFor("move turn", () -> get(game, "moveTimer") != null, 5);
        set(game, "lastOutcome", 5); // a six, so Ravi keeps the dice
        host.tap(piece.getBoundingRectangle());
        host.tap(piece.getBoundingRectangle());
        assertEquals(16, at(a, 0));
        host.waitFor("next roll", () -> (boolean) get(game, "rollTurn"), 3);
        host.tap((Rectangle) get(game, "diceRect"));
        host.waitFor("move timeout", () -> turn() == b && (boolean) get(game, "rollTurn"), 18);
        host.tap((Rectangle) get(game, "diceRect"));
        host.tap(player(game, b).pieces.get(0).getBoundingRectangle());
        assertEquals("moved while the dice rolls", -1, at(b, 0));
    }

    /**
     * The current player moves a piece by outcome, as a tap after a roll would; a move ends with the
     * dice handed on and a new roll timer.
     */
    private void move(int piece, int outcome) throws Exception {
        int turn = turn(), from = at(turn, piece);
        Object rollTimer = get(game, "rollTimer");
        set(game, "rollTurn", false);
        set(game, "lastOutcome", outcome - 1);
        call(game, "setMoveTimer");
        call(game, "onMovePiece", piece);
        if (at(turn, piece) != from) nextRollTimer(rollTimer, 3);
    }

    /** Waits for the roll timer that every change of turn arms last. */
    private void nextRollTimer(Object before, double seconds) {
        host.waitFor("new roll timer", () -> get(game, "rollTimer") != before, seconds);
    }

    /** A roll timeout, through the roll timer with a positive delay. */
    private void timeout() throws Exception {
        call(game, "setRollTimer", 1);
        nextRollTimer(get(game, "rollTimer"), 3);
    }

    @Test
    public void timeoutsCostLivesAndTheLastOneInWins() throws Exception {
        start("Ravi", "Mira", "Sam", "Tara");
        int[] lives = (int[]) get(game, "lives");
        int[] hearts = (int[]) get(game, "livesRemaining");
        List<?> out = (List<?>) get(game, "out");
        nextRollTimer(get(game, "rollTimer"), 12); // the roll timeout
        assertEquals(1, turn());
        assertEquals(2, lives[0]);
        assertEquals(2, hearts[0]);

        lives[1] = 1;
        place(1, 10);
        Object rollTimer = get(game, "rollTimer");
        call(game, "onDiceRoll");
        host.waitFor("move turn", () -> get(game, "moveTimer") != null, 3);
        nextRollTimer(rollTimer, 18); // the move timeout
        assertEquals(2, turn());
        assertEquals(List.of(1), out);
        assertEquals(0, hearts[1]);

        set(game, "currentTurnIndex", 0);
        call(game, "nextTurn");
        assertEquals("skips the player who is out", 2, turn());
        lives[2] = 1;
        timeout();
        assertEquals(3, turn());
        assertEquals(List.of(1, 2), out);
        lives[3] = 1;
        call(game, "setRollTimer", 1);
        Object last = get(game, "rollTimer");
        host.waitFor("result", () -> "Game Result".equals(host.dialogTitle()), 3);
        assertEquals("Game Result | Game won by Ravi", Host.describe(host.dialog()));
        host.frames(5);
        assertSame("a roll timer after the win", last, get(game, "rollTimer"));
        assertEquals("the winner's lives", 2, lives[0]);
    }
}
