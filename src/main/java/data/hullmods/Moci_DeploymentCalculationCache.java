/*
 * A static in-memory cache of deployment multipliers and their calculation details, keyed by hull
 * id, captain id with squad size, and base deployment points. Entries expire after 30 seconds.
 * getCachedMultiplier counts hits and misses, drops an expired entry on lookup, and triggers a
 * sweep of expired entries at most once a minute. cacheResult evicts the oldest entry once the map
 * holds 100, and the invalidate and clear methods remove entries on demand. The hit, miss and
 * eviction counters are shared static state that feeds getStatistics until resetStatistics zeroes
 * them.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Moci_DeploymentCalculationCache {
	/**
	 * Ships that produce the same generated key share one entry.
	 */
	private static final Map<String, CacheEntry> cache = new HashMap<>();
	
	private static long cacheHits = 0;
	private static long cacheMisses = 0;
	private static long cacheEvictions = 0;

	private static final int MAX_CACHE_SIZE = 100;
	/**
	 * Entry lifetime of 30000 ms, measured from when the entry was created.
	 */
	private static final long CACHE_TTL_MS = 30 * 1000;
	private static final long CLEANUP_INTERVAL_MS = 60 * 1000;
	
	/**
	 * Starts at 0, so the first multiplier lookup always runs a sweep.
	 */
	private static long lastCleanupTime = 0;

	private static class CacheEntry {
		final float multiplier;
		final Moci_DynamicDeploymentCalculator.CalculationDetails details;
		final long timestamp;
		final String cacheKey;
		
		CacheEntry(float multiplier, Moci_DynamicDeploymentCalculator.CalculationDetails details, String cacheKey) {
			this.multiplier = multiplier;
			this.details = details;
			// The time is taken at construction, so caching the same key again resets its age.
			this.timestamp = System.currentTimeMillis();
			this.cacheKey = cacheKey;
		}

		boolean isExpired() {
			// The check is strictly greater, so an entry exactly 30000 ms old is still valid.
			return System.currentTimeMillis() - timestamp > CACHE_TTL_MS;
		}
	}
	
	public static Float getCachedMultiplier(ShipAPI ship) {
		if (ship == null) return null;
		
		String cacheKey = generateCacheKey(ship);
		if (cacheKey == null) return null;
		
		// Sweeps before the lookup so stale entries do not pile up between calls.
		performPeriodicCleanup();

		CacheEntry entry = cache.get(cacheKey);
		
		if (entry != null) {
			if (!entry.isExpired()) {
				cacheHits++;
				if (Moci_DynamicDeploymentConfig.isPerformanceMonitoringEnabled()) {
					Global.getLogger(Moci_DeploymentCalculationCache.class)
						.info("缓存命中: " + cacheKey);
				}
				return entry.multiplier;
			} else {
				// An expired entry is removed and counted as an eviction, then falls through and
				// is counted as a miss as well.
				cache.remove(cacheKey);
				cacheEvictions++;
			}
		}
		
		cacheMisses++;
		return null;
	}
	
	public static Moci_DynamicDeploymentCalculator.CalculationDetails getCachedDetails(ShipAPI ship) {
		if (ship == null) return null;
		
		String cacheKey = generateCacheKey(ship);
		if (cacheKey == null) return null;
		
		// Unlike getCachedMultiplier, this changes no counters and neither removes expired entries
		// nor sweeps.
		CacheEntry entry = cache.get(cacheKey);
		if (entry != null && !entry.isExpired()) {
			return entry.details;
		}
		
		return null;
	}
	
	public static void cacheResult(ShipAPI ship, float multiplier, Moci_DynamicDeploymentCalculator.CalculationDetails details) {
		if (ship == null) return;
		
		String cacheKey = generateCacheKey(ship);
		if (cacheKey == null) return;
		
		// At 100 entries one oldest entry is removed before inserting, which keeps the map at no
		// more than 100.
		if (cache.size() >= MAX_CACHE_SIZE) {
			evictOldestEntry();
		}

		CacheEntry entry = new CacheEntry(multiplier, details, cacheKey);
		// put replaces any entry under the same key with a fresh timestamp.
		cache.put(cacheKey, entry);
		
		if (Moci_DynamicDeploymentConfig.isPerformanceMonitoringEnabled()) {
			Global.getLogger(Moci_DeploymentCalculationCache.class)
				.info("缓存结果: " + cacheKey + " -> " + multiplier);
		}
	}
	
	public static void invalidateCache(ShipAPI ship) {
		if (ship == null) return;
		
		String cacheKey = generateCacheKey(ship);
		// The eviction is counted only when the key was actually present.
		if (cacheKey != null && cache.containsKey(cacheKey)) {
			cache.remove(cacheKey);
			cacheEvictions++;
			
			if (Moci_DynamicDeploymentConfig.isDetailedLoggingEnabled()) {
				Global.getLogger(Moci_DeploymentCalculationCache.class)
					.info("缓存失效: " + cacheKey);
			}
		}
	}
	/**
	 * 根据指挥官ID使相关缓存失效
	 * @param commanderId 指挥官ID
	 */
	public static void invalidateCacheByCommander(String commanderId) {
		if (commanderId == null || commanderId.isEmpty()) return;
		
		Iterator<Map.Entry<String, CacheEntry>> iterator = cache.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CacheEntry> entry = iterator.next();
			// Substring match on the whole key, so any key whose text contains commanderId, such
			// as its _cmd_ segment, is dropped.
			if (entry.getKey().contains(commanderId)) {
				cacheEvictions++;

				if (Moci_DynamicDeploymentConfig.isDetailedLoggingEnabled()) {
					Global.getLogger(Moci_DeploymentCalculationCache.class)
						.info("指挥官缓存失效: " + entry.getKey());
				}

				// Removing through the iterator avoids a ConcurrentModificationException during
				// the loop.
				iterator.remove();
			}
		}
	}
	
	public static void clearAllCache() {
		int clearedCount = cache.size();
		cache.clear();
		// Every cleared entry counts as an eviction.
		cacheEvictions += clearedCount;
		
		Global.getLogger(Moci_DeploymentCalculationCache.class)
			.info("清空所有缓存，共清理 " + clearedCount + " 个条目");
	}
	
	private static String generateCacheKey(ShipAPI ship) {
		if (ship == null || ship.getHullSpec() == null) {
			return null;
		}
		
		StringBuilder keyBuilder = new StringBuilder();
		
		// Example: hull H with captain P, squad size 3 and 20 base points gives
		// "H_cmd_P_size_3_mdp_20"; without a captain it is "H_no_cmd_mdp_20".
		keyBuilder.append(ship.getHullSpec().getHullId());
		
		if (ship.getCaptain() != null && !ship.getCaptain().isDefault()) {
			keyBuilder.append("_cmd_").append(ship.getCaptain().getId());
			
			try {
				int squadSize = Moci_PilotManager.getSquadSize(ship.getCaptain().getId());
				keyBuilder.append("_size_").append(squadSize);
			} catch (Exception e) {
				// If the squad lookup throws, the key still forms with "_size_unknown", so caching
				// continues.
				keyBuilder.append("_size_unknown");
			}
		} else {
			keyBuilder.append("_no_cmd");
		}
		
		int mothershipDP = Moci_DeploymentInfoProvider.getShipBaseDeploymentPoints(ship);
		keyBuilder.append("_mdp_").append(mothershipDP);
		
		return keyBuilder.toString();
	}
	
	private static void evictOldestEntry() {
		if (cache.isEmpty()) return;
		
		String oldestKey = null;
		// Starting at Long.MAX_VALUE makes any entry older; this is a linear scan over the whole
		// map.
		long oldestTime = Long.MAX_VALUE;
		for (Map.Entry<String, CacheEntry> entry : cache.entrySet()) {
			if (entry.getValue().timestamp < oldestTime) {
				oldestTime = entry.getValue().timestamp;
				oldestKey = entry.getKey();
			}
		}
		
		if (oldestKey != null) {
			cache.remove(oldestKey);
			cacheEvictions++;
			
			if (Moci_DynamicDeploymentConfig.isPerformanceMonitoringEnabled()) {
				Global.getLogger(Moci_DeploymentCalculationCache.class)
					.info("驱逐最旧缓存条目: " + oldestKey);
			}
		}
	}
	
	private static void performPeriodicCleanup() {
		long currentTime = System.currentTimeMillis();
		// Returns early if less than 60000 ms have passed since the last sweep.
		if (currentTime - lastCleanupTime < CLEANUP_INTERVAL_MS) {
			return;
		}
		
		lastCleanupTime = currentTime;
		int cleanedCount = 0;

		Iterator<Map.Entry<String, CacheEntry>> iterator = cache.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CacheEntry> entry = iterator.next();
			if (entry.getValue().isExpired()) {
				cleanedCount++;
				iterator.remove();
			}
		}
		
		cacheEvictions += cleanedCount;
		
		if (cleanedCount > 0 && Moci_DynamicDeploymentConfig.isPerformanceMonitoringEnabled()) {
			Global.getLogger(Moci_DeploymentCalculationCache.class)
				.info("定期清理完成，清理了 " + cleanedCount + " 个过期条目");
		}
	}
	
	public static CacheStatistics getStatistics() {
		return new CacheStatistics(
			cache.size(),
			cacheHits,
			cacheMisses,
			cacheEvictions,
			calculateHitRate()
		);
	}
	
	private static float calculateHitRate() {
		long totalRequests = cacheHits + cacheMisses;
		if (totalRequests == 0) return 0.0f;
		// The cast comes before the division to avoid integer division, e.g. 3 hits and 1 miss
		// give 75.0.
		return (float) cacheHits / totalRequests * 100.0f;
	}
	
	public static void resetStatistics() {
		cacheHits = 0;
		cacheMisses = 0;
		cacheEvictions = 0;
		
		Global.getLogger(Moci_DeploymentCalculationCache.class)
			.info("缓存统计已重置");
	}
	
	/**
	 * A snapshot of the counters taken when getStatistics is called; it does not track later
	 * changes.
	 */
	public static class CacheStatistics {
		public final int currentSize;
		public final long hits;
		public final long misses;
		public final long evictions;
		public final float hitRate;
		
		CacheStatistics(int currentSize, long hits, long misses, long evictions, float hitRate) {
			this.currentSize = currentSize;
			this.hits = hits;
			this.misses = misses;
			this.evictions = evictions;
			this.hitRate = hitRate;
		}
		
		@Override
		public String toString() {
			// The hit rate is printed with one decimal, followed by a literal percent sign.
			return String.format(
				"缓存统计 - 当前大小: %d, 命中: %d, 未命中: %d, 驱逐: %d, 命中率: %.1f%%",
				currentSize, hits, misses, evictions, hitRate
			);
		}
	}
}
