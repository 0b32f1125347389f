/*
 * Runs a dice-and-race board game for two or four players who share one device, as a libGDX Screen
 * that also reads its own key and touch input. The constructor turns the handler's player list
 * into seats. After that, a chain of java.util.Timer tasks drives every turn: onDiceTurn and
 * setRollTimer wait for a dice tap, onDiceRoll picks the face and the movable pieces, onMovePiece
 * and movePiece move, capture and animate, and then setMoveWaitTimer or nextTurn hands out the
 * next roll. A roll or move that times out costs a life, and a player with no lives left is put
 * out. The timer threads and the render thread share plain fields such as currentTurnIndex,
 * rollTurn, moveTurn, lastOutcome and the pieces' positions, and render reads them each frame to
 * draw the board, pieces, hearts, countdown and dice. When the game ends or the player leaves, a
 * poll on the handler's status sets homeCmd, and the next render disposes this screen and shows
 * Home.
 */
package com.quasano.quasano.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.quasano.quasano.AndroidHandler;
import com.quasano.quasano.Helper;
import com.quasano.quasano.MyGame;
import com.quasano.quasano.Player;
import com.quasano.quasano.SimpleDirectionGestureDetector;
import com.quasano.quasano.WayPoints;
import com.quasano.quasano.sprites.Piece;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two numberings run through the class. A player's index is its turn order and the key of lives,
 * out and currentTurnIndex. Its placement is its board corner (0 bottom-left, 1 top-left, 2
 * top-right, 3 bottom-right, with y pointing up) and the key of per-seat arrays such as homeRects,
 * usernames and livesRemaining. playerIndexes maps the index to the placement.
 */
public class LocalGame implements Screen, InputProcessor {

    /**
     * Both viewports are FillViewports over Helper.screenWidth by Helper.screenHeight, so all the
     * layout maths below works in those world units whatever the device size.
     */
    private OrthographicCamera camera;
    private Viewport viewport;

    /**
     * setViewport turns this camera 180 degrees. Anything drawn through batch2 with it appears
     * upside down at the mirrored point, and that is how the far-side seats get text that faces
     * them.
     */
    private OrthographicCamera camera2;
    private Viewport viewport2;

    private Rectangle boardRect;
    private Texture boardTexture;

    private Texture[] colorTextures;

    private Texture[] homeTextures;
    private Texture[] bmTextures;
    private Texture[] arrowTextures;
    private TextureRegion[] avatarTextures;

    /**
     * Both arrays are indexed by placement.
     */
    private Rectangle[] homeRects, bmRects;
    private float boardRotation;

    /**
     * Built by configPlayerData, with one object per player holding index, color and username;
     * setPlayers adds placement to every entry after the first. Its length is the player count
     * that nextTurn wraps at.
     */
    JSONArray playersArray;
    /**
     * Indexes of players who lost all their lives. nextTurn skips them, and the game ends when
     * every player but one is in the list.
     */
    ArrayList<Integer> out;

    private MyGame game;

    private String[] usernames;

    private ArrayList<Player> players;


    /**
     * rollTurn is true while a dice tap is awaited, and moveTurn while a piece tap is awaited.
     * handleInput reads both, and timer threads write them.
     */
    private boolean rollTurn;
    private boolean moveTurn;
    private int winnerIndex;

    /**
     * The 23 rolling frames and the six face frames cut from the dice sprite sheet in
     * setAnimation.
     */
    private TextureRegion[] frames = new TextureRegion[23];
    private TextureRegion[] outcomeFrames = new TextureRegion[6];
    private Texture diceTexture;

    /**
     * Dice travel state. dirLeft and dirBottom choose the direction on each axis, and moveX and
     * moveY choose whether that axis moves at all. update flips the directions at the edges, and
     * the gesture listener sets all four.
     */
    private boolean dirLeft = true, dirBottom = true, moveX = true, moveY = true;
    private Animation<TextureRegion> diceAnimation;
    private float stateTime = 0;
    private Rectangle diceRect;

    /**
     * Sixes in a row for the current player. The third one leaves movables empty, and nextTurn
     * resets the count.
     */
    private int sixes = 0;

    /**
     * Set on timer threads by the end-of-game and leave polls. render checks it at the end of each
     * frame and switches to Home.
     */
    private boolean homeCmd;
    /**
     * A player index, not a placement; playerIndexes.get(currentTurnIndex) gives the seat to
     * highlight.
     */
    private int currentTurnIndex = 0;

    /**
     * Text origins inside each placement's watch, for one-digit and two-digit countdown values.
     */
    private Vector2[] watchS, watchD;
    private BitmapFont nameFont, watchFont;

    private Vector2[] namePositions;

    private Matrix4 rotatedMatrix;
    /**
     * A separate batch, so its projection can use camera2 while game.spriteBatch keeps the upright
     * camera.
     */
    private SpriteBatch batch2;

    private Rectangle bgRect;
    private Texture bgTexture;
    /**
     * For each colour slot, four stacked-piece textures; element k is used when k + 1 pieces of
     * one player share a square.
     */
    private ArrayList<Texture[]> ncTextures;
    private Texture watchTexture;
    private Texture heartOrangeTexture, heartBlueTexture;
    private Rectangle[] watchRects, avatarRects;
    /**
     * heartPositions[placement][j] is where heart j of that seat is drawn.
     */
    private Rectangle[][] heartPositions;
    /**
     * Colour names by colour slot, used to build texture file names and compared with the
     * handler's configured colour. In a two-player game configPlayerData reorders it so the
     * players sit in slots 0 and 2.
     */
    private String[] colorNames;
    private Texture muteTexture, volumeTexture;

    private Rectangle muteRect;
    /**
     * Arrow markers drawn over the dice or over movable pieces. As a CopyOnWriteArrayList it can
     * be iterated by render while timer threads clear and refill it, without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Rectangle> pointerRects;
    /**
     * Every piece in draw order, rebuilt by makePieceList.
     */
    private ArrayList<Piece> pieceList;

    /**
     * Lives left per player index. Each starts at 3 and drops by one on each timed-out roll or
     * move.
     */
    private int[] lives;

    /**
     * Each is fetched from game.assetManager on its first use and kept for later calls.
     */
    private Music winSound, ticking, btnSound, failSound, homeSound, diceRolling;

    /**
     * Maps a placement and a track index to a board grid square. movePiece uses it to animate, and
     * render uses it to find pieces sharing a square.
     */
    private WayPoints wayPoints;

    /**
     * Player index to placement. It is filled in setPlayers and read wherever a turn has to be
     * turned into a seat.
     */
    private HashMap<Integer, Integer> playerIndexes;

    /**
     * Countdown seconds left and the starting value, written by the startTimebar task and shown on
     * the watch.
     */
    private float timebarTime, timebarTotalTime;

    private boolean showDiceRolling;

    private boolean[] flipX, flipY;

    /**
     * The last face minus one, from 0 to 5. It indexes outcomeFrames, and 5 means a six was
     * rolled.
     */
    private int lastOutcome;
    /**
     * Numbers (0 to 3) of the current player's pieces that the last roll allows to move.
     */
    JSONArray movables;
    /**
     * A counter raised on every move. Each piece keeps the value of its last move, so
     * makePieceList can draw the newest mover on top.
     */
    private int moveOrder = 0;
    private Timer rollTimer, moveTimer, lTimer;

    /**
     * Milliseconds between the dice tap and the result.
     */
    private final long diceRollWait = 1000;
    /**
     * Milliseconds per square of movement. Wait times after a move use it too: a roll of 4
     * animates for 4 * 130 = 520 ms.
     */
    private final int A_TIME = 130;
    /**
     * Lives per placement for the heart display. It copies lives after each loss and is set to 0
     * when a player goes out.
     */
    private int[] livesRemaining;
    /**
     * Track index of the piece being animated. It is a single field, so only one movePiece
     * animation can use it at a time.
     */
    int cPos;
    /**
     * Rises by 2 per second while a countdown runs. render uses its whole part to cycle through
     * pieces that share a square.
     */
    private float bgnTime;
    private Timer tTimer;
    private boolean timebarRunning;
    private Timer gTimer;
    /**
     * A colour slot, used as an index into colorNames for the result report.
     */
    private int winnerColor;
    /**
     * Once set, makePieceList stops rebuilding and render stops drawing arrows and the live
     * countdown.
     */
    private boolean gameOver;

    private boolean isMute = false;

    /**
     * World units per second. At 60 fps, with delta about 0.0167, the dice moves about 12.5 units
     * a frame.
     */
    private final float diceSpeed = 750f;
    private AndroidHandler androidHandler;


    private boolean isPaused = false;

    /**
     * Construction order matters. configPlayerData fills colorNames and playersArray, which
     * setTextures and setPlayers use. setPlayers writes the placement that setFonts reads.
     * setFonts builds avatarRects and watchFont, which setTimerTextures and setChatTexture need.
     * The first dice turn starts at the end of construction.
     */
    LocalGame(MyGame game, AndroidHandler androidHandler) {

        // The bmTextures at placements 1 and 2 are drawn flipped on both axes, which is the same
        // as turning them 180 degrees toward the far side.
        flipX = new boolean[]{false, true, true, false};
        flipY = new boolean[]{false, true, true, false};

        this.game = game;
        this.androidHandler = androidHandler;

        setViewport();
        configPlayerData();
        setTextures();
        wayPoints = new WayPoints();
        setPlayers();
        setFonts();
        setAnimation();

        setTimerTextures();
        setChatTexture();
        setPointers();
        // Builds the first draw list; false gives every piece its plain colour texture.
        makePieceList(false);

        // This screen is added before the gesture detector, so it sees each event first. Its touch
        // callbacks all return false, so the detector still receives them.
        InputMultiplexer multiplexer = new InputMultiplexer();
        Gdx.input.setInputProcessor(multiplexer);
        multiplexer.addProcessor(this);

        // Swipes steer the rolling dice: each direction callback sets the travel direction on one
        // axis, and xUpdate and yUpdate switch movement on that axis on or off.
        multiplexer.addProcessor(new SimpleDirectionGestureDetector(new SimpleDirectionGestureDetector.DirectionListener() {
            @Override
            public void onLeft() {
                dirLeft = true;
            }

            @Override
            public void onRight() {
                dirLeft = false;
            }

            @Override
            public void onUp() {
                dirBottom = false;
            }

            @Override
            public void onDown() {
                dirBottom = true;
            }

            @Override
            public void xUpdate(boolean move) {
                moveX = move;
            }

            @Override
            public void yUpdate(boolean move) {
                moveY = move;
            }
        }));

        // Keeps the Android back key from closing the app, so keyDown can turn it into the leave
        // dialog.
        Gdx.input.setCatchBackKey(true);
        // Runs last because the first roll phase reads diceRect and pointerRects, which the setup
        // above creates.
        startGame();

    }

