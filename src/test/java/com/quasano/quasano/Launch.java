package com.quasano.quasano;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the app: {@code mvn -B test -Dtest=Launch [-Dlaunch.seconds=20]}. Prints each screen,
 * dialog and toast it reaches. Not a test: the plain {@code mvn -B test} does not run it.
 */
@RunWith(HostRunner.class)
public class Launch {

    @Test
    public void launch() {
        double seconds = Double.parseDouble(System.getProperty("launch.seconds", "20"));
        System.out.println("Starting AndroidLauncher at " + Host.WIDTH + "x" + Host.HEIGHT + " for " + seconds + " s");
        Host.start().runFor(seconds);
    }
}
