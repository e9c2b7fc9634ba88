package dalnerio.flow.applet;

/**
 * 表单中使用的脚本值转换，与 jun.db.core.RhinoTools 相同。
 */
public class RhinoTools extends jun.db.core.RhinoTools {
}
