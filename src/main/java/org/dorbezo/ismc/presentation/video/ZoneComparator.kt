/*
 * Orders zones by ascending id, using the difference of the ids.
 */
package org.dorbezo.ismc.presentation.video

import app.panel.Zone

internal object ZoneComparator : Comparator<Zone> {
    override fun compare(z1: Zone, z2: Zone): Int {
        return z1.id - z2.id
    }
}
