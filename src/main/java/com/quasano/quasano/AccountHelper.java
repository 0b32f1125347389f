/*
 * Handles the player's account and the game's dialogs for a remote game server. It restores or
 * obtains a login token, loads the profile, coins and daily reward, adds friends, and starts and
 * settles local games. Dialog handlers put the user's choices into public fields such as bet,
 * coinMode, mode, gameFriends, message and emoji, and write a numeric code into status, which
 * other code reads through getStatus. Network calls run in AsyncTask subclasses that share the
 * OkHttp clients, the progress dialog and currentUser. Only checkToken, given a stored non-empty
 * token, builds okHttpAuthClient, and every task except login sends its request through that
 * client.
 */
package com.quasano.quasano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Context from the constructor is cast to Activity wherever a layout is inflated or a Runnable
 * is posted to the UI thread, so it has to be an Activity instance.
 */
public class AccountHelper {

    /**
     * Every endpoint is built by appending a relative path such as users/login or userdata/u plus
     * a name, so this base has to keep its trailing slash.
     */
    public static final String serverHome = "https://game-server.example/";

    /**
     * Used as the SharedPreferences file name; the login token is kept in that file under the key
     * "token".
     */
    private final String packageName = "com.quasano.quasano";
    /**
     * Private preferences opened in the constructor; LoginSubmitTask writes the token into it and
     * checkToken reads it back.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Client with no added interceptor; only LoginSubmitTask uses it, since the login request has
     * no token yet.
     */
    private OkHttpClient okHttpClient;
    /**
     * Stays null until checkToken finds a stored token; it is then rebuilt around a
     * TokenAuthInterceptor for that token, and the profile, coins, reward, friend and local-game
     * tasks all go through it.
     */
    private OkHttpClient okHttpAuthClient;
    private Context context;
    private String username;
    private String password;
    /**
     * Copy of the stored token taken by checkToken; an empty string there means no login has been
     * saved.
     */
    private String token;
    /**
     * One progress dialog shared by login, token verification, local game start and the
     * starting-game notice, so these flows replace each other's message when they overlap.
     */
    private ProgressDialog progressDialog;
    /**
     * Media type of every POST body; the JSON bodies are sent as UTF-8 text.
     */
    private MediaType JSON;

    private AlertDialog loginDialog;
    private AlertDialog rewardDialog;
    private AlertDialog onlineDialog;
    private AlertDialog messageDialog;
    private AlertDialog emojisDialog;
    private AlertDialog friendsDialog;
    private AlertDialog goDialog;
    private AlertDialog gameRequestDialog;
    private AlertDialog gameLeaveDialog;
    private AlertDialog addDialog;
    private AlertDialog friendOptionsDialog;
    private AlertDialog friendAddDialog;
    private AlertDialog localDialog1;
    private AlertDialog localDialog2;
    private AlertDialog colorOptionsDialog;

    /**
     * Friends list shown in the friends dialog. It is either the same array object as
     * currentUser.friends or a new array holding only the search matches, and click positions in
     * the list index into it.
     */
    private JSONArray filteredFriends;
    /**
     * List view of the friends dialog; onlineFriendsUpdate also replaces its adapter, so it has to
     * be set by showFriendsDialog first.
     */
    private ListView searchResults;
    /**
     * Adapter for the current friends list; its own checks list follows filteredFriends position
     * by position, not the full friend list.
     */
    private FriendsAdapter friendsAdapter;
    // Picasso keeps only a weak reference to a Target, so the avatar's is held here until it loads.
    private Target avatarTarget;

    /**
     * Color swatch views from the player setup dialog; localColorUpdate repaints them whenever a
     * player's color changes.
     */
    private View p1Color;
    private View p2Color;
    private View p3Color;
    private View p4Color;
    /**
     * Name fields from the player setup dialog; their trimmed text becomes each player's username
     * when Play is pressed.
     */
    private EditText p1Name;
    private EditText p2Name;
    private EditText p3Name;
    private EditText p4Name;
    /**
     * One selection flag per entry of currentUser.friends, in the same order, so a friend stays
     * selected while a search hides it from the list.
     */
    private ArrayList<Boolean> checks;

    /**
     * Result code written by the dialogs and tasks. Examples from this class: 1 after login, 2
     * after token verification, 22 or 44 when an online mode is chosen, 600 or 700 when friends
     * are picked, 9000 when a local game has started, and 9001 when local setup is cancelled.
     */
    private int status = 0;
    /**
     * Set from the argument of showModeDialog; friend options passes true.
     */
    public boolean friendly;
    /**
     * Phone numbers of the friends chosen in the friends dialog: at most one in two-player mode,
     * and three once the four-player selection completes.
     */
    public ArrayList<String> gameFriends;
    public User currentUser;
    /**
     * Bet amount taken from betKinds when Play is pressed in the mode dialog, never from the typed
     * text.
     */
    public int bet;
    /**
     * Spinner position in the mode dialog. The balance check compares the bet with
     * currentUser.coins when this is 0 and with currentUser.diamonds when it is 1.
     */
    public int coinMode;
    /**
     * Player count, 2 or 4, chosen in the mode dialog; the friends dialog uses it to decide
     * between single and multiple selection.
     */
    public int mode;
    /**
     * Set to true when an incoming game request is accepted, and to false when it is declined or
     * when the mode dialog opens.
     */
    public boolean onRequest;
    public int color;
    /**
     * Grid position of the emoji picked in the emoji dialog.
     */
    public int emoji;
    /**
     * Trimmed text from the message dialog; it can be empty, because Send does not check it.
     */
    public String message;
    /**
     * The minus and plus buttons step localBetKind through localBetKinds between 0 and 7, but Play
     * parses the typed text, so localBet can end up as any integer.
     */
    private int localBet = 50;
    private int localBetKind = 0;
    private int localMode = 2;
    private int[] localBetKinds = {50, 100, 200, 500, 1000, 2000, 5000, 10000};
    /**
     * Players sent to users/start-local: two or four JSON objects, each with username, color and
     * colorString, in player order.
     */
    public JSONArray localPlayersData;
    /**
     * Game id returned by users/start-local and sent back with the winner by LocalResultTask; it
     * is empty before any local game has started.
     */
    private String localGameId = "";
    /**
     * Color string returned by users/start-local for the game just started; it keeps "-" until a
     * start succeeds.
     */
    public String localWinColor = "-";

