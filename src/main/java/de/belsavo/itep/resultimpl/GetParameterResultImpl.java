/*
 * Serializable holder for one parameter: a name, a value, a value type, a second name tied to test
 * elements, and a status. The fields are protected, so subclasses and classes in this package can
 * set them directly.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetParameterResult;

import java.io.Serializable;

public class GetParameterResultImpl implements Serializable, GetParameterResult {

	private static final long serialVersionUID = 8672940035827531374L;

	protected ItepConstant result;

	protected String name;

	protected String value;

	protected String valueType;
	
	protected String testElementsName;

	public GetParameterResultImpl() {
		this.result = ItepConstant.ITEP_OK;
		this.name = "";
		this.value = "";
		// The value type defaults to "text", unlike the other string fields, which start empty.
		this.valueType = "text";
		this.testElementsName = "";
	}

	public String getName() {
		return name;
	}

	public void setName(String newValue) {
		name = newValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		value = newValue;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String newValue) {
		valueType = newValue;
	}

	public String getNameFromTE() {
		return testElementsName;
	}
	
	/**
	 * Writes the field that getNameFromTE reads, despite the different method name.
	 */
	public void setNameForTE(String newValue) {
		testElementsName = newValue;
	}
	
	public ItepConstant getResult() {
		return result;
	}

	public void setResult(ItepConstant itepConst) {
		result = itepConst;
	}

}
