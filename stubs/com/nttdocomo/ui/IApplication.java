/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * the application. start and resume are the application's own; the arguments, source URL and
 * parameters are what the launcher was given; launch and terminate end the run and print what
 * was asked.
 */
package com.nttdocomo.ui;

import com.nttdocomo.io.ConnectorSchemes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class IApplication {
    static {
        ConnectorSchemes.register();
    }

    private static IApplication current;

    // Set by the launcher before it creates the application.
    static String[] launchArgs = new String[0];
    static String sourceURL;
    static final Map<String, String> parameters = new HashMap<String, String>();

    public IApplication() {
        current = this;
    }

    public static IApplication getCurrentApp() {
        return current;
    }

    public abstract void start();

    public void resume() {
    }

    public String[] getArgs() {
        return launchArgs.clone();
    }

    public String getSourceURL() {
        return sourceURL;
    }

    /** The ADF parameter of that name, null if the launcher was given none. */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** Ends this run to start what was asked (the game asks 2: version-up, 3: an application). */
    public void launch(int type, String[] args) {
        String what = type == 2 ? "version-up" : type == 3 ? "application" : "type " + type;
        System.out.println("launch " + what + " " + (args == null ? "" : Arrays.toString(args)));
        System.exit(0);
    }

    public void terminate() {
        System.out.println("terminate");
        System.exit(0);
    }
}