    /**
     * Working player objects for the local setup dialog. showLocalDialog2 recreates them, color
     * clicks edit them in place, and Play adds them to localPlayersData.
     */
    private JSONObject lp1;
    private JSONObject lp2;
    private JSONObject lp3;
    private JSONObject lp4;
    /**
     * Swatch colors indexed by color number 0 to 3; a player's colorString is read from
     * Helper.colors at the same index.
     */
    private String[] colors = {"#ff0000", "#00A80E", "#FFCD00", "#266AFF"};

    /**
     * Index shared by the two parallel arrays below. For example, betKind 9 displays " 1 thousand"
     * and bets 1000; both arrays hold 18 entries.
     */
    private int betKind = 0;
    private String[] betKindStrings = {"1", "2", "3", "4", "5", "10", "50", "100", "500", " 1 thousand", "5 thousand", "10 thousand", "50 thousand", "1 lakh", "5 lakhs","10 lakhs", "50 lakhs", "1 crore"};
    private int[] betKinds = {1, 2, 3, 4, 5, 10, 50, 100, 500, 1000, 5000, 10000, 50000, 100000, 500000, 1000000, 5000000, 10000000};


    /**
     * Online status list passed to every FriendsAdapter this class creates; onlineFriendsUpdate
     * replaces it.
     */
    JSONArray online = new JSONArray();

    /**
     * Does no network work; okHttpAuthClient is left null until checkToken runs.
     */
    AccountHelper(Context context) {
        this.context = context;

        sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        okHttpClient = new OkHttpClient();

        progressDialog = new ProgressDialog(context);
        JSON = MediaType.parse("application/json; charset=utf-8");


    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int i) {
        status = i;
    }


