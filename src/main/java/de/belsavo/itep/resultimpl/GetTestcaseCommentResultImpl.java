/*
 * Serializable holder of a test case comment split into a header and a body text, plus a status;
 * both strings start empty and the status starts as ITEP_OK.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetTestcaseCommentResult;

import java.io.Serializable;

public class GetTestcaseCommentResultImpl implements Serializable, GetTestcaseCommentResult {

	private static final long serialVersionUID = -3995707820360065290L;

	private ItepConstant result;

	private String header;

	private String comment;

	public GetTestcaseCommentResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.header = "";
		this.comment = "";
	}

	public String getHeader() {
		return header;
	}

	/**
	 * Setters store arguments unchanged, so null can replace the empty defaults.
	 */
	public void setHeader(String newValue) {
		header = newValue;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String newValue) {
		comment = newValue;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
