/*
 * Builds the intel-screen panel where the player reviews CombatSquad formations and edits each
 * formation's pilots, and turns presses on that panel into changes. createLargeDescription draws
 * the tab buttons, then either the ship-picking grid or the view for currentTab. Every button
 * carries an id object: a Tab, a PersonAPI, an Integer, a String tag, or a List of parameters
 * ending in an action tag. buttonPressConfirmed matches these ids by type and size, then sets the
 * selecting* fields, member, currentTab or eliteOnlyMode, or calls the pilot, training and
 * custom-wingman managers, and asks the UI to redraw. The next draw reads those fields to choose
 * which sub-panel to show. Wingman ship images are resolved through several fallbacks that create
 * temporary fleet members.
 */
package data.campaign.intel;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TextFieldAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.Moci_CombatSquadOfficierManager;
import data.hullmods.Moci_CustomWingmanManager;
import data.hullmods.Moci_PilotManager;
import data.hullmods.Moci_PilotTraining;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 编队管理Intel
 */
public class Moci_CombatSquadManagerIntel extends BaseIntelPlugin {
    public static final boolean DISPLAY_ONLY = false;

    /**
     * Views of the large panel. Only FLEET and HELP get tab buttons; SQUAD is reached through a
     * commander's 管理 button or the PersonAPI constructor.
     */
    public enum Tab {
        FLEET,
        SQUAD,
        HELP
    }
    /**
     * Used as the id of the 编队列表 tab button, so pressing it is caught by the Tab branch of
     * buttonPressConfirmed like any other tab.
     */
    public static final Tab BUTTON_FLEET = Tab.FLEET;
    public static final String BUTTON_REFRESH = "btn_refresh";

    // 成员变量
    protected PersonAPI member;
    protected int pilot;
    protected IntervalUtil updateInterval = new IntervalUtil(0.25f, 0.25f);

    // UI常量
    public static int TAB_BUTTON_HEIGHT = 20;
    public static int TAB_BUTTON_WIDTH = 180;
    /**
     * Row height of list entries and also the drawn height of row images; row spacing in both
     * views derives from it (fleet rows 80 + 10 = 90, pilot rows 80 + 80 = 160).
     */
    public static int ENTRY_HEIGHT = 80;
    public static int ENTRY_WIDTH = 300;
    public static int IMAGE_WIDTH = 80;
    public static int MANAGE_BUTTON_WIDTH = 120;
    /**
     * Horizontal gap between the images and the text block in the fleet list and in the
     * placeholder row.
     */
    public static int IMAGE_DESC_GAP = 12;

    /**
     * Selects which view createLargeDescription draws. Tab presses, 管理 presses and 返回 set it.
     * Being transient, it is not written to the save and can be null on the next draw.
     */
    protected transient Tab currentTab;

    // 头像和技能选择状态
    protected Integer selectingPortraitIdx = null;
    /**
     * Like selectingPortraitIdx, a non-null value opens a picker: the pilot index whose skill
     * picker is shown, paired with selectingCommanderId. It serves both the level-up picker and
     * the elite picker, which eliteOnlyMode tells apart.
     */
    protected Integer selectingSkillIdx = null;
    /**
     * Squad commander id for the open skill picker; the portrait picker instead works on the
     * leader passed to createSquadView.
     */
    protected String selectingCommanderId = null;
    /**
     * True when the picker was opened with 精英化. It hides the learn grid, switches to the larger
     * elite grid and changes the title and cancel text. Every action that closes the skill picker
     * resets it to false.
     */
    protected boolean eliteOnlyMode = false;
    
    // 自定义舰船选择状态
    protected Integer selectingShipIdx = null;
    /**
     * Set together with selectingShipIdx by an assign_ship press; while both are non-null
     * createLargeDescription shows the ship grid instead of any tab.
     */
    protected String selectingShipCommanderId = null;

    /**
     * Opens straight on the SQUAD view for the given commander. Unlike the no-argument
     * constructor, it neither adds itself to the intel manager nor registers as a sector script.
     * Drawing the SQUAD view reads member's id, so the view needs a non-null member.
     */
    public Moci_CombatSquadManagerIntel(PersonAPI member) {
        Global.getLogger(getClass()).info("创建编队管理Intel - 指挥官: " + (member != null ? member.getName().getFullName() : "null"));
        this.member = member;
        this.currentTab = Tab.SQUAD;
    }

    // 添加用于计算经验阈值的辅助方法
    private float getExperienceForLevel(int level) {
        // 达到各等级所需的累计经验
        switch (level) {
            // Cumulative experience totals, so each gap grows: level 3 needs 1200 in all, 750 more
            // than level 2. Any level outside 0 to 7 gets 18700, the level-7 total. Callers stop
            // levelling at 7, so a level-7 pilot compares against 18700 for both its current and
            // its next level.
            case 0: return 0f;
            case 1: return 100f;
            case 2: return 450f;   // 100 + 350
            case 3: return 1200f;  // 450 + 750  
            case 4: return 2700f;  // 1200 + 1500
            case 5: return 5700f;  // 2700 + 3000
            case 6: return 10700f; // 5700 + 5000
            case 7: return 18700f; // 10700 + 8000
            default: return 18700f;
        }
    }

    /**
     * Adds itself to the sector's intel manager and script list, marks itself important, and
     * starts on the formation list.
     */
    public Moci_CombatSquadManagerIntel() {
        Global.getLogger(getClass()).info("创建编队管理Intel - 默认构造函数");
        Global.getSector().getIntelManager().addIntel(this);
        Global.getSector().addScript(this);
        setImportant(true);
        this.currentTab = Tab.FLEET;
    }

