/*
 * Immutable record of five strings, with value equality, copy and pattern matching.
 */
package de.belsavo.itep

case class TestCaseSetSummary ( id:String, uid:String, numbering:String, path:String, name:String);
