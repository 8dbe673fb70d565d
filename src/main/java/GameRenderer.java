/*
 * Runs the game's main state machine one step per call and draws what that step needs. renderFrame
 * switches on the shared scene and eventCode fields of GameCanvas, does the work of the matching
 * branch, and usually leaves the next scene/eventCode pair for the following call. Many branches
 * queue a script in scriptBody and hand control to scene 6 event 70. Scene 7 event 80 then routes
 * on subState into the question scenes 3, 9, 10, 11 and 13, which read the player's
 * selectedOption. Scene 4 lasts one step and then jumps to nextScene/nextEventCode, so those must
 * be set before entering it. The only state kept here is pursued, which carries a caught retreat
 * into the next damage calculation.
 */
import javax.microedition.lcdui.Graphics;

/**
 * GameRenderer
 * 游戏渲染器
 * 封装所有游戏帧渲染逻辑，包括各场景的绘制和事件处理
 */
public class GameRenderer
{
	// 游戏画布
	public GameCanvas game;

	// 撤退时是否被敌人追上
	public boolean pursued = false;

	/**
	 * 构造函数
	 * @param game GameCanvas 实例引用
	 */
	public GameRenderer(GameCanvas game)
	{
		// All state that renderFrame reads or changes, apart from pursued, is reached through this
		// reference.
		this.game = game;
	}

