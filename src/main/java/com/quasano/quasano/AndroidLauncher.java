/*
 * Hosts the libGDX game in an Android activity and acts as its AndroidHandler, passing most calls
 * to a single AccountHelper. Account getters read accountHelper.currentUser, game setting getters
 * read fields on accountHelper, and dialog methods forward to its show methods, so state set
 * through a dialog becomes visible through the matching getter. Apart from the helpers, the only
 * state kept here is requestId, which the game sets and reads itself.
 */
package com.quasano.quasano;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import org.json.JSONArray;

public class AndroidLauncher extends AndroidApplication implements AndroidHandler
{
    /**
     * Assigned at the end of onCreate; every delegating method below needs it, and the account
     * getters also need its currentUser to be non-null.
     */
    private AccountHelper accountHelper;
    private String requestId;
    private X x;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useImmersiveMode = true;

        // Passing this activity lets MyGame and its screens call back through the AndroidHandler
        // methods below.
        initialize(new MyGame(this), config);

		accountHelper = new AccountHelper(this);
		x = new X();
	}

	@Override
    public void showMessage(String msg)
    {
        // A Toast must be shown on the Android UI thread, and calls from the game may arrive on
        // another thread, so the toast is posted with runOnUiThread.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    @Override
    public void checkLogin()
    {
        accountHelper.checkToken();
    }

    @Override
    public int getStatus()
    {
        return accountHelper.getStatus();
    }

    @Override
    public String getUsername()
    {
        return accountHelper.currentUser.username;
    }

    @Override
    public String getPhone()
    {
        return accountHelper.currentUser.phone;
    }

    @Override
    public String getSession()
    {
        return accountHelper.currentUser.session;
    }

    @Override
    public int getCoins(boolean diamond)
    {
        return diamond ? accountHelper.currentUser.diamonds : accountHelper.currentUser.coins;
    }

    @Override
    public void startGetCoins()
    {
        // Setting coins to -1 before the refresh means getCoins(false) returns -1 until a new
        // balance is stored, which marks the value as not yet loaded.
        accountHelper.currentUser.coins = -1;
        accountHelper.getCoins();
    }

    @Override
    public void shareGame()
    {
        // The message ends with the current user's referral code, so currentUser must be set
        // before sharing.
        String msg = "Relive your childhood memories with the new Ludo Win game. Play the awesome Ludo Win game with your friends and win exciting prizes!" +
                "\n\nTopup Benefits:\n1st Level: 20%\n2nd Level: 5%\n3rd Level: 3%\n4th Level: 2%\n5th Level: 1%" +
                "\n\nDownload Now - " + Helper.googlePlayAddress + "\n\nUse my Referral Code to - *" + accountHelper.currentUser.refCode + "*";

        Uri imgUri = Uri.parse("content://com.quasano.quasano/win.jpeg");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imgUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "LUDO WIN - Play and win exciting prizes" );
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(intent, "Choose an app"));
    }

    @Override
    public void showFriendOptions()
    {
        accountHelper.showFriendOptionsDialog();
    }

    @Override
    public void showModeDialog(boolean friendly)
    {
        accountHelper.showModeDialog(friendly);
    }

    @Override
    public void showLocalDialog1()
    {
        accountHelper.showLocalDialog1();
    }

    @Override
    public void showFriendsDialog()
    {
        accountHelper.showFriendsDialog();
    }

    @Override
    public void onlineFriendsUpdate(JSONArray json)
    {
        accountHelper.onlineFriendsUpdate(json);
    }

    @Override
    public void showGameRequestDialog(final String player, int betValue, int mode, int coinMode)
    {
        // Mode and friendly are stored before the dialog opens, so getMode and isFriendlyGame
        // already describe the incoming request; coinMode is only passed through to the dialog.
        accountHelper.mode = mode;
        accountHelper.friendly = true;
        accountHelper.showGameRequestDialog(player, betValue, coinMode);
    }

    @Override
    public int getBet()
    {
        return accountHelper.bet;
    }

    @Override
    public int getMode()
    {
        return accountHelper.mode;
    }

    @Override
    public int getCoinMode() {
        return accountHelper.coinMode;
    }

    @Override
    public JSONArray getLocalPlayers()
    {
        return accountHelper.localPlayersData;
    }

    @Override
    public String getLocalWinColor()
    {
        return accountHelper.localWinColor;
    }

    @Override
    public void submitLocalGameResult(String color)
    {
        accountHelper.sendLocalResult(color);
    }

    @Override
    public void resetGameData()
    {
        // Returns the per-game fields to their starting values: colour and bet 0, mode and status
        // 2.
        accountHelper.color = 0;
        accountHelper.bet = 0;
        accountHelper.mode = 2;
        accountHelper.setStatus(2);
    }

    @Override
    public JSONArray getGameFriends()
    {
        // Builds a new array on each call, so the game gets a snapshot of
        // accountHelper.gameFriends that later list changes don't alter.
        JSONArray data = new JSONArray();

        for (String s : accountHelper.gameFriends)
        {
            data.put(s);
        }

        return data;
    }

    @Override
    public JSONArray getAllFriends()
    {
        JSONArray data = new JSONArray();

        // Any JSON error, such as a friend object with no phone key, stops the loop, but the
        // phones collected before it are still returned; for example, friends [A, B without phone,
        // C] yield only A's phone.
        try
        {
            for (int i = 0; i < accountHelper.currentUser.friends.length(); i++)
            {
                data.put(accountHelper.currentUser.friends.getJSONObject(i).getString("phone"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public boolean isFriendlyGame()
    {
        return accountHelper.friendly;
    }

    @Override
    public boolean onRequest()
    {
        return accountHelper.onRequest;
    }

    @Override
    public String getRequestId()
    {
        // requestId lives on the launcher rather than the account helper; it is null until
        // setRequestId is called.
        return requestId;
    }

    @Override
    public void setRequestId(String id)
    {
        requestId = id;
    }

    @Override
    public void showLeaveDialog()
    {
        accountHelper.showLeaveDialog();
    }

    @Override
    public void showAddDialog(String name, String phone)
    {
        accountHelper.showAddDialog(name, phone);
    }

    @Override
    public void showMessageDialog()
    {
        accountHelper.showMessageDialog();
    }

    @Override
    public void showEmojisDialog()
    {
        accountHelper.showEmojisDialog();
    }

    @Override
    public void showGoDialog(String message)
    {
        accountHelper.showGoDialog(message);
    }

    @Override
    public String getMessage()
    {
        return accountHelper.message;
    }

    @Override
    public int getEmoji()
    {
        return accountHelper.emoji;
    }

    @Override
    public void showStartingDialog()
    {
        accountHelper.showStartingDialog();
    }

    @Override
    public void hideStartingDialog()
    {
        accountHelper.hideStartingDialog();
    }

    @Override
    public void dismissDialogs()
    {
        accountHelper.dismissDialogs();
    }

    @Override
    public void getDailyReward()
    {
        accountHelper.getDailyReward();
    }
}
