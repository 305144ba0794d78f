package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/*
 * 用以处理根据本地化 key 得到国际化语言文字
 */
public final class StringTable {

    /**
     * 语言文本集合
     */
    private Hashtable entries = null;

    /**
     * 构造函数
     * @param resource 语言资源路径
     */
    public StringTable(String resource) {

        if (resource != null) {
            loadResource(resource);
        }

    }

    /**
     * 加载指定语言文本资源
     *
     * @param name 语言包名
     */
    private void loadResource(String name) {

        byte[] data = null;
        InputStream in = null;
        try {
            in = StringTable.class.getResourceAsStream(name);
            data = Util.readAll(in);
            in.close();
            String content = new String(data,"UTF-8");
            entries = parseEntries(content);
        } catch (Exception e) {
        }

    }
    
    public final void setContent(String content) {
        try {
            entries = parseEntries(content);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the value of an entry in the message database, or the key itself
     * if not found.
     *
     * @param key Entry key.
     */
    public final String get(String key) {

        String value;
        if (entries != null) {
            if ((value = (String) entries.get(key)) != null) {
                return value;
            }
        }

        return key;

    }

    /**
     * Returns and formats the value of an entry in the message database.
     * Parameteric placeholders of format %x are replaced with string
     * arguments.
     *
     * @param key Entry key.
     * @param args Array of optional format arguments (strings.)
     * @see Localizer#translateWithArgs
     */
    public final String format(String key, String[] args) {

        String value;
        if (entries != null) {
            if ((value = (String) entries.get(key)) != null) {
                /* Replace each occurence of '%x' in value with arg[x-1], where
                 * x is 1..n.  */
                for (int i = 1; i <= args.length; i++)
                    value = ColorUtil.replace(value,
                            new StringBuffer("%").append(i).toString(),
                            args[i - 1]);
                return value;
            }
        }

        return null;

    }

    /**
     * The content is parsed line by line as key=value pairs, and both sides are trimmed. Lines
     * that are blank, start with '#', or have no '=' are skipped. A later duplicate key overwrites
     * an earlier one.
     */
    private static Hashtable parseEntries(String content) throws Exception {
        // The hash maps the key to local language supplied texts.
        Hashtable hash = new Hashtable();
        int offset,delim;
        offset = 0;
        String line = null;
        try {
            while ((delim = content.indexOf("\n", offset)) > -1) {

                line = content.substring(offset, delim).trim();

                offset = delim + 1;

                // Filter blank lines and comments

                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }

                // Match equal sign (=)

                if ((delim = line.indexOf("=")) != -1) {
                    hash.put(line.substring(0, delim).trim(), line.substring(delim + 1).trim());
                }

            }

            // This handles the last line when it has no trailing newline.
            if ((line = content.substring(offset).trim()).length() > 0 && line.charAt(0) != '#' && (delim = line.indexOf("=")) > -1) {
                hash.put(line.substring(0, delim).trim(), line.substring(delim + 1).trim());
            }

        } catch (Exception e) {
            throw new Exception(e.toString() + "\n" + line);
        }

        return hash;
    }

    /**
     * Clears the message database.
     */
    public final void clear() {

        if (entries != null) {
            entries.clear();
        }

    }

}
