package dalnerio.flow.applet;

/**
 * 表单与服务端共用的延迟执行，行为同 excel.core.impl.DelayRun。
 */
public class DelayRun extends excel.core.impl.DelayRun {
}
