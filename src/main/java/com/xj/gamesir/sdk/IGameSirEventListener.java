package com.xj.gamesir.sdk;

/**
 * Implemented by the game: everything the library turns pad input and connection changes into.
 */
public interface IGameSirEventListener {
    void onGamesirButtonEvent(ButtonEvent event);

    void onGamesirAxisEvent(AxisEvent event);

    void onGamesirCompositeButtonEvent(CompositeButtonEvent event);

    void onGamesirStateEvent(StateEvent event);
}
