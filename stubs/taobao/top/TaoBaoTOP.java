/*
 * Stands in for taobao.top.TaoBaoTOP, a helper that calls one API of the Taobao Open Platform
 * (TOP), the online shop's API host. It hands the call to the served TOP SDK (com.taobao.api, in
 * the DingTalk service SDK), which signs the request and posts it to serverUrl, the address the
 * caller takes from its settings. request is the API's parameters as a JSON object.
 */
package taobao.top;

import java.util.Map;

import com.taobao.api.ApiException;
import com.taobao.api.ApiRuleException;
import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.internal.util.TaobaoHashMap;
import com.taobao.api.internal.util.json.JSONValidatingReader;
import com.taobao.api.internal.util.json.JSONWriter;

public class TaoBaoTOP {

	/** The answer of any API, kept as the text the host sent. */
	public static class Response extends TaobaoResponse {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Posts the API method with the parameters of request (a JSON object) and the session, signed
	 * with appKey and appSecret. Timeouts of 0 or less keep the SDK's own. Answers the host's JSON
	 * text, or {"error":true,"message":"..."} when the call cannot be made.
	 */
	public static String doPost(String serverUrl, final String method, String request, String appKey, String appSecret,
			String session, int connectTimeout, int readTimeout) {
		try {
			final TaobaoHashMap params = new TaobaoHashMap();
			if (request != null && !request.trim().equals("")) {
				Object o = new JSONValidatingReader().read(request);
				if (!(o instanceof Map)) {
					throw new ApiException("request is not a JSON object: " + request);
				}
				for (Object e : ((Map) o).entrySet()) {
					Map.Entry en = (Map.Entry) e;
					Object v = en.getValue();
					if (v == null) continue;
					params.put(String.valueOf(en.getKey()),
							v instanceof Map || v instanceof java.util.List ? new JSONWriter(false).write(v) : String.valueOf(v));
				}
			}
			DefaultTaobaoClient client = connectTimeout > 0 && readTimeout > 0
					? new DefaultTaobaoClient(serverUrl, appKey, appSecret, "json", connectTimeout, readTimeout)
					: new DefaultTaobaoClient(serverUrl, appKey, appSecret, "json");
			client.setNeedEnableParser(false);
			BaseTaobaoRequest<Response> req = new BaseTaobaoRequest<Response>() {
				public String getApiMethodName() {
					return method;
				}

				public Map<String, String> getTextParams() {
					return params;
				}

				public Class<Response> getResponseClass() {
					return Response.class;
				}

				public void check() throws ApiRuleException {
					// a request of any API carries no field rules of its own: the host checks it
				}
			};
			Response r = client.execute(req, session);
			return r.getBody();
		} catch (Exception e) {
			return "{\"error\":true,\"message\":" + new JSONWriter(false).write((Object) String.valueOf(e.getMessage())) + "}";
		}
	}
}
