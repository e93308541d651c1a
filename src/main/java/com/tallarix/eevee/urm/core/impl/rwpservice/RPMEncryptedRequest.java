package com.tallarix.eevee.urm.core.impl.rwpservice;

import com.tallarix.eevee.urm.core.impl.rwpservice.encryption.EncryptionHelper;

import flexjson.JSONSerializer;
import flexjson.transformer.AbstractTransformer;

import java.util.HashMap;
import java.util.Map;

/**
 * An {@link RPMRequest} that reaches out to the RPM encrypted services.
 * Extending classes must override {@link #addPayloadParams()} to
 * add all their parameters.
 * <br><br>
 * <b>Note</b> - this class should automatically handle all encryption/decryption
 * 
 * 
 */
public abstract class RPMEncryptedRequest extends RPMRequest {
	private String encryptedMessage = null;
	private byte[] iv;
	protected final Map<String,String> payloadParams = new HashMap<>();
	private JSONSerializer serializer = new JSONSerializer();
	
	
	public RPMEncryptedRequest() {
		 serializer.prettyPrint(false);
		 // Encrypted requests are always sent as JSON.
		 isJson = true;
	}

	@Override
	protected <T> IWebServiceResponse<T> parseResults(String response) {
		IWebServiceResponse<HashMap<String,Object>> map = super.parseResults(response);
		// Decrypts with the active session's current secret key, so a key exchange between request
		// and response would break decryption.
		return EncryptionHelper.parseResults(map, getRPMService().getActiveSession().getSecretKey());
	}
	
	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> map = super.getHeaders();
		map.put("Encryption", "true");
		return map;
	}
	

	@Override
	protected final void addRequestParams() {
		// Handshake first, so the session holds a current secret key before the payload is
		// encrypted with it.
		getRPMService().doEncryptionHandshake();
		addPayloadParams();
		encryptPlaintext();
		params.put("message", encryptedMessage);
		params.put("guid", EncryptionHelper.getGuid());
		// A new IV is drawn for each request and sent in Base64 beside the ciphertext.
		params.put("iv", EncryptionHelper.getIVBase64(iv));		
	}
	
	/**
	 * Insert all params into {@link #payloadParams}
	 */	
	protected abstract void addPayloadParams();
	
	private void encryptPlaintext() {
		try {
			String secretKey = getRPMService().getActiveSession().getSecretKey();
			iv = EncryptionHelper.getIv();

			// An empty payload is still encrypted, as the JSON text "{}".
			String encryptedParamsAsStr = "{}";
			if(payloadParams.size() > 0) {
				// The transformer on "*" writes every value as the quoted text of its toString().
				encryptedParamsAsStr = serializer.transform(new RPMTransformer(), "*").serialize(payloadParams);
			}
						
			encryptedMessage = EncryptionHelper.encrypt(encryptedParamsAsStr, iv, secretKey);		
		} catch (Exception e) {
			throw new IllegalStateException("Encrypting the request failed", e);
		}
	}
	
	/**
	 * Handles the string properly for the flex json parser
	 */
	private class RPMTransformer extends AbstractTransformer {
		@Override
		public void transform(Object object) {
			getContext().writeQuoted(object.toString());
		}		
	};
}
