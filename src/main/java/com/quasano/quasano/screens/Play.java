/*
 * Runs one networked match of a four-seat dice-and-pieces board game. The constructor lays out the
 * board, homes, avatars, fonts and buttons, then registers socket listeners that turn server
 * events into turn state, piece positions, lives, chat and emoji. Each frame, render calls update,
 * which moves the rolling dice and polls touches; those touches emit roll, move, chat and emoji
 * requests back through Helper.socket. Piece moves animate on java.util.Timer threads, and 100 ms
 * timers poll androidHandler.getStatus for dialog results. Seats are numbered by placement, with 0
 * always the local player, and per-seat arrays are indexed that way.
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
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.quasano.quasano.AndroidHandler;
import com.quasano.quasano.Helper;
import com.quasano.quasano.MyGame;
import com.quasano.quasano.MyShapeRenderer;
import com.quasano.quasano.Player;
import com.quasano.quasano.SimpleDirectionGestureDetector;
import com.quasano.quasano.WayPoints;
import com.quasano.quasano.sprites.Piece;

import io.socket.emitter.Emitter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Play implements Screen, InputProcessor {

    /**
     * Supplies the shared spriteBatch and assetManager, and receives setScreen when the match
     * ends.
     */
    private MyGame game;
    /**
     * Platform bridge used for dialogs, user data, chat and emoji choices, and the status codes
     * that the poll timers read.
     */
    private AndroidHandler androidHandler;
    private Texture bgTexture, boardTexture, muteTexture, volumeTexture, redChatTexture, redEmojiTexture, watchTexture, arrowTexture, diceTexture, heartBlueTexture, heartOrangeTexture;
    private Rectangle bgRect, boardRect, muteRect, redChatRect, redEmojiRect, diceRect;
    /**
     * colorTextures is indexed by color and homeTextures by placement after the rotation done in
     * setTextures; both hold four entries, while emojiTextures holds 21.
     */
    private Texture[] colorTextures, homeTextures, emojiTextures;
    /**
     * Per-placement layout rectangles of length four, built once by the set methods in constructor
     * order and then only read, except bubbleRects, which the chat handler resizes.
     */
    private Rectangle[] homeRects, emojiRects, watchRects, avatarRects, bubbleRects;
    /**
     * watchS and watchD are countdown text origins per placement, for one-digit and two-digit
     * numbers respectively.
     */
    private Vector2[] namePositions, watchS, watchD, messageTextPositions;
    /**
     * Maps a server player index to its placement on this screen; the local player's index always
     * maps to 0.
     */
    private HashMap<Integer, Integer> playerIndexes;
    /**
     * Degrees taken from Helper.boardRotations for the local color; render turns the board texture
     * by this angle around its center.
     */
    private float boardRotation;
    /**
     * Dice travel flags: dirLeft and dirBottom pick the direction on each axis, and moveX and
     * moveY decide whether that axis moves at all. Swipes set them, and update flips the direction
     * ones when the dice reaches an edge.
     */
    private boolean dirLeft = true, dirBottom = true, moveX = true, moveY = true;
    private OrthographicCamera camera;
    private Viewport viewport;
    private Player me;
    private ArrayList<Player> opponents;
    private MyShapeRenderer shapeRenderer;
    private BitmapFont nameFont, watchFont, msgFont;
    /**
     * A non-null usernames entry marks that placement as occupied; update and render skip seats
     * whose entry is null.
     */
    private String[] usernames, phones, messages;
    /**
     * Seconds left to show each seat's emoji or chat bubble; update counts them down and render
     * shows the item only while its value is above zero.
     */
    private float[] emojiTimes, messageTimes;
    /**
     * emojis keeps the last emoji id per placement. livesRemaining starts at 3 per placement, and
     * 0 is final because ppr and plcu refuse to change a seat that already has 0.
     */
    private int[] emojis, livesRemaining;
    /**
     * Per color, four count textures color-1 to color-4 stored at 0 to 3; makeNumbersList gives a
     * stack of k pieces entry k - 1.
     */
    private ArrayList<Texture[]> ncTextures;
    /**
     * Filled asynchronously by loadAvatar through a task posted to the render thread; render skips
     * a null entry, so a seat shows no avatar until its download finishes.
     */
    private TextureRegion[] avatarTextures;
    /**
     * Arrow positions, written by socket handlers and handleInput while render iterates. A
     * copy-on-write list iterates over a snapshot, so these writes cannot throw
     * ConcurrentModificationException in the render loop.
     */
    private CopyOnWriteArrayList<Rectangle> pointerRects;
    private WayPoints wayPoints;
    private GlyphLayout glyphLayout;
    /**
     * Every player's pieces in draw order, rebuilt from scratch by makePieceList.
     */
    private ArrayList<Piece> pieceList;
    /**
     * moveTurn and rollTurn are true only while the local player may act. gameOver stops
     * makePieceList and hides the arrows and countdown.
     */
    private boolean moveTurn, gameOver, showDiceRolling, rollTurn;
    /**
     * currentTurnIndex is a server player index, not a placement. lastOutcome is the face frame
     * from 0 to 5 drawn whenever the dice is not rolling.
     */
    private int currentTurnIndex = 0, lastOutcome;
    /**
     * Current step of a move walk; the stepping timer task advances it until it equals the target
     * position.
     */
    int cPos;
    /**
     * Indexed by placement, then heart number, with three hearts per seat.
     */
    private Rectangle[][] heartPositions;
    /**
     * One timer each for the countdown, the leave dialog, the message dialog, the emoji dialog and
     * the game-over poll. A java.util.Timer runs its tasks on its own background thread, not the
     * render thread.
     */
    private Timer tTimer, lTimer, mTimer, emTimer, gTimer;
    /**
     * timebarRunning gates the countdown text. homeCmd, once set, makes the end of render switch
     * to Home.
     */
    private boolean timebarRunning, homeCmd;
    /**
     * timebarTime counts down in seconds from timebarTotalTime. bgnTime counts up twice as fast
     * and picks which stacked piece render shows on top.
     */
    private float timebarTime, bgnTime, timebarTotalTime;
    private float timebarWidth;
    /*Dice Animations*/
    private Animation<TextureRegion> diceAnimation;
    /**
     * Accumulated rolling time fed to the looping dice animation; it only advances while
     * showDiceRolling is true.
     */
    private float stateTime = 0;
    /**
     * 23 rolling frames and 6 face frames, cut from one 29-column spritesheet in setAnimation.
     */
    private TextureRegion[] frames = new TextureRegion[23], outcomeFrames = new TextureRegion[6];
    /**
     * World units per second for the rolling dice; at 60 frames a second that is 12.5 units per
     * frame on each moving axis.
     */
    private final float diceSpeed = 750;
    /**
     * moveStamp rises by one on each applied move and stamps the moved piece. botPlacement is the
     * bot's placement, or -1 when no bot plays.
     */
    private int moveStamp = 0, botPlacement = -1;
    /**
     * Piece indexes from the latest mt event; handleInput only sends a move for a piece listed
     * here.
     */
    JSONArray movables;
    /**
     * Milliseconds per step of a move walk; a failed move waits w times this before the reset.
     */
    private final int A_TIME = 130;
    /**
     * isMute is the user toggle, also forced on after game over. isPaused follows pause and
     * resume. Every sound start checks both.
     */
    private boolean isMute = false, isPaused = false;
    private Music ticking, winSound, overSound, diceRolling, failSound, btnSound, homeSound;


    /**
     * Order matters: setTextures creates homeRects and colorTextures used by setPlayers, and
     * setPlayers tags each opponent entry with the placement that setFonts reads. setFonts builds
     * the avatarRects that the chat, timer and bubble layouts are measured from.
     */
    Play(MyGame game, AndroidHandler androidHandler) {
        this.game = game;
        this.androidHandler = androidHandler;

        setViewport();
        setTextures();
        wayPoints = new WayPoints();
        setPlayers();
        setFonts();
        socketStuff();
        setAnimation();
        setChatTexture();
        setTimerTextures();
        setBubbleTextures();
        setPointers();
        androidHandler.showStartingDialog();

        // Gives pieceList its first contents, with plain textures, so render has pieces to draw
        // before any move arrives.
        makePieceList(false);
        // This screen is added first, but it returns false from its touch callbacks, so every
        // touch also reaches the gesture detector; taps are read separately by polling in
        // handleInput.
        InputMultiplexer multiplexer = new InputMultiplexer();
        Gdx.input.setInputProcessor(multiplexer);
        multiplexer.addProcessor(this);
        // Swipes steer the rolling dice: left and right set the horizontal direction, up and down
        // the vertical one, and update applies them on the next frames.
        multiplexer.addProcessor(new SimpleDirectionGestureDetector(new SimpleDirectionGestureDetector.DirectionListener() {
            @Override
            public void onLeft() {
                System.out.println("Swipe LEFT");
                dirLeft = true;
            }

            @Override
            public void onRight() {
                System.out.println("Swipe RIGHT");
                dirLeft = false;
            }

            @Override
            public void onUp() {
                System.out.println("Swipe UP");
                dirBottom = false;
            }

            @Override
            public void onDown() {
                System.out.println("Swipe DOWN");
                dirBottom = true;
            }

            // The detector decides when an axis should move; update moves the dice only along an
            // axis whose flag is true.
            @Override
            public void xUpdate(boolean move) {
                moveX = move;
            }

            @Override
            public void yUpdate(boolean move) {
                moveY = move;
            }
        }));

        // Makes the Android back key arrive at keyDown instead of closing the app.
        Gdx.input.setCatchBackKey(true);
    }


    /**
     * FillViewport keeps the aspect ratio and crops, so the world stays Helper.screenWidth by
     * Helper.screenHeight units. The camera is centered on that world only here.
     */
    private void setViewport() {
        camera = new OrthographicCamera();
        viewport = new FillViewport(Helper.screenWidth, Helper.screenHeight, camera);
        camera.position.set(viewport.getWorldWidth() / 2, viewport.getWorldHeight() / 2, 0);
    }

    private void setTextures() {
        float x, y, width, height;

        bgTexture = new Texture("images/white-bg.jpg");
        bgTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The background fills the screen height and keeps its aspect ratio, centered
        // horizontally. For example, a 1000 by 2000 image on a 1920-high screen gets width 960.
        width = ((float) (bgTexture.getWidth()) / bgTexture.getHeight()) * Helper.screenHeight;
        height = Helper.screenHeight;
        x = (Helper.screenWidth / 2) - (width / 2);
        y = (Helper.screenHeight / 2) - (height / 2);
        bgRect = new Rectangle(x, y, width, height);

        boardTexture = new Texture("images/clj/main-board-white-bg.jpg");
        boardTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The board is a square as wide as the screen and centered vertically. Its offsets become
        // the origin for every conversion from waypoint to screen position.
        width = Helper.screenWidth;
        height = width;
        x = (Helper.screenWidth / 2) - (width / 2);
        y = (Helper.screenHeight / 2) - (height / 2);
        Helper.boardXOffset = x;
        Helper.boardYOffset = y;
        boardRect = new Rectangle(x, y, width, height);
        boardRotation = Helper.boardRotations[Helper.myColor];
        int index = Helper.myColor;

        // Home textures start at the local color and wrap after 3, so homeTextures[0] always shows
        // the local player's color. With myColor 2, the order is colors 2, 3, 0, 1.
        homeTextures = new Texture[4];
        for (int i = 0; i < homeTextures.length; i++) {
            homeTextures[i] = new Texture("images/clj/" + Helper.colors[index] + " home.png");
            homeTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            if (++index == 4) {
                index = 0;
            }
        }
        homeRects = new Rectangle[4];
        // Each home is 0.4 of the board width, and the far row and column start at 1.5 widths,
        // leaving a 0.2 band between. With screenWidth 1000, homes are 400 wide at offsets 0 and
        // 600.
        width = Helper.screenWidth / 2.5f;
        height = width;
        // Placement 0 is bottom left, 1 top left, 2 top right and 3 bottom right, since world y
        // grows upward.
        homeRects[0] = new Rectangle(Helper.boardXOffset, Helper.boardYOffset, width, height);
        homeRects[1] = new Rectangle(Helper.boardXOffset, Helper.boardYOffset + (1.5f * width), width, height);
        homeRects[2] = new Rectangle(Helper.boardXOffset + (1.5f * width), Helper.boardYOffset + (1.5f * width), width, height);
        homeRects[3] = new Rectangle(Helper.boardXOffset + (1.5f * width), Helper.boardYOffset, width, height);

        colorTextures = new Texture[4];
        ncTextures = new ArrayList<>();
        for (int i = 0; i < colorTextures.length; i++) {
            colorTextures[i] = new Texture("images/clj/" + Helper.colors[i] + ".png");
            colorTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Texture[] ncT = new Texture[4];
            // Count textures color-1 to color-4 go into slots 0 to 3 for makeNumbersList.
            for (int j = 1; j <= 4; j++) {
                ncT[j - 1] = new Texture("images/clj/" + Helper.colors[i] + "-" + j + ".png");
            }
            ncTextures.add(ncT);
        }
        avatarTextures = new TextureRegion[4];
    }

    /**
     * Seats every opponent at a placement and writes that placement back into its Helper.oppData
     * entry, which setFonts later reads. It also starts the avatar download for each seat.
     */
    private void setPlayers() {
        /*Initially positions*/
        me = new Player(colorTextures[Helper.myColor], Helper.myIndex, Helper.myColor, 0);
        playerIndexes = new HashMap<>();
        playerIndexes.put(Helper.myIndex, 0);
        loadAvatar("u" + androidHandler.getPhone(), 0);

        opponents = new ArrayList<>();
        try {
            // A single opponent goes opposite, at placement 2; seats 1 and 3 stay empty and have
            // no avatar.
            if (Helper.oppData.length() == 1) {
                JSONObject oppObj = Helper.oppData.getJSONObject(0);
                Helper.oppData.getJSONObject(0).put("placement", 2);
                avatarTextures[1] = null;
                avatarTextures[3] = null;
                opponents.add(new Player(colorTextures[oppObj.getInt("color")], oppObj.getInt("index"), oppObj.getInt("color"), 2));
                playerIndexes.put(oppObj.getInt("index"), 2);
                if (oppObj.has("bot")) {
                    botPlacement = 2;
                    loadAvatar(oppObj.getString("bot"), 2);
                } else {
                    loadAvatar("u" + oppObj.getString("phone"), 2);
                }
            } else {
                // Otherwise placements follow server indexes from the local player onward,
                // wrapping past oppData.length() to 0. With myIndex 2 and three opponents, indexes
                // 3, 0 and 1 get placements 1, 2 and 3.
                int p = Helper.myIndex;
                for (int i = 0; i < Helper.oppData.length(); i++) {
                    System.out.println("ELSE CASE");
                    int n = p + 1;
                    p = n > Helper.oppData.length() ? 0 : n;
                    // Linear search for the entry with that index; if no entry has it, that
                    // placement is left unseated.
                    for (int j = 0; j < Helper.oppData.length(); j++) {
                        JSONObject ob = Helper.oppData.getJSONObject(j);
                        if (ob.getInt("index") == p) {
                            System.out.println("Placement - " + (i + 1));
                            opponents.add(new Player(colorTextures[ob.getInt("color")], ob.getInt("index"), ob.getInt("color"), i + 1));
                            playerIndexes.put(ob.getInt("index"), i + 1);
                            // A bot loads its avatar by its bot name, and botPlacement remembers
                            // its seat so that tapping it opens no add dialog.
                            if (ob.has("bot")) {
                                botPlacement = i + 1;
                                loadAvatar(ob.getString("bot"), i + 1);
                            } else {
                                loadAvatar("u" + ob.getString("phone"), i + 1);
                            }
                            Helper.oppData.getJSONObject(j).put("placement", i + 1);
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
     * Registers one listener per server event. Each body is wrapped in try/catch, so a bad payload
     * is printed and dropped. Arguments are cast directly, so indexes must arrive as Integer and
     * coin amounts as Double.
     */
    private void socketStuff() {
        Helper.socket.on("gs", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Starts the first 10-second countdown and hides the waiting dialog.
                    startTimebar(10);
                    System.out.println("Game Started");
                    androidHandler.hideStartingDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("go", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // args[0] is the winner's server index and args[1] the coin amount shown in
                    // the dialog.
                    int winner = (int) args[0];
                    double coins = (double) args[1];
                    if (winner == Helper.myIndex) {
                        if (!isMute && !isPaused) playWinSound();
                        androidHandler.showGoDialog("Yay! You won " + coins + " coins.");
                    } else {
                        if (!isMute && !isPaused) playOverSound();
                        androidHandler.showGoDialog("You lost! Better luck next next time.");
                    }
                    // setGTimer stops sounds, freezes play and waits for the dialog status. Muting
                    // afterwards keeps any later sound calls silent.
                    setGTimer();
                    isMute = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("gom", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    System.out.println(args[1]);
                    // An opponent leaving always ends the match as a local win: args[0] is the
                    // name shown and args[1] the coins.
                    String username = (String) args[0];
                    double coins = (double) args[1];
                    if (!isMute && !isPaused){ playWinSound(); }
                    androidHandler.showGoDialog(username + " has left the game. Yay! You won " + coins + " coins.");
                    setGTimer();
                    isMute = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("drs", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Runs for any player's roll: it clears the arrows, then starts the dice
                    // animation and sound.
                    pointerRects.clear();
                    showDiceRolling = true;
                    startRollingSound();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("dt", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Names by server index whose turn it is to roll, and restarts a 10-second
                    // countdown that render shows at that player's seat.
                    int index = (int) args[0];
                    currentTurnIndex = index;
                    startTimebar(10);
                    if (Helper.myIndex == index) {
                        pointerRects.clear();
                        // The arrow is half the dice's size, centered over it: a quarter of the
                        // dice width in from its left edge, resting on its top.
                        pointerRects.add(new Rectangle(diceRect.x + (diceRect.width / 4), diceRect.y + diceRect.height, diceRect.width / 2, diceRect.height / 2));
                        rollTurn = true;
                        startTicking();
                        System.out.println("Your turn to roll");
                    } else {
                        stopTicking();
                        rollTurn = false;
                        pointerRects.clear();
                        System.out.println("" + index + "'s turn to roll");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("dro", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    int index = (int) args[0];
                    int outcome = (int) args[1];
                    // outcome runs from 1 to 6 and is stored from 0 to index outcomeFrames;
                    // outcome 4 shows face frame 3 as soon as showDiceRolling is false.
                    lastOutcome = outcome - 1;
                    showDiceRolling = false;
                    timebarRunning = false;
                    if (index == Helper.myIndex) {
                        System.out.println("Dice Outcome - " + outcome + " on your turn");
                    } else System.out.println("Dice Outcome - " + outcome + " on player " + index + "'s turn");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("mt", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    int index = (int) args[0];
                    // args[1] is the JSON array of movable piece indexes, kept for handleInput;
                    // the move countdown gets 15 seconds.
                    movables = (JSONArray) args[1];
                    startTimebar(15);
                    pointerRects.clear();
                    if (Helper.myIndex == index) {
                        startTicking();
                        for (int i = 0; i < 4; i++) {
                            // Pieces at position -2 get no arrow. Any other piece gets one arrow
                            // for each matching entry in movables, placed 10 units above the
                            // piece.
                            if (me.pieces.get(i).positionIndex != -2) {
                                for (int j = 0; j < movables.length(); j++) {
                                    if (movables.getInt(j) == i) {
                                        pointerRects.add(new Rectangle(me.pieces.get(i).getX(), me.pieces.get(i).getY() + me.pieces.get(i).getHeight() + 10, me.pieces.get(i).getWidth(), me.pieces.get(i).getHeight()));
                                    }
                                }
                            }
                        }
                        moveTurn = true;
                        System.out.println("Your turn to move");
                    } else {
                        stopTicking();
                        moveTurn = false;
                        System.out.println("" + index + "'s turn to move");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("pcm", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    int index = (int) args[0];
                    // Ends the local move turn when the server reports that no move is possible.
                    if (Helper.myIndex == index) {
                        moveTurn = false;
                        System.out.println("Your cant move");
                    } else System.out.println("" + index + " cant move");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("ppr", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Sends every piece of that player back with resetPos and sets their lives to
                    // 0. A player already at 0 is left alone, and the handler returns before
                    // rebuilding the piece list.
                    int index = (int) args[0];
                    if (index == Helper.myIndex) {
                        if (livesRemaining[0] == 0) return;
                        for (Piece piece : me.pieces) {
                            piece.resetPos();
                        }
                        livesRemaining[0] = 0;
                    } else {
                        // Opponents are found by server index, but their lives are stored at their
                        // placement.
                        for (int i = 0; i < opponents.size(); i++) {
                            if (opponents.get(i).index == index) {
                                if (livesRemaining[opponents.get(i).placement] == 0) return;
                                for (Piece piece : opponents.get(i).pieces) {
                                    piece.resetPos();
                                }
                                livesRemaining[opponents.get(i).placement] = 0;
                            }
                        }
                    }
                    makePieceList(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("plcu", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Sets the lives of a player given by server index. Zero is final, so an
                    // update for a player already at 0 is ignored.
                    int index = (int) args[0];
                    int lives = (int) args[1];
                    if (index == Helper.myIndex) {
                        if (livesRemaining[0] == 0) return;
                        livesRemaining[0] = lives;
                    } else {
                        for (int i = 0; i < opponents.size(); i++) {
                            if (opponents.get(i).index == index) {
                                if (livesRemaining[opponents.get(i).placement] == 0) return;
                                livesRemaining[opponents.get(i).placement] = lives;
                            }
                        }
                    }
                    // Rebuilds with count textures on, so stacks show their size again.
                    makePieceList(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("mrc", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Applies a move: the countdown stops, the piece gets a fresh moveStamp so it
                    // draws on top, and its positionIndex is set at once. Its sprite then walks
                    // there one waypoint every A_TIME milliseconds.
                    timebarRunning = false;
                    final JSONObject moveData = (JSONObject) args[0];
                    System.out.println("Push Data - " + moveData.toString());
                    if (moveData.getInt("player") != Helper.myIndex) {
                        for (int i = 0; i < opponents.size(); i++) {
                            if (opponents.get(i).index == moveData.getInt("player")) {
                                final int opponentIndex = i;
                                int oldPosition = opponents.get(i).pieces.get(moveData.getInt("pieceIndex")).positionIndex;
                                moveStamp++;
                                opponents.get(i).pieces.get(moveData.getInt("pieceIndex")).moveOrder = moveStamp;
                                opponents.get(i).pieces.get(moveData.getInt("pieceIndex")).positionIndex = moveData.getInt("newPlace");
                                // -2 stays in positionIndex, but the walk is aimed at position 56.
                                if (moveData.getInt("newPlace") == -2) {
                                    moveData.put("newPlace", 56);
                                } else if (moveData.getInt("newPlace") == -1) {
                                    final Timer t = new Timer();
                                    t.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            try {
                                                t.cancel();
                                                if (!isMute && !isPaused) playFailSound();
                                                opponents.get(opponentIndex).pieces.get(moveData.getInt("pieceIndex")).resetPos();
                                                makePieceList(true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, moveData.getInt("w") * A_TIME, moveData.getInt("w") * A_TIME);
                                    break;
                                }
                                // The walk starts from the old position. Textures are reset to
                                // plain first, so no piece shows a count texture during the walk.
                                cPos = oldPosition;
                                makePieceList(false);
                                final Timer t = new Timer();
                                final int finalNewPosition = moveData.getInt("newPlace");
                                // Example: moving from 3 to 7 passes 4, 5, 6 and 7, one step per
                                // 130 ms, and ends after 520 ms with makePieceList(true). Reaching
                                // 56 plays the home sound, and every step plays the move sound.
                                t.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (cPos < finalNewPosition) {
                                                cPos++;
                                                Vector2 vector = wayPoints.get(opponents.get(opponentIndex).placement, cPos);
                                                // Waypoints are in board boxes for the mover's
                                                // placement; multiplying by boardBoxLength and
                                                // adding the board offsets gives world coordinates.
                                                Vector2 vector1 = new Vector2(Helper.boardXOffset + (vector.x * Helper.boardBoxLength), Helper.boardYOffset + (vector.y * Helper.boardBoxLength));
                                                opponents.get(opponentIndex).pieces.get(moveData.getInt("pieceIndex")).setPosition(vector1.x, vector1.y);
                                                if (finalNewPosition == cPos) {
                                                    makePieceList(true);
                                                    if (!isMute && !isPaused && cPos == 56) {
                                                        playHomeSound();
                                                    }
                                                    t.cancel();
                                                }
                                                buttonSound();
                                            } else {
                                                t.cancel();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 0, A_TIME);
                                break;
                            }
                        }
                    } else {
                        // Same flow for the local player, using waypoints for placement 0; the -1
                        // case returns instead of breaking out of a search.
                        int oldPosition = me.pieces.get(moveData.getInt("pieceIndex")).positionIndex;
                        moveStamp++;
                        me.pieces.get(moveData.getInt("pieceIndex")).moveOrder = moveStamp;
                        me.pieces.get(moveData.getInt("pieceIndex")).positionIndex = moveData.getInt("newPlace");
                        if (moveData.getInt("newPlace") == -2) {
                            moveData.put("newPlace", 56);
                        } else if (moveData.getInt("newPlace") == -1) {
                            final Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        t.cancel();
                                        if (!isMute && !isPaused) playFailSound();
                                        me.pieces.get(moveData.getInt("pieceIndex")).resetPos();
                                        makePieceList(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, moveData.getInt("w") * A_TIME, moveData.getInt("w") * A_TIME);
                            return;
                        }
                        cPos = oldPosition;
                        makePieceList(false);
                        final Timer t = new Timer();
                        final int finalNewPosition = moveData.getInt("newPlace");
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    if (cPos < finalNewPosition) {
                                        cPos++;
                                        Vector2 vector = wayPoints.get(0, cPos);
                                        Vector2 vector1 = new Vector2(Helper.boardXOffset + (vector.x * Helper.boardBoxLength), Helper.boardYOffset + (vector.y * Helper.boardBoxLength));
                                        me.pieces.get(moveData.getInt("pieceIndex")).setPosition(vector1.x, vector1.y);
                                        if (finalNewPosition == cPos) {
                                            makePieceList(true);
                                            if (!isMute && !isPaused && cPos == 56) {
                                                playHomeSound();
                                            }
                                            t.cancel();
                                        }
                                        buttonSound();
                                    } else {
                                        t.cancel();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 0, A_TIME);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("ncm", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // args[0] is the sender's server index, mapped to a seat through
                    // playerIndexes. A message hides that seat's emoji and shows the bubble for 5
                    // seconds.
                    int user = (int) args[0];
                    String message = (String) args[1];
                    glyphLayout.setText(msgFont, message);
                    int index = playerIndexes.get(user);
                    messages[index] = message;
                    emojiTimes[index] = 0;
                    messageTimes[index] = 5;
                    // The bubble is the text width plus 11 units of padding on each side, and
                    // twice the text height. Right-side bubbles start at screenWidth minus text
                    // width minus 40, so they end 18 units from the screen edge.
                    bubbleRects[index].width = glyphLayout.width + 22;
                    bubbleRects[index].height = glyphLayout.height * 2;
                    bubbleRects[index].x = index == 0 || index == 1 ? avatarRects[index].x : (Helper.screenWidth - glyphLayout.width - 40);
                    // Bottom seats 0 and 3 share the chat button's y; top seats sit one text
                    // height above their avatar.
                    bubbleRects[index].y = index == 0 || index == 3 ? redChatRect.y : (avatarRects[index].y + avatarRects[index].height + glyphLayout.height);
                    messageTextPositions[index].x = bubbleRects[index].x + 11;
                    // BitmapFont draws from the top of the text, so a text height of 20 gives a
                    // 40-high bubble with text from 30 down to 10, centered.
                    messageTextPositions[index].y = bubbleRects[index].y + (1.5f * glyphLayout.height);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Helper.socket.on("ne", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // The emoji id indexes emojiTextures directly, so id 0 shows e1.png. The emoji
                    // shows for 5 seconds and hides that seat's chat bubble.
                    int user = (int) args[0];
                    int id = (int) args[1];
                    int index = playerIndexes.get(user);
                    emojis[index] = id;
                    messageTimes[index] = 0;
                    emojiTimes[index] = 5;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each sound loads its Music from assetManager on first use, so the asset must already be
     * loaded there; a missing asset only prints a stack trace. Stopping first makes a repeated
     * call restart the sound from the beginning.
     */
    private void buttonSound() {
        try {
            if (btnSound == null) {
                btnSound = game.assetManager.get("sounds/move.mp3", Music.class);
                btnSound.setVolume(3);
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
     * Same lazy load, mute check and restart as buttonSound, for the sound of a failed move.
     */
    private void playFailSound() {
        try {
            if (failSound == null) {
                failSound = game.assetManager.get("sounds/fail.mp3", Music.class);
                failSound.setVolume(4);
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
     * Same lazy load and restart, for the win sound used by go and gom.
     */
    private void playWinSound() {
        try {
            if (winSound == null) {
                winSound = game.assetManager.get("sounds/win.mp3", Music.class);
                winSound.setVolume(4);
            }
            if (!isMute && !isPaused) {
                if (winSound.isPlaying()) {
                    winSound.stop();
                }
                winSound.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lazy load and restart, for the loss sound used by go.
     */
    private void playOverSound() {
        try {
            if (overSound == null) {
                overSound = game.assetManager.get("sounds/over.mp3", Music.class);
                overSound.setVolume(4);
            }
            if (!isMute && !isPaused) {
                if (overSound.isPlaying()) {
                    overSound.stop();
                }
                overSound.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lazy load and restart, for a piece that reaches position 56.
     */
    private void playHomeSound() {
        try {
            if (homeSound == null) {
                homeSound = game.assetManager.get("sounds/home.mp3", Music.class);
                homeSound.setVolume(4);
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

    private void setAnimation() {
        diceTexture = new Texture("images/spritesheet.png");
        // Cuts the spritesheet into 29 equal columns in one row. Columns 0 to 5 feed outcomeFrames
        // and columns 6 to 28 the 23 rolling frames.
        TextureRegion[][] tmp = TextureRegion.split(diceTexture, diceTexture.getWidth() / 29, diceTexture.getHeight());

        System.out.println("Length -- " + tmp[0].length);

        /*Dice animation*/
        for (int i = 6; i <= 28; i++) {
            frames[i - 6] = tmp[0][i];
        }

        /*Dice Outcome*/
        for (int i = 0; i < 6; i++) {
            outcomeFrames[i] = tmp[0][i];
        }

        // At 0.03 seconds per frame, the 23-frame loop lasts 0.69 seconds.
        diceAnimation = new Animation<TextureRegion>(0.03f, frames);
        diceAnimation.setPlayMode(Animation.PlayMode.LOOP);
        // The dice starts with its lower-left corner at the screen center, as a square of
        // screenWidth / 5.5.
        diceRect = new Rectangle(Helper.screenWidth / 2, Helper.screenHeight / 2, Helper.screenWidth / 5.5f, Helper.screenWidth / 5.5f);
    }

    /**
     * Polls androidHandler.getStatus() every 100 ms. Status 900 ends the poll and leaves the game.
     * An earlier poller is cancelled first, so repeated back presses leave only once.
     */
    private void setLTimer() {
        if (lTimer != null) lTimer.cancel();
        lTimer = new Timer();
        lTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int code = androidHandler.getStatus();
                    if (code == 900) {
                        lTimer.cancel();
                        goBack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 100);
    }

    /**
     * After the chat dialog opens, polls the status every 100 ms; status 560 sends the dialog text
     * with scm once and stops the poll. Opening again cancels an earlier poll.
     */
    private void setMTimer() {
        try {
            if (mTimer != null) mTimer.cancel();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        int code = androidHandler.getStatus();
                        if (code == 560) {
                            mTimer.cancel();
                            Helper.socket.emit("scm", androidHandler.getMessage());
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
     * Stops both looping sounds and sets gameOver before polling. Status 88 sets homeCmd, so the
     * next render returns to Home.
     */
    private void setGTimer() {
        stopRollingSound();
        stopTicking();
        gameOver = true;
        try {
            gTimer = new Timer();
            gTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        int code = androidHandler.getStatus();
                        if (code == 88) {
                            gTimer.cancel();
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
     * After the emoji dialog opens, polls every 100 ms; status 909 sends the chosen emoji with se
     * once and stops the poll. A new poll cancels the earlier one.
     */
    private void setEmTimer() {
        try {
            if (emTimer != null) emTimer.cancel();
            emTimer = new Timer();
            emTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        int code = androidHandler.getStatus();
                        if (code == 909) {
                            emTimer.cancel();
                            Helper.socket.emit("se", androidHandler.getEmoji());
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
     * The tick loops until stopTicking pauses it; pause keeps the playback position, so the next
     * start continues from there.
     */
    private void startTicking() {
        try {
            if (ticking == null) {
                ticking = game.assetManager.get("sounds/tick.mp3", Music.class);
                ticking.setVolume(10);
                ticking.setLooping(true);
            }
            if (!isMute && !isPaused) ticking.play();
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
     * The dice sound is not set to loop, so it ends by itself or through stopRollingSound.
     */
    private void startRollingSound() {
        try {
            if (diceRolling == null) {
                diceRolling = game.assetManager.get("sounds/dice.mp3", Music.class);
                diceRolling.setVolume(20);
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
     * Tells the server with lrg, clears game data through androidHandler and sets homeCmd. It runs
     * on the lTimer thread, so the screen change is left to the next render on the render thread.
     */
    private void goBack() {
        try {
            Helper.socket.emit("lrg");
            androidHandler.resetGameData();
            homeCmd = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polled once per frame from update. A new touch is unprojected through the camera into world
     * units, so it can be tested against the layout rectangles.
     */
    private void handleInput() {
        try {
            if (Gdx.input.justTouched()) {
                Vector3 vector3 = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                camera.unproject(vector3);
                // The chat and emoji buttons open their dialog, start the matching status poll and
                // consume the touch.
                if (redChatRect.contains(vector3.x, vector3.y)) {
                    androidHandler.showMessageDialog();
                    setMTimer();
                    return;
                }
                if (redEmojiRect.contains(vector3.x, vector3.y)) {
                    androidHandler.showEmojisDialog();
                    setEmTimer();
                    return;
                }
                // Tapping an occupied opponent seat that is not the bot offers to add that player,
                // using the stored name and phone.
                for (int i = 1; i < 4; i++) {
                    if (usernames[i] != null && avatarRects[i].contains(vector3.x, vector3.y) && botPlacement != i) {
                        androidHandler.showAddDialog(usernames[i], phones[i]);
                        break;
                    }
                }

                // A roll is sent once: rollTurn is cleared at once, and the dice starts rolling
                // locally before the server's drs arrives.
                if (rollTurn && diceRect.contains(vector3.x, vector3.y)) {
                    Helper.socket.emit("drr");
                    startRollingSound();
                    showDiceRolling = true;
                    rollTurn = false;
                    stopTicking();
                } else if (moveTurn) {
                    for (int i = 0; i < me.pieces.size(); i++) {
                        if (me.pieces.get(i).getBoundingRectangle().contains(vector3.x, vector3.y)) {
                            // Only the first four entries of movables are checked, with -1 for a
                            // missing entry; the touched piece's index must be among them before
                            // mr is sent.
                            if (movables.optInt(0, -1) == i || movables.optInt(1, -1) == i || movables.optInt(2, -1) == i || movables.optInt(3, -1) == i) {
                                Helper.socket.emit("mr", i);
                                moveTurn = false;
                                pointerRects.clear();
                                break;
                            }
                        }
                    }
                }

                // Mute is tested on every touch, even one that also rolled or moved. Muting stops
                // the tick and dice sounds, and unmuting restarts neither.
                if (muteRect.contains(vector3.x, vector3.y)) {
                    isMute = !isMute;
                    if (isMute) {
                        stopTicking();
                        stopRollingSound();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the countdown: any earlier timer is cancelled, then every 100 ms on the timer
     * thread timebarTime drops by 0.1 and bgnTime grows by 0.2. From 10 it goes negative after
     * about 101 ticks, which stops the timer and clears timebarRunning.
     */
    private void startTimebar(int time) {
        if (tTimer != null) tTimer.cancel();
        timebarRunning = true;
        timebarTime = time;
        bgnTime = 0;
        timebarTotalTime = time;
        tTimer = new Timer();
        tTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timebarTime = timebarTime - 0.1f;
                bgnTime += 0.2f;
                if (timebarTime < 0) {
                    tTimer.cancel();
                    timebarRunning = false;
                }
            }
        }, 0, 100);
    }

    private void update(float dt) {
        // Counts down the emoji and chat display times only for occupied seats; a value stops
        // changing once it falls below zero.
        for (int i = 0; i < 4; i++) {
            if (usernames[i] != null) {
                if (messageTimes[i] >= 0) {
                    messageTimes[i] -= dt;
                }
                if (emojiTimes[i] >= 0) {
                    emojiTimes[i] -= dt;
                }
            }
        }

        if (showDiceRolling) {
            stateTime += dt;
            // Bounces the dice: it turns at the left and right screen edges, and vertically
            // between the bottom of avatar 0 and the top of avatar 2.
            if (diceRect.x >= Helper.screenWidth - diceRect.width) {
                dirLeft = true;
            }
            if (diceRect.x <= 0) {
                dirLeft = false;
            }
            if (diceRect.y >= avatarRects[2].y + avatarRects[2].height - diceRect.height) {
                dirBottom = true;
            }
            if (diceRect.y <= avatarRects[0].y) {
                dirBottom = false;
            }

            // Each moving axis travels diceSpeed times dt; swipes may have changed the direction
            // since the last frame.
            if (moveX) {
                if (dirLeft) {
                    diceRect.x -= diceSpeed * dt;
                } else {
                    diceRect.x += diceSpeed * dt;
                }
            }
            if (moveY) {
                if (dirBottom) {
                    diceRect.y -= diceSpeed * dt;
                } else {
                    diceRect.y += diceSpeed * dt;
                }
            }
        }

        // Input is read after the dice moves, and the camera is updated last so this frame's draw
        // uses current matrices.
        handleInput();
        camera.update();
    }

    /**
     * Downloads the avatar named by url on a new thread and fills avatarTextures at the given
     * placement. Only the file name part is passed in, and the host and extension are added
     * inside.
     */
    private void loadAvatar(final String url, final int index) {
        new Thread(new Runnable() {
            // Reads into the caller's buffer until the stream ends or the buffer is full, and
            // returns the byte count. Any exception returns 0, which the caller treats as no
            // image; a larger image is cut off at the buffer size.
            private int download(byte[] binary, String url) {
                InputStream in = null;
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(false);
                    urlConnection.setUseCaches(true);
                    urlConnection.connect();
                    in = urlConnection.getInputStream();
                    int offset = 0;
                    while (true) {
                        int read = in.read(binary, offset, binary.length - offset);
                        if (read == -1) break;
                        offset += read;
                        // buffer full: stop instead of reading zero bytes forever
                        if (offset == binary.length) break;
                    }
                    return offset;
                } catch (Exception e) {
                    return 0;
                } finally {
                    StreamUtils.closeQuietly(in);
                }
            }

            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[200 * 1024]; // up to 200 KB
                    int read = download(buffer, "http://avatars.example/userdata/" + url + ".jpg");
                    if (read != 0) {
                        final Pixmap pixmap = new Pixmap(buffer, 0, read);
                        final int width = pixmap.getWidth();
                        final int height = pixmap.getHeight();
                        // The image is copied into a power-of-two canvas, for example 100 by 75
                        // into 128 by 128, and the region is cropped back to the original size.
                        int potWidth = MathUtils.nextPowerOfTwo(pixmap.getWidth());
                        int potHeight = MathUtils.nextPowerOfTwo(pixmap.getHeight());
                        final Pixmap potPixmap = new Pixmap(potWidth, potHeight, pixmap.getFormat());
                        potPixmap.drawPixmap(pixmap, 0, 0, 0, 0, pixmap.getWidth(), pixmap.getHeight());
                        pixmap.dispose();
                        // Texture creation needs the GL context, so it is posted to the render
                        // thread, and the canvas pixmap is disposed there after upload.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                avatarTextures[index] = new TextureRegion(new Texture(potPixmap), 0, 0, width, height);
                                potPixmap.dispose();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Generates three fonts from one TrueType file, scaled to screen height: with 1920 the sizes
     * are 54, 45 and 40 pixels for names, messages and the countdown. Fills usernames, phones and
     * namePositions from the placements tagged by setPlayers, then lays out avatarRects from those
     * name positions.
     */
    private void setFonts() {
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("misc/ubuntu.ttf"));
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.minFilter = Texture.TextureFilter.Linear;
        parameter.magFilter = Texture.TextureFilter.Linear;
        parameter.size = (int) Helper.screenHeight / 35;
        parameter.color = Color.BLACK;
        nameFont = generator.generateFont(parameter);

        namePositions = new Vector2[]{new Vector2(), new Vector2(), new Vector2(), new Vector2()};
        usernames = new String[4];
        phones = new String[4];
        float[] vHeight = new float[4];
        GlyphLayout layout = new GlyphLayout();
        layout.setText(nameFont, androidHandler.getUsername());
        vHeight[0] = layout.height;
        usernames[0] = androidHandler.getUsername();
        phones[0] = androidHandler.getPhone();
        // Names are centered on their home. Because BitmapFont draws from the top of the text,
        // bottom seats go 20 units below their home and top seats add the text height above it.
        namePositions[0] = new Vector2(homeRects[0].x + (homeRects[0].width / 2) - (layout.width / 2), homeRects[0].y - 20);
        for (int i = 0; i < Helper.oppData.length(); i++) {
            try {
                Vector2 vector2 = new Vector2();
                int placement = Helper.oppData.getJSONObject(i).getInt("placement");
                String username = Helper.oppData.getJSONObject(i).getString("username");
                String phone = Helper.oppData.getJSONObject(i).getString("phone");
                if (placement == 1) {
                    layout.setText(nameFont, username);
                    vHeight[1] = layout.height;
                    vector2.x = homeRects[1].x + (homeRects[1].width / 2) - (layout.width / 2);
                    vector2.y = homeRects[1].y + homeRects[1].height + 20 + layout.height;
                } else if (placement == 2) {
                    layout.setText(nameFont, username);
                    vHeight[2] = layout.height;
                    vector2.x = Helper.screenWidth - (homeRects[2].width / 2) - (layout.width / 2);
                    vector2.y = homeRects[2].y + homeRects[2].height + 20 + layout.height;
                } else if (placement == 3) {
                    layout.setText(nameFont, username);
                    vHeight[3] = layout.height;
                    vector2.x = Helper.screenWidth - (homeRects[3].width / 2) - (layout.width / 2);
                    vector2.y = homeRects[3].y - 20;
                }
                namePositions[placement] = vector2;
                usernames[placement] = username;
                phones[placement] = phone;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The parameter object carries over between fonts, so only the changed fields are set for
        // each one.
        parameter.size = (int) Helper.screenHeight / 42;
        parameter.color = Color.BLACK;
        msgFont = generator.generateFont(parameter);

        // The countdown font is white with a white border, which makes it stand out on the watch
        // image.
        parameter.borderColor = Color.WHITE;
        parameter.borderWidth = 1.5f;
        parameter.color = Color.WHITE;
        parameter.size = (int) Helper.screenHeight / 48;
        watchFont = generator.generateFont(parameter);

        // The generator is released once all three fonts exist; the fonts themselves stay valid.
        generator.dispose();

        // Avatars are squares one sixth of the screen wide. Left seats end 10 units left of their
        // home's center line and right seats start 10 units right of it, each just past its name.
        float aw = Helper.screenWidth / 6, ah = aw;
        avatarRects = new Rectangle[]{
                new Rectangle((homeRects[0].width / 2) - aw - 10, namePositions[0].y - ah - vHeight[0] - 10, aw, ah),
                new Rectangle((homeRects[1].width / 2) - aw - 10, namePositions[1].y + 10, aw, ah),
                new Rectangle((homeRects[2].x + (homeRects[2].width / 2)) + 10, namePositions[2].y + 10, aw, ah),
                new Rectangle((homeRects[3].x + (homeRects[3].width / 2)) + 10, namePositions[3].y - ah - vHeight[0] - 10, aw, ah)};
    }

    private void setChatTexture() {
        redChatTexture = new Texture("images/red-chat.png");
        redChatTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        redEmojiTexture = new Texture("images/red-emoji.png");
        redEmojiTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        muteTexture = new Texture("images/mute.png");
        muteTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        volumeTexture = new Texture("images/volume.png");
        volumeTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        float width, height, ratio, x, y;

        // The chat and emoji buttons are 0.4 of a home wide and keep the image's aspect. They sit
        // on either side of home 0's center line with a 10-unit gap, 10 units below avatar 0.
        ratio = (float) redChatTexture.getWidth() / redChatTexture.getHeight();
        width = homeRects[0].width * 0.4f;
        height = width / ratio;
        x = (homeRects[0].width / 2) - width - 10.0f;
        y = (avatarRects[0].y - 10) - height;
        redChatRect = new Rectangle(x, y, width, height);

        x = (homeRects[0].width / 2) + 10.0f;
        redEmojiRect = new Rectangle(x, y, width, height);

        // The mute button is 0.7 of an avatar wide and sits in the top right corner, 15 units in
        // from both edges.
        width = avatarRects[0].width * 0.7f;
        height = width;
        x = Helper.screenWidth - width - 15.0f;
        y = Helper.screenHeight - height - 15.0f;
        muteRect = new Rectangle(x, y, width, height);
    }

    private void setTimerTextures() {
        watchTexture = new Texture("images/watch2.png");
        watchTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        float width, ratio, height, x;

        // Watches are 0.4 of an avatar wide and centered vertically on their avatar. They sit on
        // the inner side of each home's center line, across from the avatar.
        width = avatarRects[0].width * 0.4f;
        ratio = (float) watchTexture.getWidth() / watchTexture.getHeight();
        height = width / ratio;
        x = (homeRects[0].width / 2) + 10.0f;
        watchRects = new Rectangle[4];
        watchRects[0] = new Rectangle(x, avatarRects[0].y + (avatarRects[0].height / 2) - (height / 2), width, height);
        x = (homeRects[1].width / 2) + 10.0f;
        watchRects[1] = new Rectangle(x, avatarRects[1].y + (avatarRects[1].height / 2) - (height / 2), width, height);
        x = (homeRects[2].x + (homeRects[2].width / 2)) - width - 10.0f;
        watchRects[2] = new Rectangle(x, avatarRects[2].y + (avatarRects[2].height / 2) - (height / 2), width, height);
        x = (homeRects[3].x + (homeRects[3].width / 2)) - width - 10.0f;
        watchRects[3] = new Rectangle(x, avatarRects[3].y + (avatarRects[3].height / 2) - (height / 2), width, height);

        GlyphLayout layout = new GlyphLayout();
        layout.setText(watchFont, "8");
        // watchS centers one-digit numbers and watchD two-digit ones, using 8 and 20 as sample
        // widths; render picks watchD for 10 and above.
        Vector2 sBegin = new Vector2(watchRects[0].width / 2 - layout.width / 2, watchRects[0].height / 2 + layout.height / 3);
        watchS = new Vector2[]{new Vector2(watchRects[0].x, watchRects[0].y), new Vector2(watchRects[1].x, watchRects[1].y), new Vector2(watchRects[2].x, watchRects[2].y), new Vector2(watchRects[3].x, watchRects[3].y)};
        for (Vector2 vector : watchS) {
            vector.add(sBegin);
        }
        layout.setText(watchFont, "20");
        Vector2 zBegin = new Vector2(watchRects[0].width / 2 - layout.width / 2, watchRects[0].height / 2 + layout.height / 3);
        watchD = new Vector2[]{new Vector2(watchRects[0].x, watchRects[0].y), new Vector2(watchRects[1].x, watchRects[1].y), new Vector2(watchRects[2].x, watchRects[2].y), new Vector2(watchRects[3].x, watchRects[3].y)};
        for (Vector2 vector : watchD) {
            vector.add(zBegin);
        }

        heartBlueTexture = new Texture("images/blue_heart.png");
        heartBlueTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        heartOrangeTexture = new Texture("images/orange_heart.png");
        heartOrangeTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        livesRemaining = new int[]{3, 3, 3, 3};

        heartPositions = new Rectangle[4][3];
        ratio = (float) heartBlueTexture.getWidth() / heartBlueTexture.getHeight();
        width = avatarRects[0].width * 0.3f;
        height = width / ratio;
        // xDiff repeats, past the far side of the watch, the gap between avatar and watch, plus 10
        // units, so the heart column lies beyond the watch.
        float xDiff = watchRects[0].x - avatarRects[0].x - avatarRects[0].width + 10.0f;
        // Three hearts stack with 7 units between them. For bottom seats heart 0 is the lowest;
        // for top seats heart 0 is the highest.
        heartPositions[0][2] = new Rectangle(watchRects[0].x + watchRects[0].width + xDiff, avatarRects[0].y + (2 * height) + 14.0f, width, height);
        heartPositions[0][1] = new Rectangle(watchRects[0].x + watchRects[0].width + xDiff, avatarRects[0].y + height + 7.0f, width, height);
        heartPositions[0][0] = new Rectangle(watchRects[0].x + watchRects[0].width + xDiff, avatarRects[0].y, width, height);
        heartPositions[1][2] = new Rectangle(watchRects[0].x + watchRects[0].width + xDiff, avatarRects[1].y, width, height);
        heartPositions[1][1] = new Rectangle(watchRects[0].x + watchRects[0].width + xDiff, avatarRects[1].y + height + 7.0f, width, height);
        heartPositions[1][0] = new Rectangle(watchRects[0].x + watchRects[0].width + xDiff, avatarRects[1].y + (2 * height) + 14.0f, width, height);
        heartPositions[2][2] = new Rectangle(watchRects[2].x - xDiff - width, avatarRects[2].y, width, height);
        heartPositions[2][1] = new Rectangle(watchRects[2].x - xDiff - width, avatarRects[2].y + height + 7.0f, width, height);
        heartPositions[2][0] = new Rectangle(watchRects[2].x - xDiff - width, avatarRects[2].y + (2 * height) + 14.0f, width, height);
        heartPositions[3][2] = new Rectangle(watchRects[2].x - xDiff - width, avatarRects[0].y + (2 * height) + 14.0f, width, height);
        heartPositions[3][1] = new Rectangle(watchRects[2].x - xDiff - width, avatarRects[0].y + height + 7.0f, width, height);
        heartPositions[3][0] = new Rectangle(watchRects[2].x - xDiff - width, avatarRects[0].y, width, height);
    }

    private void setBubbleTextures() {
        emojiTextures = new Texture[21];
        for (int i = 0; i < emojiTextures.length; i++) {
            // Files e1 to e21 go into slots 0 to 20, the range that emoji ids must stay in.
            emojiTextures[i] = new Texture("images/emojis/e" + (i + 1) + ".png");
        }
        for (Texture texture : emojiTextures) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        glyphLayout = new GlyphLayout();
        bubbleRects = new Rectangle[]{
                new Rectangle(0, 0, 0, 0),
                new Rectangle(0, 0, 0, 0),
                new Rectangle(0, 0, 0, 0),
                new Rectangle(0, 0, 0, 0)};
        messageTextPositions = new Vector2[]{new Vector2(), new Vector2(), new Vector2(), new Vector2()};
        messages = new String[4];
        messageTimes = new float[4];
        emojis = new int[4];
        emojiTimes = new float[4];

        // Emoji squares are 0.8 of an avatar wide and centered on that avatar.
        float w = avatarRects[0].width * 0.8f, h = w, x, y;
        emojiRects = new Rectangle[4];
        for (int i = 0; i < 4; i++) {
            x = (avatarRects[i].x + (avatarRects[i].width / 2)) - w / 2;
            y = (avatarRects[i].y + (avatarRects[i].height / 2)) - h / 2;
            emojiRects[i] = new Rectangle(x, y, w, h);
        }

        shapeRenderer = new MyShapeRenderer();
    }

    private void setPointers() {
        // Arrows are drawn in the local player's color.
        arrowTexture = new Texture("images/arrows/" + Helper.colors[Helper.myColor] + ".png");
        arrowTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pointerRects = new CopyOnWriteArrayList<>();
    }

    private void setVolumeTextures() {
        muteTexture = new Texture("images/mute.png");
        muteTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        volumeTexture = new Texture("images/volume.png");
        volumeTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // Sizes the mute button at 0.4 of the space between two homes, which is 80 units when the
        // screen is 1000 wide, and centers it 20 units below home 0.
        float w = (Helper.screenWidth - (homeRects[0].width * 2)) * 0.4f;
        float h = w;
        float x = (Helper.screenWidth / 2) - (w / 2);
        float y = homeRects[0].y - h - 20;
        muteRect = new Rectangle(x, y, w, h);
    }

    private void makePieceList(boolean aggregate) {

        // Once gameOver is set, the list is no longer rebuilt, so the last board stays as drawn.
        if (gameOver) return;
        pieceList = new ArrayList<>();
        pieceList.addAll(me.pieces);

        for (Player player : opponents) {
            pieceList.addAll(player.pieces);
        }

        // Ascending moveOrder draws the most recently moved piece last, on top. moveOrder is stamped
        // from moveStamp on every move. Collections.sort is stable, so pieces with equal stamps keep
        // their list order.
        Collections.sort(pieceList, new Comparator<Piece>() {
            @Override
            public int compare(Piece o1, Piece o2) {
                return o1.moveOrder - o2.moveOrder;
            }
        });

        // aggregate true shows count textures on stacks; false gives every piece its plain color.
        makeNumbersList(aggregate);
    }

    private void makeNumbersList(boolean aggregate) {

        // Groups each player's pieces by positionIndex separately, so only stacks of one player
        // are counted. With aggregate on, every piece in a group of k > 1 takes count texture k -
        // 1 of its color; three pieces on square 12 take color-3.
        Map<Integer, ArrayList<Integer>> myMap = new HashMap<>();
        for (int i = 0; i < me.pieces.size(); i++) {
            int index = me.pieces.get(i).positionIndex;
            // Position -1 never joins an existing group, so pieces there never get a count
            // texture.
            if (myMap.containsKey(index) && index != -1)
                myMap.get(index).add(i);
            else {
                ArrayList<Integer> ints = new ArrayList<>();
                ints.add(i);
                myMap.put(index, ints);
            }
        }

        for (Map.Entry<Integer, ArrayList<Integer>> entry : myMap.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                if (entry.getValue().size() > 1 && aggregate) {
                    me.pieces.get(entry.getValue().get(i)).setTexture(ncTextures.get(Helper.myColor)[entry.getValue().size() - 1]);
                } else {
                    me.pieces.get(entry.getValue().get(i)).setTexture(colorTextures[Helper.myColor]);
                }
            }
        }

        // Same grouping for each opponent, using that opponent's color for both plain and count
        // textures.
        for (int i = 0; i < opponents.size(); i++) {
            Map<Integer, ArrayList<Integer>> oppMap = new HashMap<>();
            for (int j = 0; j < opponents.get(i).pieces.size(); j++) {
                int index = opponents.get(i).pieces.get(j).positionIndex;
                if (oppMap.containsKey(index) && index != -1)
                    oppMap.get(index).add(j);
                else {
                    ArrayList<Integer> ints = new ArrayList<>();
                    ints.add(j);
                    oppMap.put(index, ints);
                }
            }

            for (Map.Entry<Integer, ArrayList<Integer>> entry : oppMap.entrySet()) {
                for (int j = 0; j < entry.getValue().size(); j++) {
                    if (entry.getValue().size() > 1 && aggregate) {
                        opponents.get(i).pieces.get(entry.getValue().get(j)).setTexture(ncTextures.get(opponents.get(i).color)[entry.getValue().size() - 1]);
                    } else {
                        opponents.get(i).pieces.get(entry.getValue().get(j)).setTexture(colorTextures[opponents.get(i).color]);
                    }
                }
            }
        }
    }

    @Override
    public void show() {

    }

    @Override
    public void render(float delta) {
        update(delta);
        Gdx.gl.glClearColor(1, 1, 1, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        game.spriteBatch.setProjectionMatrix(camera.combined);
        /*All textures in this block*/
        game.spriteBatch.begin();

        game.spriteBatch.draw(bgTexture, bgRect.x, bgRect.y, bgRect.width, bgRect.height);
        // The board is drawn rotated by boardRotation around its center, with the origin at half
        // its width and height.
        game.spriteBatch.draw(boardTexture,
                boardRect.x, boardRect.y,
                boardRect.width / 2,
                boardRect.height / 2,
                boardRect.width,
                boardRect.height,
                1, 1,
                boardRotation,
                0, 0,
                boardTexture.getWidth(),
                boardTexture.getHeight(),
                false, false);

        for (int i = 0; i < homeTextures.length; i++) {
            game.spriteBatch.draw(homeTextures[i], homeRects[i].x, homeRects[i].y, homeRects[i].width, homeRects[i].height);
        }

        try {
            // On the local player's turn, opponents' pieces draw first in list order. Local pieces
            // at home draw as usual, and each occupied track square draws once, showing one of the
            // pieces there.
            if (moveTurn || rollTurn) {
                ArrayList<Integer> topMost = new ArrayList<>();
                for (int i = 0; i < pieceList.size(); i++) {
                    if (pieceList.get(i).playerPlacement == 0) {
                        topMost.add(i);
                    } else pieceList.get(i).draw(game.spriteBatch);
                }

                /*Dissect inner pieces into home and others*/
                ArrayList<Vector2> drawnVectors = new ArrayList<>();
                for (int i = 0; i < topMost.size(); i++) {
                    if (pieceList.get(topMost.get(i)).positionIndex < 0) {
                        pieceList.get(topMost.get(i)).draw(game.spriteBatch);//Home
                    } else {
                        // Waypoint indexes differ per placement, so pieces are compared by board
                        // coordinates; this also finds pieces of other players on the same square.
                        Vector2 vector = wayPoints.get(pieceList.get(topMost.get(i)).playerPlacement, pieceList.get(topMost.get(i)).positionIndex);//Non-home

                        if (!drawnVectors.contains(vector)) {
                            drawnVectors.add(vector);

                            ArrayList<Integer> list1 = new ArrayList<>();
                            list1.add(topMost.get(i));

                            for (int j = 0; j < pieceList.size(); j++) {
                                if (topMost.get(i) == j) continue;

                                if (pieceList.get(j).positionIndex >= 0) {
                                    Vector2 vector2 = wayPoints.get(pieceList.get(j).playerPlacement, pieceList.get(j).positionIndex);
                                    if (vector2.x == vector.x && vector2.y == vector.y) {
                                        list1.add(j);
                                    }
                                }
                            }
                            // Example: three pieces on one square with bgnTime 4.6 give 4 % 3 = 1,
                            // the second piece. bgnTime rises 2 per second, so the piece on top
                            // changes about twice a second.
                            int reqPiece = bgnTime < list1.size() ? (int) bgnTime : ((int) bgnTime % list1.size());
                            pieceList.get(list1.get(reqPiece)).draw(game.spriteBatch);
                        }
                    }
                }
            } else {//Others
                for (Piece piece : pieceList) {
                    piece.draw(game.spriteBatch);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < 4; i++) {
            try {
                // Avatars stay null until their download is posted, so empty or still-loading
                // seats draw nothing here.
                if (avatarTextures[i] != null) {
                    game.spriteBatch.draw(avatarTextures[i], avatarRects[i].x, avatarRects[i].y, avatarRects[i].width, avatarRects[i].height);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                break;
            }
        }

        for (int i = 0; i < 4; i++) {
            if (usernames[i] != null) {
                nameFont.draw(game.spriteBatch, usernames[i], namePositions[i].x, namePositions[i].y);
                game.spriteBatch.draw(watchTexture, watchRects[i].x, watchRects[i].y, watchRects[i].width, watchRects[i].height);
                try {
                    // Only the seat whose server index has the turn shows the running countdown;
                    // every other seat, and any seat after game over, shows 0.
                    if (!gameOver && timebarRunning && i == playerIndexes.get(currentTurnIndex)) {
                        int t = (int) timebarTime;
                        // Whole seconds are truncated: 9.7 shows 9, and 10 or more uses the
                        // two-digit origin.
                        if (t >= 10) {
                            watchFont.draw(game.spriteBatch, "" + t, watchD[i].x, watchD[i].y);
                        } else {
                            watchFont.draw(game.spriteBatch, "" + t, watchS[i].x, watchS[i].y);
                        }
                    } else {
                        watchFont.draw(game.spriteBatch, "0", watchS[i].x, watchS[i].y);
                    }
                    for (int j = 0; j < 3; j++) {
                        // A heart is orange while the lives cover it: with 2 lives, hearts 0 and 1
                        // are orange and heart 2 is blue.
                        game.spriteBatch.draw(livesRemaining[i] >= j + 1 ? heartOrangeTexture : heartBlueTexture, heartPositions[i][j].x, heartPositions[i][j].y, heartPositions[i][j].width, heartPositions[i][j].height);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        game.spriteBatch.draw(isMute ? muteTexture : volumeTexture, muteRect.x, muteRect.y, muteRect.width, muteRect.height);
        game.spriteBatch.draw(redChatTexture, redChatRect.x, redChatRect.y, redChatRect.width, redChatRect.height);
        game.spriteBatch.draw(redEmojiTexture, redEmojiRect.x, redEmojiRect.y, redEmojiRect.width, redEmojiRect.height);

        if (showDiceRolling) {
            game.spriteBatch.draw(diceAnimation.getKeyFrame(stateTime, true), diceRect.x, diceRect.y, diceRect.width, diceRect.height);
        }

        // The face frame for lastOutcome shows whenever the dice is not rolling, including before
        // the first roll, when it is frame 0.
        if (!showDiceRolling) {
            game.spriteBatch.draw(outcomeFrames[lastOutcome], diceRect.x, diceRect.y, diceRect.width, diceRect.height);
        }

        try {
            for (Rectangle rectangle : pointerRects) {
                // Arrows are hidden once gameOver is set, even if some remain in the list.
                if (!gameOver)
                    game.spriteBatch.draw(arrowTexture, rectangle.x, rectangle.y, rectangle.width, rectangle.height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < 4; i++) {
            if (usernames[i] != null) {
                if (emojiTimes[i] > 0) {
                    game.spriteBatch.draw(emojiTextures[emojis[i]], avatarRects[i].x - 20, avatarRects[i].y - 20, avatarRects[i].width + 40, avatarRects[i].height + 40);
                }
            }
        }

        game.spriteBatch.end();

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.WHITE);
        shapeRenderer.setProjectionMatrix(camera.combined);

        for (int i = 0; i < 4; i++) {
            if (usernames[i] != null) {
                if (messageTimes[i] > 0) {
                    // Bubbles are white rounded rectangles with a corner radius of 10, drawn only
                    // while their message time is positive.
                    shapeRenderer.roundedRect(bubbleRects[i].x, bubbleRects[i].y, bubbleRects[i].width, bubbleRects[i].height, 10);
                }
            }
        }
        shapeRenderer.end();

        /*All Strings in this block*/
        game.spriteBatch.setProjectionMatrix(camera.combined);
        game.spriteBatch.begin();

        for (int i = 0; i < 4; i++) {
            if (usernames[i] != null) {
                if (messageTimes[i] > 0) {
                    msgFont.draw(game.spriteBatch, messages[i], messageTextPositions[i].x, messageTextPositions[i].y);
                }
            }
        }

        game.spriteBatch.end();

        // Sounds are stopped and resources released before Home replaces this screen.
        if (homeCmd) {
            stopTicking();
            stopRollingSound();
            dispose();
            game.setScreen(new Home(game, androidHandler));
        }
    }

    @Override
    public void resize(int width, int height) {
        // The viewport is updated without recentering, so the camera keeps the position set in
        // setViewport.
        viewport.update(width, height);
    }

    /**
     * pause and resume both toggle the flag, so they must alternate. Pausing stops the tick and
     * dice sounds, and resuming restarts neither.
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

    @Override
    public void dispose() {
        // Cancels the leave poll and releases textures, fonts and the shape renderer. Downloaded
        // avatars are freed through their region's texture.
        try {
            if (lTimer != null) lTimer.cancel();
            bgTexture.dispose();
            boardTexture.dispose();
            for (Texture texture : homeTextures) {
                texture.dispose();
            }
            for (Texture texture : colorTextures) {
                texture.dispose();
            }
            for (Texture[] textures : ncTextures) {
                for (Texture texture : textures) {
                    texture.dispose();
                }
            }
            diceTexture.dispose();
            nameFont.dispose();
            msgFont.dispose();
            watchFont.dispose();
            shapeRenderer.dispose();
            redChatTexture.dispose();
            redEmojiTexture.dispose();
            watchTexture.dispose();
            arrowTexture.dispose();
            muteTexture.dispose();
            volumeTexture.dispose();
            for (Texture texture : emojiTextures) {
                texture.dispose();
            }
            heartBlueTexture.dispose();
            heartOrangeTexture.dispose();
            for (TextureRegion avatar : avatarTextures) {
                if (avatar != null) avatar.getTexture().dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean keyDown(int keycode) {
        // Back opens the leave dialog and starts polling its result; the key is still reported as
        // not handled.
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
