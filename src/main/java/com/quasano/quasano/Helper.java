/*
 * Holds app-wide static state: screen and board sizes filled in at startup, player colour data,
 * the shared socket.io connection, and a formatter for compact counts.
 */
package com.quasano.quasano;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;

public class Helper
{
    public static float screenWidth;
    public static float screenHeight;

    public static final String serverHome = "http://game-server.example/";
    public static final String googlePlayAddress = "https://play.google.com/store/apps/details?id=com.quasano.quasano";
    public static String[] colors = { "red", "green", "yellow", "blue" };
    public static int myColor;
    public static int myIndex;
    public static JSONArray oppData;

    public static float boardLength;
    public static float boardBoxLength;
    public static float boardInitGap;
    public static float boardXOffset;
    public static float boardYOffset;
    public static float[] boardRotations = { 0, -270, -180, -90 };

    public static Socket socket;
    /**
     * Opens a new socket to serverHome and emits the session under the si event, disconnecting any
     * existing socket first. If IO.socket throws, the error is printed and socket keeps its
     * previous value: null, or the old socket already disconnected.
     */
    public static void connectSocket(String session)
    {
        try
        {
            if (socket == null)
            {
                socket = IO.socket(Helper.serverHome);
                socket.connect();
                socket.emit("si", session);
            }
            else
            {
                socket.disconnect();
                socket = IO.socket(Helper.serverHome);
                socket.connect();
                socket.emit("si", session);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static char[] suffixes = new char[]{ 'k', 'm', 'b', 't'};
    /**
     * Below 1000 the integer part is returned. Otherwise n is cut to one decimal in thousands, and
     * the method recurses with the next suffix until the value is under 1000. Callers start with
     * iteration 0; for example, 1500 gives 1.5k, 12345 gives 12k and 1500000 gives 1.5m.
     */
    public static String coolFormat(double n, int iteration)
    {
        if (n < 1000)
        {
            return "" + (int)n;
        }

        double d = ((long) n / 100) / 10.0;
        boolean isRound = (d * 10) %10 == 0;
        return (d < 1000? //this determines the class, i.e. 'k', 'm' etc
                ((d > 99.9 || isRound || (!isRound && d > 9.99)? //this decides whether to trim the decimals
                        (int) d * 10 / 10 : d + "" // (int) d * 10 / 10 drops the decimal
                ) + "" + suffixes[iteration])
                : coolFormat(d, (iteration+1)));
    }
}
