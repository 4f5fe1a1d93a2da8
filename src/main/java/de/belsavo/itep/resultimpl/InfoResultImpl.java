/*
 * Serializable holder of an informational message and a status code, starting as the empty string
 * and ITEP_OK.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.InfoResult;

import java.io.Serializable;

public class InfoResultImpl implements Serializable, InfoResult {

	private static final long serialVersionUID = -4095023598352708234L;

	private ItepConstant result;

	private String infoMessage;

	public InfoResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.infoMessage = "";
	}

	public String getInfo() {
		return infoMessage;
	}

	/**
	 * Stores the text unchanged; null is not replaced by the empty string here.
	 */
	public void setInfo(String newValue) {
		infoMessage = newValue;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
