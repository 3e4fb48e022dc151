/*
 * Handles paid SMS purchases and loads their billing settings. Every purchase method follows one
 * pattern per call: it sets GameScene.state to 12 and counts a send in the shared sendCount. While
 * fewer than maxSendCount sends are counted, it saves, sets a pending flag where it has one,
 * prompts for the next message and returns false. Once the count is reached, it resets sendCount,
 * restores the earlier state, grants its reward, saves and returns true. loadConfig reads a text
 * resource and picks one column of settings for sendCode, priceCode, smsSuffix and priceIndex.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpecialEffects {
	public static byte price = 2;
	public static byte fullPrice = 4;
	/**
	 * Shared by every purchase method: it counts sends of the current purchase and is reset to 0
	 * when it reaches maxSendCount.
	 */
	public static byte sendCount = 0;
	public static byte maxSendCount;
	/**
	 * The flags from expDoubled through fullGameUnlocked are each set while their purchase waits
	 * for more sends, and cleared when that purchase's reward is granted.
	 */
	public static boolean expDoubled;
	public static boolean attrBoosted;
	public static boolean levelBoosted;
	public static boolean magicStoneGiven;
	public static boolean soulDoubled;
	public static boolean fullGameUnlocked;
	public static boolean permanentMaxGiven;
	private static byte maxAttrCount;
	/**
	 * Counts every unlockFullGame send and is never reset here, so it decides which final message
	 * is shown.
	 */
	public static byte unlockCount;
	public static boolean sendInProgress;
	private static String sendCode;
	private static String priceCode;
	public static String smsSuffix;
	public static String serviceUrl;
	public static int priceIndex;
	public static boolean hasServiceUrl;
	private static boolean controlStop;
	public static String pendingMessage;

	private static boolean checkAllowed(int service) {
		return true;
	}

	public static boolean useExpDouble() {
		boolean callback = false;
		byte previousState = GameScene.state;
		// State 12 stays in force while a prompt is shown; the saved state is put back only on the
		// path that falls through past the send check.
		GameScene.state = 12;

		GameScreen.resetKeys();

		if (checkAllowed(13)) {
			sendInProgress = true;

			sendCount++;

			// With maxSendCount 2, the first call counts send 1, saves, sets expDoubled and
			// prompts for message 2, returning false with state left at 12. The second call resets
			// sendCount, restores the state, raises expMultiplier and returns true. With
			// maxSendCount 1 or less, the first call grants at once.
			if (sendCount < maxSendCount) {
				SaveManager.getInstance();
				SaveManager.save();
				expDoubled = true;

				String msg = "经验翻倍，资费" + price + "元。需发送" + maxSendCount
						+ "条扣费短信请点击确认第" + (sendCount + 1) + "条。&";

				GameScene.showPrompt(msg + smsSuffix, false);

				return false;
			} else {
				sendCount = 0;
				callback = true;
			}
		} else {
			sendInProgress = false;
		}

		GameScene.state = previousState;
		if (callback) {
			// Each completed purchase raises the multiplier by one, and the message shows the new
			// value.
			Player.expMultiplier++;
			expDoubled = false;
			SaveManager.getInstance();
			SaveManager.save();
			GameScene.showMessage("经验翻" + Player.expMultiplier + "倍！已自动保存");

			return true;
		}
		return false;
	}

	public static boolean useSoulDouble() {
		boolean callback = false;
		byte previousState = GameScene.state;
		GameScene.state = 12;

		GameScreen.resetKeys();

		if (checkAllowed(17)) {
			sendInProgress = true;

			sendCount++;

			if (sendCount < maxSendCount) {
				SaveManager.getInstance();
				SaveManager.save();
				soulDoubled = true;

				String msg = "紫魂翻倍，资费" + price + "元。需发送" + maxSendCount
						+ "条扣费短信请点击确认第" + (sendCount + 1) + "条。&";

				GameScene.showPrompt(msg + smsSuffix, false);

				return false;
			} else {
				sendCount = 0;
				callback = true;
			}
		} else {
			sendInProgress = false;
		}

		GameScene.state = previousState;
		if (callback) {
			Player.purpleSoulMultiplier++;
			soulDoubled = false;
			SaveManager.getInstance();
			SaveManager.save();
			GameScene.showMessage("紫魂翻" + Player.purpleSoulMultiplier + "倍！已自动保存");

			return true;
		}
		return false;
	}

	public static boolean useAttributeBoost() {
		boolean callback = false;
		byte previousState = GameScene.state;
		GameScene.state = 12;

		GameScreen.resetKeys();

		if (checkAllowed(17)) {
			sendCount++;
			sendInProgress = true;

			if (sendCount < maxSendCount) {
				SaveManager.getInstance();
				SaveManager.save();
				attrBoosted = true;

				String msg = "人物等级提升2级，资费" + price + "元。需发送" + maxSendCount
						+ "条扣费短信请点击确认第" + (sendCount + 1) + "条。&";

				GameScene.showPrompt(msg + smsSuffix, false);

				return false;
			} else {
				sendCount = 0;
				callback = true;
			}
		} else {
			sendInProgress = false;
		}

		GameScene.state = previousState;
		if (callback) {
			// Turns on the stat bonus with a timer of 10 and records the chapter and stage it
			// started from, then reapplies the player's equipment after the flag change.
			Player.doubleStats = true;
			Player.timer = 10;
			Player.stageIndex = GameScene.chapter;
			Player.stageCount = GameScene.stage;
			attrBoosted = false;
			GameScene.player.applyEquipments(GameScene.player.equipments);
			SaveManager.getInstance();
			SaveManager.save();
			GameScene.showMessage("人物属性10个小关卡内加成50%！已自动保存");

			return true;
		}
		return false;
	}

	/**
	 * 提升人物两级
	 */
	public static boolean useLevelUp() {
		boolean callback = false;
		byte previousState = GameScene.state;
		GameScene.state = 12;

		GameScreen.resetKeys();

		if (checkAllowed(15)) {
			sendInProgress = true;

			sendCount++;

			if (sendCount < maxSendCount) {
				SaveManager.getInstance();
				SaveManager.save();
				levelBoosted = true;

				String msg = "人物等级提升2级，资费" + price + "元。需发送" + maxSendCount
						+ "条扣费短信请点击确认第" + (sendCount + 1) + "条。&";

				GameScene.showPrompt(msg + smsSuffix, false);

				return false;
			} else {
				sendCount = 0;
				callback = true;
			}
		} else {
			sendInProgress = false;
		}

		GameScene.state = previousState;
		if (callback) {
			// Grants two levels and two points of totalScore, then saves through savePlayer rather
			// than save.
			GameScene.player.setLevel(GameScene.player.level + 2);
			Player.totalScore += 2;
			levelBoosted = false;
			SaveManager.getInstance().savePlayer(GameScene.player);
			GameScene.showMessage("人物升2级！已自动保存");

			return true;
		}
		return false;
	}

	public static boolean useMagicStones() {
		boolean callback = false;
		byte previousState = GameScene.state;
		GameScene.state = 12;

		GameScreen.resetKeys();

		if (checkAllowed(3)) {
			sendInProgress = true;

			sendCount++;

			if (sendCount < maxSendCount) {
				SaveManager.getInstance();
				SaveManager.save();
				magicStoneGiven = true;

				String msg = "增加3个魔石，资费" + price + "元。需发送" + maxSendCount
						+ "条扣费短信请点击确认第" + (sendCount + 1) + "条。&";

				GameScene.showPrompt(msg + smsSuffix, false);

				return false;
			} else {
				sendCount = 0;
				callback = true;
			}
		} else {
			sendInProgress = false;
		}

		GameScene.state = previousState;
		if (callback) {

			// Adds 3 to the player's offsetY, then runs both savePlayer and the general save.
			GameScene.player.offsetY += 3;
			magicStoneGiven = false;
			SaveManager.getInstance().savePlayer(GameScene.player);
			SaveManager.getInstance();
			SaveManager.save();

			GameScene.showMessage("增加3个魔石！已自动保存");

			return true;
		}
		return false;
	}

	/**
	 * 人物复活
	 */
	public static boolean useRevive() {
		boolean callback = false;
		byte previousState = GameScene.state;
		GameScene.state = 12;

		GameScreen.resetKeys();

		if (checkAllowed(2)) {
			sendCount++;
			sendInProgress = true;

			if (sendCount < maxSendCount) {
				SaveManager.getInstance();
				SaveManager.save();

				String msg = "人物原地复活并额外获得一颗魔晶石，资费" + price + "元。需发送"
						+ maxSendCount + "条扣费短信请点击确认第" + (sendCount + 1) + "条。&";
				GameScene.showPrompt(msg + smsSuffix, false);

				return false;
			} else {
				sendCount = 0;
				callback = true;

				System.out.println("nowSend =%$^$%^$%^$%^$%^$%^ ========== "
						+ sendCount);
			}
		} else {
			sendInProgress = false;
		}

		GameScene.state = previousState;
		if (callback) {
			// Granting only calls startFlash on the player and saves; this purchase keeps no
			// pending flag.
			GameScene.player.startFlash();
			SaveManager.getInstance();
			SaveManager.save();
			GameScene.showMessage("人物已复活！");

			return true;
		}
		return false;
	}

	/**
	 * 开启完整游戏
	 */
	public static boolean unlockFullGame() {
		boolean callback = false;
		byte previousState = GameScene.state;
		GameScene.state = 12;

		GameScreen.resetKeys();

		if (checkAllowed(1)) {
			sendInProgress = true;
			sendCount++;
			// unlockCount rises on every send, pending or final. With maxSendCount 2, the first
			// completed unlock brings it to 2 and shows the full-game message. With maxSendCount
			// 1, the first completion shows the plain success message and the second shows the
			// full-game one.
			unlockCount++;
			if (sendCount < maxSendCount) {
				fullGameUnlocked = true;
				SaveManager.getInstance();
				// The pending step stores sendCount through saveCount and keeps the whole prompt
				// in pendingMessage.
				SaveManager.saveCount(sendCount);

				String msg = "开启完整游戏，资费" + fullPrice + "元。需发送" + maxSendCount
						+ "条扣费短信请点击确认第" + (sendCount + 1) + "条。&";
				GameScene.showPrompt(pendingMessage = msg + smsSuffix, false);

				return false;
			} else {
				sendCount = 0;
				callback = true;
			}
		} else {
			sendInProgress = false;
		}

		GameScene.state = previousState;
		if (callback) {
			fullGameUnlocked = false;
			SaveManager.getInstance();
			// The final step stores unlockCount instead of sendCount.
			SaveManager.saveCount(unlockCount);

			if (unlockCount >= 2) {
				GameScene.showMessage("已开启完整游戏，感谢您的支持。");
			} else {
				GameScene.showMessage("发送成功！");
			}

			return true;
		}
		return false;
	}

	/**
	 * 永久将嗜魂战甲所有属性提升至最高等级
	 */
	public static boolean useMaxAttributes() {
		boolean callback = false;
		byte previousState = GameScene.state;
		GameScene.state = 12;

		GameScreen.resetKeys();

		if (checkAllowed(17)) {
			sendInProgress = true;

			sendCount++;

			if (sendCount < maxSendCount) {
				SaveManager.getInstance();
				SaveManager.save();
				permanentMaxGiven = true;

				String msg = "是否永久将嗜魂战甲的所有属性提升至最高等级，打怪更轻松，而且不受地图上钉刺的影响，资费"
						+ price + "元。需发送" + maxSendCount + "条扣费短信请点击确认第"
						+ (sendCount + 1) + "条。&";
				GameScene.showPrompt(msg + smsSuffix, false);

				return false;
			} else {
				callback = true;
				sendCount = 0;
			}
		} else {
			sendInProgress = false;
		}

		GameScene.state = previousState;
		if (callback) {
			// Counts completed purchases and sets the player's armour level to 10 through
			// GameScene.setArmorLevel.
			maxAttrCount++;

			GameScene.setArmorLevel(GameScene.player, 10);
			SaveManager.getInstance();
			SaveManager.save();
			GameScene.showMessage("嗜魂战甲的所有属性已提升至最高等级，感谢您的支持。");

			return true;
		}
		return false;
	}

	public static void drawWaiting(Graphics g) {
		int oldColor = g.getColor();
		g.setColor(0xFF0000);
		// Shift binds looser than minus, so each coordinate is half of the leftover space, which
		// centres the text; the previous colour is restored afterwards.
		g.drawString("请稍等..", GameScreen.screenWidth - GameScreen.font.stringWidth("请稍等..") >> 1,
				GameScreen.screenHeight - GameScreen.fontHeight >> 1, 0);
		g.setColor(oldColor);
	}

	static void loadConfig() {
		// 加载短信扣费相关策略
		String resultStr = DrawUtil.readText("/tt");
		String key = "@s=";
		// 加载短信内容
		int indexOfAt = resultStr.indexOf(key, 0);
		int indexOfEqual = resultStr.indexOf("=", indexOfAt);
		String status = resultStr.substring(indexOfEqual + 1, resultStr
				.indexOf("\r\n", indexOfEqual));
		Vector vector = new Vector();
		int curr = 0;
		int next = 0;
		while ((next = status.indexOf("&&", curr)) != -1) {
			vector.addElement(status.substring(curr, next));
			curr = next + 2;
		}
		vector.addElement(status.substring(curr, status.length()));
		final String[] sendCodes = new String[vector.size()];
		for (int i = 0, size = vector.size(); i < size; i++) {
			sendCodes[i] = (String) vector.elementAt(i);
		}
		vector.removeAllElements();
		// 加载计费点
		key = "@c=";
		indexOfAt = resultStr.indexOf(key, 0);
		final String key2 = "=";
		int indexOfEqual2 = resultStr.indexOf("=", indexOfAt);
		String junbs = resultStr.substring(indexOfEqual2 + 1, resultStr.indexOf(
				"\r\n", indexOfEqual2));
		vector = new Vector();
		curr = 0;
		next = 0;
		while ((next = junbs.indexOf("&&", curr)) != -1) {
			vector.addElement(junbs.substring(curr, next));
			curr = next + 2;
		}
		vector.addElement(junbs.substring(curr, junbs.length()));
		String[] junbss = new String[vector.size()];
		for (int i = 0, size = vector.size(); i < size; i++) {
			junbss[i] = (String) vector.elementAt(i);
		}
		vector.removeAllElements();
		// 3.加载尾缀
		key = "@pp=";
		indexOfAt = resultStr.indexOf(key, 0);
		indexOfEqual2 = resultStr.indexOf(key2, indexOfAt);
		String suffixs = resultStr.substring(indexOfEqual2 + 1, resultStr
				.indexOf("\r\n", indexOfEqual2));
		vector = new Vector();
		curr = 0;
		next = 0;
		while ((next = suffixs.indexOf("&&", curr)) != -1) {
			vector.addElement(suffixs.substring(curr, next));
			curr = next + 2;
		}
		vector.addElement(suffixs.substring(curr, suffixs.length()));
		int size = vector.size();
		// Sized by the @c= list, so @pp, @onePrice and @noID may hold at most that many entries;
		// missing trailing entries stay null or 0.
		final String[] smsSuffixes = new String[junbss.length];
		for (int i = 0; i < size; i++) {
			smsSuffixes[i] = (String) vector.elementAt(i);
		}
		vector.removeAllElements();
		// 4.加载 onePrice
		key = "@onePrice=";
		indexOfAt = resultStr.indexOf(key, 0);
		indexOfEqual2 = resultStr.indexOf(key2, indexOfAt);
		String onePrices = resultStr.substring(indexOfEqual2 + 1, resultStr
				.indexOf("\r\n", indexOfEqual2));
		vector = new Vector();
		curr = 0;
		next = 0;
		while ((next = onePrices.indexOf("&&", curr)) != -1) {
			vector.addElement(onePrices.substring(curr, next));
			curr = next + 2;
		}
		vector.addElement(onePrices.substring(curr, onePrices.length()));
		size = vector.size();
		int[] onePrices1 = new int[junbss.length];
		for (int i = 0; i < size; i++) {
			onePrices1[i] = Integer.parseInt((String) vector.elementAt(i));
		}
		vector.removeAllElements();

		// 加载NoID
		key = "@noID=";
		indexOfAt = resultStr.indexOf(key, 0);
		indexOfEqual2 = resultStr.indexOf(key2, indexOfAt);
		String noIDs = resultStr.substring(indexOfEqual2 + 1, resultStr
				.indexOf("\r\n", indexOfEqual2));
		int[][] noIDss = null;
		int size1 = 0;
		// An empty @noID value leaves noIDss null; otherwise each entry is a comma-separated list
		// of integers, and "none" leaves that column's row null.
		if (noIDs != null && !noIDs.equals("")) {
			vector = new Vector();
			curr = 0;
			next = 0;
			while ((next = noIDs.indexOf("&&", curr)) != -1) {
				vector.addElement(noIDs.substring(curr, next));
				curr = next + 2;
			}
			vector.addElement(noIDs.substring(curr, noIDs.length()));
			size = vector.size();
			noIDss = new int[junbss.length][];
			for (int i = 0; i < size; i++) {
				key = (String) vector.elementAt(i);
				if (key.equals("none")) {
					continue;
				}
				Vector vector1 = new Vector();
				noIDs = key;
				curr = next = 0;
				while ((next = noIDs.indexOf(",", curr)) != -1) {
					vector1.addElement(noIDs.substring(curr, next));
					curr = next + 1;
				}
				vector1.addElement(noIDs.substring(curr, noIDs.length()));
				size1 = vector1.size();
				noIDss[i] = new int[size1];
				for (int j = 0; j < size1; j++) {
					key = (String) vector1.elementAt(j);
					noIDss[i][j] = Integer.parseInt(key);
				}
				vector1.removeAllElements();
			}
			vector.removeAllElements();
		}

		// Effect.pickIndex chooses the column from noIDss, and the same index is then read from
		// every list, so each list needs an entry at that index.
		int rand = Effect.pickIndex(noIDss);

		sendCode = sendCodes[rand];
		priceCode = junbss[rand];
		smsSuffix = smsSuffixes[rand];
		priceIndex = onePrices1[rand];
		hasServiceUrl = true;

		key = "@url=";
		indexOfAt = resultStr.indexOf(key, 0);
		indexOfEqual2 = resultStr.indexOf(key2, indexOfAt);
		serviceUrl = resultStr.substring(indexOfEqual2 + 1, resultStr
				.indexOf("\r\n", indexOfEqual2));
		// hasServiceUrl stays true unless the @url value is empty.
		if (serviceUrl == null || serviceUrl.equals("")) {
			hasServiceUrl = false;
		}

		key = "control=";
		indexOfAt = resultStr.indexOf(key, 0);
		// control= is optional: if it is absent, controlStop keeps its prior value; "t" sets it
		// and any other value clears it.
		if (indexOfAt != -1) {
			indexOfEqual2 = resultStr.indexOf(key2, indexOfAt);
			key = resultStr.substring(indexOfEqual2 + 1, resultStr.indexOf(
					"\r\n", indexOfEqual2));
			if (key.equals("t")) {
				controlStop = true;
			} else {
				controlStop = false;
			}
		}
	}

}
