/*
 * Stand-in for JMF's VFWAuto, the Video-for-Windows capture-device probe that JMF's own JMFInit
 * runs by name when JMF is set up on a machine: it found the cameras and entered them in JMF's
 * registry. There is no camera here: it enters one plain capture device, the stand-in
 * com.sun.media.protocol.vfw.DataSource (locator vfw://0), under the name the camera applet
 * dalnerio.jmf.MainFrame asks for.
 *
 *   java JMFInit      (with this class and a writable directory for jmf.properties first on the class path)
 */
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.MediaLocator;

public class VFWAuto {

	public static final String DEVICE = "vfw:Microsoft WDM Image Capture (Win32):0";

	public VFWAuto() throws java.io.IOException {
		CaptureDeviceManager.removeDevice(CaptureDeviceManager.getDevice(DEVICE));
		CaptureDeviceManager.addDevice(new CaptureDeviceInfo(DEVICE, new MediaLocator("vfw://0"),
				com.sun.media.protocol.vfw.DataSource.FORMATS));
		CaptureDeviceManager.commit();
	}
}
