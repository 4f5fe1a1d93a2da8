/*
 * Serializable result for one UDF: its value, a mandatory flag held as an ItepConstant, and a
 * status; the defaults are an empty value, ITEP_C_FALSE and ITEP_OK.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetUDFResult;

import java.io.Serializable;

public class GetUDFResultImpl implements Serializable, GetUDFResult {

	private static final long serialVersionUID = 6370649243965879836L;

	private ItepConstant result;

	private String value;

	private ItepConstant udfMandatory;

	public GetUDFResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.value = "";
		this.udfMandatory = ItepConstant.ITEP_C_FALSE;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		value = newValue;
	}

	/**
	 * Returns the flag constant, not a boolean; it stays ITEP_C_FALSE unless setMandatory changes
	 * it.
	 */
	public ItepConstant isMandatory() {
		return udfMandatory;
	}

	public void setMandatory(ItepConstant mandatory) {
		udfMandatory = mandatory;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
