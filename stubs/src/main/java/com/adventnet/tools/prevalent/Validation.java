// Stand-in, written for this project, for the outside licence library's validation: it always
// refuses, so no licence file is ever copied.
package com.adventnet.tools.prevalent;

public class Validation {

    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() {
        return INSTANCE;
    }

    public boolean doValidation(String home, String user, String licenceFile, boolean show) {
        return false;
    }

    public void copyLicenseFile(String home, String licenceFile) {
    }
}
