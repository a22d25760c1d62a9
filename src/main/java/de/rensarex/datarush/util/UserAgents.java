/*
 * Holds a fixed pair of browser user-agent strings and returns one of them at random.
 */
package de.rensarex.datarush.util;

import java.util.Random;

public class UserAgents {

    private static String[] userAgents = {
            "AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile",
            "Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36"
    };

    public static String pickRandom() {
        // A new Random is made on each call; nextInt(2) yields index 0 or 1 with equal chance.
        int randomNumber = (new Random()).nextInt(userAgents.length);
        return userAgents[randomNumber];
    }
}
