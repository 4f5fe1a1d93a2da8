/*
 * Declares the read side of a next-command result: a command name, parameter name, value and type
 * lists, pre- and postconditions, and a status code.
 */
package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

import java.util.List;

public interface GetNextCommandResult {

    String getCommand();

    List<String> getParameterNames();

    List<String> getParameterValues();

    List<String> getParameterValueTypes();

    String[] getPreConditions();

    String[] getPostConditions();

    ItepConstant getResult();
}
