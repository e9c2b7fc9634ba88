/*
 * Builds and sends a SOAP request with Axis2. callWebService takes the endpoint address, target
 * namespace, operation name and a JSON object of parameters. It wraps each parameter as a text
 * child of an operation element in that namespace and returns the response XML as text. main
 * builds a sample parameter object and prints the result of one call.
 */
package dalnerio.flow.sollevex;

import java.util.Iterator;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class CallByJS_CShartWebService {
	/**
	 * 
	 * @param param
	 * soapBindingAddress 绑定地址
	 * targetNameSpace 目标命名空间
	 * serviceName 服务名称
	 * param 参数，格式如{Name:'abc',CardTypeName:'公务员'}==>这里的键Name、CardTypeName与WSDL描述一致
	 * @return 返回网方返回的XML文本
	 */
    public String callWebService(String param)
    {
    	JSONObject js=new JSONObject(param);
        String soapBindingAddress=js.getString("soapBindingAddress", "");
        String targetNameSpace=js.getString("targetNameSpace","");
        String serviceName=js.getString("serviceName", "");//SayHelloTo
        // param has to be present: with its null default, serviceParam.getMap() below throws a
        // NullPointerException, which the AxisFault catch does not handle.
        JSONObject serviceParam=js.getJSONObject("param", null);

        targetNameSpace+=(targetNameSpace.endsWith("/")?"":"/");
        try{
            ServiceClient sender=new ServiceClient();
            EndpointReference endpointReference=new EndpointReference(soapBindingAddress);
            Options options=new Options();
            // The "__CHUNKED__" option set to false turns off chunked transfer encoding for the
            // request.
            options.setProperty("__CHUNKED__", false);
            options.setAction(targetNameSpace+serviceName);
            options.setTo(endpointReference);
            sender.setOptions(options);
            OMFactory fac = OMAbstractFactory.getOMFactory(); 
            // Every element shares this namespace with an empty prefix, so the JSON keys must
            // match the service's element names in it.
            OMNamespace omNs = fac.createOMNamespace(targetNameSpace, ""); 
            OMElement data = fac.createOMElement(serviceName, omNs);
            java.util.Iterator it=serviceParam.getMap().keySet().iterator();
            while(it.hasNext()){
            	String paramName=(String)it.next();
            	// Each value is sent as text through getString, with an empty string as the
            	// default.
            	String value=serviceParam.getString(paramName,"");
            	OMElement inner=fac.createOMElement(paramName, omNs);
                inner.setText(value);
                data.addChild(inner);
            }
            OMElement result = sender.sendReceive(data);
            return result.toString();             
      }catch(AxisFault ex){
        ex.printStackTrace();
        return "";
      }
    } 

    public static void main(String[] arg){
    	CallByJS_CShartWebService c=new CallByJS_CShartWebService();
    	JSONObject param=new JSONObject();
    	param.put("soapBindingAddress", "http://127.0.0.1:4191/BIWebService/Service.asmx?wsdl");
    	param.put("targetNameSpace", "http://service.example/");
    	param.put("serviceName", "SayHelloTo");
    	
    	JSONObject serviceParam=new JSONObject();
    	serviceParam.put("Name", "abcde");
    	param.put("param", serviceParam);
    	
    	String s=c.callWebService(param.toString());
    	System.out.println(s);
    }
}
