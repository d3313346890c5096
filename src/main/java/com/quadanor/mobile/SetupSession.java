package com.quadanor.mobile;

/**
 * The printer setup wizard's session, shared by its screens. It holds the printer selected for
 * setup; none (null) means the wizard starts with no printer chosen.
 */
public class SetupSession {
    private static SetupSession instance;

    private String selectedPrinter;

    public static synchronized SetupSession getInstance() {
        if (instance == null) {
            instance = new SetupSession();
        }
        return instance;
    }

    public void selectPrinter(String printer) {
        selectedPrinter = printer;
    }
}
