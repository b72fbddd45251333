// Stand-in for Starsector's ListenerManagerAPI: the sector's typed listeners.
package com.fs.starfarer.api.campaign.listeners;

public interface ListenerManagerAPI {
    void addListener(Object listener, boolean isTransient);
    boolean hasListenerOfClass(Class<?> c);
}
