/*
 * Translates physical key codes into logical ones for the current screen rotation, and fills the
 * key-code settings in SettingsStore from a keymap given either as text or as a file path. Both
 * loaders look up the same fixed set of names through a StringTable. Each value becomes an int
 * through parseKeyCode, so a missing or non-numeric entry becomes -99999. The four public layout
 * fields are shared sizes, and MainCanvas overwrites them when it is built.
 */
package unnamed;

public final class KeyMapper {
	/**
	 * Default margin; MainCanvas raises it to 12 when the device reports pointer events.
	 */
	public static int touchMargin = 8;

	/**
	 * Divisor for rowHeight, which MainCanvas computes as listHeight / rowCount, so it must not be
	 * 0.
	 */
	public static int rowCount = 2;

	/**
	 * Recomputed by MainCanvas as the logical screen height minus 50 (two 20-pixel bars plus 10);
	 * a 320-pixel-high screen gives 270.
	 */
	public static int listHeight = 50;

	/**
	 * Recomputed by MainCanvas as listHeight / rowCount; 270 with 2 rows gives 135.
	 */
	public static int rowHeight = 10;

	/**
	 * With includeExtra false only the four direction keys are rotated; numeric-pad keys pass
	 * through unchanged.
	 */
	public static final int translateKey(int inKey) {
		return translateKey(inKey, false);
	}

	/**
	 * Maps a physical key to the logical key for the current screen rotation. screenRotation 1 and 3
	 * are quarter turns in opposite directions, 2 is a half turn, and any other mode returns the
	 * key unchanged. With includeExtra the numeric-pad keys 2, 4, 6, 8 follow the same rotation as
	 * up, left, right, down.
	 */
	public static final int translateKey(int inKey, boolean includeExtra) {
		// The checks run in order, so if two settings hold the same code the earlier branch wins,
		// for instance when two entries were missing from the keymap and both became -99999. A key
		// that matches none of them keeps its own code.
		int result = inKey;
		switch (SettingsStore.screenRotation) {
		case 1:
			if (inKey == SettingsStore.keyUp) {
				result = SettingsStore.keyLeft;
			} else if (inKey == SettingsStore.keyDown) {
				result = SettingsStore.keyRight;
			} else if (inKey == SettingsStore.keyLeft) {
				result = SettingsStore.keyDown;
			} else if (inKey == SettingsStore.keyRight) {
				result = SettingsStore.keyUp;
			} else if (includeExtra) {
				// Example for a quarter turn: key2 becomes key4 and key4 becomes key8, matching
				// how up becomes left and left becomes down above.
				if (inKey == SettingsStore.key2) {
					result = SettingsStore.key4;
				} else if (inKey == SettingsStore.key8) {
					result = SettingsStore.key6;
				} else if (inKey == SettingsStore.key4) {
					result = SettingsStore.key8;
				} else if (inKey == SettingsStore.key6) {
					result = SettingsStore.key2;
				}
			}
			break;
		case 2:
			if (inKey == SettingsStore.keyUp) {
				result = SettingsStore.keyDown;
			} else if (inKey == SettingsStore.keyDown) {
				result = SettingsStore.keyUp;
			} else if (inKey == SettingsStore.keyLeft) {
				result = SettingsStore.keyRight;
			} else if (inKey == SettingsStore.keyRight) {
				result = SettingsStore.keyLeft;
			} else if (includeExtra) {
				if (inKey == SettingsStore.key2) {
					result = SettingsStore.key8;
				} else if (inKey == SettingsStore.key8) {
					result = SettingsStore.key2;
				} else if (inKey == SettingsStore.key4) {
					result = SettingsStore.key6;
				} else if (inKey == SettingsStore.key6) {
					result = SettingsStore.key4;
				}
			}
			break;
		case 3:
			if (inKey == SettingsStore.keyUp) {
				result = SettingsStore.keyRight;
			} else if (inKey == SettingsStore.keyDown) {
				result = SettingsStore.keyLeft;
			} else if (inKey == SettingsStore.keyLeft) {
				result = SettingsStore.keyUp;
			} else if (inKey == SettingsStore.keyRight) {
				result = SettingsStore.keyDown;
			} else if (includeExtra) {
				if (inKey == SettingsStore.key2) {
					result = SettingsStore.key6;
				} else if (inKey == SettingsStore.key8) {
					result = SettingsStore.key4;
				} else if (inKey == SettingsStore.key4) {
					result = SettingsStore.key2;
				} else if (inKey == SettingsStore.key6) {
					result = SettingsStore.key8;
				}
			}
			break;
		}
		return result;
	}

