/*
 * An Animation subclass that adds nothing and keeps Animation's inherited behaviour.
 */
package org.dorbezo.ismc.presentation;

import android.view.animation.Animation;

public final class NoOpAnimation extends Animation {
}
