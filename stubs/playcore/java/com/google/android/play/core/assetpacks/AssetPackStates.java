// Stand-in for Play Asset Delivery (Play Core), which no registry serves: the states asked for, by pack name.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public final class AssetPackStates
{
    private final Map<String, AssetPackState> m_states;

    AssetPackStates(Map<String, AssetPackState> states)
    {
        m_states = states;
    }

    public Map<String, AssetPackState> packStates()
    {
        return m_states;
    }
}
