/*
 * Holds one port-forwarding rule (local address and port, destination host and port, allowed
 * client) as public fields defaulting to empty or zero, and renders it as one line.
 */
package portmap;

public class Route {
    public String LocalIP="";
    public int LocalPort=0;
    public String DestHost="";
    public int DestPort=0;
    public String AllowClient="";

    @Override
	public String toString() {
		StringBuffer stb=new StringBuffer();
		stb.append(" LocalADD  "+LocalIP);
		stb.append(" :"+LocalPort);
		stb.append(" ---DestHost "+DestHost);
		stb.append(" :"+DestPort);
		stb.append("   (AllowClient) "+AllowClient);
		return stb.toString();
	}
}
