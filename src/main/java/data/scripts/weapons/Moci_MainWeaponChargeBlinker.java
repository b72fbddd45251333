package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.dark.shaders.light.LightShader;
import org.dark.shaders.light.StandardLight;
import org.lwjgl.util.vector.Vector2f;

/**
 * Every frame, fades this weapon's sprite, a light, the hull and all non-MAIN_ weapons by the
 * average charge level of the weapons in MAIN_ slots.
 */
public class Moci_MainWeaponChargeBlinker implements EveryFrameWeaponEffectPlugin {

    /**
     * Guards one-time setup; the weapon lists and the light are built on the first frame only and
     * never rebuilt.
     */
    private boolean once = true;
    private boolean withLight = true;
    private boolean withShipDarkening = true; // 선체 어둡게 효과 사용 여부
    
    private StandardLight light;
    private Color originalColor; // 무기 원래 색상 저장
    
    // 캐싱된 무기 리스트들
    private List<WeaponAPI> cachedMainWeapons = new ArrayList<>();
    private List<WeaponAPI> cachedOtherWeapons = new ArrayList<>();
    
    // main으로 시작하는 무기 슬롯 이름들
    private static final String[] MAIN_WEAPON_PREFIXES = {
        "MAIN_"
    };

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (weapon == null) return;
        
        // 첫 실행시 초기화
        if (once) {
            initialize(weapon);
            // Cleared even when initialize returned early for a missing spec, so setup is never
            // retried.
            once = false;
        }

        // 전투 상황 체크
        CombatEngineAPI combatEngine = Global.getCombatEngine();
        ShipAPI ship = weapon.getShip();
        boolean inCombat = combatEngine != null && ship != null && ship.isAlive();

        // 모든 효과들 처리
        if (!inCombat) {
            // 전투 상황이 아니면 모든 효과 제거
            setWeaponAlpha(weapon, 0f);
            // Level 0 hides this weapon's sprite but puts the light, hull and other weapons back
            // to their base values; ship may be null here and the callees check for it.
            updateLight(weapon, 0f);
            updateShipBrightness(ship, 0f); // 선체 밝기 원래대로
            updateOtherWeaponsBrightness(weapon, 0f); // 다른 무기들 밝기 원래대로
            return;
        }

        // 현재 chargeLevel 계산
        float effectAlpha = getMainWeaponChargeLevel();
        
        // 1. 자신의 투명도 설정
        setWeaponAlpha(weapon, effectAlpha);
        
        // 2. 조명 효과 적용 (충전 수준에 따라 강도 변경)
        updateLight(weapon, effectAlpha);
        
        // 3. 선체 밝기 효과 적용 (충전 수준에 따라 어둡게)
        updateShipBrightness(ship, effectAlpha);
        
