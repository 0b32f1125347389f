/*
 * Shows the waiting screen while the server matches players, drawing a background, a logo, a
 * looping search animation in each opponent slot and downloaded avatars over those slots. The
 * constructor lays out the screen, starts downloading our avatar, emits a search request over the
 * shared Helper.socket, registers socket listeners and, for an incoming friend request, answers
 * it. The listeners run on the socket's thread and only set fields or start downloads. On "gra"
 * they fill Helper's match data and set matchFound. render then waits two seconds and switches to
 * Play, or switches to Home once goBack has set homeCmd.
 */
package com.quasano.quasano.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.quasano.quasano.AndroidHandler;
import com.quasano.quasano.Helper;
import com.quasano.quasano.MyGame;

import io.socket.emitter.Emitter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the input processor, but of all input only the BACK key has an effect.
 */
public class Searching implements Screen, InputProcessor {

    private MyGame game;
    private AndroidHandler androidHandler;
    private Viewport viewport;
    private Texture bgTexture,logoTexture;
    private Rectangle bgRect,logoRect,mfRect;
    /**
     * Holds one opponent slot in 2-player mode and three when getMode() is 4, with the same
     * indices as opponentAvatarTextures.
     */
    private Rectangle[] ofRects;
    private TextureRegion avatarTexture;
    /**
     * Entries stay null until a download finishes and its texture is built on the render thread;
     * render skips null entries.
     */
    private TextureRegion[] opponentAvatarTextures;
    private Animation<TextureRegion> searchAnimation;

    /**
     * Stays null until the "gid" event arrives, so earlier rejections are ignored and goBack may
     * emit a null id.
     */
    private String gameId=null;
    /**
     * matchFound is set by the "gra" listener, homeCmd by goBack and playCmd by update; render
     * reads playCmd and homeCmd to leave the screen.
     */
    private boolean matchFound,homeCmd,playCmd;

    /**
     * stateTime drives the animation, and switchWait counts down the seconds left between a found
     * match and the move to Play.
     */
    private float stateTime = 0f,switchWait=2f;
    private TextureRegion[] frames = new TextureRegion[9];
    private Music searchSound;

    Searching(MyGame g, AndroidHandler a) {
        game=g;
        androidHandler=a;
        setViewport();
        setTextures();
        // The -1 slot index is never read when mine is true.
        loadAvatar(true,"u"+a.getPhone(),-1);
        setAnimation();
        // A friendly game we start sends "sfgr" with the friend list, and a public game sends
        // "sgr"; answering a friend's request sends neither and instead emits "fgrx" below.
        if (a.isFriendlyGame()&&!a.onRequest())
            Helper.socket.emit("sfgr",a.getMode(),a.getCoinMode(),a.getBet(),a.getGameFriends());
        else if (!a.isFriendlyGame())
            Helper.socket.emit("sgr", a.getMode(), a.getCoinMode(), a.getBet());
        // These listeners are registered before the "fgrx" emit, so replies to accepting a request
        // reach them.
        socketStuff();
        if (a.onRequest())
            Helper.socket.emit("fgrx",a.getRequestId());
        Gdx.input.setInputProcessor(this);
        // Makes the Android back key reach keyDown instead of leaving the app.
        Gdx.input.setCatchBackKey(true);
        playSound();
    }

