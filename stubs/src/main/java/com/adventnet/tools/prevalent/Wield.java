// Stand-in, written for this project, for the outside licence library: it always refuses. No key
// exists and nothing makes isBare() true; the start takes the code's own free-edition path.
package com.adventnet.tools.prevalent;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public void validateInvoke(String title, String home, boolean show, String dir, boolean web) {
    }

    public boolean isBare() {
        return false;
    }

    public String getUserType() {
        return null;
    }

    public String getCompanyName() {
        return null;
    }
}
