package de.belsavo.itep

/**
 * Scope for the generated test report
 */
case class ReportScope(project:String, tov:String, cycle:String) {
}
