/*
 * Extends the no-op progress monitor with one field holding a response message that callers set
 * and read back.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import com.tallarix.urm.core.util.NullURMProgressMonitor;

public class RequestProgressMonitor extends NullURMProgressMonitor{
		private String responseMessage;
		
		public void setResponseMessage(String message) {
			this.responseMessage = message;
		}
		
		public String getResponseMessage() {
			return this.responseMessage;
					
		}
		

	}
