package org.taltero.pseudo.ui.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a password, without echo when a console is attached to System.in.
 */
public final class PasswordReader {

    private PasswordReader() { }

    /**
     * Prints the prompt and reads one line, never more than that line.
     * 
     * @param in the stream to read from
     * @param prompt the text to print before reading
     * @return the line without its line end, or null at the end of the input
     * @throws IOException if the stream cannot be read
     */
    public static char[] getPassword(InputStream in, String prompt) throws IOException {
        Console console = System.console();
        if (in == System.in && console != null) {
            return console.readPassword("%s", prompt);
        }
        System.out.print(prompt);
        System.out.flush();

        // Byte by byte, so that nothing after the line end is taken from the stream
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String password = line.toString();
        if (password.endsWith("\r")) {
            password = password.substring(0, password.length() - 1);
        }
        return password.toCharArray();
    }
}
