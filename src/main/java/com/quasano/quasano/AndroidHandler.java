/*
 * Defines the calls the libGDX game makes into the Android side: account queries, dialogs, friend
 * lists, game settings and results, and chat message or emoji state. Getters such as getBet,
 * getMode or getMessage read values that earlier dialog calls stored, so a caller shows a dialog
 * first and reads its outcome later.
 */
package com.quasano.quasano;

import org.json.JSONArray;

public interface AndroidHandler
{
    void showMessage(String message);

    void checkLogin();
    int getStatus();
    String getUsername();
    String getPhone();
    String getSession();
    /**
     * Returns the diamond count when diamond is true, otherwise the coin count.
     */
    int getCoins(boolean diamond);
    void startGetCoins();

    void shareGame();

    void showFriendOptions();
    void showFriendsDialog();
    void onlineFriendsUpdate(JSONArray json);
    void showModeDialog(boolean friendly);
    void showLocalDialog1();
    void showGameRequestDialog(String player, int betValue, int mode, int coinMode);

    int getBet();
    int getMode();
    int getCoinMode();
    JSONArray getGameFriends();
    JSONArray getAllFriends();

    JSONArray getLocalPlayers();
    String getLocalWinColor();
    void submitLocalGameResult(String color);

    boolean isFriendlyGame();
    boolean onRequest();
    String getRequestId();
    void setRequestId(String id);
    void showLeaveDialog();
    void showAddDialog(String name, String phone);
    void showMessageDialog();
    void showEmojisDialog();
    void showGoDialog(String message);

    String getMessage();
    int getEmoji();

    void resetGameData();

    void showStartingDialog();
    void hideStartingDialog();
    void dismissDialogs();

    void getDailyReward();
}
