/*
 * Runs callbacks after a delay counted in unpaused combat seconds. init stores the instance in the
 * engine's custom data, and the static schedule method finds it there to queue an action stamped
 * with an absolute millisecond time. advance adds each unpaused frame to the clock and runs every
 * action that is due, earliest first.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;
import java.util.PriorityQueue;

public class Moci_CombatActionPlugin extends BaseEveryFrameCombatPlugin {

    /**
     * Ordered by DelayedAction.compareTo on triggerTime, so peek returns the earliest pending
     * action.
     */
    private final PriorityQueue<DelayedAction> actionQueue = new PriorityQueue<>();
    private float currentTime; // 累计战斗时间（秒）

    @Override
    public void init(CombatEngineAPI engine) {
        engine.getCustomData().put("Moci_ActionPlugin", this);
        currentTime = 0f;
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if(engine.isPaused()) return;

        currentTime += amount;

        // 处理队列中到期的任务
        while (!actionQueue.isEmpty() && actionQueue.peek().triggerTime <= currentTime * 1000) {
            // An action queued with zero delay from inside a running action already passes the
            // loop test, so it runs in this same frame.
            DelayedAction action = actionQueue.poll();
            action.action.run(); // 执行动作

        }
    }

    // 添加延迟任务（单位：秒）
    public static void schedule(Runnable action, float delaySeconds) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        Moci_CombatActionPlugin instance = (Moci_CombatActionPlugin) engine
                .getCustomData()
                .get("Moci_ActionPlugin");
        if (instance != null) {
            // Example: a clock of 2.5 s plus a 0.3 s delay gives 2800, which runs on the first
            // frame the clock reaches 2.8. If no plugin is registered, the action is dropped
            // without notice.
            long triggerTime = (long) ((instance.currentTime + delaySeconds) * 1000); // 转换为毫秒
            instance.actionQueue.add(new DelayedAction(action, triggerTime));
        }
    }

    private static class DelayedAction implements Comparable<DelayedAction> {
        final Runnable action;
        final long triggerTime; // 毫秒

        DelayedAction(Runnable action, long triggerTime) {
            this.action = action;
            this.triggerTime = triggerTime;
        }

        @Override
        public int compareTo(DelayedAction other) {
            return Long.compare(this.triggerTime, other.triggerTime);
        }
    }

    public static boolean isProjectileRemoved(DamagingProjectileAPI proj) {
        // True once the projectile has dealt damage or has left play.
        return proj.didDamage() || !Global.getCombatEngine().isEntityInPlay(proj);
    }
}
