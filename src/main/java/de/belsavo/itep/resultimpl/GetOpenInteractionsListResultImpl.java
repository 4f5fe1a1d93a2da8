/*
 * Serializable holder of a list of open interaction names and a status code, starting as an empty
 * ArrayList and ITEP_OK.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetOpenInteractionsList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetOpenInteractionsListResultImpl implements Serializable, GetOpenInteractionsList {

	private static final long serialVersionUID = 534714722079162082L;

	private ItepConstant result;

	private List<String> openInteractions;

	public GetOpenInteractionsListResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.openInteractions = new ArrayList<String>();
	}

	public List<String> getOpenInteractions() {
		return openInteractions;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to it show through
	 * getOpenInteractions; null is accepted.
	 */
	public void setOpenInteractions(List<String> newValue) {
		openInteractions = newValue;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
