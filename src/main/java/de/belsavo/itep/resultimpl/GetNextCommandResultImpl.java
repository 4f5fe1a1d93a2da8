/*
 * Serializable, mutable result of fetching the next command: a command name, three parameter lists
 * for names, values and types, two condition arrays and a status. The list setters keep the
 * caller's list object, while the condition setters copy the given list into a new array. A fresh
 * instance is ITEP_OK with an empty command, three empty ArrayLists and zero-length condition
 * arrays.
 */
package de.belsavo.itep.resultimpl;

import de.belsavo.itep.ItepConstant;
import de.belsavo.itep.result.GetNextCommandResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetNextCommandResultImpl implements Serializable, GetNextCommandResult {

    private static final long serialVersionUID = 2140341845088338677L;

    private ItepConstant result;

    private String command;

    private List<String> parameterNames;

    private List<String> parameterValues;

    private List<String> parameterValueTypes;

    /**
     * Starts as an empty array rather than null, so the getters and toString work before any
     * setter runs.
     */
    private String[] preconditions = new String[0];

    private String[] postconditions = new String[0];

    public GetNextCommandResultImpl() {
        this.result = ItepConstant.ITEP_OK;
        this.command = "";
        this.parameterNames = new ArrayList<String>();
        this.parameterValues = new ArrayList<String>();
        this.parameterValueTypes = new ArrayList<String>();
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String newValue) {
        command = newValue;
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }

    /**
     * Keeps the given reference, so later changes to that list show through getParameterNames;
     * null is stored as is.
     */
    public void setParameterNames(List<String> newValue) {
        parameterNames = newValue;
    }

    public List<String> getParameterValues() {
        return parameterValues;
    }

    public void setParameterValues(List<String> newValue) {
        parameterValues = newValue;
    }

    public List<String> getParameterValueTypes() {
        return parameterValueTypes;
    }

    public void setParameterValueTypes(List<String> newValue) {
        parameterValueTypes = newValue;
    }

    /**
     * Copies the list into an array sized to it. A null list throws NullPointerException before
     * the assignment, leaving the old array in place.
     */
    public void setPreconditions(List<String> preconditions) {
        this.preconditions = preconditions.toArray(new String[preconditions.size()]);
    }

    /**
     * Returns the internal array itself, so writes to it change this result.
     */
    public String[] getPreConditions() {
        return preconditions;
    }

    public void setPostconditions(List<String> postconditions) {
        this.postconditions = postconditions.toArray(new String[postconditions.size()]);
    }

    public String[] getPostConditions() {
        return postconditions;
    }

    public ItepConstant getResult() {
        return result;
    }

    public void setResult(ItepConstant itepConst) {
        result = itepConst;
    }

    /**
     * Arrays.toString prints the array contents, while the lists print through their own toString.
     */
    @Override
    public String toString() {
        return "GetNextCommandResultImpl{" +
                "result=" + result +
                ", command='" + command + '\'' +
                ", parameterNames=" + parameterNames +
                ", parameterValues=" + parameterValues +
                ", parameterTypes=" + parameterValueTypes +
                ", preconditions=" + Arrays.toString(preconditions) +
                ", postconditions=" + Arrays.toString(postconditions) +
                '}';
    }
}
