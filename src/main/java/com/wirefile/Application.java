/*
 * The MIDlet the phone starts. It only hands the life-cycle calls on to the AppController, which
 * builds and runs every screen.
 */
package com.wirefile;

import javax.microedition.midlet.MIDlet;

import unnamed.AppController;

public final class Application extends MIDlet {
    private AppController controller;

    public Application() {
        controller = new AppController(this);
    }

    protected final void startApp() {
        controller.startApp();
    }

    protected final void pauseApp() {
        controller.onPause();
    }

    protected final void destroyApp(boolean unconditional) {
        AppController.logDestroyed();
    }
}