    /**
     * Shows the non-cancelable login form. The form stays open until LoginSubmitTask succeeds and
     * dismisses it through loginDialog.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.login_dialog, null);
        builder.setView(view);
        final EditText usernameField = view.findViewById(R.id.username);
        final EditText passwordField = view.findViewById(R.id.password);
        // Opens the server's register page in an external viewer through an ACTION_VIEW intent.
        TextView newAccount = view.findViewById(R.id.newAccount);
        newAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(serverHome + "register"));
                context.startActivity(i);
            }
        });


        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Account Login");
        // The empty listener only makes the button exist. Its click handler is replaced after
        // show, so that a blank field shows a toast without closing the dialog.
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        loginDialog = builder.create();
        loginDialog.show();
        // getButton returns the button only after show, which is why this handler is attached
        // here.
        loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed but the password is not, so spaces inside or around a
                // password are sent unchanged. The username goes to the server as the "phone"
                // field.
                username = usernameField.getText().toString().trim();
                password = passwordField.getText().toString();
                if (username.equals("")) {
                    Toast.makeText(context, "Phone number cannot be blank", Toast.LENGTH_SHORT).show();
                } else if (password.equals("")) {
                    Toast.makeText(context, "Password cannot be blank", Toast.LENGTH_SHORT).show();
                } else {
                    // The task reads the username and password fields set just above, not the text
                    // views.
                    new LoginSubmitTask().execute();
                }
            }
        });
    }


    /**
     * Entry point of the login flow: with a saved token it verifies that token, and without one it
     * shows the login form.
     */
    public void checkToken() {
        // Defaults to an empty string when no token was ever stored, which leads to the login
        // dialog below.
        token = sharedPreferences.getString("token", "");
        System.out.println("Token - " + token.equals(""));
        if (!token.equals("")) {
            // The interceptor holds this token, so a later login that stores a new token needs
            // another call here before the new token is used.
            okHttpAuthClient = new OkHttpClient.Builder().addInterceptor(new TokenAuthInterceptor(token)).build();
            new TokenVerifyTask().execute();
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread, so checkToken can be called from a background
                    // thread.
                    showLoginDialog();
                }
            });

        }
    }


    public void getDailyReward() {
        new DailyRewardTask().execute();
    }

    /**
     * Called from DailyRewardTask.onPostExecute with the server's message. It first closes the
     * dialogs listed in dismissDialogs and does nothing if a reward dialog is already showing.
     */
    private void showRewardDialog(String msg) {
        dismissDialogs();
        if (rewardDialog != null) {
            if (rewardDialog.isShowing()) {
                return;
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Daily Reward");
        builder.setMessage(msg);
        // With a null listener, Collect only closes the dialog; nothing is sent to the server.
        builder.setPositiveButton("Collect", null);
        builder.setCancelable(false);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The builder is prepared on the calling thread, but create and show run on the UI
                // thread.
                rewardDialog = builder.create();
                rewardDialog.show();
            }
        });
    }

    public void getCoins() {
        // Refreshes currentUser.coins and currentUser.diamonds in the background; nothing is shown
        // to the user.
        new GetCoinsTask().execute();
    }


    /**
     * Lists the entries of R.array.friendsDialogOptions. The first entry opens the friendly mode
     * dialog and any other entry opens the add-friend form; status is reset to 0 first.
     */
    public void showFriendOptionsDialog() {
        if (friendOptionsDialog != null) {
            if (friendOptionsDialog.isShowing()) {
                return;
            }
        }
        status = 0;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.choose_action, null);
        builder.setView(view);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Choose an action");
        ListView actions = view.findViewById(R.id.actionsList);
        actions.setAdapter(new ArrayAdapter<>(context, R.layout.simple_row, context.getResources().getStringArray(R.array.friendsDialogOptions)));

        actions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The options dialog is closed before the next dialog opens, so its own
                        // showing check does not block a later reopen.
                        if (position == 0) {
                            friendOptionsDialog.dismiss();
                            showModeDialog(true);
                        } else {
                            friendOptionsDialog.dismiss();
                            showFriendAddDialog();
                        }
                    }
                });
            }
        });
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                friendOptionsDialog = builder.create();
                friendOptionsDialog.show();
            }
        });
    }

    /**
     * Lets the user type a friend's identifier; the raw text, untrimmed, becomes the last path
     * segment of the add-friend request.
     */
    private void showFriendAddDialog() {
        if (friendAddDialog != null) {
            if (friendAddDialog.isShowing()) {
                return;
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.add_friend, null);
        builder.setView(view);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Add new friend");
        final EditText addFriendInput = view.findViewById(R.id.addFriendInput);
        builder.setPositiveButton("Add Friend", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AddFriendTask().execute(addFriendInput.getText().toString());
            }
        });
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the login form, this dialog keeps the default button behaviour, so Add
                // Friend closes it whether or not the request later succeeds.
                friendAddDialog = builder.create();
                friendAddDialog.show();
            }
        });
    }


    /**
     * First step of local game setup: the bet and the player count. Each opening resets the bet to
     * 50, index 0 and two players, and Play moves on to showLocalDialog2.
     */
    public void showLocalDialog1() {
        if (localDialog1 != null) {
            if (localDialog1.isShowing()) {
                return;
            }
        }
        localBet = 50;
        localBetKind = 0;
        localMode = 2;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.local_dialog1, null);
        builder.setView(view);
        final EditText betAmount = view.findViewById(R.id.betAmount);
        view.findViewById(R.id.betDec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lower bound keeps the index at 0 or above; for example, from index 2 (200)
                // one press gives index 1 and shows 100.
                if (localBetKind > 0) {
                    localBetKind--;
                    localBet = localBetKinds[localBetKind];
                    betAmount.setText("" + localBetKinds[localBetKind]);

                }
            }
        });
        view.findViewById(R.id.betInc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper bound stops at the last index, 7 (10000), so the lookup below stays
                // inside the array.
                if (localBetKind < localBetKinds.length - 1) {
                    localBetKind++;
                    localBet = localBetKinds[localBetKind];
                    betAmount.setText("" + localBetKinds[localBetKind]);

                }
            }
        });
        final RadioGroup modeSelect = view.findViewById(R.id.modeSelect);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Select Game Mode");
        builder.setPositiveButton("Play", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back press or an outside touch reports local setup as abandoned through status
                // 9001.
                status = 9001;
            }
        });

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Play handler is attached after show so that invalid input keeps the dialog
                // open.
                localDialog1 = builder.create();
                localDialog1.show();
                localDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int selected = modeSelect.getCheckedRadioButtonId();
                        try {
                            // The typed value wins over the stepped value: any text
                            // Integer.parseInt accepts becomes the bet, and empty or non-numeric
                            // text throws, shows the toast and keeps the dialog open.
                            localBet = Integer.parseInt(betAmount.getText().toString());
                            // The tpGame radio button selects two players; any other choice,
                            // including none, selects four.
                            if (selected == R.id.tpGame) {
                                localMode = 2;
                            } else {
                                localMode = 4;
                            }
                            localDialog1.dismiss();
                            showLocalDialog2();
                        } catch (Exception ex) {
                            Toast.makeText(context, "Coin Amount Invalid", Toast.LENGTH_SHORT).show();
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Second step of local setup: player names and colors. It recreates the four player objects
     * with default names and colors before showing them.
     */
    private void showLocalDialog2() {
        if (localDialog2 != null) {
            if (localDialog2.isShowing()) {
                return;
            }
        }
        try {
            lp1 = new JSONObject().put("username", "Player 1").put("color", 0).put("colorString", Helper.colors[0]);
            lp2 = new JSONObject().put("username", "Player 2").put("color", localMode==4?1:2).put("colorString", localMode==4?Helper.colors[1]:Helper.colors[2]);
            lp3 = new JSONObject().put("username", "Player 3").put("color", 2).put("colorString", Helper.colors[2]);
            lp4 = new JSONObject().put("username", "Player 4").put("color", 3).put("colorString", Helper.colors[3]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.local_dialog2, null);
        builder.setView(view);
        p1Color = view.findViewById(R.id.p1Color);
        p2Color = view.findViewById(R.id.p2Color);
        p3Color = view.findViewById(R.id.p3Color);
        p4Color = view.findViewById(R.id.p4Color);
        p1Name = view.findViewById(R.id.p1Name);
        p2Name = view.findViewById(R.id.p2Name);
        p3Name = view.findViewById(R.id.p3Name);
        p4Name = view.findViewById(R.id.p4Name);
        // Listeners are attached to all four swatches, but they react only while localMode is 2,
        // so colors can be changed only in two-player setup.
        onColorClicked(p1Color, 0);
        onColorClicked(p2Color, 1);
        onColorClicked(p3Color, 2);
        onColorClicked(p4Color, 3);
        // In two-player mode the rows for players 3 and 4 are hidden, and their objects are
        // neither validated nor sent.
        if (localMode != 4) {
            p2Color.setBackgroundColor(Color.parseColor(colors[2]));
            view.findViewById(R.id.p3).setVisibility(View.GONE);
            view.findViewById(R.id.p4).setVisibility(View.GONE);
        }
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Set Players");
        builder.setPositiveButton("Play", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling this step reports the same 9001 code as cancelling the first step.
                status = 9001;
            }
        });
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As in the first step, the Play handler is attached after show so a failed check
                // leaves the dialog open.
                localDialog2 = builder.create();
                localDialog2.show();
                localDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String p1 = p1Name.getText().toString().trim();
                        String p2 = p2Name.getText().toString().trim();
                        String p3 = p3Name.getText().toString().trim();
                        String p4 = p4Name.getText().toString().trim();

                        // Names are required only for the players in play: players 3 and 4 only
                        // when localMode is 4.
                        if (p1.equals("") || p2.equals("") || (localMode==4 && p3.equals("")) || (localMode==4 && p4.equals(""))) {
                            showToast("Missing player names");
                        } else {
                            try {
                                if (localMode == 4) {
                                    // Each player's color is compared with the colors of the
                                    // players before them; the first clash shows a toast and
                                    // returns, so no names are written and no request is sent.
                                    ArrayList<Integer> checks = new ArrayList<>();
                                    checks.add(lp1.getInt("color"));
                                    int tmp = lp2.getInt("color");
                                    if (checks.contains(tmp)) {
                                        showToast("Invalid Color Combination 2");
                                        return;
                                    } else {
                                        checks.add(tmp);
                                    }
                                    tmp = lp3.getInt("color");
                                    if (checks.contains(tmp)) {
                                        showToast("Invalid Color Combination 3 " + tmp);
                                        return;
                                    } else {
                                        checks.add(tmp);
                                    }
                                    if (checks.contains(lp4.getInt("color"))) {
                                        showToast("Invalid Color Combination 4");
                                        return;
                                    }
                                    // Names are copied into the player objects only after the
                                    // color checks pass.
                                    lp3.put("username", p3);
                                    lp4.put("username", p4);
                                }
                                lp1.put("username", p1);
                                lp2.put("username", p2);
                                // A new array each time, so an earlier attempt's players are not
                                // carried over.
                                localPlayersData = new JSONArray();
                                localPlayersData.put(lp1);
                                localPlayersData.put(lp2);
                                if (localMode == 4) {
                                    localPlayersData.put(lp3);
                                    localPlayersData.put(lp4);
                                }
                                localDialog2.dismiss();

                                // The dialog is closed before the request runs; a failed start
                                // shows only a toast, and setup must be opened again.
                                new StartLocalTask().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports the given winner color for the game whose id users/start-local last returned.
     */
    public void sendLocalResult(String color) {
        new LocalResultTask().execute(color);
    }


    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * localMode is read when the swatch is clicked, not when the listener is attached.
     */
    private void onColorClicked(final View view, final int i) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localMode == 2) {
                    showColorOptionsDialog(i);
                }
            }
        });
    }

    /**
     * Reuses the choose_action layout with R.array.colors. The clicked position is passed on as
     * the color index for the player whose swatch was tapped.
     */
    private void showColorOptionsDialog(final int p) {
        if (colorOptionsDialog != null) {
            if (colorOptionsDialog.isShowing()) {
                return;
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.choose_action, null);
        builder.setView(view);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Choose a color");
        ListView actions = view.findViewById(R.id.actionsList);
        actions.setAdapter(new ArrayAdapter<>(context, R.layout.simple_row, context.getResources().getStringArray(R.array.colors)));

        actions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The change is applied first and the picker is closed even when
                        // localColorUpdate refuses the color.
                        localColorUpdate(p, position);
                        colorOptionsDialog.dismiss();
                    }
                });
            }
        });
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorOptionsDialog = builder.create();
                colorOptionsDialog.show();
            }
        });
    }

    /**
     * Players 0 and 1 cannot take the other's current color. For example, with player 1 on color
     * 0, choosing color 0 for player 2 only shows "Color already taken" and changes nothing.
     * Players 2 and 3 are not checked here.
     */
    private void localColorUpdate(int p, int color) {
        try {
            switch (p) {
                case 0:
                    if (lp2.getInt("color") == color) {
                        showToast("Color already taken");
                        return;
                    }
                    // The number, the colorString and the swatch are updated together, so the
                    // saved data and the screen agree.
                    lp1.put("color", color).put("colorString", Helper.colors[color]);
                    p1Color.setBackgroundColor(Color.parseColor(colors[color]));
                    break;
                case 1:
                    if (lp1.getInt("color") == color) {
                        showToast("Color already taken");
                        return;
                    }
                    lp2.put("color", color).put("colorString", Helper.colors[color]);
                    p2Color.setBackgroundColor(Color.parseColor(colors[color]));
                    break;
                case 2:
                    lp3.put("color", color).put("colorString", Helper.colors[color]);
                    p3Color.setBackgroundColor(Color.parseColor(colors[color]));
                    break;
                case 3:
                    lp4.put("color", color).put("colorString", Helper.colors[color]);
                    p4Color.setBackgroundColor(Color.parseColor(colors[color]));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode and bet picker for online games. onRequest is cleared and status set to 2 even when the
     * dialog is already showing and the method returns early.
     */
    public void showModeDialog(boolean friendly) {
        onRequest = false;
        status = 2;
        if (onlineDialog != null) {
            if (onlineDialog.isShowing()) {
                return;
            }
        }
        this.friendly = friendly;
        // The bet index restarts at 0 on each opening, while coinMode keeps its last value and
        // preselects the spinner.
        betKind = 0;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.online_dialog, null);
        builder.setView(view);
        Spinner coinModeChoose = view.findViewById(R.id.coinModeChoose);
        coinModeChoose.setAdapter(new ArrayAdapter<>(context, R.layout.row, context.getResources().getStringArray(R.array.coinModes)));
        coinModeChoose.setSelection(coinMode);
        coinModeChoose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                coinMode = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                coinMode = 0;
            }
        });
        final EditText betAmount = view.findViewById(R.id.betAmount);
        view.findViewById(R.id.betDec).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons only move betKind and show its label; the label's text is never
                // parsed.
                if (betKind > 0) {
                    betKind--;
                    betAmount.setText(betKindStrings[betKind]);
                }
            }
        });
        view.findViewById(R.id.betInc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (betKind < betKinds.length - 1) {
                    betKind++;
                    betAmount.setText(betKindStrings[betKind]);
                }
            }
        });
        final RadioGroup modeSelect = view.findViewById(R.id.modeSelect);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Select Game Mode");
        builder.setPositiveButton("Play", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onlineDialog = builder.create();
                onlineDialog.show();
                onlineDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int selected = modeSelect.getCheckedRadioButtonId();
                        try {
                            // && binds tighter than ||, so the bet is checked against coins in
                            // coin mode and against diamonds in diamond mode. For example, with 40
                            // coins and betKind 6 the bet is 50 and the toast appears.
                            bet = betKinds[betKind];
                            if (coinMode == 0 && bet > currentUser.coins || coinMode == 1 && bet > currentUser.diamonds) {
                                Toast.makeText(context, "Not enough coins", Toast.LENGTH_SHORT).show();
                            } else {
                                // tpGame selects two players with status 22; any other choice
                                // selects four players with status 44.
                                if (selected == R.id.tpGame) {
                                    mode = 2;
                                    status = 22;
                                } else {
                                    mode = 4;
                                    status = 44;
                                }
                                onlineDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(context, "Coin Amount Invalid", Toast.LENGTH_SHORT).show();
                            ex.printStackTrace();
                        }
                        System.out.println("GM Selected - " + status);
                    }
                });
            }
        });
    }

    /**
     * Picks friends for an online game. In two-player mode one tap picks a friend; otherwise taps
     * toggle friends until three are selected. Each opening clears gameFriends and all selection
     * flags.
     */
    public void showFriendsDialog() {
        if (friendsDialog != null) {
            if (friendsDialog.isShowing()) {
                return;
            }
        }
        gameFriends = new ArrayList<>();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.friends_dialog, null);
        builder.setView(view);
        // The displayed list starts as the user's own friends array, not a copy.
        filteredFriends = currentUser.friends;
        checks = new ArrayList<>();
        for (int i = 0; i < filteredFriends.length(); i++) {
            checks.add(i, false);
        }
        searchResults = view.findViewById(R.id.searchResults);
        // Two-player mode uses the adapter without selection flags; four-player mode passes the
        // checks list.
        if (mode == 2) {
            this.friendsAdapter = new FriendsAdapter(context, filteredFriends, true, online);
            searchResults.setAdapter(friendsAdapter);
        } else {
            this.friendsAdapter = new FriendsAdapter(context, filteredFriends, checks, false, online);
            searchResults.setAdapter(friendsAdapter);
        }
        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (mode == 2) {
                        // Positions index filteredFriends, so picking from a search result stores
                        // the right phone; status 600 reports the single choice.
                        gameFriends.add(filteredFriends.getJSONObject(position).getString("phone"));
                        status = 600;
                        friendsDialog.dismiss();
                    } else {
                        // The full-list index is found by matching phone numbers, so checks stays
                        // aligned with currentUser.friends while the list is filtered. For
                        // example, with a filter showing friends 2 and 5, tapping position 1
                        // toggles checks index 5 and adapter position 1. If no phone matches,
                        // getJSONObject throws past the end and the catch below handles it.
                        int index = 0;
                        while (!currentUser.friends.getJSONObject(index).getString("phone").equals(filteredFriends.getJSONObject(position).getString("phone"))) index++;
                        boolean check = !checks.get(index);
                        checks.set(index, check);
                        friendsAdapter.checks.set(position, check);
                        if (check) {
                            gameFriends.add(filteredFriends.getJSONObject(position).getString("phone"));
                        } else {
                            // remove(Object) takes out the first equal phone string, undoing the
                            // earlier add.
                            gameFriends.remove(filteredFriends.getJSONObject(position).getString("phone"));
                        }
                        // A new adapter is set so the list redraws with the toggled flag.
                        friendsAdapter = new FriendsAdapter(context, filteredFriends, friendsAdapter.checks, false, online);
                        searchResults.setAdapter(friendsAdapter);
                        // Selection ends as soon as exactly three friends are picked, giving
                        // status 700 and closing the dialog.
                        if (gameFriends.size() == 3) {
                            status = 700;
                            friendsDialog.dismiss();
                        }
                    }
                    System.out.println("Send request to " + gameFriends.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ((EditText) view.findViewById(R.id.searchInput)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The search is case-insensitive and matches substrings of the username; blank or
                // whitespace-only text shows the full list again.
                String query = s.toString().toLowerCase().trim();
                if (query.length() > 0) {
                    filteredFriends = new JSONArray();
                    ArrayList<Boolean> filteredChecks = new ArrayList<>();
                    for (int i = 0; i < currentUser.friends.length(); i++) {
                        try {
                            if (currentUser.friends.getJSONObject(i).getString("username").toLowerCase().contains(query)) {
                                filteredFriends.put(currentUser.friends.getJSONObject(i));
                                // The filtered flags are copied from checks in the same order, so
                                // the matches show their current selection.
                                filteredChecks.add(checks.get(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mode == 2) {
                        friendsAdapter = new FriendsAdapter(context, filteredFriends, true, online);
                        searchResults.setAdapter(friendsAdapter);
                    } else {
                        friendsAdapter = new FriendsAdapter(context, filteredFriends, filteredChecks, false, online);
                        searchResults.setAdapter(friendsAdapter);
                    }
                } else {
                    // With the search cleared, the list goes back to the full friends array and
                    // the shared checks list.
                    filteredFriends = currentUser.friends;
                    if (mode == 2) {
                        friendsAdapter = new FriendsAdapter(context, filteredFriends, true, online);
                        searchResults.setAdapter(friendsAdapter);
                    } else {
                        friendsAdapter = new FriendsAdapter(context, filteredFriends, checks, false, online);
                        searchResults.setAdapter(friendsAdapter);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle(mode == 2 ? "Select a friend" : "Select friends");
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back press or an outside touch reports the friends dialog as cancelled with
                // status 444.
                status = 444;
            }
        });
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                friendsDialog = builder.create();
                friendsDialog.show();
                // Set after show, so 812 marks the dialog as open until a pick or cancel replaces
                // it.
                status = 812;
            }
        });

    }

    /**
     * Refreshes the online markers by rebuilding the adapter from the current adapter's friends
     * and checks. showFriendsDialog must have run first, because friendsAdapter and searchResults
     * are read here.
     */
    public void onlineFriendsUpdate(JSONArray online) {
        this.online = online;
        if (mode == 2) {
            friendsAdapter = new FriendsAdapter(context, friendsAdapter.friends, true, online);
        } else {
            friendsAdapter = new FriendsAdapter(context, friendsAdapter.friends, friendsAdapter.checks, false, online);
        }
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchResults.setAdapter(friendsAdapter);
            }
        });
    }

    /**
     * Shows an incoming game request and replaces any request dialog already showing. The bet and
     * coinMode parameters are used only for the message; the fields with those names are not
     * changed.
     */
    public void showGameRequestDialog(final String player, final int bet, final int coinMode) {
        status = 0;
        if (gameRequestDialog != null) {
            if (gameRequestDialog.isShowing()) {
                gameRequestDialog.dismiss();
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The message names diamonds for any coinMode other than 0.
        builder.setTitle("New Game Request").
                setMessage("Game Request from " + player + " to play for " + bet + (coinMode == 0 ? " coins." : " diamonds.")).
                setIcon(R.drawable.icon_small).setPositiveButton("Play", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting gives status 601 and declining gives status 602; the dialog cannot be
                // cancelled, so one of these two always follows.
                onRequest = true;
                status = 601;
                gameRequestDialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onRequest = false;
                status = 602;
                gameRequestDialog.dismiss();
            }
        }).setCancelable(false);
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gameRequestDialog = builder.create();
                gameRequestDialog.show();
                // The -1 tells loadAvatar to put the requesting player's picture on this dialog's
                // icon.
                loadAvatar(player, -1);
            }
        });


    }

    /**
     * Confirmation before leaving a game: status is set to 2 on opening and to 900 on Yes, and
     * stays 2 if the user cancels.
     */
    public void showLeaveDialog() {
        if (gameLeaveDialog != null) {
            if (gameLeaveDialog.isShowing()) {
                return;
            }
        }
        status = 2;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Leave Game")
                .setMessage("You will lose if you leave the game. Are you sure you want to leave?")
                .setIcon(R.drawable.icon_small).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                status = 900;
            }
        }).setNegativeButton("Cancel", null);
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gameLeaveDialog = builder.create();
                gameLeaveDialog.show();
            }
        });
    }

    /**
     * Message composer: status is set to 2 on opening and to 560 on Send, with the text in
     * message.
     */
    public void showMessageDialog() {
        if (messageDialog != null) {
            if (messageDialog.isShowing()) {
                return;
            }
        }
        status = 2;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.message_dialog, null);
        builder.setView(view);
        final EditText messageField = view.findViewById(R.id.message);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Send Message");
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                message = messageField.getText().toString().trim();
                status = 560;
            }
        });
        builder.setNegativeButton("Cancel", null);
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageDialog = builder.create();
                messageDialog.show();
            }
        });
    }

    /**
     * Emoji picker: status is set to 2 on opening, and a tap stores the grid position in emoji,
     * sets status 909 and closes the dialog.
     */
    public void showEmojisDialog() {
        if (emojisDialog != null) {
            if (emojisDialog.isShowing()) {
                return;
            }
        }
        status = 2;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.emoji_dialog, null);
        builder.setView(view);
        GridView emojis = view.findViewById(R.id.gridview);
        emojis.setAdapter(new EmojisAdapter(context));
        emojis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                emoji = position;
                status = 909;
                emojisDialog.dismiss();
            }
        });
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Send Emoji");
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emojisDialog = builder.create();
                emojisDialog.show();
            }
        });
    }

    /**
     * Result dialog that cannot be cancelled. It closes the dialogs listed in dismissDialogs
     * first, and Continue sets status 88.
     */
    public void showGoDialog(String msg) {
        dismissDialogs();
        if (goDialog != null) {
            if (goDialog.isShowing()) {
                return;
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Game Result");
        builder.setMessage(msg);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                status = 88;
            }
        });
        builder.setCancelable(false);
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goDialog = builder.create();
                goDialog.show();
            }
        });
    }

    /**
     * Asks whether to add the named user as a friend; on Yes the phone, not the name, is sent to
     * users/add-friend.
     */
    public void showAddDialog(final String name, final String phone) {
        if (addDialog != null) {
            if (addDialog.isShowing()) {
                return;
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("Add Friend");
        builder.setMessage("Do you want to add " + name + " as friend?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AddFriendTask().execute(phone);
            }
        }).setNegativeButton("Cancel", null);
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addDialog = builder.create();
                addDialog.show();
                // The -2 selects this dialog as the target of the loaded avatar.
                loadAvatar(name, -2);
            }
        });

    }

    /**
     * Loads the picture for a name from the server's userdata folder and shows it as the icon of
     * the request dialog (viewId -1) or the add dialog (viewId -2). Any other id, a failed load,
     * or a dialog that is no longer showing leaves the icon as it was.
     */
    private void loadAvatar(String name, final int viewId) {
        // This ImageView is never placed on screen; it only turns the loaded bitmap into a
        // Drawable for setIcon.
        final ImageView imageView = new ImageView(context);
        Picasso.get().
                load(serverHome + "userdata/u" + name + ".jpg")

                .into(avatarTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                        if (viewId == -1) {
                            if (gameRequestDialog.isShowing()) {
                                gameRequestDialog.setIcon(imageView.getDrawable());
                            }
                        } else if (viewId == -2) {
                            if (addDialog.isShowing()) {
                                addDialog.setIcon(imageView.getDrawable());
                            }
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
    }

    /**
     * Shows the shared progress dialog with the game-starting message, unless it is already
     * showing for any flow.
     */
    public void showStartingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Get ready. Game starting shortly!");
                progressDialog.show();
            }
        });
    }

    /**
     * Posts a dismiss of the shared progress dialog to the UI thread, and returns at once if the
     * dialog is not showing.
     */
    public void hideStartingDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            return;
        }
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Closes six dialogs if they are showing: friend options, add-friend form, leave game,
     * message, emojis and add friend. Login, reward, mode, friends, request, result, local setup
     * and color dialogs are left open. Exceptions are printed and ignored.
     */
    public void dismissDialogs() {
        try {
            if (friendOptionsDialog != null) {
                if (friendOptionsDialog.isShowing()) {
                    friendOptionsDialog.dismiss();
                }
            }
            if (friendAddDialog != null) {
                if (friendAddDialog.isShowing()) {
                    friendAddDialog.dismiss();
                }
            }
            if (gameLeaveDialog != null) {
                if (gameLeaveDialog.isShowing()) {
                    gameLeaveDialog.dismiss();
                }
            }
            if (messageDialog != null) {
                if (messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
            }
            if (emojisDialog != null) {
                if (emojisDialog.isShowing()) {
                    emojisDialog.dismiss();
                }
            }
            if (addDialog != null) {
                if (addDialog.isShowing()) {
                    addDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET to users/coins through the authorized client. On success any negative coins or
     * diamonds are stored as 0, for example -5 becomes 0; other status codes and exceptions change
     * nothing.
     */
    private class GetCoinsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Request request = new Request.Builder()
                        .url(serverHome + "users/coins")
                        .build();

                Response response = okHttpAuthClient.newCall(request).execute();
                System.out.println("RCode 3 - " + response.code());
                if (response.code() == 200) {
                    JSONObject res = new JSONObject(response.body().string());
                    // A 200 reply with success false also leaves the balances unchanged.
                    if (res.getBoolean("success")) {
                        currentUser.coins = res.getInt("coins") > 0 ? res.getInt("coins") : 0;
                        currentUser.diamonds = res.getInt("diamonds") > 0 ? res.getInt("diamonds") : 0;
                    }
                } else if (response.code() == 502) {
                    // Retry when the server is temporarily unavailable
                    try {
                        new GetCoinsTask().execute();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts the typed credentials to users/login and, on success, saves the returned token in
     * preferences. The shared progress dialog is shown while the request runs.
     */
    private class LoginSubmitTask extends AsyncTask<Void, Void, Void> {

        private boolean error;
        private String errorMsg = "Could not log in. Please try again.";

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so the posted show runs after the
            // message is set.
            progressDialog.setMessage("Verifying login. Please wait...");
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The username field is sent under the key "phone".
                JSONObject body = new JSONObject().put("phone", username).put("password", password);
                RequestBody requestBody = RequestBody.create(JSON, body.toString());

                Request request = new Request.Builder()
                        .url(serverHome + "users/login").post(requestBody)
                        .build();

                Response response = okHttpClient.newCall(request).execute();

                if (response.code() == 200) {
                    JSONObject res = new JSONObject(response.body().string());
                    if (!res.getBoolean("success")) {
                        error = true;
                        // When the server rejects the login, its own error text replaces the
                        // default message shown by the toast.
                        errorMsg = res.getString("error");
                    } else {
                        // This local shadows the token field. The token is only written to
                        // preferences; the field and okHttpAuthClient get the new token only from
                        // checkToken.
                        String token = res.getString("token");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("token", token);
                        // apply writes to disk asynchronously, but the in-memory preferences show
                        // the new token at once.
                        editor.apply();
                    }
                } else {
                    // Any status other than 200 keeps the default "Could not log in" message.
                    error = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (progressDialog.isShowing()) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
            // On failure the login form stays open so the user can try again.
            if (error) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginDialog.dismiss();
                    }
                });
                // Status 1 tells the caller that a new token has been saved.
                status = 1;
            }
        }
    }

    /**
     * Verify the authorization token. Used to automatically log in a user.
     * In case the token is expired or invalid, the log in dialog is shown again.
     */

    private class TokenVerifyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set when the profile request fails, returns a non-200 code, or reports success false;
         * onPostExecute then shows the login form again.
         */
        private boolean error = false;

        @Override
        protected void onPreExecute() {

            progressDialog.setMessage("Verifying login. Please wait...");
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Request request = new Request.Builder()
                        .url(serverHome + "users/profile")
                        .build();
                // Uses the client built in checkToken, which this task runs right after.
                Response response = okHttpAuthClient.newCall(request).execute();
                System.out.println("RCode 2 - " + response.code());
                if (response.code() == 200) {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    if (!responseJson.getBoolean("success")) {
                        error = true;
                    } else {
                        JSONObject user = responseJson.getJSONObject("user");
                        // The User is built from the fields of the profile JSON as named; a
                        // missing field throws JSONException, which marks the check as failed.
                        currentUser = new User(user.getString("s"), user.getString("username"), user.getString("phone"),
                                user.getInt("role"), user.getInt("virt"), user.getInt("coins"), user.getJSONArray("friends"),
                                user.getString("myr"));
                    }
                } else {
                    error = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (progressDialog.isShowing()) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
            if (error) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Log in to continue", Toast.LENGTH_SHORT).show();
                        showLoginDialog();
                    }
                });
            } else {
                // Status 2 marks a verified session with currentUser loaded.
                status = 2;
            }
        }
    }

    /**
     * Fetches the daily reward status and shows the reward dialog only when the server reports
     * success with a non-empty msg. Every failure is silent.
     */
    private class DailyRewardTask extends AsyncTask<Void, Void, Void> {

        private boolean error = false;
        private String msg = "";

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Request request = new Request.Builder()
                        .url(serverHome + "users/daily-reward")
                        .build();
                Response response = okHttpAuthClient.newCall(request).execute();

                System.out.println("RCode 1 - " + response.code());

                if (response.code() == 200) {
                    JSONObject responseJson = new JSONObject(response.body().string());

                    if (!responseJson.getBoolean("success")) {
                        error = true;
                    } else {
                        // An empty msg leaves the field empty, and no dialog is shown.
                        if (!responseJson.getString("msg").equals("")) {
                            msg = responseJson.getString("msg");
                        }
                    }
                } else {
                    error = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!error) {
                if (!msg.equals("")) {
                    showRewardDialog(msg);
                }
            }
        }
    }

    /**
     * Adds a friend by the identifier passed as the first parameter, which is placed unescaped
     * into the request path. A toast always reports the outcome.
     */
    private class AddFriendTask extends AsyncTask<String, Void, Void> {

        private boolean error;
        private String msg = "Could not add friend. Please try again.";

        @Override
        protected Void doInBackground(String... params) {
            try {
                Request request = new Request.Builder()
                        .url(serverHome + "users/add-friend/" + params[0])
                        .build();
                Response response = okHttpAuthClient.newCall(request).execute();
                if (response.code() == 200) {
                    JSONObject res = new JSONObject(response.body().string());
                    error = !res.getBoolean("success");
                    if (error) {
                        msg = res.getString("error");
                    } else {
                        // On success the new friend is appended to currentUser.friends in memory,
                        // with the given identifier as phone and the server's username, so the
                        // next friends dialog lists it.
                        currentUser.friends.put(new JSONObject().put("phone", params[0]).put("username", res.getString("username")));
                    }
                } else {
                    // A non-200 reply keeps the default failure message.
                    error = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, error ? msg : "Friend added successfully!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Posts localPlayersData and localBet to users/start-local. On success it stores the returned
     * game id and color and sets status 9000; on failure it shows a toast.
     */
    private class StartLocalTask extends AsyncTask<String, Void, Void> {

        private boolean error;
        private String msg = "Could not start the game. Please try again.";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Starting Game. Please wait...");
            // Shown directly, without runOnUiThread, because onPreExecute runs on the UI thread.
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                JSONObject body = new JSONObject().put("players", localPlayersData).put("bet", localBet);
                RequestBody requestBody = RequestBody.create(JSON, body.toString());
                Request request = new Request.Builder()
                        .url(serverHome + "users/start-local")
                        .post(requestBody)
                        .build();
                Response response = okHttpAuthClient.newCall(request).execute();
                if (response.code() == 200) {
                    JSONObject res = new JSONObject(response.body().string());
                    error = !res.getBoolean("success");
                    if (error) {
                        msg = res.getString("error");
                    } else {
                        // Both values are saved before status becomes 9000, so code reacting to
                        // that status can already read them.
                        localGameId = res.getString("gameId");
                        localWinColor = res.getString("color");
                        System.out.println("XX GameId - " + localGameId);
                        System.out.println("XX WinColor - " + localWinColor);
                        status = 9000;
                    }
                } else {
                    error = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog is dismissed whether the start worked or not.
            progressDialog.dismiss();
            if (error) {
                showToast(msg);
            }
        }
    }

    /**
     * Posts the winner color and the stored game id to users/local-result. Only a 200 reply with
     * success false shows the server's error; other codes and exceptions are silent.
     */
    private class LocalResultTask extends AsyncTask<String, Void, Void> {

        private boolean error;
        private String msg;

        @Override
        protected Void doInBackground(String... params) {
            try {
                JSONObject body = new JSONObject().put("winner", params[0]).put("gameId", localGameId);
                RequestBody requestBody = RequestBody.create(JSON, body.toString());
                Request request = new Request.Builder()
                        .url(serverHome + "users/local-result")
                        .post(requestBody)
                        .build();
                Response response = okHttpAuthClient.newCall(request).execute();
                if (response.code() == 200) {
                    JSONObject res = new JSONObject(response.body().string());
                    // error stays false for non-200 replies, so those produce no toast.
                    error = !res.getBoolean("success");
                    if (error) {
                        msg = res.getString("error");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (error)
                showToast(msg);

        }
    }
}
