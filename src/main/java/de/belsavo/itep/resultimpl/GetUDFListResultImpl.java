/*
 * Serializable holder of a list of UDF names and a status, starting as an empty ArrayList and
 * ITEP_OK.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetUDFListResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetUDFListResultImpl implements Serializable, GetUDFListResult {

	private static final long serialVersionUID = 7356304236128237231L;

	private ItepConstant result;

	private List<String> udfNames;

	public GetUDFListResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.udfNames = new ArrayList<String>();
	}

	public List<String> getUDFNames() {
		return udfNames;
	}

	/**
	 * Keeps the given list object rather than a copy, and getUDFNames returns that same list; null
	 * is stored as given.
	 */
	public void setUdfNames(List<String> newValue) {
		udfNames = newValue;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
