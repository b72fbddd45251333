/*
 * Gives a ship system a passive and an active jamming field, driven by a per-ship listener. The
 * script's unapply attaches one jammerListener per ship and adds a flat electronic-warfare bonus.
 * Each frame the listener zeroes the turn rate of hostile missiles within 800 units, or within
 * 3000 units while the system is active. While active, it also tags ships within 3000 units and
 * gives them a shipDebuff. That debuff cuts weapon range by hull size and scales damage from
 * sources that lack a matching jammer tag. The debuff removes itself once no jammer tag is left on
 * its ship.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class Moci_MissileJammerSystemScript extends BaseShipSystemScript {

	/**
	 * A ship carrying this tag gets no range penalty and no status line from shipDebuff, but its
	 * incoming damage is still scaled in modifyDamageTaken.
	 */
	public static final String playerSkillBanTag = "Moci_PlayerIgnoreJammer";
	/**
	 * While false, missiles with the same owner as the jammer ship are skipped and keep their turn
	 * rate.
	 */
	private static final boolean AFFECTS_SELF = false;      // 控制是否影响己方飞船
	private static final boolean ENABLE_FRIENDLY_FIRE_CONVERSION = false; // 控制是否启用误伤转换

	@Override
	public void apply(MutableShipStatsAPI stats, String id, ShipSystemStatsScript.State state, float effectLevel) {
		super.apply(stats, id, state, effectLevel);

	}

	/**
	 * Set per script instance, and only after a listener has actually been added.
	 */
	boolean init = false;

	@Override
	public void unapply(MutableShipStatsAPI stats, String id) {
		// 初始化监听器
		if (!init && stats.getEntity() instanceof ShipAPI) {
			ShipAPI ship = (ShipAPI) stats.getEntity();
			// The class check stops a second jammer listener from being attached when a ship
			// already has one, whatever this instance's init flag says.
			if (!ship.hasListenerOfClass(jammerListener.class)) {
				ship.addListener(new jammerListener(ship, id));
				init = true;
			}
		}

		// 总是应用基础效果（5%电子战增益）
		stats.getDynamic().getMod("electronic_warfare_flat").modifyFlat(id, 5f);
	}

	//实弹导弹干扰器及施加效果
	private static class jammerListener implements AdvanceableListener {
		final ShipAPI ship;
		float distOff;
		float distOn;
		final String id; // 这将作为标识符使用
		final String tag;

		private Random random = new Random();

		// 粒子效果常量
		private static final int PASSIVE_PARTICLE_COUNT = 2;
		private static final float PASSIVE_PARTICLE_SIZE_MIN = 8f;
		private static final float PASSIVE_PARTICLE_SIZE_MAX = 15f;
		private static final float PASSIVE_PARTICLE_DURATION_MIN = 0.3f;
		private static final float PASSIVE_PARTICLE_DURATION_MAX = 1f;
		private static final float PASSIVE_PARTICLE_BRIGHTNESS = 0.7f;

		private static final int ACTIVE_PARTICLE_COUNT = 5;
		private static final float ACTIVE_PARTICLE_SIZE_MIN = 20f;
		private static final float ACTIVE_PARTICLE_SIZE_MAX = 50f;
		private static final float ACTIVE_PARTICLE_DURATION_MIN = 0.8f;
		private static final float ACTIVE_PARTICLE_DURATION_MAX = 2.5f;
		private static final float ACTIVE_PARTICLE_BRIGHTNESS = 2f;

		private static final float PARTICLE_VELOCITY_MAX = 50f;

		private static final int PARTICLE_ALPHA_MIN = 50;
		private static final int PARTICLE_ALPHA_MAX = 200;

		// 粒子效果颜色定义 - 作为基础颜色
		private static final Color PASSIVE_PARTICLE_COLOR_BASE = new Color(255, 255, 255); // 白色基础
		private static final Color ACTIVE_PARTICLE_COLOR_RED_BASE = new Color(240, 255, 100); // 黄色基础
		private static final Color ACTIVE_PARTICLE_COLOR_GREEN_BASE = new Color(100, 255, 100); // 绿色基础
		private static final Color ACTIVE_PARTICLE_COLOR_BLUE_BASE = new Color(100, 255, 201); // 浅蓝色基础

		private jammerListener(ShipAPI ship, String id) {
			this.ship = ship;
			// 确保id唯一性，在传入的id后拼接舰船id
			this.id = id + ship.getId();
			// Stored squared, as 800² and 3000², so advance can compare them with getDistanceSq
			// without a square root.
			distOff = 800 * 800;
			distOn = 3000 * 3000;
			// shipDebuff looks for this prefix, so a debuffed ship stays penalised while any
			// jammer's tag remains on it.
			tag = "Moci_MissileJammer_" + ship.getId();
		}

		// 维护一个列表追踪受影响的船只，避免重复计算
		Set<ShipAPI> effectedShips = new HashSet<>();

		@Override
		public void advance(float amount) {
			boolean systemOn = ship.getSystem() != null && ship.getSystem().isActive();

			Iterator<Object> iter;
			float sq;
			if (systemOn) {
				// Active mode queries every object in a 6000-wide box, matching the 3000 radius,
				// so ships are found as well as missiles. Passive mode queries only the missile
				// grid in a 1600-wide box.
				iter = Global.getCombatEngine().getAllObjectGrid().getCheckIterator(ship.getLocation(), 6000, 6000);
				sq = distOn;
			} else {
				iter = Global.getCombatEngine().getMissileGrid().getCheckIterator(ship.getLocation(), 1600, 1600);
				sq = distOff;
			}

			// 更新已受影响的船只
			if (!effectedShips.isEmpty()) {
				// While active, only ships that have moved beyond the radius lose this jammer's
				// tag and leave the set. The others keep it without being applied again.
				if (systemOn) {
					Iterator<ShipAPI> shipIter = effectedShips.iterator();
					while (shipIter.hasNext()) {
						ShipAPI target = shipIter.next();
						if (target == ship) continue;//缓存的列表中也可能包含自身

						float distSq = Misc.getDistanceSq(ship.getLocation(), target.getLocation());
						if (distSq > sq) {
							unapply(target); // 只对超出范围的船只移除效果
							shipIter.remove();
							continue;
						}
					}
				} else {
					// 系统关闭时，移除所有效果
					for (ShipAPI target : effectedShips) {
						unapply(target);
					}
					effectedShips.clear();
				}
			}

			while (iter.hasNext()) {
				Object obj = iter.next();

				if (obj instanceof MissileAPI) {
					//处理导弹,禁用转向能力
					MissileAPI msl = (MissileAPI) obj;
					if (!AFFECTS_SELF && msl.getOwner() == ship.getOwner()) continue;

					float distSq = Misc.getDistanceSq(ship.getLocation(), msl.getLocation());
					// The grid box is square, so its corners reach past the radius. The exact
					// distance check trims them.
					if (distSq > sq) continue;

					// A multiplier of zero under this jammer's id leaves the missile unable to
					// turn. It is rewritten each frame while the missile is in range.
					msl.getEngineStats().getMaxTurnRate().modifyMult(id, 0f); // 使用id作为标识符
					continue;
				}

				// Ships are handled only while active. The passive iterator yields only missiles
				// anyway.
				if (obj instanceof ShipAPI && systemOn) {
					//处理范围内舰船，进行武器射程debuff
					ShipAPI target = (ShipAPI) obj;
					float distSq = Misc.getDistanceSq(ship.getLocation(), target.getLocation());

					// No owner check is made here, so friendly ships in range are tagged as well.
					boolean skipTarget = distSq > sq || effectedShips.contains(target);

					// 跳过自身
					if (target == ship) {
						skipTarget = true;
					}

					if (skipTarget) continue;//跳过自身和已经被影响的目标

					apply(target);

					// 标记该船只已被处理
					effectedShips.add(target);
				}
			}

			generateVisualEffects(amount, systemOn);
		}

		private void generateVisualEffects(float amount, boolean systemOn) {
			CombatEngineAPI engine = Global.getCombatEngine();
			if (engine == null) return;

			// 根据系统状态确定效果范围
			float range = systemOn ? (float) Math.sqrt(distOn) : (float) Math.sqrt(distOff);

			// 根据系统状态确定粒子参数
			int particleCount;
			float sizeMin, sizeMax;
			float durationMin, durationMax;
			float brightness;

			if (systemOn) {
				particleCount = ACTIVE_PARTICLE_COUNT;
				sizeMin = ACTIVE_PARTICLE_SIZE_MIN;
				sizeMax = ACTIVE_PARTICLE_SIZE_MAX;
				durationMin = ACTIVE_PARTICLE_DURATION_MIN;
				durationMax = ACTIVE_PARTICLE_DURATION_MAX;
				brightness = ACTIVE_PARTICLE_BRIGHTNESS;
			} else {
				particleCount = PASSIVE_PARTICLE_COUNT;
				sizeMin = PASSIVE_PARTICLE_SIZE_MIN;
				sizeMax = PASSIVE_PARTICLE_SIZE_MAX;
				durationMin = PASSIVE_PARTICLE_DURATION_MIN;
				durationMax = PASSIVE_PARTICLE_DURATION_MAX;
				brightness = PASSIVE_PARTICLE_BRIGHTNESS;
			}

			// 生成粒子
			for (int i = 0; i < particleCount; i++) {
				// 随机位置
				float angle = random.nextFloat() * 360f;
				// The distance is uniform along the radius, so particles cluster nearer the ship
				// than an even spread over the area would.
				float distance = random.nextFloat() * range;
				Vector2f particlePos = new Vector2f(
						ship.getLocation().x + (float) (Math.cos(Math.toRadians(angle)) * distance),
						ship.getLocation().y + (float) (Math.sin(Math.toRadians(angle)) * distance)
				);

				// 随机速度
				Vector2f velocity = new Vector2f(
						(random.nextFloat() - 0.5f) * PARTICLE_VELOCITY_MAX,
						(random.nextFloat() - 0.5f) * PARTICLE_VELOCITY_MAX
				);

				// 随机大小和持续时间
				float particleSize = sizeMin + random.nextFloat() * (sizeMax - sizeMin);
				float particleDuration = durationMin + random.nextFloat() * (durationMax - durationMin);

				// 随机透明度
				int randomAlpha = PARTICLE_ALPHA_MIN + random.nextInt(PARTICLE_ALPHA_MAX - PARTICLE_ALPHA_MIN + 1);

				// 选择颜色并应用随机透明度
				Color particleColor;
				if (systemOn) {
					// 激活状态三种颜色随机选择
					int colorChoice = random.nextInt(3);
					Color baseColor;
					switch (colorChoice) {
						case 0:
							baseColor = ACTIVE_PARTICLE_COLOR_RED_BASE;
							break;
						case 1:
							baseColor = ACTIVE_PARTICLE_COLOR_GREEN_BASE;
							break;
						default:
							baseColor = ACTIVE_PARTICLE_COLOR_BLUE_BASE;
							break;
					}
					// 应用随机透明度
					particleColor = new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), randomAlpha);
				} else {
					// 被动状态白色
					Color baseColor = PASSIVE_PARTICLE_COLOR_BASE;
					// 应用随机透明度
					particleColor = new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), randomAlpha);
				}

				// 生成粒子
				engine.addSmoothParticle(
						particlePos,
						velocity,
						particleSize,
						brightness,
						particleDuration,
						particleColor
				);
			}
		}

		private void apply(ShipAPI target) {
			if (!target.hasListenerOfClass(shipDebuff.class)) {

				// getSystem is non-null here, because apply is reached only when systemOn, which
				// required it.
				String iconSprite = ship.getSystem().getSpecAPI().getIconSpriteName();
				String systemName = ship.getSystem().getSpecAPI().getName();

				target.addListener(new shipDebuff(target, iconSprite, systemName));
			}
			// The tag is added even when the debuff listener already exists, so the target's
			// debuff stays alive while any jammer covers it.
			target.addTag(tag);
		}

		private void unapply(ShipAPI target) {
			// Only this jammer's tag is removed. The debuff itself is detached by
			// shipDebuff.advance.
			target.getTags().remove(tag);
		}


	}


	//根据舰船尺寸应用不同的武器射程惩罚
	private static class shipDebuff implements AdvanceableListener, DamageTakenModifier {
		final ShipAPI ship;

		Object key = new Object();
		final String spriteName;
		final String systemName;
		/**
		 * A fixed id shared by all jammers, so a target's range penalty is a single multiplier
		 * however many jammers tag it.
		 */
		final String id = "Moci_MissileJammerListener";

		private shipDebuff(ShipAPI ship, String spriteName, String systemName) {
			this.ship = ship;
			this.spriteName = spriteName;
			this.systemName = systemName;
			// 检测玩家技能tag，如果存在则不应用武器射程惩罚
			if (!ship.hasTag(playerSkillBanTag)) {
				apply();
			}
		}

		private void apply() {
			MutableShipStatsAPI stats = ship.getMutableStats();

			// 根据舰船尺寸获取武器射程乘数
			float rangeMultiplier = getRangeMultiplierByHullSize(ship.getHullSize());

			// 应用三种武器射程惩罚
			stats.getBallisticWeaponRangeBonus().modifyMult(id, rangeMultiplier);
			stats.getEnergyWeaponRangeBonus().modifyMult(id, rangeMultiplier);
			stats.getMissileWeaponRangeBonus().modifyMult(id, rangeMultiplier);
		}

		/**
		 * 根据舰船尺寸返回武器射程乘数
		 * 大型舰船惩罚更重，小型舰船惩罚更轻
		 */
		private float getRangeMultiplierByHullSize(ShipAPI.HullSize hullSize) {
			// For example, a capital ship keeps 50% of its range and a cruiser 55%. Destroyers,
			// frigates and any other size keep 60%.
			switch (hullSize) {
				case CAPITAL_SHIP:
					return 0.5F;
				case CRUISER:
					return 0.55F;
				case DESTROYER:
					return 0.6F;
				case FRIGATE:
					return 0.6F;
				default:
					return 0.6F; // 默认值
			}
		}

		private void unapply() {
			MutableShipStatsAPI stats = ship.getMutableStats();

			// 移除三种武器射程惩罚
			stats.getBallisticWeaponRangeBonus().unmodify(id);
			stats.getEnergyWeaponRangeBonus().unmodify(id);
			stats.getMissileWeaponRangeBonus().unmodify(id);
		}

		public void advance(float amount) {
			// 检测玩家技能tag，如果存在则跳过状态显示
			if (!ship.hasTag(playerSkillBanTag) && ship == Global.getCombatEngine().getPlayerShip()) {
				// 获取当前舰船的武器射程惩罚乘数
				float rangeMultiplier = getRangeMultiplierByHullSize(ship.getHullSize());
				// For a capital ship: (1 − 0.5) × 100 = 50, shown as a 50% reduction.
				int reductionPercent = (int) ((1.0F - rangeMultiplier) * 100.0F);

				// 显示动态的惩罚信息
				String statusText = "武器射程降低" + reductionPercent + "%";
				// The key object ties this status line to this debuff instance. It is refreshed
				// each frame only while the ship is the player's.
				Global.getCombatEngine().maintainStatusForPlayerShip(key, spriteName, systemName, statusText, true);
			}

			// Any tag with the jammer prefix, from any jammer, keeps the debuff alive. With none
			// left, the listener is removed and the three range multipliers are cleared.
			boolean done = true;
			for (String tag : ship.getTags()) {
				if (tag != null && tag.startsWith("Moci_MissileJammer_")) {
					done = false;
					break;
				}
			}
			if (done) {
				ship.removeListener(this);
				unapply();
			}
		}

		@Override
		public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
			// Only projectiles, which include missiles, and beams yield a source ship. Any other
			// param, or a null one, leaves damage unchanged.
			if (param != null) {	// 获取直接来源
				ShipAPI source = null;

				if (param instanceof DamagingProjectileAPI) {
					DamagingProjectileAPI p = (DamagingProjectileAPI) param;
					source = p.getSource();
				} else if (param instanceof BeamAPI) {
					BeamAPI p = (BeamAPI) param;
					source = p.getSource();
				}

				if (source != null) {
					boolean hasTag = false;
					for (String tag : source.getTags()) {
						// Damage is left alone only when the source carries the same jammer tag as
						// this ship, meaning both are inside one jammer's field.
						if (tag != null && tag.startsWith("Moci_MissileJammer_") && ship.hasTag(tag)) {
							hasTag = true;
							break;
						}
					}

					if (!hasTag) {
						// Otherwise damage is multiplied by 0.2, so 100 damage lands as 20. The
						// returned id names the modifier applied.
						damage.getModifier().modifyMult("Moci_MissileJammer", 0.2F);
						return "Moci_MissileJammer";
					}
					return null;
				}
			}
			return null;
		}
	}

}
