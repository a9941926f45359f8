/*
 * Callbacks that a layer sends to whoever owns it, one for each event the layer reports.
 */
package main;

import app.screen.Layer;

/**
 * Receives what a layer reports: a confirmed choice, a request to be removed, the menu key and
 * the back key.
 */
public interface Listener {
    void onResult(Layer layer);

    void onRemove(Layer layer);

    void onPush(Layer layer);

    void onPop(Layer layer);
}
