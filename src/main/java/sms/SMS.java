/*
 * Swing window with a phone field, a content field and a send button placed at fixed pixel
 * positions. Each component is created lazily by its getter, and initialize pulls them all in once
 * through getJContentPane. Pressing the button runs Send, which builds a PDU from fixed test
 * values with PDU.smsEncode and writes AT commands to a SerialBean opened on port 3.
 */
package sms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import dalnerio.util.FF;

public class SMS extends JFrame {

	private JPanel jContentPane = null;

	private JTextField sle_tel = null;

	private JTextField sle_content = null;

	private JLabel jLabel2 = null;

	private JLabel jLabel1 = null;

	private JButton jb_send = null;

	/**
	 * This method initializes sle_tel	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getSle_tel() {
		// Created only on the first call, so later calls return the same field instead of a new
		// one.
		if (sle_tel == null) {
			sle_tel = new JTextField();
			sle_tel.setPreferredSize(new java.awt.Dimension(220,25));
			sle_tel.setBounds(61, 17, 220, 25);
		}
		return sle_tel;
	}

	/**
	 * This method initializes sle_content	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getSle_content() {
		if (sle_content == null) {
			sle_content = new JTextField();
			sle_content.setPreferredSize(new java.awt.Dimension(220,19));
			sle_content.setBounds(62, 51, 220, 19);
		}
		return sle_content;
	}

	/**
	 * This method initializes jb_send	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJb_send() {
		if (jb_send == null) {
			jb_send = new JButton();
			jb_send.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 12));
			jb_send.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					Send();
				}
			});
			jb_send.setText("发送");
			jb_send.setPreferredSize(new java.awt.Dimension(64,21));
			jb_send.setBounds(214, 98, 64, 21);
		}
		return jb_send;
	}

	
	public void Send(){
		try{
			String phone = "13500001234";
			
			String s = "测试abcde12345,.，。";
			String t = PDU.smsEncode("13800571500",phone,s);
			int port =3;
			SerialBean SB = new SerialBean(port);
			SB.Initialize();
			// Each command is terminated with character 13 (carriage return) so the modem treats
			// it as a complete line.
			SB.WritePort("AT"+(char)13);
			// n counts characters from the "11000D91" run to the end, which includes the single
			// trailing terminator character; integer halving drops it. With the values above there
			// are 94 hex digits plus 1 character, 95 in all, so n is 47 bytes.
			int n = t.length()-t.toUpperCase().indexOf("11000D91");
			n = n/2;
			
			Thread.sleep(100);
			FF.log(n);
			SB.WritePort("AT+CMGS="+n+(char)13);
			FF.log(SB.ReadPort(4));		
			
			Thread.sleep(100);
			FF.log(t);
			// Any exception, including one from port setup, leaves Send without notice, skipping
			// the remaining steps.
			SB.ClosePort();
		}catch(Exception e){}
	
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		SMS sms = new SMS();
		// Builds and shows the frame directly from the main thread.
		sms.setVisible(true);
	}

	/**
	 * This is the default constructor
	 */
	public SMS() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(317, 210);
		this.setTitle("JFrame");
		// Closing the window ends the whole JVM.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// With a null layout, components appear only where setBounds puts them; the preferred
			// sizes set beside them do not affect placement.
			jContentPane.setLayout(null);
			jContentPane.add(getSle_tel());
			jContentPane.add(getSle_content());
			jContentPane.add(getJb_send());
			jContentPane.add(getJLabel1());
			jContentPane.add(getJLabel2());
		}
		return jContentPane;
	}

	/**
	 * This method initializes jLabel1	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabel1() {
		if (jLabel1 == null) {
			jLabel1 = new JLabel();
			jLabel1.setText("内容");
			jLabel1.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 12));
			jLabel1.setPreferredSize(new java.awt.Dimension(33,15));
			jLabel1.setBounds(15, 53, 33, 15);
		}
		return jLabel1;
	}

	/**
	 * This method initializes jLabel2	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabel2() {
		if (jLabel2 == null) {
			jLabel2 = new JLabel();
			jLabel2.setText("接收人");
			jLabel2.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 12));
			jLabel2.setPreferredSize(new java.awt.Dimension(45,15));
			jLabel2.setBounds(9, 24, 45, 15);
		}
		return jLabel2;
	}
}
