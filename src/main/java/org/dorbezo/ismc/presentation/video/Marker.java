package org.dorbezo.ismc.presentation.video;

/**
 * Declares no members, and T is not used here.
 */
public interface Marker <T>{
}
