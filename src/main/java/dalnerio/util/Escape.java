package dalnerio.util;

/** 浏览器 escape()/unescape() 格式的编解码，见 jun.db.util.Escape。 */
public class Escape extends jun.db.util.Escape {
}
