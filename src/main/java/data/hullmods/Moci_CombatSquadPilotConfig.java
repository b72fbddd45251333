/*
 * Reads and writes two boolean flags: whether the pilot system is on, and whether it uses dynamic
 * pilots or fixed officers. Each read first asks LunaLib through reflection when its settings
 * class can be loaded, then falls back to the sector's persistent data map, and finally to a
 * default of true. Writes follow the same order, stopping after a successful LunaLib write. The
 * class holds no state of its own: every value lives in LunaLib or in persistent data, and both
 * stores use the same key.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;

/**
 * CombatSquad机师系统配置管理类
 * 提供机师系统开关配置和设置管理功能
 * 支持LunaLib配置和持久化设置
 */
public class Moci_CombatSquadPilotConfig {

    // 配置项键名
    private static final String CONFIG_KEY_PILOT_SYSTEM_ENABLED = "moci_combatSquad_pilotSystemEnabled";
    /**
     * The same key names the entry in the LunaLib settings and in the persistent data map.
     */
    private static final String CONFIG_KEY_USE_DYNAMIC_PILOTS = "moci_combatSquad_useDynamicPilots";

    // 默认配置
    private static final boolean DEFAULT_PILOT_SYSTEM_ENABLED = true;
    /**
     * Both defaults are true; they are returned whenever no stored value can be read, and
     * resetToDefaults writes them back.
     */
    private static final boolean DEFAULT_USE_DYNAMIC_PILOTS = true;

    /**
     * 检查是否启用机师系统
     */
    public static boolean isPilotSystemEnabled() {
        try {
            // 优先使用LunaLib配置
            if (hasLunaLib()) {
                // While LunaLib is loadable its answer wins, so a value kept in persistent data is
                // ignored. getLunaLibSetting itself falls back to persistent data if the lookup
                // fails.
                return getLunaLibSetting(CONFIG_KEY_PILOT_SYSTEM_ENABLED, DEFAULT_PILOT_SYSTEM_ENABLED);
            }
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotConfig.class)
                    .warn("无法获取LunaLib配置，使用默认设置: " + e.getMessage());
        }

