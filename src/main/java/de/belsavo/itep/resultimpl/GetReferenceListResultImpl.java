/*
 * Serializable result holding references as three index-aligned lists of names, paths and types,
 * plus a status; entry i of each list belongs to the same reference.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetReferenceListResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetReferenceListResultImpl implements Serializable, GetReferenceListResult {

	private static final long serialVersionUID = -8750526523326923432L;

	private ItepConstant result;

	private List<String> referenceNames;

	private List<String> referencePaths;

	private List<String> referenceTypes;

	public GetReferenceListResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.referenceNames = new ArrayList<String>();
		this.referencePaths = new ArrayList<String>();
		this.referenceTypes = new ArrayList<String>();
	}

	public List<String> getReferenceNames() {
		return referenceNames;
	}

	/**
	 * All three lists must have the same size, or IllegalArgumentException is thrown and no field
	 * changes; for example, sizes 2, 2 and 3 are rejected. The lists are kept by reference, not
	 * copied.
	 */
	public void setReferences(List<String> newNames, List<String> newPaths, List<String> newTypes) {
		if (newNames.size() == newPaths.size() && newNames.size() == newTypes.size()) {
			referenceNames = newNames;
			referencePaths = newPaths;
			referenceTypes = newTypes;
		} else {
			throw new IllegalArgumentException("The size of the 3 Arguments must be equal.");
		}

	}

	/**
	 * Appends one entry to each of the three lists, so index i keeps describing one reference.
	 */
	public void addReference(String newName, String newPath, String newType) {
		referenceNames.add(newName);
		referencePaths.add(newPath);
		referenceTypes.add(newType);
	}

	public List<String> getReferencePaths() {
		return referencePaths;
	}

	public List<String> getReferenceTypes() {
		return referenceTypes;
	}

	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
