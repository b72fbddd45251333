// Stand-in for Starsector's ApplyDamageResultAPI: what one hit did.
package com.fs.starfarer.api.combat.listeners;

public interface ApplyDamageResultAPI {
}