        // 使用持久化设置作为备选方案
        return getPersistentSetting(CONFIG_KEY_PILOT_SYSTEM_ENABLED, DEFAULT_PILOT_SYSTEM_ENABLED);
    }

    /**
     * 检查是否使用动态机师系统（类似wingcom）
     */
    public static boolean useDynamicPilots() {
        try {
            // 优先使用LunaLib配置
            if (hasLunaLib()) {
                return getLunaLibSetting(CONFIG_KEY_USE_DYNAMIC_PILOTS, DEFAULT_USE_DYNAMIC_PILOTS);
            }
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotConfig.class)
                    .warn("无法获取LunaLib配置，使用默认设置: " + e.getMessage());
        }

        // 使用持久化设置作为备选方案
        return getPersistentSetting(CONFIG_KEY_USE_DYNAMIC_PILOTS, DEFAULT_USE_DYNAMIC_PILOTS);
    }

    /**
     * 设置机师系统开关
     */
    public static void setPilotSystemEnabled(boolean enabled) {
        try {
            // 尝试更新LunaLib配置
            if (hasLunaLib()) {
                // setLunaLibSetting rethrows any failure as a RuntimeException. The catch below
                // takes it, so a failed LunaLib write falls through to the persistent write.
                setLunaLibSetting(CONFIG_KEY_PILOT_SYSTEM_ENABLED, enabled);
                Global.getLogger(Moci_CombatSquadPilotConfig.class)
                        .info("通过LunaLib更新机师系统状态: " + (enabled ? "启用" : "禁用"));
                // Returning here skips the persistent write, so persistent data keeps its older
                // value. If LunaLib later becomes unavailable, reads return that older value or
                // the default.
                return;
            }
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotConfig.class)
                    .warn("无法更新LunaLib配置: " + e.getMessage());
        }

        // 使用持久化设置作为备选方案
        setPersistentSetting(CONFIG_KEY_PILOT_SYSTEM_ENABLED, enabled);
        Global.getLogger(Moci_CombatSquadPilotConfig.class)
                .info("机师系统状态已更新: " + (enabled ? "启用" : "禁用"));
    }

    /**
     * 设置机师模式（动态机师 vs 固定军官）
     */
    public static void setUseDynamicPilots(boolean useDynamic) {
        try {
            // 尝试更新LunaLib配置
            if (hasLunaLib()) {
                setLunaLibSetting(CONFIG_KEY_USE_DYNAMIC_PILOTS, useDynamic);
                Global.getLogger(Moci_CombatSquadPilotConfig.class)
                        .info("通过LunaLib更新机师模式: " + (useDynamic ? "动态机师" : "固定军官"));
                return;
            }
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotConfig.class)
                    .warn("无法更新LunaLib配置: " + e.getMessage());
        }

        // 使用持久化设置作为备选方案
        setPersistentSetting(CONFIG_KEY_USE_DYNAMIC_PILOTS, useDynamic);
        Global.getLogger(Moci_CombatSquadPilotConfig.class)
                .info("机师模式已更新: " + (useDynamic ? "动态机师" : "固定军官"));
    }

    /**
     * 检查是否可以使用LunaLib
     */
    private static boolean hasLunaLib() {
        try {
            // The library is only probed by class name, so this class compiles and loads without
            // LunaLib present. A missing class gives false instead of an error.
            Class.forName("lunalib.lunaSettings.LunaSettings");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 通过LunaLib获取设置
     */
    private static boolean getLunaLibSetting(String key, boolean defaultValue) {
        try {
            Class<?> lunaSettings = Class.forName("lunalib.lunaSettings.LunaSettings");
            // getInstance is static, so it is invoked with a null receiver.
            Object instance = lunaSettings.getMethod("getInstance").invoke(null);
            // Reads the flag under the mod id "moci". A null result makes the unboxing throw
            // inside this try, which sends the read to the persistent fallback.
            return (Boolean) lunaSettings.getMethod("getBoolean", String.class, String.class)
                    .invoke(instance, "moci", key);
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotConfig.class)
                    .debug("LunaLib设置获取失败，使用持久化设置: " + e.getMessage());
            return getPersistentSetting(key, defaultValue);
        }
    }

    /**
     * 通过LunaLib设置设置
     */
    private static void setLunaLibSetting(String key, boolean value) {
        try {
            Class<?> lunaSettings = Class.forName("lunalib.lunaSettings.LunaSettings");
            Object instance = lunaSettings.getMethod("getInstance").invoke(null);
            // The method is looked up with a Boolean.class parameter, and the primitive value is
            // boxed to match when invoke is called.
            lunaSettings.getMethod("setBoolean", String.class, String.class, Boolean.class)
                    .invoke(instance, "moci", key, value);
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotConfig.class)
                    .warn("LunaLib设置更新失败: " + e.getMessage());
            // Rethrowing lets the public setter see the failure and write to persistent data
            // instead.
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取持久化设置
     */
    private static boolean getPersistentSetting(String key, boolean defaultValue) {
        try {
            // When no sector is loaded, such as outside a campaign, reads return the default.
            if (Global.getSector() == null || Global.getSector().getPersistentData() == null) {
                return defaultValue;
            }

            Object value = Global.getSector().getPersistentData().get(key);
            // A missing entry (null) or a value of another type fails instanceof and falls to the
            // default. For example, a stored string "false" still reads as true.
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotConfig.class)
                    .debug("持久化设置获取失败: " + e.getMessage());
        }

        return defaultValue;
    }

    /**
     * 设置持久化设置
     */
    private static void setPersistentSetting(String key, boolean value) {
        try {
            // Without a sector the write is dropped without a warning, and later reads return the
            // default.
            if (Global.getSector() != null && Global.getSector().getPersistentData() != null) {
                Global.getSector().getPersistentData().put(key, value);
            }
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotConfig.class)
                    .warn("持久化设置更新失败: " + e.getMessage());
        }
    }

    /**
     * 获取当前系统模式描述
     */
    public static String getSystemModeDescription() {
        // When the system is disabled, that result comes first and the dynamic flag is never read.
        if (!isPilotSystemEnabled()) {
            return "机师系统已禁用";
        }

        if (useDynamicPilots()) {
            return "动态机师模式 (类似wingcom)";
        } else {
            return "固定军官模式 (传统CombatSquad)";
        }
    }

    /**
     * 重置为默认配置
     */
    public static void resetToDefaults() {
        // Each setter makes its own LunaLib-or-persistent choice, so the two defaults may end up
        // in different stores if LunaLib fails for only one of them.
        setPilotSystemEnabled(DEFAULT_PILOT_SYSTEM_ENABLED);
        setUseDynamicPilots(DEFAULT_USE_DYNAMIC_PILOTS);

        Global.getLogger(Moci_CombatSquadPilotConfig.class)
                .info("机师系统配置已重置为默认值");
    }

    /**
     * 验证配置有效性
     */
    public static boolean isConfigurationValid() {
        // The getters catch their own read failures internally. This method returns false only
        // when an exception gets past those fallbacks.
        try {
            // 检查配置是否可以正常读取
            isPilotSystemEnabled();
            useDynamicPilots();
            return true;
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotConfig.class)
                    .error("配置验证失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 获取调试信息
     */
    public static String getDebugInfo() {
        // Each line reads the settings again. The mode description and the validity check call the
        // getters once more, so the LunaLib lookup runs several times per report.
        StringBuilder info = new StringBuilder();
        info.append("=== CombatSquad机师系统配置 ===\n");
        info.append("LunaLib可用: ").append(hasLunaLib()).append("\n");
        info.append("机师系统启用: ").append(isPilotSystemEnabled()).append("\n");
        info.append("使用动态机师: ").append(useDynamicPilots()).append("\n");
        info.append("系统模式: ").append(getSystemModeDescription()).append("\n");
        info.append("配置有效性: ").append(isConfigurationValid()).append("\n");
        return info.toString();
    }
}
