/*
 * Mutable, serializable holder for the outcome of an advanced-content lookup: an external
 * identifier, a content path and a status that starts as ITEP_OK.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetAdvancedContentResult;

import java.io.Serializable;

public class GetAdvancedContentResultImpl implements Serializable, GetAdvancedContentResult {

	private static final long serialVersionUID = -8750526523326923432L;

	private ItepConstant result;

	private String advancedContentPath;

	private String externalIdentifier;

	public GetAdvancedContentResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.advancedContentPath = "";
		this.externalIdentifier = "";
	}

	public String getExternalIdentifier() {
		return externalIdentifier;
	}

	/**
	 * Null is stored as the empty string, so the getter keeps the interface's never-null promise
	 * for the identifier.
	 */
	public void setExternalIdentifier(String path) {
		if (path == null) {
			path = "";
		}
		externalIdentifier = path;
	}

	public String getAdvancedContentPath() {
		return advancedContentPath;
	}

	/**
	 * Same null-to-empty rule as for the identifier, so the path getter never returns null.
	 */
	public void setAdvancedContentPath(String path) {
		if (path == null) {
			path = "";
		}
		advancedContentPath = path;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
