/*
 * Serializable holder of an encoding value string and a status code, starting as the empty string
 * and ITEP_OK; setters store arguments unchanged, null included.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetEncodingResult;

import java.io.Serializable;

public class GetEncodingResultImpl implements Serializable, GetEncodingResult {

	private static final long serialVersionUID = 7946016009935064670L;

	private ItepConstant result;

	/**
	 * Holds the encoding as text and is empty until setValue is called.
	 */
	private String value;

	public GetEncodingResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.value = "";
	}

	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		value = newValue;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
