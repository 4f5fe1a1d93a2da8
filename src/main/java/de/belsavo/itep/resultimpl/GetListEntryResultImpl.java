/*
 * Serializable holder of one list entry and a status code, starting as the empty string and
 * ITEP_OK; setEntry stores its argument unchanged, null included.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetListEntryResult;

import java.io.Serializable;

public class GetListEntryResultImpl implements Serializable, GetListEntryResult {

	private static final long serialVersionUID = -6713659134785302613L;

	private ItepConstant result;

	/**
	 * Empty until setEntry runs, so a fresh result yields text rather than null.
	 */
	private String entry;

	public GetListEntryResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.entry = "";
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String newValue) {
		entry = newValue;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