	/**
	 * 渲染一帧画面
	 * @param graphics Graphics 绘图上下文
	 */
	public void renderFrame(Graphics graphics)
	{
		// saving is cleared and inRender is raised for the whole call; inRender is lowered only at
		// the very end, after the scene-5 reset.
		game.saving = false;
		game.inRender = true;
		System.gc();
		// 场景 10、11 处理完后还要处理买卖对话
		boolean tradeDialog = false;
		// Dispatch goes on scene first, then on eventCode inside it; each branch normally ends by
		// writing the scene/eventCode pair for the next call, so one call performs one step of the
		// flow.
		switch (game.scene)
		{
			case 1:
				switch (game.eventCode)
				{
					case 10: // 显示载入
						// Paints a black screen with the loading text, then loads the title script
						// and moves to the main menu (scene 2, event 15) with six options.
						game.fillRectStyled(graphics, 0, 0, 0, game.screenWidth, game.screenHeight, 0);
						graphics.setColor(255, 255, 255);
						graphics.drawString("\u52a0\u8f7d\u4e2d", 58, 97, Graphics.LEFT | Graphics.TOP);
						game.loadScript("1#title.png#:0#:0#:0#-1#");
						game.optionCount = 6; // 主菜单选项个数
						// When saveState is 2, which the new-game branch treats as a save being
						// present, the cursor starts on the load option.
						if (game.saveState == 2)
							game.selectedOption = 1; // 读取进度
						game.eventCode = 15;
						game.scene = 2;
						break;
				}
				break;
			case 2:
				switch (game.eventCode)
				{
					case 15: // 主菜单
						// Remembered so that declining the restart prompt (event 100, option 1) or
						// leaving the save-error screen (scene 8, event 92) can put the cursor
						// back where it was.
						game.savedOption = game.selectedOption;
						switch (game.selectedOption)
						{
							case 0: // 开始新游戏
								// With a save present, starting over first asks for confirmation:
								// scene 3 event 100 draws a two-option box, and the answer is
								// handled there on a later call.
								if (game.saveState == 2)
								{ // 已有存档时先确认
									game.scene = 3;
									game.eventCode = 100;
									game.drawRestartPrompt(graphics); // 调用确认窗口
									game.setDialogText("#20#155#140#16#:2#\u662f #\u5426 #:30#80#0#0#");
									game.showBox = false;
									game.drawDialogBox(graphics);
								} else
								{
									// 没有存档直接开始新游戏
									for (int titleIdx = 0; titleIdx < 3; ++titleIdx)
										game.titleImages[titleIdx] = null;
									for (int menuIdx = 0; menuIdx < 8; ++menuIdx)
										game.menuImages[menuIdx] = null;
									// The three title images and eight menu images are dropped
									// first, then releaseImages(1) is called, all before any map
									// work starts.
									game.releaseImages(1);
									game.scriptText = "";
									game.playMusic(2); // 背景音乐
									// Resets game data, then places the player with setupMap(1, 5,
									// 2, 1); the confirmed-restart path at event 100 makes the
									// same two calls in the same order.
									game.resetGame();
									game.setupMap(1, 5, 2, 1);
									game.setFocusMode(2); // 游戏模式
									game.prevState = -1;
									game.redrawNeeded = false;
									// Scene 4 event 13 loads the map on the next step and then
									// jumps to nextScene/nextEventCode, so the walking state 5/60
									// has to be stored here first.
									game.nextScene = 5;
									game.nextEventCode = 60;
									game.loadPhase = 6;
									game.eventCode = 13;
									game.scene = 4;
								}
								break;
							case 1: // 读取进度
								// Without a save this option does nothing, and the menu stays on
								// event 15.
								if (game.saveState == 2)
								{ // 有存档时加载
									for (int titleIdx = 0; titleIdx < 3; ++titleIdx)
										game.titleImages[titleIdx] = null;
									for (int menuIdx = 0; menuIdx < 8; ++menuIdx)
										game.menuImages[menuIdx] = null;
									// Loading itself happens in scene 4 event 17 on the next step;
									// this step only paints the centred loading text. For example,
									// a 176-pixel screen and a 60-pixel string put the text at x =
									// 88 − 30 = 58.
									game.scene = 4;
									game.eventCode = 17;
									game.loadPhase = 6;
									System.gc();
									game.scriptText = "";
									game.fillRectStyled(graphics, 0, 0, 0, game.screenWidth, game.screenHeight, 0);
									game.drawShadowTextAt(graphics, "\u52a0\u8f7d\u4e2d ...", game.screenWidth / 2
										- game.boldFont.stringWidth("\u52a0\u8f7d\u4e2d ...") / 2, game.screenHeight / 2,
										0xFFFFFF, game.boldFont, Graphics.LEFT | Graphics.TOP);
									game.nextScene = 5;
									game.nextEventCode = 60;
								}
								break;
							case 2:
								// Options 2 and 4 open a submenu by row, row 0 with a cursor limit
								// of 3 and row 1 with 2; scene and eventCode are left unchanged.
								game.menuOpen = true; // 打开子菜单
								game.menuRow = 0;
								game.menuCursorMax = 3;
								game.menuCursor = 0; // 选中项目为0
								break;
							case 3: // 开关音效
								game.soundEnabled =
									!game.soundEnabled;
								break;
							case 4:
								game.menuOpen = true; // 打开子菜单
								game.menuRow = 1;
								game.menuCursorMax = 2;
								game.menuCursor = 0; // 选中项目为0
								break;
							case 5: // 结束游戏
								game.running = false;
								// running is cleared, then destroyApp(false) runs the MIDlet's
								// cleanup before notifyDestroyed tells the application manager it
								// has finished.
								game.midlet.destroyApp(false);
								game.midlet.notifyDestroyed();
								break;
						}
						break;
					case 16: // 存档错误
						// Event 16 shows the save error and parks in scene 8 event 92, which
						// rebuilds the title and restores the saved cursor.
						game.drawSaveError(graphics);
						game.eventCode = 92;
						game.scene = 8;
						break;
				}
				break;
			case 3: // 内容对话框
				// Records which question scene and event produced the current prompt; scenes 9, 11
				// and 13 and the trade block record the same pair.
				game.dialogKind = game.scene; // 在哪里产生询问
				game.dialogEvent = game.eventCode;
				switch (game.eventCode)
				{
					case 100: // 新游戏是否
						switch (game.selectedOption)
						{
							case 0: // 是 YES
								// Confirmed restart performs the same steps as a first new game,
								// plus saveLock, with setupMap called last.
								game.saveLock = true;
								game.resetGame();
								for (int titleIdx = 0; titleIdx < 3; ++titleIdx)
									game.titleImages[titleIdx] = null;
								for (int menuIdx = 0; menuIdx < 8; ++menuIdx)
									game.menuImages[menuIdx] = null;
								game.releaseImages(1);
								game.scriptText = "";
								game.playMusic(2); // 背景音乐
								game.setFocusMode(2); // 游戏模式
								game.prevState = -1;
								game.redrawNeeded = false;
								game.nextScene = 5;
								game.nextEventCode = 60;
								game.loadPhase = 6;
								game.eventCode = 13;
								game.scene = 4;
								game.setupMap(1, 5, 2, 1);
								break;
							case 1: // 否 NO
								// Declining rebuilds the title and puts the cursor back on the
								// option saved at event 15.
								game.loadScript("1#title.png#:0#:0#:0#-1#");
								game.optionCount = 6; // 主菜单选项个数
								game.selectedOption = game.savedOption; // 恢复原来的选项
								game.eventCode = 15;
								game.scene = 2;
								break;
						}
						break;
					case 101: // 游戏菜单
						switch (game.selectedOption)
						{
							// Shows a unit list in a box over the map; the head panel and stats
							// read slotIndices[selectedOption], the list slot under the cursor.
							case 0: // 骑士
								game.eventCode = 102;
								game.scene = 3;
								game.dialogText =
									game.buildUnitMenu(2, 2, 60, false);
								game.chosenFriend = 0;
								game.setDialogText(game.dialogText);
								game.showBox = true;
								game.drawMapWithCursor(graphics);
								game.drawHeadPanel(graphics, game.slotIndices[game
									.selectedOption]);
								game.drawUnitStats(graphics, game.slotIndices[game
									.selectedOption]);
								game.drawDialogBox(graphics);
								break;
							case 1: // 神龙
								// Rows 5 to 9 of unitStats are the rows the damage code treats as
								// dragons. When none of them has 1 in column 0, a one-page message
								// is queued in scene 6 instead of showing the list.
								if (game.unitStats[5][0] != 1 && game
									.unitStats[6][0] != 1 && game
									.unitStats[7][0] != 1 && game
									.unitStats[8][0] != 1 && game
									.unitStats[9][0] != 1)
								{
									game.scene = 6;
									game.eventCode = 70;
									game.setFocusMode(2);
									game.scriptBody = "\u6ca1\u6709\u5df2\u62db\u52df\u7684\u795e\u9f99\u3002\\z";
									game.scriptText = "";
									// Starting a script always resets scriptText, lineIndex and
									// scriptPos and sets subState 2, which scene 7 sends back into
									// scene 6 event 70.
									game.lineIndex = 0;
									game.scriptPos = 0;
									game.subState = 2;
									break;
								}
								game.eventCode = 102;
								game.scene = 3;
								game.dialogText =
									game.buildDragonMenu(2, 2, 60);
								game.chosenFriend = 0;
								game.setDialogText(game.dialogText);
								game.showBox = true;
								game.drawMapWithCursor(graphics);
								game.drawHeadPanel(graphics, game.slotIndices[game.selectedOption]);
								game.drawUnitStats(graphics, game.slotIndices[
									game.selectedOption]);
								game.drawDialogBox(graphics);
								break;
							case 2: // 装备
								// Equipment view: scene 8 event 90 simply returns to walking on
								// the next step.
								game.savedOption = game.selectedOption;
								game.scene = 8;
								game.eventCode = 90;
								game.drawMapWithCursor(graphics);
								game.drawItemList(graphics);
								game.drawGoldPanel(graphics);
								game.drawKeyItem(graphics);
								break;
							case 3: // 补给
								// Supply offers two choices, answered at event 110: 0 restores HP
								// and 1 restores MP.
								game.setDialogText("#2#2#78#45#:2#\u751f\u547d\u6062\u590d#\u9b54\u6cd5\u6062\u590d#:5#5#5#24#");
								game.showBox = true;
								game.eventCode = 110;
								game.scene = 3;
								game.drawDialogBox(graphics);
								break;
							case 4: // 声音开关
								game.soundEnabled =
									!game.soundEnabled;
								// The flag is flipped first and playback follows it. The player is
								// touched only when a track is current (currentMidi not −1) and a
								// player exists, and any exception from start or stop is caught
								// and dropped.
								if (game.soundEnabled)
								{ // 开始播放音乐
									if (game.currentMidi != -1 && game.midiPlayer != null)
										try
										{
											game.midiPlayer.start();
										} catch (Exception e)
										{
										}
								} else
								{ // 停止播放音乐
									if (game.currentMidi != -1 && game.midiPlayer != null)
										try
										{
											game.midiPlayer.stop();
										} catch (Exception e)
										{
										}
								}
								break;
							case 5: // 帮助
								game.menuOpen = true; // 打开子菜单
								game.menuRow = 0;
								game.menuCursorMax = 3;
								game.menuCursor = 0;
								break;
							case 6: // 保存
								// Saves, then paints a 50-pixel band centred on the screen with a
								// rule at each edge and the confirmation text; with a 208-pixel
								// screen the band runs from y = 79 to y = 129.
								game.setFocusMode(2);
								game.saveGame(graphics);
								game.fillRectStyled(graphics, 0, 0, game.screenHeight / 2 - 25, game.screenWidth, 50, 0);
								graphics.setColor(0x3E3328);
								graphics.setStrokeStyle(Graphics.SOLID);
								graphics.drawLine(0, game.screenHeight / 2 - 25, game.screenWidth, game.screenHeight / 2 - 25);
								graphics.drawLine(0, game.screenHeight / 2 + 25, game.screenWidth, game.screenHeight / 2 + 25);
								game.drawShadowTextAt(graphics, "\u4fdd\u5b58\u5b8c\u6bd5", game.screenWidth / 2, game.screenHeight / 2 - 10,
									0xFFFFFF, game.boldFont, Graphics.HCENTER | Graphics.TOP);
								game.scene = 5;
								game.eventCode = 60;
								break;
							case 7: // 结束
								// Quitting is confirmed through a script in scene 6 rather than
								// through a box here.
								game.scene = 6;
								game.eventCode = 70;
								game.setFocusMode(2);
								game.scriptText = "";
								game.lineIndex = 0;
								game.scriptPos = 0;
								game.scriptBody = "\u8981\u7ed3\u675f\u5417\uff1f/A\\z";
								game.subState = 2;
								break;
						}
						// Runs after every option, including ones that broke out early such as the
						// empty dragon list, so every option except the sound toggle leaves
						// menuAction at 9.
						if (game.selectedOption != 4) // 不是声音开关
							game.menuAction = 9;
						break;
					case 102:
						// Event 102 closes the unit list: any selection returns to walking.
						game.eventCode = 60;
						game.scene = 5;
						break;
					case 103:
						game.scene = 6;
						game.eventCode = 70;
						// Chooses between scriptHead and scriptTail; any other option leaves
						// scriptBody as it was before the reset below.
						switch (game.selectedOption)
						{
							case 0:
								game.scriptBody = game.scriptHead;
								break;
							case 1:
								game.scriptBody = game.scriptTail;
								break;
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 104: // 回到标题画面
						switch (game.selectedOption)
						{
							case 0: // 是
								// Back to title: images are released, music is stopped and the
								// save slot is checked again, so the menu reflects a save made
								// during play; saveState 1 clears hasSave, and 2 preselects
								// loading.
								game.releaseImages(1);
								game.fillRectStyled(graphics, 0, 0, 0, game.screenWidth, game.screenHeight, 0);
								game.loadScript("1#title.png#:0#:0#:0#-1#");
								game.stopMusic();
								game.saveState = game.checkSaveSlot("PeopleLib");
								if (game.saveState == 1)
									game.hasSave =
										false;
								game.optionCount = 6; // 主菜单选项个数
								if (game.saveState == 2)
									game.selectedOption = 1; // 读取进度
								game.eventCode = 15;
								game.scene = 2;
								break;
							case 1: // 否
								game.eventCode = 60;
								game.scene = 5;
								break;
						}
						break;
					case 110: // 补给：生命恢复 / 魔法恢复
						switch (game.selectedOption)
						{
							// Both branches build a unit list and go to event 111 (HP) or 112 (MP)
							// to pick the target; menuAction 8 is set in either case.
							case 0: // 生命恢复
								game.dialogText =
									game.buildUnitMenu(2, 2, 60, true);
								game.setDialogText(game.dialogText);
								game.showBox = true;
								game.drawMapWithCursor(graphics);
								game.drawHeadPanel(graphics, game.slotIndices[game.selectedOption]);
								game.drawUnitCard(graphics, game.slotIndices[game.selectedOption]);
								game.menuAction = 8;
								game.eventCode = 111;
								game.scene = 3;
								game.drawDialogBox(graphics);
								break;
							case 1: // 魔法恢复
								game.dialogText =
									game.buildUnitMenuWithMagic(2, 2, 60, true, true);
								// A null list means there is no MP target, so a message script
								// with a continue question is queued instead.
								if (game.dialogText == null)
								{
									game.scene = 6;
									game.eventCode = 70;
									game.scriptBody = "\u6ca1\u6709\u53ef\u8865\u7ed9\u7684\u5bf9\u8c61\uff01\\g\u8981\u7ee7\u7eed\u8865\u7ed9\u5417\uff1f/G\\z";
									game.scriptText = "";
									game.lineIndex = 0;
									game.scriptPos = 0;
									game.subState = 2;
									break;
								}
								game.setDialogText(game.dialogText);
								game.showBox = true;
								game.menuAction = 8;
								game.drawMapWithCursor(graphics);
								game.drawHeadPanel(graphics, game.slotIndices[game.selectedOption]);
								game.drawUnitCard(graphics, game.slotIndices[game.selectedOption]);
								game.eventCode = 112;
								game.scene = 3;
								game.drawDialogBox(graphics);
								break;
						}
						break;
					case 111: // 选定生命恢复的对象
						// Stores the chosen slot and its unit row in headIndex; shopKind 0 tells
						// event 113 to treat the next choice as an HP item, while event 112 sets 1
						// for MP.
						game.scene = 6;
						game.eventCode = 70;
						game.setFocusMode(0);
						game.menuAction = 1;
						game.chosenFriend = game.selectedOption;
						game.headIndex = game.slotIndices[game.selectedOption];
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.scriptBody = "\u8981\u4f7f\u7528\u54ea\u79cd\u9053\u5177\uff1f/F\\z";
						game.shopKind = 0;
						game.subState = 2;
						break;
					case 112: // 选定魔法恢复的对象
						game.scene = 6;
						game.eventCode = 70;
						game.setFocusMode(0);
						game.menuAction = 2;
						game.chosenFriend = game.selectedOption;
						game.headIndex = game.slotIndices[game.selectedOption];
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.scriptBody = "\u8981\u4f7f\u7528\u54ea\u79cd\u9053\u5177\uff1f/F\\z";
						game.shopKind = 1;
						game.subState = 2;
						break;
					case 113: // 使用补给道具
						game.scene = 6;
						game.eventCode = 70;
						game.setFocusMode(2);
						game.menuAction = 0;
						// The item choice arrives here. Each branch fills scriptBody with either a
						// refusal or the result, and the shared tail below restarts the script.
						game.startFace = game.selectedOption;
						if (game.shopKind == 0)
						{
							// HP items: options 0–2 are only for rows below 5, options 3–4 only
							// for rows 5 and up, and stock is playerStats[option + 5]. Example: a
							// unit in row 2 choosing option 1 at HP 900 of 1000 spends one of
							// playerStats[6], gains 200 and is clamped to 1000.
							if (game.headIndex < 5 && game.selectedOption >= 3)
								game.scriptBody = "\u6b64\u836f\u53ea\u6709\u795e\u9f99\u624d\u80fd\u98df\u7528\u3002\\g\u8981\u7ee7\u7eed\u8865\u7ed9\u5417\uff1f/G\\z";
							else if (game.headIndex >= 5 && game.selectedOption < 3)
								game.scriptBody = "\u6b64\u836f\u795e\u9f99\u4e0d\u80fd\u98df\u7528\u3002\\g\u8981\u7ee7\u7eed\u8865\u7ed9\u5417\uff1f/G\\z";
							else if (game.playerStats[game.selectedOption + 5] < 1)
								game.scriptBody = "\u6ca1\u6709\u8db3\u591f\u7684" + game.itemNames[game.selectedOption + 5]
									+ "\u3002\\g\u8981\u7ee7\u7eed\u8865\u7ed9\u5417\uff1f/G\\z";
							else
							{
								// The stock is decremented only after all three checks pass.
								game.playerStats[game.selectedOption + 5]--;
								int baseHpGains[] = {80, 200, 500, 200, 500}; // 基本生命恢复量
								int baseHpGain = baseHpGains[game.selectedOption];
								System.gc();
								game.unitStats[game.headIndex][2] += baseHpGain; // 生命 Hp
								if (game.unitStats[game.headIndex][2] > game.unitStats[game.headIndex][4])
									game.unitStats[game.headIndex][2] = game.unitStats[game.headIndex][4]; // 超过最大生命值修正
								game.drawUnitCard(graphics, game.headIndex);
								game.scriptBody = game.getUnitName(game.headIndex, 0) + "\u7684\u751f\u547d\u503c\u63d0\u5347\u5230" +
									game.unitStats[game.headIndex][2] + "\u3002\\g\u8981\u7ee7\u7eed\u8865\u7ed9\u5417\uff1f/G\\z";
							}
						} else if (game.shopKind == 1)
						{
							// MP items: option 0 is for rows below 5 and option 1 for rows 5 and
							// up, with stock at playerStats[option + 10]; gains are 500 or 1000,
							// clamped to the max MP in column 5.
							if (game.headIndex < 5 && game.selectedOption == 1)
								game.scriptBody = "\u6b64\u836f\u53ea\u6709\u795e\u9f99\u624d\u80fd\u98df\u7528\u3002\\g\u8981\u7ee7\u7eed\u8865\u7ed9\u5417\uff1f/G\\z";
							else if (game.headIndex >= 5 && game.selectedOption == 0)
								game.scriptBody = "\u6b64\u836f\u795e\u9f99\u4e0d\u80fd\u98df\u7528\u3002\\g\u8981\u7ee7\u7eed\u8865\u7ed9\u5417\uff1f/G\\z";
							else if (game.playerStats[game.selectedOption + 10] < 1)
								game.scriptBody = "\u6ca1\u6709\u8db3\u591f\u7684" + game.itemNames[game.selectedOption + 10]
									+ "\u3002\\g\u8981\u7ee7\u7eed\u8865\u7ed9\u5417\uff1f/G\\z";
							else
							{
								game.playerStats[game.selectedOption + 10]--;
								int baseMpGains[] = {500, 1000}; // 基本魔法恢复量
								int baseMpGain = baseMpGains[game.selectedOption];
								System.gc();
								game.unitStats[game.headIndex][3] += baseMpGain; // 魔法 Mp
								if (game.unitStats[game.headIndex][3] > game.unitStats[game.headIndex][5])
									game.unitStats[game.headIndex][3] = game.unitStats[game.headIndex][5]; // 超过最大魔法值修正
								game.scriptBody = game.getUnitName(game.headIndex, 0) + "\u7684\u9b54\u6cd5\u503c\u63d0\u5347\u5230" +
									game.unitStats[game.headIndex][3] + "\u3002\\g\u8981\u7ee7\u7eed\u8865\u7ed9\u5417\uff1f/G\\z";
								game.drawUnitCard(graphics,
									game.headIndex);
							}
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 114: // 是否继续补给
						switch (game.selectedOption)
						{
							// Yes reopens the supply box at event 110; No returns to walking.
							case 0:
								game.setDialogText("#2#2#78#45#:2#\u751f\u547d\u6062\u590d#\u9b54\u6cd5\u6062\u590d#:5#5#5#24#");
								game.showBox = true;
								game.eventCode = 110;
								game.scene = 3;
								game.drawDialogBox(graphics);
								break;
							case 1:
								game.eventCode = 60;
								game.scene = 5;
								break;
						}
						break;
				}
				break;
			case 4: // 画面切换
				switch (game.eventCode)
				{
					case 11: // 遇敌提示
						// The clip is reset to the whole screen before anything is drawn.
						graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
						if (game.loadPhase == 7)
						{
							// Only loadPhase 7, set by the encounter at event 63, draws the
							// banner. The red string is drawn at the eight positions around (68,
							// 97) and the white one on top, giving a one-pixel outline; loadPhase
							// 8 from event 33 skips it.
							graphics.setColor(255, 0, 0);
							graphics.drawString("\u9047\u654c", 69, 96, Graphics.LEFT | Graphics.TOP);
							graphics.drawString("\u9047\u654c", 69, 98, Graphics.LEFT | Graphics.TOP);
							graphics.drawString("\u9047\u654c", 67, 98, Graphics.LEFT | Graphics.TOP);
							graphics.drawString("\u9047\u654c", 67, 96, Graphics.LEFT | Graphics.TOP);
							graphics.drawString("\u9047\u654c", 69, 97, Graphics.LEFT | Graphics.TOP);
							graphics.drawString("\u9047\u654c", 67, 97, Graphics.LEFT | Graphics.TOP);
							graphics.drawString("\u9047\u654c", 68, 98, Graphics.LEFT | Graphics.TOP);
							graphics.drawString("\u9047\u654c", 68, 96, Graphics.LEFT | Graphics.TOP);
							graphics.setColor(255, 255, 255);
							graphics.drawString("\u9047\u654c", 68, 97, Graphics.LEFT | Graphics.TOP);
						}
						game.redrawFlag = 1;
						break;
					case 12: // 载入新的脚本
						// Loads the script held in scriptText after releasing images; the caller
						// must have put the script there and set nextScene/nextEventCode.
						game.releaseImages(1);
						game.fillRectStyled(graphics, 0, 0, 0, game.screenWidth, game.screenHeight, 0);
						game.loadScript(game.scriptText);
						break;
					case 13: // 迁移
						game.releaseImages(1);
						// Map transfer: loads the current mapId and draws the view at the player's
						// position and move direction.
						game.loadMap(graphics, game.mapId);
						game.drawMapView(graphics, game.playerX, game.playerY, game.moveDir);
						game.redrawNeeded = false;
						break;
					case 17: // 载入游戏
						// Restores the save, places the player from the restored fields and loads
						// the map. Music is 8 for underground maps and 2 otherwise, and map 0 gets
						// no music change here.
						game.releaseImages(2);
						game.loadGame(graphics);
						game.setupMap(game.mapId, game.playerX, game.playerY, game.facing);
						game.redrawNeeded = false;
						game.loadMap(graphics, game.mapId);
						if (game.mapId != 0)
						{
							if (game.usesUndergroundMusic())
								game.playMusic(8);
							else
								game.playMusic(2);
						}
						game.drawMapView(graphics,
							game.playerX, game.playerY, game.moveDir);
						break;
				}
				// 转到预先设定的场景与事件
				game.eventCode = game.nextEventCode;
				game.scene = game.nextScene;
				break;
			case 5: // 游戏画面
				// pendingRedraw is raised on every walking-scene step, whatever the event.
				game.pendingRedraw = true;
				switch (game.eventCode)
				{
					case 60: // 行走
						if (game.hasShownNpcDir(game.facing) && !game.isNpcSteppingDir(game.facing))
						{
							game.scriptBody = game.describeDir(game.playerX, game.playerY, game.facing);
							game.scriptText = "";
							if ((game.scriptBody.indexOf("\\M") >= 0 &&
								game.scriptBody.length() == 11) || (game.scriptBody.indexOf("\\W") >= 0 &&
									game.scriptBody.length() == 10) || game.scriptBody.indexOf("\\I") >= 0)
								game.scriptBody = "";
							else
							{
								game.scene = 6;
								game.eventCode = 70;
								game.subState = 2;
								game.setFocusMode(2);
							}
						}
						break;
					case 61: // 调查
						game.scene = 6;
						game.eventCode = 70;
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						// The layer-2 tile under the player indexes both tileStates and tileTexts.
						// State −4 shows text 0 from character 10 on; any other state picks the
						// text with that index. This examination dialog uses subState 51 instead
						// of 2.
						if (game.tileStates[game.getCellValue(2, game.playerX, game.playerY)] == -4)
						{
							game.scriptBody = game.tileTexts[game.getCellValue(2, game.playerX, game.playerY)][0].substring(10);
						} else
						{
							game.scriptBody = game.tileTexts[game.getCellValue(2, game.playerX, game.playerY)][game.tileStates[game
								.getCellValue(2, game.playerX, game.playerY)]];
						}
						game.subState = 51;
						break;
					case 62:
						game.scene = 6;
						game.eventCode = 70;
						game.setFocusMode(2);
						game.scriptBody = " \u8bf7\u60a8\u6ce8\u610f\u3002\\z";
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 63: // 遇敌
						game.dialogText = "";
						// Encounter: goes through scene 4 event 11 with loadPhase 7 to draw the
						// banner, then on to scene 13 event 30, where the enemy is shown.
						game.nextEventCode = 30;
						game.nextScene = 13;
						game.setFocusMode(2);
						game.loadPhase = 7;
						game.eventCode = 11;
						game.scene = 4;
						break;
					case 64: // 小道消息
						game.scene = 6;
						game.eventCode = 70;
						game.setFocusMode(2);
						game.scriptBody = "\u5c0f\u9053\u6d88\u606f\uff1a\\n";
						String saleNews = "";
						String demandNews = "";
						// Region codes 0–6 each select one rumour line; a code outside that range
						// contributes an empty string.
						int saleRegion = game.saleLevels[0];
						int demandRegion = game.demandLevel;
						if (saleRegion == 0)
							saleNews += "\u4eba\u7c7b\u5927\u9646\u6b63\u503c\u6362\u5b63\uff0c\u6709\u8bb8\u591a\u8fc7\u65f6\u7684\u4fbf\u5b9c\u8d27\u5728\u6e05\u4ed3\u7529\u5356\u3002";
						if (saleRegion == 1)
							saleNews += "\u4f8f\u5112\u5927\u9646\u51fa\u73b0\u4e86\u975e\u5e38\u4fbf\u5b9c\u7684\u65e5\u7528\u54c1\uff0c\u4e0d\u4f1a\u53c8\u6709\u4ec0\u4e48\u9634\u8c0b\u5427\uff01";
						if (saleRegion == 2)
							saleNews += "\u7cbe\u7075\u90e8\u843d\u4f9d\u9760\u5f3a\u5927\u7684\u81ea\u7136\u9b54\u6cd5\u4f7f\u519c\u4f5c\u7269\u4e30\u6536\uff0c\u4e0d\u8981\u9519\u8fc7\u673a\u4f1a\u54e6\uff01";
						if (saleRegion == 3)
							saleNews += "\u897f\u74e6\u90a3\u63d0\u65af\uff0c\u90a3\u7247\u6ca1\u6709\u7edf\u6cbb\u8005\u7684\u8352\u829c\u5927\u9646\uff0c\u5df2\u7ecf\u597d\u4e45\u6ca1\u6709\u4eba\u5149\u987e\u4e86\u3002";
						if (saleRegion == 4)
							saleNews += "\u53e4\u8001\u7684\u9ed1\u6697\u68ee\u6797\u4e2d\u6709\u4e00\u4e2a\u5730\u4e0b\u5e02\u573a\uff0c\u867d\u7136\u5356\u7684\u90fd\u662f\u4eff\u5236\u54c1\uff0c\u4f46\u662f\u4fbf\u5b9c\u53c8\u597d\u7528\u54e6\uff01";
						if (saleRegion == 5)
							saleNews += "\u5728\u5730\u7cbe\u4e4b\u95f4\u6709\u8fd9\u6837\u4e00\u4e2a\u7b11\u8bdd\uff0c\u5728\u51b0\u5899\u505a\u751f\u610f\uff0c\u5f88\u51b7\u3002\u8fd9\u4e2a\u662f\u7b11\u8bdd\u5417\uff1f\u5730\u7cbe\u771f\u6ca1\u5e7d\u9ed8\u611f\u3002";
						if (saleRegion == 6)
							saleNews += "\u77ee\u4eba\u53d1\u660e\u4e86\u63d0\u9ad8\u4ea7\u503c\u7684\u5de5\u5177\uff0c\u5e15\u5170\u9ad8\u5730\u7684\u725b\u5976\u591a\u5f97\u53ef\u4ee5\u7528\u6765\u6d17\u6fa1\u4e86\u3002";
						if (demandRegion == 0)
							demandNews += "\u4eba\u7c7b\u53e4\u8001\u7684\u6587\u660e\u52a0\u4e0a\u4ed6\u4eec\u52e4\u52b3\u7684\u53cc\u624b\uff0c\u521b\u9020\u51fa\u4ed6\u4eec\u5bcc\u88d5\u7684\u751f\u6d3b\u3002";
						if (demandRegion == 1)
							demandNews += "\u8d2a\u5a6a\u7684\u4f8f\u5112\u5728\u9ad8\u4ef7\u641c\u96c6\u8d27\u7269\uff0c\u96be\u9053\u662f\u60f3\u641e\u5784\u65ad\u5417?\u8bf7\u4e09\u601d\u800c\u540e\u884c\u3002";
						if (demandRegion == 2)
							demandNews += "\u594e\u7075\u90a3\u63d0\u65af\u4eba\u53e3\u81a8\u80c0\uff0c\u8bb8\u591a\u7cbe\u7075\u4e3a\u4e86\u8fc1\u79fb\u90fd\u5728\u50a8\u85cf\u65e5\u5e38\u7528\u54c1\u3002";
						if (demandRegion == 3)
							demandNews += "\u8d8a\u6765\u8d8a\u591a\u7684\u79cd\u65cf\u90fd\u79fb\u6c11\u5230\u4e2d\u7acb\u5927\u9646\u897f\u74e6\u90a3\u63d0\u65af\uff0c\u90a3\u91cc\u51fa\u73b0\u4e86\u4e00\u7247\u7e41\u8363\u7684\u666f\u8c61\u3002";
						if (demandRegion == 4)
							demandNews += "\u4e00\u80a1\u795e\u79d8\u529b\u91cf\u5728\u5de6\u53f3\u9ed1\u5e02\u7684\u7269\u4ef7\uff0c\u90a3\u91cc\u4e00\u7247\u6df7\u4e71\u3002";
						if (demandRegion == 5)
							demandNews += "\u5730\u7cbe\u4eec\u90fd\u8bf4\uff0c\u51b0\u5899\u90a3\u91cc\u90fd\u662f\u7528\u91d1\u5b50\u6765\u4e70\u5356\u8d27\u7269\u7684\u3002\u8fd9\u4e0d\u53ef\u80fd\u5427\uff01";
						if (demandRegion == 6)
							demandNews += "\u5e15\u5170\u9ad8\u5730\u7684\u795e\u79d8\u6280\u672f\u7ed9\u90a3\u7247\u5927\u9646\u8499\u4e0a\u4e86\u4e00\u5c42\u91d1\u8272\u7684\u5149\u73af\u3002";
						// The line for the lower region code comes first, and equal codes put the
						// demand line first. Example: sale 4 and demand 2 show the demand line, a
						// page break, then the sale line.
						if (saleRegion < demandRegion)
							game.scriptBody += saleNews + "\\g" + demandNews + "\\z";
						else
							game.scriptBody += demandNews + "\\g" + saleNews + "\\z";
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 66: // 打开游戏菜单
						// Game menu: the two setDialogText strings differ only in the fifth label,
						// which mirrors soundEnabled; the answer is handled at scene 3 event 101.
						game.savedOption = game.selectedOption;
						game.setFocusMode(0);
						game.menuAction = 0;
						if (game.soundEnabled)
							game.setDialogText("#2#2#60#160#:8#\u9a91  \u58eb#\u795e  \u9f99#\u88c5  \u5907#\u8865  \u7ed9#\u6709  \u58f0#\u5e2e  \u52a9#\u4fdd  \u5b58#\u7ed3  \u675f#:13#13#13#13#13#13#13#13#3#22#41#60#79#98#117#136#");
						else
							game.setDialogText("#2#2#60#160#:8#\u9a91  \u58eb#\u795e  \u9f99#\u88c5  \u5907#\u8865  \u7ed9#\u65e0  \u58f0#\u5e2e  \u52a9#\u4fdd  \u5b58#\u7ed3  \u675f#:13#13#13#13#13#13#13#13#3#22#41#60#79#98#117#136#");
						game.showBox = true;
						game.drawMapWithCursor(graphics);
						game.drawGoldPanel(graphics);
						game.eventCode = 101;
						game.scene = 3;
						game.drawDialogBox(graphics);
						break;
				}
				break;
			case 6: // 对话系统
				switch (game.eventCode)
				{
					case 70:
						// After a dialog step, prevState picks what follows: 6 handles door exits,
						// 50 reloads the map, 52–56 open service greetings, and 7 or anything else
						// goes to scene 7 event 80 for subState routing.
						switch (game.prevState)
						{
							case 7:
								// exitKind 4 also empties scriptText before moving on.
								if (game.exitKind == 4)
									game.scriptText = "";
								// While subState is 50 with nothing pending, the dialog stays in
								// scene 6 event 70.
								if (game.pendingText == "" && game.subState == 50)
									break;
								game.eventCode = 80;
								game.scene = 7;
								break;
							case 6:
								game.releaseImages(1);
								game.scriptBody = "";
								game.scene = 6;
								game.eventCode = 70;
								game.setFocusMode(2);
								game.fillRectStyled(graphics, 0, 0, 0, game.screenWidth, game.screenHeight, 0);
								if (game.exitKind == 1)
								{
									game.subState = 5;
									game.gotoPending = true;
									game.loadScript("2#door1.bin#door2.png#:0#0#:59#59#:0#3#6#");
								} else if (game.exitKind == 2)
								{
									game.subState = 5;
									game.gotoPending = true;
									game.loadScript("2#door2.bin#door4.png#:43#43#:50#50#:0#3#6#");
								} else if (game.exitKind == 4)
								{
									game.lineIndex = 0;
									game.subState = 2;
									game.fillRectStyled(graphics, 0, 0, 0, game.screenWidth, game.screenHeight, 0);
								} else if (game.exitKind == 5)
								{
									game.lineIndex = 0;
									game.eventCode = 80;
									game.scene = 7;
								}
								break;
							case 50:
								// Reloads the current map at the stored position with facing 0,
								// through scene 4 event 13 and back to walking.
								game.setFocusMode(2);
								game.prevState = -1;
								game.frameImages = null;
								game.releaseImages(1);
								game.setupMap(game.mapId, game.playerX, game.playerY, 0);
								game.redrawNeeded = false;
								game.nextScene = 5;
								game.nextEventCode = 60;
								game.loadPhase = 6;
								game.eventCode = 13;
								game.scene = 4;
								break;
							case 52:
								// Each service greeting sets menuAction 4, shows the gold panel
								// and queues a one-page script.
								game.scene = 6;
								game.eventCode = 70;
								game.setFocusMode(0);
								game.menuAction = 4;
								game.drawGoldPanel(graphics);
								game.scriptText = "";
								game.lineIndex = 0;
								game.scriptPos = 0;
								game.scriptBody = "\u54e6\uff0c\u5e74\u8f7b\u7684\u52c7\u58eb\uff0c\u8bf7\u9009\u62e9\u4f60\u7684\u98de\u884c\u8def\u7ebf/A\\z";
								game.subState = 2;
								break;
							case 53: // 武器商店
								game.scene = 6;
								game.eventCode = 70;
								game.setFocusMode(0);
								game.menuAction = 4;
								game.drawGoldPanel(graphics);
								game.scriptText = "";
								game.lineIndex = 0;
								game.scriptPos = 0;
								game.scriptBody = "\u55e8\uff0c\u4eb2\u7231\u7684\u5ba2\u4eba\uff0c\u672c\u5e97\u552e\u6b66\u5668\u6d88\u8017\u54c1/A\\z";
								game.subState = 2;
								break;
							case 54: // 药剂商店
								game.scene = 6;
								game.eventCode = 70;
								game.setFocusMode(0);
								game.menuAction = 4;
								game.drawGoldPanel(graphics);
								game.scriptText = "";
								game.lineIndex = 0;
								game.scriptPos = 0;
								game.scriptBody = "\u55e8\uff0c\u4eb2\u7231\u7684\u5ba2\u4eba\uff0c\u672c\u5e97\u552e\u836f\u5242\u6d88\u8017\u54c1/A\\z";
								game.subState = 2;
								break;
							case 55: // 龙类商店
								game.scene = 6;
								game.eventCode = 70;
								game.setFocusMode(0);
								game.menuAction = 4;
								game.drawGoldPanel(graphics);
								game.scriptText = "";
								game.lineIndex = 0;
								game.scriptPos = 0;
								game.scriptBody = "\u55e8\uff0c\u4eb2\u7231\u7684\u5ba2\u4eba\uff0c\u672c\u5e97\u552e\u9f99\u7c7b\u6d88\u8017\u54c1/A\\z";
								game.subState = 2;
								break;
							case 56: // 航路
								game.scene = 6;
								game.eventCode = 70;
								game.setFocusMode(0);
								game.menuAction = 4;
								game.drawGoldPanel(graphics);
								game.scriptText = "";
								game.lineIndex = 0;
								game.scriptPos = 0;
								// The route opens only when the flags at mapFlagIndex(0, 0) and
								// mapFlagIndex(0, 1) are both 1.
								if (game.flagStates[game.mapFlagIndex(0, 0)] == 1 && game.flagStates[game.mapFlagIndex(0, 1)] == 1)
									game.scriptBody = "\u822a\u8def\u5df2\u901a\uff0c\u9700\u8981\u8fdc\u822a\u5417\uff1f/A\\z";
								else
									game.scriptBody = "\u822a\u8def\u672a\u901a\uff0c\u8bf7\u8054\u7cfb\u822a\u7ebf\uff01\\z";
								game.subState = 2;
								break;
							default:
								if (game.pendingText == "" && game.subState == 50)
									break;
								game.eventCode = 80;
								game.scene = 7;
								game.suppressDraw = true;
								break;
						}
						break;
				}
				break;
			case 7: // 对话结束后的处理
				switch (game.eventCode)
				{
					case 80:
						// subState chooses the next step. States 1, 3, 5 and 7 advance lineIndex
						// and replay scene 6; 10–13 open events 105–108 of scene 9; 20–24 open
						// trade events 120–124 of scene 10; 30 opens event 130 of scene 11; 60–64
						// and 81 open the battle events of scene 13. Unknown states fall back to
						// scene 6 event 70.
						switch (game.subState)
						{
							case 0: // 普通
								// A pending map reload takes precedence over the prevState 8
								// ending, which goes to scene 14.
								if (game.redrawNeeded)
								{ // 需要重新载入地图
									game.redrawNeeded = false;
									game.nextScene = 5;
									game.nextEventCode = 60;
									game.loadPhase = 6;
									game.eventCode = 13;
									game.scene = 4;
									break;
								}
								if (game.prevState == 8)
								{
									game.eventCode = 999;
									game.scene = 14;
									break;
								}
								game.eventCode = 60;
								game.scene = 5;
								break;
							case 1:
								game.lineIndex++;
								game.scene = 6;
								game.eventCode = 70;
								break;
							case 2:
								game.scene = 6;
								game.eventCode = 70;
								break;
							case 3:
								game.lineIndex++;
								game.scene = 6;
								game.eventCode = 70;
								break;
							case 4:
								// Most question states call setDialogText only when dialogText is
								// non-empty; an empty string skips the call.
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 103;
								game.scene = 3;
								game.drawDialogBox(graphics);
								break;
							case 5:
								game.lineIndex++;
								game.scene = 6;
								game.eventCode = 70;
								break;
							case 6:
								game.scene = 6;
								game.eventCode = 70;
								game.setFocusMode(2);
								game.fillRectStyled(graphics, 0, 0, 0, game.screenWidth, game.screenHeight, 0);
								// Same door handling as prevState 6 above, but it also sets
								// subMode 1. Kind 3 only releases images without loading a door
								// script, and kind 5 stays in scene 6 with subState 2.
								if (game.exitKind == 1)
								{
									game.subState = 5;
									game.subMode = 1;
									game.gotoPending = true;
									game.loadScript("2#door1.bin#door2.png#:0#0#:59#59#:0#3#6#");
								} else if (game.exitKind == 2)
								{
									game.subState = 5;
									game.subMode = 1;
									game.gotoPending = true;
									game.loadScript("2#door2.bin#door4.png#:43#43#:50#50#:0#3#6#");
								} else if (game.exitKind == 3)
								{
									game.releaseImages(1);
									game.subState = 5;
									game.subMode = 1;
									game.gotoPending = true;
								} else if (game.exitKind == 4)
								{
									game.lineIndex = 0;
									game.subState = 2;
									game.fillRectStyled(graphics, 0, 0, 0, game.screenWidth, game.screenHeight, 0);
								} else if (game.exitKind == 5)
								{
									game.lineIndex = 0;
									game.subState = 2;
								}
								break;
							case 7:
								game.lineIndex++;
								game.scene = 6;
								game.eventCode = 70;
								break;
							case 10:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 105;
								game.scene = 9;
								game.drawDialogBox(graphics);
								break;
							case 11:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 106;
								game.scene = 9;
								game.drawDialogBox(graphics);
								break;
							case 12:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 107;
								game.scene = 9;
								game.drawDialogBox(graphics);
								break;
							case 13:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 108;
								game.scene = 9;
								game.drawDialogBox(graphics);
								break;
							case 15:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = true;
								game.eventCode = 113;
								game.scene = 3;
								game.drawDialogBox(graphics);
								break;
							case 16:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								// showBox is off only when dialogText is the very object
								// yesNoPrompt; an equal but separate string counts as different.
								if (game.dialogText == game.yesNoPrompt)
									game.showBox = false;
								else
									game.showBox = true;
								game.eventCode = 114;
								game.scene = 3;
								game.drawDialogBox(graphics);
								break;
							case 20:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 120;
								game.scene = 10;
								game.drawDialogBox(graphics);
								break;
							case 21:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = true;
								game.eventCode = 121;
								game.scene = 10;
								game.drawDialogBox(graphics);
								break;
							case 22:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 122;
								game.scene = 10;
								game.drawDialogBox(graphics);
								break;
							case 23:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 123;
								game.scene = 10;
								game.drawDialogBox(graphics);
								break;
							case 24:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 124;
								game.scene = 10;
								game.drawDialogBox(graphics);
								break;
							case 30:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = false;
								game.eventCode = 130;
								game.scene = 11;
								game.drawDialogBox(graphics);
								break;
							case 35:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								// The return-to-title prompt starts with the cursor on option 1.
								game.selectedOption = 1;
								game.showBox = false;
								game.eventCode = 104;
								game.scene = 3;
								game.drawDialogBox(graphics);
								break;
							case 50:
								game.eventCode = 70;
								game.scene = 6;
								break;
							case 52:
								game.eventCode = 70;
								game.scene = 6;
								break;
							// Battle routing: 60 offers fight or retreat at event 31, and 61 asks
							// for the acting unit at 32 after drawing slot 0. States 62–64 reach
							// events 33, 35 and 36 without setting new box text.
							case 60:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = true;
								game.eventCode = 31;
								game.scene = 13;
								game.drawDialogBox(graphics);
								break;
							case 61:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = true;
								// The unit choice draws head 0 and the card of slot 0 before the
								// box; state 81 draws head 5 for the dragon choice handled at
								// event 140.
								game.drawHeadOnly(graphics, 0);
								game.drawBattleCard(graphics, game.slotIndices[0]);
								game.eventCode = 32;
								game.scene = 13;
								game.drawDialogBox(graphics);
								break;
							case 62:
								game.eventCode = 33;
								game.scene = 13;
								game.drawDialogBox(graphics);
								break;
							case 63:
								game.eventCode = 35;
								game.scene = 13;
								game.drawDialogBox(graphics);
								break;
							case 64:
								game.eventCode = 36;
								game.scene = 13;
								game.drawDialogBox(graphics);
								break;
							case 80:
								// Raises redrawFlag and goes to event 63, which starts an
								// encounter.
								game.redrawFlag = 1;
								game.eventCode = 63;
								game.scene = 5;
								break;
							case 81:
								if (!game.dialogText.equals(""))
									game.setDialogText(game.dialogText);
								game.showBox = true;
								game.drawHeadOnly(graphics, 5);
								game.drawBattleCard(graphics, game.slotIndices[0]);
								game.eventCode = 140;
								game.scene = 13;
								game.drawDialogBox(graphics);
								break;
							default:
								game.scene = 6;
								game.eventCode = 70;
								break;
						}
						break;
				}
				break;
			case 8:
				switch (game.eventCode)
				{
					// Scene 8: event 90 returns from the equipment view to walking, and event 92
					// returns from a save error to the title with the saved cursor.
					case 90:
						game.eventCode = 60;
						game.scene = 5;
						break;
					case 92:
						game.loadScript("1#title.png#:0#:0#:0#-1#");
						game.optionCount = 6; // 主菜单选项个数
						game.selectedOption = game.savedOption; // 恢复原来的选项
						game.eventCode = 15;
						game.scene = 2;
						break;
				}
				break;
			case 9: // 飞行点对话
				game.dialogKind = game.scene; // 在哪里产生询问
				game.dialogEvent = game.eventCode;
				switch (game.eventCode)
				{
					case 105:
						game.scene = 6;
						game.eventCode = 70;
						// itemIndex is reset for the flight dialog; choosing yes also sets
						// shopKind 0.
						game.itemIndex = 0;
						switch (game.selectedOption)
						{
							case 0: // 是
								game.scriptBody = "\u8981\u53bb\u54ea\u7247\u5927\u9646\u554a\uff1f/B\\z";
								game.shopKind = 0;
								break;
							case 1: // 否
								game.scriptBody = "\u591a\u8c22\u60e0\u987e\u3002\u671f\u5f85\u60a8\u518d\u6b21\u5149\u4e34\uff01\\z";
								game.setFocusMode(2);
								break;
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 106: // 选择飞往的大陆
						game.scene = 6;
						game.eventCode = 70;
						// friendIndex records the continent choice. The offered routes depend on
						// partyChoice, three for 1 and two for 2, and each is gated by its own
						// flag.
						game.friendIndex = game.selectedOption;
						boolean unlocked = true;
						if (game.partyChoice == 1)
						{
							switch (game.selectedOption)
							{
								case 0:
									if (game.flagStates[game.mapFlagIndex(2, 2)] != 1)
									{
										unlocked = false;
										break;
									}
									// The price doubles as the destination key at event 107, so
									// each route's price must stay distinct from the others.
									game.price = 7000; // 去索拉斯大陆的费用
									game.scriptBody = "\u98de\u5f80\u7d22\u62c9\u65af\u5927\u9646\uff0c\u9700\u898170\u94f6\u3002\u53ef\u4ee5\u5417\uff1f/C\\z";
									break;
								case 1:
									if (game.flagStates[game.mapFlagIndex(12, 0)] != 1)
									{
										unlocked = false;
										break;
									}
									game.price = 6500; // 去帕兰高地的费用
									game.scriptBody = "\u98de\u5f80\u5e15\u5170\u9ad8\u5730\uff0c\u9700\u898165\u94f6\u3002\u53ef\u4ee5\u5417\uff1f/C\\z";
									break;
								case 2:
									if (game.flagStates[game.mapFlagIndex(18, 0)] != 1)
									{
										unlocked = false;
										break;
									}
									game.price = 6000; // 去克阿大陆的费用
									game.scriptBody = "\u98de\u5f80\u514b\u963f\u5927\u9646\uff0c\u9700\u898160\u94f6\u3002\u53ef\u4ee5\u5417\uff1f/C\\z";
									break;
							}
						} else if (game.partyChoice == 2)
						{
							switch (game.selectedOption)
							{
								case 0:
									if (game.flagStates[game.mapFlagIndex(9, 0)] != 1)
									{
										unlocked = false;
										break;
									}
									game.price = 6800; // 去奎灵那提斯的费用
									game.scriptBody = "\u98de\u5f80\u594e\u7075\u90a3\u63d0\u65af\uff0c\u9700\u898168\u94f6\u3002\u53ef\u4ee5\u5417\uff1f/C\\z";
									break;
								case 1:
									if (game.flagStates[game.mapFlagIndex(22, 2)] != 1)
									{
										unlocked = false;
										break;
									}
									game.price = 6700; // 去西瓦那提斯的费用
									game.scriptBody = "\u98de\u5f80\u897f\u74e6\u90a3\u63d0\u65af\uff0c\u9700\u898167\u94f6\u3002\u53ef\u4ee5\u5417\uff1f/C\\z";
									break;
							}
						}
						// A locked destination replaces scriptBody with the not-open message; the
						// break inside the inner switch only leaves that switch.
						if (!unlocked)
							game.scriptBody = "\u8be5\u98de\u884c\u70b9\u672a\u5f00\u653e\uff01\u8fd8\u6709\u5176\u4ed6\u9700\u8981\u5417\uff1f/D\\z";
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 107: // 付费起飞
						game.scene = 6;
						game.eventCode = 70;
						switch (game.selectedOption)
						{
							case 0: // 是
								// playerStats[0] is the money compared with price; with too little
								// money nothing is deducted.
								if (game.playerStats[0] < game.price)
								{
									game.setFocusMode(2);
									game.scriptBody = "\u4f60\u6ca1\u94b1\u554a\uff01\u81ed\u5c0f\u5b50\u60f3\u5077\u6e21\u554a\uff01\\g\u8fd8\u6709\u5176\u4ed6\u9700\u8981\u5417\uff1f/D\\z";
								} else
								{
									game.playerStats[0] -= game.price;
									// This first body survives only if price matches none of the
									// five cases; otherwise the switch replaces it with the travel
									// script for the destination whose price was set at event 106.
									game.scriptBody = "\u8d77\u98de\u54af\uff0c\u8bf7\u6293\u7262\u72ee\u9e6b\u517d\u54e6\uff01";
									switch (game.price)
									{
										case 6000: // 克阿大陆
											game.scriptBody = "\\X 21\\E 01\\W 066 017";
											break;
										case 6500: // 帕兰高地
											game.scriptBody = "\\X 21\\E 01\\W 051 133";
											break;
										case 6700: // 西瓦那提斯
											game.scriptBody = "\\X 21\\E 01\\W 094 091";
											break;
										case 6800: // 奎灵那提斯
											game.scriptBody = "\\X 21\\E 01\\W 023 115";
											break;
										case 7000: // 索拉斯大陆
											game.scriptBody = "\\X 21\\E 01\\W 045 025";
											break;
									}
								}
								break;
							case 1: // 否
								game.scriptBody = "\u8fd8\u6709\u5176\u4ed6\u9700\u8981\u5417\uff1f/D\\z";
								break;
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 108:
						game.scene = 6;
						game.eventCode = 70;
						switch (game.selectedOption)
						{
							case 0: // 是
								game.scriptBody = "\u8bf7\u95ee\u60a8\u6709\u4ec0\u4e48\u9700\u8981\uff1f/A\\z";
								break;
							case 1: // 否
								game.scriptBody = "\u591a\u8c22\u60e0\u987e\u3002\u671f\u5f85\u60a8\u518d\u6b21\u5149\u4e34\uff01\\z";
								game.setFocusMode(2);
								break;
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
				}
				break;
			// Scene 10 does nothing in the main switch; its events are handled in the trade block
			// after it.
			case 10:
				tradeDialog = true;
				break;
			case 11:
				game.dialogKind = game.scene; // 在哪里产生询问
				game.dialogEvent = game.eventCode;
				switch (game.eventCode)
				{
					case 130:
						game.scene = 6;
						game.eventCode = 70;
						switch (game.selectedOption)
						{
							case 0:
								// A fixed fee of 1000 is taken from playerStats[0]; the
								// destination script depends on partyChoice 1 or 2.
								if (game.playerStats[0] < 1000)
								{
									game.setFocusMode(2);
									game.scriptBody = "10\u4e2a\u94f6\u5e01\u4f60\u90fd\u6ca1\u6709\u554a!\u5feb\u6eda\uff01\uff01\\z";
								} else
								{
									game.playerStats[0] -= 1000;
									if (game.partyChoice == 1)
										game.scriptBody = "\\X 21\\E 02\\W 081 055";
									else if (game.partyChoice == 2)
										game.scriptBody = "\\X 21\\E 02\\W 034 112";
								}
								break;
							case 1:
								game.setFocusMode(2);
								game.scriptBody = "\u591a\u8c22\u60e0\u987e\u3002\u671f\u5f85\u60a8\u518d\u6b21\u5149\u4e34\uff01\\z";
								break;
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
				}
				// Scene 11 also runs the trade block, which sees the eventCode left by the branch
				// above; after event 130 that is 70, which no trade case matches.
				tradeDialog = true;
				break;
			// Battle steps read randomFace, randomHp, headIndex and dragonIndex across several
			// calls, so these fields carry the fight from one event to the next.
			case 13: // 战斗
				game.dialogKind = game.scene; // 在哪里产生询问
				game.dialogEvent = game.eventCode;
				switch (game.eventCode)
				{
					case 30: // 敌人出现
						game.scene = 6;
						game.eventCode = 70;
						// Releases map images, starts track 6 and draws the battle background
						// (loaded once and kept in bannerImage), the enemy body and its info.
						game.releaseMapImages();
						game.playMusic(6);
						graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
						if (game.bannerImage == null)
							game.bannerImage = game.loadImage("/battle.bin", 0, true);
						graphics.drawImage(game.bannerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
						game.drawBodyImage(graphics, game.randomFace);
						game.drawEnemyInfo(graphics);
						// randomHp is reduced by every hit, so its starting value is kept here for
						// the reward at event 35.
						game.enemyMaxHp = game.randomHp;
						game.scriptBody = game.enemyTitle(game.randomFace) + "\u51fa\u73b0\u4e86\uff01\\g*" +
							game.enemyTitle(game.randomFace) + "*" + game.spellChant(game.randomFace) +
							"\\g\u600e\u4e48\u505a\uff1f/A\\z";
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 31: // 战斗或撤退
						game.scene = 6;
						game.eventCode = 70;
						switch (game.selectedOption)
						{
							// shopKind is reused as the battle mode: 0 for attack, 3 for retreat,
							// and 1 for an enemy attack, set on a caught retreat or when the enemy
							// survives.
							case 0:
								game.shopKind = 0; // 战斗
								game.scriptBody = "\u5927\u5bb6\u51c6\u5907\u6218\u6597\uff01/B\\z";
								break;
							case 1:
								game.retreatCount++;
								game.shopKind = 3; // 撤退
								game.scriptBody = "\u4e0d\u60f3\u505a\u65e0\u8c13\u4e89\u6597\uff0c\u8fd8\u662f\u5148\u64a4\u5427\uff01/B\\z";
								break;
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 32: // 选择行动的骑士
						game.scene = 6;
						game.eventCode = 70;
						game.setFocusMode(2);
						// The chosen slot becomes headIndex. The ammo and MP checks below only
						// replace the message; nothing is spent until event 34.
						game.headIndex = game.slotIndices[game.selectedOption];
						game.drawHeadOnly(graphics, game.headIndex);
						switch (game.shopKind)
						{
							case 0: // 攻击
								// Which of the two attack bodies is used depends on whether any
								// dragon row 5–9 has 1 in column 0.
								if (game.unitStats[5][0] != 1 && game
									.unitStats[6][0] != 1 && game
									.unitStats[7][0] != 1 && game
									.unitStats[8][0] != 1 && game
									.unitStats[9][0] != 1)
									game.scriptBody = game.getUnitName(game.headIndex, 0) + "\u53d1\u8d77\u653b\u51fb\uff01\uff01/C\\z";
								else
									game.scriptBody = game.getUnitName(game.headIndex, 0) + "\u51c6\u5907\u5e26\u54ea\u6761\u9f99\u3002/Q\\z";
								// Per-unit resource checks match what event 34 deducts: unit 0
								// needs 2 of playerStats[1], units 1, 2 and 4 need one of
								// playerStats[2], [3] and [4], and unit 3 needs 40 MP.
								switch (game.headIndex)
								{
									case 0:
										if (game.playerStats[1] < 2)
											game.scriptBody = "\u8840\u8272\u5341\u5b57\u5f29\u65e0\u6cd5\u4f7f\u7528\uff01" + "\\g\u600e\u4e48\u505a\uff1f/A\\z";
										break;
									case 1:
										if (game.playerStats[2] < 1)
											game.scriptBody = "\u706b\u836f\u5f39\u5df2\u7528\u5b8c\uff01" + "\\g\u600e\u4e48\u505a\uff1f/A\\z";
										break;
									case 2:
										if (game.playerStats[3] < 1)
											game.scriptBody = "\u94f6\u8d28\u5f13\u7bad\u5df2\u7528\u5b8c\uff01" + "\\g\u600e\u4e48\u505a\uff1f/A\\z";
										break;
									case 3:
										if (game.unitStats[3][3] < 40)
											game.scriptBody = "\u9b54\u6cd5\u4e0d\u8db3\uff01\\g\u600e\u4e48\u505a\uff1f/A\\z";
										break;
									case 4:
										if (game.playerStats[4] < 1)
											game.scriptBody = "\u6697\u5668\u5c0f\u5200\u5df2\u7528\u5b8c\uff01" + "\\g\u600e\u4e48\u505a\uff1f/A\\z";
										break;
								}
								// A dead unit overrides any of the messages above.
								if (game.unitStats[game.headIndex][2] <= 0)
									game.scriptBody = "\u6b7b\u4ea1\uff01\\g\u600e\u4e48\u505a\uff1f/A\\z";
								break;
							case 3: // 撤退
								if (game.unitStats[game.headIndex][2] <= 0)
								{
									game.scriptBody = "\u6b7b\u4ea1\uff01\\g\u600e\u4e48\u505a\uff1f/A\\z";
									break;
								}
								// About one retreat in four is caught: shopKind becomes 1 so the
								// enemy attacks, and pursued carries that to event 34. Otherwise
								// gotoPending and transitionReady are cleared.
								if (Math.abs(game.random.nextInt()) % 4 == 1)
								{ // 被敌人追上
									game.shopKind = 1;
									game.drawHeadOnly(graphics, game.headIndex);
									pursued = true;
									game.scriptBody = game.getUnitName(game.headIndex, 0) + "\u5f00\u59cb\u64a4\u9000\u3002\\g\u4f46\u662f\uff0c" + game
										.getUnitName(game.headIndex, 0) + "\u88ab\u8ffd\u4e0a\u4e86\u3002\\g" + game
										.enemyTitle(game.randomFace) + "\u53d1\u8d77\u653b\u51fb\uff01\uff01/C\\z";
								} else
								{ // 撤退成功
									game.scriptBody = game.getUnitName(game.headIndex, 0) + "\u5f00\u59cb\u64a4\u9000\u3002/E\\z";
									game.gotoPending = false;
									game.transitionReady = false;
								}
								break;
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 33:
						// Event 33 passes through scene 4 with loadPhase 8, which skips the
						// banner, and lands on event 34.
						game.nextEventCode = 34;
						game.nextScene = 13;
						game.loadPhase = 8;
						game.eventCode = 11;
						game.scene = 4;
						break;
					case 34: // 计算伤害
						game.scene = 6;
						game.eventCode = 70;
						int dragonDamage = 0;
						// typePowers rows are indexed by headIndex (0–4) and columns by randomFace
						// (0–4). dragonPowers rows use dragonIndex − 5 and columns use
						// randomElement, so dragonIndex must be 5–9 whenever a dragon row is
						// active.
						int[][] typePowers = {
							{8, 9, 3, 2, 1},
							{9, 8, 3, 3, 2},
							{8, 8, 4, 3, 2},
							{9, 8, 3, 2, 1},
							{8, 8, 4, 3, 1}};
						int[][] dragonPowers = {
							{4, 3, 3, 1, 2},
							{3, 1, 4, 2, 3},
							{1, 2, 3, 3, 4},
							{3, 4, 2, 3, 1},
							{2, 3, 1, 4, 3}};
						// Example: unit 0 against face 1 gives 9 × 100 = 900.
						int attackPower = typePowers[game.headIndex][game.randomFace] * 100;
						int fightBonus = 0;
						// A caught retreat gets no dragon bonus and clears pursued, so the flag
						// affects only one calculation.
						if (pursued)
						{
							fightBonus = 0;
							pursued =
								false;
						} else
						{
							// 有神龙时加上龙的攻击力
							if (game.unitStats[5][0] == 1 || game
								.unitStats[6][0] == 1 || game.unitStats[7][0] == 1 || game
								.unitStats[8][0] == 1 || game.unitStats[9][0] == 1)
								fightBonus = dragonPowers[game.dragonIndex - 5][game.randomElement] * 100;
						}
						int hitPoints;
						if (game.shopKind == 0)
						{ // 我方攻击
							// The player-attack formula divides last. Example: attackPower 900, no
							// dragon, MP 0, averagePartyHp 50 and random factor 12 give 900 × 50 ×
							// 12 / 10000 = 54, which is then cut to 50.
							hitPoints = (attackPower + fightBonus + 2 * game.unitStats[game.headIndex][3] / 10) * game.averagePartyHp()
								* (Math.abs(game.random.nextInt()) % 3 + 10) / 10000;
							// Player damage never exceeds averagePartyHp(). In the example above, 6
							// is cut to 5.
							if (hitPoints > game.averagePartyHp())
								hitPoints = game.averagePartyHp();
						} else
						{ // 敌方攻击
							// Without a dragon bonus, the enemy path fixes fightBonus at 500,
							// which makes dragonDamage zero, and faces 0 and 1 lower attackPower
							// by 500.
							if (fightBonus == 0)
							{
								fightBonus = 500;
								if (game.randomFace < 2)
									attackPower -= 500;
							}
							// Enemy damage grows as attackPower falls. Example: unit 0 against
							// face 3 gives 200, so with averagePartyHp 50 and factor 10 the hit is
							// 300 × 50 × 10 / 10000 = 15. An attackPower above 500 makes the
							// result negative, and the check below turns it into 1.
							hitPoints = (500 - attackPower) * game.averagePartyHp()
								* (Math.abs(game.random.nextInt()) % 4 + 8) / 10000;
							dragonDamage = (500 - fightBonus) * game.averagePartyHp()
								* (Math.abs(game.random.nextInt()) % 4 + 8) / 10000;
							if (hitPoints > game.unitStats[game.headIndex][2])
								hitPoints = game.unitStats[game.headIndex][2];
							if (dragonDamage > game.unitStats[game.dragonIndex][2])
								dragonDamage = game.unitStats[game.dragonIndex][2];
						}
						// Negative results become 1, but a result of 0 stays 0, so with fightBonus
						// 500 the dragon takes no damage.
						if (hitPoints < 0)
							hitPoints = 1;
						if (dragonDamage < 0)
							dragonDamage = 1;
						typePowers = null;
						System.gc();
						game.damage = hitPoints;
						// On a player hit, damage is clipped to the enemy's remaining HP, so
						// randomHp never goes below 0 and is exactly 0 when the enemy falls, which
						// event 35 tests.
						if (game.shopKind == 0)
						{
							if (game.randomHp < game.damage)
							{
								game.damage = game.randomHp;
								game.randomHp = 0;
							} else
								game.randomHp -= game.damage; // 敌人剩余体力
							// 消耗武器弹药或魔法
							switch (game.headIndex)
							{
								// Spends the same resources that event 32 checked for this unit.
								case 0:
									game.playerStats[1] -= 2;
									break;
								case 1:
									game.playerStats[2] -= 1;
									break;
								case 2:
									game.playerStats[3] -= 1;
									break;
								case 3:
									game.unitStats[3][3] -= 40;
									break;
								case 4:
									game.playerStats[4] -= 1;
									break;
							}
							// A dragon took part, so it pays 120 MP, the amount event 140
							// requires.
							if (fightBonus != 0)
								game.unitStats[game.dragonIndex][3] -= 120;
							game.drawEnemyInfo(graphics);
							game.scriptBody = game.enemyTitle(game.randomFace) + "\u53d7\u5230" + game
								.getUnitName(game.headIndex, 0) + "\u7684\u653b\u51fb\u3002\u9020\u6210" + game
								.damage + "\u751f\u547d\u7684\u4f24\u5bb3\u3002";
							game.scriptBody += "/D\\z";
						} else
						{
							// On an enemy hit, damage is clipped to the unit's HP, so the row is
							// exactly 0 on death, which the checks below compare against.
							if (game.unitStats[game.headIndex][2] < game.damage)
							{
								game.damage = game.unitStats[game.headIndex][2];
								game.unitStats[game.headIndex][2] = 0;
							} else
							{
								game.unitStats[game.headIndex][2] -= game.damage;
							}
							game.drawBattleCard(graphics, game.headIndex);
							game.scriptBody = game.getUnitName(game.headIndex, 0) + "\u635f\u4f24" + hitPoints + "\u4f53\u529b\u3002\\g";
							// fightBonus is 500 only when no dragon took part, so this block
							// applies dragon damage only when a dragon was brought.
							if (fightBonus != 500)
							{
								if (game.unitStats[game.dragonIndex][2] < dragonDamage)
								{
									dragonDamage =
										game.unitStats[game.dragonIndex][2];
									game.unitStats[game.dragonIndex][2] = 0;
								} else
									game.unitStats[game.dragonIndex][2] -= dragonDamage;
								game.scriptBody += game.getUnitName(game.dragonIndex, 0) + "\u635f\u4f24" + dragonDamage + "\u4f53\u529b\u3002\\g";
								if (game.unitStats[game.dragonIndex][2] == 0)
									game.scriptBody += game.getUnitName(game.dragonIndex, 0) + "\u6b7b\u4ea1\\g";
							}
							if (game.unitStats[game.headIndex][2] == 0)
							{
								game.scriptBody += game.getUnitName(game.headIndex, 0) + "\u6b7b\u4ea1\\g";
								// With the whole party gone, the message ends differently instead
								// of asking what to do next.
								if (game.noPartyAlive())
									game.scriptBody += "\u6240\u6709\u7684\u52c7\u58eb\u6b7b\u4ea1\uff0c\u795e\u9f99\u4e5f\u5df2\u56db\u6563\uff0c"
										+ "\u5766\u5c3c\u65af\u7684\u4ea1\u9b42\u6e38\u8361\uff0c"
										+ "\u9762\u5bf9\u751f\u5b58\u7684\u6cd5\u5219\uff0c\u5df2\u65e0\u80fd\u4e3a\u529b\uff0c" + "\u671f\u5f85\u4f60\u7684\u590d\u4ec7\u3002\\y";
								else
									game.scriptBody += "\u600e\u4e48\u505a\uff1f/A\\z";
							} else
								game.scriptBody += "\u600e\u4e48\u505a\uff1f/A\\z";
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						break;
					case 35: // 战斗结果
						game.scene = 6;
						game.eventCode = 70;
						// randomHp is exactly 0 only after a killing blow at event 34.
						if (game.randomHp == 0)
						{
							int aliveCount = 0;
							for (int unitIdx = 1; unitIdx < 10; ++unitIdx)
								if (game.unitStats[unitIdx][0] == 1)
									++aliveCount;
							// The reward is one and a half times the enemy's starting HP, so 301
							// gives 451; total money is capped at 999999.
							int goldReward = game.enemyMaxHp * 3 / 2;
							game.playerStats[0] += goldReward;
							if (game.playerStats[0] > 999999)
								game.playerStats[0] = 999999;
							game.scriptBody = "\u6253\u5012\u4e86" + game.enemyTitle(game.randomFace) + "\u3002";
							// Growth: the leader gains 10 max HP while under 2000, unit 3 also
							// gains 20 max MP while under 1000, and the current dragon gains 20
							// max HP and 30 max MP while each is under 2000.
							if (game.unitStats[game.headIndex][4] < 2000)
							{
								game.unitStats[game.headIndex][4] += 10; // 生命最大值
								game.scriptBody += game.getUnitName(game.headIndex, 0) + "\u751f\u547d\u6700\u5927\u503c\u589e\u52a010\u3002";
							}
							if (game.headIndex == 3 && game.unitStats[game.headIndex][5] < 1000)
							{
								game.unitStats[game.headIndex][5] += 20; // 魔法最大值
								game.scriptBody += "\u9b54\u6cd5\u6700\u5927\u503c\u589e\u52a020\u3002";
							}
							if (game.unitStats[5][0] == 1 || game
								.unitStats[6][0] == 1 || game
								.unitStats[7][0] == 1 || game
								.unitStats[8][0] == 1 || game
								.unitStats[9][0] == 1)
							{ // 有神龙时神龙也成长
								if (game.unitStats[game.dragonIndex][4] < 2000)
								{
									game.unitStats[game.dragonIndex][4] += 20;
									game.scriptBody += game.getUnitName(game.dragonIndex, 0) + "\u751f\u547d\u6700\u5927\u503c\u589e\u52a020\u3002";
								}
								if (game.unitStats[game.dragonIndex][5] < 2000)
								{
									game.unitStats[game.dragonIndex][5] += 30;
									game.scriptBody += "\u9b54\u6cd5\u6700\u5927\u503c\u589e\u52a030\u3002";
								}
							}
							game.scriptBody += "\u83b7\u5f97" + goldReward + "\u7684\u94dc\u3002/E\\z";
						} else
						{
							// A surviving enemy strikes back through the enemy-attack mode.
							game.shopKind = 1;
							game.scriptBody = game.enemyTitle(game.randomFace) + "\u53d1\u8d77\u653b\u51fb\uff01\uff01/C\\z";
						}
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
					case 36: // 战斗结束，回到地图
						// Map music and the cell redraw are restored only outside dungeon maps and
						// when no transfer or choice is pending; music is 8 underground, 7 on map
						// 0 and 2 elsewhere.
						if (!game.isDungeonMap() && !game.gotoPending && !game.choiceSeen)
						{
							game.bodyImages = null;
							game.drawCell(graphics, game.playerX, game.playerY);
							System.out.println("battle result");
							if (game.usesUndergroundMusic())
								game.playMusic(8);
							else if (game.mapId == 0)
								game.playMusic(7);
							else
								game.playMusic(2);
						}
						// choiceSeen is cleared and transitionReady raised on every exit from
						// battle.
						game.choiceSeen = false;
						game.transitionReady = true;
						game.scene = 5;
						game.eventCode = 60;
						game.suppressDraw = true;
						break;
					case 140: // 选择带领的神龙
						game.scene = 6;
						game.eventCode = 70;
						game.setFocusMode(2);
						// The dragon chosen here supplies the bonus, MP cost and damage at event
						// 34; with less than 120 MP the message is replaced.
						game.dragonIndex = game.slotIndices[game.selectedOption];
						game.drawHeadOnly(graphics, game.dragonIndex);
						game.scriptBody = game.getUnitName(game.headIndex, 0) + "\u5e26\u7740" + game
							.getUnitName(game.dragonIndex, 0) + "\u53d1\u8d77\u653b\u51fb\uff01\uff01/C\\z";
						if (game.unitStats[game.dragonIndex][3] < 120)
							game.scriptBody = "\u9b54\u6cd5\u4e0d\u8db3\uff01\\g\u600e\u4e48\u505a\uff1f/A\\z";
						game.scriptText = "";
						game.lineIndex = 0;
						game.scriptPos = 0;
						game.subState = 2;
						break;
				}
				break;
			case 14: // 游戏结束，回到标题画面
				game.releaseImages(1);
				// Game over: flagStates 0 to 40 are zeroed before the title is rebuilt.
				for (int flagIdx = 0; flagIdx < 41; ++flagIdx)
					game.flagStates[flagIdx] = 0;
				game.fillRectStyled(graphics, 0, 0, 0, game.screenWidth, game.screenHeight, 0);
				game.loadScript("1#title.png#:0#:0#:0#-1#");
				game.optionCount = 6; // 主菜单选项个数
				if (game.saveState == 2)
					game.selectedOption = 1; // 读取进度
				game.eventCode = 15;
				game.scene = 2;
				break;
		}
		// 商店买卖对话
		if (tradeDialog)
		{
			// Runs for scene 10 and for scene 11, on whatever eventCode is current after the main
			// switch.
			game.dialogKind = game.scene;
			game.dialogEvent = game.eventCode;
			switch (game.eventCode)
			{
				case 120: // 买或卖
					game.scene = 6;
					game.eventCode = 70;
					switch (game.selectedOption)
					{
						case 0:
							// optionChoice 56 sells only item 10, so it skips the goods list and goes
							// straight to the quantity prompt.
							if (game.optionChoice != 56)
								game.scriptBody = "\u60f3\u4e70\u4ec0\u4e48\uff1f/B\\z";
							else
							{
								game.itemIndex = 10;
								game.scriptBody = "\u60f3\u4e70\u591a\u5c11\uff1f/C\\z";
							}
							game.shopKind = 0;
							break;
						case 1:
							if (game.optionChoice != 56)
								game.scriptBody = "\u60f3\u5356\u4ec0\u4e48\uff1f/B\\z";
							else
							{
								game.itemIndex = 10;
								game.scriptBody = "\u60f3\u5356\u591a\u5c11\uff1f/C\\z";
								// Selling item 10 with none in stock gives the refusal message.
								if (game.playerStats[game.itemIndex] <= 0)
									game.scriptBody = "\u60a8\u6ca1\u6709" + game.itemNames[game.itemIndex]
										+ "\u3002\\g\u8981\u770b\u770b\u5176\u5b83\u7684\u5417\uff1f/E\\z";
							}
							game.shopKind = 1;
							break;
					}
					game.scriptText = "";
					game.lineIndex = 0;
					game.scriptPos = 0;
					game.subState = 2;
					break;
				case 121: // 选择商品
					game.scene = 6;
					game.eventCode = 70;
					// Each shop code maps the list position to an item index; for example, code 54
					// at position 2 gives item 10. A position with no case keeps the previous
					// itemIndex.
					switch (game.optionChoice)
					{
						case 53:
							switch (game.selectedOption)
							{
								case 0:
									game.itemIndex = 1;
									break;
								case 1:
									game.itemIndex = 2;
									break;
								case 2:
									game.itemIndex = 3;
									break;
								case 3:
									game.itemIndex = 4;
									break;
							}
							break;
						case 54:
							switch (game.selectedOption)
							{
								case 0:
									game.itemIndex = 5;
									break;
								case 1:
									game.itemIndex = 6;
									break;
								case 2:
									game.itemIndex = 10;
									break;
								case 3:
									game.itemIndex = 7;
									break;
							}
							break;
						case 55:
							switch (game.selectedOption)
							{
								case 0:
									game.itemIndex = 11;
									break;
								case 1:
									game.itemIndex = 8;
									break;
								case 2:
									game.itemIndex = 9;
									break;
							}
							break;
					}
					if (game.shopKind == 0)
						game.scriptBody = "\u60f3\u4e70\u591a\u5c11\uff1f/C\\z";
					else
					{
						game.scriptBody = "\u60f3\u5356\u591a\u5c11\uff1f/C\\z";
						// Selling an item that is not owned ends with a message instead of a
						// quantity prompt.
						if (game.playerStats[game.itemIndex] <= 0)
						{
							game.setFocusMode(2);
							game.scriptBody = "\u60a8\u6ca1\u6709" + game.itemNames[game.itemIndex]
								+ "\u3002\\g\u8981\u770b\u770b\u5176\u5b83\u7684\u5417\uff1f/E\\z";
						}
					}
					game.scriptText = "";
					game.lineIndex = 0;
					game.scriptPos = 0;
					game.subState = 2;
					break;
				case 122: // 选择数量
					game.scene = 6;
					game.eventCode = 70;
					// The options map to 10, 30, 50 or 100 pieces.
					game.friendIndex = game.selectedOption;
					switch (game.selectedOption)
					{
						case 0:
							game.quantity = 10;
							break;
						case 1:
							game.quantity = 30;
							break;
						case 2:
							game.quantity = 50;
							break;
						case 3:
							game.quantity = 100;
							break;
					}
					if (game.shopKind == 0)
					{ // 买入，每种最多储存 250 个
						// Buying is capped at 250 held. Example: holding 230 and choosing 50 would
						// make 280, so the quantity is cut to 20 and calcPrice prices the smaller
						// amount.
						if (game.playerStats[game.itemIndex] >= 250)
							game.scriptBody = "\u65e0\u6cd5\u50a8\u5b58\u66f4\u591a" + game.itemNames[game.itemIndex]
								+ "\u3002\\g\u8981\u770b\u770b\u5176\u5b83\u7684\u5417\uff1f/E\\z";
						else if (game.playerStats[game.itemIndex] + game.quantity > 250)
						{
							game.quantity = 250 - game.playerStats[game.itemIndex];
							game.price = game.calcPrice(game.quantity, game.itemIndex, game.shopKind);
							game.scriptBody = "\u8fd8\u53ef\u4ee5\u50a8\u5b58" + game.quantity + "\u4e2a" + game.itemNames[game.itemIndex]
								+ "\u3002\\g" + game.quantity + "\u4e2a\u4e00\u5171" + game.price
								+ "\u94dc\u3002\u53ef\u4ee5\u5417\uff1f/D\\z";
						} else
						{
							game.price = game.calcPrice(game.quantity, game.itemIndex, game.shopKind);
							game.scriptBody = game.quantity + "\u4e2a\u4e00\u5171" + game.price
								+ "\u94dc\u3002\u53ef\u4ee5\u5417\uff1f/D\\z";
						}
					} else
					{ // 卖出，不超过拥有的数量
						// Selling is limited to the amount held: holding 7 and choosing 30 sells
						// 7.
						if (game.playerStats[game.itemIndex] < game.quantity)
							game.quantity = game.playerStats[game.itemIndex];
						game.price = game.calcPrice(game.quantity, game.itemIndex, game.shopKind);
						game.scriptBody = game.quantity + "\u4e2a\u4e00\u5171" + game.price
							+ "\u94dc\u3002\u53ef\u4ee5\u5417\uff1f/D\\z";
					}
					game.scriptText = "";
					game.lineIndex = 0;
					game.scriptPos = 0;
					game.subState = 2;
					break;
				case 123: // 确认交易
					game.scene = 6;
					game.eventCode = 70;
					switch (game.selectedOption)
					{
						case 0:
							if (game.shopKind == 0)
							{
								// Money is checked only when buying; selling adds the price and
								// caps money at 999999.
								if (game.playerStats[0] < game.price)
								{
									game.setFocusMode(2);
									game.scriptBody = "\u60a8\u7684\u8d27\u5e01\u4e0d\u8db3\uff01\u4e0d\u80fd\u5c06\u8fd9\u4e2a\u5356\u7ed9\u60a8\u3002\\g\u8981\u770b\u770b\u5176\u5b83\u7684\u5417\uff1f/E\\z";
								} else
								{
									game.playerStats[game.itemIndex] += game.quantity;
									game.playerStats[0] -= game.price;
									game.scriptBody = "\u8981\u770b\u770b\u5176\u5b83\u7684\u5417\uff1f/E\\z";
								}
							} else
							{
								game.playerStats[game.itemIndex] -= game.quantity;
								game.playerStats[0] += game.price;
								if (game.playerStats[0] > 999999)
									game.playerStats[0] = 999999;
								game.scriptBody = "\u8981\u770b\u770b\u5176\u5b83\u7684\u5417\uff1f/E\\z";
							}
							game.drawGoldPanel(graphics);
							break;
						case 1:
							game.scriptBody = "\u8981\u770b\u770b\u5176\u5b83\u7684\u5417\uff1f/E\\z";
							break;
					}
					game.scriptText = "";
					game.lineIndex = 0;
					game.scriptPos = 0;
					game.subState = 2;
					break;
				case 124: // 是否继续交易
					game.scene = 6;
					game.eventCode = 70;
					switch (game.selectedOption)
					{
						case 0:
							game.scriptBody = "\u8bf7\u95ee\u60a8\u6709\u4ec0\u4e48\u9700\u8981\uff1f/A\\z";
							break;
						case 1:
							game.setFocusMode(2);
							game.scriptBody = "\u591a\u8c22\u60e0\u987e\u3002\u671f\u5f85\u60a8\u518d\u6b21\u5149\u4e34\uff01\\z";
							break;
					}
					game.scriptText = "";
					game.lineIndex = 0;
					game.scriptPos = 0;
					game.subState = 2;
					break;
			}
		}
		// 回到游戏画面时复位对话状态
		if (game.scene == 5)
		{
			// Back on the map, the box and exit state are cleared.
			game.subMode = 0;
			game.showBox = false;
			game.exitKind = -1;
			// When the script is within three characters of its end, focus mode 1 is set, unless a
			// transfer is both pending and ready. Example: scriptPos 8 and a 10-character body
			// give 11 > 10.
			if (game.focusMode != 1 && game.scriptPos + 3 > game.scriptBody.length())
			{
				if (!(game.gotoPending && game.transitionReady))
					game.setFocusMode(1);
			}
		}
		game.inRender = false;
	}
}