    // UI辅助方法
    public List<FleetMemberAPI> getAllShips() {
        return Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    protected String getName() {
        return "CombatSquad 编队管理";
    }

    @Override
    public boolean hasSmallDescription() {
        return false;
    }

    @Override
    public boolean hasLargeDescription() {
        // Only the large description is used; the whole interface is rebuilt in
        // createLargeDescription on each redraw.
        return true;       
    }

    @Override
    public boolean isPlayerVisible() {
        return true; // 让管理器对玩家可见
    }


    // UI渲染方法
    public TooltipMakerAPI createPersonImageForPanel(CustomPanelAPI panel, PersonAPI person, float width, float height) {
        TooltipMakerAPI image = panel.createUIElement(width, height, false);
        image.addImage(person.getPortraitSprite(), height, 0);
        return image;
    }

    public TooltipMakerAPI createFleetMemberImageForPanel(CustomPanelAPI panel, FleetMemberAPI member, float width, float height) {
		TooltipMakerAPI image = panel.createUIElement(width, height, false);
		// addShipList takes a list, so the single member is wrapped in a one-element list and
		// drawn as one column and one row.
		List<FleetMemberAPI> singleShip = new ArrayList<FleetMemberAPI>();
		singleShip.add(member);
        image.addShipList(1, 1, height, Misc.getButtonTextColor(), singleShip, 0);
        return image;
    }

    protected TooltipMakerAPI generateImage(CustomPanelAPI panel, FleetMemberAPI member, PersonAPI person) {
        // The ship image wins when both a ship and a person are given. The method returns null
        // only when both are null, and callers add the result directly, so at least one must be
        // passed.
        if (member == null && person == null) {
            return null;
        }
        if(member != null){
            return createFleetMemberImageForPanel(panel, member, IMAGE_WIDTH, ENTRY_HEIGHT);
        }
        else{
            return createPersonImageForPanel(panel, person, IMAGE_WIDTH, ENTRY_HEIGHT);
        }
    }

    /**
     * Lists each CombatSquad commander in the player fleet as one row: ship image, portrait, name,
     * rank, formation name and hull. Each row has a 管理 button whose id is the officer itself. A
     * captain qualifies when the ship has the Moci_CombatSquad hull mod, the captain is not a
     * default officer, and the pilot manager reports either a formation name or at least one
     * pilot. When no row is drawn, a single placeholder row appears instead.
     */
    protected void createFleetView(CustomPanelAPI panel, TooltipMakerAPI info, float width) {
        float pad = 3f;
        float opad = 10f;
        Color h = Misc.getHighlightColor();

		CampaignFleetAPI player = Global.getSector().getPlayerFleet();
		// Without a player fleet nothing is added to info, so the tab shows only the heading drawn
		// by createLargeDescription.
		if (player == null) return;

		List<PersonAPI> officers = new ArrayList<PersonAPI>();
		for (FleetMemberAPI ship : player.getFleetData().getMembersListCopy()) {
			// 只显示安装了CombatSquad船插且有真实编队的舰船
			if (!ship.getVariant().getHullMods().contains("Moci_CombatSquad")) continue;
			PersonAPI captain = ship.getCaptain();
			if (captain == null || captain.isDefault()) {
				continue;
			}
			// 检查是否有真实命名的编队或有一定数量的机师
			String commanderId = captain.getId();
			// A null name together with a size of 0 means the pilot manager has nothing for this
			// captain, and the captain is left out of the list.
			String squadName = Moci_PilotManager.getSquadName(commanderId, false); // 不生成默认名称
			int squadSize = Moci_PilotManager.getSquadSize(commanderId);
			if (squadName != null || squadSize > 0) {
				officers.add(captain);
			}
		}
		// 创建主面板容器
		float heightPerItem = ENTRY_HEIGHT + opad;
		// The panel is sized from the collected officers at 90 pixels each; for example, three
		// officers give a 270-pixel panel.
		int numItems = officers.size();
        float itemPanelHeight = heightPerItem * numItems;
		CustomPanelAPI itemPanel = panel.createCustomPanel(ENTRY_WIDTH, itemPanelHeight, null);
        float yPos = opad;
        boolean noSquads = true;
		for (PersonAPI officer : officers) {
			// getShipByOfficer repeats the hull-mod test and matches the captain by reference. A
			// null leaves no row and does not advance yPos.
			FleetMemberAPI ship = getShipByOfficer(officer);
            if (ship == null) {
                continue;
            }
            noSquads = false;

			TooltipMakerAPI image = generateImage(itemPanel, ship, null);
			// X offsets in each row: ship image at 4, officer portrait at 88 (4 + 80 + 4), text
			// block at 184 (4 + 160 + 8 + 12).
			itemPanel.addUIElement(image).inTL(0 + 4, yPos);

			TooltipMakerAPI officerImage = createPersonImageForPanel(itemPanel, officer, IMAGE_WIDTH, ENTRY_HEIGHT);
			itemPanel.addUIElement(officerImage).inTL(0 + 4 + IMAGE_WIDTH + 4, yPos);
			
			// The text width leaves room for both 80-pixel images, the gap and the margins: width
			// minus 180.
			TooltipMakerAPI entry = itemPanel.createUIElement(width - IMAGE_WIDTH * 2 - IMAGE_DESC_GAP - 8, ENTRY_HEIGHT, true);
			entry.addPara("指挥官: " + officer.getName().getFullName(), opad, h, officer.getName().getFullName());
			entry.addPara("军衔: " + officer.getRank(), pad, h, officer.getRank());
			
			// 获取具体编队名称，如果没有则显示默认编队名
			String squadName = Moci_PilotManager.getSquadName(officer.getId(), true);
			if (squadName != null && !squadName.isEmpty()) {
				entry.addPara("编队: " + squadName, pad, h, squadName);
			} else {
				// 显示默认编队名称
				entry.addPara("编队: " + officer.getNameString() + "的编队", pad, h, officer.getNameString() + "的编队");
			}
			
			entry.addPara("舰船: " + ship.getHullSpec().getHullNameWithDashClass(), pad, Misc.getGrayColor(), 
				ship.getHullSpec().getHullNameWithDashClass());
			itemPanel.addUIElement(entry).inTL(0 + 4 + IMAGE_WIDTH * 2 + 8 + IMAGE_DESC_GAP, yPos);

			TooltipMakerAPI buttonHolder = itemPanel.createUIElement(MANAGE_BUTTON_WIDTH, 16, false);
			// The officer PersonAPI is the button id. buttonPressConfirmed uses it to set member
			// and switch to SQUAD.
			buttonHolder.addButton("管理", officer, 120, 16, 0f);
			// The button sits at x 364 (184 + 300 - 120), a quarter of the row height (20 pixels)
			// down, so it ends at the right edge of an ENTRY_WIDTH text block.
			itemPanel.addUIElement(buttonHolder).inTL(0 + 4 + IMAGE_WIDTH * 2 + 8 + IMAGE_DESC_GAP + ENTRY_WIDTH - MANAGE_BUTTON_WIDTH, yPos + ENTRY_HEIGHT / 4);
			yPos += ENTRY_HEIGHT + opad;
        }

        // When no row was drawn, the player's own portrait is shown with a hint on how to create a
        // formation.
        if (noSquads) {
            PersonAPI playerChar = player.getFleetData().getCommander();
			TooltipMakerAPI entry = itemPanel.createUIElement(width - IMAGE_WIDTH - IMAGE_DESC_GAP, ENTRY_HEIGHT, true);

			TooltipMakerAPI playerImage = createPersonImageForPanel(itemPanel, playerChar, IMAGE_WIDTH, ENTRY_HEIGHT);
			itemPanel.addUIElement(playerImage).inTL(0 + 4, yPos);


			entry.addPara("暂无编队已建立。", pad, h);
            entry.addPara("为安装了%s的舰船分配军官后，编队将在此显示。", pad, h, "CombatSquad船插");

			itemPanel.addUIElement(entry).rightOfTop(playerImage, IMAGE_DESC_GAP);


        }
        

		info.addCustom(itemPanel, 0);
		// The selected commander is cleared on every list draw; a new one comes only from the next
		// 管理 press.
		member = null;
    }

	/**
	 * Returns the first fleet member whose captain is this exact PersonAPI instance and which has
	 * the CombatSquad hull mod. Returns null when there is no player fleet or no match.
	 */
	private FleetMemberAPI getShipByOfficer(PersonAPI officer) {
		CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
		if (playerFleet != null) {
			for (FleetMemberAPI ship : playerFleet.getFleetData().getMembersListCopy()) {
				if (ship.getCaptain() == officer && ship.getVariant().getHullMods().contains("Moci_CombatSquad")) {
					return ship;
				}
			}
		}
		return null;
	}

	/**
	 * Draws one formation. At the top are a rename field and button, then one 160-pixel row per
	 * pilot: ship, portrait, name/callsign/level/experience, skills, name and callsign editors,
	 * and action buttons. Below these come the portrait picker or the skill picker when their
	 * selecting fields are set, and finally a 返回 button. Each action button carries a List whose
	 * size, element types and trailing tag choose the branch in buttonPressConfirmed.
	 */
	protected void createSquadView(CustomPanelAPI panel, TooltipMakerAPI info, float width, PersonAPI squadLeader) {
		float pad = 3f;
		float opad = 10f;
		Color h = Misc.getHighlightColor();

		// A missing leader or id draws nothing at all, not even the 返回 button.
		if (squadLeader == null || squadLeader.getId() == null) {
			return;
		}
		
		String commanderId = squadLeader.getId();
		
		// 重命名编队部分
		List<Object> squadParams = new ArrayList<Object>();
		// The parameters are [leader, text field]. This two-element shape is what the rename
		// branch matches, and that branch reads the field's text at press time.
		squadParams.add(squadLeader);
		TextFieldAPI squadName = info.addTextField(200, pad);
		String currentSquadName = Moci_PilotManager.getSquadName(commanderId, true);
		if (currentSquadName != null && !currentSquadName.isEmpty()) {
			squadName.setText(currentSquadName);
		}
		squadParams.add(squadName);
		info.addButton("重命名编队", squadParams, 160, 20, opad);
		
		// 获取编队大小并显示每个机师
		int numItems = Moci_PilotManager.getSquadSize(commanderId);
		// An empty formation shows only the rename controls and a note. The early return also
		// skips both pickers and the 返回 button.
		if (numItems <= 0) {
			info.addPara("此编队暂无机师成员。", pad, Misc.getGrayColor());
			return;
		}
		
		float shipWidth = 60f;
		float portraitWidth = 80f;
		float infoWidth = 150f;
		float skillWidth = 110f;
		float labelWidth = 80f;
		float inputWidth = 200f;
		float buttonWidth = 100f;
		float colGap = 12f;
		// Each pilot row gets 160 pixels: the 80-pixel entry plus 80 for the controls drawn under
		// and beside it, such as the portrait button at +84 and the elite button at +104.
		float heightPerItem = ENTRY_HEIGHT + 80;
		float itemPanelHeight = heightPerItem * numItems;

        // The seven column widths (780) plus seven 12-pixel gaps and a 20-pixel margin give 884
        // pixels.
        float totalWidth = shipWidth + portraitWidth + infoWidth + skillWidth + labelWidth + inputWidth + buttonWidth + colGap * 7 + 20;
		CustomPanelAPI itemPanel = panel.createCustomPanel(totalWidth, itemPanelHeight, null);
		float yPos = opad;

		for (int i = 0; i < numItems; i++) {
			// A null pilot leaves no row and does not advance yPos, so the following pilots move
			// up while the panel keeps the height computed for all of them.
			PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, i, true);
			String callsign = Moci_PilotManager.getCallsign(commanderId, i, true);
			
			if (pilot != null) {
				float currentX = 4f;

				// 1. 舰船
				createSimpleShipColumn(itemPanel, squadLeader, i, currentX, yPos, shipWidth, ENTRY_HEIGHT);
				currentX += shipWidth + colGap;
				
				// 2. 头像和更换头像按钮
				TooltipMakerAPI portraitColumn = itemPanel.createUIElement(portraitWidth, ENTRY_HEIGHT, false);
				portraitColumn.addImage(pilot.getPortraitSprite(), ENTRY_HEIGHT, 0);
				itemPanel.addUIElement(portraitColumn).inTL(currentX, yPos);
				
				// 更换头像按钮
				TooltipMakerAPI portraitBtnHolder = itemPanel.createUIElement(portraitWidth, 20, false);
				// The Integer pilot index is the id. buttonPressConfirmed opens the portrait
				// picker for it only while the SQUAD tab is current.
				portraitBtnHolder.addButton("换头像", Integer.valueOf(i), (int)portraitWidth - 4, 16, 0f);
				itemPanel.addUIElement(portraitBtnHolder).inTL(currentX, yPos + ENTRY_HEIGHT + 4);
				currentX += portraitWidth + colGap;
				
				// 3. 机师信息（姓名、呼号、等级、经验）
				TooltipMakerAPI infoColumn = itemPanel.createUIElement(infoWidth, ENTRY_HEIGHT + 40, true);
				infoColumn.setParaFontDefault();
				infoColumn.addPara("姓名: " + pilot.getName().getFullName(), pad, h, pilot.getName().getFullName());
				
				// 显示呼号
				if (callsign == null || callsign.isEmpty()) {
					// This fallback is for display only: index 0 shows 机师-1. The reassigned value
					// also fills the callsign field below, so pressing 修改呼号 without editing stores
					// this default.
					callsign = "机师-" + (i + 1); // 默认呼号
				}
				infoColumn.addPara("呼号: " + callsign, pad, h, callsign);
				
				// The level comes from the pilot's character stats, while the experience comes
				// from the pilot manager; the two are compared through getExperienceForLevel.
				int level = pilot.getStats().getLevel();
				float experience = Moci_PilotManager.getExperience(commanderId, i, true);
				String levelText = String.valueOf(level);
				infoColumn.addPara("等级: " + levelText, pad, h, levelText);
				// Example: a level-2 pilot with 800 experience compares against 1200 for level 3
				// and 450 for level 2. The progress is (800 - 450) / 750, about 0.47, and the line
				// reads "800 / 1200".
				float nextLevelExp = getExperienceForLevel(level + 1);
				float currentLevelExp = getExperienceForLevel(level);
				float expProgress = Math.min(1.0f, Math.max(0.0f, (experience - currentLevelExp) / (nextLevelExp - currentLevelExp)));
				// Experience is cumulative. A level-3 pilot with 2800 passes the 2700 check for
				// level 4, so the line turns highlight-coloured and the 升级 button appears.
				boolean canLevelUp = experience >= nextLevelExp && level < 7;
				Color expColor = canLevelUp ? Misc.getHighlightColor() : Misc.getGrayColor();
				
				infoColumn.addPara("经验: " + String.format("%.0f", experience) + " / " + String.format("%.0f", nextLevelExp), 
					2f, expColor);
				
				itemPanel.addUIElement(infoColumn).inTL(currentX, yPos);
				currentX += infoWidth + colGap;
				
				// 4. 技能部分
				TooltipMakerAPI skillColumn = itemPanel.createUIElement(skillWidth, ENTRY_HEIGHT + 40, true);
				skillColumn.setParaFontDefault();
				skillColumn.addPara("技能:", 5f, h);
				// 显示机师技能和精英状态
				try {
					MutableCharacterStatsAPI stats = pilot.getStats();
					List<MutableCharacterStatsAPI.SkillLevelAPI> skillList = new ArrayList<>(stats.getSkillsCopy());
					// The elite count and cap come from the same pair of helpers that decide
					// whether the 精英化 button is shown and which skills getEliteableSkills offers.
					int eliteSkills = Misc.getNumEliteSkills(pilot);
					int maxElite = Moci_PilotTraining.calculatePilotMaxEliteSkills(pilot);
					
					// 显示精英技能统计
					skillColumn.addPara("精英技能: " + eliteSkills + " / " + maxElite, 2f, h, "" + eliteSkills);
					
					// 显示关键技能（限制数量避免UI溢出）
					int displayedSkills = 0;
					// At most seven learned skills are shown, in getSkillsCopy order; unlearned
					// entries (level 0) do not count towards the seven.
					for (MutableCharacterStatsAPI.SkillLevelAPI skillLevel : skillList) {
						if (displayedSkills >= 7) break; // 限制最多显示7个技能
						
						if (skillLevel.getLevel() > 0) { // 只显示已学习的技能
							try {
								String skillId = skillLevel.getSkill().getId(); // 确保技能可访问
								String skillName = skillLevel.getSkill().getName();
								float skillLvl = skillLevel.getLevel();
								// A level of 2 or more counts as elite, which matches the 2.0
								// written by the elite paths. Elite names are drawn in the
								// positive highlight colour.
								boolean isElite = skillLvl >= 2.0f;
								
								String skillText = skillName;
								Color skillColor = isElite ? Misc.getPositiveHighlightColor() : Misc.getTextColor();
								
								if (isElite) {
									skillColumn.addPara(skillText, 2f, skillColor, skillName);
								} else {
									skillColumn.addPara(skillText, 2f, skillColor);
								}
								
								displayedSkills++;
							} catch (Exception e) {
								// 跳过无法读取的技能，避免单个技能导致整个方法失败
								continue;
							}
						}
					}
					
					// Also reached when every learned skill threw while being read, since skipped
					// skills are not counted.
					if (displayedSkills == 0) {
						skillColumn.addPara("无技能", 2f, Misc.getGrayColor());
					}
				} catch (Exception ex) {
					// 如果技能显示有问题，显示简化信息
					skillColumn.addPara("技能数据错误", 2f, Misc.getGrayColor());
				}
				itemPanel.addUIElement(skillColumn).inTL(currentX, yPos);
				currentX += skillWidth + colGap;
				
				// 5. 修改标签列
				TooltipMakerAPI labelColumn = itemPanel.createUIElement(labelWidth, ENTRY_HEIGHT, true);
				labelColumn.setParaFontDefault();
				// The 20 and 15 pixel pads drop the two labels roughly level with the name fields
				// at +18 and the callsign field at +50.
				labelColumn.addPara("修改姓名:", 20f, h);
				labelColumn.addPara("修改呼号:", 15f, h);
				itemPanel.addUIElement(labelColumn).inTL(currentX, yPos);
				currentX += labelWidth + colGap;
				
				// 6. 输入框列（姓名和呼号）
				TooltipMakerAPI inputColumn = itemPanel.createUIElement(inputWidth, ENTRY_HEIGHT, true);
				inputColumn.setParaFontDefault();
				
				// 姓名输入区域 - 姓/名在同一行
				TooltipMakerAPI nameInputHolder = itemPanel.createUIElement(inputWidth, 20, false);
				// The last-name field sits at the column start and the first-name field 100 pixels
				// to its right; both are 90 wide and 18 pixels below the row top.
				TextFieldAPI lastNameField = nameInputHolder.addTextField(90, 0f);
				lastNameField.setText(pilot.getName().getLast());
				itemPanel.addUIElement(nameInputHolder).inTL(currentX, yPos + 18);
				
				TooltipMakerAPI firstNameHolder = itemPanel.createUIElement(90, 20, false);
				TextFieldAPI firstNameField = firstNameHolder.addTextField(90, 0f);
				firstNameField.setText(pilot.getName().getFirst());
				itemPanel.addUIElement(firstNameHolder).inTL(currentX + 100, yPos + 18);
				
				// 呼号输入区域
				TooltipMakerAPI callsignInputHolder = itemPanel.createUIElement(inputWidth, 20, false);
				TextFieldAPI callsignField = callsignInputHolder.addTextField(inputWidth - 10, 0f);
				if (callsign != null) {
					callsignField.setText(callsign);
				}
				itemPanel.addUIElement(callsignInputHolder).inTL(currentX, yPos + 50);
				currentX += inputWidth + colGap;
				
				// 7. 按钮列（指派舰船、修改姓名、修改呼号、升级、精英化）
				// 指派舰船按钮
				TooltipMakerAPI shipAssignHolder = itemPanel.createUIElement(buttonWidth, 20, false);
				List<Object> assignParams = new ArrayList<>();
				assignParams.add(commanderId);
				assignParams.add(Integer.valueOf(i));
				// This three-element list passes through every branch of the first List block in
				// buttonPressConfirmed, because its tag is neither skill_selection nor
				// elite_selection and its first element is not a PersonAPI. The second List block
				// handles it.
				assignParams.add("assign_ship");
				shipAssignHolder.addButton("指派舰船", assignParams, (int)buttonWidth - 4, 16, 0f);
				itemPanel.addUIElement(shipAssignHolder).inTL(currentX, yPos);
				
				// 修改姓名按钮
				TooltipMakerAPI nameButtonHolder = itemPanel.createUIElement(buttonWidth, 20, false);
				// The parameters are [commanderId, index, last field, first field]; four elements
				// with two text fields select the pilot-rename branch.
				List<Object> nameParams = new ArrayList<>();
				nameParams.add(commanderId);
				nameParams.add(Integer.valueOf(i));
				nameParams.add(lastNameField);
				nameParams.add(firstNameField);
				nameButtonHolder.addButton("修改姓名", nameParams, (int)buttonWidth - 4, 16, 0f);
				itemPanel.addUIElement(nameButtonHolder).inTL(currentX, yPos + 18);
				
				// 修改呼号按钮
				TooltipMakerAPI callsignButtonHolder = itemPanel.createUIElement(buttonWidth, 20, false);
				List<Object> callsignParams = new ArrayList<>();
				// The callsign list carries the leader PersonAPI, not its id. It and the portrait
				// pick both have three elements starting with a PersonAPI and an Integer; the
				// handler tells them apart by a TextFieldAPI or a String in the last slot.
				callsignParams.add(squadLeader);
				callsignParams.add(Integer.valueOf(i));
				callsignParams.add(callsignField);
				callsignButtonHolder.addButton("修改呼号", callsignParams, (int)buttonWidth - 4, 16, 0f);
				itemPanel.addUIElement(callsignButtonHolder).inTL(currentX, yPos + 50);
				
				// 升级按钮 - 经验足够且未满级时显示
				boolean canUpgrade = (experience >= nextLevelExp) && level < 7;
				if (canUpgrade) {
					TooltipMakerAPI upgradeBtnHolder = itemPanel.createUIElement(buttonWidth, 20, false);
					List<Object> upgradeParams = new ArrayList<>();
					upgradeParams.add(commanderId);
					upgradeParams.add(Integer.valueOf(i));
					upgradeParams.add("skill_selection");
					upgradeBtnHolder.addButton("升级", upgradeParams, (int)buttonWidth - 4, 16, 0f);
					itemPanel.addUIElement(upgradeBtnHolder).inTL(currentX, yPos + 80);
				}
				
				// 精英化按钮
				int maxElite = Moci_PilotTraining.calculatePilotMaxEliteSkills(pilot);
				int currentEliteSkills = Misc.getNumEliteSkills(pilot);
				boolean canElite = currentEliteSkills < maxElite;
				
				if (canElite) {
					TooltipMakerAPI eliteBtnHolder = itemPanel.createUIElement(buttonWidth, 20, false);
					List<Object> eliteParams = new ArrayList<>();
					eliteParams.add(commanderId);
					eliteParams.add(Integer.valueOf(i));
					eliteParams.add("elite_selection");
					eliteBtnHolder.addButton("精英化", eliteParams, (int)buttonWidth - 4, 16, 0f);
					// The elite button sits at +104, under the upgrade slot at +80, and keeps that
					// position even when the upgrade button is absent.
					itemPanel.addUIElement(eliteBtnHolder).inTL(currentX, yPos + 104);
				}
				
				// yPos advances only for drawn pilots, by the full 160-pixel row height.
				yPos += heightPerItem;
			}
		}
		
		info.addCustom(itemPanel, 0);

		// 如果在选择头像，显示选择面板
		FactionAPI fc = getFactionForUIColors();
		Color base = fc.getBaseUIColor();
		Color bg = fc.getDarkUIColor();
		Color bright = fc.getBrightUIColor();
		// The portrait picker is drawn under the pilot rows while selectingPortraitIdx is set, for
		// whichever pilot index was pressed.
		if (selectingPortraitIdx != null) {
			info.addPara("请选择新头像：", 10f, Misc.getHighlightColor());
			List<String> portraits = new ArrayList<>();
			// Portraits for every gender come first from the commission faction, when the player
			// holds one, then from the player faction; list lookups drop duplicates and keep
			// first-seen order.
			for (FullName.Gender gender : FullName.Gender.values()) {
				if (Misc.getCommissionFaction() != null)
					for (String p : Misc.getCommissionFaction().getPortraits(gender).getItems()) if (!portraits.contains(p)) portraits.add(p);
				for (String p : Global.getSector().getPlayerFaction().getPortraits(gender).getItems()) if (!portraits.contains(p)) portraits.add(p);
			}
			
			// 使用CustomPanelAPI创建头像网格
			int cols = 11;
			// There are 11 columns of 76-pixel cells (70 + 6). For example, 25 portraits give 3
			// rows and an 836 by 228 grid, and the last row is only partly filled because the
			// inner loop stops at the end of the list.
			int rows = (int) Math.ceil((float) portraits.size() / cols);
			float portraitSize = 70f;
			float portraitGap = 6f;
			float gridWidth = cols * (portraitSize + portraitGap);
			float gridHeight = rows * (portraitSize + portraitGap);
			
			CustomPanelAPI portraitPanel = panel.createCustomPanel(gridWidth, gridHeight, null);
			
			float yGridPos = 0f;
			int portraitIndex = 0;
			for (int r = 0; r < rows; r++) {
				float xGridPos = 0f;
				for (int c = 0; c < cols && portraitIndex < portraits.size(); c++, portraitIndex++) {
					String portrait = portraits.get(portraitIndex);
					
					// 为每个头像创建选择按钮
					TooltipMakerAPI portraitContainer = portraitPanel.createUIElement(portraitSize, portraitSize, false);
					List<Object> params = new ArrayList<>();
					params.add(squadLeader);
					params.add(selectingPortraitIdx);
					params.add(portrait);
					// An area checkbox with an empty label is the clickable cell, and the portrait
					// image is added afterwards at the same spot so it draws over it. The params
					// [leader, pilot index, portrait path] match the portrait-confirm branch.
					portraitContainer.addAreaCheckbox("", params, Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(), (int)portraitSize, (int)portraitSize, 0f);
					portraitPanel.addUIElement(portraitContainer).inTL(xGridPos, yGridPos);
					
					// 在按钮上显示头像图片
					TooltipMakerAPI portraitImage = portraitPanel.createUIElement(portraitSize, portraitSize, false);
					portraitImage.addImage(portrait, portraitSize, 0f);
					portraitPanel.addUIElement(portraitImage).inTL(xGridPos, yGridPos);
					
					xGridPos += portraitSize + portraitGap;
				}
				yGridPos += portraitSize + portraitGap;
			}
			
			// 将整个头像面板添加到主面板
			info.addCustom(portraitPanel, 10f);
			// 取消 clears only selectingPortraitIdx, through the portrait_cancel string branch.
			info.addButton("取消", "portrait_cancel", 80, TAB_BUTTON_HEIGHT, 10f);
		}
		
		// 如果在选择技能，显示技能选择面板
		if (selectingSkillIdx != null) {
			// The picker uses the commander id stored by the press, not squadLeader. If that pilot
			// cannot be found, the whole picker, including its cancel button, is skipped.
			PersonAPI upgradePilot = Moci_PilotManager.getPilot(selectingCommanderId, selectingSkillIdx, true);
			if (upgradePilot != null) {
				// 显示选择标题，根据是否为精英化模式不同
				if (eliteOnlyMode) {
					info.addPara("机师 " + upgradePilot.getName().getFullName() + " 精英化！请选择要精英化的技能：", 
						10f, Misc.getHighlightColor());
				} else {
					info.addPara("机师 " + upgradePilot.getName().getFullName() + " 升级！请选择要学习的技能：", 
						10f, Misc.getHighlightColor());
				}
				
				// 获取机师可用的技能列表
				List<String> availableSkills = getAvailableSkills(upgradePilot);
				
				// 学习新技能部分 - 仅在非精英化模式下显示
				if (!eliteOnlyMode && !availableSkills.isEmpty()) {
					// 使用网格布局显示技能
					int cols = 8;
					// There are 8 columns of 74 by 89 cells with 10-pixel gaps. The pool has at
					// most 12 skills, which gives at most 2 rows and a 672 by 198 grid.
					int rows = (int) Math.ceil((float) availableSkills.size() / cols);
					float skillIconSize = 64f;
					float skillNameHeight = 20f;
					float skillCellWidth = skillIconSize + 10;
					float skillCellHeight = skillIconSize + skillNameHeight + 5;
					float skillGap = 10f;
					float gridWidth = cols * (skillCellWidth + skillGap);
					float gridHeight = rows * (skillCellHeight + skillGap);
					
					CustomPanelAPI skillPanel = panel.createCustomPanel(gridWidth, gridHeight, null);
					
					float yGridPos = 0f;
					int skillIndex = 0;
					for (int r = 0; r < rows; r++) {
						float xGridPos = 0f;
						for (int c = 0; c < cols && skillIndex < availableSkills.size(); c++, skillIndex++) {
							String skillId = availableSkills.get(skillIndex);
							String skillName = Global.getSettings().getSkillSpec(skillId).getName();
							String skillIcon = Global.getSettings().getSkillSpec(skillId).getSpriteName();
							
							// 技能选择按钮
							TooltipMakerAPI skillContainer = skillPanel.createUIElement(skillCellWidth, skillCellHeight, false);
							List<Object> params = new ArrayList<>();
							params.add(selectingCommanderId);
							params.add(selectingSkillIdx);
							params.add(skillId);
							// The learn_skill tag sends the pick to upgradeAndLearnSkill, which
							// raises the level before adding the skill.
							params.add("learn_skill");
							
							skillContainer.addAreaCheckbox("", params, Misc.getBasePlayerColor(), 
								Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(), (int)skillIconSize, (int)skillIconSize, 0f);
							skillPanel.addUIElement(skillContainer).inTL(xGridPos, yGridPos);
							
							// 技能图标
							TooltipMakerAPI skillIconHolder = skillPanel.createUIElement(skillIconSize, skillIconSize, false);
							skillIconHolder.addImage(skillIcon, skillIconSize, 0f);
							skillPanel.addUIElement(skillIconHolder).inTL(xGridPos, yGridPos);
							
							// 技能名称
							TooltipMakerAPI skillNameHolder = skillPanel.createUIElement(skillCellWidth, skillNameHeight, false);
							skillNameHolder.addSectionHeading(skillName, Alignment.MID, 0f);
							skillPanel.addUIElement(skillNameHolder).inTL(xGridPos, yGridPos + skillIconSize + 2);
							
							xGridPos += skillCellWidth + skillGap;
						}
						yGridPos += skillCellHeight + skillGap;
					}
					
					info.addCustom(skillPanel, 10f);
				}
				
				// 精英化部分
				List<String> eliteableSkills = getEliteableSkills(upgradePilot);
				if (!eliteableSkills.isEmpty()) {
					if (eliteOnlyMode) {
						// 在精英化模式下，直接显示所有可精英化的技能
						
						// 创建精英化技能面板
						int eliteCols = 8;
						// The elite-mode grid uses 64-pixel icons in 74 by 99 cells plus 10-pixel
						// gaps. For example, 3 eligible skills give one row of a 672 by 109 grid.
						int eliteRows = (int) Math.ceil((float) eliteableSkills.size() / eliteCols);
						float eliteIconSize = 64f;
						float eliteNameHeight = 30f;
						float eliteCellWidth = eliteIconSize + 10;
						float eliteCellHeight = eliteIconSize + eliteNameHeight + 5;
						float eliteGap = 10f;
						float eliteGridWidth = eliteCols * (eliteCellWidth + eliteGap);
						float eliteGridHeight = eliteRows * (eliteCellHeight + eliteGap);
						
						CustomPanelAPI elitePanel = panel.createCustomPanel(eliteGridWidth, eliteGridHeight, null);
						
						float yElitePos = 0f;
						int eliteIndex = 0;
						for (int r = 0; r < eliteRows; r++) {
							float xElitePos = 0f;
							for (int c = 0; c < eliteCols && eliteIndex < eliteableSkills.size(); c++, eliteIndex++) {
								String skillId = eliteableSkills.get(eliteIndex);
								String skillName = Global.getSettings().getSkillSpec(skillId).getName();
								String skillIcon = Global.getSettings().getSkillSpec(skillId).getSpriteName();
								
								// 精英化技能选择按钮
								TooltipMakerAPI eliteContainer = elitePanel.createUIElement(eliteCellWidth, eliteCellHeight, false);
								// Both elite grids tag their cells elite_only. A pick therefore
								// goes to Moci_PilotTraining.elitePilotSkill and leaves the
								// pilot's level unchanged.
								List<Object> eliteParams = new ArrayList<>();
								eliteParams.add(selectingCommanderId);
								eliteParams.add(selectingSkillIdx);
								eliteParams.add(skillId);
								eliteParams.add("elite_only"); // 动作类型：仅精英化
								
								eliteContainer.addAreaCheckbox("", eliteParams, Misc.getPositiveHighlightColor(), 
									Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(), (int)eliteIconSize, (int)eliteIconSize, 0f);
								elitePanel.addUIElement(eliteContainer).inTL(xElitePos, yElitePos);
								
								// 精英化技能图标
								TooltipMakerAPI eliteIconHolder = elitePanel.createUIElement(eliteIconSize, eliteIconSize, false);
								eliteIconHolder.addImage(skillIcon, eliteIconSize, 0f);
								elitePanel.addUIElement(eliteIconHolder).inTL(xElitePos, yElitePos);
								
								// 技能名称和精英化标识
								TooltipMakerAPI eliteNameHolder = elitePanel.createUIElement(eliteCellWidth, eliteNameHeight, false);
								eliteNameHolder.addSectionHeading(skillName, Alignment.MID, 0f);
								eliteNameHolder.addPara("  精英化", 0f, Misc.getPositiveHighlightColor(), "精英化");
								elitePanel.addUIElement(eliteNameHolder).inTL(xElitePos, yElitePos + eliteIconSize + 2);
								
								xElitePos += eliteCellWidth + eliteGap;
							}
							yElitePos += eliteCellHeight + eliteGap;
						}
						
						info.addCustom(elitePanel, 10f);
					} else {
						// 升级时也可选择精英化现有技能
						info.addPara("或选择精英化现有技能：", 5f, Misc.getHighlightColor());
						
						// 创建精英化技能面板
						int eliteCols = 8;
						// While levelling up, the elite choices use a smaller layout: 56 by 76
						// cells with 8-pixel gaps, 8 per row, in a grid 512 pixels wide.
						int eliteRows = (int) Math.ceil((float) eliteableSkills.size() / eliteCols);
						float eliteIconSize = 48f;
						float eliteNameHeight = 25f;
						float eliteCellWidth = eliteIconSize + 8;
						float eliteCellHeight = eliteIconSize + eliteNameHeight + 3;
						float eliteGap = 8f;
						float eliteGridWidth = eliteCols * (eliteCellWidth + eliteGap);
						float eliteGridHeight = eliteRows * (eliteCellHeight + eliteGap);
						
						CustomPanelAPI elitePanel = panel.createCustomPanel(eliteGridWidth, eliteGridHeight, null);
						
						float yElitePos = 0f;
						int eliteIndex = 0;
						for (int r = 0; r < eliteRows; r++) {
							float xElitePos = 0f;
							for (int c = 0; c < eliteCols && eliteIndex < eliteableSkills.size(); c++, eliteIndex++) {
								String skillId = eliteableSkills.get(eliteIndex);
								String skillName = Global.getSettings().getSkillSpec(skillId).getName();
								String skillIcon = Global.getSettings().getSkillSpec(skillId).getSpriteName();
								
								// 精英化技能选择按钮
								TooltipMakerAPI eliteContainer = elitePanel.createUIElement(eliteCellWidth, eliteCellHeight, false);
								// This uses the same elite_only tag as the elite-mode grid, so
								// picking here elites the skill, closes the picker and does not
								// spend the pending level-up.
								List<Object> eliteParams = new ArrayList<>();
								eliteParams.add(selectingCommanderId);
								eliteParams.add(selectingSkillIdx);
								eliteParams.add(skillId);
								eliteParams.add("elite_only"); // 动作类型：仅精英化
								
								eliteContainer.addAreaCheckbox("", eliteParams, Misc.getPositiveHighlightColor(), 
									Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(), (int)eliteIconSize, (int)eliteIconSize, 0f);
								elitePanel.addUIElement(eliteContainer).inTL(xElitePos, yElitePos);
								
								// 精英化技能图标
								TooltipMakerAPI eliteIconHolder = elitePanel.createUIElement(eliteIconSize, eliteIconSize, false);
								eliteIconHolder.addImage(skillIcon, eliteIconSize, 0f);
								elitePanel.addUIElement(eliteIconHolder).inTL(xElitePos, yElitePos);
								
								// 技能名称和精英标识
								TooltipMakerAPI eliteNameHolder = elitePanel.createUIElement(eliteCellWidth, eliteNameHeight, false);
								eliteNameHolder.addSectionHeading(skillName, Alignment.MID, 0f);
								eliteNameHolder.addPara("★精英化", 0f, Misc.getPositiveHighlightColor(), "★精英化");
								elitePanel.addUIElement(eliteNameHolder).inTL(xElitePos, yElitePos + eliteIconSize + 2);
								
								xElitePos += eliteCellWidth + eliteGap;
							}
							yElitePos += eliteCellHeight + eliteGap;
						}
						
						info.addCustom(elitePanel, 5f);
					}
				} else if (eliteOnlyMode) {
					// Only elite mode reports an empty list; in level-up mode the extra section is
					// simply left out.
					info.addPara("该机师暂无可精英化的技能", 5f, Misc.getGrayColor());
				}
				
				String cancelText = eliteOnlyMode ? "取消精英化" : "取消升级";
				info.addButton(cancelText, "skill_cancel", 80, TAB_BUTTON_HEIGHT, 10f);
			}
		}
		
		// 返回 sets the tab to FLEET and clears every selecting field and eliteOnlyMode.
		info.addButton("返回", "back_to_fleet", base, bg, 120, TAB_BUTTON_HEIGHT, 10f);
		
	}
	
