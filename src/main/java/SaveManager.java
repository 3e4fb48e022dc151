/*
 * Keeps saves in one RMS record store named gameName, with three fixed records: hero, progress and
 * a one-byte count. Each read or write opens the store, pads it with empty records until ids 1 to
 * 3 exist, does a single get or set, and closes it again. Fields are written with DataOutputStream
 * in a fixed order that load reads back in the same order, so both sides must change together.
 * load runs once, from the first getInstance, and writes straight into GameScene, Player and
 * GameScene.player, so hero data is applied only if the player already exists at that point.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 存档：以 gameName 命名的记录库。记录 1 为英雄，记录 2 为进度，记录 3 为开启完整游戏的次数。
 * 第一次取实例时读出已有的存档。
 */
public final class SaveManager {
	/**
	 * Used as the record store name by open, so it has to be set before the first save or load.
	 */
	public static String gameName;
	static SaveManager instance;

	private static final int PLAYER = 1;
	private static final int PROGRESS = 2;
	private static final int COUNT = 3;

	public static void setGameName(String name) {
		gameName = name;
	}

	public static SaveManager getInstance() {
		if (instance == null) {
			instance = new SaveManager();
			instance.load();
		}
		return instance;
	}

	/**
	 * 保存英雄和进度
	 */
	public static void save() {
		// The first call also runs getInstance, which loads the stored data before the hero record
		// is rewritten.
		getInstance().savePlayer(GameScene.player);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(GameScene.chapter);
			out.writeInt(GameScene.stage);
			out.writeUTF(GameScene.removedItemLabel);
			out.writeInt(Player.expMultiplier);
			out.writeInt(Player.purpleSoulMultiplier);
			out.writeBoolean(Player.doubleStats);
			out.writeInt(Player.timer);
			out.writeInt(Player.stageIndex);
			out.writeInt(Player.stageCount);
			// The progress record is written only after every field has been serialized; an
			// IOException leaves the old record in place.
			write(PROGRESS, bytes.toByteArray());
		} catch (IOException e) {
			DrawUtil.log("save", e.toString());
		}
	}

	/**
	 * 保存英雄的等级、经验、魂、魔石和每件装备各属性的强化等级与技能等级
	 */
	public final void savePlayer(Player p) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(p.level);
			out.writeInt(p.curExp);
			out.writeInt(p.purpleSoulTotal);
			out.writeInt(p.offsetY);
			// The record is a 16-byte header of four ints, then 5 bytes (an int and a byte) per
			// attribute, walked in equipment order and then attribute order.
			for (int i = 0; i < p.equipments.size(); i++) {
				Item2 item = (Item2) p.equipments.elementAt(i);
				for (int j = 0; j < item.attributes.size(); j++) {
					ScoreItem attr = (ScoreItem) item.attributes.elementAt(j);
					out.writeInt(attr.bonus);
					out.writeByte(attr.level);
				}
			}
			write(PLAYER, bytes.toByteArray());
		} catch (IOException e) {
			DrawUtil.log("savePlayer", e.toString());
		}
	}

	public static void saveCount(byte count) {
		write(COUNT, new byte[]{count});
	}

	private void load() {
		try {
			byte[] data = read(PROGRESS);
			// An empty record means nothing has been saved yet, so the static fields keep their
			// current values.
			if (data.length > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				GameScene.chapter = in.readInt();
				GameScene.stage = in.readInt();
				GameScene.removedItemLabel = in.readUTF();
				Player.expMultiplier = in.readInt();
				Player.purpleSoulMultiplier = in.readInt();
				Player.doubleStats = in.readBoolean();
				Player.timer = in.readInt();
				Player.stageIndex = in.readInt();
				Player.stageCount = in.readInt();
			}
			data = read(PLAYER);
			Player p = GameScene.player;
			// With no player yet, the hero record is skipped on this one load; getInstance does
			// not run load again.
			if (data.length > 0 && p != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int level = in.readInt();
				int exp = in.readInt();
				int souls = in.readInt();
				int stones = in.readInt();
				// Values are read back into the player's current equipment in place, so the item
				// and attribute counts must match those at save time; a shorter record ends in an
				// EOFException, which is caught and logged, and attributes already read stay
				// overwritten.
				for (int i = 0; i < p.equipments.size(); i++) {
					Item2 item = (Item2) p.equipments.elementAt(i);
					for (int j = 0; j < item.attributes.size(); j++) {
						ScoreItem attr = (ScoreItem) item.attributes.elementAt(j);
						attr.bonus = in.readInt();
						attr.level = in.readByte();
					}
				}
				// curExp, souls and stones are assigned after setLevel, so whatever setLevel sets
				// for them is replaced by the saved values.
				p.setLevel(level);
				p.curExp = exp;
				p.purpleSoulTotal = souls;
				p.offsetY = stones;
			}
		} catch (IOException e) {
			DrawUtil.log("load", e.toString());
		}
		// Read outside the try because read catches its own errors and returns an empty array.
		byte[] count = read(COUNT);
		if (count.length > 0) {
			SpecialEffects.unlockCount = count[0];
		}
	}

	private static RecordStore open() throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(gameName, true);
		// A new store receives three empty records, so ids 1, 2 and 3 all exist before setRecord
		// or getRecord uses them.
		while (store.getNumRecords() < COUNT) {
			store.addRecord(new byte[0], 0, 0);
		}
		return store;
	}

	private static void write(int id, byte[] data) {
		try {
			RecordStore store = open();
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			DrawUtil.log("save", e.toString());
		}
	}

	private static byte[] read(int id) {
		try {
			RecordStore store = open();
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			// getRecord gives null for a record of zero length; mapping it to an empty array lets
			// callers test only the length.
			return data == null ? new byte[0] : data;
		} catch (RecordStoreException e) {
			DrawUtil.log("load", e.toString());
			return new byte[0];
		}
	}
}
