/*
 * Draws the main menu each frame and turns taps on its four buttons into dialogs or actions on the
 * Android side. The constructor builds the view, textures and font, connects the socket with the
 * session, registers the friend-request listener, asks for the daily reward and coin polling, and
 * starts a 100 ms timer that reads the Android status. The timer thread only raises flags. render
 * acts on them on the render thread: it sends a refusal over the socket, or disposes this screen
 * and switches to Searching, FriendSearch or LocalGame.
 */
package com.quasano.quasano.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.quasano.quasano.AndroidHandler;
import com.quasano.quasano.Helper;
import com.quasano.quasano.MyGame;

import io.socket.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main menu. Shows the player and the balances, and starts the online, friendly and local games
 * and sharing. A friend's game request arrives here.
 */
public class Home implements Screen {

    private MyGame game;
    private AndroidHandler androidHandler;
    private OrthographicCamera camera;
    private Viewport viewport;
    private Texture bgTexture, logoTexture;
    private Texture[] buttonTextures;
    private Rectangle bgRect, logoRect;
    private Rectangle[] buttonRects;
    private BitmapFont font;
    private Timer statusTimer;
    /**
     * Set by the timer thread and read by render. The three switch flags are never cleared,
     * because the screen is disposed as soon as one is acted on.
     */
    private boolean searchCmd, friendSearchCmd, localCmd, refuseCmd;

    public Home(MyGame game, AndroidHandler androidHandler) {
        this.game = game;
        this.androidHandler = androidHandler;
        setViewport();
        setTextures();
        setFont();

        // Connects before socketStuff registers its listener on Helper.socket.
        Helper.connectSocket(androidHandler.getSession());
        socketStuff();
        androidHandler.getDailyReward();
        androidHandler.startGetCoins();
        setTimer();
        // A finished game screen stays the input processor otherwise, and would still get the
        // back key.
        Gdx.input.setInputProcessor(new InputAdapter());
    }

    private void setViewport() {
        camera = new OrthographicCamera();
        viewport = new FillViewport(Helper.screenWidth, Helper.screenHeight, camera);
        // Centring the camera puts world (0,0) at the bottom-left corner; the rectangles below and
        // the unprojected touches use these world units.
        camera.position.set(viewport.getWorldWidth() / 2, viewport.getWorldHeight() / 2, 0);
    }

    private void setTextures() {
        bgTexture = new Texture("images/front-bg.jpg");
        bgTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        float ar = (float) bgTexture.getWidth() / (float) bgTexture.getHeight();
        // The background spans the full width, keeps the image's aspect ratio and is anchored at y
        // 0. For example, a 1080 wide world and a 0.5 ratio image give a 2160 tall rectangle.
        bgRect = new Rectangle(0, 0, Helper.screenWidth, Helper.screenWidth / ar);

        logoTexture = new Texture("images/logo-ludo.png");
        logoTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        ar = (float) logoTexture.getWidth() / (float) logoTexture.getHeight();
        float w = Helper.screenWidth * .6f;
        // The logo is 60% of the width, with its top edge at 95% of the height, so y = 0.95·H −
        // height.
        logoRect = new Rectangle(Helper.screenWidth / 2f - w / 2f, Helper.screenHeight * .95f - w / ar, w, w / ar);

        // Top to bottom: play online, play with friends, local game, share.
        String[] names = {"online", "friends", "local", "share"};
        buttonTextures = new Texture[4];
        buttonRects = new Rectangle[4];
        w = Helper.screenWidth * .6f;
        // Buttons have a 3.3:1 aspect; in a 1080 wide world w is 648 and h about 196.
        float h = w / 3.3f;
        for (int i = 0; i < 4; i++) {
            buttonTextures[i] = new Texture("images/btn-" + names[i] + ".png");
            buttonTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // The first button's bottom sits at mid-height, and each next one is 1.3 button
            // heights lower; with h ≈ 196 the step is about 255.
            buttonRects[i] = new Rectangle(Helper.screenWidth / 2f - w / 2f, Helper.screenHeight * .5f - i * h * 1.3f, w, h);
        }
    }