	/**
	 * 获取机师可用的技能列表
	 */
	private List<String> getAvailableSkills(PersonAPI pilot) {
		// Uses a fixed pool of 12 combat skill ids. The result keeps pool order and drops any
		// skill the pilot already has at any level, so a pilot holding all 12 gets an empty list
		// and no learn grid.
		List<String> availableSkills = new ArrayList<>();
		List<String> allSkills = new ArrayList<>();
		
		// 添加主要战斗技能
		allSkills.add("combat_endurance");
		allSkills.add("helmsmanship");
		allSkills.add("energy_weapon_mastery");
		allSkills.add("ballistic_mastery");
		allSkills.add("field_modulation");
		allSkills.add("target_analysis");
		allSkills.add("impact_mitigation");
		allSkills.add("damage_control");
		allSkills.add("polarized_armor");
		allSkills.add("point_defense");
		allSkills.add("missile_specialization");
		allSkills.add("systems_expertise");

		
		for (String skillId : allSkills) {
			if (!pilot.getStats().hasSkill(skillId)) {
				availableSkills.add(skillId);
			}
		}
		
		return availableSkills;
	}
	
	/**
	 * 获取可精英化的技能列表
	 */
	private List<String> getEliteableSkills(PersonAPI pilot) {
		// Returns an empty list when the pilot is at the elite cap. Otherwise it returns every
		// skill whose level is at least 1 and below 2, that has an id, and whose spec exists in
		// settings, in getSkillsCopy order. A skill that throws while being read is skipped.
		List<String> eliteableSkills = new ArrayList<>();
		int maxElite = Moci_PilotTraining.calculatePilotMaxEliteSkills(pilot);
		int currentEliteSkills = Misc.getNumEliteSkills(pilot);
		
		if (currentEliteSkills >= maxElite) {
			return eliteableSkills;
		}
		
		// 只有普通等级的技能（level 1）可以精英化成 level 2
		for (Object skillObj : pilot.getStats().getSkillsCopy()) {
			try {
				// getSkillsCopy is iterated as plain objects and cast, so an element of another
				// type throws and is caught below.
				MutableCharacterStatsAPI.SkillLevelAPI skill = (MutableCharacterStatsAPI.SkillLevelAPI) skillObj;
				// 普通技能level=1.0，精英技能level=2.0
				if (skill.getLevel() >= 1 && skill.getLevel() < 2) {
					String skillId = skill.getSkill().getId();
					if (skillId != null && !skillId.isEmpty() && Global.getSettings().getSkillSpec(skillId) != null) {
						eliteableSkills.add(skillId);
					}
				}
			} catch (Exception e) {
				// 跳过无法处理的技能
				continue;
			}
		}
		
		return eliteableSkills;
	}

