/*
 * Builds an actor named by the given name whose animation is a copy of the shared animation found
 * for that name, or null when none is found.
 */
package ui;

import anim.Animation;
import game.data.Actor;
import game.data.GameData;

/**
 * A one-off effect drawn from the animation of its name.
 */
public class SpriteEffect extends Actor {
    public SpriteEffect(String name) {
        this.name = name;
        Animation shared = GameData.resolveAnimation(name, null);
        animation = shared == null ? null : shared.copy();
    }
}