        // 4. main이 아닌 다른 무기들 밝기 효과 적용 (충전 수준에 따라 어둡게)
        updateOtherWeaponsBrightness(weapon, effectAlpha);
    }
    
    private void initialize(WeaponAPI weapon) {
        if (weapon == null || weapon.getSpec() == null) return;
        
        // 원래 색상 저장
        originalColor = weapon.getSpec().getGlowColor();
        
        // 무기 리스트들 캐싱
        cacheMainWeapons(weapon.getShip());
        
        if (withLight && weapon.getShip() != null) {
            // StandardLight 생성
            try {
                light = new StandardLight(
                    weapon.getLocation(),                    // 위치
                    new Vector2f(0f, 0f),                   // 속도  
                    new Vector2f(0f, 0f),
                    weapon.getShip()                        // 소속 선박
                );
                
                // The light is kept across frames and moved and resized in place by updateLight.
                light.makePermanent();
                
                if (originalColor != null) {
                    light.setColor(originalColor);
                }
                // Same values updateLight uses at charge 0.
                light.setIntensity(0.8f);
                light.setSize(200f);
                
                LightShader.addLight(light);
            } catch (Exception e) {
                // 조명 생성 실패시 조명 효과 비활성화
                withLight = false;
                light = null;
            }
        }
    }
    
    // main으로 시작하는 무기들을 캐싱
    private void cacheMainWeapons(ShipAPI ship) {
        if (ship == null) return;
        
        cachedMainWeapons.clear();
        cachedOtherWeapons.clear();
        
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            // A slot with a null id falls into the other-weapons list.
            String slotId = weapon.getSlot().getId();
            
            if (slotId != null && isMainWeaponSlot(slotId)) {
                cachedMainWeapons.add(weapon);
            } else {
                cachedOtherWeapons.add(weapon);
            }
        }
    }
    
    // 주어진 슬롯 ID가 main 무기인지 확인
    private boolean isMainWeaponSlot(String slotId) {
        for (String prefix : MAIN_WEAPON_PREFIXES) {
            if (slotId.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
    
    // main으로 시작하는 무기들의 평균 충전 수준 반환
    private float getMainWeaponChargeLevel() {
        // With no MAIN_ slots the level stays 0: own sprite invisible, nothing darkened.
        if (cachedMainWeapons.isEmpty()) {
            return 0f;
        }
        
        float totalCharge = 0f;
        int validCount = 0;
        
        for (WeaponAPI weapon : cachedMainWeapons) {
            if (weapon != null && weapon.getShip() != null && weapon.getShip().isAlive()) {
                // 각 무기의 충전 수준을 더함
                totalCharge += weapon.getChargeLevel();
                validCount++;
            }
        }
        
        // 평균 충전 수준 반환
        return validCount > 0 ? totalCharge / validCount : 0f;
    }
    
    private void setWeaponAlpha(WeaponAPI weapon, float alpha) {
        if (weapon == null || weapon.getSprite() == null) return;
        
        // alpha를 0~1 범위로 제한
        alpha = Math.max(0f, Math.min(1f, alpha));
        
        Color currentColor = weapon.getSprite().getColor();
        if (currentColor == null) return;
        
        // 스프라이트 색상의 알파값만 변경
        weapon.getSprite().setColor(new Color(
            currentColor.getRed(), 
            currentColor.getGreen(), 
            currentColor.getBlue(), 
            (int)(alpha * 255)
        ));
    }
    
    private void updateLight(WeaponAPI weapon, float alpha) {
        if (!withLight || light == null) return;
        
        try {
            // 충전 수준에 따라 조명 강도와 크기 조절
            float baseIntensity = 0.8f;
            float baseSize = 200f;
            
            // alpha에 따라 강도와 크기 변화
            float currentIntensity = baseIntensity + (alpha * 0.8f); // 0.8 ~ 1.6
            // Example: alpha 0.5 gives intensity 1.2 and size 300.
            float currentSize = baseSize + (alpha * 200f);           // 200 ~ 400
            
            if (originalColor != null) {
                light.setColor(originalColor);
            }
            light.setIntensity(currentIntensity);
            light.setSize(currentSize);
            light.setLocation(weapon.getLocation());
            
        } catch (Exception e) {
            // 조명 업데이트 오류시 조용히 처리
        }
    }
    
    private void updateShipBrightness(ShipAPI ship, float chargeLevel) {
        if (!withShipDarkening || ship == null || ship.getSpriteAPI() == null) return;
        
        try {
            // 충전 수준에 따라 선체를 어둡게 (1.0 = 밝음, 0.5 = 어둡게)
            float brightness = 1.0f - (chargeLevel * 0.5f); // 최대 50% 어둡게
            
            // RGB 값으로 밝기 조절
            int colorValue = (int)(255 * brightness);
            Color shipColor = new Color(colorValue, colorValue, colorValue, 255);
            
            ship.getSpriteAPI().setColor(shipColor);
            
        } catch (Exception e) {
            // 선체 밝기 조절 오류시 조용히 처리
        }
    }
    
    private void updateOtherWeaponsBrightness(WeaponAPI currentWeapon, float chargeLevel) {
        if (!withShipDarkening || cachedOtherWeapons.isEmpty()) return;
        
        try {
            // 충전 수준에 따라 다른 무기들을 어둡게 (1.0 = 밝음, 0.4 = 어둡게)
            float brightness = 1.0f - (chargeLevel * 0.6f); // 최대 60% 어둡게
            
            // RGB 값으로 밝기 조절
            int colorValue = (int)(255 * brightness);
            Color darkenedColor = new Color(colorValue, colorValue, colorValue, 255);
            
            // main이 아닌 모든 무기들의 밝기 조절
            for (WeaponAPI weapon : cachedOtherWeapons) {
                // This weapon is skipped so the alpha from setWeaponAlpha is not replaced by an
                // opaque colour.
                if (weapon != null && weapon != currentWeapon && weapon.getSprite() != null) {
                    // Every weapon gets the same Color instance.
                    weapon.getSprite().setColor(darkenedColor);
                }
            }
            
        } catch (Exception e) {
            // 무기 밝기 조절 오류시 조용히 처리
        }
    }
}