	/**
	 * 获取僚机基础舰船，优先使用自定义舰船
	 */
	private String getWingmanShipHull(PersonAPI squadLeader, int wingmanIndex) {
		// The hull is chosen in this order: the custom ship's hull id; Moci_MS_06 when the leader
		// has no CombatSquad ship; the squad-config entry for the leader's base hull (its D-hull
		// parent when it has one); then a name-based guess from getDefaultWingmanHull. Any
		// exception along the way also yields Moci_MS_06.
		try {
			String commanderId = squadLeader.getId();
            
			// 首先检查是否有自定义舰船
			Moci_CustomWingmanManager.CustomWingmanShip customShip = Moci_CustomWingmanManager.getCustomWingmanShip(commanderId, wingmanIndex);
			if (customShip != null) {
				// 返回自定义舰船的Hull ID
				return customShip.hullId;
			}
            
			// 如果没有自定义舰船，使用默认逻辑
			FleetMemberAPI commanderShip = getShipByOfficer(squadLeader);
			if (commanderShip == null) {
				return "Moci_MS_06"; // 默认僚机
			}

			String commanderHull = commanderShip.getHullId();
            
			// 获取基础Hull ID（D-hull取其原始Hull）
			String baseHullId = commanderShip.getHullSpec().getDParentHullId();
			if (baseHullId == null) baseHullId = commanderHull;
            
			// 从僚机配置中获取对应的僚机
			List<Moci_CombatSquadOfficierManager.SquadMember> squadConfig = Moci_CombatSquadOfficierManager.SQUAD_CONFIGS.get(baseHullId);
			if (squadConfig != null && !squadConfig.isEmpty()) {
				// 循环选择僚机（避免数组越界）
				int memberIndex = wingmanIndex % squadConfig.size();
				Moci_CombatSquadOfficierManager.SquadMember member = squadConfig.get(memberIndex);
                
				// 从变体ID中提取Hull ID
				String wingmanVariantId = member.variantId;
				String wingmanHullId = extractHullIdFromVariant(wingmanVariantId);
                
				return wingmanHullId;
			}
            
			// 如果没有找到特定配置，使用通用映射
			return getDefaultWingmanHull(commanderHull);
            
		} catch (Exception e) {
			return "Moci_MS_06"; // 异常时返回默认舰
		}
	}

