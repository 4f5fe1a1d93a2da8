/*
 * Serializable holder of a condition description and a status code, starting as the empty string
 * and ITEP_OK, so an unfilled result reads as success with no text.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetConditionDescriptionResult;

import java.io.Serializable;

public class GetConditionDescriptionResultImpl implements Serializable, GetConditionDescriptionResult {

	private ItepConstant result;

	private String description;

	public GetConditionDescriptionResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.description = "";
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Stores the argument unchanged; null is not replaced by the empty string here.
	 */
	public void setDescription(String newDescription) {
		description = newDescription;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