    private void setFont() {
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("misc/ubuntu.ttf"));
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.minFilter = Texture.TextureFilter.Linear;
        parameter.magFilter = Texture.TextureFilter.Linear;
        // The font height is a thirtieth of the screen height, e.g. 64 px for 1920.
        parameter.size = (int) Helper.screenHeight / 30;
        parameter.color = Color.WHITE;
        font = generator.generateFont(parameter);
        // The generator is only needed to build the font, so it is disposed at once; the font
        // itself is freed in dispose().
        generator.dispose();
    }

    private void socketStuff() {
        // A friend's game request: request id, requester's phone, bet, mode and coin mode.
        Helper.socket.on("fgr", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // The id is stored before the dialog shows, so a later refusal in render can
                    // emit it back.
                    androidHandler.setRequestId((String) args[0]);
                    // A payload with wrong types or too few args throws here and is only logged,
                    // so no dialog appears.
                    androidHandler.showGameRequestDialog((String) args[1], (int) args[2], (int) args[3], (int) args[4]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Polls the status every 100 ms on the timer's thread and only sets flags; render switches the
     * screen.
     */
    private void setTimer() {
        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int code = androidHandler.getStatus();
                // Every code that switches screens also cancels the timer, so its flag is set only
                // once. 602 leaves the timer running, so later statuses still arrive.
                if (code == 22 || code == 44) {
                    statusTimer.cancel();
                    // Codes 22 and 44 pick FriendSearch or Searching by whether the current game
                    // is friendly.
                    if (androidHandler.isFriendlyGame()) {
                        friendSearchCmd = true;
                    } else {
                        searchCmd = true;
                    }
                } else if (code == 601) {
                    statusTimer.cancel();
                    searchCmd = true;
                } else if (code == 602) {
                    refuseCmd = true;
                } else if (code == 9000) {
                    statusTimer.cancel();
                    localCmd = true;
                }
            }
        }, 0, 100);
    }

    private void handleInput() {
        if (Gdx.input.justTouched()) {
            Vector3 vector3 = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
            // Touch coordinates are screen pixels with y down; unproject maps them into world
            // units so they can be compared with the button rectangles.
            camera.unproject(vector3);
            // Buttons are checked top to bottom, in the same index order as the names array in
            // setTextures.
            if (buttonRects[0].contains(vector3.x, vector3.y)) {
                androidHandler.showModeDialog(false);
            } else if (buttonRects[1].contains(vector3.x, vector3.y)) {
                androidHandler.showFriendOptions();
            } else if (buttonRects[2].contains(vector3.x, vector3.y)) {
                androidHandler.showLocalDialog1();
            } else if (buttonRects[3].contains(vector3.x, vector3.y)) {
                androidHandler.shareGame();
            }
        }
    }

    private String coins(boolean diamond) {
        int n = androidHandler.getCoins(diamond);
        // A -1 from getCoins shows as "..." until a balance is known; otherwise e.g. 1500 shows as
        // 1.5k.
        return n == -1 ? "..." : Helper.coolFormat(n, 0);
    }

    @Override
    public void render(float delta) {
        handleInput();
        camera.update();
        if (refuseCmd) {
            // The requester hears of the refusal; the status goes back to 2 so it is sent once.
            androidHandler.resetGameData();
            // The request id saved by the fgr listener tells the server which request is refused.
            Helper.socket.emit("fgrj", androidHandler.getRequestId());
            refuseCmd = false;
        }
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.spriteBatch.setProjectionMatrix(camera.combined);
        game.spriteBatch.begin();
        game.spriteBatch.draw(bgTexture, bgRect.x, bgRect.y, bgRect.width, bgRect.height);
        game.spriteBatch.draw(logoTexture, logoRect.x, logoRect.y, logoRect.width, logoRect.height);
        for (int i = 0; i < 4; i++) {
            game.spriteBatch.draw(buttonTextures[i], buttonRects[i].x, buttonRects[i].y, buttonRects[i].width, buttonRects[i].height);
        }
        // The username sits one line below the logo's bottom edge and the balances 1.5 lines below
        // that, both 10% of the width in from the left.
        float x = Helper.screenWidth * .1f, y = logoRect.y - font.getLineHeight();
        font.draw(game.spriteBatch, androidHandler.getUsername(), x, y);
        font.draw(game.spriteBatch, "Coins: " + coins(false) + "   Diamonds: " + coins(true), x, y - 1.5f * font.getLineHeight());
        game.spriteBatch.end();

        // The branches are exclusive, so at most one switch happens per frame. dispose runs after
        // the batch has ended, so the textures are freed only once this frame is drawn.
        if (searchCmd) {
            dispose();
            game.setScreen(new Searching(game, androidHandler));
        } else if (friendSearchCmd) {
            dispose();
            game.setScreen(new FriendSearch(game, androidHandler));
        } else if (localCmd) {
            dispose();
            game.setScreen(new LocalGame(game, androidHandler));
        }
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width, height);
    }

    @Override
    public void dispose() {
        // Also called from render before a switch. A second cancel of the timer has no effect, and
        // the catch keeps a failing dispose from stopping the switch.
        try {
            statusTimer.cancel();
            bgTexture.dispose();
            logoTexture.dispose();
            for (Texture texture : buttonTextures) {
                texture.dispose();
            }
            font.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