	/**
	 * 从变体ID中提取Hull ID
	 */
	private String extractHullIdFromVariant(String variantId) {
		if (variantId == null || variantId.isEmpty()) {
			return "Moci_MS_06";
		}
        
		// 尝试创建临时舰船来获取Hull ID
		try {
			// A throwaway fleet member is built only to read its hull spec. The D-hull parent is
			// preferred, so damaged variants map to their base hull.
			FleetMemberAPI tempShip = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
            
			// 首先尝试使用D-hull基础ID
			String baseHullId = tempShip.getHullSpec().getDParentHullId();
			if (baseHullId == null) {
				// 如果没有D-hull基础ID，使用当前Hull ID
				baseHullId = tempShip.getHullSpec().getHullId();
			}
            
			Global.getLogger(this.getClass()).info("从变体ID提取Hull ID: " + variantId + " -> " + baseHullId);
			return baseHullId;
            
		} catch (Exception e) {
			Global.getLogger(this.getClass()).warn("无法从变体ID创建舰船，使用后备解析: " + variantId + ", 错误: " + e.getMessage());
            
			// 简单解析：取最后一个下划线前的部分
			int underscoreIndex = variantId.lastIndexOf('_');
			if (underscoreIndex > 0) {
				return variantId.substring(0, underscoreIndex);
			}
			return variantId;
		}
	}

	/**
	 * 获取默认僚机Hull ID
	 */
	private String getDefaultWingmanHull(String commanderHull) {
		// The checks run top to bottom and the first substring match wins. Matching is
		// case-sensitive except for "zaku". An RX_78 leader gets Moci_RGM_86, and anything
		// unmatched falls to Moci_MS_06.
		if (commanderHull.contains("MS_06") || commanderHull.toLowerCase().contains("zaku")) {
			return "Moci_MS_06";
		} else if (commanderHull.contains("MS_14")) {
			return "Moci_MS_14";
		} else if (commanderHull.contains("RGM_89")) {
			return "Moci_RGM_89";
		} else if (commanderHull.contains("AMS_119")) {
			return "Moci_AMS_119";
		} else if (commanderHull.contains("RX_78")) {
			return "Moci_RGM_86";
		} else if (commanderHull.contains("RGM_79")) {
			return "Moci_RGM_79";
		} else if (commanderHull.contains("MSN_03")) {
			return "Moci_MSN_03";
		} else if (commanderHull.contains("moci_") || commanderHull.contains("Moci_")) {
			return "Moci_MS_06"; // 其他Moci舰船默认僚机
		} else {
			return "Moci_MS_06"; // 其他舰船默认僚机
		}
	}



	/**
	 * 获取指定Hull的舰船选项列表
	 */
	private List<FleetMemberAPI> getShipListForHull(String hullId) {
		// Returns at most one ship, because each stage stops at its first success. The stages are
		// the variant the squad configs name for this hull, then the hull id and eleven suffixed
		// ids checked with isValidHullMatch, then the getMochiShipFallbacks list. The list is
		// empty when all of them fail.
		List<FleetMemberAPI> shipList = new ArrayList<>();
		
		try {
			// 尝试创建该Hull的不同变体
			String[] variants = {
				hullId,                    // 基础版本
				hullId + "_Standard",      // 标准版本
				hullId + "_standard",      // 小写标准版本
				hullId + "_Basic",         // 基本版本
				hullId + "_Normal",        // 普通版本
				hullId + "_Default",       // 默认版本
				hullId + "_Fighter",       // 战斗机版本
				hullId + "_Support",       // 支援版本
				hullId + "_Strike",        // 突击版本
				hullId + "_Gunner",        // 炮击版本
				hullId + "_Rocket",        // 火箭版本
				hullId + "_Cannon"         // 加农炮版本
			};
			
			// 优先使用该hullId在僚机配置中的variantId
			String preferredVariant = findVariantFromSquadConfigs(hullId);
			if (preferredVariant != null) {
				try {
					FleetMemberAPI preferredShip = Global.getFactory().createFleetMember(FleetMemberType.SHIP, preferredVariant);
					shipList.add(preferredShip);
					return shipList;
				} catch (Exception e) {
					// 配置变体创建失败，继续尝试其他变体
				}
			}
			
			// Example: for "Moci_MS_14" the loop tries "Moci_MS_14", then "Moci_MS_14_Standard",
			// and so on. A ship that is created counts only if its hull passes isValidHullMatch.
			for (String variant : variants) {
				try {
					FleetMemberAPI tempShip = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant);
					String actualHull = tempShip.getHullId();
					String hullName = tempShip.getHullSpec().getHullName();
					
					// 允许一定的hull匹配容错
					if (isValidHullMatch(hullId, actualHull)) {
						shipList.add(tempShip);
						break;
					}
				} catch (Exception e) {
					// 尝试下一个变体
					continue;
				}
			}
			
			// 如果还是没有找到，尝试Moci_船的后备选项
			if (shipList.isEmpty()) {
				// Fallback ids are not checked against the requested hull; the first one that can
				// be created is used.
				String[] fallbackMochiShips = getMochiShipFallbacks(hullId);
				for (String fallback : fallbackMochiShips) {
					if (tryCreateShipVariant(fallback, shipList)) {
						break;
					}
				}
			}
			
		} catch (Exception e) {
			// 无法创建任何变体，返回空列表
		}
		
