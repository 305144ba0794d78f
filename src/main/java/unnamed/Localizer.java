package unnamed;

/*
 * 本地化字符串处理
 *
 */
public final class Localizer {
	private static StringTable primary;
	private static StringTable fallback = null;

	// 空的格式化参数
	private static final String[] emptyArgs = new String[0];

	/**
	 * Loads the table named by SettingsStore.languageFile from "/language/".
	 */
	private static void ensureLoaded() {
		primary = new StringTable("/language/"
				+ SettingsStore.languageFile);
	}

	/**
	 * 重新加载语言表
	 */
	public static void reloadLanguage() {
		primary = new StringTable("/language/"
				+ SettingsStore.languageFile);
	}

	/**
	 * 翻译一项本地化字符串
	 * @param key 本地化字符串
	 * @return 翻译后的字符串
	 */
	public static String translate(String key) {
		return translateWithArgs(key, null);
	}

	/**
	 * 翻译一项本地化字符串并进行格式化
	 * @param key 本地化字符串
	 * @param args 格式化参数
	 * @return 格式化后的字符串
	 */
	public static String translateWithArgs(String key, String[] args) {
		if (primary == null) {
			ensureLoaded();
		}

		if (args == null) {
			args = emptyArgs;
		}

		String result;
		// 首先从主语言文件中取
		if ((result = primary.format(key, args)) != null)
			return result;
		// 如果主语言文件找不到就从备用语言表取
		else if (fallback != null)
			result = fallback.format(key, args);

		if (result != null)
			return result;

		// When no table has the key, the key itself is used as the pattern, so "%1" placeholders
		// in the key are still filled in.
		result = key;
		// 如果找不到字符串，直接格式化输入参数后放入结果中返回
		for (int i = 1; i <= args.length; i++) {
			result = ColorUtil.replace(result, new StringBuffer("%").append(i)
					.toString(), args[i - 1]);
		}

		return result;
	}
}