    /**
     * Opens the first turn for currentTurnIndex 0. The countdown and the dice arrow start, and a
     * 10 s roll timer is armed; if nobody taps, that timer's task takes a life and moves on.
     */
    private void startGame() {
        try {
            // out must exist before any roll timer can fire and add to it.
            out = new ArrayList<>();
            onDiceTurn();
            setRollTimer(10 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a roll phase for currentTurnIndex with a 10 s countdown and, after 100 ms, puts one
     * arrow over the dice. It does not arm the roll timer itself: each caller follows it with
     * setRollTimer, or reaches it through nextTurn from inside a timer task that re-arms right
     * after.
     */
    private void onDiceTurn() {
        try {
            startTimebar(10);

            // The 100 ms delay lets the arrow survive the pointerRects.clear that handleInput runs
            // just after onMovePiece returns, as on the roll-again path after a six from the
            // start.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    pointerRects.clear();
                    // The arrow is half the dice size, centred horizontally over it and resting on
                    // its top edge.
                    pointerRects.add(new Rectangle(diceRect.x + diceRect.width / 4, diceRect.y + diceRect.height, diceRect.width / 2, diceRect.height / 2));
                }
            }, 100);
            rollTurn = true;
            moveTurn = false;
            startTicking();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any pending roll timer with one that fires after delay ms. A positive delay means
     * the turn timed out: the current player loses a life, and at zero lives is put out and has
     * their pieces sent back, or wins the game for the last player standing. A delay of 0 is used
     * when the roll left nothing to move, so the turn passes with no penalty. On the normal path
     * the task ends with nextTurn and re-arms a 10 s timer for the next player; the winning branch
     * returns before that.
     */
    private void setRollTimer(int delay) {
        // Cancel discards the earlier timeout if it has not run yet.
        if (rollTimer != null) {
            rollTimer.cancel();
        }
        rollTimer = new Timer();
        rollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A positive delay means the turn timed out, which costs a life
                if (delay > 0) {
                    lives[currentTurnIndex]--;
                    if (lives[currentTurnIndex] == 0) {
                        // Game over when out holds every player but one. In a two-player game that
                        // means the first player to run out of lives decides it.
                        out.add(currentTurnIndex);
                        if (out.size() == players.size() - 1) {
                            // setPlayers places each Player at the list position equal to its
                            // index, which is what lets out.contains(i) test list positions.
                            for (int i = 0; i < players.size(); i++) {
                                if (!out.contains(i)) {
                                    winnerIndex = players.get(i).index;
                                    winnerColor = players.get(i).color;
                                }
                            }
                            // usernames is indexed by placement, so the winner's index goes
                            // through playerIndexes first.
                            androidHandler.showGoDialog("Game won by " + usernames[playerIndexes.get(winnerIndex)]);
                            androidHandler.submitLocalGameResult(colorNames[winnerColor]);
                            setGTimer();
                            // Silences every later sound once the result is shown.
                            isMute=true;
                            return;
                        } else {
                            for (int i = 0; i < players.size(); i++) {
                                if (players.get(i).index == currentTurnIndex) {
                                    if (livesRemaining[players.get(i).placement] == 0) return;
                                    // The eliminated player's pieces return to their start
                                    // positions, and that seat's hearts all turn off.
                                    for (Piece piece : players.get(i).pieces) {
                                        piece.resetPos();
                                    }
                                    livesRemaining[players.get(i).placement] = 0;
                                    break;
                                }
                            }
                            makePieceList(false);
                        }
                    } else {
                        for (int i = 0; i < players.size(); i++) {
                            if (players.get(i).index == currentTurnIndex) {
                                if (livesRemaining[players.get(i).placement] == 0) return;
                                // Copies the new life count into the seat's heart display.
                                livesRemaining[players.get(i).placement] = lives[currentTurnIndex];
                                break;
                            }
                        }
                        // true keeps the numbered textures on stacked pieces.
                        makePieceList(true);
                    }
                }
                nextTurn();
                setRollTimer(10 * 1000);
            }
        }, delay);
    }

    /**
     * Handles a tap on the dice. It stops the roll timeout, starts the rolling animation and
     * sound, and after diceRollWait ms picks the face on a timer thread. From the face and the
     * current player's pieces it builds movables, then either opens the move phase with a 15 s
     * move timer or, when nothing can move, passes the turn with setRollTimer(0).
     */
    private void onDiceRoll() {
        if (!rollTurn) return;
        pointerRects.clear();
        startRollingSound();
        showDiceRolling = true;
        // Cleared at once, so taps during the one-second roll are ignored.
        rollTurn = false;
        // No timeout runs while the dice rolls; a new one is armed when the move phase ends or the
        // turn passes.
        rollTimer.cancel();
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                int outcome = 0;
                Player currentPlayer = players.get(currentTurnIndex);
                boolean onFireState = false;

                // onFireState becomes true when any seated player's colour name equals the colour
                // name the handler reports.
                for (int i = 0; i < players.size(); i++) {
                    if (colorNames[players.get(i).color].equals(androidHandler.getLocalWinColor())) {
                        onFireState = true;
                        break;
                    }
                }

                // Weighted outcomes when a favoured colour is configured and playing
                if (!androidHandler.getLocalWinColor().equals("-") && onFireState) {
                    // iAmSpecial marks the current player as holding that colour, and it chooses
                    // which face pools are used below.
                    boolean iAmSpecial = false;
                    if (androidHandler.getLocalWinColor().equals(colorNames[players.get(currentTurnIndex).color])) {
                        iAmSpecial = true;
                    }
                    System.out.println("iAmSpecial ? " + iAmSpecial);
                    // homePieces counts finished pieces (-2 or 56), outPieces counts pieces still
                    // at -1, and inHome counts pieces on indices 51 to 55.
                    int homePieces = 0, outPieces = 0, inHome = 0;
                    for (int i = 0; i < 4; i++) {
                        if (currentPlayer.pieces.get(i).positionIndex == -2 || currentPlayer.pieces.get(i).positionIndex == 56) {
                            homePieces++;
                        } else if (currentPlayer.pieces.get(i).positionIndex == -1) {
                            outPieces++;
                        } else if (currentPlayer.pieces.get(i).positionIndex > 50) {
                            inHome++;
                        }
                    }

                    // r runs from 1 to 7 inclusive, so the r == 2 pools below are chosen on one
                    // value in seven.
                    int r = getRandomNumber(1, 7);
                    // Each array is a pool of faces. The pick at the end is uniform over
                    // positions, so a face listed more often comes up more often.
                    int[] chancesOfBeingNumber;
                    if (iAmSpecial)
                        chancesOfBeingNumber = new int[]{6, 6, 6, 1, 2, 3, 3, 4, 4, 5, 5, 1, 1, 3, 3, 6, 5, 1, 6, 4};
                    else
                        chancesOfBeingNumber = new int[]{1, 2, 3, 4, 4, 3, 2, 1, 5, 4, 5, 1, 2, 6};

                    // Pools are chosen in this order: r == 2 first, then more than one piece on 51
                    // to 55, then more than two pieces at -1. The first match replaces the default
                    // pool.
                    if (r == 2)
                        chancesOfBeingNumber = iAmSpecial ? new int[]{1, 2, 2, 3, 4, 4, 5, 6, 1, 1} : new int[]{6, 6, 1, 2, 3, 4, 5, 2, 5, 6};
                    else if (inHome > 1) {
                        if (iAmSpecial)
                            chancesOfBeingNumber = new int[]{1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 4, 5, 1, 2, 5, 5, 6, 1};
                        else
                            chancesOfBeingNumber = new int[]{6, 5, 1, 2, 6, 6, 3, 4, 5, 5, 6, 6, 6, 5, 1};
                    } else if (outPieces > 2) {
                        chancesOfBeingNumber = new int[]{6, 6, 6, 1, 2, 3, 4, 5, 3, 4, 6, 6, 1};
                    }
                    // Copied into a list so that faces can be removed below.
                    ArrayList<Integer> outcomesPossible = new ArrayList<>();
                    for (int aChancesOfBeingNumber : chancesOfBeingNumber) outcomesPossible.add(aChancesOfBeingNumber);

                    // A player without the configured colour and with three pieces finished draws
                    // evenly from 1 to 6, minus the exact face that would finish the first
                    // unfinished piece. With that piece at 53, l = 56 - 53 = 3, so the pool
                    // becomes 1, 2, 4, 5, 6. A piece still at -1 gives l = 57, which is not in the
                    // pool, so nothing is removed.
                    if (!iAmSpecial && homePieces == 3) {
                        outcomesPossible.clear();
                        for (int i = 1; i <= 6; i++) {
                            outcomesPossible.add(i);
                        }
                        // Only the first unfinished piece found is considered, because of the
                        // break at the end of the loop body.
                        for (int j = 0; j < 4; j++) {
                            if (currentPlayer.pieces.get(j).positionIndex == -2 || currentPlayer.pieces.get(j).positionIndex == 56)
                                continue;
                            int l = 56 - currentPlayer.pieces.get(j).positionIndex;
                            if (outcomesPossible.contains(l)) {
                                outcomesPossible.remove(Integer.valueOf(l));
                            }
                            break;
                        }
                        System.out.println("Possible Outcomes - " + outcomesPossible.toString());
                    }
                    // getRandomNumber includes both ends, so size - 1 keeps the index in range: a
                    // five-entry pool gives an index from 0 to 4.
                    outcome = outcomesPossible.get(getRandomNumber(0, outcomesPossible.size() - 1));
                } else {
                    // With no configured colour in play the face comes from a fixed pool, swapped
                    // for a pool richer in sixes when three or more pieces wait at -1: sixes go
                    // from 3 of 12 entries to 5 of 12.
                    int outPieces = 0;
                    for (int i = 0; i < 4; i++) {
                        if (currentPlayer.pieces.get(i).positionIndex == -1) {
                            outPieces++;
                        }
                    }
                    int[] chancesOfBeingNumber = new int[]{6, 6, 1, 2, 3, 4, 5, 3, 4, 6, 4, 1};
                    if (outPieces >= 3) {
                        chancesOfBeingNumber = new int[]{6, 6, 6, 1, 2, 3, 4, 5, 3, 4, 6, 6};
                    }
                    // getRandomNumber(0, 11) picks one of the 12 entries evenly.
                    int rng = getRandomNumber(0, chancesOfBeingNumber.length - 1);
                    outcome = chancesOfBeingNumber[rng];
                }

                if (outcome == 6) {
                    sixes++;
                } else {
                    sixes = 0;
                }

                movables = new JSONArray();
                // After a third six in a row movables stays empty, so the turn passes and no piece
                // moves.
                if (sixes != 3) {
                    for (int j = 0; j < 4; j++) {
                        int currentPlace = players.get(currentTurnIndex).pieces.get(j).positionIndex;
                        System.out.println("Current Place - " + currentPlace);
                        // A piece at -1 may leave only on a six, and a piece on the track may move
                        // only if it stays within index 56. From 52, a 4 lands on 56 and is
                        // allowed, while a 5 would reach 57 and is not. Finished pieces (-2) match
                        // neither test.
                        if (currentPlace == -1 && outcome == 6) {
                            movables.put(j);
                        } else if (currentPlace >= 0) {
                            if (currentPlace + outcome < 57) {
                                movables.put(j);
                            }
                        }
                    }
                }
                // Ends the rolling display before the move phase, so render shows the face as the
                // arrows appear.
                onDiceOutcome(outcome);

                // With at least one movable piece the player gets 15 s to tap one. Otherwise
                // setRollTimer(0) fires at once and hands the turn on with no life lost.
                if (movables.length() >= 1) {
                    onMoveTurn();
                    setMoveTimer();
                } else {
                    setRollTimer(0);
                }
            }
        }, diceRollWait);
    }

    /**
     * Stores the face as 0 to 5 for outcomeFrames and for onMovePiece, which adds 1 back; a roll
     * of 6 is stored as 5. It also ends the rolling animation and the countdown display.
     */
    private void onDiceOutcome(int outcome) {
        lastOutcome = outcome - 1;
        showDiceRolling = false;

        timebarRunning = false;
    }

    /**
     * Opens the move phase with a 15 s countdown and an arrow over each piece in movables,
     * skipping finished pieces. Setting moveTurn lets handleInput accept piece taps.
     */
    private void onMoveTurn() {
        startTimebar(15);
        pointerRects.clear();
        try {
            for (int i = 0; i < 4; i++) {
                Piece piece = players.get(currentTurnIndex).pieces.get(i);
                if (piece.positionIndex == -2 || piece.positionIndex == 56) continue;
                for (int j = 0; j < movables.length(); j++) {
                    if (movables.getInt(j) == i) {
                        // The arrow has the piece's size and sits 10 units above its top edge.
                        pointerRects.add(new Rectangle(piece.getX(), piece.getY() + piece.getHeight() + 10, piece.getWidth(), piece.getHeight()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        moveTurn = true;
        startTicking();
    }

    /**
     * Arms the 15 s move timeout. When it fires, the current player loses a life and the same
     * elimination, win and turn-passing steps as a roll timeout follow.
     */
    private void setMoveTimer() {
        if (moveTimer != null) {
            moveTimer.cancel();
        }
        moveTimer = new Timer();
        moveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                lives[currentTurnIndex]--;
                if (lives[currentTurnIndex] == 0) {
                    out.add(currentTurnIndex);
                    if (out.size() == players.size() - 1) {
                        for (int i = 0; i < players.size(); i++) {
                            if (!out.contains(i)) {
                                winnerIndex = players.get(i).index;
                                winnerColor = players.get(i).color;
                            }
                        }
                        androidHandler.showGoDialog("Game won by " + usernames[playerIndexes.get(winnerIndex)]);
                        androidHandler.submitLocalGameResult(colorNames[winnerColor]);
                        setGTimer();
                        isMute=true;
                        return;
                    } else {
                        for (int i = 0; i < players.size(); i++) {
                            if (players.get(i).index == currentTurnIndex) {
                                if (livesRemaining[players.get(i).placement] == 0) return;
                                for (Piece piece : players.get(i).pieces) {
                                    piece.resetPos();
                                }
                                livesRemaining[players.get(i).placement] = 0;
                                break;
                            }
                        }
                        makePieceList(false);
                    }
                } else {
                    for (int i = 0; i < players.size(); i++) {
                        if (players.get(i).index == currentTurnIndex) {
                            if (livesRemaining[players.get(i).placement] == 0) return;
                            livesRemaining[players.get(i).placement] = lives[currentTurnIndex];
                            break;
                        }
                    }
                    makePieceList(true);
                }
                nextTurn();
                setRollTimer(10 * 1000);

            }
        }, 15 * 1000);
    }

    /**
     * Applies the chosen move for the current player and decides what comes next. From -1 on a six
     * the piece enters at index 0 and the same player rolls again at once. Otherwise the piece
     * advances by the face; landing on 56 finishes it, stored as -2, and a fourth finished piece
     * wins. It then checks for a capture and passes the turn unless the roll was a six, a piece
     * finished or a capture happened. Last, it schedules the next roll phase to start after the
     * animation.
     */
    private void onMovePiece(int pieceIndex) {
        if (rollTurn) return;
        int currentPosition = players.get(currentTurnIndex).pieces.get(pieceIndex).positionIndex;
        // Finished pieces cannot move again.
        if (currentPosition == -2) return;
        if (currentPosition == -1 && lastOutcome == 5) {
            // Cancelling first keeps the move timeout from firing after a valid move.
            moveTimer.cancel();
            movePiece(currentTurnIndex, pieceIndex, 0);
            rollTurn = true;
            setRollTimer(10 * 1000);
            onDiceTurn();
            return;
        } else if (currentPosition + (lastOutcome + 1) <= 56) {
            int newPosition = currentPosition + (lastOutcome + 1);
            if (newPosition == 56) {
                newPosition = -2;
            }
            // winner holds the winning player's index here and, further down, the captured
            // player's index; -1 means neither.
            int winner = -1;
            moveTimer.cancel();
            movePiece(currentTurnIndex, pieceIndex, newPosition);

            if (newPosition == -2) {
                // Starts at 1 for the piece just moved, which the loop skips.
                int finishedPieces = 1;
                for (int i = 0; i < 4; i++) {
                    if (i != pieceIndex) {
                        if (players.get(currentTurnIndex).pieces.get(i).positionIndex == -2) {
                            finishedPieces++;
                        }
                    }
                }
                if (finishedPieces == 4) {
                    if (!isMute && !isPaused) {
                        playWinSound();
                    }
                    winner = currentTurnIndex;
                    winnerIndex = currentTurnIndex;
                    for (int i = 0; i < players.size(); i++) {
                        Player player = players.get(i);
                        if (player.index == winner) {
                            winnerColor = player.color;
                            break;
                        }
                    }
                    androidHandler.showGoDialog("Game won by " + usernames[playerIndexes.get(winner)]);
                    androidHandler.submitLocalGameResult(colorNames[winnerColor]);
                    setGTimer();
                    isMute=true;
                    return;
                }
            }

            // Look for exactly one opponent piece on the landing square (outside safe squares) to send home
            int piece = -1;
            outer:
            for (int i = 0; i < players.size(); i++) {
                Player player = players.get(i);
                if (player.index != currentTurnIndex) {
                    // Each player counts the track from their own start, so an opponent's index is
                    // shifted into the mover's numbering before comparing. With two players the
                    // starts are 26 apart either way. With four, the shift depends on whether the
                    // opponent's turn comes one, two or three after the mover's: an index above
                    // differentCaseNumber is reduced by it, and any other is reduced by the
                    // negative differentCaseNumberLessThanTheOther. For mover 0 and opponent 1,
                    // index 45 becomes 45 - 39 = 6 and index 5 becomes 5 + 13 = 18.
                    int differentCaseNumber = 0;
                    if (players.size() == 2) differentCaseNumber = 26;
                    int differentCaseNumberLessThanTheOther = 0;
                    if (players.size() == 4) {
                        switch (currentTurnIndex) {
                            case 0:
                                if (player.index == 1) {
                                    differentCaseNumber = 39;
                                    differentCaseNumberLessThanTheOther = -13;
                                } else if (player.index == 2) {
                                    differentCaseNumber = 26;
                                    differentCaseNumberLessThanTheOther = -26;
                                } else if (player.index == 3) {
                                    differentCaseNumber = 13;
                                    differentCaseNumberLessThanTheOther = -39;
                                } else {
                                    differentCaseNumber = 0;
                                    differentCaseNumberLessThanTheOther = 0;
                                }
                                break;
                            case 1:
                                if (player.index == 2) {
                                    differentCaseNumber = 39;
                                    differentCaseNumberLessThanTheOther = -13;
                                } else if (player.index == 3) {
                                    differentCaseNumber = 26;
                                    differentCaseNumberLessThanTheOther = -26;
                                } else if (player.index == 0) {
                                    differentCaseNumber = 13;
                                    differentCaseNumberLessThanTheOther = -39;
                                } else {
                                    differentCaseNumber = 0;
                                    differentCaseNumberLessThanTheOther = 0;
                                }
                                break;
                            case 2:
                                if (player.index == 3) {
                                    differentCaseNumber = 39;
                                    differentCaseNumberLessThanTheOther = -13;
                                } else if (player.index == 0) {
                                    differentCaseNumber = 26;
                                    differentCaseNumberLessThanTheOther = -26;
                                } else if (player.index == 1) {
                                    differentCaseNumber = 13;
                                    differentCaseNumberLessThanTheOther = -39;
                                } else {
                                    differentCaseNumber = 0;
                                    differentCaseNumberLessThanTheOther = 0;
                                }
                                break;
                            case 3:
                                if (player.index == 0) {
                                    differentCaseNumber = 39;
                                    differentCaseNumberLessThanTheOther = -13;
                                } else if (player.index == 1) {
                                    differentCaseNumber = 26;
                                    differentCaseNumberLessThanTheOther = -26;
                                } else if (player.index == 2) {
                                    differentCaseNumber = 13;
                                    differentCaseNumberLessThanTheOther = -39;
                                } else {
                                    differentCaseNumber = 0;
                                    differentCaseNumberLessThanTheOther = 0;
                                }
                                break;
                        }
                    }
                    int piecesFound = 0;
                    for (int j = 0; j < 4; j++) {
                        // Captures are checked only when the mover lands on 0 to 50; the home
                        // stretch and the finished value -2 never capture.
                        if (newPosition <= 50 && newPosition >= 0) {
                            int positionIndex = player.pieces.get(j).positionIndex;
                            // Opponent pieces on their own index 0, or off the shared track, are
                            // skipped.
                            if (positionIndex < 1 || positionIndex > 50) continue;
                            // These indices, counted in the opponent's own numbering, are never
                            // captured.
                            if (positionIndex == 8 || positionIndex == 13 || positionIndex == 21 || positionIndex == 26 || positionIndex == 34 || positionIndex == 39 || positionIndex == 47)
                                continue;
                            if (players.size() == 4) {
                                if (positionIndex > differentCaseNumber) {
                                    if ((positionIndex - differentCaseNumber) == newPosition) {
                                        piecesFound++;
                                        piece = j;
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if ((positionIndex - differentCaseNumberLessThanTheOther) == newPosition) {
                                        piecesFound++;
                                        piece = j;
                                    } else {
                                        continue;
                                    }
                                }
                            } else {
                                // With two players a match is accepted with the 26 shift in either
                                // direction.
                                if (((positionIndex - differentCaseNumber) == newPosition) || ((positionIndex + differentCaseNumber) == newPosition)) {
                                    piecesFound++;
                                    piece = j;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                    // Exactly one piece of that opponent must match. Two or more on the square are
                    // left alone and the search moves on to the next opponent; piece keeps the
                    // last matching piece number.
                    if (piecesFound == 1) {
                        winner = player.index;
                        break outer;
                    }
                }
            }
            if (winner > -1) {
                // Sends the captured piece to -1. movePiece holds back its reset until the mover's
                // animation should be over.
                movePiece(winner, piece, -1);
            }
            // A six, a finished piece or a capture keeps the turn. Otherwise the turn moves on now
            // through nextTurn(false), which skips onDiceTurn because setMoveWaitTimer starts the
            // next roll phase after the animation.
            if (lastOutcome != 5 && newPosition != -2 && winner == -1) {
                nextTurn(false);
            }

            setMoveWaitTimer();
        }
    }

    /**
     * Records the move and animates it. moveOrder is raised and stored in the piece's moveOrder, so
     * the most recently moved piece sorts last in pieceList and is drawn on top.
     */
    private void movePiece(int playerIndex, final int pieceIndex, int newPosition) {
        // Stops the watch countdown while the piece moves.
        timebarRunning = false;
        final int oPosition = players.get(playerIndex).pieces.get(pieceIndex).positionIndex;
        moveOrder++;
        players.get(playerIndex).pieces.get(pieceIndex).moveOrder = moveOrder;
        // The logical position changes at once, and the sprite catches up over the animation.
        players.get(playerIndex).pieces.get(pieceIndex).positionIndex = newPosition;
        // A finish is stored as -2 but animated up to square 56.
        if (newPosition == -2) newPosition = 56;
        else if (newPosition == -1) {
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (!isMute && !isPaused) {
                            playFailSound();
                        }
                        players.get(playerIndex).pieces.get(pieceIndex).resetPos();

                        makePieceList(true);
                        t.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, (lastOutcome + 1) * A_TIME, (lastOutcome + 1) * A_TIME);
            return;
        }
        // The animation starts from the old index. From 10 to 13, the ticks at 0, 130 and 260 ms
        // land on 11, 12 and 13, and the task cancels itself at 13. From -1 to 0 a single tick is
        // enough.
        cPos = oPosition;
        // Stacks are drawn plain while a piece is moving; the arrival tick rebuilds the list with
        // numbered stacks.
        makePieceList(false);
        final int finalNewPosition = newPosition;
        final Timer t = new Timer();
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    if (cPos >= finalNewPosition) {
                        t.cancel();
                        return;
                    }

                    cPos++;
                    // wayPoints is keyed by placement. Pixel position = board offset + grid square
                    // * boardBoxLength.
                    Vector2 square = wayPoints.get(playerIndexes.get(playerIndex), cPos);
                    Vector2 pixPos = new Vector2(Helper.boardXOffset + (square.x * Helper.boardBoxLength), Helper.boardYOffset + (square.y * Helper.boardBoxLength));
                    players.get(playerIndex).pieces.get(pieceIndex).setPosition(pixPos.x, pixPos.y);

                    if (finalNewPosition == cPos) {
                        makePieceList(true);
                        if (!isMute && !isPaused) {
                            if (cPos == 56) {
                                playHomeSound();
                            }
                        }
                        t.cancel();
                    }
                    // Plays a click on each square stepped through.
                    buttonSound();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, A_TIME);
    }


    /**
     * Starts the next roll phase once the move animation should be over, (lastOutcome + 1) *
     * A_TIME ms later; after a six that is 780 ms. The phase belongs to whoever currentTurnIndex
     * names by then, so onMovePiece decides beforehand whether the turn passes.
     */
    private void setMoveWaitTimer() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    rollTurn = true;
                    onDiceTurn();
                    setRollTimer(10 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, (lastOutcome + 1) * A_TIME);
    }

    /**
     * Passes the turn and opens the next player's roll phase.
     */
    private void nextTurn() {
        nextTurn(true);
    }

    /**
     * Advances currentTurnIndex round the table, wrapping at the player count and skipping any
     * index in out, until it names a seated player. With four players, player 1 out and the turn
     * at 0, index 1 is skipped and 2 is chosen. sixes resets on every step. With isAnotherPlayer
     * false the caller starts the roll phase itself.
     */
    private void nextTurn(boolean isAnotherPlayer) {
        boolean isFound = false;
        while (!isFound) {
            currentTurnIndex++;
            sixes = 0;
            if (currentTurnIndex == playersArray.length()) {
                currentTurnIndex = 0;
            }
            try {
                for (int i = 0; i < playersArray.length(); i++) {
                    // Breaking leaves isFound false, so the while loop goes on to the next index.
                    if (out.contains(currentTurnIndex)) break;
                    if (playersArray.getJSONObject(i).getInt("index") == currentTurnIndex) {
                        isFound = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isAnotherPlayer) {
            onDiceTurn();
        }
    }


    private void setViewport() {
        camera = new OrthographicCamera();
        viewport = new FillViewport(Helper.screenWidth, Helper.screenHeight, camera);
        // Centring the camera on the world puts world (0, 0) at the bottom-left corner of the
        // layout.
        camera.position.set(viewport.getWorldWidth() / 2, viewport.getWorldHeight() / 2, 0);

        camera2 = new OrthographicCamera();
        viewport2 = new FillViewport(Helper.screenWidth, Helper.screenHeight, camera2);
        camera2.position.set(viewport2.getWorldWidth() / 2, viewport2.getWorldHeight() / 2, 0);
        // The 180-degree turn maps a world point (x, y) to the screen spot where (W - x, H - y)
        // would appear, and flips it over.
        camera2.rotate(180);
    }

    /**
     * Needs colorNames from configPlayerData. It sets Helper.boardXOffset and Helper.boardYOffset,
     * which piece positioning relies on.
     */
    private void setTextures() {
        bgTexture = new Texture("images/white-bg.jpg");
        bgTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // The background keeps its aspect ratio, fills the screen height and is centred
        // horizontally. A 1000x2000 image on a 1080x1920 screen becomes 960 wide at x = 60.
        float w = (float) bgTexture.getWidth() / bgTexture.getHeight();
        w *= Helper.screenHeight;
        float h = Helper.screenHeight;
        float x = Helper.screenWidth / 2f - w / 2;
        float y = Helper.screenHeight / 2f - h / 2;
        bgRect = new Rectangle(x, y, w, h);


        boardTexture = new Texture("images/clj/main-board-white-bg.jpg");
        boardTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // The board is a square as wide as the screen and centred vertically; on 1080x1920 it sits
        // at y = 420.
        w = Helper.screenWidth;
        h = w;
        x = Helper.screenWidth / 2f - w / 2;
        y = Helper.screenHeight / 2f - h / 2;
        Helper.boardXOffset = x;
        Helper.boardYOffset = y;
        boardRect = new Rectangle(x, y, w, h);
        boardRotation = Helper.boardRotations[Helper.myColor];

        // Placement i uses colour slot (Helper.myColor + i) mod 4, so the local player's colour is
        // at placement 0. With myColor 2 the slots run 2, 3, 0, 1.
        int pivotColor = Helper.myColor;

        homeTextures = new Texture[4];
        bmTextures = new Texture[4];
        arrowTextures = new Texture[4];
        for (int i = 0; i < 4; i++) {
            homeTextures[i] = new Texture("images/clj/" + colorNames[pivotColor] + " home.png");
            homeTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // Placements 0 and 2 load the vertical " v" variant of the texture.
            bmTextures[i] = new Texture((i == 0 || i == 2) ? "images/bm/new " + colorNames[pivotColor] + " v.png" : "images/bm/new " + colorNames[pivotColor] + ".png");
            bmTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            arrowTextures[i] = new Texture("images/arrows/" + colorNames[pivotColor] + ".png");
            arrowTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            pivotColor++;
            if (pivotColor == 4) pivotColor = 0;
        }


        homeRects = new Rectangle[4];
        // Each home is 0.4 of the board width, and the far homes start 0.6 across, so they end at
        // the board edge. A 1080 board gives 432-unit homes, with the far ones at 648.
        float homeSize = w / 2.5f;
        homeRects[0] = new Rectangle(Helper.boardXOffset, Helper.boardYOffset, homeSize, homeSize);
        homeRects[1] = new Rectangle(Helper.boardXOffset, Helper.boardYOffset + (homeSize * 1.5f), homeSize, homeSize);
        homeRects[2] = new Rectangle(Helper.boardXOffset + (homeSize * 1.5f), Helper.boardYOffset + (homeSize * 1.5f), homeSize, homeSize);
        homeRects[3] = new Rectangle(Helper.boardXOffset + (homeSize * 1.5f), Helper.boardYOffset, homeSize, homeSize);

        bmRects = new Rectangle[4];
        // Placements 0 and 2 are 6.5 boxes tall with their width set by the texture's aspect.
        // Placements 1 and 3 are 6.5 boxes wide with their height set by aspect.
        float ratio = (float) bmTextures[0].getWidth() / bmTextures[0].getHeight();
        float bmSize = Helper.boardBoxLength * 6.5f;
        float bmWidth = (ratio * bmSize);
        ratio = (float) bmTextures[1].getWidth() / bmTextures[1].getHeight();
        float newBmWidth = Helper.boardBoxLength * 6.5f;

        float newbmSize = newBmWidth / ratio;
        bmRects[0] = new Rectangle(homeRects[0].x + 6 * Helper.boardBoxLength, homeRects[0].y + 1 * Helper.boardBoxLength, bmWidth, bmSize);
        bmRects[1] = new Rectangle(homeRects[1].x + 1 * Helper.boardBoxLength, homeRects[0].y + 6 * Helper.boardBoxLength, newBmWidth, newbmSize);
        bmRects[2] = new Rectangle(homeRects[2].x - 3 * Helper.boardBoxLength, homeRects[2].y - 1.5f * Helper.boardBoxLength, bmWidth, bmSize);
        bmRects[3] = new Rectangle(homeRects[3].x - 1.5f * Helper.boardBoxLength, homeRects[3].y + 6 * Helper.boardBoxLength, newBmWidth, newbmSize);

        colorTextures = new Texture[4];
        ncTextures = new ArrayList<>();
        // colorTextures and ncTextures are indexed by colour slot, the same index as colorNames.
        for (int i = 0; i < 4; i++) {
            colorTextures[i] = new Texture("images/clj/" + colorNames[i] + ".png");
            colorTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Texture[] texArray = new Texture[4];

            for (int j = 1; j <= 4; j++) {
                texArray[j - 1] = new Texture("images/clj/" + colorNames[i] + "-" + j + ".png");
            }
            ncTextures.add(texArray);
        }


        // The slots are filled asynchronously by loadAvatar, and a null slot is simply not drawn.
        avatarTextures = new TextureRegion[4];

    }

    /**
     * Turns the handler's player list into playersArray, with a turn index, colour and username
     * per player, and sets Helper.myIndex, Helper.myColor and colorNames. With two players the
     * turn order is random and the colours are remapped onto slots 0 and 2; otherwise the first
     * entry takes index 0 and the others follow by colour. An exception is printed and leaves
     * whatever had been built so far.
     */
    private void configPlayerData() {
        JSONArray playerData = androidHandler.getLocalPlayers();

        playersArray = new JSONArray();
        try {
            playersArray = new JSONArray();
            if (playerData.length() == 2) {
                JSONObject index0Json = playerData.getJSONObject(0);
                // Randomly picks which of the two players moves first; the other one gets the
                // other index.
                int index0 = getRandomNumber(0, 1);
                JSONObject index1Json = playerData.getJSONObject(1);
                int index1 = index0 == 1 ? 0 : 1;

                JSONObject player1 = new JSONObject().put("index", index0).put("color", index0Json.getInt("color")).put("username", index0Json.getString("username"));
                JSONObject player2 = new JSONObject().put("index", index1).put("color", index1Json.getInt("color")).put("username", index1Json.getString("username"));

                playersArray.put(player1);
                playersArray.put(player2);

                Helper.myIndex = index0;
                Helper.myColor = index0Json.getInt("color");
                ArrayList<Integer> colors = new ArrayList<>();
                colors.add(index0Json.getInt("color"));
                colors.add(index1Json.getInt("color"));

                // With two players, colorNames is rebuilt so slots 0 and 2 hold the two players'
                // colours. Helper.myColor then points at slot 0.
                colorNames = new String[]{Helper.colors[index0Json.getInt("color")], "", Helper.colors[index1Json.getInt("color")], ""};
                // The local player's colour now sits in slot 0, so Helper.myColor becomes that
                // slot.
                Helper.myColor = 0;

                // Fill the two empty board sides with unused colours
                for (int i = 0; i < 4; i++) {
                    // Slots 1 and 3 take the lowest colours not yet used. With players on colours
                    // 2 and 0, slot 1 gets colour 1 and slot 3 gets colour 3.
                    if (i == 0 || i == 2) continue;
                    for (int j = 0; j < 4; j++) {
                        if (!colors.contains(j)) {
                            colorNames[i] = Helper.colors[j];
                            colors.add(j);
                            break;
                        }
                    }
                }
                System.out.println("colorNames >> " + colorNames[0]);
                System.out.println("colorNames >> " + colorNames[1]);
                System.out.println("colorNames >> " + colorNames[2]);
                System.out.println("colorNames >> " + colorNames[3]);

            } else {
                colorNames = Helper.colors;


                JSONObject player1 = playerData.getJSONObject(0);
                int color = player1.getInt("color");
                JSONObject player = new JSONObject().put("index", 0).put("color", color).put("username", player1.getString("username"));
                playersArray.put(player);
                int index = 0;
                // Seats after the first take indexes 1, 2, 3. Entry i + 1 is added only when its
                // colour is the one after the previous expected colour, counting round from the
                // first player's: with a first colour of 3, the expected colours are 0, 1 and 2.
                for (int i = 0; i < 3; i++) {
                    index++;
                    if (index == 4) index = 0;
                    color++;
                    if (color == 4) color = 0;
                    for (int y = 1; y < 4; y++) {
                        JSONObject playerObj = playerData.getJSONObject(i + 1);
                        if (playerObj.getInt("color") == color) {
                            player = new JSONObject().put("index", index).put("color", playerObj.getInt("color")).put("username", playerObj.getString("username"));
                            playersArray.put(player);
                            break;
                        }
                    }
                }

                Helper.myIndex = 0;
                Helper.myColor = player1.getInt("color");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a value from min to max inclusive: (1, 7) can give 7 and (0, 11) can give 0.
     */
    private int getRandomNumber(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Creates one Player per entry in playersArray and places it so that players.get(i) has index
     * i, and records index to placement in playerIndexes. The first entry sits at placement 0 with
     * colour slot Helper.myColor. With two players the second sits at placement 2 with colour slot
     * 2; with more, placements 1, 2, 3 follow in turn order after Helper.myIndex. Each seat's
     * avatar download starts here.
     */
    private void setPlayers() {
        lives = new int[playersArray.length()];
        for (int i = 0; i < lives.length; i++) {
            lives[i] = 3;
        }
        players = new ArrayList<>();
        // Filled with nulls so that remove(i) followed by add(i, ...) replaces the entry at
        // position i.
        for (int i = 0; i < playersArray.length(); i++) {
            players.add(null);
        }

        try {
            players.remove(playersArray.getJSONObject(0).getInt("index"));
            players.add(playersArray.getJSONObject(0).getInt("index"), new Player(colorTextures[Helper.myColor], Helper.myIndex, Helper.myColor, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        playerIndexes = new HashMap<>();
        playerIndexes.put(Helper.myIndex, 0);
        loadAvatar("1", 0);

        try {
            // Two players sit opposite each other at placements 0 and 2, so avatar slots 1 and 3
            // stay empty.
            if (androidHandler.getLocalPlayers().length() == 2) {
                JSONObject second = playersArray.getJSONObject(1);
                playersArray.getJSONObject(1).put("placement", 2);
                avatarTextures[1] = null;
                avatarTextures[3] = null;
                players.remove(playersArray.getJSONObject(1).getInt("index"));
                players.add(second.getInt("index"), new Player(colorTextures[2], second.getInt("index"), 2, 2));
                playerIndexes.put(second.getInt("index"), 2);
                loadAvatar("2", 2);
            } else {
                int pivotIndex = Helper.myIndex;
                for (int i = 0; i < playersArray.length(); i++) {
                    System.out.println("ELSE CASE");
                    // pivotIndex walks the turn indexes after Helper.myIndex, and the ith match
                    // takes placement i + 1. With myIndex 0, indexes 1, 2, 3 go to placements 1,
                    // 2, 3.
                    pivotIndex++;
                    if (pivotIndex > playersArray.length()) {
                        pivotIndex = 0;
                    }
                    for (int j = 0; j < playersArray.length(); j++) {
                        JSONObject playerObj = playersArray.getJSONObject(j);
                        if (playerObj.getInt("index") == pivotIndex) {

                            System.out.println("Placement - " + (i + 1));
                            players.remove(playersArray.getJSONObject(j).getInt("index"));
                            players.add(playerObj.getInt("index"), new Player(colorTextures[playerObj.getInt("color")], playerObj.getInt("index"), playerObj.getInt("color"), i + 1));
                            playerIndexes.put(playerObj.getInt("index"), i + 1);
                            // (i + 1) + 1 is summed as an int before the empty string is appended,
                            // so placement 1 loads "2".
                            loadAvatar((i + 1) + 1 + "", i + 1);
                            // setFonts reads this placement to position the username.
                            playersArray.getJSONObject(j).put("placement", i + 1);
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            System.out.println("ELSE EXCEPTION");
            e.printStackTrace();
        }
    }

    /**
     * Downloads an avatar on a background thread and puts it in avatarTextures[placement] when
     * done. The image is copied into a power-of-two pixmap and a region of the original size is
     * kept: 300x200 goes into 512x256 with a 300x200 region. The texture is made in a runnable
     * posted to the render thread, because GL objects can only be created there. An empty download
     * or any exception leaves the slot null.
     */
    private void loadAvatar(final String phone, final int placement) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Room for 204800 bytes; a larger image is cut off at that size.
                    byte[] bytes = new byte[1024 * 200];
                    int sz = download(bytes, "http://avatars.example/userdata/" + phone + ".jpg");
                    if (sz == 0) return;
                    Pixmap pixmap = new Pixmap(bytes, 0, sz);
                    // create a power of two pixmap
                    final int originalWidth = pixmap.getWidth(), originalHeight = pixmap.getHeight();   // get original image size
                    int width2 = MathUtils.nextPowerOfTwo(pixmap.getWidth());   // calculate next power of two w
                    int height2 = MathUtils.nextPowerOfTwo(pixmap.getHeight()); // calculate next power of two h
                    final Pixmap potPixmap = new Pixmap(width2, height2, pixmap.getFormat()); // create the pixmap based on the determined w/h
                    potPixmap.drawPixmap(pixmap, 0, 0, 0, 0, pixmap.getWidth(), pixmap.getHeight());    // draw the image on the created pixmap
                    pixmap.dispose();

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            avatarTextures[placement] = new TextureRegion(new Texture(potPixmap), 0, 0, originalWidth, originalHeight);   // get the subregion based on the original image
                            potPixmap.dispose();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reads the response into buffer until end of stream or until the buffer is full, and
            // returns the number of bytes read. Any exception returns 0, which the caller treats
            // as no image.
            private int download(byte[] buffer, String url) {
                InputStream res = null;
                try {
                    URL urlObj = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
                    con.setDoInput(true);
                    con.setDoOutput(false);
                    con.setUseCaches(true);
                    con.connect();
                    res = con.getInputStream();
                    int sizeWritten = 0;
                    int read = 0;
                    while ((read = res.read(buffer, sizeWritten, buffer.length - sizeWritten)) != -1) {
                        sizeWritten += read;
                        // buffer full: stop instead of reading zero bytes forever
                        if (sizeWritten == buffer.length) break;
                    }

                    return sizeWritten;
                } catch (Exception ex) {
                    return 0;
                } finally {
                    StreamUtils.closeQuietly(res);
                }


            }
        }).start();
    }

    /**
     * Starts an on-screen countdown of time seconds. Every 100 ms timebarTime drops by 0.1 and
     * bgnTime rises by 0.2, so one second in, the watch shows time - 1. The countdown stops once
     * timebarTime falls below 0. It only drives the display; the roll and move timers decide
     * timeouts.
     */
    private void startTimebar(int time) {
        if (tTimer != null) {
            tTimer.cancel();
        }
        timebarRunning = true;
        timebarTime = time;
        bgnTime = 0;
        timebarTotalTime = time;
        tTimer = new Timer();

        tTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timebarTime -= 0.1f;
                bgnTime += 0.2f;
                if (timebarTime < 0) {
                    tTimer.cancel();
                    timebarRunning = false;
                }
            }
        }, 0, 100);
    }

    /**
     * Builds the name and countdown fonts, places each seat's username around its home square by
     * placement, and derives avatarRects from those positions. It reads the placement written by
     * setPlayers. Font sizes scale with screen height: on a 1920 screen names are 54 and the
     * countdown 40.
     */
    private void setFonts() {

        FreeTypeFontGenerator fontGen = new FreeTypeFontGenerator(Gdx.files.internal("misc/ubuntu.ttf"));
        FreeTypeFontGenerator.FreeTypeFontParameter fontParams = new FreeTypeFontGenerator.FreeTypeFontParameter();
        fontParams.minFilter = Texture.TextureFilter.Linear;
        fontParams.magFilter = Texture.TextureFilter.Linear;
        fontParams.size = (int) Helper.screenHeight / 35;
        fontParams.color = Color.BLACK;
        nameFont = fontGen.generateFont(fontParams);


        usernames = new String[4];
        float[] nameHeights = new float[4];
        namePositions = new Vector2[]{new Vector2(), new Vector2(), new Vector2(), new Vector2()};
        GlyphLayout layout = new GlyphLayout();
        // Placement 0's name is centred using the width of the handler's username, while the text
        // drawn for it comes from playersArray.
        layout.setText(nameFont, androidHandler.getUsername());
        nameHeights[0] = layout.height;
        try {
            usernames[0] = playersArray.getJSONObject(0).getString("username");
            namePositions[0] = new Vector2(homeRects[0].x + homeRects[0].width / 2 - layout.width / 2, homeRects[0].y - 20);

            for (int i = 1; i < playersArray.length(); i++) {
                Vector2 position = new Vector2();
                int placement = playersArray.getJSONObject(i).getInt("placement");

                String username = playersArray.getJSONObject(i).getString("username");
                // Names at placements 1 and 2 sit 20 units above their homes; names at placements
                // 2 and 3 are centred on the right half of the screen.
                if (placement == 1) {
                    layout.setText(nameFont, username);
                    nameHeights[1] = layout.height;
                    position.x = homeRects[1].x + homeRects[1].width / 2 - layout.width / 2;
                    position.y = homeRects[1].y + homeRects[1].height + 20 + layout.height;
                } else if (placement == 2) {
                    layout.setText(nameFont, username);
                    nameHeights[2] = layout.height;
                    position.x = Helper.screenWidth - homeRects[2].width / 2 - layout.width / 2;
                    position.y = homeRects[2].y + homeRects[2].height + 20 + layout.height;
                } else if (placement == 3) {
                    layout.setText(nameFont, username);
                    nameHeights[3] = layout.height;
                    position.x = Helper.screenWidth - homeRects[3].width / 2 - layout.width / 2;
                    position.y = homeRects[3].y - 20;
                }
                namePositions[placement] = position;
                usernames[placement] = username;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Later settings override earlier ones, so the countdown font ends up white with a 1.5
        // white border at screenHeight / 48.
        fontParams.size = (int) Helper.screenHeight / 42;
        fontParams.color = Color.BLACK;
        fontParams.borderColor = Color.WHITE;
        fontParams.borderWidth = 1.5f;
        fontParams.color = Color.WHITE;
        fontParams.size = (int) Helper.screenHeight / 48;
        watchFont = fontGen.generateFont(fontParams);
        fontGen.dispose();


        // Avatars are squares one sixth of the screen width, 180 on a 1080 screen. The left-hand
        // ones end 10 units left of their home's centre line, and the right-hand ones start 10
        // units right of it.
        float rectSize = Helper.screenWidth / 6f;
        avatarRects = new Rectangle[]{
                new Rectangle(homeRects[0].width / 2 - rectSize - 10, namePositions[0].y - rectSize - nameHeights[0] - 10, rectSize, rectSize),
                new Rectangle(homeRects[1].width / 2 - rectSize - 10, namePositions[1].y + 10, rectSize, rectSize),
                new Rectangle(homeRects[2].x + homeRects[2].width / 2 + 10, namePositions[2].y + 10, rectSize, rectSize),
                new Rectangle(homeRects[3].x + homeRects[3].width / 2 + 10, namePositions[3].y - rectSize - nameHeights[0] - 10, rectSize, rectSize)
        };
    }

    /**
     * The mute button is 70% of the avatar size and sits 15 units in from the top-right corner.
     */
    private void setChatTexture() {
        muteTexture = new Texture("images/mute.png");
        muteTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        volumeTexture = new Texture("images/volume.png");
        volumeTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        float muteSize = avatarRects[0].width * .7f;
        muteRect = new Rectangle(Helper.screenWidth - muteSize - 15, Helper.screenHeight - muteSize - 15, muteSize, muteSize);
    }

    private void setPointers() {
        pointerRects = new CopyOnWriteArrayList<>();
    }

    /**
     * Sizes each placement's watch beside its avatar, works out the text origins for one-digit and
     * two-digit countdowns, and stacks three hearts per seat. The watch is 40% of the avatar
     * width, with its height taken from the texture's aspect.
     */
    private void setTimerTextures() {
        watchTexture = new Texture("images/watch2.png");
        watchTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        float rectWidth = avatarRects[0].width * .4f;
        float ratio = (float) watchTexture.getWidth() / watchTexture.getHeight();

        float rectHeight = rectWidth / ratio;
        watchRects = new Rectangle[]{
                new Rectangle(homeRects[0].width / 2 + 10, avatarRects[0].y + avatarRects[0].height / 2 - (rectHeight / 2), rectWidth, rectHeight),
                new Rectangle(homeRects[1].width / 2 + 10, avatarRects[1].y + avatarRects[1].height / 2 - (rectHeight / 2), rectWidth, rectHeight),
                new Rectangle(homeRects[2].x + homeRects[2].width / 2 - rectWidth - 10, avatarRects[2].y + avatarRects[2].height / 2 - (rectHeight / 2), rectWidth, rectHeight),
                new Rectangle(homeRects[3].x + homeRects[3].width / 2 - rectWidth - 10, avatarRects[3].y + avatarRects[3].height / 2 - (rectHeight / 2), rectWidth, rectHeight)
        };

        // Text offsets inside the watch for single- and double-digit values
        GlyphLayout layout = new GlyphLayout();
        // "8" and "20" are measured to centre one-digit and two-digit counts; render uses watchD
        // from 10 upward.
        layout.setText(watchFont, "8");
        Vector2 singleD = new Vector2(watchRects[0].width / 2 - layout.width / 2, watchRects[0].height / 2 + layout.height / 3);
        watchS = new Vector2[]{
                new Vector2(watchRects[0].x, watchRects[0].y),
                new Vector2(watchRects[1].x, watchRects[1].y),
                new Vector2(watchRects[2].x, watchRects[2].y),
                new Vector2(watchRects[3].x, watchRects[3].y)
        };
        for (Vector2 s : watchS) {
            s.add(singleD);
        }

        layout.setText(watchFont, "20");
        Vector2 doubleD = new Vector2(watchRects[0].width / 2 - layout.width / 2, watchRects[0].height / 2 + layout.height / 3);
        watchD = new Vector2[]{
                new Vector2(watchRects[0].x, watchRects[0].y),
                new Vector2(watchRects[1].x, watchRects[1].y),
                new Vector2(watchRects[2].x, watchRects[2].y),
                new Vector2(watchRects[3].x, watchRects[3].y)
        };
        for (Vector2 s : watchD) {
            s.add(doubleD);
        }

        heartBlueTexture = new Texture("images/blue_heart.png");
        heartBlueTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        heartOrangeTexture = new Texture("images/orange_heart.png");
        heartOrangeTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // Matches the three starting lives in lives.
        livesRemaining = new int[]{3, 3, 3, 3};
        heartPositions = new Rectangle[4][];

        float ratio2 = (float) heartBlueTexture.getWidth() / heartBlueTexture.getHeight();
        float hSize = avatarRects[0].width * .3f;
        float newH = hSize / ratio2;
        // Hearts are 30% of the avatar width and stacked with 7-unit gaps. Heart j is orange while
        // the seat has at least j + 1 lives, so 2 lives show hearts 0 and 1 orange and heart 2
        // blue.
        float d = (watchRects[0].x - avatarRects[0].x - avatarRects[0].width + 10);

        heartPositions[0] = new Rectangle[3];
        heartPositions[0][2] = new Rectangle(watchRects[0].x + watchRects[0].width + d, avatarRects[0].y + (newH * 2) + 14, hSize, newH);
        heartPositions[0][1] = new Rectangle(watchRects[0].x + watchRects[0].width + d, avatarRects[0].y + (newH) + 7, hSize, newH);
        heartPositions[0][0] = new Rectangle(watchRects[0].x + watchRects[0].width + d, avatarRects[0].y, hSize, newH);

        heartPositions[1] = new Rectangle[3];
        heartPositions[1][2] = new Rectangle(watchRects[0].x + watchRects[0].width + d, avatarRects[1].y, hSize, newH);
        heartPositions[1][1] = new Rectangle(watchRects[0].x + watchRects[0].width + d, avatarRects[1].y + (newH) + 7, hSize, newH);
        heartPositions[1][0] = new Rectangle(watchRects[0].x + watchRects[0].width + d, avatarRects[1].y + (newH * 2) + 14, hSize, newH);

        heartPositions[2] = new Rectangle[3];
        heartPositions[2][2] = new Rectangle(watchRects[2].x - d - hSize, avatarRects[2].y, hSize, newH);
        heartPositions[2][1] = new Rectangle(watchRects[2].x - d - hSize, avatarRects[2].y + (newH) + 7, hSize, newH);
        heartPositions[2][0] = new Rectangle(watchRects[2].x - d - hSize, avatarRects[2].y + (newH * 2) + 14, hSize, newH);

        heartPositions[3] = new Rectangle[3];
        heartPositions[3][2] = new Rectangle(watchRects[2].x - d - hSize, avatarRects[0].y + (newH * 2) + 14, hSize, newH);
        heartPositions[3][1] = new Rectangle(watchRects[2].x - d - hSize, avatarRects[0].y + (newH) + 7, hSize, newH);
        heartPositions[3][0] = new Rectangle(watchRects[2].x - d - hSize, avatarRects[0].y, hSize, newH);


    }


    /**
     * Does nothing after the game ends, so the final board stays as drawn. Otherwise it rebuilds
     * the draw list from every player's pieces, ordered by moveOrder so recently moved pieces draw
     * on top. Collections.sort is stable, so ties keep their list order.
     */
    private void makePieceList(boolean sortStack) {
        if (gameOver) return;
        pieceList = new ArrayList<>();
        for (Player player : players) {
            pieceList.addAll(player.pieces);
        }

        Collections.sort(pieceList, new Comparator<Piece>() {
            @Override
            public int compare(Piece piece, Piece p1) {
                return piece.moveOrder - p1.moveOrder;
            }
        });

        // Sets each piece's texture to match whether it is part of a stack.
        makeNumbersList(sortStack);
    }

    /**
     * For each player, groups that player's pieces by track index. When sortStack is true, every
     * piece in a group of two or more gets the numbered texture for that count, and all others get
     * the plain colour texture. Three pieces on index 12 use ncTextures[color][2]. Pieces of
     * different players on the same square are not grouped here.
     */
    private void makeNumbersList(boolean sortStack) {
        for (int i = 0; i < players.size(); i++) {
            ArrayList<Integer> piecesAPosition;
            Map<Integer, ArrayList<Integer>> dupPieces = new HashMap<>();
            for (int j = 0; j < players.get(i).pieces.size(); j++) {
                int positionIndex = players.get(i).pieces.get(j).positionIndex;
                // -1 always starts a new group, so pieces waiting at the start never count as a
                // stack.
                if (dupPieces.containsKey(positionIndex) && positionIndex != -1) {
                    dupPieces.get(positionIndex).add(j);
                } else {
                    piecesAPosition = new ArrayList<>();
                    piecesAPosition.add(j);
                    dupPieces.put(positionIndex, piecesAPosition);
                }
            }

            // Stacked pieces get a numbered texture showing how many share the square
            for (Map.Entry<Integer, ArrayList<Integer>> entry : dupPieces.entrySet()) {
                for (int j = 0; j < entry.getValue().size(); j++) {
                    if (entry.getValue().size() > 1 && sortStack)
                        players.get(i).pieces.get(entry.getValue().get(j)).setTexture(ncTextures.get(players.get(i).color)[entry.getValue().size() - 1]);
                    else
                        players.get(i).pieces.get(entry.getValue().get(j)).setTexture(colorTextures[players.get(i).color]);
                }
            }

        }
    }

    /**
     * Plays the click for each step, restarting it if it is still playing so every square sounds.
     * It plays nothing while muted or paused.
     */
    private void buttonSound() {
        try {
            if (btnSound == null) {
                btnSound = game.assetManager.get("sounds/move.mp3", Music.class);
                btnSound.setVolume(3f);
            }

            if (!isMute && !isPaused) {
                if (btnSound.isPlaying()) {
                    btnSound.stop();
                }
                btnSound.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Played when a captured piece is sent back, restarting if already playing.
     */
    private void playFailSound() {
        try {
            if (failSound == null) {
                failSound = game.assetManager.get("sounds/fail.mp3", Music.class);
                failSound.setVolume(4f);
            }

            if (!isMute && !isPaused) {
                if (failSound.isPlaying()) {
                    failSound.stop();
                }
                failSound.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Played when a piece reaches square 56.
     */
    private void playHomeSound() {
        try {
            if (homeSound == null) {
                homeSound = game.assetManager.get("sounds/home.mp3", Music.class);
                homeSound.setVolume(4f);
            }

            if (!isMute && !isPaused) {
                if (homeSound.isPlaying()) {
                    homeSound.stop();
                }
                homeSound.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Played once when a fourth piece finishes.
     */
    private void playWinSound() {
        try {
            if (winSound == null) {
                winSound = game.assetManager.get("sounds/win.mp3", Music.class);
                winSound.setVolume(4f);
            }
            if (!isMute && !isPaused) {
                if (winSound.isPlaying()) winSound.stop();
                winSound.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts the dice sheet into 29 equal columns in one row. The rolling frames loop at 0.03 s
     * each, about 0.69 s for all 23. The dice starts at the screen centre as a square one 5.5th of
     * the screen width, about 196 on a 1080 screen.
     */
    private void setAnimation() {
        rotatedMatrix = new Matrix4();

        rotatedMatrix.setToRotation(0, 0, 1, 180);
        batch2 = new SpriteBatch();
        diceTexture = new Texture("images/spritesheet.png");
        TextureRegion[][] tmp = TextureRegion.split(diceTexture, diceTexture.getWidth() / 29, diceTexture.getHeight());

        System.out.println("Length -- " + tmp[0].length);

        int index = 0;

        // Frames 6..28 are the rolling animation, 0..5 the faces
        for (int i = 6; i <= 28; i++) {
            frames[index++] = tmp[0][i];
        }

        for (int i = 0; i < 6; i++) {
            outcomeFrames[i] = tmp[0][i];
        }

        diceAnimation = new Animation<TextureRegion>(0.03f, frames);
        diceAnimation.setPlayMode(Animation.PlayMode.LOOP);

        diceRect = new Rectangle(Helper.screenWidth / 2f, Helper.screenHeight / 2f, Helper.screenWidth / 5.5f, Helper.screenWidth / 5.5f);
    }

    /**
     * Ends play. It stops the sounds and sets gameOver, so the draw list and arrows freeze, then
     * polls the handler's status every 100 ms. When the status reads 88, every game timer is
     * cancelled and homeCmd makes render switch to Home.
     */
    private void setGTimer() {
        try {
            stopRollingSound();
            stopTicking();
            gameOver = true;
            gTimer = new Timer();
            gTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (androidHandler.getStatus() == 88) {
                            if (tTimer != null) {
                                tTimer.cancel();
                            }
                            if (rollTimer != null) {
                                rollTimer.cancel();
                            }
                            if (moveTimer != null) {
                                moveTimer.cancel();
                            }
                            if (gTimer != null) {
                                gTimer.cancel();
                            }
                            homeCmd = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After the back key, polls every 100 ms. On status 900 all timers and sounds stop and render
     * returns to Home. An earlier poll is cancelled first.
     */
    private void setLTimer() {
        if (lTimer != null) {
            lTimer.cancel();
        }
        lTimer = new Timer();
        lTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (androidHandler.getStatus() == 900) {
                        stopTicking();
                        stopRollingSound();
                        if (tTimer != null) {
                            tTimer.cancel();
                        }
                        if (rollTimer != null) {
                            rollTimer.cancel();
                        }
                        if (moveTimer != null) {
                            moveTimer.cancel();
                        }
                        if (gTimer != null) {
                            gTimer.cancel();
                        }
                        // Silences anything a still-running task might try to play.
                        isMute = true;
                        lTimer.cancel();
                        homeCmd = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 100);
    }

    /**
     * Starts the looping tick for a roll or move phase. stopTicking pauses it, and the next play
     * resumes it.
     */
    private void startTicking() {
        try {
            if (ticking == null) {
                ticking = game.assetManager.get("sounds/tick.mp3", Music.class);
                ticking.setVolume(10f);
                ticking.setLooping(true);
            }
            if (!isMute && !isPaused) {
                ticking.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopTicking() {
        if (ticking != null && ticking.isPlaying()) {
            ticking.pause();
        }
    }

    /**
     * Plays the dice sound once per roll unless muted or paused.
     */
    private void startRollingSound() {
        try {
            if (diceRolling == null) {
                diceRolling = game.assetManager.get("sounds/dice.mp3", Music.class);
                diceRolling.setVolume(20f);
            }
            if (!isMute && !isPaused) {
                diceRolling.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRollingSound() {
        if (diceRolling != null && diceRolling.isPlaying()) {
            diceRolling.stop();
        }
    }


    /**
     * While the dice rolls, moves it and bounces it horizontally between 0 and the right edge, and
     * vertically between the bottom of avatarRects[0] and the top of avatarRects[2]. It then polls
     * touch input and updates the camera.
     */
    private void update(float delta) {
        if (showDiceRolling) {
            stateTime += delta;
            // On a 1080-wide screen with a 196 dice, x reaching 884 turns it left.
            if (diceRect.x >= Helper.screenWidth - diceRect.width)
                dirLeft = true;
            if (diceRect.x <= 0) dirLeft = false;
            if (diceRect.y >= avatarRects[2].y + avatarRects[2].height - diceRect.height)
                dirBottom = true;
            if (diceRect.y <= avatarRects[0].y)
                dirBottom = false;
            if (moveX) {
                if (dirLeft)
                    diceRect.x -= (diceSpeed * delta);
                else
                    diceRect.x += (diceSpeed * delta);
            }
            if (moveY) {
                if (dirBottom)
                    diceRect.y -= (diceSpeed * delta);
                else
                    diceRect.y += (diceSpeed * delta);
            }

        }
        handleInput();
        camera.update();
    }

    /**
     * Polls for a new touch each frame instead of using the InputProcessor callbacks, converting
     * it through camera into world units. During a roll phase a touch on the dice starts the roll;
     * during a move phase a touch on a piece listed in movables moves it. The mute button works in
     * any phase.
     */
    private void handleInput() {
        try {
            if (Gdx.input.justTouched()) {
                Vector3 input = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                camera.unproject(input);
                if (rollTurn && diceRect.contains(input.x, input.y)) {
                    stopTicking();
                    onDiceRoll();
                } else if (moveTurn) {
                    for (int i = 0; i < players.get(currentTurnIndex).pieces.size(); i++) {
                        Piece piece = players.get(currentTurnIndex).pieces.get(i);
                        Rectangle bounds = piece.getBoundingRectangle();
                        if (bounds.contains(input.x, input.y)) {
                            // movables holds at most one entry per piece, so positions 0 to 3
                            // cover it, and optInt returns -1 past the end.
                            if (movables.optInt(0, -1) == i || movables.optInt(1, -1) == i || movables.optInt(2, -1) == i || movables.optInt(3, -1) == i) {
                                onMovePiece(i);
                                // Cleared after the move so a second tap in the same phase does
                                // nothing.
                                moveTurn = false;

                                pointerRects.clear();
                                break;
                            }
                        }
                    }
                }

                if (muteRect.contains(input.x, input.y)) {
                    isMute = !isMute;
                    if (isMute) {
                        // Muting stops the running sounds at once, and later plays are skipped
                        // while isMute is set.
                        stopTicking();
                        stopRollingSound();
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void show() {

    }

    /**
     * Each frame runs update, then the main batch draws background, board, homes, pieces, avatars,
     * near-side names, countdowns, hearts, mute button and arrows. batch2 then draws the far-side
     * seats turned around, and the dice is drawn last over everything. If homeCmd was set, the
     * screen disposes itself and switches to Home after drawing.
     */
    @Override
    public void render(float delta) {

        update(delta);

        Gdx.gl.glClearColor(1, 1, 1, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        game.spriteBatch.setProjectionMatrix(camera.combined);
        game.spriteBatch.begin();
        game.spriteBatch.draw(bgTexture, bgRect.x, bgRect.y, bgRect.width, bgRect.height);
        // The board is turned about its centre by boardRotation, chosen from the local player's
        // colour.
        game.spriteBatch.draw(boardTexture, boardRect.x, boardRect.y, (boardRect.width / 2), (boardRect.height / 2), boardRect.width, boardRect.height, 1, 1, boardRotation, 0, 0, boardTexture.getWidth(), boardTexture.getHeight(), false, false);

        for (int i = 0; i < homeTextures.length; i++) {
            game.spriteBatch.draw(homeTextures[i], homeRects[i].x, homeRects[i].y, homeRects[i].width, homeRects[i].height);
        }

        for (int i = 0; i < bmTextures.length; i++) {
            game.spriteBatch.draw(bmTextures[i], bmRects[i].x, bmRects[i].y, (bmRects[i].width / 2), (bmRects[i].height / 2), bmRects[i].width, bmRects[i].height, 1, 1, 0 /*rotation*/, 0, 0, bmTextures[i].getWidth(), bmTextures[i].getHeight(), flipX[i], flipY[i]);
        }

        // Current player's pieces are drawn last; pieces sharing a square are cycled over time
        try {
            ArrayList<Integer> index = new ArrayList<>();
            for (int i = 0; i < pieceList.size(); i++) {
                // Compares each piece's placement with the seat of the player whose turn it is.
                if (pieceList.get(i).playerPlacement == playerIndexes.get(currentTurnIndex))
                    index.add(i);
                else
                    pieceList.get(i).draw(game.spriteBatch);
            }
            ArrayList<Vector2> posChecked = new ArrayList<>();
            for (int i = 0; i < index.size(); i++) {
                // Pieces off the track (-1 or -2) are drawn as they are.
                if (pieceList.get(index.get(i)).positionIndex < 0) {
                    pieceList.get(index.get(i)).draw(game.spriteBatch);
                } else {
                    Vector2 pos = wayPoints.get(pieceList.get(index.get(i)).playerPlacement, pieceList.get(index.get(i)).positionIndex);
                    // Only one draw per board square; posChecked holds the squares already
                    // handled.
                    if (posChecked.contains(pos)) continue;
                    posChecked.add(pos);
                    ArrayList<Integer> pieceIndexes = new ArrayList<>();
                    pieceIndexes.add(index.get(i));
                    // Collects every piece, of any player, whose grid square matches this one.
                    for (int j = 0; j < pieceList.size(); j++) {
                        if (index.get(i) == j || pieceList.get(j).positionIndex < 0) continue;
                        Vector2 pos2 = wayPoints.get(pieceList.get(j).playerPlacement, pieceList.get(j).positionIndex);
                        if (pos2.x == pos.x && pos2.y == pos.y) {
                            pieceIndexes.add(j);
                        }
                    }
                    // With three pieces on a square and bgnTime at 4.6, index 4 % 3 = 1 is drawn.
                    // bgnTime rises by 2 a second, so the piece shown changes about twice a
                    // second.
                    int rindex = bgnTime < pieceIndexes.size() ? ((int) bgnTime) : ((int) bgnTime) % pieceIndexes.size();
                    pieceList.get(pieceIndexes.get(rindex)).draw(game.spriteBatch);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < 4; i++) {
            try {
                if (avatarTextures[i] != null) {
                    // Seats 0 and 3 face the near side; avatars at 1 and 2 are turned 180 degrees
                    // about their own centre.
                    if (i == 0 || i == 3) {
                        game.spriteBatch.draw(avatarTextures[i], avatarRects[i].x, avatarRects[i].y, avatarRects[i].width, avatarRects[i].height);

                    } else {
                        game.spriteBatch.draw(avatarTextures[i], avatarRects[i].x, avatarRects[i].y, avatarRects[i].width / 2, avatarRects[i].height / 2, avatarRects[i].width, avatarRects[i].height, 1, 1, 180f);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                break;
            }
        }


        for (int i = 0; i < 4; i++) {
            if (usernames[i] == null) continue;
            // Near-side seats 0 and 3 use the upright batch; seats 1 and 2 are drawn through
            // batch2 below.
            if (i == 0 || i == 3) {
                nameFont.draw(game.spriteBatch, usernames[i], namePositions[i].x, namePositions[i].y);
                game.spriteBatch.draw(watchTexture, watchRects[i].x, watchRects[i].y, watchRects[i].width, watchRects[i].height);
                try {
                    // Only the seat whose turn it is shows the live countdown; every other watch
                    // shows 0.
                    if (!gameOver && timebarRunning && i == playerIndexes.get(currentTurnIndex)) {
                        int time = (int) timebarTime;
                        if (time >= 10) {
                            watchFont.draw(game.spriteBatch, time + "", watchD[i].x, watchD[i].y);
                        } else {
                            watchFont.draw(game.spriteBatch, time + "", watchS[i].x, watchS[i].y);
                        }
                    } else {
                        watchFont.draw(game.spriteBatch, "0", watchS[i].x, watchS[i].y);
                    }

                    for (int j = 0; j < 3; j++) {
                        game.spriteBatch.draw(livesRemaining[i] >= (j + 1) ? heartOrangeTexture : heartBlueTexture, heartPositions[i][j].x, heartPositions[i][j].y, heartPositions[i][j].width, heartPositions[i][j].height);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        game.spriteBatch.draw(isMute ? muteTexture : volumeTexture, muteRect.x, muteRect.y, muteRect.width, muteRect.height);
        try {
            for (Rectangle pointer : pointerRects) {
                if (!gameOver) {
                    // Arrows take the colour of the current seat, since arrowTextures is indexed
                    // by placement.
                    game.spriteBatch.draw(arrowTextures[playerIndexes.get(currentTurnIndex)], pointer.x, pointer.y, pointer.width, pointer.height);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        game.spriteBatch.end();


        // Players on the far side are drawn through the rotated camera so their info faces them
        batch2.setProjectionMatrix(camera2.combined);

        batch2.begin();
        // Far-side seats 1 and 2 are drawn at the world positions of seats 3 and 0, and camera2's
        // turn moves them to the mirrored point, facing the far side. Seat 2 uses seat 0's
        // bottom-left spots, which end up top-right; seat 1 uses seat 3's x with seat 0's y, which
        // ends up top-left.
        for (int i = 0; i < 4; i++) {
            if (usernames[i] == null) continue;
            if (i == 1 || i == 2) {
                nameFont.draw(batch2, usernames[i], namePositions[i == 1 ? 3 : 0].x, namePositions[0].y);
                batch2.draw(watchTexture, watchRects[i == 1 ? 3 : 0].x, watchRects[0].y, watchRects[i].width, watchRects[i].height);
                try {
                    if (!gameOver && timebarRunning && i == playerIndexes.get(currentTurnIndex)) {
                        int time = (int) timebarTime;
                        if (time >= 10) {
                            watchFont.draw(batch2, time + "", watchD[i == 1 ? 3 : 0].x, watchD[0].y);
                        } else {
                            watchFont.draw(batch2, time + "", watchS[i == 1 ? 3 : 0].x, watchS[0].y);
                        }
                    } else {
                        watchFont.draw(batch2, "0", watchS[i == 1 ? 3 : 0].x, watchS[0].y);
                    }

                    for (int j = 0; j < 3; j++) {
                        batch2.draw(livesRemaining[i] >= (j + 1) ? heartOrangeTexture : heartBlueTexture, heartPositions[i == 1 ? 3 : 0][j].x, heartPositions[0][j].y, heartPositions[i][j].width, heartPositions[i][j].height);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        batch2.end();

        // A second pass of the main batch so the dice is drawn over batch2's output.
        game.spriteBatch.begin();
        if (showDiceRolling) {
            game.spriteBatch.draw(
                    diceAnimation.getKeyFrame(stateTime, true),
                    diceRect.x, diceRect.y,
                    diceRect.width, diceRect.height);
        }
        // Before the first roll lastOutcome is 0, so the first face is shown.
        if (!showDiceRolling) {
            game.spriteBatch.draw(
                    outcomeFrames[lastOutcome],
                    diceRect.x, diceRect.y,
                    diceRect.width, diceRect.height);
        }
        game.spriteBatch.end();

        // Runs after drawing so this frame finishes before dispose frees the textures.
        if (homeCmd) {
            stopTicking();
            stopRollingSound();
            dispose();
            game.setScreen(new Home(game, androidHandler));
        }


    }

    @Override
    public void resize(int width, int height) {
        // Both viewports must follow the window, or the rotated overlay would drift from the
        // board.
        viewport.update(width, height);
        viewport2.update(width, height);
    }

    /**
     * pause and resume both flip the flag, so they must come in pairs. Sounds stop on pause and
     * start again only on their next play call.
     */
    private void pausedToggle() {
        isPaused = !isPaused;
        if (isPaused) {
            stopRollingSound();
            stopTicking();
        }
    }

    @Override
    public void pause() {
        pausedToggle();
    }

    @Override
    public void resume() {
        pausedToggle();
    }

    @Override
    public void hide() {

    }

    /**
     * Cancels the leave poll and frees the textures, fonts and batch2 created here. The sounds
     * belong to game.assetManager and are not disposed here.
     */
    @Override
    public void dispose() {
        try {
            if (lTimer != null) {
                lTimer.cancel();
            }

            bgTexture.dispose();
            boardTexture.dispose();

            for (Texture texture : homeTextures) {
                texture.dispose();
            }
            for (Texture texture : colorTextures) {
                texture.dispose();
            }
            for (Texture[] texture : ncTextures) {
                for (Texture tex : texture) {
                    tex.dispose();
                }
            }
            diceTexture.dispose();
            nameFont.dispose();
            watchFont.dispose();
            watchTexture.dispose();
            for (Texture texture : arrowTextures) {
                texture.dispose();
            }
            muteTexture.dispose();
            volumeTexture.dispose();
            batch2.dispose();
            for (Texture texture : bmTextures) {
                texture.dispose();
            }
            heartBlueTexture.dispose();
            heartOrangeTexture.dispose();
            // loadAvatar gave each region its own texture, so disposing the region's texture frees
            // it.
            for (TextureRegion avatar : avatarTextures) {
                if (avatar != null) {
                    avatar.getTexture().dispose();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Back shows the leave dialog and starts the poll that reacts to the handler's answer.
     * Returning false leaves the event to later processors.
     */
    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.BACK) {
            androidHandler.showLeaveDialog();
            setLTimer();
        }

        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * Returns false so touches reach the gesture detector that steers the dice.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }


    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }
}
