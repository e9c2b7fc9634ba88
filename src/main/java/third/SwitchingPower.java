/*
 * Sends on and off commands to a networked switch module over TCP. switchingPowerOn and
 * switchingPowerOff parse a JSON parameter string, clamp the channel, build an eight-byte command
 * frame and pass it to switchingPower. switchingPower runs $switchingPower on a new single-thread
 * executor so the call can be abandoned after a timeout. $switchingPower connects, writes the
 * frame, half-closes output, reads until the peer closes, and returns a JSON string with success
 * and, on failure, the error message.
 */
package third;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * 通过TCP向开关模块发送通断指令
 */
public class SwitchingPower
{

	/**
	 * 把位于ip:port的机器上的channel路开启
	 * 
	 * @param in_param JSON参数：ip、port、timeout、channel
	 * @return 执行结果
	 */
	public static String switchingPowerOn(String in_param)
	{
		JSONObject js = new JSONObject(in_param);
		String ip = js.getString("ip", "");
		// The two-argument getters supply defaults for absent keys: port 80, a 3-second timeout
		// and channel 1.
		int port = js.getInt("port", 80);
		int timeout = js.getInt("timeout", 3);
		int channel = js.getInt("channel", 1);
		// Out-of-range channels fall back to 1 instead of failing, and channel 16 is then encoded
		// as 0.
		if (channel < 1 || channel > 16)
		{
			channel = 1;
		}
		if (channel == 16)
		{
			channel = 0;
		}
		// 指令帧以"#*"开头，以"*#"结尾
		byte b[] = new byte[8];
		b[0] = (byte) '#';
		b[1] = (byte) '*';
		// The channel becomes an offset from '0' here and from 'a' in b[5]: channel 3 gives '3'
		// and 'd', and channel 16 (now 0) gives '0' and 'a'.
		b[2] = (byte) ('0' + channel);
		b[3] = (byte) ('0');
		b[4] = (byte) 1;
		b[5] = (byte) ('a' + channel);
		b[6] = (byte) '*';
		b[7] = (byte) '#';
		return switchingPower(ip, port, channel, b, timeout);
	}

	/**
	 * 把位于ip:port的机器上的channel路关闭
	 * 
	 * @param in_param JSON参数：ip、port、timeout、channel
	 * @return 执行结果
	 */
	public static String switchingPowerOff(String in_param)
	{
		JSONObject js = new JSONObject(in_param);
		String ip = js.getString("ip", "");
		int port = js.getInt("port", 80);
		int timeout = js.getInt("timeout", 3);
		int channel = js.getInt("channel", 1);
		if (channel < 1 || channel > 16)
		{
			channel = 1;
		}
		if (channel == 16)
		{
			channel = 0;
		}
		// 指令帧以"#*"开头，以"*#"结尾
		byte b[] = new byte[8];
		b[0] = (byte) '#';
		b[1] = (byte) '*';
		b[2] = (byte) ('0' + channel);
		b[3] = (byte) (' ');
		b[4] = (byte) 1;
		// This differs from the on frame only in b[3], which is a space, and in b[5], which is
		// offset from 'Q', so channel 3 gives 'T'.
		b[5] = (byte) ('Q' + channel);
		b[6] = (byte) '*';
		b[7] = (byte) '#';

		return switchingPower(ip, port, channel, b, timeout);
	}


	/**
	 * 把位于ip:port的机器上的channel路， 进行开关，超过in_timeout秒则终止
	 * 
	 * @param in_ip
	 * @param in_port
	 * @param in_channel
	 * @param in_b 要发送的指令
	 * @param in_timeout 超时秒数，不大于0时一直等待
	 * @return 执行结果
	 */
	public static String switchingPower(final String in_ip, final int in_port, final int in_channel, final byte in_b[], final int in_timeout)
	{
		// A new executor is made for every call, and shutdown in finally lets its thread exit once
		// the task ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<String> future = executor.submit(new Callable<String>()
		{
			public String call() throws Exception
			{
				return $switchingPower(in_ip, in_port, in_channel, in_b);
			}
		});
		try
		{
			// A timeout of zero or less waits with no limit.
			if (in_timeout > 0)
			{
				return future.get(in_timeout, TimeUnit.SECONDS).toString();
			} else
			{
				return future.get().toString();
			}
		} catch (InterruptedException e)
		{
			// cancel(true) interrupts the worker thread, and an interrupt closes a SocketChannel
			// blocked in connect or read.
			future.cancel(true);
			return e.getMessage();
		} catch (ExecutionException e)
		{
			future.cancel(true);
			return e.getMessage();
		} catch (java.util.concurrent.TimeoutException e)
		{
			future.cancel(true);
			// A timeout returns fixed plain text, not JSON, so callers can receive either shape.
			return "执行超时，系统强制终止查询";
		} finally
		{
			executor.shutdown();
		}
	}


	/**
	 * 把位于ip:port的机器上的channel路， 进行开关
	 * 
	 * @param in_ip
	 * @param in_port
	 * @param in_channel
	 * @param in_b 要发送的指令
	 * @return JSON格式的执行结果
	 */
	public static String $switchingPower(String in_ip, int in_port, int in_channel, byte in_b[])
	{
		JSONObject ret = new JSONObject();
		// Success is assumed at the start and set to false, with the error message, in the catch
		// block.
		ret.put("success", true);
		SocketChannel socketChannel = null;
		try
		{
			socketChannel = SocketChannel.open();
			SocketAddress socketAddress = new InetSocketAddress(in_ip, in_port);

			socketChannel.connect(socketAddress);
			ByteBuffer buffer = ByteBuffer.wrap(in_b);
			socketChannel.write(buffer);
			// Half-closing output marks the frame as complete while the device's reply can still
			// be read.
			socketChannel.socket().shutdownOutput();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			buffer = ByteBuffer.allocateDirect(100);
			int count = 0;
			// The loop reads in 100-byte chunks and ends only at -1, when the peer closes its
			// side. flip, get and clear copy exactly count bytes each pass.
			while ((count = socketChannel.read(buffer)) >= 0)
			{
				buffer.flip();
				byte[] bytes = new byte[count];
				buffer.get(bytes);
				baos.write(bytes);
				buffer.clear();
			}
			byte b[] = baos.toByteArray();
			socketChannel.socket().shutdownInput();
			System.out.println(b.toString());
			socketChannel.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			ret.put("success", false);
			ret.put("error", ex.getMessage());
		} finally
		{
			try
			{
				// This second close covers the error path, and any exception it throws is ignored.
				socketChannel.close();
			} catch (Exception e)
			{
			}
		}
		return ret.toString();
	}

}
