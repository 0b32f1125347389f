/*
 * Acts as the libGDX entry point. create loads every sound synchronously, makes the shared
 * SpriteBatch, records screen and board sizes in Helper, and only then opens the Splash screen
 * with the Android handler. Screens therefore find assets and Helper sizes ready when they start.
 */
package com.quasano.quasano;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.quasano.quasano.screens.Splash;

public class MyGame extends Game
{
	public AssetManager assetManager;
	public SpriteBatch spriteBatch;
	private AndroidHandler androidHandler;

	public MyGame(AndroidHandler handler)
    {
        androidHandler = handler;
    }

    public void create()
	{
		setAssets();

		spriteBatch = new SpriteBatch();

        setDimensions();

		setScreen(new Splash(this, androidHandler));
	}

	private void setAssets()
    {
        assetManager = new AssetManager();

        assetManager.load("sounds/button.mp3", Music.class);
        assetManager.load("sounds/dice.mp3", Music.class);
        assetManager.load("sounds/fail.mp3", Music.class);
        assetManager.load("sounds/home.mp3", Music.class);
        assetManager.load("sounds/over.mp3", Music.class);
        assetManager.load("sounds/search.mp3", Music.class);
        assetManager.load("sounds/win.mp3", Music.class);
        assetManager.load("sounds/move.mp3", Music.class);
        assetManager.load("sounds/tick.mp3", Music.class);

        // finishLoading blocks until all queued sounds are loaded, so screens can fetch them
        // immediately.
        assetManager.finishLoading();
    }

    private void setDimensions()
    {
        Helper.screenWidth = Gdx.graphics.getWidth();
        Helper.screenHeight = Gdx.graphics.getHeight();
        Helper.boardLength = Helper.screenWidth;
        // The board is a square as wide as the screen, split into 15 boxes; a 1080-pixel width
        // gives 72-pixel boxes and an initial gap of 8.64.
        Helper.boardBoxLength = Helper.boardLength / 15f;
        Helper.boardInitGap = Helper.boardBoxLength * 0.12f;
    }

	public void dispose()
	{
		assetManager.dispose();
		spriteBatch.dispose();
	}
}
