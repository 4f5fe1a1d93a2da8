/*
 * Serializable holder of a list length and a status code; a fresh instance reports length 0 and
 * ITEP_OK, so an unfilled result looks like an empty list.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetListLengthResult;

import java.io.Serializable;

public class GetListLengthResultImpl implements Serializable, GetListLengthResult {

	private static final long serialVersionUID = -4910424681606900012L;

	private ItepConstant result;

	private int length;

	public GetListLengthResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.length = 0;
	}

	public int getLength() {
		return length;
	}

	/**
	 * There is no range check, so negative values are stored as given.
	 */
	public void setLength(int newLength) {
		length = newLength;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
