/*
 * Stands in for test.SmsDemo, the SMS provider's demo of sending a message and querying its
 * delivery. It hands both calls to the served Aliyun SMS SDK (aliyun-java-sdk-dysmsapi); the
 * endpoint comes from the unit property sms-endpoint, the SDK's own when that is empty.
 */
package test;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.dysmsapi.model.v20170525.QuerySendDetailsRequest;
import com.aliyuncs.dysmsapi.model.v20170525.QuerySendDetailsResponse;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;

import dalnerio.DalnerioTask;

public class SmsDemo {
	static IAcsClient client(String accessKeyId, String accessKeySecret) {
		return new DefaultAcsClient(DefaultProfile.getProfile("cn-hangzhou", accessKeyId, accessKeySecret));
	}

	static void endpoint(com.aliyuncs.AcsRequest<?> r) {
		String e = DalnerioTask.$getUnitProperty(1, "sms-endpoint");
		if (e != null && !e.trim().equals("")) r.setSysEndpoint(e.trim());
	}

	/** Sends the template with templateParam (the template's variables as JSON) to the numbers in tel. */
	public static SendSmsResponse sendSms(String tel, String templateParam, String accessKeyId, String accessKeySecret,
			String signName, String templateCode) throws ClientException {
		SendSmsRequest r = new SendSmsRequest();
		endpoint(r);
		r.setPhoneNumbers(tel);
		r.setSignName(signName);
		r.setTemplateCode(templateCode);
		r.setTemplateParam(templateParam);
		return client(accessKeyId, accessKeySecret).getAcsResponse(r);
	}

	/** The delivery details of today's message bizId. */
	public static QuerySendDetailsResponse querySendDetails(String accessKeyId, String accessKeySecret, String bizId)
			throws ClientException {
		QuerySendDetailsRequest r = new QuerySendDetailsRequest();
		endpoint(r);
		r.setBizId(bizId);
		r.setSendDate(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		r.setPageSize(10L);
		r.setCurrentPage(1L);
		return client(accessKeyId, accessKeySecret).getAcsResponse(r);
	}
}