	/**
	 * The table is created with no path and gets its entries from setContent. Every setting is
	 * overwritten, so an entry absent from the text sets that key to -99999 rather than keeping
	 * its old value. An exception stops the assignments where it occurs, leaves the earlier
	 * settings updated and the later ones unchanged, and is only printed.
	 */
	public static final void loadKeyMapFromString(String keymapData) {
		try {
			StringTable map = new StringTable(null);
			map.setContent(keymapData);
			SettingsStore.keyRelease = parseKeyCode(map.get("VKEY_RELEASE"));
			SettingsStore.keyNone = parseKeyCode(map.get("VKEY_NONE"));
			SettingsStore.keyUp = parseKeyCode(map.get("VKEY_UP"));
			SettingsStore.keyDown = parseKeyCode(map.get("VKEY_DOWN"));
			SettingsStore.keyLeft = parseKeyCode(map.get("VKEY_LEFT"));
			SettingsStore.keyRight = parseKeyCode(map.get("VKEY_RIGHT"));
			SettingsStore.keyFire = parseKeyCode(map.get("VKEY_FIRE"));
			SettingsStore.keySoftLeft = parseKeyCode(map.get("VKEY_LSOFT"));
			SettingsStore.keySoftRight = parseKeyCode(map.get("VKEY_RSOFT"));
			SettingsStore.keyReturn = parseKeyCode(map.get("VKEY_RETURN"));
			SettingsStore.keyDelete = parseKeyCode(map.get("VKEY_DELETE"));
			SettingsStore.key0 = parseKeyCode(map.get("VKEY_NUM0"));
			SettingsStore.key1 = parseKeyCode(map.get("VKEY_NUM1"));
			SettingsStore.key2 = parseKeyCode(map.get("VKEY_NUM2"));
			SettingsStore.key3 = parseKeyCode(map.get("VKEY_NUM3"));
			SettingsStore.key4 = parseKeyCode(map.get("VKEY_NUM4"));
			SettingsStore.key5 = parseKeyCode(map.get("VKEY_NUM5"));
			SettingsStore.key6 = parseKeyCode(map.get("VKEY_NUM6"));
			SettingsStore.key7 = parseKeyCode(map.get("VKEY_NUM7"));
			SettingsStore.key8 = parseKeyCode(map.get("VKEY_NUM8"));
			SettingsStore.key9 = parseKeyCode(map.get("VKEY_NUM9"));
			SettingsStore.keyStar = parseKeyCode(map.get("VKEY_STAR"));
			SettingsStore.keyHash = parseKeyCode(map.get("VKEY_POUND"));
			SettingsStore.keyCustomA = parseKeyCode(map.get("VKEY_USER1"));
			SettingsStore.keyCustomB = parseKeyCode(map.get("VKEY_USER2"));
			SettingsStore.keyCustomC = parseKeyCode(map.get("VKEY_USER3"));
			SettingsStore.keyCustomD = parseKeyCode(map.get("VKEY_USER4"));
			SettingsStore.keyCustomE = parseKeyCode(map.get("VKEY_USER5"));
			SettingsStore.keyCustomF = parseKeyCode(map.get("VKEY_USER6"));
			map.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs the same assignments as loadKeyMapFromString, but the table reads its entries from
	 * mapPath. When a key name is added, both lists of names need it to stay in step.
	 */
	public static final void loadKeyMap(String mapPath) {
		try {
			StringTable map = new StringTable(mapPath);
			SettingsStore.keyRelease = parseKeyCode(map.get("VKEY_RELEASE"));
			SettingsStore.keyNone = parseKeyCode(map.get("VKEY_NONE"));
			SettingsStore.keyUp = parseKeyCode(map.get("VKEY_UP"));
			SettingsStore.keyDown = parseKeyCode(map.get("VKEY_DOWN"));
			SettingsStore.keyLeft = parseKeyCode(map.get("VKEY_LEFT"));
			SettingsStore.keyRight = parseKeyCode(map.get("VKEY_RIGHT"));
			SettingsStore.keyFire = parseKeyCode(map.get("VKEY_FIRE"));
			SettingsStore.keySoftLeft = parseKeyCode(map.get("VKEY_LSOFT"));
			SettingsStore.keySoftRight = parseKeyCode(map.get("VKEY_RSOFT"));
			SettingsStore.keyReturn = parseKeyCode(map.get("VKEY_RETURN"));
			SettingsStore.keyDelete = parseKeyCode(map.get("VKEY_DELETE"));
			SettingsStore.key0 = parseKeyCode(map.get("VKEY_NUM0"));
			SettingsStore.key1 = parseKeyCode(map.get("VKEY_NUM1"));
			SettingsStore.key2 = parseKeyCode(map.get("VKEY_NUM2"));
			SettingsStore.key3 = parseKeyCode(map.get("VKEY_NUM3"));
			SettingsStore.key4 = parseKeyCode(map.get("VKEY_NUM4"));
			SettingsStore.key5 = parseKeyCode(map.get("VKEY_NUM5"));
			SettingsStore.key6 = parseKeyCode(map.get("VKEY_NUM6"));
			SettingsStore.key7 = parseKeyCode(map.get("VKEY_NUM7"));
			SettingsStore.key8 = parseKeyCode(map.get("VKEY_NUM8"));
			SettingsStore.key9 = parseKeyCode(map.get("VKEY_NUM9"));
			SettingsStore.keyStar = parseKeyCode(map.get("VKEY_STAR"));
			SettingsStore.keyHash = parseKeyCode(map.get("VKEY_POUND"));
			SettingsStore.keyCustomA = parseKeyCode(map.get("VKEY_USER1"));
			SettingsStore.keyCustomB = parseKeyCode(map.get("VKEY_USER2"));
			SettingsStore.keyCustomC = parseKeyCode(map.get("VKEY_USER3"));
			SettingsStore.keyCustomD = parseKeyCode(map.get("VKEY_USER4"));
			SettingsStore.keyCustomE = parseKeyCode(map.get("VKEY_USER5"));
			SettingsStore.keyCustomF = parseKeyCode(map.get("VKEY_USER6"));
			map.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the decimal int held in keyName, or -99999 when keyName is null or cannot be parsed:
	 * "-6" gives -6 and "abc" gives -99999.
	 */
	private static int parseKeyCode(String keyName) {
		if (keyName == null) {
			return -99999;
		}
		try {
			return Integer.parseInt(keyName);
		} catch (Exception ex) {
		}
		return -99999;
	}
}
