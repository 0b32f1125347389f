/*
 * Shows a splash image for two seconds, then asks the handler to check the login and polls its
 * status every 100 ms on a java.util.Timer thread until the status is positive. render picks the
 * next screen from that status: 1 opens a fresh Splash and 2 opens Home. cmd is volatile because
 * the timer thread writes it and the render thread reads it.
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

import java.util.Timer;
import java.util.TimerTask;

public class Splash implements Screen {

    private MyGame game;
    private Viewport viewport;
    private Texture logoTexture;
    private Rectangle logoRect;
    private AndroidHandler androidHandler;
    private Timer statusTimer;
    /**
     * Seconds left before the login check starts.
     */
    private float timer=2f;
    /**
     * Set on the first expiry so that checkLogin and setTimer run only once per Splash.
     */
    private boolean isTimerStopped;
    /**
     * 0 means the handler has no result yet.
     */
    private volatile int cmd=0;

    public Splash(MyGame g,AndroidHandler a) {
        game=g;
        androidHandler=a;
        setViewport();
        setTextures();
    }

    private void setViewport() {
        OrthographicCamera camera = new OrthographicCamera();
        viewport = new FillViewport(Helper.screenWidth, Helper.screenHeight, camera);
        camera.position.set(viewport.getWorldWidth()/2, viewport.getWorldHeight()/2, 0);
    }

    private void setTextures() {
        logoTexture=new Texture("images/splash.jpeg");
        logoTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        float ar=(float)logoTexture.getWidth()/(float)logoTexture.getHeight();
        // The image is 95% of the width, centred both ways; a 1000x500 image on a 1080-wide screen
        // gives w=1026, h=513 and x=27.
        float w=Helper.screenWidth*.95f;
        float h=w/ar;
        float x=Helper.screenWidth/2f-w/2f;
        float y=Helper.screenHeight/2f-h/2f;
        logoRect=new Rectangle(x,y,w,h);
    }

    private void update(float delta) {
        timer-=delta;
        if (timer<=0f) {
            isTimerStopped=true;
            androidHandler.checkLogin();
            setTimer();
        }
    }

    private void setTimer() {
        statusTimer=new Timer();
        // Polls with no delay and then every 100 ms; cancelling from inside the task stops further
        // runs once the status is positive.
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cmd=androidHandler.getStatus();
                if (cmd>0)
                    statusTimer.cancel();
            }
        },0,100);
    }

    @Override
    public void render(float delta) {
        if (!isTimerStopped)
            update(delta);
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.spriteBatch.begin();
        game.spriteBatch.draw(logoTexture,logoRect.x,logoRect.y,logoRect.width,logoRect.height);
        game.spriteBatch.end();
        if (cmd>0) {
            dispose();
            // Status 1 restarts the splash with a new two-second wait and another login check.
            if (cmd==1) {
              game.setScreen(new Splash(game,androidHandler));
            } else if (cmd==2) {
                game.setScreen(new Home(game,androidHandler));
            }
        }
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width,height);
    }

    @Override
    public void dispose() {
        try {
            logoTexture.dispose();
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