		return shipList;
	}
	
	/**
	 * 从僚机配置中查找指定hullId的variantId
	 */
	private String findVariantFromSquadConfigs(String hullId) {
		// Scans every configured squad member and returns the first variant whose extracted hull
		// equals hullId exactly. Each check goes through extractHullIdFromVariant, which can
		// create a temporary ship. Which match comes first follows the iteration order of
		// SQUAD_CONFIGS.values().
		try {
			for (List<Moci_CombatSquadOfficierManager.SquadMember> squad : Moci_CombatSquadOfficierManager.SQUAD_CONFIGS.values()) {
				for (Moci_CombatSquadOfficierManager.SquadMember member : squad) {
					String variantId = member.variantId;
					if (variantId != null) {
						String extractedHullId = extractHullIdFromVariant(variantId);
						if (extractedHullId.equals(hullId)) {
							return variantId;
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 判断hull匹配是否有效
	 */
	private boolean isValidHullMatch(String expectedHull, String actualHull) {
		// Accepts exact matches, case-insensitive matches, and a "_d" suffix in either direction.
		// For two "Moci_" hulls it compares only the second underscore-separated part, so
		// "Moci_MS_14" matches "Moci_MS_06" because both give "MS".
		if (expectedHull == null || actualHull == null) return false;
		
		// 完全匹配
		if (expectedHull.equals(actualHull)) return true;
		
		// 忽略大小写的匹配
		if (expectedHull.equalsIgnoreCase(actualHull)) return true;
		
		// D-hull变体匹配
		if (actualHull.equals(expectedHull + "_d") || expectedHull.equals(actualHull + "_d")) return true;
		
		// 同一系列舰船的匹配 (如Moci_MS_14 系列)
		if (expectedHull.startsWith("Moci_") && actualHull.startsWith("Moci_")) {
			String expectedPrefix = expectedHull.split("_")[1]; // 如 "MS"
			String actualPrefix = actualHull.split("_")[1];
			return expectedPrefix.equals(actualPrefix);
		}
		
		return false;
	}
	
	/**
	 * 获取Moci_船的后备选项
	 */
	private String[] getMochiShipFallbacks(String hullId) {
		// Candidate ids are tried in order by tryCreateShipVariant. For example, an RX_78 request
		// can yield an RGM_79 or RGM_86 ship if the RX_78 id itself cannot be created.
		if (hullId.contains("MS_06")) {
			return new String[]{"Moci_MS_06", "Moci_MS_06_Standard", "Moci_MS_06_Normal"};
		} else if (hullId.contains("RGM_79")) {
			return new String[]{"Moci_RGM_79", "Moci_RGM_79_Standard", "Moci_RGM_86"};
		} else if (hullId.contains("RX_78")) {
			return new String[]{"Moci_RX_78", "Moci_RGM_79", "Moci_RGM_86"};
		} else {
			return new String[]{"Moci_MS_06", "Moci_RGM_79"};
		}
	}
	
	/**
	 * 尝试创建指定变体的舰船并添加到列表
	 */
	private boolean tryCreateShipVariant(String variant, List<FleetMemberAPI> shipList) {
		// Adds the ship and returns true only when creation does not throw; the list is left
		// untouched on failure.
		try {
			FleetMemberAPI ship = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant);
			shipList.add(ship);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 创建舰船指派列 - 显示当前指派的舰船类型和指派按钮
	 */
	private void createShipAssignmentColumn(CustomPanelAPI itemPanel, PersonAPI squadLeader, int pilotIndex, 
										   float currentX, float yPos, float shipWidth, float entryHeight) {
		// Draws a wingman's ship image and a name label, which shows the custom name marked 自定义 in
		// highlight or else 默认配置. It also adds a 指派 button whose assign_ship list opens the ship
		// picker.
		String commanderId = squadLeader.getId();
		// 检查是否有自定义指派的舰船
		Moci_CustomWingmanManager.CustomWingmanShip customShip = Moci_CustomWingmanManager.getCustomWingmanShip(commanderId, pilotIndex);
		
		String displayHullId;
		String displayName;
		boolean isCustom = false;
		
		if (customShip != null) {
			// 显示自定义指派的舰船
			displayHullId = customShip.hullId;
			displayName = customShip.displayName;
			isCustom = true;
		} else {
			// 显示默认配置的舰船
			displayHullId = getWingmanShipHull(squadLeader, pilotIndex);
			displayName = "默认配置";
			isCustom = false;
		}
		
		// 显示舰船图像
		TooltipMakerAPI shipColumn = itemPanel.createUIElement(shipWidth, entryHeight, false);
		// The image uses the hull id as given, with no base-hull lookup, and draws whatever single
		// ship getShipListForHull can build, or nothing if that list is empty.
		List<FleetMemberAPI> shipList = getShipListForHull(displayHullId);
		shipColumn.addShipList(1, 1, shipWidth, Misc.getButtonTextColor(), shipList, 0f);
		itemPanel.addUIElement(shipColumn).inTL(currentX, yPos);
		
		// 显示舰船名称标签
		TooltipMakerAPI nameHolder = itemPanel.createUIElement(shipWidth + 40, 20, false);
		Color nameColor = isCustom ? Misc.getHighlightColor() : Misc.getTextColor();
		String nameText = isCustom ? displayName + " (自定义)" : displayName;
		nameHolder.addPara(nameText, 0f, nameColor, isCustom ? "(自定义)" : "");
		itemPanel.addUIElement(nameHolder).inTL(currentX, yPos + entryHeight + 2);
		
		// 指派舰船按钮
		TooltipMakerAPI assignBtnHolder = itemPanel.createUIElement(60, 16, false);
		List<Object> assignParams = new ArrayList<>();
		assignParams.add(commanderId);
		assignParams.add(Integer.valueOf(pilotIndex));
		assignParams.add("assign_ship");
		assignBtnHolder.addButton("指派", assignParams, 58, 14, 0f);
		itemPanel.addUIElement(assignBtnHolder).inTL(currentX, yPos + entryHeight + 22);
	}

	/**
	 * Tab buttons are area checkboxes whose id is the Tab itself, and the one matching currentTab
	 * is drawn checked. The first is pinned 3 pixels down at the panel's top-left; each later one
	 * is placed 4 pixels right of rightOf.
	 */
	public TooltipMakerAPI generateTabButton(CustomPanelAPI panel, String nameId, Tab tab, Color base, Color bg, Color bright, TooltipMakerAPI rightOf) {
        TooltipMakerAPI holder = panel.createUIElement(TAB_BUTTON_WIDTH, TAB_BUTTON_HEIGHT, false);
        ButtonAPI button = holder.addAreaCheckbox(nameId, tab, base, bg, bright, TAB_BUTTON_WIDTH, TAB_BUTTON_HEIGHT, 0f);
        button.setChecked(tab == currentTab);
        if (rightOf != null) {
            panel.addUIElement(holder).rightOfTop(rightOf, 4f);
        } else {
            panel.addUIElement(holder).inTL(0, 3f);
        }
        return holder;
    }

    // 面板构建
    protected TooltipMakerAPI addTabButtons(TooltipMakerAPI tm, CustomPanelAPI panel, float width) {
        FactionAPI fc = getFactionForUIColors();
        Color base = fc.getBaseUIColor();
        Color bg = fc.getDarkUIColor();
        Color bright = fc.getBrightUIColor();
        
        // Returns the first holder, which createLargeDescription uses as the anchor for the
        // content area.
        TooltipMakerAPI btnHolder1 = generateTabButton(panel, "编队列表", BUTTON_FLEET, base, bg, bright, null);
        generateTabButton(panel, "使用说明", Tab.HELP, base, bg, bright, btnHolder1);
        
        return btnHolder1;
    }

    public FactionAPI getFactionForUIColors() {
        // Player faction colours style the section heading, the tab buttons and the squad view's
        // 返回 button.
        return Global.getSector().getPlayerFaction();
    }

    /**
     * Rebuilds the whole large panel on each redraw: tab buttons, a heading, then the ship picker
     * if one is open, or else the view for currentTab. The content element is a scrolling area
     * TAB_BUTTON_HEIGHT + 4 pixels shorter than the panel and placed under the first tab button.
     */
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
        Global.getLogger(this.getClass()).info("创建大型描述界面，宽度: " + width + ", 高度: " + height);
        
        float opad = 10f;
        float pad = 3f;
        Color h = Misc.getHighlightColor();

        // Because currentTab is transient it can be null after a load, so the panel falls back to
        // the formation list.
        if (currentTab == null) {
            currentTab = Tab.FLEET;
        }

        // 创建主信息面板
        TooltipMakerAPI info = panel.createUIElement(width, height - TAB_BUTTON_HEIGHT - 4f, true);
        FactionAPI faction = getFactionForUIColors();
        
        // 添加标签按钮
        TooltipMakerAPI buttonHolder = addTabButtons(info, panel, width);
        
        // 添加标题
        info.addSectionHeading("编队管理系统", faction.getBaseUIColor(), faction.getDarkUIColor(), Alignment.MID, opad);

        // 如果在选择自定义舰船
        if (selectingShipIdx != null && selectingShipCommanderId != null) {
            // The ship picker takes precedence over every tab until a select_ship or ship_cancel
            // press clears both of its fields.
            Global.getLogger(this.getClass()).info("显示舰船选择面板");
            createShipSelectionPanel(panel, info, width);
        } else {
            // 根据当前选项卡显示不同内容
            switch (currentTab) {
                case FLEET:
                    createFleetView(panel, info, width);
                    break;
                case SQUAD:
                    // SQUAD reads member, which the PersonAPI constructor or a 管理 press sets. The
                    // header falls back to the commander's name when no formation name comes back.
                    String squadName = Moci_PilotManager.getSquadName(member.getId(), true);
                    if (squadName != null && !squadName.isEmpty()) {
                        info.addPara("编队详情: " + squadName, opad, h, squadName);
                    } else {
                        info.addPara("编队详情: " + member.getNameString() + "的编队", opad, h, member.getNameString());
                    }
                    createSquadView(panel, info, width, member);
                    break;
                case HELP:
                    // HELP draws only static text, with a 返回 button that leads back to FLEET.
                    createHelpView(panel, info, width);
            }
        }

        // 将主信息面板添加到主面板
        panel.addUIElement(info).belowLeft(buttonHolder, pad);
    }

    // 交互事件处理
		@Override
		public void buttonPressConfirmed(Object buttonId, IntelUIAPI ui) {
		// Branches are tried in order, and each one asks the UI to redraw this item and returns.
		// Ids come from String tags, Tab buttons, PersonAPI 管理 buttons, Integer 换头像 buttons, and
		// Lists whose size, element types and last element choose the action.
		if ("back_to_fleet".equals(buttonId)) {
			currentTab = Tab.FLEET;
			selectingPortraitIdx = null;
			selectingSkillIdx = null;
			selectingCommanderId = null;
			selectingShipIdx = null;
			selectingShipCommanderId = null;
			eliteOnlyMode = false;
			ui.updateUIForItem(this);
			return;
		}
		// Switching tabs clears only the portrait picker; an open skill picker or ship picker
		// stays set.
		if (buttonId instanceof Tab) {
			currentTab = (Tab) buttonId;
			selectingPortraitIdx = null;
			ui.updateUIForItem(this);
			return;
		}
		// PersonAPI ids come from the fleet list's 管理 buttons, and the pressed officer becomes the
		// commander shown in SQUAD.
		if (buttonId instanceof PersonAPI) {
			PersonAPI officer = (PersonAPI) buttonId;
			this.member = officer;
			this.currentTab = Tab.SQUAD;
			selectingPortraitIdx = null;
			ui.updateUIForItem(this);
			return;
		}
		// 换头像
		if (buttonId instanceof Integer && currentTab == Tab.SQUAD) {
			// Integer ids pressed outside the SQUAD tab skip this branch and end at the final log
			// line.
			int idx = (Integer)buttonId;
			selectingPortraitIdx = idx;
			ui.updateUIForItem(this);
			return;
		}
		
		// 升级技能选择
		if (buttonId instanceof List) {
			// The first List block holds the picker openers and the actions they lead to. A list
			// that matches none of these branches, such as assign_ship or select_ship, falls
			// through to the second List block below.
			List<?> params = (List<?>) buttonId;
			if (params.size() == 3 && params.get(0) instanceof String && params.get(1) instanceof Integer && "skill_selection".equals(params.get(2))) {
				String commanderId = (String) params.get(0);
				int pilotIndex = (Integer) params.get(1);
				// Opening the skill picker closes the portrait picker; both draw under the pilot
				// rows.
				selectingSkillIdx = pilotIndex;
				selectingCommanderId = commanderId;
				selectingPortraitIdx = null;
				eliteOnlyMode = false; // 确保不是精英化模式
				ui.updateUIForItem(this);
				return;
			}
			
			// 精英化技能选择
			if (params.size() == 3 && params.get(0) instanceof String && params.get(1) instanceof Integer && "elite_selection".equals(params.get(2))) {
				String commanderId = (String) params.get(0);
				int pilotIndex = (Integer) params.get(1);
				// Elite mode reuses the same index and commander fields as the level-up picker,
				// and the flag alone switches the layout.
				selectingSkillIdx = pilotIndex; // 重用skillIdx字段
				selectingCommanderId = commanderId;
				selectingPortraitIdx = null;
				eliteOnlyMode = true; // 设置精英化模式标记
				ui.updateUIForItem(this);
				return;
			}
			// 技能学习
			if (params.size() == 4 && params.get(0) instanceof String && params.get(1) instanceof Integer && params.get(2) instanceof String && "learn_skill".equals(params.get(3))) {
				String commanderId = (String) params.get(0);
				int pilotIndex = (Integer) params.get(1);
				String skillId = (String) params.get(2);
				
				PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, pilotIndex, true);
				if (pilot != null) {
					// upgradeAndLearnSkill can refuse, for example at level 7 or with too little
					// experience. On refusal no message is shown, but the picker still closes.
					boolean success = upgradeAndLearnSkill(commanderId, pilotIndex, skillId);
					if (success) {
						String skillName = Global.getSettings().getSkillSpec(skillId).getName();
						String callsign = Moci_PilotManager.getCallsign(commanderId, pilotIndex, true);
						Global.getSector().getCampaignUI().addMessage("机师 " + pilot.getName().getFullName() + 
							" (呼号: " + callsign + ") 升级并学习了技能: " + skillName, Misc.getHighlightColor());
					}
				}
				selectingSkillIdx = null;
				selectingCommanderId = null;
				eliteOnlyMode = false; // 清除精英化模式标记
				ui.updateUIForItem(this);
				return;
			}
			// 技能精英化
			if (params.size() == 4 && params.get(0) instanceof String && params.get(1) instanceof Integer && params.get(2) instanceof String && "elite_skill".equals(params.get(3))) {
				String commanderId = (String) params.get(0);
				int pilotIndex = (Integer) params.get(1);
				String skillId = (String) params.get(2);
				
				PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, pilotIndex, true);
				if (pilot != null) {
					// This follows the same flow with upgradeAndEliteSkill, which additionally
					// needs a free elite slot.
					boolean success = upgradeAndEliteSkill(commanderId, pilotIndex, skillId);
					if (success) {
						String skillName = Global.getSettings().getSkillSpec(skillId).getName();
						String callsign = Moci_PilotManager.getCallsign(commanderId, pilotIndex, true);
						Global.getSector().getCampaignUI().addMessage("机师 " + pilot.getName().getFullName() + 
							" (呼号: " + callsign + ") 升级并精英化了技能: " + skillName, Misc.getHighlightColor());
					}
				}
				selectingSkillIdx = null;
				selectingCommanderId = null;
				eliteOnlyMode = false; // 清除精英化模式标记
				ui.updateUIForItem(this);
				return;
			}
			
			// 单独精英化技能
			if (params.size() == 4 && params.get(0) instanceof String && params.get(1) instanceof Integer && params.get(2) instanceof String && "elite_only".equals(params.get(3))) {
				String commanderId = (String) params.get(0);
				int pilotIndex = (Integer) params.get(1);
				String skillId = (String) params.get(2);
				
				PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, pilotIndex, true);
				if (pilot != null) {
					// Elite only: the pilot's level is left as it is, and the manager's result
					// decides whether a message is shown.
					boolean success = Moci_PilotTraining.elitePilotSkill(commanderId, pilotIndex, skillId, true);
					if (success) {
						String skillName = Global.getSettings().getSkillSpec(skillId).getName();
						String callsign = Moci_PilotManager.getCallsign(commanderId, pilotIndex, true);
						Global.getSector().getCampaignUI().addMessage("机师 " + pilot.getName().getFullName() + 
							" (呼号: " + callsign + ") 精英化了技能: " + skillName, Misc.getHighlightColor());
					}
				}
				selectingSkillIdx = null;
				selectingCommanderId = null;
				eliteOnlyMode = false; // 清除精英化模式标记
				ui.updateUIForItem(this);
				return;
			}
			// 选头像确认
			if (params.size() == 3 && params.get(0) instanceof PersonAPI && params.get(1) instanceof Integer && params.get(2) instanceof String) {
				// A portrait pick is [leader, pilot index, portrait path]. The path is set
				// directly on the pilot PersonAPI returned by the pilot manager, and then the
				// picker closes.
				PersonAPI squadLeader = (PersonAPI) params.get(0);
				int idx = (Integer) params.get(1);
				String portrait = (String) params.get(2);
				
				PersonAPI pilot = Moci_PilotManager.getPilot(squadLeader.getId(), idx, true);
				if (pilot != null) {
					pilot.setPortraitSprite(portrait);
				}
				selectingPortraitIdx = null;
				ui.updateUIForItem(this);
				return;
			}
			
			// 更新呼号
			if (params.size() == 3 && params.get(0) instanceof PersonAPI && params.get(1) instanceof Integer && params.get(2) instanceof TextFieldAPI) {
				PersonAPI squadLeader = (PersonAPI) params.get(0);
				int idx = (Integer) params.get(1);
				TextFieldAPI text = (TextFieldAPI) params.get(2);
				// The callsign is stored trimmed in sector persistent data under
				// "moci_combatSquad_callsign_<index>_<leaderId>". Blank input is ignored, but the
				// view still redraws.
				String newCallsign = text.getText();
				if (newCallsign != null && !newCallsign.trim().isEmpty()) {
					Global.getSector().getPersistentData().put("moci_combatSquad_callsign_" + idx + "_" + squadLeader.getId(), newCallsign.trim());
				}
				ui.updateUIForItem(this);
				return;
			}
			
			// 修改编队名
			if (params.size() == 2 && params.get(0) instanceof PersonAPI && params.get(1) instanceof TextFieldAPI) {
				PersonAPI squadLeader = (PersonAPI) params.get(0);
				TextFieldAPI newName = (TextFieldAPI) params.get(1);
				// Blank names are ignored; otherwise the trimmed text goes to
				// Moci_PilotManager.setSquadName for the leader's id.
				String newSquadName = newName.getText();
				if (newSquadName != null && !newSquadName.trim().isEmpty()) {
					Moci_PilotManager.setSquadName(squadLeader.getId(), newSquadName.trim());
				}
				ui.updateUIForItem(this);
				return;
			}
			// 新姓名
			if (params.size() == 4 && params.get(0) instanceof String && params.get(1) instanceof Integer && params.get(2) instanceof TextFieldAPI && params.get(3) instanceof TextFieldAPI) {
				String commanderId = (String) params.get(0);
				int idx = (Integer) params.get(1);
				TextFieldAPI lastNameField = (TextFieldAPI) params.get(2);
				TextFieldAPI firstNameField = (TextFieldAPI) params.get(3);
				// Both name parts must be non-blank. The new FullName keeps the pilot's gender and
				// takes the text exactly as typed.
				String last = lastNameField.getText();
				String first = firstNameField.getText();
				PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, idx, true);
				if (pilot != null && last != null && first != null && !last.trim().isEmpty() && !first.trim().isEmpty()) {
					pilot.setName(new com.fs.starfarer.api.characters.FullName(first, last, pilot.getName().getGender()));
				}
				ui.updateUIForItem(this);
				return;
			}
		}
		
		// 取消按钮
		if ("portrait_cancel".equals(buttonId)) {
			// Each cancel clears only its own picker's fields.
			selectingPortraitIdx = null;
			ui.updateUIForItem(this);
			return;
		}
		if ("skill_cancel".equals(buttonId)) {
			selectingSkillIdx = null;
			selectingCommanderId = null;
			eliteOnlyMode = false; // 清除精英化模式标记
			ui.updateUIForItem(this);
			return;
		}
		
		// 自定义舰船选择相关事件
		if ("ship_cancel".equals(buttonId)) {
			// Cancelling leaves currentTab unchanged, so the view that was under the picker comes
			// back.
			Global.getLogger(this.getClass()).info("取消舰船选择");
			selectingShipIdx = null;
			selectingShipCommanderId = null;
			ui.updateUIForItem(this);
			return;
		}
		
		// 使用列表参数的按钮
		if (buttonId instanceof List) {
			// The second List block is reached only by lists that the first block did not claim.
			List<?> params = (List<?>) buttonId;
			Global.getLogger(this.getClass()).info("处理列表参数按钮，参数数量: " + params.size());
			
			// 指派舰船按钮
			if (params.size() == 3 && params.get(0) instanceof String && params.get(1) instanceof Integer && "assign_ship".equals(params.get(2))) {
				String commanderId = (String) params.get(0);
				int pilotIndex = (Integer) params.get(1);
				Global.getLogger(this.getClass()).info("进入舰船选择模式 - 指挥官ID: " + commanderId + ", 机师索引: " + pilotIndex);
				selectingShipIdx = pilotIndex;
				selectingShipCommanderId = commanderId;
				selectingPortraitIdx = null;
				// Entering the ship picker closes the portrait and skill pickers but leaves
				// selectingCommanderId and eliteOnlyMode as they were.
				selectingSkillIdx = null;
				ui.updateUIForItem(this);
				return;
			}
			
			// 舰船选择确认按钮
			if (params.size() == 4 && params.get(0) instanceof String && params.get(1) instanceof Integer && 
				params.get(2) instanceof FleetMemberAPI && "select_ship".equals(params.get(3))) {
				// The parameters are [commanderId, pilot index, ship, "select_ship"], built by
				// createShipSelectionItem.
				String commanderId = (String) params.get(0);
				int pilotIndex = (Integer) params.get(1);
				FleetMemberAPI ship = (FleetMemberAPI) params.get(2);
				Global.getLogger(this.getClass()).info("选择舰船 - 指挥官ID: " + commanderId + ", 机师索引: " + pilotIndex + ", 舰船: " + ship.getHullSpec().getHullNameWithDashClass());
				
				// 指派自定义舰船
				boolean success = Moci_CustomWingmanManager.assignCustomShip(commanderId, pilotIndex, ship);
				if (success) {
					String shipName = ship.getHullSpec().getHullNameWithDashClass();
					PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, pilotIndex, true);
					String pilotName = (pilot != null) ? pilot.getName().getFullName() : "机师";
					Global.getLogger(this.getClass()).info("舰船指派成功: " + shipName + " -> " + pilotName);
					Global.getSector().getCampaignUI().addMessage(
						"已将" + shipName + "指派给" + pilotName, 
						Misc.getPositiveHighlightColor()
					);
				} else {
					Global.getLogger(this.getClass()).warn("舰船指派失败");
					Global.getSector().getCampaignUI().addMessage(
						"舰船指派失败，可能不符合条件", 
						Misc.getNegativeHighlightColor()
					);
				}
				
				selectingShipIdx = null;
				selectingShipCommanderId = null;
				ui.updateUIForItem(this);
				return;
			}
		}
		
		// Any id that matched no branch is only logged, and no redraw is requested.
		Global.getLogger(this.getClass()).info("未处理的按钮事件: " + buttonId);
    }

    @Override
    public boolean doesButtonHaveConfirmDialog(Object buttonId) {
        // Only the "reset_config" string asks for confirmation; every other id, including all
        // Lists, acts at once.
        if (buttonId instanceof String) {
            return "reset_config".equals(buttonId);
        }
        return false;
    }

    @Override
    public String getConfirmText(Object buttonId) {
        if ("reset_config".equals(buttonId)) {
            return "确认重置所有配置？此操作将清除所有机师数据！";
        }
        return super.getConfirmText(buttonId);
    }

    @Override
    public String getIcon() {
        return "graphics/hullmods/Moci_CombatSquad.png";
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        // Adds the 编队管理 tag to the tags from the base class so the item can be filtered under it.
        Set<String> tags = super.getIntelTags(map);
        tags.add("编队管理");
        return tags;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

	// 升级并学习技能
	private boolean upgradeAndLearnSkill(String commanderId, int pilotIndex, String skillId) {
		// The rules are checked in order: the pilot exists, its level is below 7, and its
		// cumulative experience reaches the next level's total. Then the level goes up by one, and
		// the skill is added at 1.0 unless the pilot already has it; the level rises even in that
		// case. Example: a level-3 pilot with 2800 experience passes the 2700 check and becomes
		// level 4.
		PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, pilotIndex, true);
		if (pilot == null) {
			return false;
		}
		
		// 检查机师是否达到升级条件
		int currentLevel = pilot.getStats().getLevel();
		if (currentLevel >= 7) {
			return false; // 已达到最高等级
		}
		
		float currentExp = Moci_PilotManager.getExperience(commanderId, pilotIndex, true);
		float requiredExp = getExperienceForLevel(currentLevel + 1);
		if (currentExp < requiredExp) {
			return false; // 经验不足
		}
		
		// 升级机师
		int newLevel = currentLevel + 1;
		// Experience is not deducted; the next check compares the same cumulative total against a
		// higher threshold.
		pilot.getStats().setLevel(newLevel);
		
		// 添加技能
		if (!pilot.getStats().hasSkill(skillId)) {
			pilot.getStats().setSkillLevel(skillId, 1.0f); // 添加普通技能
		}
		
		// 经验为累计值，升级后保留
		
		return true;
	}

	// 升级并精英化技能
	private boolean upgradeAndEliteSkill(String commanderId, int pilotIndex, String skillId) {
		// The same level and experience rules apply as in upgradeAndLearnSkill, plus a free elite
		// slot, meaning the elite count is below calculatePilotMaxEliteSkills. The level rises by
		// one, and the skill is set to 2.0 only if the pilot has it below 2.0.
		PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, pilotIndex, true);
		if (pilot == null) {
			return false;
		}
		
		// 检查机师是否达到升级条件
		int currentLevel = pilot.getStats().getLevel();
		if (currentLevel >= 7) {
			return false; // 已达到最高等级
		}
		
		float currentExp = Moci_PilotManager.getExperience(commanderId, pilotIndex, true);
		float requiredExp = getExperienceForLevel(currentLevel + 1);
		if (currentExp < requiredExp) {
			return false; // 经验不足
		}
		
		// 检查精英化点数
		int maxElite = Moci_PilotTraining.calculatePilotMaxEliteSkills(pilot);
		int currentEliteSkills = Misc.getNumEliteSkills(pilot);
		if (currentEliteSkills >= maxElite) {
			return false; // 精英化点数不足
		}
		
		// 升级机师
		int newLevel = currentLevel + 1;
		pilot.getStats().setLevel(newLevel);
		
		// 精英化技能
		if (pilot.getStats().hasSkill(skillId) && pilot.getStats().getSkillLevel(skillId) < 2.0f) {
			pilot.getStats().setSkillLevel(skillId, 2.0f); // 精英化技能
		}
		
		// 经验为累计值，升级后保留
		
		return true;
	}

	/**
	 * 创建舰船选择面板
	 */
	private void createShipSelectionPanel(CustomPanelAPI panel, TooltipMakerAPI info, float width) {
		// Shows a grid of the ships Moci_CustomWingmanManager lists as assignable for the selected
		// commander, four per row; each cell's 选择 button carries a select_ship list. A missing
		// pilot or an empty list shows a message and a cancel button instead.
		Global.getLogger(this.getClass()).info("创建舰船选择面板 - 指挥官ID: " + selectingShipCommanderId + ", 机师索引: " + selectingShipIdx);
		if (selectingShipIdx == null || selectingShipCommanderId == null) return;

		float pad = 3f;
		float opad = 10f;
		Color h = Misc.getHighlightColor();

		// 获取机师信息
		PersonAPI pilot = Moci_PilotManager.getPilot(selectingShipCommanderId, selectingShipIdx, true);
		String callsign = Moci_PilotManager.getCallsign(selectingShipCommanderId, selectingShipIdx, true);
		
		if (pilot == null) {
			Global.getLogger(this.getClass()).warn("无法找到机师信息");
			info.addPara("错误：无法找到机师信息", opad, Misc.getNegativeHighlightColor());
			info.addButton("取消", "ship_cancel", 120, 20, opad);
			return;
		}

		// 显示选择标题
		String pilotName = pilot.getName().getFullName();
		if (callsign != null && !callsign.isEmpty()) {
			pilotName += " (呼号: " + callsign + ")";
		}
		info.addPara("为机师 %s 选择舰船：", opad, h, pilotName);

		// 获取可指派的舰船列表
		List<FleetMemberAPI> assignableShips = Moci_CustomWingmanManager.getAssignableShips(selectingShipCommanderId);
		Global.getLogger(this.getClass()).info("找到可指派舰船数量: " + assignableShips.size());
		
		if (assignableShips.isEmpty()) {
			info.addPara("没有可指派的舰船。舰船必须是护卫舰且部署点低于队长机。", opad, Misc.getGrayColor());
			info.addButton("取消", "ship_cancel", 120, 20, opad);
			return;
		}

		// 创建舰船选择网格
		int shipsPerRow = 4;
		// Cell width is (width - 40) / 4 and each row takes 160 pixels (150 + 10), with rows
		// rounded up. For example, 6 ships give 2 rows and a 320-pixel panel, and the sixth ship
		// lands at column 1, row 1.
		float shipItemWidth = (width - 40) / shipsPerRow;
		float shipItemHeight = 150f;
		CustomPanelAPI shipGridPanel = panel.createCustomPanel(width - 20, 
			((assignableShips.size() + shipsPerRow - 1) / shipsPerRow) * (shipItemHeight + 10), null);

		int currentRow = 0;
		int currentCol = 0;

		for (FleetMemberAPI ship : assignableShips) {
			float xPos = currentCol * shipItemWidth;
			float yPos = currentRow * (shipItemHeight + 10);

			// Column and row advance together, wrapping to a new row after four cells.
			createShipSelectionItem(shipGridPanel, ship, xPos, yPos, shipItemWidth, shipItemHeight);

			currentCol++;
			if (currentCol >= shipsPerRow) {
				currentCol = 0;
				currentRow++;
			}
		}

		info.addCustom(shipGridPanel, opad);

		// 添加取消按钮
		info.addButton("取消选择", "ship_cancel", 120, 20, opad);
	}

	/**
	 * 创建单个舰船选择项
	 */
	private void createShipSelectionItem(CustomPanelAPI panel, FleetMemberAPI ship, float xPos, float yPos, float width, float height) {
		// 舰船图像
		TooltipMakerAPI shipImage = panel.createUIElement(width, 80f, false);
		// Cell layout: an 80-pixel ship image centred horizontally 5 pixels down, the ship's own
		// name (or 未命名) and its hull name with DP at +90, and a 选择 button 20 pixels above the cell
		// bottom.
		List<FleetMemberAPI> singleShip = new ArrayList<>();
		singleShip.add(ship);
		shipImage.addShipList(1, 1, 80f, Misc.getButtonTextColor(), singleShip, 0f);
		panel.addUIElement(shipImage).inTL(xPos + (width - 80) / 2, yPos + 5);

		// 舰船信息
		TooltipMakerAPI shipInfo = panel.createUIElement(width, 50f, false);
		
		// 舰船自定义命名（如果有）
		String shipCustomName = ship.getShipName();
		if (shipCustomName == null || shipCustomName.isEmpty()) {
			shipCustomName = "未命名";
		}
		shipInfo.addPara(shipCustomName, 0f, Misc.getTextColor());
		
		// 舰船类型 + DP
		String shipHullName = ship.getHullSpec().getHullName();
		// The deployment cost is truncated to an int for display.
		int dp = (int) ship.getDeploymentPointsCost();
		String infoText = shipHullName + " DP:" + dp;
		shipInfo.addPara(infoText, 2f, Misc.getHighlightColor(), "DP:" + dp);

		panel.addUIElement(shipInfo).inTL(xPos, yPos + 90);

		// 选择按钮
		TooltipMakerAPI buttonHolder = panel.createUIElement(width, 20, false);
		// The selecting fields are copied into the params as they stand when the panel is drawn.
		List<Object> params = new ArrayList<>();
		params.add(selectingShipCommanderId);
		params.add(selectingShipIdx);
		params.add(ship);
		params.add("select_ship");
		buttonHolder.addButton("选择", params, (int)(width - 10), 18, 0f);
		panel.addUIElement(buttonHolder).inTL(xPos + 5, yPos + height - 20);
	}

    /**
     * 创建简化的舰船显示列（舰船图像、名称和DP超出警告）
     */
    private void createSimpleShipColumn(CustomPanelAPI itemPanel, PersonAPI squadLeader, int pilotIndex, 
                                       float currentX, float yPos, float shipWidth, float entryHeight) {
        // Shows the wingman's ship (the custom assignment, or the default from
        // getWingmanShipHull), its name, and a red DP warning when a custom ship's
        // deploymentPoints exceed the leader's value. The image is looked up by base hull: the
        // custom variant's D-hull parent, or the parent of a ship built by getShipListForHull; a
        // failed lookup keeps the original id.
        String commanderId = squadLeader.getId();
        // 检查是否有自定义指派的舰船
        Moci_CustomWingmanManager.CustomWingmanShip customShip = Moci_CustomWingmanManager.getCustomWingmanShip(commanderId, pilotIndex);
        
        String displayHullId;
        boolean isCustom = false;
        
        if (customShip != null) {
            // 显示自定义指派的舰船
            displayHullId = customShip.hullId;
            isCustom = true;
        } else {
            // 显示默认配置的舰船
            displayHullId = getWingmanShipHull(squadLeader, pilotIndex);
            isCustom = false;
        }
        
        // 获取基础Hull ID用于图像显示
        String imageHullId = displayHullId; // 保存原始Hull ID
        // A custom ship without variantConfig skips this branch and goes to the default path
        // below, which resolves its hull through getShipListForHull.
        if (customShip != null && customShip.variantConfig != null) {
            // 尝试获取D-hull基础ID用于图像显示
            String baseHullId = customShip.variantConfig.getHullSpec().getDParentHullId();
            if (baseHullId == null) {
                baseHullId = customShip.variantConfig.getHullSpec().getHullId();
            }
            imageHullId = baseHullId;
            
            Global.getLogger(this.getClass()).info("自定义舰船D-hull处理: 原Hull ID: " + displayHullId + ", 基础Hull ID: " + imageHullId);
        } else {
            // 对于默认僚机，也使用相同的处理逻辑
            try {
                // For default wingmen, getShipListForHull can run three times per row here (base
                // lookup, image, name), and each run may create temporary ships.
                List<FleetMemberAPI> tempShipList = getShipListForHull(displayHullId);
                if (!tempShipList.isEmpty()) {
                    FleetMemberAPI tempShip = tempShipList.get(0);
                    String baseHullId = tempShip.getHullSpec().getDParentHullId();
                    if (baseHullId == null) {
                        baseHullId = tempShip.getHullSpec().getHullId();
                    }
                    imageHullId = baseHullId;
                    
                    Global.getLogger(this.getClass()).info("默认舰船D-hull处理: 原Hull ID: " + displayHullId + ", 基础Hull ID: " + imageHullId);
                }
            } catch (Exception e) {
                // 如果获取失败，保持原Hull ID
                Global.getLogger(this.getClass()).warn("D-hull处理失败，使用原始Hull ID: " + displayHullId + ", 错误: " + e.getMessage());
            }
        }
        
        // 显示舰船图像
        TooltipMakerAPI shipColumn = itemPanel.createUIElement(shipWidth, entryHeight, false);
        // An empty list shows a three-line text placeholder in place of the image.
        List<FleetMemberAPI> shipList = getShipListForHull(imageHullId);
        if (!shipList.isEmpty()) {
            shipColumn.addShipList(1, 1, shipWidth, Misc.getButtonTextColor(), shipList, 0f);
            Global.getLogger(this.getClass()).info("成功显示舰船图像 - 原Hull ID: " + displayHullId + ", 图像Hull ID: " + imageHullId);
        } else {
            // 如果无法显示舰船，显示占位文字
            shipColumn.addPara("舰船", 0f, Misc.getGrayColor());
            shipColumn.addPara("图像", 0f, Misc.getGrayColor());
            shipColumn.addPara("缺失", 0f, Misc.getGrayColor());
            Global.getLogger(this.getClass()).warn("无法创建舰船显示 - 原Hull ID: " + displayHullId + ", 图像Hull ID: " + imageHullId);
        }
        itemPanel.addUIElement(shipColumn).inTL(currentX, yPos + 8); // 稍微下移对齐
        
        // 显示舰船名称标签
        TooltipMakerAPI nameHolder = itemPanel.createUIElement(shipWidth + 40, 16, false);
        String shipDisplayName;
        if (customShip != null) {
            shipDisplayName = customShip.displayName;
        } else {
            // 对于默认僚机，尝试获取实际的舰船名称用于显示，但不影响显示的Hull ID
            List<FleetMemberAPI> defaultShipList = getShipListForHull(displayHullId);
            if (!defaultShipList.isEmpty()) {
                shipDisplayName = defaultShipList.get(0).getHullSpec().getHullName();
            } else {
                shipDisplayName = "未知舰船";
            }
        }
        
        // 检查是否超出DP限制
        boolean dpExceeded = false;
        if (customShip != null) {
            // 获取队长机的DP
            FleetMemberAPI commanderShip = getShipByOfficer(squadLeader);
            if (commanderShip != null) {
                // The leader's value is its hull spec's supplies-to-recover truncated to an int,
                // and only custom ships are compared. For example, a custom wingman at 6 against a
                // leader hull at 5 is flagged.
                int commanderDP = (int) commanderShip.getHullSpec().getSuppliesToRecover();
                int wingmanDP = customShip.deploymentPoints;
                dpExceeded = (wingmanDP > commanderDP);
            }
        }
        
        // 根据状态选择颜色
        Color nameColor;
        // Colour priority: the DP warning first, then custom, then default.
        if (dpExceeded) {
            nameColor = Misc.getNegativeHighlightColor(); // 红色表示超出DP
        } else if (isCustom) {
            nameColor = Misc.getHighlightColor(); // 高亮色表示自定义
        } else {
            nameColor = Misc.getTextColor(); // 白色表示默认
        }
        
        nameHolder.addPara(shipDisplayName, 0f, nameColor, shipDisplayName);
        
        // 如果DP超出，显示警告
        if (dpExceeded) {
            nameHolder.addPara("DP超出！", 2f, Misc.getNegativeHighlightColor(), "DP超出！");
        }
        
        itemPanel.addUIElement(nameHolder).inTL(currentX, yPos + entryHeight + 10);
    }

	/**
	 * 创建帮助面板
	 */
	protected void createHelpView(CustomPanelAPI panel, TooltipMakerAPI info, float width) {
		// Static help text only: headed sections of highlighted phrases separated by rows of em
		// dashes, ending with a 返回 button that goes through the back_to_fleet branch.
		float pad = 3f;
		float opad = 10f;
		Color h = Misc.getHighlightColor();
		Color bad = Misc.getNegativeHighlightColor();
		Color g = Misc.getGrayColor();

		// 标题
		info.addSectionHeading("CombatSquad 编队系统使用说明", Alignment.MID, opad);

		// 基本概念
		info.addPara("基本概念", opad, h, "基本概念");
		info.addPara("- %s 是一个机师编队管理系统，允许玩家为安装了 %s 船插的舰船配置僚机编队", 
			pad, h, "CombatSquad", "CombatSquad");
		info.addPara("- 编队由一名 %s 和最多 %s 名 %s 组成", 
			pad, h, "指挥官（队长机）", "2", "僚机");
		info.addPara("- %s 会在战斗中自动跟随 %s 行动，提供 %s 和 %s ", 
			pad, h, "僚机", "队长机", "火力支援", "护航");
		
		info.addSpacer(5f);
		info.addPara("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", 0f, g);
		info.addSpacer(5f);

		// 编队组建规则
		info.addPara("编队组建规则", opad, h, "编队组建规则");
		info.addPara("- 队长机必须安装 %s 船插", pad, h, "CombatSquad");
		info.addPara("- 队长机必须有 %s 担任舰长", pad, h, "非默认军官");
		info.addPara("- 编队会自动跟随 %s 移动和战斗", pad, h, "队长机");
		info.addPara("- %s在战斗中不消耗 %s 和 %s ", pad, h, "僚机", "部署点", "补给");
		
		info.addSpacer(5f);
		info.addPara("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", 0f, g);
		info.addSpacer(5f);

		// 僚机规则
		info.addPara("僚机选择规则", opad, h, "僚机选择规则");
		info.addPara("- %s 必须是 %s 级别", pad, h, "僚机", "护卫舰");
		info.addPara("- %s 的 %s 不能超过 %s ", pad, h, "僚机", "原始部署点", "队长机");
		info.addPara("- %s 不能有 %s ", pad, h, "僚机", "非默认军官");
		info.addPara("- %s 不能是其他编队的 %s ", pad, h, "僚机", "队长机");
		info.addPara("- %s 不能处于封存状态", pad, h, "僚机");
		info.addPara("- %s 必须是支持的制造商类型", pad, h, "僚机");
		
		info.addSpacer(5f);
		info.addPara("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", 0f, g);
		info.addSpacer(5f);

		// 自定义舰船
		info.addPara("自定义舰船功能", opad, h, "自定义舰船功能");
		info.addPara("- 可以为每个机师 %s 特定的舰船", pad, h, "指派");
		info.addPara("- 指派的舰船会保持完整的 %s （武器、船插、改装等）", pad, h, "装配配置");
		info.addPara("- 指派后的舰船会从舰队中 %s ，当指派新的舰船时，旧的舰船会 %s ", 
			pad, h, "移除", "自动归还");
		info.addPara("- 如果僚机DP超出队长机会导致战斗中 %s ", 
			pad, bad, "无法部署");
		
		info.addSpacer(5f);
		info.addPara("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", 0f, g);
		info.addSpacer(5f);

		// 机师管理
		info.addPara("机师管理功能", opad, h, "机师管理功能");
		info.addPara("- 可以修改机师的 %s 和 %s ", pad, h, "姓名", "呼号");
		info.addPara("- 可以更换机师 %s ", pad, h, "头像");
		info.addPara("- 支持机师 %s 和 %s ", pad, h, "升级", "技能学习");
		info.addPara("- 支持技能 %s ", pad, h, "精英化");
		info.addPara("- 机师经验会在战斗中 %s ", pad, h, "自动积累");
		
		info.addSpacer(5f);
		info.addPara("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", 0f, g);
		info.addSpacer(5f);

		// 操作说明
		info.addPara("操作说明", opad, h, "操作说明");
		info.addPara("- 在编队列表中点击 %s 进入编队详情", pad, h, "'管理'");
		info.addPara("- 点击 %s 为机师选择自定义舰船", pad, h, "'指派舰船'");
		info.addPara("- 点击 %s 为机师选择新头像", pad, h, "'换头像'");
		info.addPara("- 使用输入框和按钮修改机师 %s 和 %s ", pad, h, "姓名", "呼号");
		info.addPara("- 当机师经验足够时，点击 %s 学习新技能", pad, h, "'升级'");
		info.addPara("- 当有精英化点数时，点击 %s 提升技能等级", pad, h, "'精英化'");
		
		info.addSpacer(5f);
		info.addPara("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", 0f, g);
		info.addSpacer(5f);

		// 注意事项
		info.addPara("注意事项", opad, h, "注意事项");
		info.addPara("- 编队数据会 %s ，无需手动操作", pad, h, "自动保存");
		info.addPara("- 战斗中僚机会 %s ，无需玩家干预", pad, h, "自动部署");
		info.addPara("- 指派的自定义舰船在战斗结束后会 %s 到舰队", pad, h, "自动归还");
		info.addPara("- 在战斗中队长机被击毁会导致所属的小队开始 %s ", pad, h, "撤退");

		// 返回按钮
		info.addButton("返回", "back_to_fleet", h, Misc.getDarkPlayerColor(), 120, TAB_BUTTON_HEIGHT, opad);
	}
}
