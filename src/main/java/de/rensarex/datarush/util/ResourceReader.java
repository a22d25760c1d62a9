package de.rensarex.datarush.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceReader {

    /**
     * Reads a raw resource as text with the platform default charset, ending every line with '\n'.
     * A read error returns null instead of partial text. The resource is closed either way.
     */
    public static String readRawResource(Context context, int id) {
        InputStream inputStream = context.getResources().openRawResource(id);
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);

        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buf.readLine()) != null)
                text.append(line).append('\n');
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the reader closes the resource stream under it.
            try {
                buf.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }

        return text.toString();
    }
}
