/*
 * Shows a background while the Android friends dialog runs, and turns that dialog's status into
 * screen changes. The constructor opens the dialog, starts a Timer that polls
 * androidHandler.getStatus() every 100 ms, and registers a socket listener that passes each "mofl"
 * array to androidHandler. The timer thread only sets flags. render, on the libGDX thread, reads
 * those flags after drawing, then disposes this screen and moves to Searching or Home.
 */
package com.quasano.quasano.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.quasano.quasano.AndroidHandler;
import com.quasano.quasano.Helper;
import com.quasano.quasano.MyGame;

import io.socket.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class FriendSearch implements Screen {
    private MyGame game;
    /**
     * These are written by the timer thread and read by render on the render thread, hence
     * volatile; once set, nothing clears them.
     */
    private volatile boolean moveCmd, homeCmd;
    private Timer statusTimer;
    private Viewport viewport;
    private Texture bgTexture;
    private Rectangle bgRect;
    /**
     * This is touched only inside the timer task, which runs on the single Timer thread, so each
     * screen emits the friend list at most once.
     */
    private boolean mofSent = false;
    private AndroidHandler androidHandler;

    // Constructor
    FriendSearch(MyGame game, final AndroidHandler androidHandler) {
        this.game = game;
        this.androidHandler = androidHandler;
        this.setViewport();
        this.setTextures();

        this.androidHandler.showFriendsDialog();
        this.setTimer();
        Helper.socket.on("mofl", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONArray allOnline = (JSONArray) args[0];
                    System.out.println("MOFL: " + allOnline.toString());
                    androidHandler.onlineFriendsUpdate(allOnline);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    private void setViewport() {
        OrthographicCamera camera = new OrthographicCamera();
        viewport = new FillViewport(Helper.screenWidth, Helper.screenHeight, camera);
        // Centres the camera on the world, so world (0,0) is the bottom-left corner where bgRect
        // starts.
        camera.position.set(viewport.getWorldWidth() / 2, viewport.getWorldHeight() / 2, 0);
    }

    private void setTextures() {
        bgTexture = new Texture("images/front-bg.jpg");
        bgTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        float bgRatio = (float) bgTexture.getWidth() / (float) bgTexture.getHeight();
        // Fills the full width and keeps the aspect ratio: a 1080x1920 texture (ratio 0.5625) on a
        // 720-wide screen gives a 1280-high rectangle anchored at the bottom.
        bgRect = new Rectangle(0, 0, Helper.screenWidth, Helper.screenWidth / bgRatio);
    }

    private void setTimer() {
        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int status = androidHandler.getStatus();

                // Send the friend list to the server once
                if (status == 812 && !mofSent) {
                    System.out.println("All Friends - "  + androidHandler.getAllFriends().toString());
                    Helper.socket.emit("mof", androidHandler.getAllFriends());
                    mofSent = true;
                }

                // Cancelling inside the task stops later runs, so at most one screen change is
                // ever flagged.
                if(status == 600 || status == 700) {
                    statusTimer.cancel();
                    moveCmd = true;
                }

                else if(status == 444) {
                    statusTimer.cancel();
                    goBack();
                }
            }

        }, 0, 100);
    }

    /**
     * This runs on the timer thread, so it only resets the handler's game data and flags the move
     * home for render to carry out.
     */
    private void goBack() {
        androidHandler.resetGameData();
        homeCmd = true;
    }

    private void update() {
        handleInput();
    }

    @Override
    public void show() {
    }

    @Override
    public void render(float delta) {
        update();
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Backgrounds
        game.spriteBatch.begin();
        game.spriteBatch.draw(bgTexture, bgRect.x, bgRect.y, bgRect.width, bgRect.height);
        game.spriteBatch.end();

        // Change screen
        if(moveCmd) {
            // The background texture is freed before the switch because this screen is not drawn
            // again afterward.
            dispose();
            game.setScreen(new Searching(game, androidHandler));
        }
        else if(homeCmd) {
            dispose();
            game.setScreen(new Home(game, androidHandler));
        }
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width, height);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        // Exceptions are printed and swallowed so render still reaches setScreen.
        try {
            bgTexture.dispose();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void handleInput() {}

}
