package de.velbefen.epaper.android.base.ui.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import de.velbefen.android.generic.util.Log;

/**
 * Generic WebChromeClient: writes the JavaScript console to the log. If you want to override
 * default behaviour make subclass
 */
public class BaseWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.debug(consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
        return true;
    }
}
