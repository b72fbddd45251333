/*
 * A hull mod that rewrites the weapon type and size of a ship's weapon slots. It does nothing
 * while the "pa_random_starsector" mod is enabled. Before each ship is created it resolves a
 * permanent id for the variant, from a variant tag, from a member-to-id index kept in sector
 * persistent data, or by generating a new one. It then either reapplies the slot changes stored
 * under that id or rolls new ones with a Random seeded from the id. Every edit goes to a
 * reflectively cloned hull spec that replaces the variant's spec. Saved entries carry timestamps
 * that the static cleanup uses to drop data older than 30 days.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponType;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Moci_Pa_SlotRandomizer extends BaseHullMod {
    private static final String HULL_MOD_ID = "Moci_pyrejudge_slot_randomizer";
    /**
     * Key in sector persistent data for the map from permanent id to ShipSlotData, read and lazily
     * created by getGlobalSlotData.
     */
    private static final String GLOBAL_DATA_KEY = "Pa__slot_data";
    /**
     * Key for one map holding two kinds of entries: permanent id to a ship info map, and
     * "member_to_uuid_" plus member-based id to a permanent id String.
     */
    private static final String UUID_MAPPING_KEY = "Pa__uuid_mapping";
    /**
     * The text after this prefix in a variant tag is read back as the permanent id, and the first
     * matching tag wins.
     */
    private static final String PERMANENT_ID_TAG = "Pa__permanent_id_"; // UUID存储标签前缀

    // 固定的武器类型和大小数组
    private static final List<WeaponType> AVAILABLE_WEAPON_TYPES = Arrays.asList(
            WeaponType.BALLISTIC,
            WeaponType.ENERGY,
            WeaponType.MISSILE,
            WeaponType.SYNERGY,
            WeaponType.HYBRID,
            WeaponType.COMPOSITE,
            WeaponType.UNIVERSAL
    );

    /**
     * The full size pool, used only when the variant id carries the "randomsizeall" marker.
     */
    private static final List<WeaponSize> AVAILABLE_WEAPON_SIZES = Arrays.asList(
            WeaponSize.SMALL,
            WeaponSize.MEDIUM,
            WeaponSize.LARGE
    );

    /**
     * shouldExcludeSlot compares these against slot.getWeaponType().toString(), alongside the
     * slot's own flags.
     */
    private static final Set<String> DEFAULT_EXCLUDED_SLOT_TYPES = new HashSet<>(Arrays.asList(
            WeaponType.SYSTEM.toString(),
            WeaponType.BUILT_IN.toString(),
            WeaponType.DECORATIVE.toString(),
            WeaponType.LAUNCH_BAY.toString(),
            WeaponType.STATION_MODULE.toString()
    ));

    // 槽位修改记录
    public static class SlotModification {
        /**
         * The original values are recorded, but applyStoredSlotConfiguration reads only newType
         * and newSize when it reapplies.
         */
        public final WeaponType originalType;
        public final WeaponSize originalSize;
        public final WeaponType newType;
        public final WeaponSize newSize;

        public SlotModification(WeaponType originalType, WeaponSize originalSize,
                                WeaponType newType, WeaponSize newSize) {
            this.originalType = originalType;
            this.originalSize = originalSize;
            this.newType = newType;
            this.newSize = newSize;
        }

        /**
         * Produces a string such as "BALLISTIC:SMALL>ENERGY:MEDIUM", which is the exact shape
         * deserialize splits on '>' and then on ':'.
         */
        public String serialize() {
            return originalType + ":" + originalSize + ">" + newType + ":" + newSize;
        }

        public static SlotModification deserialize(String data) {
            // Any malformed input, such as a missing '>', an unknown enum name or null, throws and
            // is caught, so callers get null.
            try {
                String[] parts = data.split(">");
                String[] originalParts = parts[0].split(":");
                String[] newParts = parts[1].split(":");

                return new SlotModification(
                        WeaponType.valueOf(originalParts[0]),
                        WeaponSize.valueOf(originalParts[1]),
                        WeaponType.valueOf(newParts[0]),
                        WeaponSize.valueOf(newParts[1])
                );
            } catch (Exception e) {
                return null;
            }
        }
    }

    // 船只槽位数据
    public static class ShipSlotData {
        /**
         * Same string as the key this entry is stored under in the global slot map.
         */
        public String permanentId;
        /**
         * Maps slot id to its change; an empty map makes applyStoredSlotConfiguration report
         * failure, which forces a fresh roll.
         */
        public Map<String, SlotModification> modifications;
        /**
         * applyEffectsBeforeShipCreation reuses an entry only when this is true.
         */
        public boolean isRandomized;
        /**
         * Holds the type+size concatenation from getVariantConfigHash taken right after a reapply;
         * a match with the current spec means the layout is already in place.
         */
        public String lastAppliedHash; // 用于验证一致性
        /**
         * updateShipSlotData refreshes this on every save and reapply, and cleanupExpiredData
         * drops the entry once it is more than 30 days old.
         */
        public long timestamp; // 创建时间戳
        public String memberId; // 关联的FleetMember ID（如果存在）
        /**
         * Shown in the tooltip, with "未知" used when it is null.
         */
        public String hullId;   // 船体ID
        public String variantId; // 变体ID

        public ShipSlotData(String permanentId) {
            this.permanentId = permanentId;
            this.modifications = new HashMap<>();
            this.isRandomized = false;
            this.lastAppliedHash = null;
            this.timestamp = System.currentTimeMillis();
            this.memberId = null;
            this.hullId = null;
            this.variantId = null;
        }
    }

    // 获取全局槽位数据
    private static Map<String, ShipSlotData> getGlobalSlotData() {
        // The map lives in the sector's persistent data; on the first call it is created and
        // registered, so later puts land in the stored map.
        Map<String, Object> globalData = Global.getSector().getPersistentData();
        @SuppressWarnings("unchecked")
        Map<String, ShipSlotData> slotData = (Map<String, ShipSlotData>) globalData.get(GLOBAL_DATA_KEY);

        if (slotData == null) {
            slotData = new HashMap<>();
            globalData.put(GLOBAL_DATA_KEY, slotData);
        }

        return slotData;
    }

    // 获取UUID映射数据（存储在globalData中）
    private static Map<String, Object> getUuidMappingData() {
        // Same lazy create-and-register pattern as getGlobalSlotData, but for the mixed id
        // mapping.
        Map<String, Object> globalData = Global.getSector().getPersistentData();
        @SuppressWarnings("unchecked")
        Map<String, Object> uuidMapping = (Map<String, Object>) globalData.get(UUID_MAPPING_KEY);

        if (uuidMapping == null) {
            uuidMapping = new HashMap<>();
            globalData.put(UUID_MAPPING_KEY, uuidMapping);
        }

        return uuidMapping;
    }

    /**
     * 生成稳定的、基于内容的永久ID（UUID）
     * 优先级：1. 从variant标签获取 2. 从全局数据匹配 3. 基于内容生成新UUID
     */
    private String generateStablePermanentId(ShipVariantAPI variant) {
        // A null variant gets a one-off nanoTime id, so no stored data ever matches it and nothing
        // is saved for it.
        if (variant == null) {
            return "unknown_" + System.nanoTime();
        }

        // 1. 首先检查variant中是否有存储的永久UUID标签
        String existingUuidFromTag = null;
        // Tags that are not Strings are skipped, and the loop stops at the first tag with the
        // prefix.
        for (Object tagObj : variant.getTags()) {
            if (!(tagObj instanceof String)) {
                continue;
            }
            String tag = (String) tagObj;
            if (tag.startsWith(PERMANENT_ID_TAG)) {
                existingUuidFromTag = tag.substring(PERMANENT_ID_TAG.length());
                break;
            }
        }

        // 2. 检查是否是舰船库中的舰船（有FleetMember ID）
        String memberBasedId = null;
        // The member-based id exists only when the op-cost stats expose a fleet member with a
        // non-empty id; otherwise the lookup at the next step returns null.
        MutableShipStatsAPI stats = variant.getStatsForOpCosts();
        if (stats != null && stats.getFleetMember() != null) {
            String fleetMemberId = stats.getFleetMember().getId();
            if (fleetMemberId != null && !fleetMemberId.isEmpty()) {
                memberBasedId = "pyrejudge_" + fleetMemberId;
            }
        }

        // 3. 从全局数据中查找匹配的UUID
        String existingUuidFromData = getUuidFromPersistentData(memberBasedId);

        // 4. 验证并协调UUID（确保一致性）
        String validatedUuid = validateAndReconcileUuid(variant, existingUuidFromTag, existingUuidFromData, memberBasedId);

        if (validatedUuid != null) {
            // 更新全局映射中的数据
            updateUuidMappingInPersistentData(variant, validatedUuid, memberBasedId);
            return validatedUuid;
        }

        // 5. 如果没有现有UUID，生成新的稳定UUID并存储
        String newUuid = generateNewStableUuid(variant, memberBasedId);

        // 保存到全局数据映射
        saveUuidToPersistentData(variant, newUuid, memberBasedId);

        // 存储到variant标签（永久保存）
        variant.addTag(PERMANENT_ID_TAG + newUuid);

        return newUuid;
    }

    /**
     * 验证和协调UUID（确保标签和数据一致）
     */
    private String validateAndReconcileUuid(ShipVariantAPI variant, String tagUuid, String dataUuid, String memberBasedId) {
        // 情况1：两者都存在且一致 - 直接返回
        if (tagUuid != null && tagUuid.equals(dataUuid)) {
            // The tag and the mapping agree, so nothing needs writing.
            return tagUuid;
        }

        // 情况2：只有标签有UUID - 同步到全局数据
        if (tagUuid != null && dataUuid == null) {
            // Only the tag has an id, for example when the ship has no member or the mapping entry
            // is gone, so the id is written into the mapping.
            saveUuidToPersistentData(variant, tagUuid, memberBasedId);
            return tagUuid;
        }

        // 情况3：只有全局数据有UUID - 同步到variant标签
        if (tagUuid == null && dataUuid != null) {
            // The mapping knows the member but the variant lacks the tag, so the tag is restored
            // from the mapping.
            variant.addTag(PERMANENT_ID_TAG + dataUuid);
            return dataUuid;
        }

        // 情况4：两者存在但不一致 - 以标签为准，更新全局数据
        if (tagUuid != null && dataUuid != null && !tagUuid.equals(dataUuid)) {
            // The tag wins on conflict, and the member index is repointed to the tag's id.
            saveUuidToPersistentData(variant, tagUuid, memberBasedId);
            return tagUuid;
        }

        // 情况5：两者都不存在 - 需要生成新的
        return null;
    }

    /**
     * 生成新的稳定UUID
     * 基于：船体ID + 变体ID + 特征信息，冲突时追加唯一后缀
     */
    private String generateNewStableUuid(ShipVariantAPI variant, String memberBasedId) {
        // 获取船体ID（去掉_default_D后缀）
        String hullId = variant.getHullSpec().getHullId();
        // Strips the "_default_D" suffix, so "foo_default_D" becomes "foo", while other ids pass
        // through unchanged.
        String trueHullId = hullId.endsWith("_default_D") ?
                hullId.substring(0, hullId.length() - "_default_D".length()) : hullId;

        // 获取变体ID
        String variantId = variant.getHullVariantId();

        // 构建基础ID
        String stableId;
        // For a member-backed ship the id is hull_variant_pyrejudge_<memberId>, which is unique
        // per member; other ships fall back to a content hash shared by identical configurations.
        if (memberBasedId != null && !memberBasedId.isEmpty()) {
            // 舰船库舰船：使用member ID
            stableId = trueHullId + "_" + variantId + "_" + memberBasedId;
        } else {
            // 非舰船库舰船：使用特征哈希
            String contentHash = generateContentBasedId(variant);
            stableId = trueHullId + "_" + variantId + "_" + contentHash;
        }

        // 添加唯一标识符（防止冲突）
        String finalUuid = stableId;
        int counter = 0;
        // On a collision it tries stableId_<counter>_<4 hex chars of a random UUID>, checking each
        // candidate. After the 100th candidate also collides, counter reaches 101 and the
        // unchecked nanoTime form is used.
        while (isUuidExistsInPersistentData(finalUuid)) {
            counter++;
            // 使用随机字符串增加唯一性
            String randomSuffix = UUID.randomUUID().toString().replace("-", "").substring(0, 4);
            finalUuid = stableId + "_" + counter + "_" + randomSuffix;
            if (counter > 100) {
                // 防止无限循环，最后手段
                finalUuid = stableId + "_" + System.nanoTime();
                break;
            }
        }

        return finalUuid;
    }

    /**
     * 生成基于内容的ID（用于非舰船库舰船）
     * 基于：船体ID + 变体ID + 改装模块数量 + 已装配武器槽位数量
     * 注意：这里故意不包含任何时间戳，确保同一配置总是生成相同ID
     */
    private String generateContentBasedId(ShipVariantAPI variant) {
        // Builds a string such as "foo_fooVariant_mods_3_weapons_12" and hashes it. Two ships with
        // the same hull, variant, hull mod count and fitted slot count get the same value, which
        // is why the caller checks for collisions.
        StringBuilder content = new StringBuilder();

        // 1. 船体信息
        String hullId = variant.getHullSpec().getHullId();
        String trueHullId = hullId.endsWith("_default_D") ?
                hullId.substring(0, hullId.length() - "_default_D".length()) : hullId;
        content.append(trueHullId).append("_").append(variant.getHullVariantId());

        // 2. 改装模块数量
        if (variant.getHullMods() != null) {
            content.append("_mods_").append(variant.getHullMods().size());
        }

        // 3. 武器槽位数量（作为特征）
        if (variant.getFittedWeaponSlots() != null) {
            content.append("_weapons_").append(variant.getFittedWeaponSlots().size());
        }

        // 4. 生成哈希（但无时间戳）
        int hashCode = content.toString().hashCode();
        return "content_" + Math.abs(hashCode);
    }

    /**
     * 保存UUID到全局数据
     */
    private void saveUuidToPersistentData(ShipVariantAPI variant, String uuid, String memberBasedId) {
        // Records hull, variant, member id and a timestamp under the id; cleanupExpiredData reads
        // that timestamp. Exceptions are swallowed, so the caller still returns the id even if
        // nothing was recorded.
        try {
            Map<String, Object> uuidMapping = getUuidMappingData();

            // 计算真实船体ID（去掉_default_D）
            String hullId = variant.getHullSpec().getHullId();
            String trueHullId = hullId.endsWith("_default_D") ?
                    hullId.substring(0, hullId.length() - "_default_D".length()) : hullId;

            Map<String, Object> shipInfo = new HashMap<>();
            shipInfo.put("hullId", hullId);
            shipInfo.put("trueHullId", trueHullId);
            shipInfo.put("variantId", variant.getHullVariantId());
            shipInfo.put("memberBasedId", memberBasedId);
            shipInfo.put("timestamp", System.currentTimeMillis());

            uuidMapping.put(uuid, shipInfo);

            // 同时建立member ID到UUID的映射
            if (memberBasedId != null) {
                // This reverse entry is what getUuidFromPersistentData looks up on the next call
                // for the same member.
                uuidMapping.put("member_to_uuid_" + memberBasedId, uuid);
            }

            // 更新到globalData
            Global.getSector().getPersistentData().put(UUID_MAPPING_KEY, uuidMapping);

        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 从全局数据中获取UUID
     */
    private String getUuidFromPersistentData(String memberBasedId) {
        try {
            // Ships without a member can never be found here and depend on the variant tag alone.
            if (memberBasedId == null) {
                return null;
            }

            Map<String, Object> uuidMapping = getUuidMappingData();

            // 通过member ID查找
            Object uuidObj = uuidMapping.get("member_to_uuid_" + memberBasedId);
            // An absent key or a non-String value both count as not found.
            if (!(uuidObj instanceof String)) {
                return null;
            }
            return (String) uuidObj;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 检查UUID是否已存在于全局数据
     */
    private boolean isUuidExistsInPersistentData(String uuid) {
        try {
            Map<String, Object> uuidMapping = getUuidMappingData();
            // The map also holds the "member_to_uuid_" keys, so those share the key space that is
            // checked.
            return uuidMapping.containsKey(uuid);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 更新UUID映射数据
     */
    private void updateUuidMappingInPersistentData(ShipVariantAPI variant, String uuid, String memberBasedId) {
        // Only a change in the true hull id or the variant id triggers a rewrite. The rewrite sets
        // "lastUpdated" and leaves "timestamp", which cleanupExpiredData reads, at its first-saved
        // value.
        try {
            Map<String, Object> uuidMapping = getUuidMappingData();

            Object existingInfoObj = uuidMapping.get(uuid);
            if (existingInfoObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> existingInfo = (Map<String, Object>) existingInfoObj;

                // 检查船体或变体信息是否有变化
                String currentHullId = variant.getHullSpec().getHullId();
                String currentTrueHullId = currentHullId.endsWith("_default_D") ?
                        currentHullId.substring(0, currentHullId.length() - "_default_D".length()) : currentHullId;
                String currentVariantId = variant.getHullVariantId();

                String savedHullId = (String) existingInfo.get("hullId");
                String savedTrueHullId = (String) existingInfo.get("trueHullId");
                // Entries saved without "trueHullId" have it derived from "hullId", so a missing
                // key alone does not force a rewrite.
                if (savedTrueHullId == null && savedHullId != null) {
                    // 兼容旧数据
                    savedTrueHullId = savedHullId.endsWith("_default_D") ?
                            savedHullId.substring(0, savedHullId.length() - "_default_D".length()) : savedHullId;
                }
                String savedVariantId = (String) existingInfo.get("variantId");

                // 如果信息有变化，更新
                boolean needsUpdate = false;
                if (!Objects.equals(currentTrueHullId, savedTrueHullId)) {
                    needsUpdate = true;
                }
                if (!Objects.equals(currentVariantId, savedVariantId)) {
                    needsUpdate = true;
                }

                if (needsUpdate) {
                    existingInfo.put("hullId", currentHullId);
                    existingInfo.put("trueHullId", currentTrueHullId);
                    existingInfo.put("variantId", currentVariantId);
                    existingInfo.put("memberBasedId", memberBasedId);
                    existingInfo.put("lastUpdated", System.currentTimeMillis());

                    // 更新member映射
                    if (memberBasedId != null) {
                        uuidMapping.put("member_to_uuid_" + memberBasedId, uuid);
                    }

                    Global.getSector().getPersistentData().put(UUID_MAPPING_KEY, uuidMapping);
                }
            } else {
                // 如果数据不存在，保存新的
                saveUuidToPersistentData(variant, uuid, memberBasedId);
            }

        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 获取船只永久ID
     */
    @Deprecated
    private String getShipPermanentId(ShipVariantAPI variant) {
        return generateStablePermanentId(variant);
    }

    /**
     * 获取船只永久ID（通过ShipAPI）
     */
    @Deprecated
    private String getShipPermanentIdFromShip(ShipAPI ship) {
        // A null ship or variant gets a one-off id that matches no stored data. Otherwise
        // resolving the id can add a tag and write mapping entries as a side effect.
        if (ship == null || ship.getVariant() == null) {
            return "unknown_" + System.nanoTime();
        }

        return generateStablePermanentId(ship.getVariant());
    }

    /**
     * Order of steps: skip while the other mod is enabled, resolve the id, and leave the spec
     * alone when it already matches the last applied layout. Otherwise reapply the stored layout,
     * and if there is no usable record, roll a new one.
     */
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 如果 "pa_random_starsector" mod被启用，则不执行任何操作
        if (Global.getSettings().getModManager().isModEnabled("pa_random_starsector")) {
            return;
        }

        String permanentId = generateStablePermanentId(stats.getVariant());
        Map<String, ShipSlotData> globalData = getGlobalSlotData();
        ShipSlotData shipData = globalData.get(permanentId);

        // 检查是否有已保存的数据
        if (shipData != null && shipData.isRandomized) {
            // Matches when the variant still carries the modified spec from the last reapply, so
            // no new clone is needed.
            String currentVariantHash = getVariantConfigHash(stats.getVariant());
            if (shipData.lastAppliedHash != null && shipData.lastAppliedHash.equals(currentVariantHash)) {
                return; // 配置未改变
            }

            // 尝试应用已存储的数据
            if (applyStoredSlotConfiguration(stats, shipData)) {
                // Recomputed after applyStoredSlotConfiguration has swapped in the new spec, so it
                // reflects the modified slots.
                shipData.lastAppliedHash = getVariantConfigHash(stats.getVariant());
                updateShipSlotData(shipData, stats.getVariant());
                return;
            }
        }

        // 如果没有有效数据，执行正常的随机化
        performSlotRandomization(stats, permanentId);
    }

    /**
     * 更新舰船槽位数据
     */
    private void updateShipSlotData(ShipSlotData shipData, ShipVariantAPI variant) {
        // Refreshing the timestamp on every save and reapply keeps entries that are in use from
        // expiring. memberId is overwritten only when a fleet member is present.
        shipData.timestamp = System.currentTimeMillis();
        shipData.hullId = variant.getHullSpec().getHullId();
        shipData.variantId = variant.getHullVariantId();

        MutableShipStatsAPI stats = variant.getStatsForOpCosts();
        if (stats != null && stats.getFleetMember() != null) {
            shipData.memberId = stats.getFleetMember().getId();
        }
    }

    private void performSlotRandomization(MutableShipStatsAPI stats, String permanentId) {
        ShipVariantAPI variant = stats.getVariant();
        String variantId = variant.getHullVariantId();

        // 仅当 variantId 包含特定字符串时才执行
        boolean randomizeTypeAll = false;
        boolean randomizeTypeShip = false;
        boolean randomizeSizeAll = false;
        boolean randomizeSizeShip = false;

        // Markers are matched case-insensitively. "randomtypeall" takes precedence over
        // "randomtypeship", and size markers are chosen independently; for example
        // "x_RandomTypeShip_RandomSizeAll" uses the ship's own types and all three sizes.
        if (variantId != null) {
            String lowerVariantId = variantId.toLowerCase();
            if (lowerVariantId.contains("randomtypeall")) {
                randomizeTypeAll = true;
            } else if (lowerVariantId.contains("randomtypeship")) {
                randomizeTypeShip = true;
            }

            if (lowerVariantId.contains("randomsizeall")) {
                randomizeSizeAll = true;
            } else if (lowerVariantId.contains("randomsizeship")) {
                randomizeSizeShip = true;
            }
        }

        // 如果没有任何特定的“随机”标记，则不执行
        if (!randomizeTypeAll && !randomizeTypeShip && !randomizeSizeAll && !randomizeSizeShip) {
            return;
        }

        ShipHullSpecAPI originalSpec = variant.getHullSpec();
        // Edits go to a copy, and the variant points to it only at the end; if cloning fails, no
        // change is made.
        ShipHullSpecAPI modifiedSpec = cloneHullSpec(originalSpec);

        if (modifiedSpec == null) {
            return;
        }

        List<WeaponSlotAPI> slots = modifiedSpec.getAllWeaponSlotsCopy();
        Map<String, SlotModification> modifications = new HashMap<>();

        // 记录原始槽位信息
        Set<WeaponType> originalTypes = new HashSet<>();
        Set<WeaponSize> originalSizes = new HashSet<>();
        // Only eligible slots contribute, so the ship-scope pools never contain types or sizes of
        // excluded slots.
        for (WeaponSlotAPI slot : slots) {
            if (shouldExcludeSlot(slot)) continue;
            originalTypes.add(slot.getWeaponType());
            originalSizes.add(slot.getSlotSize());
        }

        // The same permanent id gives the same draw sequence. Each eligible slot consumes one type
        // draw and then one size draw, when those pools are non-empty, in slot order.
        Random random = new Random(permanentId.hashCode());

        // 确定可用的类型和尺寸
        List<WeaponType> availableTypes;
        if (randomizeTypeAll) {
            availableTypes = getFilteredWeaponTypes(originalTypes, true);
        } else if (randomizeTypeShip) {
            availableTypes = getFilteredWeaponTypes(originalTypes, false);
        } else {
            availableTypes = new ArrayList<>(); // 不随机，使用原始类型
        }

        List<WeaponSize> availableSizes;
        if (randomizeSizeAll) {
            availableSizes = new ArrayList<>(AVAILABLE_WEAPON_SIZES);
        } else if (randomizeSizeShip) {
            // A ship whose eligible slots are only SMALL and MEDIUM can never receive LARGE in
            // this mode.
            availableSizes = new ArrayList<>(originalSizes);
        } else {
            availableSizes = new ArrayList<>(); // 不随机，使用原始尺寸
        }

        // 如果最终没有可用的类型和尺寸进行随机，则退出
        if (availableTypes.isEmpty() && availableSizes.isEmpty()) {
            return;
        }

        // 遍历并修改所有槽位
        for (WeaponSlotAPI slot : slots) {
            if (shouldExcludeSlot(slot)) continue;

            WeaponType originalType = slot.getWeaponType();
            WeaponSize originalSize = slot.getSlotSize();

            WeaponType newType = originalType;
            WeaponSize newSize = originalSize;

            // 如果指定了随机类型，则从可用类型中选择一个
            if (!availableTypes.isEmpty()) {
                WeaponType randomType = availableTypes.get(random.nextInt(availableTypes.size()));
                if (isValidWeaponType(randomType)) {
                    newType = randomType;
                }
            }

            // 如果指定了随机尺寸，则从可用尺寸中选择一个
            if (!availableSizes.isEmpty()) {
                newSize = availableSizes.get(random.nextInt(availableSizes.size()));
            }

            // If the type stays at an original value outside AVAILABLE_WEAPON_TYPES, the slot is
            // left untouched and unrecorded.
            if (isValidWeaponType(newType)) {
                if (modifySlot(slot, newType, newSize)) {
                    // Only slots whose setters worked are recorded, keyed by slot id so that
                    // findSlotById can locate them on reapply.
                    modifications.put(slot.getId(), new SlotModification(originalType, originalSize, newType, newSize));
                }
            }
        }

        // The spec is swapped and the record is saved even if no slot was changed; that record has
        // empty modifications, so the next reapply fails and the layout is rolled again.
        variant.setHullSpecAPI(modifiedSpec);
        saveSlotConfiguration(permanentId, modifications, variant);
    }

    private ShipHullSpecAPI cloneHullSpec(ShipHullSpecAPI originalSpec) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Class<?> hullSpecClass = originalSpec.getClass();
            // Looks up clone() on the runtime class by signature; any failure in the lookup or the
            // call returns null, and both callers then stop without changes.
            MethodHandle cloneMethod = lookup.findVirtual(hullSpecClass, "clone", MethodType.methodType(Object.class));
            return (ShipHullSpecAPI) cloneMethod.invoke(originalSpec);
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean modifySlot(WeaponSlotAPI slot, WeaponType newType, WeaponSize newSize) {
        try {
            if (shouldExcludeSlot(slot)) {
                return false;
            }

            if (!isValidWeaponType(newType)) {
                return false;
            }

            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Class<?> slotClass = slot.getClass();

            // The setters are found by name on the runtime slot class. Success is judged only by
            // reading back the type, so the size is not confirmed.
            MethodHandle setWeaponTypeMethod = lookup.findVirtual(slotClass,
                    "setWeaponType", MethodType.methodType(void.class, WeaponType.class));
            setWeaponTypeMethod.invoke(slot, newType);

            MethodHandle setSlotSizeMethod = lookup.findVirtual(slotClass,
                    "setSlotSize", MethodType.methodType(void.class, WeaponSize.class));
            setSlotSizeMethod.invoke(slot, newSize);

            if (slot.getWeaponType() == newType) {
                return true;
            }

            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private void saveSlotConfiguration(String permanentId, Map<String, SlotModification> modifications,
                                       ShipVariantAPI variant) {
        Map<String, ShipSlotData> globalData = getGlobalSlotData();
        // Replaces any earlier record for this id and stores the given modifications map itself.
        ShipSlotData shipData = new ShipSlotData(permanentId);
        shipData.modifications = modifications;
        shipData.isRandomized = true;

        // 更新元数据
        updateShipSlotData(shipData, variant);

        globalData.put(permanentId, shipData);
    }

    private boolean applyStoredSlotConfiguration(MutableShipStatsAPI stats, ShipSlotData shipData) {
        ShipVariantAPI variant = stats.getVariant();

        // An empty record counts as a failure, so the caller rolls again.
        if (shipData.modifications.isEmpty()) {
            return false;
        }

        ShipHullSpecAPI originalSpec = variant.getHullSpec();
        ShipHullSpecAPI modifiedSpec = cloneHullSpec(originalSpec);

        if (modifiedSpec == null) {
            return false;
        }

        boolean success = true;
        // A missing slot or a failed setter marks the whole apply as failed, and the spec is
        // swapped only when every entry succeeds.
        for (Map.Entry<String, SlotModification> entry : shipData.modifications.entrySet()) {
            WeaponSlotAPI slot = findSlotById(modifiedSpec, entry.getKey());
            if (slot != null) {
                SlotModification mod = entry.getValue();
                if (!modifySlot(slot, mod.newType, mod.newSize)) {
                    success = false;
                }
            } else {
                success = false;
            }
        }

        if (success) {
            variant.setHullSpecAPI(modifiedSpec);
        }

        return success;
    }

    private WeaponSlotAPI findSlotById(ShipHullSpecAPI hullSpec, String slotId) {
        // Linear search by id; returns null when the hull no longer has that slot.
        for (WeaponSlotAPI slot : hullSpec.getAllWeaponSlotsCopy()) {
            if (slot.getId().equals(slotId)) {
                return slot;
            }
        }
        return null;
    }

    private boolean shouldExcludeSlot(WeaponSlotAPI slot) {
        if (slot == null) return true;

        // A slot is excluded either by its type string or by any of its flags, and anything that
        // is not a weapon slot is excluded as well.
        String slotType = slot.getWeaponType().toString();
        if (DEFAULT_EXCLUDED_SLOT_TYPES.contains(slotType)) {
            return true;
        }

        if (slot.isSystemSlot()) return true;
        if (slot.isBuiltIn()) return true;
        if (slot.isDecorative()) return true;
        if (slot.isStationModule()) return true;
        if (slot.isHidden()) return true;

        if (!slot.isWeaponSlot()) return true;

        return false;
    }

    public boolean isApplicableToShip(ShipAPI ship) {
        // 如果 "pa_random_starsector" mod被启用，则不应用本改装
        if (Global.getSettings().getModManager().isModEnabled("pa_random_starsector")) {
            return false;
        }
        // A ship without a hull spec is also rejected; getUnapplicableReason checks that case
        // first.
        return ship != null && ship.getHullSpec() != null;
    }

    public String getUnapplicableReason(ShipAPI ship) {
        if (ship == null || ship.getHullSpec() == null) {
            return "舰船数据无效";
        }
        // 如果 "pa_random_starsector" mod被启用，显示不兼容的原因
        if (Global.getSettings().getModManager().isModEnabled("pa_random_starsector")) {
            return "与主随机化模组冲突";
        }
        // null means no reason, that is, the mod applies.
        return null;
    }

    public boolean showInRefitScreenModPickerFor(ShipAPI ship) {
        return true;
    }

    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize,
                                          ShipAPI ship, float width, boolean isForModSpec) {
        float opad = 10f;
        Color h = Misc.getHighlightColor();

        tooltip.addPara("这条舰船并非由标准蓝图制造，而是由人工改造而成，因此其武器配置有所不同。",
                opad);

        if (ship != null && ship.getVariant() != null) {
            // Resolving the id here can create tags and mapping entries even for a ship that has
            // not been randomized yet.
            String permanentId = getShipPermanentIdFromShip(ship);
            Map<String, ShipSlotData> globalData = getGlobalSlotData();
            ShipSlotData shipData = globalData.get(permanentId);

            if (shipData != null && shipData.isRandomized && !shipData.modifications.isEmpty()) {
                // The count is the number of recorded slot changes, not the number of slots on the
                // hull.
                tooltip.addPara("槽位数据：已随机化 %s 个武器槽位", opad, h,
                        String.valueOf(shipData.modifications.size()));

                tooltip.addPara("舰船类型：%s", opad, h,
                        shipData.hullId != null ? shipData.hullId : "未知");
            } else {
                tooltip.addPara("槽位数据：等待随机化", opad);
            }
        }
    }

    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        switch (index) {
            case 0:
                // Filled into the description's first placeholder; any other index gets null.
                return "任何舰船";
            default:
                return null;
        }
    }

    // 获取可用于随机的武器类型（全部类型或舰船原有类型），为空时退回到弹道类型
    private List<WeaponType> getFilteredWeaponTypes(Set<WeaponType> originalTypes, boolean useAllTypes) {
        List<WeaponType> availableTypes;

        if (useAllTypes) {
            availableTypes = new ArrayList<>(AVAILABLE_WEAPON_TYPES);
        } else {
            availableTypes = new ArrayList<>();

            for (WeaponType type : originalTypes) {
                if (AVAILABLE_WEAPON_TYPES.contains(type)) {
                    availableTypes.add(type);
                }
            }
        }

        // Example: a ship whose eligible slots are BALLISTIC and ENERGY yields [BALLISTIC,
        // ENERGY], while a ship with no eligible type from the list yields [BALLISTIC].
        if (availableTypes.isEmpty()) {
            availableTypes.add(WeaponType.BALLISTIC);
        }

        return availableTypes;
    }

    private boolean isValidWeaponType(WeaponType type) {
        return AVAILABLE_WEAPON_TYPES.contains(type);
    }

    private String getVariantConfigHash(ShipVariantAPI variant) {
        // Concatenates type and size for every slot, excluded ones included, in list order; two
        // slots give a string such as "BALLISTICSMALLENERGYMEDIUM".
        StringBuilder hashBuilder = new StringBuilder();

        for (WeaponSlotAPI slot : variant.getHullSpec().getAllWeaponSlotsCopy()) {
            hashBuilder.append(slot.getWeaponType().toString());
            hashBuilder.append(slot.getSlotSize().toString());
        }

        return hashBuilder.toString();
    }

    // 定期清理过期数据
    public static void cleanupExpiredData() {
        try {
            long currentTime = System.currentTimeMillis();
            // 30 days is 2,592,000,000 ms.
            long maxAge = 30L * 24 * 60 * 60 * 1000; // 30天过期

            // 清理UUID映射数据
            Map<String, Object> uuidMapping = (Map<String, Object>) Global.getSector().getPersistentData().get(UUID_MAPPING_KEY);
            if (uuidMapping != null) {
                List<String> keysToRemove = new ArrayList<>();

                // Only Map values with a Long "timestamp" can expire here, so the String
                // "member_to_uuid_" entries are never removed by this loop.
                for (Map.Entry<String, Object> entry : uuidMapping.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    if (value instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> shipInfo = (Map<String, Object>) value;
                        Object timestampObj = shipInfo.get("timestamp");
                        if (timestampObj instanceof Long) {
                            long timestamp = (Long) timestampObj;
                            if (currentTime - timestamp > maxAge) {
                                keysToRemove.add(key);
                            }
                        }
                    }
                }

                // Keys are removed after the loop, so the map is not changed while its entries are
                // being iterated.
                for (String key : keysToRemove) {
                    uuidMapping.remove(key);
                }

                if (!keysToRemove.isEmpty()) {
                    Global.getSector().getPersistentData().put(UUID_MAPPING_KEY, uuidMapping);
                }
            }

            // 清理槽位数据
            Map<String, Object> globalData = Global.getSector().getPersistentData();
            Map<String, ShipSlotData> slotData = (Map<String, ShipSlotData>) globalData.get(GLOBAL_DATA_KEY);
            if (slotData != null) {
                List<String> keysToRemove = new ArrayList<>();

                for (Map.Entry<String, ShipSlotData> entry : slotData.entrySet()) {
                    ShipSlotData shipData = entry.getValue();
                    // A slot entry's timestamp is refreshed on every save and reapply, so only
                    // ships that go unused for 30 days are dropped.
                    if (currentTime - shipData.timestamp > maxAge) {
                        keysToRemove.add(entry.getKey());
                    }
                }

                for (String key : keysToRemove) {
                    slotData.remove(key);
                }

                if (!keysToRemove.isEmpty()) {
                    globalData.put(GLOBAL_DATA_KEY, slotData);
                }
            }

        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 统计UUID映射与槽位数据的对应情况
     */
    public static void testUuidPersistence() {
        // Counts mapping entries, slot entries, and slot entries whose id also appears in the
        // mapping; any exception, including a failed cast, is swallowed.
        try {
            Map<String, Object> uuidMapping = (Map<String, Object>) Global.getSector().getPersistentData().get(UUID_MAPPING_KEY);
            Map<String, ShipSlotData> slotData = (Map<String, ShipSlotData>) Global.getSector().getPersistentData().get(GLOBAL_DATA_KEY);

            int uuidCount = uuidMapping != null ? uuidMapping.size() : 0;
            int slotDataCount = slotData != null ? slotData.size() : 0;

            // 统计槽位数据中有对应UUID映射的条目
            if (uuidMapping != null && slotData != null) {
                int consistentCount = 0;
                for (Map.Entry<String, ShipSlotData> entry : slotData.entrySet()) {
                    String permanentId = entry.getKey();
                    if (uuidMapping.containsKey(permanentId)) {
                        consistentCount++;
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * 游戏加载时调用的方法：清理过期数据
     */
    public static void restoreUuidMappingsOnGameLoad() {
        try {
            // Delegates to cleanupExpiredData, which already swallows its own exceptions.
            cleanupExpiredData();

        } catch (Exception e) {
        }
    }
}
