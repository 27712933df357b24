package com.jrummyapps.android.radiant.activity;

import com.jrummyapps.android.radiant.Radiant;

/**
 * An activity themed by Radiant.
 */
public interface BaseRadiantActivity {

    /**
     * Lets shared code reach an activity's Radiant without knowing its base class.
     */
    Radiant getRadiant();
}