    private void playSound() {
        try {
            if (searchSound==null) {
                // get throws if the asset manager has not loaded this file; the catch below then
                // leaves the screen silent.
                searchSound=game.assetManager.get("sounds/search.mp3",Music.class);
                searchSound.setVolume(3f);
            }
            searchSound.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void socketStuff() {
        Helper.socket.on("gid", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                gameId=(String)args[0];
            }
        });
        Helper.socket.on("fgrr", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String id=(String)args[0];
                // The id check keeps rejections of other games from closing this screen.
                if (gameId!=null&&id.equals(gameId)) {
                    androidHandler.showMessage("Game request rejected by friend");
                    goBack();
                }
            }
        });
        Helper.socket.on("gra", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // args[0] is our player index, and args[1] is an array of player objects carrying
                // index, color and either phone or bot.
                Helper.myIndex=(int)args[0];
                Helper.oppData=new JSONArray();
                try {
                    // c counts only opponents, so the slots stay contiguous. For example, with
                    // myIndex=1 and players 0..3, player 0 gets slot 0, player 2 slot 1 and player
                    // 3 slot 2.
                    int c=0;
                    JSONArray userData=(JSONArray)args[1];
                    System.out.println(userData);
                    for (int i=0;i<userData.length();i++) {
                        JSONObject data=userData.getJSONObject(i);
                        if (data.getInt("index")==Helper.myIndex) {
                            Helper.myColor=data.getInt("color");
                            continue;
                        }
                        Helper.oppData.put(data);
                        // Bots are looked up by their bot string, and people by "u" plus their
                        // phone, matching how our own avatar is named.
                        if (data.has("bot")) {
                            loadAvatar(false,data.getString("bot"),c);
                        } else {
                            loadAvatar(false,"u"+data.getString("phone"),c);
                        }
                        c++;
                    }
                    // A parse failure skips this line, so the screen keeps searching.
                    matchFound=true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setViewport() {
        OrthographicCamera camera = new OrthographicCamera();
        viewport = new FillViewport(Helper.screenWidth, Helper.screenHeight, camera);
        camera.position.set(viewport.getWorldWidth()/2, viewport.getWorldHeight()/2, 0);
    }

    private void setTextures() {
        boolean is4P= androidHandler.getMode()==4;
        opponentAvatarTextures=is4P?new TextureRegion[3]:new TextureRegion[1];
        bgTexture=new Texture("images/front-bg.jpg");
        bgTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The background is scaled to the full width with its aspect kept and anchored at the
        // bottom, so its height may differ from the screen height.
        float ar=(float)bgTexture.getWidth()/(float)bgTexture.getHeight();
        float w=Helper.screenWidth;
        bgRect=new Rectangle(0,0,w,w/ar);

        logoTexture=new Texture("images/logo-ludo.png");
        logoTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        ar=(float)logoTexture.getWidth()/(float)logoTexture.getHeight();
        // The logo is 80% of the width, centred horizontally, with its bottom edge at the vertical
        // middle.
        w=Helper.screenWidth*.8f;
        float x=Helper.screenWidth/2f-w/2f,y=Helper.screenHeight/2f;
        logoRect=new Rectangle(x,y,w,w/ar);

        // size is a fifth of the width. At width 1080, size=216: our avatar sits at x=216 and the
        // first opponent at x=648.
        float size=Helper.screenWidth/5f,y1=Helper.screenHeight/2f-1.5f*size;
        x=Helper.screenWidth/2f-1.5f*size;
        mfRect=new Rectangle(x,y1,size,size);
        ofRects=is4P?new Rectangle[3]:new Rectangle[1];
        ofRects[0]=new Rectangle(Helper.screenWidth/2f+.5f*size,y1,size,size);
        if (is4P) {
            // The second row starts 1.5*size lower than the first row, leaving a gap of 0.5*size.
            y1=Helper.screenHeight/2f-3f*size;
            x=Helper.screenWidth/2f-1.5f*size;
            ofRects[1]=new Rectangle(x,y1,size,size);
            x=Helper.screenWidth/2f+.5f*size;
            ofRects[2]=new Rectangle(x,y1,size,size);
        }
    }

    /**
     * Downloads and decodes on a new thread, then posts the Texture creation to the render thread,
     * where GL calls must run. mine picks our slot, otherwise oppIndex picks the opponent slot.
     */
    private void loadAvatar(final boolean mine,final String phone,final int oppIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // At most 200*1024 = 204800 bytes are read.
                    byte[] b=new byte[200*1024];
                    int len=download(b,"http://avatars.example/userdata/"+phone+".jpg");
                    // A length of 0 means the download failed or was empty; the slot then keeps
                    // showing the search animation.
                    if (len!=0) {
                        Pixmap pixmap=new Pixmap(b,0,len);
                        final int w=pixmap.getWidth();
                        final int h=pixmap.getHeight();
                        // copy into a power-of-two sized pixmap; the region keeps the original size
                        final int fw=MathUtils.nextPowerOfTwo(pixmap.getWidth());
                        final int fh=MathUtils.nextPowerOfTwo(pixmap.getHeight());
                        final Pixmap fpixmap=new Pixmap(fw,fh,pixmap.getFormat());
                        fpixmap.drawPixmap(pixmap,0,0,0,0,pixmap.getWidth(),pixmap.getHeight());
                        pixmap.dispose();
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (mine) {
                                    avatarTexture=new TextureRegion(new Texture(fpixmap),0,0,w,h);
                                } else {
                                    opponentAvatarTextures[oppIndex]=new TextureRegion(new Texture(fpixmap),0,0,w,h);
                                }
                                // The pixmap is freed only after new Texture has uploaded its
                                // pixels.
                                fpixmap.dispose();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Fills out from offset 0 until the buffer is full or the stream ends and returns the
            // byte count; any exception discards what was read and returns 0.
            private int download(byte[] out, String url) {
                InputStream in = null;
                int downloaded = 0, read;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                    connection.setUseCaches(true);
                    connection.connect();
                    in = connection.getInputStream();
                    while (downloaded < out.length) {
                        // read may return fewer bytes than asked, so the loop keeps appending at
                        // the downloaded offset.
                        read = in.read(out, downloaded, out.length - downloaded);
                        if (read == -1)
                            break;
                        downloaded += read;
                    }
                } catch (Exception ignored) {
                    return 0;
                } finally {
                    // closeQuietly also handles in still being null when connecting failed.
                    StreamUtils.closeQuietly(in);
                }
                return downloaded;
            }
        }).start();
    }

    private void setAnimation() {
        for (int i=0;i<9;i++) {
            // Loads 001.png to 009.png, one texture per frame, and dispose frees each of them.
            frames[i] = new TextureRegion(new Texture("images/avtaar/00" + (i + 1) + ".png"));
        }
        // At 0.2 s per frame, the 9 frames loop every 1.8 s.
        searchAnimation = new Animation<TextureRegion>(.2f,frames);
        searchAnimation.setPlayMode(Animation.PlayMode.LOOP);
    }

    /**
     * Tells the server we are leaving this game and resets the handler's game data. The screen
     * change itself waits for render, so it happens on the render thread.
     */
    private void goBack() {
        Helper.socket.emit("lgs",gameId);
        androidHandler.resetGameData();
        homeCmd=true;
    }

    private void handleInput() {

    }

    private void update(float delta) {
        handleInput();
        stateTime+=delta;
        if (matchFound) {
            // The countdown runs only after a match; playCmd is set on the first frame where the
            // summed deltas reach 2 seconds.
            switchWait-=delta;
            if (switchWait<=0f) {
                playCmd=true;
            }
        }
    }

    @Override
    public void render(float delta) {
        update(delta);
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.spriteBatch.begin();
        game.spriteBatch.draw(bgTexture,bgRect.x,bgRect.y,bgRect.width,bgRect.height);
        game.spriteBatch.draw(logoTexture,logoRect.x,logoRect.y,logoRect.width,logoRect.height);
        // Every opponent slot shows the animation, and a loaded avatar drawn later in this pass
        // covers it.
        for (Rectangle rect:ofRects) {
            game.spriteBatch.draw(searchAnimation.getKeyFrame(stateTime, true),rect.x,rect.y,rect.width,rect.height);
        }
        if (avatarTexture!=null)
            game.spriteBatch.draw(avatarTexture,mfRect.x,mfRect.y,mfRect.width,mfRect.height);
        for (int i=0;i<opponentAvatarTextures.length;i++) {
            if (opponentAvatarTextures[i]!=null)
                game.spriteBatch.draw(opponentAvatarTextures[i],ofRects[i].x,ofRects[i].y,ofRects[i].width,ofRects[i].height);
        }
        game.spriteBatch.end();
        // The switch happens after spriteBatch.end, and playCmd is checked first, so it wins if
        // both flags are set.
        if (playCmd) {
            // Game.setScreen only calls hide on the old screen, so this screen must free its own
            // resources first.
            dispose();
            game.setScreen(new Play(game, androidHandler));
        } else if (homeCmd) {
            dispose();
            game.setScreen(new Home(game, androidHandler));
        }
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width,height);
    }

    @Override
    public void dispose() {
        // The search sound stops, and the textures, the animation frames and the avatars are
        // released.
        try {
            // searchSound is null if the asset lookup failed. It is only stopped, not disposed,
            // because the asset manager owns it.
            if (searchSound!=null)
                searchSound.stop();
            bgTexture.dispose();
            logoTexture.dispose();
            for (TextureRegion frame:frames)
                frame.getTexture().dispose();
            // Avatar regions own their textures, so each texture is disposed through its region.
            if (avatarTexture!=null)
                avatarTexture.getTexture().dispose();
            for (TextureRegion avatar:opponentAvatarTextures) {
                if (avatar!=null)
                    avatar.getTexture().dispose();
            }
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

    @Override
    public boolean keyDown(int keycode) {
        switch (keycode) {
            case Input.Keys.BACK:
                // The caught exception covers a failing socket emit or handler reset while going
                // back.
                try {
                    goBack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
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
