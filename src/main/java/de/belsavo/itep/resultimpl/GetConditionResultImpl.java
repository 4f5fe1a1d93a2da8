/*
 * Serializable result for one condition lookup: a name, a three-valued state and a status code,
 * defaulting to an empty name, ITEP_C_UNDEF and ITEP_OK.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetConditionResult;

import java.io.Serializable;

public class GetConditionResultImpl implements Serializable, GetConditionResult {

	private static final long serialVersionUID = -6286500388977255544L;

	private ItepConstant result;

	private String name;

	private ItepConstant state;

	public GetConditionResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.name = "";
		this.state = ItepConstant.ITEP_C_UNDEF;
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		name = newName;
	}

	public ItepConstant getState() {
		return state;
	}

	/**
	 * Maps text to a state ignoring case: "TRUE" gives ITEP_C_TRUE, "false" gives ITEP_C_FALSE,
	 * and any other text such as "yes" or "" gives ITEP_C_UNDEF; a null argument throws
	 * NullPointerException.
	 */
	public void setState(String newState) {
		if (newState.equalsIgnoreCase("true")) {
			state = ItepConstant.ITEP_C_TRUE;
		} else if (newState.equalsIgnoreCase("false")) {
			state = ItepConstant.ITEP_C_FALSE;
		} else {
			state = ItepConstant.ITEP_C_UNDEF;
		}
	}

	@Override
	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
