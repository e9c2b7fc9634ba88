package dalnerio.jmf;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Small helpers of the camera applet.
 */
public class Tools {
	/** Pauses the calling thread for ms milliseconds. */
	public static void Delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Shows an information message over the given component. */
	public static void ShowInfo(Component parent, String info) {
		JOptionPane.showMessageDialog(parent, info, "提示", JOptionPane.INFORMATION_MESSAGE);
	}
}
