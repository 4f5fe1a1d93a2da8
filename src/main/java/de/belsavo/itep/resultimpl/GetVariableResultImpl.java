/*
 * Serializable holder of a variable's value and a status code; a fresh instance holds the empty
 * string and ITEP_OK, and setters store arguments unchanged.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetVariableResult;

import java.io.Serializable;

public class GetVariableResultImpl implements Serializable, GetVariableResult {

	private static final long serialVersionUID = -5495558957071261581L;

	private ItepConstant result;

	private String value;

	public GetVariableResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.value = "";
	}

	public String getValue() {
		return value;
	}

	/**
	 * Null is stored as given, replacing the empty default.
	 */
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
