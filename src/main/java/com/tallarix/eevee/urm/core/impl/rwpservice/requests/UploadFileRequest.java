/*
 * Uploads a File to the custom-panel endpoint. It puts the File object itself into params, and it
 * overrides createRequestHelper to return a MultipartRequestHelper instead of the default helper.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.MultipartRequestHelper;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RequestHelper;

import java.io.File;

public class UploadFileRequest extends RPMRequest {

	private static final String UPLOAD_FILE_URL ="/rpm.custompanel/CustomPanelFile/Upload/UploadFile.js";
	
	private File gridFile;
	
	
	public UploadFileRequest(File gridFile) {
		this.gridFile = gridFile;
	}
	
	@Override
	protected void addRequestParams() {
		this.params.put("gridFile", gridFile);
	}

	@Override
	protected RequestHelper createRequestHelper() {
		return new MultipartRequestHelper();
	}
	
	@Override
	protected String getUrlPath() {
		return UPLOAD_FILE_URL;
	}

}
