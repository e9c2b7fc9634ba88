/*
 * Takes the sheet's GUID and the control's name; true means the control is enabled.
 */
package dalnerio.flow.applet;

/**
 * 判断某工作表上的某控件在当前状态下是否可用。
 */
public interface BrickisEnable {
	public boolean brickIsEnabled(String sheetGuid, String brickName);
}
