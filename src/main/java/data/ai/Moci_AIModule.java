/*
 * Declares a per-frame advance hook and a forced re-evaluation call.
 */
package data.ai;

public interface Moci_AIModule {
    void advance(float amount);
    void forceEvaluateCircumstance();
}
